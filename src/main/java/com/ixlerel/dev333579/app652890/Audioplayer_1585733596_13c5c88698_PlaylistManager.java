/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome to in-process receivers through LocalBroadcastManager. A load
 * reads a stored playlist and keeps it only if it is young enough. An expand builds a new playlist
 * from the shared one plus tracks from string-array resources, and a save writes the shared or
 * newly expanded playlist to a file. Results pass between requests through the static shared
 * playlist. Each status change goes both to a volatile field and to private SharedPreferences, so
 * the static helpers can report it without a service instance. Cancel requests are handled in
 * onStartCommand, ahead of the queue, by flagging the running store or expander.
 */
package com.ixlerel.dev333579.app652890;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1585733596_13c5c88698_PlaylistManager extends IntentService {
    private static final String PACKAGE = "com.ixlerel.dev333579.app652890.Audioplayer_1585733596_13c5c88698.";
    private static final String ACTION_PREFIX = PACKAGE + "PlaylistManager.";
    /**
     * Extra keys use their own prefix rather than PACKAGE, so senders and receivers must build
     * keys from these constants and not from getActionPrefix.
     */
    private static final String EXTRA_PREFIX = "com.ixlerel.dev333579.app652890.PlaylistManager.";
    /**
     * SharedPreferences file holding the last status under the key "STATUS", written by saveStatus
     * and read by getStatus.
     */
    private static final String PREFS_NAME = PACKAGE + "PlaylistManager";
    private LocalBroadcastManager broadcastManager;

    /**
     * Exposes the action prefix so other code can build or match the action strings this service
     * accepts.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * Broadcast actions are delivered through LocalBroadcastManager, so only receivers registered
     * in this process see them.
     */
    private static final String ACTION_PLAYLIST_SAVED
            = PACKAGE + "PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_NOT_LOADED
            = PACKAGE + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED
            = PACKAGE + "PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_LOADED
            = PACKAGE + "PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_ERROR
            = PACKAGE + "PlaylistManager.broadcast.ERROR";

    /**
     * Set on the main thread in onStartCommand and read on the worker thread, hence volatile;
     * nothing here resets it, so it stays set for the life of this instance.
     */
    private volatile boolean cancelled;

    /**
     * Replaced by each load or save; onStartCommand and onDestroy read it from the main thread to
     * cancel whatever store is current.
     */
    private volatile Playlist.PlaylistStore loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static so it outlives a service instance; a successful load or expand sets it, and expand
     * and save read it.
     */
    private static Playlist sharedPlaylist;

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static void setSharedPlaylist(Playlist sharedPlaylist) {
        Audioplayer_1585733596_13c5c88698_PlaylistManager.sharedPlaylist = sharedPlaylist;
    }

    /**
     * In-memory status for this instance only; the persisted copy in preferences can be older or
     * newer across instances.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1585733596_13c5c88698_PlaylistManager() {
        // The name passed to IntentService names its worker thread.
        super("Audioplayer_1585733596_13c5c88698_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here, so broadcasts can only be sent after onCreate has run.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A store is left unflagged while the status is SAVING, so a save in progress is not
        // marked cancelled; a running expander is cancelled either way.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread, with queued intents taken one at a time in arrival order, so a
     * save queued after an expand sees the expanded playlist.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Defaults to one day when the extra is absent; buildLoadIntent passes 0, which
                // makes loadPlaylist accept any age.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);

                // A null or empty filename skips storage and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked after loading returns and wins over a result, so a
                    // loaded playlist is dropped and an error goes out with CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast is sent, so
                            // receivers calling getSharedPlaylist see the new one.
                            setSharedPlaylist(playlist);

                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // The status set by loadPlaylist travels with this broadcast so receivers
                        // can tell why: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when the
                        // store reports failure without throwing.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expanding needs an earlier load or expand to have set the shared playlist;
                // without one it reports ERROR_EXPANDING with neither filename nor id.
                Playlist oldPlaylist = getSharedPlaylist();

                if (oldPlaylist != null) {
                    int filesResId;
                    int titlesResId;
                    int descriptionsResId;
                    int trackTypesResId;
                    Playlist playlist = null;

                    String playlistId = oldPlaylist.id;

                    // Each resource id defaults to 0 when its extra is missing.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // Saving is requested only when the flag is true and the filename is not
                    // empty; a null filename still passes here and is rejected later in
                    // savePlaylist with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                                                 intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                                         false);

                    // A pending cancel stops the expand before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {

                        Resources res = getResources();

                        if (res != null) {

                            // The new expander keeps the old playlist's id and title and copies
                            // its description, repeat mode, artwork and shuffle mode before the
                            // track arrays are added.
                            expander = new Playlist.PlaylistExpander(oldPlaylist.id,
                                    oldPlaylist.title);

                            if (expander != null) {

                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);

                                String[] descriptions = res.getStringArray(descriptionsResId);

                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                expander.description = oldPlaylist.description;
                                expander.repeatMode = oldPlaylist.repeatMode;
                                expander.artwork = oldPlaylist.artwork;
                                expander.shuffleMode = oldPlaylist.shuffleMode;

                                playlist = expander.addTracks(files,
                                                              titles,
                                                              descriptions,
                                                              trackTypes).build();
                            }
                        }
                    }

                    // A cancelled expander wins over a built playlist, reporting
                    // CANCELLED_EXPANDING with the old id.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told with the old playlist, before the shared playlist
                        // is swapped for the expanded one.
                        AudioService.onPlaylistExpanded(oldPlaylist);

                        if (playlist != null) {

                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setSharedPlaylist(playlist);

                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // The save runs on the same worker thread after the expanded broadcast, so
                        // its SAVED or error broadcast always follows PLAYLIST_EXPANDED.
                        if (saveAfterExpanding)
                            savePlaylist(playlist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Saves whatever shared playlist is current; if none exists, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(getSharedPlaylist(), filename);

            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    // The store is flagged by writing its state directly, which loadPlaylist and
                    // onHandleIntent later see through isCancelled.
                    loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Rejects a null playlist or a null or empty filename without touching storage. Otherwise it
     * wraps the playlist in a new store held in loader, so a cancel during the save targets it,
     * and it reports SAVED or, on IOException, ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistStore(playlist);

        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Returns a playlist only when the store loaded without cancellation or failure and its
     * timestamp is within maxAgeMillis. For example, with a one-day limit of 86,400,000 ms and a
     * timestamp 100,000,000 ms before now, the age exceeds the limit, so the result is STALE and
     * null. A timestamp in the future gives a negative age and is also STALE, and a limit of 0 or
     * less accepts any age.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistStore();

        if (loader != null) {
            long now = 0, age = 0;
            try {
                // The time is read before loading, so the age is measured from the moment the
                // request started.
                now = System.currentTimeMillis();

                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    age = now - loader.timestamp;

                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService hears only about fresh playlists that were actually read.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Every status change is written through to preferences so the static helpers, which have no
     * service instance, see it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        saveStatus("STATUS", status);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);

        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the stored status is on disk before the worker
                // moves on.
                editor.commit();
            }
        }

    }

    /**
     * Reads the persisted status, returning UNKNOWN when no status has been saved yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
                MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * Both the helpers below read the stored value, which keeps the last status even after the
     * service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Builds an explicit intent for this service with a max age of 0, so the load accepts a stored
     * playlist of any age; the caller still has to start the service with it.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1585733596_13c5c88698_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

}
