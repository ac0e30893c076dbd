/*
 * Checks the launcher. The package's launch intent opens MainActivity, whose first content child
 * is a list of six entries: the first four start the four player screens and the last two open
 * store links. Up from two of the players starts MainActivity and finishes the player. Activities
 * are built with Robolectric, and started activities are read back from their shadows.
 */
package com.ixlerel.dev333579.app652890;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    private final Host host = new Host();

    @After
    public void close() {
        host.close();
    }

    static ListView list(Activity launcher) {
        // The list is found as the first child of the content view, so the launcher must set the
        // list as its content's root.
        return (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
    }

    static List<String> entries(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Entry titles come from the adapter items' toString.
            titles.add(list.getAdapter().getItem(i).toString());
        }
        return titles;
    }

    @Test
    public void showsTheSixEntriesAndOpensEach() {
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        Activity launcher = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        ListView list = list(launcher);
        assertEquals("[Tones in A, Tones in C, Tones in D, Tones in F, This app on Google Play, Reviews of this app]",
                entries(list).toString());
        Class<?>[] players = {Audioplayer_1585733593_b4a507b12b.class, Audioplayer_1585733595_40f1d25c67.class,
                Audioplayer_1585733596_13c5c88698.class, Audioplayer_1585733597_6d911b8c2f.class};
        for (int i = 0; i < players.length; i++) {
            // Clicking position i must start players[i]; position and id are both i, and no view
            // is needed.
            list.performItemClick(null, i, i);
            assertEquals(players[i].getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        }
        // The manufacturer is set before the store entries are clicked, and the expected link is
        // the one produced under that setting.
        ShadowBuild.setManufacturer("Google");
        list.performItemClick(null, 4, 4);
        assertEquals("http://play.google.com/store/apps/details?id=com.ixlerel.dev333579.app652890",
                shadowOf(launcher).getNextStartedActivity().getDataString());
        list.performItemClick(null, 5, 5);
        // Only the ending query parameter of the reviews link is checked.
        assertTrue(shadowOf(launcher).getNextStartedActivity().getDataString().endsWith("&showAllReviews=true"));
    }

    @Test
    public void upFromAPlayerReturnsToTheLauncher() {
        // Registers AudioService's binder, so a bindService call from a player connects to it.
        host.bindable(AudioService.class);
        for (Class<? extends Activity> type : new Class[]{Audioplayer_1585733597_6d911b8c2f.class, Audioplayer_1585733596_13c5c88698.class}) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).setup();
            Activity player = controller.get();
            shadowOf(player).clickMenuItem(android.R.id.home);
            Intent up = shadowOf(player).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
            assertTrue(player.isFinishing());
            // Each player is paused, stopped and destroyed before the next one is built.
            controller.pause().stop().destroy();
        }
    }
}
