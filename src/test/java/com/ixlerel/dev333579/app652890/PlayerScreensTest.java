/*
 * Runs the same jobs on two player screens, Audioplayer_1585733593_b4a507b12b and
 * Audioplayer_1585733596_13c5c88698, one after the other within each test. onEachScreen builds a
 * screen, waits for its list, hands it to the job and tears it down before building the next. The
 * screen and list fields always point at the screen currently open, so the helpers work on
 * whichever screen the loop has reached. offer writes the playlist files that the screens then
 * open with, adding a live stream and a missing file to the tones, while host serves the stream's
 * status page locally.
 */
package com.ixlerel.dev333579.app652890;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Consumer;

/**
 * The jobs of the screens 1593 and 1596, each run on both.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreensTest {
    private final Host host = new Host();
    private AudioService service;
    private PlayerScreen screen;
    private RecyclerView list;

    @Before
    public void registerMedia() {
        AudioServiceTest.registerMedia();
        service = host.bindable(AudioService.class);
    }

    @After
    public void close() {
        host.close();
    }

    /** Runs the job on each screen, opened with the given number of tracks. */
    private void onEachScreen(int tracks, Consumer<String> job) {
        // The order is fixed; each job gets the screen's simple name to label its assertions.
        for (Class<? extends PlayerScreen> type : new Class[]{Audioplayer_1585733593_b4a507b12b.class, Audioplayer_1585733596_13c5c88698.class}) {
            ActivityController<? extends PlayerScreen> controller = Robolectric.buildActivity(type).setup();
            screen = controller.get();
            list = (RecyclerView) screen.findViewById(R.id.recycler);
            // Waits for the adapter to hold the expected count: 2 for the bundled tones, or 4 once
            // offer has written a list.
            host.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == tracks);
            job.accept(type.getSimpleName());
            // Each screen is torn down before the next one is built, so only one screen is alive
            // at a time.
            controller.pause().stop().destroy();
        }
    }

    /** Lays the screen out, as the next frame would. */
    private void layout() {
        View root = screen.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        // Layout runs before every click and tap, so the views exist and have sizes after the
        // previous action changed them.
        layout();
        screen.findViewById(id).performClick();
        host.await(() -> true);
    }

    private void tap(int row) {
        layout();
        list.getChildAt(row).performClick();
        host.await(() -> true);
    }

    private void pickTrackInfo(int row) {
        layout();
        list.getChildAt(row).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Position 0 is taken to be Track info, the first item of the context menu.
        items.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Dialog infoDialog() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Any shown support AlertDialog counts; the context menu is a framework AlertDialog
            // and is never matched.
            if (dialog instanceof android.support.v7.app.AlertDialog && dialog.isShowing()) {
                return dialog;
            }
        }
        return null;
    }

    private String infoText(int id) {
        TextView view = (TextView) infoDialog().findViewById(id);
        // A hidden field reads as an empty string.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    /** Saves the screen's playlist file with the tones, a live stream and a track whose file is gone. */
    private void offer(String stream) throws Exception {
        // Here the loop variable hides the screen field and holds a simple name.
        for (String screen : new String[]{"Audioplayer_1585733593_b4a507b12b", "Audioplayer_1585733596_13c5c88698"}) {
            Playlist.Builder builder = new Playlist.Builder(host.app);
            builder.id = "com.ixlerel.dev333579.app652890." + screen;
            // Screens ending in b4a507b12b keep their tones in playlist_0 and the other screen in
            // playlist_2, e.g. Audioplayer_1585733596_13c5c88698/playlist_2/low.ogg.
            String folder = screen + "/" + (screen.endsWith("b4a507b12b") ? "playlist_0/" : "playlist_2/");
            // Row 2 is the stream, and row 3 names gone.ogg, a file the assets do not hold, so
            // track info fails for it.
            builder.addTracks(new String[]{folder + "low.ogg", folder + "high.ogg", stream, folder + "gone.ogg"}, new String[]{"Low tone", "High tone", "Radio", "Gone"},
                    new String[]{"", "", "A live stream", ""}, new String[]{"asset", "asset", "live", "asset"});
            // Saved as <screen>_playlist.json, which each screen then opens with in place of its
            // two bundled tones.
            new Playlist.PlaylistStore(builder.build()).save(host.app, screen + "_playlist.json");
        }
    }

    @Test
    public void listsTheTracksAndPlaysATappedOneWithItsControls() {
        onEachScreen(2, name -> {
            layout();
            // The name goes first, so a failure says which screen it came from.
            assertEquals(name, "High tone", ((TextView) list.getChildAt(1).findViewById(R.id.title)).getText().toString());
            tap(0);
            assertTrue(name, service.isPlaying());
            assertEquals("Low tone", text(R.id.track_title));
            assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
            click(R.id.pause);
            assertTrue(service.isPaused());
            assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
            click(R.id.play);
            assertTrue(service.isPlaying());
            click(R.id.next);
            assertEquals("High tone", text(R.id.track_title));
            click(R.id.prev);
            assertEquals("Low tone", service.getCurrentTitle());
        });
    }

    @Test
    public void trackInfoShowsTagsStatusOrTheFailure() throws Exception {
        // The body gives 5 listeners, status 1 (on the air), peak 8, maximum 50, 4 unique, bitrate
        // 64, and then the title Quiz night.
        String stream = host.serve("/7.html", "text/html", "<html><body>5,1,8,50,4,64,Quiz night</body></html>".getBytes())
                .replace("/7.html", "/stream");
        offer(stream);
        // The transform is set before any screen opens, so every asset descriptor maps to
        // asset@<start>.
        DataSource.setFileDescriptorTransform((fd, start) -> "asset@" + start);
        onEachScreen(4, name -> {
            try {
                // Metadata is keyed by row 0's own asset offset, because the two screens keep
                // low.ogg in different folders.
                long offset = screen.getAssets().openFd(((AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(0)).uri).getStartOffset();
                ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + offset), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
            pickTrackInfo(0);
            host.await(() -> infoDialog() != null);
            assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof ProgressDialog));
            assertEquals(name, "Tones", infoText(R.id.album_text));
            assertEquals("Low tone", infoText(R.id.title_text));
            // Cancelled, so that infoDialog finds the next dialog and not this one.
            infoDialog().cancel();

            pickTrackInfo(2);
            host.await(() -> infoDialog() != null);
            // The stream's title is its name, a blank line, then the title from the status page.
            assertEquals(name, "Radio\n\nQuiz night", infoText(R.id.title_text));
            assertEquals("On the air\nListeners: 5 (4 unique)\nPeak listeners: 8\nMaximum listeners: 50\nBitrate: 64 kbit/s",
                    infoText(R.id.shoutcast_text));
            assertEquals("A live stream", infoText(R.id.description_text));
            infoDialog().cancel();

            pickTrackInfo(3);
            // No dialog opens for the missing file; the failure shows only as a toast.
            assertEquals(name, "Unable to get the track info", ShadowToast.getTextOfLatestToast());
        });
    }

    @Test
    public void aCancelledFetchShowsNoLateStatus() throws Exception {
        // The server handler blocks on this semaphore until the test releases it, so the response
        // can only arrive after the cancel.
        Semaphore answer = new Semaphore(0);
        // Counts down once per answer, one for each screen.
        CountDownLatch answered = new CountDownLatch(2);
        String stream = host.serve("/7.html", exchange -> {
            answer.acquireUninterruptibly();
            byte[] body = "5,1,8,50,4,64,Too late".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
            answered.countDown();
        }).replace("/7.html", "/stream");
        offer(stream);
        // The status fetch runs on the AsyncTask pool; an active count of 0 means the fetch has
        // finished handling the answer.
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        onEachScreen(4, name -> {
            // Snapshot of the count, so the wait below needs this screen's answer and not the
            // earlier screen's.
            long left = answered.getCount();
            pickTrackInfo(2);
            // Cancels the progress dialog while the server is still held.
            ShadowDialog.getShownDialogs().stream().filter(dialog -> dialog instanceof ProgressDialog && dialog.isShowing()).findFirst().get().cancel();
            shadowOf(Looper.getMainLooper()).idle();
            answer.release();
            host.await(() -> answered.getCount() < left && tasks.getActiveCount() == 0);
            assertNull(name, infoDialog());
        });
    }
}
