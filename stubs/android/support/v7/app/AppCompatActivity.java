/*
 * Stand-in for the support library's AppCompatActivity: a framework Activity with the two support
 * members the app's screens use. getSupportActionBar wraps the framework action bar (null when the
 * theme has none); onRetainCustomNonConfigurationInstance is called from the framework's
 * onRetainNonConfigurationInstance, i.e. while a configuration change recreates the activity.
 */
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
    public ActionBar getSupportActionBar() {
        android.app.ActionBar bar = getActionBar();
        // Wraps anew on each call; the support library returns one shared ActionBar.
        return bar == null ? null : new ActionBar(bar);
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }
}
