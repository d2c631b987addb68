/*
 * Fills the track-info fields of Audio588490 for one item once track info arrives. It removes
 * dialog 3, takes title and description from the item, and takes artist, album and year from the
 * TrackInfo, or blanks them when it is null. It then clears the Shoutcast field, sets
 * showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588490$17 implements TrackInfoListener {
    final Audio588490 audio;
    final AudioItem item;

    Audio588490$17(final Audio588490 audio588490, final AudioItem item) {
        this.audio = audio588490;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        Audio588490.access$4900(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio588490.access$4700(this.audio);
        this.audio.showingTrackInfo = true;
        Audio588490.access$5100(this.audio);
        this.audio.showDialog(2);
    }
}
