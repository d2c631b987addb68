/*
 * Closes dialog 3 and shows a long toast (duration 1) saying that track info could not be fetched.
 */
package com.mivorio.dev897117.app1027671;

import android.widget.Toast;

final class Audio588484$19 implements Runnable {

	/*synthetic*/ final Audio588484 this$0;
	
    Audio588484$19(final Audio588484 this$0) {
        super();
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
