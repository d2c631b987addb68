/*
 * Handles a failed track info lookup for Audio588503, closing its dialog 3 and showing a long
 * toast; it touches a dialog and a toast, so it is posted to run on the UI thread.
 */
package com.mivorio.dev897117.app1027671;

import android.widget.Toast;

final class ClearInfoRunnable implements Runnable
{
    final Audio588503 owner;
    
    ClearInfoRunnable(final Audio588503 _owner) {
        owner = _owner;
    }

    @Override
    public void run() {
        // Removes dialog 3 first, as the success paths do, then tells the user the lookup failed.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
