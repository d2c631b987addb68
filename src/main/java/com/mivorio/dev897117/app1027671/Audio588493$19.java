/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast on the
 * Audio588493 context.
 */
package com.mivorio.dev897117.app1027671;

import android.widget.Toast;

final class Audio588493$19 implements Runnable {

    final Audio588493 this$0;

    Audio588493$19(Audio588493 audio) {
        this$0 = audio;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
