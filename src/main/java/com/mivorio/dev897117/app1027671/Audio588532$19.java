/*
 * Removes dialog 3 and shows the unable_to_get_track_info text as a toast with duration 1,
 * Toast.LENGTH_LONG.
 */
package com.mivorio.dev897117.app1027671;

import android.widget.Toast;

final class Audio588532$19 implements Runnable {
    final Audio588532 this$0;

    Audio588532$19(Audio588532 audio) {
        this$0 = audio;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
