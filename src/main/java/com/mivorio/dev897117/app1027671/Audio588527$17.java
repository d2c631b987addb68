/*
 * A track-info listener for one AudioItem. It fills the activity's trackInfo fields, sets
 * trackInfoAvailable, removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588527$17 implements TrackInfoListener
{
    final Audio588527 outer;
    final AudioItem item;

    Audio588527$17(Audio588527 activity, AudioItem audioItem)
    {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        Audio588527.access$4900(outer);
        outer.trackInfoTitle = item.title;
        // A null TrackInfo still leads to the dialog, with empty artist, album and year; the title
        // and description always come from the item.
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
        outer.trackInfoComment = "";
        outer.trackInfoDescription = item.description;
        Audio588527.access$4700(outer);
        outer.trackInfoAvailable = true;
        Audio588527.access$5100(outer);
        outer.showDialog(2);
    }
}
