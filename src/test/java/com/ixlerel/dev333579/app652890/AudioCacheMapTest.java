/*
 * Robolectric tests of AudioCacheMap. They check eviction past capacity together with the deletion
 * of the entry's file, merging by key, a save and load round trip, and saving and loading under a
 * cancelled flag. Files go to the Robolectric application's storage.
 */
package com.ixlerel.dev333579.app652890;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void pastItsCapacityTheOldestUnkeptEntryGoesWithItsFile() throws Exception {
        final List<String> deleted = new ArrayList<>();
        // Capacity 2. The listener records each removal as "key deleted" or "key kept", so the
        // test can compare the whole log as one string.
        AudioCacheMap map = new AudioCacheMap(2, new AudioCacheMap.CacheDeleteListener() {
            public void onDeleted(String key, String path, boolean isSuccess) {
                deleted.add(key + (isSuccess ? " deleted" : " kept"));
            }
        });
        // The cache folder is created so that b's file can exist on disk.
        new File(map.getCacheDir()).mkdirs();
        // Three keys go in: a kept, b with a real file, and c third. Adding c passes the capacity
        // of 2, and b, the oldest entry not kept, is the one evicted.
        map.setKeep("a", true);
        map.setFileName("b", "b.mp3");
        File b = new File(map.getFilePath("b"));
        assertTrue(b.createNewFile());
        map.setStatus("c", CacheItem.Status.QUEUED);
        assertTrue(map.hasItem("a"));
        // The entry is gone right after c is added, but its file deletion is reported later.
        assertFalse(map.hasItem("b"));
        // Polls for up to 500 × 10 ms, about 5 s, idling the main looper each time so that
        // anything posted there runs.
        for (int i = 0; i < 500 && deleted.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Only b is reported, and its file was removed.
        assertEquals("[b deleted]", deleted.toString());
        assertFalse(b.exists());
    }

    @Test
    public void mergedEntriesReplaceThoseOfTheSameKey() {
        AudioCacheMap map = new AudioCacheMap(), other = new AudioCacheMap();
        map.setStatus("a", CacheItem.Status.DOWNLOADED);
        map.setStatus("b", CacheItem.Status.ERROR);
        other.setStatus("b", CacheItem.Status.PLAYING);
        // The entry from other replaces map's b, and a, absent from other, stays as it was.
        map.merge(other);
        assertEquals(CacheItem.Status.DOWNLOADED, map.getStatus("a"));
        assertEquals(CacheItem.Status.PLAYING, map.getStatus("b"));
        // A DOWNLOADED entry counts as cached.
        assertTrue(map.isCached("a"));
    }

    @Test
    public void savedEntriesLoadBackAndAMissingFileSaysSo() throws Exception {
        AudioCacheMap map = new AudioCacheMap();
        // Sets progress 40, status, a path under the cache folder and keep, so that a reload can
        // check each field.
        map.setProgressAndStatus("http://a/1.mp3", 40, CacheItem.Status.DOWNLOADING);
        map.setPath("http://a/1.mp3", map.getCacheDir() + "/1.mp3");
        map.setKeep("http://a/1.mp3", true);
        map.save(app, "round.dat", new CancellationFlag());
        AudioCacheMap loaded = new AudioCacheMap();
        loaded.load(app, "round.dat", new CancellationFlag());
        CacheItem item = loaded.getItem("http://a/1.mp3");
        assertEquals(CacheItem.Status.DOWNLOADING, item.status);
        assertEquals(40, item.progress);
        assertTrue(item.keep);
        // The file path survives the save and load unchanged.
        assertEquals(map.getFilePath("http://a/1.mp3"), loaded.getFilePath("http://a/1.mp3"));
        try {
            // Loading a file that was never saved throws FileNotFoundException.
            loaded.load(app, "absent.dat", new CancellationFlag());
            fail();
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void aCancelledSaveWritesNothingAndACancelledLoadAddsNothing() throws Exception {
        AudioCacheMap map = new AudioCacheMap();
        map.setStatus("a", CacheItem.Status.DOWNLOADED);
        CancellationFlag cancelled = new CancellationFlag();
        // Cancelled before use, so the save below creates no file in the app's files folder.
        cancelled.cancel();
        map.save(app, "cancelled.dat", cancelled);
        assertFalse(app.getFileStreamPath("cancelled.dat").exists());
        map.save(app, "whole.dat", new CancellationFlag());
        AudioCacheMap loaded = new AudioCacheMap();
        // The same cancelled flag makes loading a complete file add no entries.
        loaded.load(app, "whole.dat", cancelled);
        assertFalse(loaded.hasItem("a"));
    }
}
