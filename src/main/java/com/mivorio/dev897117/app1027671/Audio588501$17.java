/*
 * Receives track info for one item and fills the activity's track-info fields from it, refreshes
 * the views, then removes dialog 3 and shows dialog 2. Title and description always come from the
 * item.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588501$17
    implements TrackInfoListener
{
    final AudioItem item;

    Audio588501$17(Audio588501 a,AudioItem i) {
    	activity=a;
        item = i;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo){
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings; the Shoutcast field is
        // blanked either way.
        if(trackinfo != null){
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else{
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
    final Audio588501 activity;
}
