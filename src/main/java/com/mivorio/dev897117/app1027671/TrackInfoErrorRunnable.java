/*
 * Removes dialog 3 on the outer object and shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.mivorio.dev897117.app1027671;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio588486 outer;

    TrackInfoErrorRunnable(Audio588486 outer){
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer,
            R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
