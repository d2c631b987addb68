/*
 * Fills the track info fields from the item's title and description alone, clears artist, album,
 * genre and comment, and then opens dialog 2.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588524$18 implements Runnable {
    final Audio588524 audio;

    final AudioItem val$item;

    Audio588524$18(final Audio588524 audio, final AudioItem item) {
        this.audio = audio;
        this.val$item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio588524.access$4900(this.audio);
        // Here access$5100 runs before the fields are filled, while the TrackInfoListener path
        // calls it after setting trackInfoDialogShown.
        Audio588524.access$5100(this.audio);
        this.audio.infoTitle = this.val$item.title;
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoGenre = "";
        this.audio.infoComment = "";
        this.audio.infoDescription = this.val$item.description;
        Audio588524.access$4700(this.audio);
        this.audio.trackInfoDialogShown = true;
        this.audio.showDialog(2);
    }
}
