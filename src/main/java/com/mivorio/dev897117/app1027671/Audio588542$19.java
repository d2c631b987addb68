/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.mivorio.dev897117.app1027671;

import android.widget.Toast;

final class Audio588542$19 implements Runnable {
	Audio588542$19(Audio588542 paramMain) {
		outer = paramMain;
	}

	final Audio588542 outer;

	@Override
	public final void run() {
		// Dialog 3 asks for the track info
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
