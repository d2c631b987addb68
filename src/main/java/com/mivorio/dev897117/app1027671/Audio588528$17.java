/*
 * Fills the outer Audio588528's info fields from the track info found for one AudioItem, then
 * replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588528$17 implements TrackInfoListener {
    final Audio588528 outer;
    final AudioItem item;

    Audio588528$17(Audio588528 audio588528, AudioItem audioItem) {
        this.outer = audio588528;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        Audio588528.access$4900(this.outer);
        this.outer.infoTitle = this.item.title;
        if (trackInfo != null) {
            this.outer.infoArtist = trackInfo.artist;
            this.outer.infoAlbum = trackInfo.album;
            this.outer.infoGenre = trackInfo.genre;
        } else {
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoGenre = "";
        }
        this.outer.infoComment = "";
        this.outer.infoUrl = this.item.url;
        Audio588528.access$4700(this.outer);
        // Set only after every info field is written, just before dialog 2 is shown.
        this.outer.infoAvailable = true;
        Audio588528.access$5100(this.outer);
        this.outer.showDialog(2);
    }
}
