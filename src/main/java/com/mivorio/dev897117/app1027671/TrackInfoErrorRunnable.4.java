/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev897117.app1027671;

import android.widget.Toast;

final class Audio588520_TrackInfoErrorRunnable implements Runnable {
    final Audio588520 audio;
    Audio588520_TrackInfoErrorRunnable(Audio588520 audio) {
        this.audio = audio;
    }   
        @Override
        public final void run() {
            audio.removeDialog(3);
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                    .show();
        }
}
