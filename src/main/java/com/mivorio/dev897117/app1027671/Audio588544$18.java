/*
 * Shows dialog 2 for one AudioItem using only its title and description, with artist, album, year
 * and Shoutcast cleared, after removing dialog 3.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588544$18 implements Runnable {
    final /* synthetic */ Audio588544 outer;
    final /* synthetic */ AudioItem item;

    Audio588544$18(Audio588544 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio588544.access$4900(outer);
        // Unlike Audio588544$17, access$5100 runs here before the fields are set, not after.
        Audio588544.access$5100(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio588544.access$4700(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
