/*
 * Stand-in for the support library's AlertDialog: a framework android.app.AlertDialog. Its Builder
 * has the minified members described in DialogBuilder, plus the real names setView,
 * setOnCancelListener and create.
 */
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog extends android.app.AlertDialog {
    protected AlertDialog(Context context) {
        super(context);
    }

    public static class Builder extends DialogBuilder<Builder, AlertDialog> {
        public Builder(Context context) {
            super(context);
        }

        @Override
        AlertDialog newDialog(Context context) {
            return new AlertDialog(context);
        }

        public Builder setView(View view) {
            return a(view);
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            return a(listener);
        }

        public AlertDialog create() {
            return b();
        }
    }
}
