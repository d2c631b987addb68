/*
 * Removes dialog 3 and shows the unable_to_get_track_info string in a long toast.
 */
package com.mivorio.dev897117.app1027671;

import android.widget.Toast;

final class Audio588529$19 implements Runnable {
	final Audio588529 owner;

	Audio588529$19(Audio588529 audio588529) {
		owner = audio588529;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
