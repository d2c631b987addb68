package com.mivorio.dev897117.app1027671;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a toast with the unable_to_get_track_info message.
 */
final class Audio588526$19 implements Runnable {

    final Audio588526 outer;

    Audio588526$19(Audio588526 activity) {
        outer = activity;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
