package com.ixlerel.dev333579.app652890;

import android.content.Context;

/**
 * Theme and layout values read from the app's resources.
 */
public class ThemeUtil {

    /**
     * Whether grids choose their column count from the width they get.
     */
    public static boolean isAdaptiveColumns(Context context) {
        return context.getResources().getBoolean(R.bool.adaptive_columns);
    }

    /**
     * The width in pixels that a whole grid row is meant to have.
     */
    public static int getDesiredGridWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.desired_grid_width);
    }
}
