/*
 * Closes dialog 3 and shows a long toast saying that the track info could not be obtained.
 */
package com.mivorio.dev897117.app1027671;

import android.widget.Toast;

final class Audio588530$19
	implements Runnable
{
	final Audio588530 activity;

	Audio588530$19(Audio588530 audio588530)
	{
		activity = audio588530;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}
}
