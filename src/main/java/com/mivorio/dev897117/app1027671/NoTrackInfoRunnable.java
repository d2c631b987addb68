/*
 * Closes a dialog and shows a long toast saying track info is unavailable; both calls are UI work,
 * so run it on the main thread.
 */
package com.mivorio.dev897117.app1027671;

import android.widget.Toast;

/**
 * Removes dialog 3 and tells the user track info could not be fetched.
 */
final class NoTrackInfoRunnable implements Runnable {
	final Audio588522 audio;
	
	NoTrackInfoRunnable(final Audio588522 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);

		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
