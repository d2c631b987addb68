/*
 * Fills the owning screen's track info fields when a lookup for one item finishes, then swaps
 * dialog 3 for dialog 2. Title and description always come from the item, while artist, album and
 * year come from the result or are blanked when it is null.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588504$17
    implements TrackInfoListener
{
    final Audio588504 this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackInfoFetched(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.clearTrackInfoViews();
        this$0.trackInfoTitle = val$item.title;
        if(trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        // Fields are set before the views are refreshed so they show these values, and the pending
        // lookup is cleared before the dialog opens.
        this$0.refreshTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.clearPendingTrackInfo();
        this$0.showDialog(2);
    }

    Audio588504$17(Audio588504 audio, AudioItem audioitem)
    {
        this$0 = audio;
        val$item = audioitem;
    }
}
