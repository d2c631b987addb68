/*
 * Runnable that closes dialog 3 and shows a long toast (duration 1) saying the track info could
 * not be fetched.
 */
package com.mivorio.dev897117.app1027671;

import android.widget.Toast;

final class Audio588499$19 implements Runnable {
    final Audio588499 outer;
    
    Audio588499$19(Audio588499 audio588499) {
        this.outer = audio588499;
    }
    
    @Override
    final public void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
