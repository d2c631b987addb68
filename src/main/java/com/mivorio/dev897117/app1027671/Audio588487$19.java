/*
 * Removes dialog 3 and shows a long toast saying that track info could not be obtained.
 */
package com.mivorio.dev897117.app1027671;

import android.widget.Toast;

final class Audio588487$19 implements Runnable {

	final Audio588487 audio;
	
	Audio588487$19(Audio588487 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
