/*
 * Runnable that closes dialog 3 on its owner and shows a long toast saying the track info could
 * not be obtained.
 */
package com.mivorio.dev897117.app1027671;

import android.widget.Toast;

final class Audio588536_TrackInfoErrorRunnable implements Runnable {
    final Audio588536 owner;

    Audio588536_TrackInfoErrorRunnable(Audio588536 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
