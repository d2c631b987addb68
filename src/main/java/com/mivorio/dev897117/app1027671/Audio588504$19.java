/*
 * Closes dialog 3 on the owning screen and shows a toast with the unable_to_get_track_info
 * message.
 */
package com.mivorio.dev897117.app1027671;

import android.widget.Toast;

final class Audio588504$19
    implements Runnable
{
    final Audio588504 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Audio588504$19(Audio588504 audio)
    {
        this$0 = audio;
    }
}
