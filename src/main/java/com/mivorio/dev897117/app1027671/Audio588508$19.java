package com.mivorio.dev897117.app1027671;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast, with the owner as
 * context.
 */
final class Audio588508$19 implements Runnable {
	final Audio588508 owner;

	Audio588508$19(Audio588508 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
