/*
 * Shows track info for one item using only its title and description, with every other field
 * blanked, and swaps dialog 3 for dialog 2 in the same way as the lookup result handler.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588504$18
    implements Runnable
{
    final Audio588504 this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.clearTrackInfoViews();
        // The pending lookup is cleared before the fields are set here, whereas the lookup result
        // handler clears it after refreshing.
        this$0.clearPendingTrackInfo();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.refreshTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio588504$18(Audio588504 audio, AudioItem audioitem)
    {
        this$0 = audio;
        val$item = audioitem;
    }
}
