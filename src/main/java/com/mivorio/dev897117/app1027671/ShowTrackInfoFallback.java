/*
 * Fills the activity's track-info fields from the AudioItem alone, leaving artist, album, year and
 * shoutcast text empty. It then closes dialog 3, stops the track-info timer, hides the media
 * controller and opens dialog 2.
 */
package com.mivorio.dev897117.app1027671;

final class ShowTrackInfoFallback implements Runnable {
    final Audio588506 activity;
    final AudioItem item;

    ShowTrackInfoFallback(Audio588506 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.stopCheckTrackInfoTimer();
        activity.hideMediaController();
        activity.trackInfoTitle = this.item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.item.description;
        activity.removeOldDialog();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
