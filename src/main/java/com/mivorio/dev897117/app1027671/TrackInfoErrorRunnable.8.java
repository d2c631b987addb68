/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev897117.app1027671;

import android.widget.Toast;

final class Audio588537_TrackInfoErrorRunnable implements Runnable {
	final Audio588537 outer;

	Audio588537_TrackInfoErrorRunnable(final Audio588537 pOuter) {
		outer = pOuter;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
