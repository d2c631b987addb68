/*
 * Closes the activity's managed dialog with id 3, then shows a toast saying that track info could
 * not be fetched.
 */
package com.mivorio.dev897117.app1027671;

import android.widget.Toast;

final class Audio588506_TrackInfoErrorRunnable implements Runnable {
    final Audio588506 activity;

    Audio588506_TrackInfoErrorRunnable(Audio588506 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // The duration value 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

}
