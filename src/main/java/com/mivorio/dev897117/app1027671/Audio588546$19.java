/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a Toast, where duration 1 is
 * Toast.LENGTH_LONG.
 */
package com.mivorio.dev897117.app1027671;

import android.widget.Toast;

final class Audio588546$19 implements Runnable {

    Audio588546$19(Audio588546 audio) {
        outer = audio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio588546 outer;
}
