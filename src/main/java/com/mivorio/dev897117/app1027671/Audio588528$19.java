/*
 * Removes dialog 3 and shows a toast that track info is unavailable; duration 1 is
 * Toast.LENGTH_LONG.
 */
package com.mivorio.dev897117.app1027671;

import android.widget.Toast;

final class Audio588528$19 implements Runnable {
    final Audio588528 outer;

    Audio588528$19(Audio588528 audio588528) {
        this.outer = audio588528;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
