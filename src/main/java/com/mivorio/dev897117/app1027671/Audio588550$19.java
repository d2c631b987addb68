/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info message as a long toast.
 */
package com.mivorio.dev897117.app1027671;

import android.widget.Toast;

final class Audio588550$19 implements Runnable {
	Audio588550$19(Audio588550 activity) {
		this.this$0 = activity;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio588550 this$0;
}
