/*
 * When track information arrives, closes dialog 3, fills the activity's info fields from the item
 * and the received info, marks the track info dialog as shown and opens dialog 2.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588524$17 implements TrackInfoListener {
    final Audio588524 audio;
    final AudioItem val$item;

    Audio588524$17(Audio588524 audio, AudioItem item) {
        this.audio = audio;
        this.val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.audio.removeDialog(3);
        Audio588524.access$4900(this.audio);
        this.audio.infoTitle = this.val$item.title;
        // The title and description always come from the item, and a null info leaves artist,
        // album and genre as empty strings.
        if (info != null) {
            this.audio.infoArtist = info.artist;
            this.audio.infoAlbum = info.album;
            this.audio.infoGenre = info.genre;
        } else {
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
            this.audio.infoGenre = "";
        }
        this.audio.infoComment = "";
        this.audio.infoDescription = this.val$item.description;
        Audio588524.access$4700(this.audio);
        this.audio.trackInfoDialogShown = true;
        Audio588524.access$5100(this.audio);
        this.audio.showDialog(2);
    }
}
