/*
 * Writes each analytics event as one info line under the tag "Analytics". For example,
 * logEvent("play", "start", null) logs "play / start".
 */
package com.mivorio.dev897117.app1027671;

import android.util.Log;

/**
 * Stand-in for the analytics service, which is not part of this project: events are recorded in
 * the local log only.
 */
public final class Analytics
{
    static final String TAG = "Analytics";

    private Analytics() {
    }

    public static void logEvent(String category, String action, String label) {
        // The label part, with its " / " separator, is added only when label is not null.
        Log.i(TAG, category + " / " + action + (label != null ? " / " + label : ""));
    }
}
