/*
 * Takes a fetched TrackInfo and shows it in the activity's track-info dialog. Title and
 * description come from the AudioItem, and artist, album and year come from the result.
 */
package com.mivorio.dev897117.app1027671;

final class ShowTrackInfoListener implements TrackInfoListener {
    final Audio588506 activity;
    final AudioItem item;

    ShowTrackInfoListener(Audio588506 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.stopCheckTrackInfoTimer();
        activity.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings
        // instead of null.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.item.description;
        activity.removeOldDialog();
        activity.showingTrackInfo = true;
        activity.hideMediaController();
        activity.showDialog(2);
    }
}
