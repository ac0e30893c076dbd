/*
 * Base of the player screens: it binds to AudioService, asks its PlaylistManager to load the saved
 * list, and shows whichever list arrives in a RecyclerView. The manager answers by local
 * broadcasts. NOT_LOADED starts expandPlaylist from the subclass's track arrays, LOADED or
 * EXPANDED shows the manager's playlist, and STATE_CHANGED refreshes the controls. Taps and
 * buttons become start-service intents for AudioService. A track-info fetch starts when dialog 3
 * is prepared; the subclass's listeners finish it through showStatus, setInfoTexts and
 * endInfoFetch.
 */
package com.ixlerel.dev333579.app652890;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import java.io.IOException;

/**
 * The player screens that show their playlist with play, pause, previous and next: the list
 * comes from the screen's PlaylistManager (its saved file, else expanded from the screen's track
 * arrays), a tapped track plays through AudioService, and a long press offers the track's info
 * in dialog 2, fetched while dialog 3 shows. The screen hands the fetch results to its own
 * listeners.
 */
abstract class PlayerScreen extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    static final int DIALOG_SHOW_INFO = 2;
    static final int DIALOG_GET_INFO = 3;
    private static final String P = "com.ixlerel.dev333579.app652890.";

    /**
     * This is the list the adapter shows; after showPlaylist it is the service's own instance
     * whenever the ids match.
     */
    Playlist playlist;
    /**
     * Null until the binding connects and again after a disconnect; every path that uses it checks
     * it first.
     */
    AudioService audioService;
    final Handler handler = new Handler();
    /**
     * The fetch in progress is kept so that onDestroy and cancelling dialog 3 can stop it;
     * endInfoFetch clears it together with infoItem.
     */
    private TrackInfoTask infoTask;
    /**
     * The track chosen from the context menu, read by onPrepareDialog when dialog 3 appears.
     */
    private AudioItem infoItem;
    /**
     * Inflated once and reused by every dialog 2, so setInfoTexts can fill it before the dialog is
     * shown.
     */
    private View infoView;
    private RecyclerView recyclerView;
    private LocalBroadcastManager broadcastManager;

    abstract int getTitleRes();

    abstract Class<?> getManagerClass();

    abstract Playlist getManagerPlaylist();

    abstract void setManagerPlaylist(Playlist playlist);

    /**
     * The files, titles, descriptions and types arrays of the screen's tracks.
     */
    abstract int[] getTrackArrays();

    /**
     * The last live stream whose status could not be read, which is not asked again.
     */
    abstract String getBadSource();

    abstract ItemInfoTask.TaskListener newStatusListener(AudioItem item);

    abstract InfoCallback newTagsCallback(AudioItem item);

    /**
     * Shows the info dialog with the item's own fields.
     */
    abstract Runnable newItemInfo(AudioItem item);

    /**
     * Closes dialog 3 and says the info could not be fetched.
     */
    abstract Runnable newFailure();

    /**
     * Whether dialog 2 shows a track's info.
     */
    abstract void setInfoShowing(boolean showing);

    /**
     * Example: a subclass named Foo gives P + "Foo.PlaylistManager.", which prefixes both the
     * manager's actions and the broadcasts this screen's filter accepts.
     */
    private String getManagerPrefix() {
        return P + getClass().getSimpleName() + ".PlaylistManager.";
    }

    /**
     * One file per screen class, such as Foo_playlist.json. Both LOAD and EXPAND use it, so a
     * saved expansion is the file the next LOAD reads.
     */
    private String getPlaylistFile() {
        return getClass().getSimpleName() + "_playlist.json";
    }

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Once connected, the current playlist is shown again, so it can switch to the
            // service's instance if the ids match.
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            showPlaylist(playlist);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioService = null;
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Actions are matched by suffix because each one carries the screen's manager prefix;
            // no stored playlist means building one from the track arrays.
            if (action.endsWith("PLAYLIST_NOT_LOADED")) {
                expandPlaylist();
            } else if (action.endsWith("PLAYLIST_LOADED") || action.endsWith("PLAYLIST_EXPANDED")) {
                showPlaylist(getManagerPlaylist());
            } else {
                // Any other action, here only STATE_CHANGED, refreshes just the buttons, the title
                // and the rows.
                updateControls();
            }
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return new ActivityHelper().canReachParent(this, "material");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(getTitleRes());
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        stub.setLayoutResource(R.layout.music_controls);
        stub.inflate();
        // Only play, pause, previous and next are offered here.
        ((View) findViewById(R.id.seekbar).getParent()).setVisibility(View.GONE);
        findViewById(R.id.indicator_shuffle).setVisibility(View.GONE);
        findViewById(R.id.indicator_repeat).setVisibility(View.GONE);
        // All four buttons go to onClick, which tells them apart by view id.
        for (int id : new int[]{R.id.play, R.id.pause, R.id.prev, R.id.next}) {
            findViewById(id).setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The receiver is registered before the bind and the load request, so it is in place
        // before any answer can arrive.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"}) {
            filter.addAction(getManagerPrefix() + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(receiver, filter);
        // The service is only bound here, with BIND_AUTO_CREATE creating it if needed; playback
        // starts later through intents sent by play and onClick.
        bindService(new Intent(P + "audio.action.START", null, this, AudioService.class)
                .putExtra(P + "extra.PLAYER_TYPE", 0), connection, Context.BIND_AUTO_CREATE);
        // The load request names the screen's file and passes a maximum age of one day to the
        // manager.
        startService(new Intent(getManagerPrefix() + "action.LOAD", null, this, getManagerClass())
                .putExtra(P + "PlaylistManager.extra.FILENAME", getPlaylistFile())
                .putExtra(P + "PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS));
        // This runs before the service connects, so play shows and the title reads no_track until
        // data arrives.
        updateControls();
    }

    @Override
    public void onDestroy() {
        // Teardown undoes onCreate: the fetch, the receiver and the binding are released before
        // the superclass runs.
        if (infoTask != null) {
            infoTask.cancel(true);
        }
        broadcastManager.unregisterReceiver(receiver);
        unbindService(connection);
        super.onDestroy();
    }

    /**
     * The template carries the screen's class name as id; the manager fills it from the track
     * arrays, which name the assets by their whole paths, saves it and answers with
     * PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        // The template's id is the screen's full class name, while the playlist file uses the
        // simple name.
        Playlist.Builder template = new Playlist.Builder(this);
        template.id = getClass().getName();
        setManagerPlaylist(template.build());
        // The array must hold files, titles, descriptions and types in that order; an array with
        // fewer than four entries throws ArrayIndexOutOfBoundsException below.
        int[] arrays = getTrackArrays();
        startService(new Intent(getManagerPrefix() + "action.EXPAND", null, this, getManagerClass())
                .putExtra(P + "PlaylistManager.extra.FILES_RES_ID", arrays[0])
                .putExtra(P + "PlaylistManager.extra.TITLES_RES_ID", arrays[1])
                .putExtra(P + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", arrays[2])
                .putExtra(P + "PlaylistManager.extra.TRACK_TYPES_RES_ID", arrays[3])
                .putExtra(P + "PlaylistManager.extra.FILENAME", getPlaylistFile())
                .putExtra(P + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", true));
    }

    /**
     * The service's own instance is shown while it holds this screen's list, so both share the
     * current track.
     */
    private void showPlaylist(Playlist list) {
        // Example: a LOADED broadcast brings a fresh copy with id X while the service plays its
        // own list X. The service's copy is used, so the current index shown is the service's.
        if (list != null && audioService != null && list.hasSameId(audioService.getPlaylist())) {
            list = audioService.getPlaylist();
        }
        playlist = list;
        // The adapter is created only once, with one row layout for every screen; later lists only
        // replace its data.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1585733597_6d911b8c2f));
        } else {
            ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
        }
        updateControls();
    }

    private boolean isPlaylistLoaded() {
        return audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist());
    }

    private void updateControls() {
        // Preparing counts as playing, so pause shows while a track is still being prepared.
        boolean playing = isPlaylistLoaded() && (audioService.isPlaying() || audioService.getState() == AudioService.PlaybackState.Preparing);
        findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
        findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.track_title)).setText(isPlaylistLoaded() && audioService.hasCurrentTrack()
                ? audioService.getCurrentTitle() : getString(R.string.no_track));
        if (recyclerView.getAdapter() != null) {
            // Every refresh redraws all rows, because the current track may have moved.
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    private void play(int index) {
        // The service is handed this screen's list before each play, which takes it over from any
        // other screen's list.
        audioService.setPlaylist(playlist);
        audioService.setResumeEnabled(false);
        startService(new Intent(audioService.getPlayAction(), null, this, audioService.getClass())
                .putExtra(P + "extra.TRACK_INDEX", index));
    }

    @Override
    public void onItemClick(int position) {
        // A negative position, or no service yet, ignores the tap.
        if (position >= 0 && audioService != null) {
            play(position);
        }
    }

    @Override
    public void onClick(View view) {
        if (audioService == null || playlist == null) {
            return;
        }
        int id = view.getId();
        // Play also takes over the service for this list. It starts at the current track, or at 0
        // when none is current (index -1).
        if (id == R.id.play) {
            audioService.setPlaylist(playlist);
            startService(new Intent(audioService.getPlayAction(), null, this, audioService.getClass())
                    .putExtra(P + "extra.TRACK_INDEX", Math.max(playlist.getCurrentIndex(), 0)));
        } else if (isPlaylistLoaded()) {
            // Any id other than pause or prev falls through to the skip action.
            String action = id == R.id.pause ? audioService.getPauseAction()
                    : id == R.id.prev ? audioService.getActionPrevious() : audioService.getSkipAction();
            startService(new Intent(action, null, this, audioService.getClass()));
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // getItem returns null for a stale position, which leaves the menu empty.
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // The menu item's id is the track position, which onContextItemSelected reads back.
            menu.add(0, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An id that is no valid position goes to the superclass instead.
        infoItem = playlist.getItem(item.getItemId());
        if (infoItem == null) {
            return super.onContextItemSelected(item);
        }
        // Dialog 3 appears first, and the fetch starts in onPrepareDialog, which runs on every
        // showDialog.
        showDialog(DIALOG_GET_INFO);
        return true;
    }

    private View getInfoView() {
        if (infoView == null) {
            // Inflated with no parent, so it can be attached to each new dialog.
            infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        }
        return infoView;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_SHOW_INFO) {
            View view = getInfoView();
            // The cached view may still be attached to an earlier dialog's layout; it is detached
            // first because a view can have only one parent.
            if (view.getParent() != null) {
                ((android.view.ViewGroup) view.getParent()).removeView(view);
            }
            return new AlertDialog.Builder(this).setView(view)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setInfoShowing(false);
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            setInfoShowing(false);
                        }
                    }).create();
        }
        if (id == DIALOG_GET_INFO) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            // Cancelling the progress dialog stops the fetch, forgets the item and removes the
            // dialog, so the next request builds a fresh one.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (infoTask != null) {
                        infoTask.cancel(true);
                    }
                    endInfoFetch();
                    removeDialog(DIALOG_GET_INFO);
                }
            });
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Dialog 3 starts the fetch for the chosen track: a live stream's status (unless it failed
     * last time), an asset's or a remote file's tags.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        AudioItem item = infoItem;
        // Dialog 2, or a dialog 3 shown with no chosen item, starts no fetch.
        if (id != DIALOG_GET_INFO || item == null) {
            return;
        }
        if (item.type.isLiveStream()) {
            // A stream whose status failed before shows its own fields at once, posted so they
            // appear after this method returns.
            if (item.uri.equals(getBadSource())) {
                handler.post(newItemInfo(item));
            } else {
                ItemInfoTask task = new ItemInfoTask(newStatusListener(item));
                infoTask = task;
                task.execute(item.uri);
            }
        } else if (item.isAsset()) {
            try {
                String folder = playlist.folder;
                AssetInfoTask task = new AssetInfoTask(newTagsCallback(item));
                // Example: folder "music" and uri "a.mp3" open "music/a.mp3", and an empty folder
                // opens "a.mp3". openFd throws IOException for an asset it cannot open, which ends
                // the fetch and posts the failure.
                task.execute(getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri));
                infoTask = task;
            } catch (IOException e) {
                endInfoFetch();
                handler.post(newFailure());
            }
        } else {
            // Any other track is fetched by its uri as a remote file.
            StreamInfoTask task = new StreamInfoTask(newTagsCallback(item));
            infoTask = task;
            task.execute(item.uri);
        }
    }

    /**
     * Both fields are cleared so the next fetch starts fresh; the cancel and failure paths here
     * and showStatus call it.
     */
    void endInfoFetch() {
        infoTask = null;
        infoItem = null;
    }

    void scrollInfoToTop() {
        // The reused view keeps its scroll position, so each dialog 2 is reset to the top.
        getInfoView().scrollTo(0, 0);
    }

    /**
     * Puts the texts in the info view; a section without text is hidden.
     */
    void setInfoTexts(String title, String artist, String album, String year, String status, String description) {
        View view = getInfoView();
        ((TextView) view.findViewById(R.id.title_text)).setText(title != null && title.length() > 0 ? title : getString(R.string.track_has_no_title));
        // Each row holds a section's heading, line and text ids, in the same order as texts; the
        // shoutcast section carries the stream status.
        int[][] sections = {
                {R.id.artist_heading, R.id.artist_line, R.id.artist_text},
                {R.id.album_heading, R.id.album_line, R.id.album_text},
                {R.id.year_heading, R.id.year_line, R.id.year_text},
                {R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text},
                {R.id.description_heading, R.id.description_line, R.id.description_text}};
        String[] texts = {artist, album, year, status, description};
        for (int i = 0; i < sections.length; i++) {
            // Example: a year of "" hides all three year views, while a non-empty artist shows all
            // three of its views.
            int visibility = texts[i] != null && texts[i].length() > 0 ? View.VISIBLE : View.GONE;
            for (int viewId : sections[i]) {
                view.findViewById(viewId).setVisibility(visibility);
            }
            ((TextView) view.findViewById(sections[i][2])).setText(texts[i]);
        }
    }

    /**
     * Shows a live stream's status in dialog 2, or the item's own fields when there is none.
     */
    void showStatus(AudioItem item, StreamMetadata metadata) {
        // With no metadata, the subclass's newItemInfo shows the item's own fields instead.
        if (metadata == null) {
            newItemInfo(item).run();
            return;
        }
        // Dialog 3 is removed rather than dismissed, so it is built afresh next time.
        removeDialog(DIALOG_GET_INFO);
        endInfoFetch();
        String lf = System.getProperty("line.separator");
        // Example: item "Radio" with metadata title "Song" gives "Radio", two line breaks, then
        // "Song"; an empty metadata title leaves just "Radio". Artist, album and year are empty,
        // so their sections hide. The status block reads online when streamStatus is non-zero,
        // then lists listeners, peak, max and bitrate.
        setInfoTexts(metadata.getTitle().length() > 0 ? item.title + lf + lf + metadata.getTitle() : item.title, "", "", "",
                getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lf
                        + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lf
                        + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lf
                        + getString(R.string.metadata_max_listeners, metadata.maxListeners) + lf
                        + getString(R.string.metadata_bitrate, metadata.bitrate),
                item.description);
        // The view is filled and scrolled to the top before dialog 2 is shown.
        setInfoShowing(true);
        scrollInfoToTop();
        showDialog(DIALOG_SHOW_INFO);
    }
}
