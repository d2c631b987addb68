/*
 * Shared body of the stand-ins for the support library's AlertDialog.Builder (AlertDialog.Builder,
 * and c.a / c.a_2 under their minified names). It records the settings and applies them to a new
 * framework android.app.AlertDialog subclass in b() (= create()). Minified members:
 * b(CharSequence) = setMessage, a(OnClickListener) = setPositiveButton with the label "OK",
 * b(OnClickListener) = setNegativeButton with the label "Cancel", a(OnCancelListener) =
 * setOnCancelListener, a(View) = setView, a() = no effect (its argument was folded away; dialogs
 * are cancelable by default), b() = create.
 */
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

abstract class DialogBuilder<B extends DialogBuilder<B, D>, D extends android.app.AlertDialog> {
    private final Context context;
    private CharSequence message;
    private View view;
    private DialogInterface.OnClickListener positiveListener;
    private DialogInterface.OnClickListener negativeListener;
    private DialogInterface.OnCancelListener cancelListener;

    DialogBuilder(Context context) {
        this.context = context;
    }

    abstract D newDialog(Context context);

    @SuppressWarnings("unchecked")
    private B self() {
        return (B) this;
    }

    public B a() {
        return self();
    }

    public B b(CharSequence message) {
        this.message = message;
        return self();
    }

    public B a(View view) {
        this.view = view;
        return self();
    }

    public B a(DialogInterface.OnClickListener listener) {
        positiveListener = listener;
        return self();
    }

    public B b(DialogInterface.OnClickListener listener) {
        negativeListener = listener;
        return self();
    }

    public B a(DialogInterface.OnCancelListener listener) {
        cancelListener = listener;
        return self();
    }

    public D b() {
        D dialog = newDialog(context);
        if (message != null) {
            dialog.setMessage(message);
        }
        if (view != null) {
            dialog.setView(view);
        }
        if (positiveListener != null) {
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getText(android.R.string.ok),
                    positiveListener);
        }
        if (negativeListener != null) {
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getText(android.R.string.cancel),
                    negativeListener);
        }
        dialog.setOnCancelListener(cancelListener);
        return dialog;
    }
}
