/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev897117.app1027671;

import android.widget.Toast;

final class Audio588533_TrackInfoErrorRunnable implements Runnable {
   final Audio588533 activity;

   Audio588533_TrackInfoErrorRunnable(Audio588533 audio588533) {
      this.activity = audio588533;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
