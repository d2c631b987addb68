/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev897117.app1027671;

import android.widget.Toast;

final class Audio588510$19 implements Runnable {
	final Audio588510 owner;

	Audio588510$19(Audio588510 audio) {
		owner = audio;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
