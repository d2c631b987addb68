/*
 * Closes dialog 3 and shows the unable_to_get_track_info message as a long toast, 1 being
 * Toast.LENGTH_LONG.
 */
package com.mivorio.dev897117.app1027671;

import android.widget.Toast;

final class Audio588498$19
    implements Runnable
{

    final Audio588498 audio;

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }

    Audio588498$19(Audio588498 activity)
    {
        audio = activity;
    }
}
