/*
 * Stand-in for the support library's MenuItemCompat: expandActionView(item) starts the refresh
 * spinner by expanding the item's action view, collapseActionView(item) stops it by collapsing it
 * again.
 * The spinner is the item's own action view, so the menu item must declare it:
 * android:actionLayout="@layout/<a ProgressBar layout>" and
 * android:showAsAction="always|collapseActionView". Without an action view both calls do nothing.
 */
package android.support.v4.view;

import android.view.MenuItem;

public class MenuItemCompat {
    MenuItemCompat() {
    }

    /** Starts the spinner (MenuItem.expandActionView). */
    public static boolean expandActionView(MenuItem item) {
        return item.expandActionView();
    }

    /** Stops the spinner (MenuItem.collapseActionView). */
    public static boolean collapseActionView(MenuItem item) {
        return item.collapseActionView();
    }
}
