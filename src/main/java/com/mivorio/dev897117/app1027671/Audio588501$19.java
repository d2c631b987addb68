/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info text as a toast.
 */
package com.mivorio.dev897117.app1027671;

import android.widget.Toast;

final class Audio588501$19
    implements Runnable
{

    Audio588501$19(Audio588501 a){
    	activity=a;
    }

    @Override
    public final void run(){
        activity.removeDialog(3);
        // The literal 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
    final Audio588501 activity;
}
