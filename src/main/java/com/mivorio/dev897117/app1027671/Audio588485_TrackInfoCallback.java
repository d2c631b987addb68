/*
 * Fills the page's track info fields from the tags read for one item, then shows dialog 2. The
 * item's own title and description are always used, whatever the tags contain.
 */
package com.mivorio.dev897117.app1027671;

/** Receives the tags read for one item and shows them on the page. */
final class Audio588485_TrackInfoCallback implements TrackInfoListener
{

    Audio588485_TrackInfoCallback(Audio588485 audio588485, AudioItem audioitem)
    {
        outer = audio588485;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed first. Then the finished task and its item are cleared, so the page
        // holds no pending request.
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.trackInfoItem = null;
        outer.trackInfoTitle = item.title;
        // A null result blanks artist, album and year, so values from an earlier track are not
        // shown. The shoutcast text is always blank on this path. The scroll position is reset to
        // 0 before showDialog(2).
        if (trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.showingTrackInfo = true;
        outer.trackInfoScrollY = 0;
        outer.showDialog(2);
    }

    final Audio588485 outer;
    final AudioItem item;
}
