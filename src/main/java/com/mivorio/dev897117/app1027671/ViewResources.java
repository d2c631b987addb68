/*
 * Re-exports the AspectRatioImageView attribute array from R through a nested styleable class.
 */
package com.mivorio.dev897117.app1027671;

/**
 * Styleable attribute sets of the custom views.
 */
public final class ViewResources
{
    private ViewResources() {
    }

    public static final class styleable {
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private styleable() {
        }
    }
}
