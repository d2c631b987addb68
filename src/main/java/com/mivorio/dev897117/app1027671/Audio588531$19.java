/*
 * Removes dialog 3 from the Audio588531 instance and shows the unable_to_get_track_info string as
 * a toast.
 */
package com.mivorio.dev897117.app1027671;

import android.widget.Toast;

final class Audio588531$19 implements Runnable {
    final Audio588531 this$0;

    Audio588531$19(Audio588531 audio) {
        this.this$0 = audio;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
