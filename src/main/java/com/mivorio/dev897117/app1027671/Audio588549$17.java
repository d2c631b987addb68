/*
 * Callback run when track info for the captured item has loaded: it removes dialog 3, fills the
 * activity's info fields, sets showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588549$17 implements TrackInfoCallback {
    final Audio588549 audio;
    final AudioItem item;

    Audio588549$17(Audio588549 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        Audio588549.access$4900(this.audio);
        this.audio.infoTitle = this.item.title;
        // A null trackInfo clears artist, album and genre, so values from an earlier item are not
        // shown; the title and description always come from the item.
        if (trackInfo != null) {
            this.audio.infoArtist = trackInfo.artist;
            this.audio.infoAlbum = trackInfo.album;
            this.audio.infoGenre = trackInfo.genre;
        } else {
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
            this.audio.infoGenre = "";
        }
        this.audio.infoComment = "";
        this.audio.infoDescription = this.item.description;
        Audio588549.access$4700(this.audio);
        this.audio.showingTrackInfo = true;
        Audio588549.access$5100(this.audio);
        this.audio.showDialog(2);
    }
}
