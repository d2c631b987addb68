/*
 * Shows the track info dialog for an item whose file could not be opened. It uses only the item's
 * title and description and leaves every tag field blank.
 */
package com.mivorio.dev897117.app1027671;

/** Shows one item's info without tags when its file could not be opened. */
final class Audio588485_TrackInfoErrorRunnable implements Runnable
{

    Audio588485_TrackInfoErrorRunnable(Audio588485 audio588485, AudioItem audioitem)
    {
        outer = audio588485;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // This clears the pending task and item and resets the scroll position to 0. It then fills
        // the text fields and sets showingTrackInfo before calling showDialog(2).
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.trackInfoItem = null;
        outer.trackInfoScrollY = 0;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Audio588485 outer;
    final AudioItem item;
}
