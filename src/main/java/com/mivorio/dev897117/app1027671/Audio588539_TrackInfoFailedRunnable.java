package com.mivorio.dev897117.app1027671;

import android.widget.Toast;

/**
 * Removes dialog 3 without opening the player; a long toast is the only notice of the failure.
 */
final class Audio588539_TrackInfoFailedRunnable implements Runnable {
	final Audio588539 owner;

	Audio588539_TrackInfoFailedRunnable(Audio588539 owner) {
		this.owner = owner;

	}

	@Override
	public final void run() {
		// Getting the track info failed; dismiss the dialog and notify the user
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
