/*
 * Runnable that removes dialog 3 on an Audio588525 screen and shows a long toast saying the track
 * info could not be fetched.
 */
package com.mivorio.dev897117.app1027671;

import android.widget.Toast;

final class Audio588525$19 implements Runnable {

    final Audio588525 this$0;

    Audio588525$19(Audio588525 audio588525) {
        this.this$0 = audio588525;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
