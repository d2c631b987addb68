/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev897117.app1027671;

import android.widget.Toast;

final class Audio588519$19 implements Runnable {
	final Audio588519 this$0;
    
    Audio588519$19(Audio588519 audio588519)
    {
        super();
        this$0 = audio588519;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
