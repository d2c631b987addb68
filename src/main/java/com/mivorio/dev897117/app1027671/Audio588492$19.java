/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev897117.app1027671;

import android.widget.Toast;

    final class Audio588492$19 implements Runnable {
        final Audio588492 activity;

        Audio588492$19(final Audio588492 a) {
            activity = a;
        }

        @Override
        public final void run() {
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
