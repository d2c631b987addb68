/*
 * Handles the result of a track info lookup. It closes dialog 3 and the toast, then fills the
 * activity's track info fields from the item and the result. Artist, album and year are cleared
 * when the result is null. It then marks info as showing, shows the toast, and opens dialog 2.
 */
package com.mivorio.dev897117.app1027671;

final class Audio588507$17 implements TrackInfoListener
{
    final Audio588507 activity;
    final AudioItem audioItem;
    
    Audio588507$17(final Audio588507 activity, final AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.dismissToast();
        this.activity.trackInfoTitle = this.audioItem.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        }
        else {
            // The chained assignment sets artist, album and year all to the empty string.
            this.activity.trackInfoYear = (this.activity.trackInfoAlbum = (this.activity.trackInfoArtist = ""));
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        this.activity.clearTrackInfo();
        this.activity.showingTrackInfo = true;
        this.activity.showToast();
        this.activity.showDialog(2);
    }
}
