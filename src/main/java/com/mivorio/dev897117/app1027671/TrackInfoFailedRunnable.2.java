/*
 * Removes the owner's dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.mivorio.dev897117.app1027671;

import android.widget.Toast;

final class Audio588509_TrackInfoFailedRunnable implements Runnable
{
	final Audio588509	owner;

	Audio588509_TrackInfoFailedRunnable(Audio588509 aOwner)
	{
		owner = aOwner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
