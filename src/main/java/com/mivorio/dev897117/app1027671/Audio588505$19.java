/*
 * Removes dialog 3 on the outer activity and shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.mivorio.dev897117.app1027671;

import android.widget.Toast;

final class Audio588505$19 implements Runnable {

	Audio588505$19(Audio588505 arg0) {
		this.outer = arg0;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	final Audio588505 outer;
	
}
