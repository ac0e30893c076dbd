/*
 * Reads layout flags and sizes from resources and looks up theme attributes. The colour helpers
 * read from the given context's theme, and wrapTheme makes such a context from any context and a
 * theme resource.
 */
package com.ixlerel.dev333579.app652890;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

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

    /**
     * The resource a theme attribute names, or 0 when the theme does not set it.
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs false, the lookup stops at the first reference, so data holds the
        // resource id the theme names rather than the value behind it.
        return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
    }

    /**
     * The colour a theme attribute gives, or 0 when the theme does not set it.
     */
    public static int resolveColor(Context context, int attr) {
        // The attribute is read from the context's theme. recycle hands the array back to its
        // pool, so the colour is taken out first.
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        int color = array.getColor(0, 0);
        array.recycle();
        return color;
    }

    public static Context wrapTheme(Context context, int themeRes) {
        // Attributes read through the returned context come from themeRes applied over the base
        // context.
        return new ContextThemeWrapper(context, themeRes);
    }

    /**
     * The primary text colour of the theme.
     */
    public static int getForegroundColor(Context themed) {
        return resolveColor(themed, android.R.attr.textColorPrimary);
    }

    /**
     * The colour at the theme's disabled alpha.
     */
    public static int getDimmedColor(Context themed, int color) {
        TypedArray array = themed.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        float alpha = array.getFloat(0, 0.5f);
        array.recycle();
        // The alpha byte is scaled and the RGB kept. Example: 0xFF112233 at 0.5 takes 255 to
        // 127.5, which rounds to 128, giving 0x80112233. >>> keeps a high alpha from going
        // negative.
        return (Math.round(alpha * (color >>> 24)) << 24) | (color & 0xFFFFFF);
    }
}
