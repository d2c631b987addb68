/*
 * Static helpers for the dashboard screens. getLabel reads the titles array afresh on every call
 * and falls back to the app name, and handleMenuItem consumes only the Up item.
 */
package com.mivorio.dev897117.app1027671;

import android.app.Activity;
import android.content.Context;
import android.view.MenuItem;

/**
 * Labels of the dashboard entries (R.array.activity_000_titles, index-aligned with
 * R.array.activity_000_classes).
 */
public final class TrackLabels
{
    private TrackLabels() {
    }

    /**
     * The label of the entry at index, or the app name when there is no such entry.
     */
    public static String getLabel(Context context, int index) {
        String[] labels = context.getResources().getStringArray(R.array.activity_000_titles);
        // A negative index, or one past the end such as 5 in a four-title array, gives the app
        // name.
        if (index >= 0 && index < labels.length)
            return labels[index];
        return context.getString(R.string.app_name);
    }

    /**
     * Handles the common options-menu items: Up finishes the screen.
     */
    public static boolean handleMenuItem(Activity activity, MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            activity.finish();
            return true;
        }
        return false;
    }
}
