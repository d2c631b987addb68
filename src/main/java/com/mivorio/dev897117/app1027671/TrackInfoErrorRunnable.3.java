/*
 * Closes dialog 3 on the owner and shows a toast saying that track info could not be fetched.
 */
package com.mivorio.dev897117.app1027671;

import android.widget.Toast;

final class Audio588515_TrackInfoErrorRunnable
implements Runnable
{
    final Audio588515 owner;

    Audio588515_TrackInfoErrorRunnable(Audio588515 audio588515)
    {
        this.owner = audio588515;
    }

    @Override
    public final void run()
    {
        this.owner.removeDialog(3);
        // The literal 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
