/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev897117.app1027671;

import android.widget.Toast;

final class Audio588545$19 implements Runnable {
    final Audio588545 this$0;

    Audio588545$19(Audio588545 audio) {
        this.this$0 = audio;
    }

    @Override
    public final void run() {
        Audio588545 audio = this.this$0;
        audio.removeDialog(3);
        // The literal 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
