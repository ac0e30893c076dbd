/*
 * Robolectric tests for Playlist. A helper builds a ten-track playlist through the Builder. One
 * test checks that shuffle mode visits every track exactly once from the current index, that
 * previous then next returns to the same track, that shuffled and fresh orders differ, and that
 * sequential mode steps by one. The other test writes a JSON file with no playlist in it and
 * expects the store to report failure and read null.
 */
package com.ixlerel.dev333579.app652890;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Playlist tenTracks() {
        // Four parallel arrays with one slot per track, all with an empty description and type
        // "asset", are passed to addTracks in this order.
        String[] files = new String[10], titles = new String[10], descriptions = new String[10], types = new String[10];
        for (int i = 0; i < 10; i++) {
            files[i] = "t" + i + ".ogg";
            titles[i] = "Track " + i;
            descriptions[i] = "";
            types[i] = "asset";
        }
        return new Playlist.Builder(app).addTracks(files, titles, descriptions, types).build();
    }

    @Test
    public void shufflePlaysEveryTrackOnceFromTheCurrentOne() {
        Playlist playlist = tenTracks();
        playlist.setCurrentIndex(4);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        Set<Integer> played = new HashSet<>();
        // The starting track counts as played, so the loop must reach the other nine; a repeat
        // makes add return false and fails the assertion.
        played.add(playlist.getCurrentIndex());
        while (playlist.next(Playlist.ChangeReason.MANUAL)) {
            assertTrue(played.add(playlist.getCurrentIndex()));
        }
        assertEquals(10, played.size());
        int last = playlist.getCurrentIndex();
        // Stepping back from the last track and forward again must land on that same track.
        assertTrue(playlist.previous());
        assertTrue(playlist.next(Playlist.ChangeReason.MANUAL));
        assertEquals(last, playlist.getCurrentIndex());
        Playlist other = tenTracks();
        assertFalse(other.hasSameOrder(playlist));
        assertTrue(playlist.hasSameOrder(playlist));

        // Switching to sequential without calling shuffle again makes next go from index 4 to 5.
        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        playlist.setCurrentIndex(4);
        assertTrue(playlist.next(Playlist.ChangeReason.MANUAL));
        assertEquals(5, playlist.getCurrentIndex());
    }

    @Test
    public void aFileThatHoldsNoPlaylistFailsWithoutThrowing() throws Exception {
        FileOutputStream out = app.openFileOutput("broken.json", 0);
        // The JSON is an object whose "items" is a number rather than a list of tracks, so load
        // must record a failure instead of throwing.
        out.write("{\"items\": 3}".getBytes());
        out.close();
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.load(app, "broken.json");
        assertTrue(store.hasFailed());
        assertEquals(null, store.read(app));
    }
}
