/*
 * Drives AudioCacheService, FileDownloader and AudioCacheUpdater end to end under Robolectric,
 * with a Host that serves HTTP on loopback, records local broadcasts and hands started intents to
 * services. Each test starts work through onStartCommand or startService. It then calls host.await
 * with a condition over the recorded broadcasts or the service's cache items, because downloads
 * and file work finish on other threads and reach the test only once the main looper runs. Slow
 * HTTP handlers and named pipes hold a download or a cache-file open at a chosen point, and
 * latches or a stack probe tell the test when to cancel or destroy. The @After close ends
 * services, receivers and the server so that no state carries into the next test.
 */
package com.ixlerel.dev333579.app652890;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix for the action and extra names that the tests spell out as strings instead of taking
     * them from constants.
     */
    private static final String P = "com.ixlerel.dev333579.app652890.";
    private final Host host = new Host();
    /**
     * Any bytes will do as a download body: the tests compare the cached file with it byte for
     * byte and check its length against the last progress extra.
     */
    private final byte[] tone = "not really a tone, but bytes".getBytes();

    @After
    public void close() {
        host.close();
    }

    private static Intent intent(String action, String extra, String value) {
        return new Intent(action).putExtra(extra, value);
    }

    /**
     * Builds an await condition that holds once some recorded broadcast's last dot-separated
     * segment equals the given short name, so "DOWNLOADED" is compared with the end of each full
     * action.
     */
    private Callable<Boolean> has(final List<Intent> list, final String action) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return Host.actions(list).contains(action);
            }
        };
    }

    /**
     * Reuses the one AudioCacheService instance that Host keeps per class and starts a download of
     * url with start id 1. Calling it twice with the same url reaches the same service, which is
     * how the second download finds the track already cached.
     */
    private AudioCacheService download(String url) {
        AudioCacheService service = host.service(AudioCacheService.class);
        service.onStartCommand(intent(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, url), 0, 1);
        return service;
    }

    @Test
    public void downloadsATrackIntoTheCacheOnce() throws Exception {
        String url = host.serve("/tone.mp3", "audio/mpeg", tone);
        // These progress broadcasts come from FileDownloader rather than the cache service; the
        // last one must report the whole body length, 28 bytes here.
        List<Intent> progress = host.record(P + "FileDownloader.broadcast.PROGRESS");
        List<Intent> cache = host.record(AudioCacheService.BROADCAST_ACTION_DOWNLOADING, AudioCacheService.BROADCAST_ACTION_DOWNLOADED,
                AudioCacheService.BROADCAST_ACTION_ALREADY_IN_CACHE);
        AudioCacheService service = download(url);
        // await keeps delivering started intents and running the looper, and this is what lets the
        // download begun through the service go on to finish.
        host.await(has(cache, "DOWNLOADED"));
        // A first download yields exactly DOWNLOADING then DOWNLOADED, with no ALREADY_IN_CACHE.
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED"), Host.actions(cache));
        assertEquals(tone.length, progress.get(progress.size() - 1).getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        // Index 1 is the DOWNLOADED broadcast, because DOWNLOADING came first at index 0.
        String path = cache.get(1).getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        assertArrayEquals(tone, Files.readAllBytes(new File(path).toPath()));
        assertEquals(path, service.getFilePath(url));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(url).status);
        assertTrue(service.getCacheItem(url).keep);

        // The same url a second time is answered from the cache, so the third recorded broadcast,
        // at index 2, is ALREADY_IN_CACHE and carries the same path.
        download(url);
        host.await(has(cache, "ALREADY_IN_CACHE"));
        assertEquals(path, cache.get(2).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        // Once the work has ended, the service must have left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aPageOrADeadAddressIsAnError() {
        // A 200 response with an HTML content type must count as an error even though a body
        // arrives.
        String page = host.serve("/page.mp3", "text/html; charset=utf-8", "<html></html>".getBytes());
        // The test's server does not serve this address, so the download cannot reach it.
        String dead = "http://127.0.0.1:9/gone.mp3";
        List<Intent> errors = host.record(AudioCacheService.BROADCAST_ACTION_ERROR);
        AudioCacheService service = download(page);
        host.await(has(errors, "ERROR"));
        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(page).status);
        download(dead);
        // Both errors land in the same list, so a size of 2 marks the second one.
        host.await(() -> errors.size() == 2);
        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(dead).status);
        // Neither failure may leave a file behind in the cache directory.
        assertFalse(new File(service.getCacheDirPath()).list().length > 0);
    }

    @Test
    public void aQueuedDownloadIsCancelled() throws Exception {
        // requested opens once the first half of the body has been sent; release holds back the
        // second half, so the download is still in progress while the test cancels it.
        final CountDownLatch requested = new CountDownLatch(1), release = new CountDownLatch(1);
        String url = host.serve("/slow.mp3", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                // The declared length is twice the bytes written before the pause, so the client
                // keeps reading instead of finishing.
                exchange.sendResponseHeaders(200, 2 * tone.length);
                OutputStream out = exchange.getResponseBody();
                out.write(tone);
                out.flush();
                requested.countDown();
                try {
                    // The bounded wait lets the handler thread end even if the test fails before
                    // it releases the latch.
                    release.await(10, TimeUnit.SECONDS);
                    out.write(tone);
                    out.close();
                } catch (Exception ignored) {
                }
            }
        });
        List<Intent> cancelled = host.record(AudioCacheService.BROADCAST_ACTION_CANCELLED, AudioCacheService.BROADCAST_ACTION_DOWNLOADED);
        AudioCacheService service = download(url);
        // deliver passes on the intents started so far, which begins the download without running
        // the looper.
        host.deliver();
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        // Midway through the transfer the item is still QUEUED, not DOWNLOADED.
        assertEquals(CacheItem.Status.QUEUED, service.getCacheItem(url).status);
        service.cancelDownload(url);
        host.deliver();
        FileDownloader downloader = host.service(FileDownloader.class);
        // After the cancel is delivered, the downloader must have called stopSelf.
        assertTrue(shadowOf(downloader).isStoppedBySelf());
        // The downloader is destroyed before the rest of the body is released, so a late end of
        // the transfer cannot be recorded as a finished download.
        host.destroy(FileDownloader.class);
        release.countDown();
        host.await(() -> service.getCacheItem(url).status == CacheItem.Status.CANCELLED);
        // The pause and one more await pass give any late DOWNLOADED broadcast time to arrive
        // before the final checks.
        Thread.sleep(200);
        host.await(() -> true);
        assertEquals(CacheItem.Status.CANCELLED, service.getCacheItem(url).status);
        assertFalse(Host.actions(cancelled).contains("DOWNLOADED"));
    }

    @Test
    public void deletesACachedTrack() {
        String url = host.serve("/delete.mp3", "audio/mpeg", tone);
        List<Intent> cache = host.record(AudioCacheService.BROADCAST_ACTION_DOWNLOADED, AudioCacheService.BROADCAST_ACTION_DELETED);
        AudioCacheService service = download(url);
        host.await(has(cache, "DOWNLOADED"));
        String path = service.getFilePath(url);
        // The delete action is named by its string; start id 2 follows the download's id 1.
        service.onStartCommand(intent(P + "AudioCache.action.DELETE", AudioCacheService.EXTRA_FROM_URI, url), 0, 2);
        host.await(has(cache, "DELETED"));
        // Index 1 is DELETED, because the list recorded DOWNLOADED first.
        assertEquals(path, cache.get(1).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertFalse(new File(path).exists());
        // Deleting clears keep, yet the item stays in the service.
        assertFalse(service.getCacheItem(url).keep);
    }

    @Test
    public void savesLoadsSwitchesAndMergesCacheFiles() {
        List<Intent> cache = host.record(AudioCacheService.BROADCAST_ACTION_SAVED, AudioCacheService.BROADCAST_ACTION_LOADED);
        AudioCacheService service = host.service(AudioCacheService.class);
        service.setStatus("http://tracks/zero.mp3", CacheItem.Status.READY);
        service.switchCacheFile("first.dat");
        // Waits until the cache directory path is known and first.dat still does not exist, which
        // shows that switching alone writes no file.
        host.await(() -> service.getCacheDirPath().length() > 0 && !host.app.getFileStreamPath("first.dat").exists());
        // An item set before the switch stays in the service afterwards.
        assertTrue(service.hasItem("http://tracks/zero.mp3"));
        service.setStatus("http://tracks/one.mp3", CacheItem.Status.DOWNLOADED);
        // The save writes zero.mp3 and one.mp3 to first.dat.
        service.onStartCommand(intent(AudioCacheService.ACTION_SAVE_CACHE, AudioCacheService.EXTRA_FILENAME, "first.dat"), 0, 1);
        host.await(has(cache, "SAVED"));
        // After this switch, second.dat receives everything held so far plus two.mp3.
        service.switchCacheFile("second.dat");
        service.setStatus("http://tracks/two.mp3", CacheItem.Status.PAUSED);
        service.onStartCommand(intent(AudioCacheService.ACTION_SAVE_CACHE, AudioCacheService.EXTRA_FILENAME, "second.dat"), 0, 2);
        host.await(() -> host.app.getFileStreamPath("second.dat").exists());
        host.destroy(AudioCacheService.class);

        // a new process: nothing registered, the files stay
        AudioCacheService.registerMap("first.dat", null);
        AudioCacheService.registerMap("second.dat", null);
        // Clearing drops the earlier SAVED broadcasts, so has(LOADED) sees only the load that
        // follows.
        cache.clear();
        AudioCacheService next = host.service(AudioCacheService.class);
        next.switchCacheFile("first.dat");
        next.onStartCommand(new Intent(AudioCacheService.ACTION_LOAD_CACHE), 0, 1);
        host.await(has(cache, "LOADED"));
        assertEquals(CacheItem.Status.DOWNLOADED, next.getCacheItem("http://tracks/one.mp3").status);
        // two.mp3 was saved only into second.dat, so loading first.dat must not bring it back.
        assertFalse(next.hasItem("http://tracks/two.mp3"));

        cache.clear();
        // Merging adds two.mp3 and keeps one.mp3, then deletes second.dat; the last assertion
        // shows that the merged item is the same one held by the map registered for first.dat.
        next.mergeAndDeleteFile("second.dat");
        host.await(has(cache, "LOADED"));
        assertEquals(CacheItem.Status.PAUSED, next.getCacheItem("http://tracks/two.mp3").status);
        assertEquals(CacheItem.Status.DOWNLOADED, next.getCacheItem("http://tracks/one.mp3").status);
        host.await(() -> !host.app.getFileStreamPath("second.dat").exists());
        assertEquals(next.getCacheItem("http://tracks/two.mp3"), AudioCacheService.getMap("first.dat").getItem("http://tracks/two.mp3"));
    }

    @Test
    public void updaterRecordsADownloadInAnotherCacheFile() throws Exception {
        List<Intent> saved = host.record(P + "AudioCacheUpdater.broadcast.SAVED");
        // The updater writes into the named cache file, other.dat, not into any service's current
        // map; after SAVED the test reads that file back with a fresh AudioCacheMap.
        host.app.startService(new Intent(P + "AudioCacheUpdater.action.SET_DOWNLOADED", null, host.app, AudioCacheUpdater.class)
                .putExtra(P + "extra.AUDIO_CACHE_FILENAME", "other.dat")
                .putExtra(P + "extra.KEY", "http://tracks/three.mp3")
                .putExtra(P + "extra.PATH", "/cache/audio/three.mp3"));
        host.await(has(saved, "SAVED"));
        AudioCacheMap map = new AudioCacheMap();
        map.load(host.app, "other.dat", new CancellationFlag());
        assertTrue(map.isCached("http://tracks/three.mp3"));
        assertEquals(CacheItem.Status.DOWNLOADED, map.getStatus("http://tracks/three.mp3"));
        // The stored fileName is the last segment of the given path.
        assertEquals("three.mp3", map.getItem("http://tracks/three.mp3").fileName);
    }

    /** Whether a thread waits to open a cache file in AudioCacheMap's method. */
    private static boolean opening(String method) {
        // open0 is the native open behind Java's file streams, and opening a FIFO blocks until its
        // other end is opened, so a thread whose stack has open0 under the named AudioCacheMap
        // method is parked on the pipe.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            String frames = Arrays.toString(stack);
            if (frames.contains("open0") && frames.contains("AudioCacheMap." + method + "(")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs the step on a daemon thread, so a pipe end that never opens cannot keep the JVM alive;
     * any exception is dropped.
     */
    private static void meanwhile(Callable<?> step) {
        Thread thread = new Thread(() -> {
            try {
                step.call();
            } catch (Exception ignored) {
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    @Test
    public void anUpdaterDestroyedWhileLoadingOrSavingReportsCancelled() throws Exception {
        // a pipe for a cache file: the updater waits in load or save until the test takes its turn
        File pipe = host.app.getFileStreamPath("busy.dat");
        // The files directory may not exist yet, and mkfifo needs it.
        pipe.getParentFile().mkdirs();
        // The test needs a mkfifo program on the machine running it; a nonzero exit fails the test
        // here.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        // A valid cache document with no items, so a load that reads it completes.
        byte[] empty = "{\"items\":[]}".getBytes();
        // One round blocks the updater in load and the next in save; the same pipe serves both
        // rounds.
        for (String step : new String[]{"load", "save"}) {
            List<Intent> results = host.record(P + "AudioCacheUpdater.broadcast.CANCELLED", P + "AudioCacheUpdater.broadcast.SAVED");
            host.app.startService(new Intent(P + "AudioCacheUpdater.action.SET_DOWNLOADED", null, host.app, AudioCacheUpdater.class)
                    .putExtra(P + "extra.AUDIO_CACHE_FILENAME", "busy.dat")
                    .putExtra(P + "extra.KEY", "http://tracks/four.mp3")
                    .putExtra(P + "extra.PATH", "/cache/audio/four.mp3"));
            host.deliver();
            // To reach save the updater first has to load, so a background write of the empty
            // document lets its load open return and finish.
            if (step.equals("save")) {
                meanwhile(() -> Files.write(pipe.toPath(), empty));
            }
            host.await(() -> opening(step));
            // The updater is destroyed while it is blocked in open; the other end is then opened
            // so that open returns, and the updater must report CANCELLED instead of SAVED.
            host.destroy(AudioCacheUpdater.class);
            if (step.equals("load")) {
                meanwhile(() -> Files.write(pipe.toPath(), empty));
            } else {
                // In the save round the updater is the writer, so the test reads to let its open
                // return.
                meanwhile(() -> Files.readAllBytes(pipe.toPath()));
            }
            host.await(() -> !results.isEmpty());
            // The step name is the failure message, so a failing assertion shows which round
            // broke.
            assertEquals(step, Arrays.asList("CANCELLED"), Host.actions(results));
        }
    }

    @Test
    public void downloaderKeepsAnExistingFileAndStopsOnCancel() throws Exception {
        final CountDownLatch requested = new CountDownLatch(1);
        String url = host.serve("/long.mp3", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                // A length of 0 makes HttpServer send a chunked body: 1000 chunks of 1 KB, each
                // followed by a 10 ms pause, which leaves the test time to cancel midway.
                exchange.sendResponseHeaders(200, 0);
                OutputStream out = exchange.getResponseBody();
                try {
                    for (int i = 0; i < 1000; i++) {
                        out.write(new byte[1024]);
                        out.flush();
                        requested.countDown();
                        Thread.sleep(10);
                    }
                    out.close();
                } catch (Exception ignored) {
                }
            }
        });
        List<Intent> results = host.record(P + "FileDownloader.broadcast.DOWNLOADED", P + "FileDownloader.broadcast.CANCELLED",
                P + "FileDownloader.broadcast.ERROR");
        // a cancel with no download of that track running is queued, and is no download
        host.app.startService(new Intent(P + "FileDownloader.action.CANCEL", null, host.app, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", url));
        File existing = new File(host.app.getCacheDir(), "kept.mp3");
        Files.write(existing.toPath(), tone);
        // With OVERWRITE false and the file already present, DOWNLOADED must arrive without a
        // transfer; requested still at 1 proves the handler never sent a byte, and the earlier
        // cancel did not touch the file.
        host.app.startService(new Intent(host.app, FileDownloader.class).putExtra(P + "extra.FROM_URI", url)
                .putExtra(P + "extra.TO_PATH", existing.getPath()).putExtra(P + "extra.OVERWRITE", false));
        host.await(has(results, "DOWNLOADED"));
        assertArrayEquals(tone, Files.readAllBytes(existing.toPath()));
        assertEquals(1, requested.getCount());

        File target = new File(host.app.getCacheDir(), "long.mp3");
        host.app.startService(new Intent(host.app, FileDownloader.class).putExtra(P + "extra.FROM_URI", url)
                .putExtra(P + "extra.TO_PATH", target.getPath()));
        // deliver starts this download; requested opens once the first chunk has been sent.
        host.deliver();
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        host.app.startService(new Intent(P + "FileDownloader.action.CANCEL", null, host.app, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", url));
        host.await(has(results, "CANCELLED"));
        host.destroy(FileDownloader.class);
        // The partly written target must be removed after the cancel.
        host.await(() -> !target.exists());
        // The skipped download's DOWNLOADED must come before the cancel's CANCELLED.
        assertEquals(Arrays.asList("DOWNLOADED", "CANCELLED"), Host.actions(results).subList(0, 2));
    }
}
