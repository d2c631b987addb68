/*
 * Runnable that removes dialog 3 and shows dialog 2 with only the item's title and description,
 * every other track-info field set empty.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588501$18
    implements Runnable
{
    final AudioItem item;

    Audio588501$18(Audio588501 a,AudioItem i) {
    	activity=a;
        item = i;
    }

    @Override
    public final void run(){
        activity.removeDialog(3);
        activity.resetTrackInfo();
        // Unlike the TrackInfoListener path, prepareTrackInfoDialog runs here before the fields
        // are filled.
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
    final Audio588501 activity;
}
