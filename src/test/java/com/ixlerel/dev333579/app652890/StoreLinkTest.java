package com.ixlerel.dev333579.app652890;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class StoreLinkTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Path shared by the market and web URLs; its package id matches the one in the Amazon links.
     */
    private static final String ID = "details?id=com.ixlerel.dev333579.app652890";

    private String opened() {
        // Robolectric removes each intent from its queue as it is read, so each runIntent needs
        // exactly one call here.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    /**
     * Matches only a VIEW intent with exactly this Uri; the package and class names are arbitrary.
     */
    private void installAppFor(String link) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "store";
        info.activityInfo.name = "store.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), info);
    }

    @Test
    public void opensTheMarketLinkWhenAStoreAppTakesIt() {
        installAppFor("market://" + ID);
        new Googleplay_1585733598_2ffc185f81().runIntent(app);
        assertEquals("market://" + ID, opened());
    }

    @Test
    public void opensTheWebPageWhenNoAppTakesTheMarketLink() {
        new Googleplay_1585733598_af5d944d9f().runIntent(app);
        // With no handler registered, the market link resolves nowhere, so the web page is opened
        // with showAllReviews added.
        assertEquals("http://play.google.com/store/apps/" + ID + "&showAllReviews=true", opened());
    }

    @Test
    public void opensTheAmazonStoreOnAnAmazonDevice() {
        // Robolectric resets ShadowBuild between tests. The first run has no app for amzn links
        // and gets the web URL; the second run, after installAppFor, gets the amzn link.
        ShadowBuild.setManufacturer("Amazon");
        new Googleplay_1585733598_2ffc185f81().runIntent(app);
        assertEquals("http://www.amazon.com/gp/mas/dl/com.ixlerel.dev333579.app652890", opened());
        installAppFor("amzn://apps/com.ixlerel.dev333579.app652890");
        new Googleplay_1585733598_2ffc185f81().runIntent(app);
        assertEquals("amzn://apps/com.ixlerel.dev333579.app652890", opened());
    }
}
