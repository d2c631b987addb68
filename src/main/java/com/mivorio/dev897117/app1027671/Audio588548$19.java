/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev897117.app1027671;

import android.widget.Toast;

final class Audio588548$19 implements Runnable {
	final Audio588548 outer;

	Audio588548$19(Audio588548 audio) {
		this.outer = audio;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
