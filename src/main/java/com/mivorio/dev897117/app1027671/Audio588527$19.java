/*
 * A Runnable that removes dialog 3 from the activity and shows the unable_to_get_track_info string
 * as a toast.
 */
package com.mivorio.dev897117.app1027671;

import android.widget.Toast;

final class Audio588527$19
    implements Runnable
{

    final Audio588527 outer;

    Audio588527$19(Audio588527 activity)
    {
        outer = activity;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
