/*
 * Runnable that removes dialog 3 from the owner and shows a toast saying track info could not be
 * fetched.
 */
package com.mivorio.dev897117.app1027671;

import android.widget.Toast;

final class Audio588502$19
    implements Runnable
{

    final Audio588502 owner;

    Audio588502$19(Audio588502 audio)
    {
        owner = audio;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
