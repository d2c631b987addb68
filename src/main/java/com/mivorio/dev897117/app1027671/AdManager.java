/*
 * Keeps the ad area of a page empty. loadBanner clears and hides the given layout, and update and
 * refresh do nothing, so pages can call all three at any time.
 */
package com.mivorio.dev897117.app1027671;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this project: it shows no ad. The ad area
 * stays empty and hidden.
 */
public final class AdManager
{
    private AdManager() {
    }

    /**
     * A null layout is ignored. The old views are removed before the layout is hidden, so a view
     * from an earlier load does not stay attached.
     */
    public static void loadBanner(Context context, LinearLayout layout) {
        if (layout != null) {
            layout.removeAllViews();
            layout.setVisibility(View.GONE);
        }
    }

    public static void update() {
    }

    /** Called when a page comes back (onRestart); with no ads there is nothing to refresh. */
    public static void refresh() {
    }
}
