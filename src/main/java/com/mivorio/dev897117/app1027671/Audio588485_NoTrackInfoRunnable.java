/*
 * Tells the user that no track info was found. Dialog 3 is removed first, and then a long toast
 * with unable_to_get_track_info is shown on the page.
 */
package com.mivorio.dev897117.app1027671;

import android.widget.Toast;

/** Closes the progress dialog and says no track info could be had. */
final class Audio588485_NoTrackInfoRunnable implements Runnable
{

    Audio588485_NoTrackInfoRunnable(Audio588485 audio588485)
    {
        outer = audio588485;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio588485 outer;
}
