/*
 * Shows the track-info dialog without fetched data. It clears the fields, binds album art, sets
 * title and description from the item with the other fields empty, and then replaces dialog 3 with
 * dialog 2.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588526$18 implements Runnable {

    final Audio588526 outer;

    final AudioItem item;

    Audio588526$18(Audio588526 activity, AudioItem audioitem) {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.bindAlbumArt();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.bindTrackInfo();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
