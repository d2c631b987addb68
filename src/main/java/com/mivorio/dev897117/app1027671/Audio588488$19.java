/*
 * Removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.mivorio.dev897117.app1027671;

import android.widget.Toast;

final class Audio588488$19 implements Runnable
{
	private final Audio588488 audio;
	
	Audio588488$19(Audio588488 audio)
	{
		this.audio = audio;
	}

    @Override
    public final void run()
    {
	    this.audio.removeDialog(3);

	    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
