/*
 * Runnable that removes dialog 3 from the owning Audio588541 and shows a long toast saying the
 * track info could not be obtained.
 */
package com.mivorio.dev897117.app1027671;

import android.widget.Toast;

final class Audio588541_TrackInfoErrorRunnable implements Runnable {
	final Audio588541 owner;

	Audio588541_TrackInfoErrorRunnable(Audio588541 activity) {
		owner = activity;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
