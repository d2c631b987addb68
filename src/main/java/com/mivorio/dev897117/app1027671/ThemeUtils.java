/*
 * Static helpers that read attributes from a Context's theme. Dimension and resource lookups go
 * through resolveAttribute into a TypedValue. Colour lookups go through the private getColor,
 * which reads one attribute with obtainStyledAttributes and falls back to a given colour.
 */
package com.mivorio.dev897117.app1027671;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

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
        // The true argument follows references, so an attribute that points at a dimen resource
        // still yields that resource's value.
        if (!context.getTheme().resolveAttribute(R.attr.columnGridWidth, value, true))
            return 0;
        // getDimension converts units such as dp into pixels with the display metrics, and the
        // cast drops the fraction, so 12.7px gives 12.
        return (int) value.getDimension(context.getResources().getDisplayMetrics());
    }

    public static boolean usesColumnGrid(Context context) {
        // A theme without the attribute, or one whose width is zero, counts as having no grid.
        return getColumnGridWidth(context) > 0;
    }

    /**
     * The resource (e.g. a style) the theme attribute points at, or 0 when the theme sets none.
     */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true))
            return 0;
        return value.resourceId;
    }

    /**
     * The colour the theme attribute holds, or 0 when the theme sets none.
     */
    public static int resolveColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    /**
     * The context with the given style applied on top of its theme.
     */
    public static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /**
     * The primary text colour of the context's theme (e.g. of a toolbar theme), or 0 when unset.
     */
    public static int getForegroundColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary, 0);
    }

    /**
     * The secondary text colour of the context's theme, or fallbackColor when unset.
     */
    public static int getSecondaryColor(Context context, int fallbackColor) {
        return getColor(context, android.R.attr.textColorSecondary, fallbackColor);
    }

    private static int getColor(Context context, int attr, int fallbackColor) {
        TypedArray values = context.getTheme().obtainStyledAttributes(new int[]{attr});
        try {
            return values.getColor(0, fallbackColor);
        } finally {
            // recycle sits in finally so the array is returned for reuse even when getColor
            // throws.
            values.recycle();
        }
    }
}
