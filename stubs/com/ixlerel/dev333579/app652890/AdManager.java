/*
 * Shows no ad; it only hides a non-null container.
 */
package com.ixlerel.dev333579.app652890;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this project: it shows no ad and leaves the
 * ad container hidden.
 */
public class AdManager {
    public static void showContentAd(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    public static void reset() {
    }
}
