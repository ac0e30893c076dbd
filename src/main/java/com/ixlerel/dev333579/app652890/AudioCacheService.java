/*
 * Keeps an in-memory map of cached audio items, keyed by source URL and tied to a named cache
 * file, and runs the other services that download, save, load and update that data. Callers either
 * send start intents, which onStartCommand dispatches, or call the bound instance directly through
 * the binder from onBind. Results come back as local broadcasts handled by four inner receivers,
 * registered in onCreate and unregistered in onDestroy, which update currentMap and rebroadcast to
 * listeners. A static registry of maps by filename is shared by every instance: startSave fills it
 * before a save, and the loader receivers read it. activeDownloadCount and pendingDownloads track
 * downloads in flight, and when the count reaches zero the map is saved if changed and foreground
 * mode ends.
 */
package com.ixlerel.dev333579.app652890;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The public setters and queries below act on currentMap and do nothing, or return an empty value,
 * when it is null. The constructor, setCurrentFile and the merge path all assign a non-null map,
 * so null occurs only after onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheListener {
    /**
     * onStartCommand compares the intent action against these; ACTION_START and ACTION_SET_ITEM
     * have empty branches, so sending them only starts the service.
     */
    public static final String ACTION_START = "com.ixlerel.dev333579.app652890.AudioCache.action.START";
    public static final String BROADCAST_ACTION_STATUS_CHANGE = "com.ixlerel.dev333579.app652890.AudioCache.broadcast.STATUS_CHANGE";
    /**
     * These outgoing actions go through LocalBroadcastManager, so only receivers in this process
     * see them; the helper that sends each one decides which extras it carries.
     */
    public static final String BROADCAST_ACTION_DOWNLOADING = "com.ixlerel.dev333579.app652890.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_ACTION_DOWNLOADED = "com.ixlerel.dev333579.app652890.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_ACTION_ERROR = "com.ixlerel.dev333579.app652890.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_ACTION_CANCELLED = "com.ixlerel.dev333579.app652890.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_ACTION_DELETED = "com.ixlerel.dev333579.app652890.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_ACTION_ALREADY_IN_CACHE = "com.ixlerel.dev333579.app652890.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_ACTION_SAVED = "com.ixlerel.dev333579.app652890.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_ACTION_LOADED = "com.ixlerel.dev333579.app652890.AudioCache.broadcast.LOADED";
    public static final String ACTION_SAVE_CACHE = "com.ixlerel.dev333579.app652890.AudioCache.action.SAVE_CACHE";
    public static final String EXTRA_STATUS = "com.ixlerel.dev333579.app652890.extra.STATUS";
    public static final String EXTRA_FILE = "com.ixlerel.dev333579.app652890.extra.FILE";
    public static final String EXTRA_FILENAME = "com.ixlerel.dev333579.app652890.extra.FILENAME";
    public static final String EXTRA_FROM_URI = "com.ixlerel.dev333579.app652890.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.ixlerel.dev333579.app652890.extra.TO_PATH";
    public static final String ACTION_LOAD_CACHE = "com.ixlerel.dev333579.app652890.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.ixlerel.dev333579.app652890.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.ixlerel.dev333579.app652890.AudioCache.action.DOWNLOAD";
    public static final String EXTRA_AUTOPLAY = "com.ixlerel.dev333579.app652890.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.ixlerel.dev333579.app652890.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_OVERWRITE = "com.ixlerel.dev333579.app652890.extra.OVERWRITE";
    public static final String EXTRA_ERROR_MESSAGE = "com.ixlerel.dev333579.app652890.extra.ERROR_MESSAGE";
    private static final String ACTION_DELETE = "com.ixlerel.dev333579.app652890.AudioCache.action.DELETE";
    private final static String SHARED_PREF_AUDIO_SERVICE = "AudioCacheService";
    /**
     * A preference key is this prefix plus a cache filename, for example "notfound_" plus
     * "a.cache". It is set to true when a merge-and-delete load finds the file missing or has
     * merged it, and mergeAndDeleteFile then skips that filename.
     */
    private final static String SHARED_PREF_NOTFOUND = "notfound_";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.ixlerel.dev333579.app652890.extra.ONLY_IF_CHANGED";
    private static final String EXTRA_MERGE_AND_DELETE = "com.ixlerel.dev333579.app652890.extra.MERGE_AND_DELETE";
    private static final String EXTRA_KEY = "com.ixlerel.dev333579.app652890.extra.KEY";
    private static final String EXTRA_PATH = "com.ixlerel.dev333579.app652890.extra.PATH";
    /**
     * Every AudioCacheMap this service creates is built with this capacity.
     */
    private static final int DEFAULT_CAPACITY = 1024;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * The map that all queries, setters and downloader results act on. setCurrentFile and the
     * merge-and-delete LOADED path replace it.
     */
    private AudioCacheMap currentMap;
    private CacheStatusListener mapStatusListener;
    /**
     * When non-null, this listener gets each status change after the local broadcast has gone out.
     */
    private CacheStatusListener externalListener;
    private AudioCacheMap.CacheDeleteListener mapDeleteListener;
    /**
     * Name of the cache file currentMap belongs to. It stays empty until switchCacheFile picks
     * one, and downloads are tagged with it.
     */
    private String currentFilename = "";
    /**
     * A filename whose load waits for a save to finish; each saver result starts it and then
     * clears it.
     */
    private String queuedFilename = "";
    /**
     * The load in progress. startLoading refuses to start a second load of the same name, and
     * loader results that name a different file are ignored.
     */
    private String loadingFilename;
    /**
     * Raised once by each showForegroundNotification call and lowered by each result for a
     * download this service tracks. It is clamped at zero, and reaching zero ends foreground mode.
     */
    private int activeDownloadCount;
    /**
     * isChanged compares lastChangeTime with lastSaveTime. For example, a status change at 1000
     * followed by a save requested at 1200 gives 1000 > 1200, which is false, so there is nothing
     * to save. A further change at 1300 makes it true again.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * The file whose save is in flight. startSave skips a second save of the same name until a
     * saver result clears this field.
     */
    private String savingFilename;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    LocalBroadcastManager broadcastManager;
    /**
     * Source URLs whose downloads have been started or reported as running. The set is dropped to
     * null whenever it empties, so null means nothing is pending.
     */
    private Set<String> pendingDownloads;
    /**
     * Shared by every instance of the service and created lazily by registerMap; a
     * ConcurrentHashMap so lookups from other threads see complete entries.
     */
    private static Map<String, AudioCacheMap> audioCacheMaps;

    static int getDefaultCapacity() {
        return DEFAULT_CAPACITY;
    }

    /**
     * Empty or null filenames are ignored. A null map removes the entry, and any other map
     * replaces whatever was registered under that name.
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (audioCacheMaps == null) {
            audioCacheMaps = new ConcurrentHashMap<>();
        }
        if (audioCacheMaps != null) {
            if (map != null) {
                audioCacheMaps.put(filename, map);
            } else {
                audioCacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for an empty name, an unknown name or a registry that was never created.
     */
    public static AudioCacheMap getMap(String filename) {
        if (filename == null || filename.length() <= 0) {
            return null;
        }
        if (audioCacheMaps != null) {
            return audioCacheMaps.get(filename);
        }
        return null;
    }

    /**
     * apply updates the in-memory preferences at once and writes them to disk in the background,
     * so a read that follows soon after already sees the mark.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences pref = context.getSharedPreferences(SHARED_PREF_AUDIO_SERVICE, Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    final String key = SHARED_PREF_NOTFOUND + filename;
                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The intent carries only the filename and the request time; the map itself goes into the
     * static registry first. ContextCompat starts the saver as a foreground service on Android O
     * and later and as a plain service before that.
     */
    private void startSave(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0 || map == null || filename.equals(savingFilename)) {
            return;
        }
        Intent _intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
        registerMap(filename, map);
        _intent.putExtra(EXTRA_FILENAME, filename);
        // The saver hands this back with SAVED; changes made after it are not in the saved copy.
        _intent.putExtra("com.ixlerel.dev333579.app652890.extra.TIMESTAMP", System.currentTimeMillis());
        // Set before the saver starts, so a second call for the same file made while the save runs
        // returns at the guard above.
        savingFilename = filename;
        ContextCompat.startForegroundService(AudioCacheService.this, _intent);
    }

    /**
     * With no registered map for filename, a new map becomes current at once and is registered,
     * and the loader is started. With mergeMap true the new map takes the entries of currentMap.
     * The LOADED broadcast calls this again with mergeMap true. If a different map is registered
     * by then, entries gathered meanwhile in currentMap are merged into it.
     */
    private void setCurrentFile(String filename, boolean mergeMap) {
        AudioCacheMap _registeredMap = getMap(filename);
        if (_registeredMap == null) {
            // The new map gets the delete listener now and the status listener below, so later
            // changes stamp lastChangeTime and are rebroadcast.
            AudioCacheMap _newMap = new AudioCacheMap(DEFAULT_CAPACITY, mapDeleteListener);
            if (mergeMap && currentMap != null) {
                _newMap.merge(currentMap);
            }
            currentMap = _newMap;
            currentMap.statusListener = mapStatusListener;
            registerMap(filename, currentMap);
            // The map stays empty until the loader reports LOADED. That handler calls this method
            // again, finds this same registered map and skips the merge because it is already
            // currentMap.
            startLoading(filename);
        } else {
            // A map taken from the registry may have lost its listeners in onDestroy or been
            // registered without them, so both are attached again.
            _registeredMap.deleteListener = mapDeleteListener;
            _registeredMap.statusListener = mapStatusListener;
            if (mergeMap && currentMap != null && _registeredMap != currentMap) {
                _registeredMap.merge(currentMap);
            }
            currentMap = _registeredMap;
        }
        // Assigned last. Downloads started from now on carry this name, and FileDownloaderReceiver
        // compares incoming results with it.
        currentFilename = filename;
    }

    /**
     * Each call counts one download. startForeground always uses the same notification id, so
     * further downloads replace the single notification rather than adding new ones.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloadCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Built once and reused. PROGRESS updates change its text and progress values in place, and
     * its channel id matches the channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Saves only when a status change happened after the last successful save, under the current
     * file name.
     */
    private void saveIfChanged() {
        if (isChanged()) {
            startSave(currentFilename, currentMap);
        }
    }

    /**
     * switchCacheFile passes the old filename here before switching, so currentMap is saved under
     * the file it came from.
     */
    private void saveCurrentMap(String filename) {
        startSave(filename, currentMap);
    }

    /**
     * An ArraySet that ignores duplicates, so a URL marked both when its download starts and again
     * on DOWNLOADING appears only once.
     */
    private void markPending(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    public void setStatus(String key, CacheItem.Status status) {
        if (currentMap != null) {
            currentMap.setStatus(key, status);
        }
    }

    public void setProgress(String key, int progress) {
        if (currentMap != null) {
            currentMap.setProgress(key, progress);
        }
    }

    public void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        if (currentMap != null) {
            currentMap.setProgressAndStatus(key, progress, status);
        }
    }

    public void setKeep(String key, boolean keep) {
        if (currentMap != null) {
            currentMap.setKeep(key, keep);
        }
    }

    /**
     * Shorthand for a download that neither overwrites a cached file nor starts playback.
     */
    public boolean downloadFile(String filename) {
        return downloadWithIntent(filename, false, false, null);
    }

    /**
     * Returns true when the URL is already pending, when it is cached and its file exists
     * (ALREADY_IN_CACHE is broadcast), or when a download was started. It returns false when
     * currentMap is null, the URL is empty or there is no network. For example, a second call for
     * a URL still downloading returns true at once without starting anything.
     */
    public boolean downloadWithIntent(String filename, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        if (isPending(filename)) {
            return true;
        }
        if (currentMap != null && filename != null && filename.length() > 0) {
            // An item that counts as cached but whose file is missing on disk falls through and is
            // downloaded again.
            if (!overwrite && currentMap.isCached(filename)) {
                final String _toPath = currentMap.getFilePath(filename);
                if (new File(_toPath).exists()) {
                    currentMap.setStatus(filename, CacheItem.Status.READY);
                    broadcastAlreadyInCache(filename, _toPath);
                    return true;
                }
            }
            // The network check comes after the cache check, so cached files are still reported
            // while offline.
            if (!NetworkUtils.isConnected()) {
                return false;
            }
            currentMap.setStatus(filename, CacheItem.Status.QUEUED);
            // The cache directory must exist before the downloader writes into it. mkdirs returns
            // false when it already exists, which is fine here.
            new File(currentMap.getCacheDir()).mkdirs();
            // The generated name is stored in the map before getFilePath is read for TO_PATH, so
            // the destination uses the new name.
            String _fileName = currentMap.createFileName(filename);
            currentMap.setFileName(filename, _fileName);
            Intent _intent = new Intent(AudioCacheService.this, FileDownloader.class);
            _intent.putExtra(EXTRA_FROM_URI, filename);
            _intent.putExtra(EXTRA_TO_PATH, currentMap.getFilePath(filename));
            _intent.putExtra("com.ixlerel.dev333579.app652890.extra.ACCEPT_HEADER", "audio/*");
            _intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
            // Tags the download with the cache file that was current when it started, so its
            // results can be matched to that file even after a switch.
            _intent.putExtra("com.ixlerel.dev333579.app652890.extra.AUDIO_CACHE_FILENAME", currentFilename);
            _intent.putExtra("com.ixlerel.dev333579.app652890.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoPlayIntent != null) {
                _intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoPlayIntent);
            }
            _intent.putExtra(EXTRA_OVERWRITE, false);
            // MIME types the downloader is told not to accept.
            ArrayList<String> _list = new ArrayList<>();
            _list.add("text/html");
            _intent.putStringArrayListExtra("com.ixlerel.dev333579.app652890.extra.UNACCEPTABLE_MIME_TYPES", _list);
            // Shown only for a download that starts, so every raise of activeDownloadCount has a
            // downloader result that lowers it.
            showForegroundNotification(getNotificationBuilder().setContentText("").build());
            startService(_intent);
            // Marked after the start, so repeat calls for the same URL return early through
            // isPending until a result clears it.
            markPending(filename);
            return true;
        }
        return false;
    }

    /**
     * Returns CacheItem.empty() rather than null when there is no map.
     */
    public CacheItem getCacheItem(String filename) {
        if (currentMap != null) {
            return currentMap.getItem(filename);
        }
        return CacheItem.empty();
    }

    public boolean hasItem(String filename) {
        if (currentMap != null) {
            return currentMap.hasItem(filename);
        }
        return false;
    }

    public boolean isCached(String filename) {
        if (currentMap != null) {
            return currentMap.isCached(filename);
        }
        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. If the downloader answers with its CANCELLED
     * broadcast, FileDownloaderReceiver marks the item CANCELLED and lowers the download count.
     */
    public void cancelDownload(String filename) {
        if (currentMap != null && filename != null && filename.length() > 0) {
            CacheItem.Status _status = currentMap.getStatus(filename);
            if (_status == CacheItem.Status.QUEUED || _status == CacheItem.Status.DOWNLOADING) {
                Intent _intent = new Intent("com.ixlerel.dev333579.app652890.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                _intent.putExtra(EXTRA_FROM_URI, filename);
                _intent.putExtra("com.ixlerel.dev333579.app652890.extra.TIMESTAMP", System.currentTimeMillis());
                _intent.putExtra("com.ixlerel.dev333579.app652890.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(_intent);
            }
        }
    }

    /**
     * Returns true whenever a connection exists and the key counts as cached, even if the path is
     * empty or the deletion fails later. The outcome arrives as a DELETED or ERROR broadcast once
     * onComplete runs.
     */
    public boolean deleteCachedFile(final String key) {
        if (currentMap != null && key != null && key.length() > 0 && NetworkUtils.isConnected() && currentMap.isCached(key)) {
            final String _toPath = currentMap.getFilePath(key);
            if (_toPath != null && _toPath.length() > 0) {
                if (new File(_toPath).exists()) {
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public final void onComplete(boolean isSuccess) {
                            if (isSuccess) {
                                currentMap.setKeep(key, false);
                                currentMap.setStatus(key, CacheItem.Status.READY);
                                broadcastDeleted(key, _toPath);
                            } else {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, _toPath));
                            }
                        }
                    }).execute(_toPath);
                } else {
                    // The file is already gone, so the item is only reset and no DELETED broadcast
                    // is sent.
                    currentMap.setKeep(key, false);
                    currentMap.setStatus(key, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    public String getCacheDirPath() {
        if (currentMap != null) {
            return currentMap.getCacheDir();
        }
        return "";
    }

    public String getFilePath(String filename) {
        if (currentMap != null) {
            return currentMap.getFilePath(filename);
        }
        return "";
    }

    public String getTempPath(String filename) {
        if (currentMap != null) {
            return currentMap.getTempPath(filename);
        }
        return "";
    }

    /**
     * An empty name is ignored, and so is the current name. If no file was current yet, entries
     * gathered so far are merged into the new file's map. Otherwise the old map is registered and
     * saved under its own name, and the new file starts without merging. For example, switching
     * from "a" to "b" saves the map as "a", then registers a fresh map for "b" and loads it.
     */
    public void switchCacheFile(String newFilename) {
        if (newFilename.length() > 0) {
            if (currentMap != null) {
                if (newFilename.equals(currentFilename)) {
                    return;
                }
                if (currentFilename == null || currentFilename.length() <= 0) {
                    setCurrentFile(newFilename, true);
                    return;
                }
                registerMap(currentFilename, currentMap);
                saveCurrentMap(currentFilename);
            }
            setCurrentFile(newFilename, false);
        }
    }

    /**
     * Skips empty names and the name already loading. The loader's answer arrives at
     * AudioCacheLoaderReceiver. Clearing a matching queuedFilename keeps the saver receivers from
     * starting this load a second time.
     */
    void startLoading(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent _intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            _intent.putExtra(EXTRA_FILENAME, filename);
            loadingFilename = filename;
            startService(_intent);
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    /**
     * Asks the loader to read another cache file with the merge flag set. Files already marked not
     * found, and the current file, are skipped. The LOADED handler then merges the entries and
     * deletes the file.
     */
    public void mergeAndDeleteFile(String filename) {
        if (filename.length() > 0) {
            boolean _notFound = false;
            if (filename.length() > 0) {
                SharedPreferences _pref = getSharedPreferences(SHARED_PREF_AUDIO_SERVICE, Context.MODE_PRIVATE);
                if (_pref != null) {
                    final String _key = SHARED_PREF_NOTFOUND + filename;
                    _notFound = _pref.getBoolean(_key, false);
                }
            }
            if (!_notFound && !filename.equals(currentFilename)) {
                Intent _intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                _intent.putExtra(EXTRA_FILENAME, filename);
                _intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                startService(_intent);
            }
        }
    }

    boolean isPending(String filename) {
        return (pendingDownloads != null && filename != null && pendingDownloads.contains(filename));
    }

    /**
     * True only if some status change came after the request time of the last successful save;
     * both fields start at zero, so a fresh service counts as unchanged.
     */
    private boolean isChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Every outgoing broadcast adds CATEGORY_DEFAULT so that it matches listener filters declaring
     * that category; this one carries the source URL and the local path.
     */
    void broadcastDownloaded(String fromURL, String path) {
        // broadcast downloaded
        Intent _intent = new Intent();
        _intent.setAction(BROADCAST_ACTION_DOWNLOADED);
        _intent.addCategory(Intent.CATEGORY_DEFAULT);
        _intent.putExtra(EXTRA_FROM_URI, fromURL);
        _intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(_intent);
    }

    void broadcastDeleted(String fromURL, String path) {
        Intent _intent = new Intent();
        _intent.setAction(BROADCAST_ACTION_DELETED);
        _intent.addCategory(Intent.CATEGORY_DEFAULT);
        _intent.putExtra(EXTRA_FROM_URI, fromURL);
        _intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(_intent);
    }

    void broadcastErrorMessage(String key, String errorMsg) {
        Intent _intent = new Intent();
        _intent.setAction(BROADCAST_ACTION_ERROR);
        _intent.addCategory(Intent.CATEGORY_DEFAULT);
        _intent.putExtra(EXTRA_ERROR_MESSAGE, errorMsg);
        _intent.putExtra(EXTRA_FILE, key);
        broadcastManager.sendBroadcast(_intent);
    }

    /**
     * Sends an ERROR with an empty file and no message, for failures that are not tied to one
     * item.
     */
    void broadcastError() {
        Intent _intent = new Intent();
        _intent.setAction(BROADCAST_ACTION_ERROR);
        _intent.addCategory(Intent.CATEGORY_DEFAULT);
        _intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(_intent);
    }

    private void broadcastAlreadyInCache(String fromURL, String path) {
        Intent _intent = new Intent();
        _intent.setAction(BROADCAST_ACTION_ALREADY_IN_CACHE);
        _intent.addCategory(Intent.CATEGORY_DEFAULT);
        _intent.putExtra(EXTRA_FROM_URI, fromURL);
        _intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(_intent);
    }

    /**
     * The extra key here has the same text as EXTRA_FILENAME.
     */
    void broadcastCancelled(String filename) {
        Intent _intent = new Intent();
        _intent.setAction(BROADCAST_ACTION_CANCELLED);
        _intent.addCategory(Intent.CATEGORY_DEFAULT);
        _intent.putExtra("com.ixlerel.dev333579.app652890.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(_intent);
    }

    void broadcastLoaded(String filename) {
        Intent _intent = new Intent();
        _intent.setAction(BROADCAST_ACTION_LOADED);
        _intent.addCategory(Intent.CATEGORY_DEFAULT);
        _intent.putExtra("com.ixlerel.dev333579.app652890.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(_intent);
    }

    /**
     * The listeners need no Context, so they are built here. broadcastManager is only assigned in
     * onCreate, so a status change must not reach mapStatusListener before onCreate runs.
     */
    public AudioCacheService() {
        this.currentFilename = "";
        this.queuedFilename = "";
        // set up map instance listener
        mapStatusListener = new CacheStatusListener() {
            @Override
            public final void onStatusChanged(String filename, CacheItem.Status status) {
                // Every status change counts as a change, so isChanged stays true until a save
                // requested later than this completes.
                lastChangeTime = System.currentTimeMillis();
                // broadcast status change
                Intent _intent = new Intent();
                _intent.setAction(BROADCAST_ACTION_STATUS_CHANGE);
                _intent.addCategory(Intent.CATEGORY_DEFAULT);
                _intent.putExtra(EXTRA_STATUS, status.name());
                _intent.putExtra(EXTRA_FILE, filename);
                broadcastManager.sendBroadcast(_intent);
                if (externalListener != null) {
                    externalListener.onStatusChanged(filename, status);
                }
            }
        };
        mapDeleteListener = new AudioCacheMap.CacheDeleteListener() {
            @Override
            public final void onDeleted(String key, String path, boolean isSuccess) {
                if (isSuccess) {
                    broadcastDeleted(key, path);
                } else {
                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                }
            }
        };
        currentMap = new AudioCacheMap(DEFAULT_CAPACITY, mapDeleteListener);
    }

    /**
     * Each bind returns a new ServiceBinder around this instance, which gives callers the public
     * methods directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on. Low importance and no lights,
        // vibration or badge keep the ongoing download notification quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // replace a missing map or the shared empty placeholder
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
            currentMap = new AudioCacheMap(DEFAULT_CAPACITY, mapDeleteListener);
        }
        currentMap.statusListener = mapStatusListener;
        // Each receiver is registered only once. Registering the saver and loader receivers also
        // resets savingFilename and loadingFilename, so no stale name blocks the first save or
        // load.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev333579.app652890.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.ixlerel.dev333579.app652890.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.ixlerel.dev333579.app652890.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.ixlerel.dev333579.app652890.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev333579.app652890.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev333579.app652890.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.ixlerel.dev333579.app652890.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev333579.app652890.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev333579.app652890.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.ixlerel.dev333579.app652890.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.ixlerel.dev333579.app652890.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev333579.app652890.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFilename = "";
            }
        }
        // Receives the results of the updater runs that FileDownloaderReceiver starts for
        // downloads belonging to another cache file.
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev333579.app652890.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.ixlerel.dev333579.app652890.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev333579.app652890.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * START_NOT_STICKY means the system does not recreate the service after killing it. An empty
     * filename in a save or load request falls back to currentFilename. For example, SAVE_CACHE
     * with ONLY_IF_CHANGED true and no change since the last save does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals(ACTION_START)) {

        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String _filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((_filename == null || _filename.length() == 0)
                    && (currentFilename != null && currentFilename.length() > 0)) {
                _filename = currentFilename;
            }
            final boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if (!onlyIfChanged || isChanged()) {
                saveCurrentMap(_filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String _filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((_filename == null || _filename.length() == 0)
                    && currentFilename != null && currentFilename.length() > 0) {
                _filename = currentFilename;
            }
            startLoading(_filename);
        } else if (action.equals(ACTION_SET_ITEM)) {

        } else if (action.equals(ACTION_DOWNLOAD)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            downloadWithIntent(fromUri, overwrite, autoPlay, autoPlayIntent);
        } else if (action.equals(ACTION_DELETE)) {
            final String filename = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCachedFile(filename);
        }
        return START_NOT_STICKY;
    }

    /**
     * Returning true makes the system call onRebind, not onBind, when a client binds again later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * The receivers are unregistered before the final saveIfChanged, so the SAVED answer to that
     * save never reaches this instance. The map's listeners are detached because the map can stay
     * in the static registry after this service is gone.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (currentMap != null) {
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }
        currentMap = null;
        super.onDestroy();
    }

    /**
     * isCurrent means the download was started under the current cache file. Results for other
     * files are still applied when currentMap already holds the URL.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String audioCacheFilename = intent.getStringExtra("com.ixlerel.dev333579.app652890.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = (audioCacheFilename != null && audioCacheFilename.equals(currentFilename));
            if ("com.ixlerel.dev333579.app652890.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromURL = intent.getStringExtra(EXTRA_FROM_URI);
                // Marks the URL pending here too, so a download started before a service restart
                // still lowers the count when it finishes.
                if (fromURL != null && fromURL.length() > 0 && (isCurrent || currentMap.hasItem(fromURL))) {
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    currentMap.setStatus(fromURL, CacheItem.Status.DOWNLOADING);
                    markPending(fromURL);
                    // broadcast downloading
                    Intent _intent = new Intent();
                    _intent.setAction(BROADCAST_ACTION_DOWNLOADING);
                    _intent.addCategory(Intent.CATEGORY_DEFAULT);
                    _intent.putExtra(EXTRA_FROM_URI, fromURL);
                    _intent.putExtra(EXTRA_TO_PATH, path);
                    broadcastManager.sendBroadcast(_intent);
                }
            }
            if ("com.ixlerel.dev333579.app652890.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromURL = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromURL != null && fromURL.length() > 0) {
                    if ((isCurrent || currentMap.hasItem(fromURL))) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // The item is kept and marked DOWNLOADED before the autoplay intent fires
                        // and before listeners get DOWNLOADED.
                        currentMap.setKeep(fromURL, true);
                        currentMap.setStatus(fromURL, CacheItem.Status.DOWNLOADED);
                        boolean _autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (_autoPlay) {
                            PendingIntent _autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (_autoPlayIntent != null) {
                                // A cancelled PendingIntent is ignored and the download is still
                                // recorded.
                                try {
                                    _autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Computed before the URL leaves pendingDownloads, because isPending would
                        // return false afterwards.
                        boolean decreaseCount = (isCurrent || isPending(fromURL));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromURL);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromURL, path);
                        if (decreaseCount) {
                            activeDownloadCount--;
                            // Reaching zero saves any changes and leaves foreground mode;
                            // stopForeground(true) also removes the notification. The clamp keeps
                            // extra results from pushing the count below zero.
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download this map handled stops here; only downloads for other cache files
                    // go on to the updater.
                    if (isCurrent || currentMap.hasItem(fromURL)) {
                        return;
                    }
                    // the download belongs to another cache file: let the updater record it there
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    // All of the cache filename, URL and path must be non-empty, or the result is
                    // dropped.
                    if (audioCacheFilename != null && !audioCacheFilename.isEmpty() && fromURL != null && !fromURL.isEmpty() && path != null && !path.isEmpty()) {
                        Intent _intent = new Intent("com.ixlerel.dev333579.app652890.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            // Copies every downloader extra, including the autoplay ones, and then
                            // sets the cache filename, key and path explicitly.
                            _intent.putExtras(intent.getExtras());
                        }
                        _intent.putExtra("com.ixlerel.dev333579.app652890.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                        _intent.putExtra(EXTRA_KEY, fromURL);
                        _intent.putExtra(EXTRA_PATH, path);
                        ContextCompat.startForegroundService(AudioCacheService.this, _intent);
                    }
                }
                return;
            }
            if ("com.ixlerel.dev333579.app652890.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromURL = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromURL != null && fromURL.length() > 0) {
                    if ((isCurrent || currentMap.hasItem(fromURL))) {
                        // Missing byte counts default to zero. Both values are cast to int for
                        // setProgress, so only sizes up to Integer.MAX_VALUE bytes are shown
                        // exactly.
                        long downloadedBytes = intent.getLongExtra("com.ixlerel.dev333579.app652890.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.ixlerel.dev333579.app652890.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        String title = "";
                        if (path != null) {
                            title = path;
                            // Keeps the text after the last separator, so "/cache/song.mp3"
                            // becomes "song.mp3". A backslash is tried only when there is no
                            // slash, and a path with neither is used whole.
                            int pos = title.lastIndexOf('/');
                            if (pos < 0) {
                                pos = title.lastIndexOf('\\');
                            }
                            if (pos >= 0) {
                                pos++;
                                title = title.substring(pos);
                            }
                        }
                        final Notification notification = getNotificationBuilder()
                                .setContentText(title)
                                .setProgress((int) totalBytes, (int) downloadedBytes, false)
                                .build();
                        // Uses the id given to startForeground, so it updates the same foreground
                        // notification.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
                return;
            }
            if ("com.ixlerel.dev333579.app652890.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromURL = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromURL != null && fromURL.length() > 0) {
                    if ((isCurrent || currentMap.hasItem(fromURL))) {
                        // Cancellation only changes the status and the counters; listeners learn
                        // of it from the status-change broadcast.
                        currentMap.setStatus(fromURL, CacheItem.Status.CANCELLED);
                        if (isCurrent || isPending(fromURL)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromURL);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }
            if ("com.ixlerel.dev333579.app652890.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromURL = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromURL != null && fromURL.length() > 0) {
                    if ((isCurrent || currentMap.hasItem(fromURL))) {
                        // The status is set to ERROR before the error broadcast, so listeners see
                        // the item as failed first.
                        currentMap.setStatus(fromURL, CacheItem.Status.ERROR);
                        String error = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (error != null && error.length() > 0) {
                            Intent _intent = new Intent();
                            _intent.setAction(BROADCAST_ACTION_ERROR);
                            _intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The downloader's message goes to listeners with the failed key. When
                            // it is empty, a generic error goes out instead.
                            _intent.putExtra(EXTRA_ERROR_MESSAGE, error);
                            _intent.putExtra(EXTRA_FILE, fromURL);
                            broadcastManager.sendBroadcast(_intent);
                        } else {
                            broadcastError();
                        }
                        // The same release as for DOWNLOADED, done only for downloads this service
                        // counted.
                        if (isCurrent || isPending(fromURL)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromURL);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Only answers naming savingFilename are handled; answers for other files are dropped. Every
     * accepted answer clears savingFilename and starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev333579.app652890.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    // Only a successful save stamps lastSaveTime, with the time the save was
                    // asked for. After a cancelled or failed save the map stays changed and the
                    // next saveIfChanged retries.
                    lastSaveTime = intent.getLongExtra("com.ixlerel.dev333579.app652890.extra.TIMESTAMP", 0);
                    // broadcast saved
                    Intent _intent = new Intent();
                    _intent.setAction(BROADCAST_ACTION_SAVED);
                    _intent.addCategory(Intent.CATEGORY_DEFAULT);
                    _intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(_intent);
                    savingFilename = "";
                    // A load queued behind the save starts only once the save has ended.
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoading(queuedFilename);
                        queuedFilename = "";
                    }
                }
                return;
            }
            if ("com.ixlerel.dev333579.app652890.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    // A cancelled save leaves lastSaveTime unchanged, so isChanged stays true.
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoading(queuedFilename);
                        queuedFilename = "";
                    }
                }
                return;
            }
            if ("com.ixlerel.dev333579.app652890.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoading(queuedFilename);
                        queuedFilename = "";
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles both normal loads of the current file and merge-and-delete loads started by
     * mergeAndDeleteFile, told apart by the EXTRA_MERGE_AND_DELETE flag the loader sends back.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev333579.app652890.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    boolean _mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    if (_mergeAndDelete) {
                        boolean _deleted = false;
                        // Acts only when the merged file is not current and a map is registered
                        // under its name when LOADED arrives. For example, merging "old" while
                        // "new" is current: the map found for "old" takes the current entries,
                        // becomes currentMap, is registered as "new", and "old" is deleted, marked
                        // not found and unregistered.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap _mapToMerge = getMap(filename);
                            if (_mapToMerge != null) {
                                _mapToMerge.deleteListener = mapDeleteListener;
                                _mapToMerge.statusListener = mapStatusListener;
                                if (_mapToMerge != currentMap && currentMap != null) {
                                    _mapToMerge.merge(currentMap);
                                }
                                currentMap = _mapToMerge;
                                registerMap(currentFilename, currentMap);
                                // delete cache file
                                File _toFile = getFileStreamPath(filename);
                                final String path = _toFile.getAbsolutePath();
                                if (_toFile.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public final void onComplete(boolean isSuccess) {

                                        }
                                    }).execute(path);
                                }
                                markNotFound(AudioCacheService.this, filename);
                                // remove from the registered maps
                                if (filename != null && filename.length() > 0) {
                                    if (audioCacheMaps != null) {
                                        audioCacheMaps.remove(filename);
                                    }
                                }
                                _deleted = true;
                            }
                        }
                        if (_deleted) {
                            // Stamping a change makes the next saveIfChanged write the merged map
                            // under the current name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                        return;
                    } else if (filename.equals(currentFilename)) {

                        // Finds the map registered for this file and merges into it the entries
                        // gathered while the load ran, unless it is already currentMap.
                        setCurrentFile(filename, true);

                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }
                        // Counts the load as a change, so the merged map is saved again later.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
                return;
            } else if ("com.ixlerel.dev333579.app652890.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
                return;
            } else if ("com.ixlerel.dev333579.app652890.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean _mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // In a merge-and-delete load a missing file is only marked, so later
                // mergeAndDeleteFile calls skip it; no error goes to listeners.
                if (_mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
                return;
            } else if ("com.ixlerel.dev333579.app652890.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean _mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // A failed merge-and-delete load is dropped without marking, so a later
                // mergeAndDeleteFile call tries that file again.
                if (_mergeAndDelete) {
                    return;
                }
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Answers from the updater for downloads forwarded from FileDownloaderReceiver. Each one
     * naming a pending key releases that download's count, as the downloader receiver does for its
     * own files.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev333579.app652890.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra(EXTRA_PATH);
                    boolean _autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (_autoPlay) {
                        PendingIntent _autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (_autoPlayIntent != null) {
                            try {
                                _autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // A key that is not pending still gets DOWNLOADED, but the counter is left
                    // alone because this service never counted it.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
                return;
            }
            // Cancelled and failed updates send no broadcast; they only release a pending download
            // and may end foreground mode.
            if ("com.ixlerel.dev333579.app652890.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
            // The same handling as CANCELLED: only pending keys lower the count, and reaching zero
            // saves changes and stops foreground.
            if ("com.ixlerel.dev333579.app652890.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
