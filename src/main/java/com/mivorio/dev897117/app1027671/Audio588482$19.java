/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.mivorio.dev897117.app1027671;

import android.widget.Toast;

final class Audio588482$19 implements Runnable {
  final Audio588482 owner;
  
  Audio588482$19(Audio588482 audio588482) {
      owner = audio588482;
    }

	@Override
	public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, com.mivorio.dev897117.app1027671.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
