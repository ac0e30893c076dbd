/*
 * Sets up media and a bindable AudioService through Host and AudioServiceTest, then starts
 * MainActivity from the package's launch intent and reads its entries with LauncherTest helpers.
 * When an entry is named, the tapped item's started intent decides the next step. An intent
 * without a component has only its data printed, and the run stops there. Otherwise that activity
 * is built and the run waits until its recycler has rows. The shown screen is then laid out at a
 * fixed 480x800 px, walked for texts and drawn to a PNG.
 */
package com.ixlerel.dev333579.app652890;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.List;

/**
 * Starts the app as a phone would, in Robolectric: prints the launcher's entries and, given
 * -Dentry=<title>, taps that entry, prints the texts of the screen that opens and draws it into
 * target/screen.png. See the README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {
    /**
     * Host supplies the app plus the bindable and await helpers used below; close is called after
     * the picture is written.
     */
    private final Host host = new Host();

    @Test
    public void start() throws Exception {
        AudioServiceTest.registerMedia();
        host.bindable(AudioService.class);
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        Activity launcher = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        List<String> entries = LauncherTest.entries(LauncherTest.list(launcher));
        System.out.println("Entries: " + entries);
        String entry = System.getProperty("entry");
        Activity shown = launcher;
        if (entry != null) {
            // The title must match a printed entry exactly; its position is passed as both the
            // click position and the item id.
            int index = entries.indexOf(entry);
            LauncherTest.list(launcher).performItemClick(null, index, index);
            Intent next = shadowOf(launcher).getNextStartedActivity();
            // A link opened only by its data has no activity class to build here, so nothing is
            // drawn for it.
            if (next.getComponent() == null) {
                System.out.println("Opens " + next.getDataString());
                return;
            }
            // The class is loaded by the component's name; asSubclass throws if it is not an
            // Activity.
            shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            final RecyclerView list = (RecyclerView) shown.findViewById(R.id.recycler);
            // Waits for an adapter with at least one row, so the texts and picture are not of an
            // empty list.
            host.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        }
        View root = shown.getWindow().getDecorView();
        // Measured and laid out at exactly the bitmap's size, so the drawing fills the image.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        System.out.println("Texts: " + texts(root, new StringBuilder()));
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so Android ignores the quality of 100.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        host.close();
    }

    /**
     * Depth-first walk that appends non-empty texts of visible views, separated by " | ". A view
     * that is not VISIBLE is skipped together with all its children. For example, a group holding
     * TextViews "A", "" and "B" gives "A | B".
     */
    private static StringBuilder texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(out.length() > 0 ? " | " : "").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }
}
