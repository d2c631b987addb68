/*
 * Removes dialog 3 and shows a long toast, since 1 is Toast.LENGTH_LONG, saying track info could
 * not be fetched.
 */
package com.mivorio.dev897117.app1027671;

import android.widget.Toast;

final class Audio588494$19
	implements Runnable
{
	
	final com.mivorio.dev897117.app1027671.Audio588494 this$0;
	
	Audio588494$19(com.mivorio.dev897117.app1027671.Audio588494 audio588494)
	{
		this$0 = audio588494;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
