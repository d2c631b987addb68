/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev897117.app1027671;

import android.widget.Toast;

final class Audio588516$19
  implements Runnable
{
  final Audio588516 audio;
  
  Audio588516$19(Audio588516 paramAudio588516)
  {
    this.audio = paramAudio588516;
  }
  
  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
