/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a long toast. Unlike the
 * other error runnables, it shows no track info afterwards.
 */
package com.mivorio.dev897117.app1027671;

import android.widget.Toast;

final class Audio588521_TrackInfoErrorRunnable implements Runnable {

    final Audio588521 audio;

    Audio588521_TrackInfoErrorRunnable(Audio588521 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
