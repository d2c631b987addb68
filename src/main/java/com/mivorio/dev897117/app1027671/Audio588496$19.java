/*
 * Runnable that removes dialog 3 and shows a toast saying track info is unavailable.
 */
package com.mivorio.dev897117.app1027671;

import android.widget.Toast;

final class Audio588496$19 implements Runnable {
    final Audio588496 audio;

    Audio588496$19(final Audio588496 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
