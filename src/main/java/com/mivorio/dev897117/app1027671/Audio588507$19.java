/*
 * Closes dialog 3 and shows a toast with the unable_to_get_track_info string resource.
 */
package com.mivorio.dev897117.app1027671;

import android.widget.Toast;

final class Audio588507$19 implements Runnable
{
    final Audio588507 activity;
    
    Audio588507$19(final Audio588507 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
