/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.mivorio.dev897117.app1027671;

import android.widget.Toast;

final class Audio588495$19 implements Runnable {
    final Audio588495 this$0;

    Audio588495$19(Audio588495 audio) {
        this$0 = audio;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
