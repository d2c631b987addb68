/*
 * Removes dialog 3 on Audio588490 and shows a toast saying that track info could not be retrieved.
 */
package com.mivorio.dev897117.app1027671;

import android.widget.Toast;

final class Audio588490$19 implements Runnable {
    final Audio588490 audio;

    Audio588490$19(final Audio588490 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1)
                .show();
    }
}
