/*
 * Removes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.mivorio.dev897117.app1027671;

import android.widget.Toast;

final class Audio588534$19 implements Runnable {
    final Audio588534 this$0;

    Audio588534$19(Audio588534 audio) {
        this.this$0 = audio;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(
                this.this$0,
                R.string.unable_to_get_track_info,
                1
        ).show();
    }
}
