/*
 * Fills the track-info fields of Audio588490 for one item without any TrackInfo. It removes dialog
 * 3, takes title and description from the item, blanks artist, album, year and Shoutcast, sets
 * showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588490$18 implements Runnable {
    final Audio588490 audio;
    final AudioItem item;

    Audio588490$18(final Audio588490 audio588490, final AudioItem item) {
        this.audio = audio588490;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio588490.access$4900(this.audio);
        Audio588490.access$5100(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio588490.access$4700(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
