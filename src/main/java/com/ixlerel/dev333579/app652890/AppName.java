/*
 * Reads the app's name through its manifest label: getResId returns the label's resource id, and
 * get turns such an id into its string.
 */
package com.ixlerel.dev333579.app652890;

import android.content.Context;

/**
 * The application's name, as its manifest label gives it.
 */
public class AppName {
    public static int getResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String get(Context context, int resId) {
        return context.getString(resId);
    }
}
