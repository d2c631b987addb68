/*
 * Connects an HtmlFetchTask to the activity. A loaded ShoutcastInfo goes to showTrackInfo with the
 * item this callback was created for.
 */
package com.mivorio.dev897117.app1027671;

final class TrackInfoLoadCallback implements HtmlFetchTask.LoadCallback {
    final Audio588506 activity;
    final AudioItem item;

    TrackInfoLoadCallback(Audio588506 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onError(String errorDetails, int errorCode) {
        // for these error codes we record the details in the activity
        if (errorCode == -3 || errorCode == -1) {
            activity.lastHtml = errorDetails;
        }
    }

    @Override
    public final void onLoaded(ShoutcastInfo shoutcastInfo) {
        activity.showTrackInfo(item, shoutcastInfo);
    }
}
