/*
 * Acts as the template for audio pages. onCreate calls setContentLayout and then logs an Open
 * event with the page's type and title. onPostCreate applies the theme's colorPrimary once every
 * view exists, and onRestart reloads ads when the page allows them. A selected menu item goes
 * first to TrackLabels.handleMenuItem and then to the framework.
 */
package com.mivorio.dev897117.app1027671;

import android.app.ActionBar;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of every audio page: content view, title, common menu items, theme colours and ads.
 */
public abstract class MivorioActivity extends AppCompatActivity
{
    /**
     * Stand-in for the ad service's gate, which is not part of this project: it never allows an ad.
     */
    public static class AdGate
    {
        public boolean isAllowed(Context context, String adClient) {
            // Both arguments are ignored.
            return false;
        }
    }

    /** The page's title, also the label of its analytics events. */
    protected abstract String getActivityTitle();

    /** The page's analytics category. */
    protected abstract String getActivityType();

    /** Sets the page's content view; called first in onCreate. */
    protected abstract void setContentLayout();

    /** The dashboard's entries, class names relative to the package. */
    public abstract String[] getActivityClasses();

    /**
     * Applies the theme colours: the controls' background (-1 leaves it) and the toolbar colour the
     * controls' icons and texts take (-1 takes the toolbar theme's own).
     */
    protected abstract void applyColors(int backgroundColor, int toolbarColor);

    /** Whether the ad gate allows ads on this page. */
    protected abstract boolean shouldShowAds();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout();
        // The event uses the page type as its category and the title as its label.
        Analytics.logEvent(getActivityType(), "Open", getActivityTitle());
    }

    /**
     * The colours are applied once the page's onCreate has built all its views (the controls are
     * inflated there).
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // A toolbar colour of -1 leaves the controls' icons and texts with the toolbar theme's own
        // colour.
        applyColors(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only a restart refreshes ads here, not the first start.
        refreshAds();
    }

    /** Reloads the page's ads; pages add their banner after calling this. */
    protected void refreshAds() {
        // AdManager.update() runs only when the page's shouldShowAds() is true.
        if (shouldShowAds())
            AdManager.update();
    }

    protected void setActivityTitle(int titleRes) {
        setTitle(titleRes);
    }

    /**
     * Adds the common menu items after the page's own: Up, back to the dashboard.
     */
    protected boolean createOptionsMenu(MenuInflater inflater, Menu menu) {
        ActionBar bar = getActionBar();
        // The framework action bar can be null, and then Up is not enabled.
        if (bar != null)
            bar.setDisplayHomeAsUpEnabled(true);
        // Always returns true, so the menu is shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // TrackLabels.handleMenuItem gets the first chance; the framework handles the item only
        // when it returns false.
        return TrackLabels.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
    }
}
