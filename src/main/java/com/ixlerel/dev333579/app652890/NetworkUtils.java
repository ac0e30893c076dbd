/*
 * Answers connectivity questions from the active network and reads the auto-download switch from
 * the default shared preferences. All methods go through AudioApplication's context, so callers
 * pass no Context of their own.
 */
package com.ixlerel.dev333579.app652890;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

/**
 * Network state and the auto-download setting, read through the application's context.
 */
public class NetworkUtils {
    private static final String PREF_AUTO_DOWNLOAD = "auto_download";

    private static NetworkInfo getActiveNetwork() {
        ConnectivityManager manager = (ConnectivityManager) AudioApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // getSystemService can return null, so a missing manager is treated the same as having no
        // active network.
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    public static boolean isConnected() {
        NetworkInfo network = getActiveNetwork();
        return network != null && network.isConnected();
    }

    public static boolean isWifiConnected() {
        NetworkInfo network = getActiveNetwork();
        // Only Wi-Fi counts here; a connected mobile or other network type gives false.
        return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Off unless the "auto_download" preference is set.
     */
    public static boolean isAutoDownloadEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(AudioApplication.getContext()).getBoolean(PREF_AUTO_DOWNLOAD, false);
    }
}
