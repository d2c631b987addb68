/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched; infoTask and
 * pendingItem are left unchanged.
 */
package com.mivorio.dev897117.app1027671;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
  final Audio588540 activity;
  
  TrackInfoErrorTask(Audio588540 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
