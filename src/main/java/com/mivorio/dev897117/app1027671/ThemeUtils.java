package com.mivorio.dev897117.app1027671;

import android.content.Context;
import android.util.TypedValue;

/**
 * Reads colours and resources from theme attributes.
 */
public final class ThemeUtils
{
    private ThemeUtils() {
    }

    /**
     * The theme's column grid width in pixels, or 0 when the theme sets none.
     */
    public static int getColumnGridWidth(Context context) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(R.attr.columnGridWidth, value, true))
            return 0;
        return (int) value.getDimension(context.getResources().getDisplayMetrics());
    }

    public static boolean usesColumnGrid(Context context) {
        return getColumnGridWidth(context) > 0;
    }
}
