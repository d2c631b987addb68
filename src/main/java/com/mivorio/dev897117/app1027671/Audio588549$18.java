/*
 * Runnable that removes dialog 3 and shows dialog 2 with only the item's title and description,
 * clearing artist, album, genre and comment. Unlike the loaded-info callback, it calls access$5100
 * before setting the fields.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588549$18 implements Runnable {
    final Audio588549 audio;
    final AudioItem item;

    Audio588549$18(Audio588549 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio588549.access$4900(this.audio);
        Audio588549.access$5100(this.audio);
        this.audio.infoTitle = this.item.title;
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoGenre = "";
        this.audio.infoComment = "";
        this.audio.infoDescription = this.item.description;
        Audio588549.access$4700(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
