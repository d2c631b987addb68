/*
 * Closes dialog 3 and shows a long toast saying the track info could not be retrieved.
 */
package com.mivorio.dev897117.app1027671;

import android.widget.Toast;

final class Audio588547$19 implements Runnable {
  final /* synthetic */ Audio588547 this$0;

  Audio588547$19(Audio588547 this$0)
  {
    this.this$0 = this$0;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
