/*
 * Base for dashboard screens. Two subclass hooks decide whether the action bar is hidden and
 * whether a banner ad is loaded. When the bar is kept, the screen's position in
 * getDashboardActivityNames is looked up by matching its class name. The options menu gains a
 * share action, and other selected items go first to TrackLabels and then to the superclass.
 */
package com.mivorio.dev897117.app1027671;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;

public abstract class DashboardActivity extends MivorioRecyclerActivity
{
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    protected abstract boolean shouldHideActionBar();
    protected abstract boolean showContentAd();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (shouldHideActionBar()) {
            ActionBar bar = getSupportActionBar();
            if (bar != null)
                bar.b(false);
        }
        else
        {
            // Looked up once per instance; -1 means either not yet looked up or no matching name.
            if (dashboardIndex == -1)
            {
                String[] names = getDashboardActivityNames();

                String className = getClass().getName();
                // Names are relative to the package. Example: with package
                // com.mivorio.dev897117.app1027671, the entry "X" matches only the class
                // com.mivorio.dev897117.app1027671.X.
                String dotPrefix = getPackageName() + ".";

                int len = names.length;
                int foundIndex = -1;
                for (int i = 0; i < len; i++) {
                    String toMatch = dotPrefix + names[i];
                    if (className.equals(toMatch)) {
                        foundIndex = i;
                        break;
                    }
                }
                dashboardIndex = foundIndex;
            }
        }

        if (showContentAd()) {
            // findViewById needs the content view already set, so the layout holding
            // contentAdLayout must be in place by the time super.onCreate returns.
            AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        }

        // Runs whether or not a banner was loaded.
        AdManager.update();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    int dashboardIndex = -1;

    private ImageView imageView;

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Releases the image view's drawables so they are not held after the activity is
        // destroyed.
        if (imageView != null)
        {
            imageView.setImageDrawable(null);
            imageView.setBackgroundDrawable(null);
            imageView = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        if (inflater != null)
            inflater.inflate(R.menu.dashboard_options_menu, menu);

        // The share item is added in code after the menu resource is inflated and is always shown
        // as an action.
        MenuItem item = menu.add(0, R.id.share, 0, R.string.options_menu_share);
        if (item != null) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.share) {
            startActivity (IntentHelper.createShareIntent(this));
            return true;
        }

        // TrackLabels gets the item first, and the superclass is asked only if it returns false.
        return TrackLabels.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
    }
}
