/*
 * Stand-in for the support library's ActionBar, wrapping the framework action bar of the activity
 * (see AppCompatActivity.getSupportActionBar). b(boolean) is the minified visibility toggle:
 * true shows the bar, false hides it.
 */
package android.support.v7.app;

public class ActionBar {
    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    public void b(boolean visible) {
        if (visible) {
            bar.show();
        } else {
            bar.hide();
        }
    }
}
