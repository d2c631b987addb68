/*
 * Stand-in for the support library's AlertDialog under its minified name "c": a framework
 * android.app.AlertDialog. c.a and c.a_2 are its Builder under two minified names; their members
 * are described in DialogBuilder, and b() returns a c.
 */
package android.support.v7.app;

import android.content.Context;

public class c extends android.app.AlertDialog {
    protected c(Context context) {
        super(context);
    }

    public static class a extends DialogBuilder<a, c> {
        public a(Context context) {
            super(context);
        }

        @Override
        c newDialog(Context context) {
            return new c(context);
        }
    }

    public static class a_2 extends DialogBuilder<a_2, c> {
        public a_2(Context context) {
            super(context);
        }

        @Override
        c newDialog(Context context) {
            return new c(context);
        }
    }
}
