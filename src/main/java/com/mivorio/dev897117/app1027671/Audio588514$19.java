/*
 * Removes dialog 3 from the owner and shows the unable_to_get_track_info string as a toast.
 */
package com.mivorio.dev897117.app1027671;

import android.widget.Toast;

final class Audio588514$19 implements Runnable {
   final Audio588514 owner;

   Audio588514$19(Audio588514 owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      // A duration of 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
   }
}
