/*
 * Tells which store a device carries from its maker, and builds or opens store links. extractId
 * reads the package id from a Google-Play-style sublink. findAlternativeId turns that id into an
 * AppGallery link, but only when an installed app can open it. openLink starts whichever of two
 * links resolves.
 */
package com.ixlerel.dev333579.app652890;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * Store detection and store links for the Googleplay_* entries.
 */
public class StoreLinkUtils {

    /**
     * Amazon's devices (Fire tablets, Fire TV) carry the Amazon Appstore instead of Google Play.
     */
    public static boolean isAmazonDevice() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * Huawei's devices carry the AppGallery instead of Google Play.
     */
    public static boolean isAlternativeStore() {
        return "HUAWEI".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * The value of the id parameter of a sublink such as "details?id=com.example", or "" when it
     * has none.
     */
    public static String extractId(String sublink) {
        Uri uri = Uri.parse("market://" + sublink);
        String id = uri.getQueryParameter("id");
        return id == null ? "" : id;
    }

    /**
     * The AppGallery link for the sublink's id, or null when there is no id or no app opens it.
     */
    public static String findAlternativeId(Context context, String sublink) {
        String id = extractId(sublink);
        if (id.length() == 0) {
            return null;
        }
        String link = "appmarket://details?id=" + id;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // resolveActivity returns null when no installed activity handles the link.
        return intent.resolveActivity(context.getPackageManager()) != null ? link : null;
    }

    /**
     * Opens the primary link, or the fallback link when no app takes the primary one.
     */
    public static void openLink(Context context, String primary, String fallback) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(primary));
        // Only the primary link is checked; the fallback is started as given.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(fallback));
        }
        // NEW_TASK lets startActivity work from a context that is not an Activity, such as the
        // application.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
