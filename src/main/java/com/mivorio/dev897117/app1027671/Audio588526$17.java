/*
 * Fills the activity's track-info fields for the bound item from the fetched TrackInfo, then
 * replaces dialog 3 with dialog 2. A null TrackInfo leaves artist, album and year as empty
 * strings. Title and description always come from the item.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588526$17 implements TrackInfoListener {

    final Audio588526 outer;

    final AudioItem item;

    Audio588526$17(Audio588526 activity, AudioItem audioitem) {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.trackInfoTitle = item.title;
        if (trackinfo != null) {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.bindTrackInfo();
        outer.showingTrackInfo = true;
        outer.bindAlbumArt();
        // The dialog is shown last, after the fields and album art are bound.
        outer.showDialog(2);
    }
}
