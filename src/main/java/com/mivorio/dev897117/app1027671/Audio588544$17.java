/*
 * When track info arrives for one AudioItem, fills the Audio588544 track-info fields from the item
 * and the result, then replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588544$17 implements TrackInfoListener {
    final /* synthetic */ Audio588544 outer;
    final /* synthetic */ AudioItem item;

    Audio588544$17(Audio588544 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        Audio588544.access$4900(outer);
        outer.trackInfoTitle = item.title;
        // A null result blanks artist, album and year rather than keeping values left from a
        // previous item.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // The Shoutcast field is cleared on this path whether or not track info arrived.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio588544.access$4700(outer);
        // showingTrackInfo is set before showDialog(2) is called.
        outer.showingTrackInfo = true;
        Audio588544.access$5100(outer);
        outer.showDialog(2);
    }
}
