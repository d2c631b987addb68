/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string
 * over the activity.
 */
package com.mivorio.dev897117.app1027671;

import android.widget.Toast;

final class Audio588549$19 implements Runnable {
    final Audio588549 audio;

    Audio588549$19(Audio588549 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
