/*
 * An insertion-ordered map from track URL to CacheItem, guarded by the object's own monitor, plus
 * the JSON persistence that AudioCacheLoader and AudioCacheSaver call. Every setter goes through
 * obtain, which creates a missing entry and then trims the map back to capacity. Trimming drops
 * the oldest entries that are not kept and deletes their files on a FileDeleteTask. Entries store
 * file names relative to an "audio" folder in the app's cache directory, and full paths are
 * rebuilt on demand. merge folds in another map, and the two listeners report status changes and
 * file deletions.
 */
package com.ixlerel.dev333579.app652890;

import android.content.Context;
import android.webkit.MimeTypeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache: track URL (the key) to CacheItem, in insertion order, with the cached files in
 * one directory. Past its capacity the oldest entry that is not kept is dropped and its file
 * deleted. Saved to and loaded from an app-private JSON file.
 */
public class AudioCacheMap {
    public interface CacheDeleteListener {
        void onDeleted(String key, String path, boolean isSuccess);
    }

    /**
     * Capacity is 0, so any entry added here that is not marked keep is removed by the trim that
     * follows.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Told of every setStatus, after the lock is released; when null, no one is told.
     */
    CacheStatusListener statusListener;
    CacheDeleteListener deleteListener;
    private final int capacity;
    /**
     * Insertion-ordered, so trim meets the oldest key first. Setting an existing key again,
     * through obtain, putAll or load, does not move it.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap() {
        this(AudioCacheService.getDefaultCapacity(), null);
    }

    public AudioCacheMap(int capacity, CacheDeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * The entry for key, made when it is missing.
     */
    private synchronized CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            trim();
        }
        return item;
    }

    /**
     * Runs with the lock held. It walks from the oldest entry, skipping kept ones, until the size
     * fits. If only kept entries remain, the loop stops at the end of the iterator and the map
     * stays over capacity. Example: capacity 2 holding A (kept), B and C, then D is added; B is
     * removed, leaving A, C and D.
     */
    private void trim() {
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        while (items.size() > capacity && iterator.hasNext()) {
            final Map.Entry<String, CacheItem> entry = iterator.next();
            if (entry.getValue().keep) {
                continue;
            }
            iterator.remove();
            final String path = pathOf(entry.getValue());
            // Only an entry whose file name is set and whose file exists gets a deletion. The
            // deletion runs asynchronously and reports to deleteListener when done.
            if (path.length() > 0 && new File(path).exists()) {
                new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                    @Override
                    public void onComplete(boolean isSuccess) {
                        if (deleteListener != null) {
                            // The callback captures the final entry and path, so it names the
                            // removed key and file even after the map has changed.
                            deleteListener.onDeleted(entry.getKey(), path, isSuccess);
                        }
                    }
                }).execute(path);
            }
        }
    }

    private String pathOf(CacheItem item) {
        // An empty name means the entry has no file, and the result is "" rather than the
        // directory itself.
        return item.fileName.length() > 0 ? new File(getCacheDir(), item.fileName).getAbsolutePath() : "";
    }

    public void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            CacheItem item = obtain(key);
            item.status = status;
            // Reaching DOWNLOADED marks the item cached; any other status leaves cached as it was.
            if (status == CacheItem.Status.DOWNLOADED) {
                item.cached = true;
            }
        }
        // The listener runs outside the synchronized block, so the lock is not held while it
        // works.
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    public synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    /**
     * These are two separately locked steps, so another thread can act on the key between them.
     */
    public void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    public synchronized void setKeep(String key, boolean keep) {
        obtain(key).keep = keep;
    }

    public synchronized void setCached(String key, boolean cached) {
        obtain(key).cached = cached;
    }

    public synchronized void setFileName(String key, String fileName) {
        obtain(key).fileName = fileName;
    }

    /**
     * path is a file in the cache directory, such as a downloader's target.
     */
    public synchronized void setPath(String key, String path) {
        // Only the last path element is stored; getFilePath later rebuilds the full path under
        // getCacheDir.
        obtain(key).fileName = new File(path).getName();
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A missing key yields CacheItem.empty() instead of null, and unlike obtain, nothing is
        // added to the map.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    /**
     * The absolute path of the key's cached file, or "" when it has none.
     */
    public synchronized String getFilePath(String key) {
        return pathOf(getItem(key));
    }

    /**
     * Where a file is written before it takes the key's path, or "" when the key has no file.
     */
    public synchronized String getTempPath(String key) {
        String path = getFilePath(key);
        // Example: a file path ending in /abc.mp3 gives a temporary path ending in /abc.mp3.tmp.
        return path.length() > 0 ? path + ".tmp" : "";
    }

    public String getCacheDir() {
        // Depends on AudioApplication having been created, because the context comes from its
        // static field.
        return new File(AudioApplication.getContext().getCacheDir(), "audio").getAbsolutePath();
    }

    /**
     * A new file name for key, keeping the extension of its URL.
     */
    public String createFileName(String key) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(key);
        // Example: a key ending in song.mp3 gives a random UUID followed by .mp3; a URL with no
        // extension gives just the UUID.
        return UUID.randomUUID().toString() + (extension.length() > 0 ? "." + extension : "");
    }

    /**
     * Takes every entry of other; its entries replace those of the same key here.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> entries;
        // The other map's entries are copied under its own lock and then added under this one, so
        // the two locks are never held together. The CacheItem objects themselves are shared, not
        // copied.
        synchronized (other) {
            entries = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(entries);
            // The trim after a merge can drop old and merged entries alike, oldest first.
            trim();
        }
    }

    /**
     * Adds the entries of the app-private file. Stops early, keeping what it read, once
     * cancelled.
     *
     * @throws java.io.FileNotFoundException when the file does not exist
     */
    public void load(Context context, String filename, Cancellable cancellable) throws IOException {
        // A missing file makes openFileInput throw FileNotFoundException, which AudioCacheLoader
        // reports as its own result.
        InputStream in = context.openFileInput(filename);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[8192];
            int count;
            // A cancellation ends the reading, and whatever was read is still parsed. A parse
            // failure is then not thrown, because the load was cancelled.
            while ((count = in.read(buffer)) != -1 && !cancellable.isCancelled()) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        try {
            JSONArray array = new JSONObject(bytes.toString("UTF-8")).getJSONArray("items");
            for (int i = 0; i < array.length() && !cancellable.isCancelled(); i++) {
                JSONObject json = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.fileName = json.getString("fileName");
                // An unknown status name makes valueOf throw IllegalArgumentException, which is
                // turned into an IOException below, just like malformed JSON.
                item.status = CacheItem.Status.valueOf(json.getString("status"));
                item.progress = json.getInt("progress");
                item.keep = json.getBoolean("keep");
                item.cached = json.getBoolean("cached");
                synchronized (this) {
                    // Entries are put directly rather than through obtain. A loaded entry
                    // therefore replaces any entry with the same key, and no trim runs, so a load
                    // can leave the map above capacity.
                    items.put(json.getString("key"), item);
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            // When cancelled, a parse error is ignored and the entries added so far remain.
            if (!cancellable.isCancelled()) {
                throw new IOException("Bad cache file " + filename, e);
            }
        }
    }

    /**
     * Writes every entry to the app-private file. Nothing is written once cancelled.
     */
    public void save(Context context, String filename, Cancellable cancellable) throws IOException {
        List<Map.Entry<String, CacheItem>> entries;
        synchronized (this) {
            // The entry list is copied under the lock, so building the JSON does not hold it.
            entries = new ArrayList<>(items.entrySet());
        }
        JSONArray array = new JSONArray();
        try {
            for (Map.Entry<String, CacheItem> entry : entries) {
                if (cancellable.isCancelled()) {
                    // Returning before the file is opened leaves any earlier saved file untouched.
                    return;
                }
                CacheItem item = entry.getValue();
                array.put(new JSONObject().put("key", entry.getKey()).put("fileName", item.fileName)
                        .put("status", item.status.name()).put("progress", item.progress)
                        .put("keep", item.keep).put("cached", item.cached));
            }
            byte[] data = new JSONObject().put("items", array).toString().getBytes("UTF-8");
            // MODE_PRIVATE replaces whatever the file held before.
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(data);
            } finally {
                out.close();
            }
        } catch (JSONException e) {
            // JSON errors reach callers as IOException, the only failure type AudioCacheSaver
            // catches.
            throw new IOException(e);
        }
    }
}
