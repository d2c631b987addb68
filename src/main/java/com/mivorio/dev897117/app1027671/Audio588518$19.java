package com.mivorio.dev897117.app1027671;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying track info could not be retrieved.
 */
final class Audio588518$19 implements Runnable {
    final Audio588518 audio;

    Audio588518$19(Audio588518 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
