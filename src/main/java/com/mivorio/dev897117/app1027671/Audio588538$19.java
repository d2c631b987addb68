/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast on the outer
 * object.
 */
package com.mivorio.dev897117.app1027671;

import android.widget.Toast;

final class Audio588538$19 implements Runnable {
	final Audio588538 outer;
	Audio588538$19(Audio588538 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG)
			.show();
	}
}
