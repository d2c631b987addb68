/*
 * Performs the same dialog swap as the TrackInfoCallback for one item, but without any track info:
 * only title and description come from the item, and artist, album, year and shoutcast are set
 * blank.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588495$18 implements Runnable {
    final Audio588495 this$0;
    final AudioItem item;

    Audio588495$18(Audio588495 audio, AudioItem item) {
        this$0 = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audio588495.access$4900(this$0);
        Audio588495.access$5100(this$0);
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Audio588495.access$4700(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
