/*
 * Shows one screen's playlist in a RecyclerView and drives a bound AudioService through start
 * intents, while the service's local broadcasts keep the seek bar, elapsed and total time, title
 * and play/pause buttons in step. The playlist is built directly from resource arrays or, when
 * those arrays make it expandable, comes from the playlist manager service. That service is asked
 * to load a saved JSON copy or expand the arrays, and it answers with broadcasts that replace the
 * playlist and resync the service. The service is bound and the three receivers registered in
 * onStart and released in onStop, and every playback update first checks isPlayingThisPlaylist,
 * which compares playlist ids. Shuffle and repeat modes are stored in a shared preferences file
 * and read back on each use. Row context menus set a track as ringtone, notification or alarm
 * sound through a chain of permission prompts, share a track, or fetch track info behind a
 * progress dialog.
 */
package com.ixlerel.dev333579.app652890;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own item click and
 * context menu listener for PlaylistAdapter; refreshPlaylistView passes this for all three roles
 * when it creates the adapter.
 */
public class Audioplayer_1585733595_40f1d25c67 extends AndromoActivity implements View.OnClickListener,
        com.ixlerel.dev333579.app652890.PlaylistAdapter.ItemClickListener, com.ixlerel.dev333579.app652890.PlaylistAdapter.ContextMenuListener {

    // cached label index for this activity
    int labelIndex = -1;
    /**
     * Holds the sound action waiting on a permission prompt or the write-settings screen (1
     * ringtone, 2 notification, 3 alarm), or -1 when nothing is pending; it doubles as the runtime
     * permission request code.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist position of the item that the pending sound action applies to; every path that
     * clears permissionRequestCode also sets this back to -1.
     */
    private int permissionRequestValue = -1;
    /**
     * Reassigned from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * showToast keeps reusing this one Toast and only replaces its text, so repeated mode changes
     * do not each create a new toast.
     */
    private Toast toast = null;
    /**
     * Tint for enabled controls and text; applyColorTheme replaces both colors, and inactiveColor
     * becomes a dimmed version of this one for shuffle and repeat when they are off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * Set once playerConnection has connected and cleared in onStop after unbinding; playTrack and
     * onStart bind again only while it is false.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as a bind is requested, so onStart does not issue a second bindService while the
     * first one is still pending; onStop clears it together with serviceBound.
     */
    private boolean serviceBinding = false;
    /**
     * Feature switches that decide which row context menu entries are added and whether their
     * selections do anything.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInMenu = true;
    /**
     * Visibility that the blinker applies on its next tick; it flips after each tick so that the
     * elapsed-time view alternates between shown and hidden.
     */
    private boolean titleVisible = false;
    private final Handler handler = new Handler();
    /**
     * Each tick shows or hides the elapsed-time view rather than the title view and then flips
     * titleVisible; it starts when playback of this playlist pauses, and stopTitleBlink stops it
     * and leaves the view visible.
     */
    private TitleBlinker titleBlinker = new TitleBlinker(new Runnable() {
        @Override
        public void run() {
            // Nothing toggles until setCurrentTime or progressUpdater has looked up and cached
            // currentTimeView.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });
    /**
     * Display rotation recorded in onCreate; it stays -1 if no default display is returned.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none; whichever of
     * onServiceConnected and refreshPlaylistView first has both a playlist and a service consumes
     * it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to the playback service, bound with the START action in onStart and with the play
     * intent in playTrack when not yet bound.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to the app's ServiceBinder and the service is taken from its
            // reference; the null checks below allow for get() returning nothing.
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            serviceBound = true;
            // Refreshed first so that the seek bar, times and title reflect the service state
            // before any playlist handover or autoplay below.
            refreshPlayerUi();
            // onStop stops the blink, so a paused session of this playlist starts blinking again
            // when the service reconnects.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            // Nothing below runs until the playlist exists; for an expandable playlist the
            // PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast does the handover instead.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one takes this activity's list, starting
                // from position 0 with resume turned off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.pendingSeekPosition = 0;
                    audioService.setResumeEnabled(false);
                }
                else if (playlist.hasSameId(servicePlaylist)) {
                    // if necessary, copy loaded playlist to current play list
                    playlist = servicePlaylist;

                    // When the ids match, the activity adopts the service's own object, so its
                    // current index and state show in the list; seek is reset here as well.
                    audioService.pendingSeekPosition = 0;
                    audioService.setResumeEnabled(false);
                    // recyclerView is assigned in onCreate, before onStart can bind, so this
                    // dereference assumes onCreate has completed.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // An explicit track from the intent takes precedence over pendingAutoPlay, which
                // starts track 0; both flags are cleared once playback has been requested.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // Both icons are redrawn from getShuffleMode and getRepeatMode, which read the stored
            // preference first, so the icons show the saved choice even when the service holds
            // another value.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the flag is cleared here; audioService keeps its old reference until onDestroy.
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * True while cacheConnection is connected; cleared again when the cache service disconnects.
     */
    private boolean cacheBound;
    /**
     * When connected, stores the cache service for the context menu handlers and CacheSyncTask,
     * which otherwise fall back to starting AudioCacheService with intents.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheBound = true;
            // Switches the cache service to the shared "audio_cache.dat" first and then calls
            // mergeAndDeleteFile with this screen's own cache file name.
            audioCacheService.switchCacheFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile("Audioplayer_1585733595_40f1d25c67_cache.dat");
        }

        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Any pending cache request is dropped together with the connection.
            cacheRequest = null;
        }
    };
    /**
     * Polls the service once per second while it is playing; it stops rescheduling itself as soon
     * as isPlaying is false, so a pause or stop ends the loop without an explicit removal.
     */
    private Runnable progressUpdater = new Runnable() {

        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has none; the bar is set to -1, which the
                    // seek bar keeps within its range, and the label reads "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // Rescheduling goes through the seek bar's own message queue, and
                    // refreshPlayerUi starts the same loop after it sets the seek bar's maximum to
                    // the track duration.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * Last text passed to setTrackTitle; it is saved in instance state and compared with the
     * no_track string to decide whether a new title may replace it.
     */
    private String statusText;
    private int swatchColor;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    int trackInfoScrollY;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;

    /**
     * A stream URL for which the track-info dialog skips fetching metadata and shows empty stream
     * info; it survives recreation under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;

    /**
     * True when Playlist.isExpandable reports that the resource arrays need expanding; this routes
     * loading through the playlist manager and turns on saving in onStop and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Requests playback of track 0 once both the playlist and the service exist; onCreate sets it
     * to false.
     */
    private boolean pendingAutoPlay;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Records a refresh animation requested before the refresh menu item existed, so that
     * onCreateOptionsMenu can start it; it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; it is true only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info result dialog (id 2) should be visible; onPrepareDialog fills it
     * only while this is set, and its OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * The playlist this screen shows; a manager broadcast or onServiceConnected may swap the
     * object, and isPlayingThisPlaylist compares it with the service's list by id.
     */
    private Playlist playlist;
    private AudioCacheListener cacheRequest;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private static boolean isEnabled = true;

    /**
     * A single static helper shared by every instance of this activity and used by
     * isParentReachable.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    /**
     * A color of -1 means no swatch, so the control strip keeps its background; the text color is
     * applied in either case.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            swatchColor = color;
            final LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }
        // Calling with Color.WHITE means "use the toolbar theme's foreground" rather than a white
        // tint; see applyColorTheme.
        applyColorTheme(textColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Before API 23 the write-settings permission is granted at install time; from M on, the user
     * has to grant it separately in system settings.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return Settings.System.canWrite(this);
    }

    /**
     * Last step of the sound action chain. Stores the pending action, then asks for external
     * storage write permission (after a rationale dialog if the system wants one) using the action
     * number as request code, so onRequestPermissionsResult can resume. When the permission is
     * already held, it maps the action to a RingtoneManager type right away, e.g. which 2 with
     * position 5 calls setAsSound(5, TYPE_NOTIFICATION).
     */
    private void applyWithStoragePermission(int which, int position) {

        permissionRequestCode = which;
        permissionRequestValue = position;

        // The request is tied to the runtime storage permission, whatever the API level.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // True when the user has denied the permission before without asking not to be asked
            // again; the rationale dialog then has to be confirmed before the request is made.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // A dialog button listener that shadows the Handler field; its which parameter is
                // the button pressed, so the request below takes the action number from
                // permissionRequestCode.
                final DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        // Any button other than OK, and a cancel by back press, drops the pending
                        // action so that a later result cannot apply it.
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audioplayer_1585733595_40f1d25c67.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionRequestValue = -1;
                                break;
                        }
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        handler, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionRequestValue = -1;
                            }
                        });
            }
            else {
                // The request code is the action number 1 to 3, matching the cases in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        which);
            }
        }
        else {
            // Action numbers outside 1 to 3 do nothing, but the pending state is still cleared
            // below.
            int rt;
            switch (which) {
                case 1:
                    rt = RingtoneManager.TYPE_RINGTONE;
                    setAsSound(position, rt);
                    break;
                case 2:
                    rt = RingtoneManager.TYPE_NOTIFICATION;
                    setAsSound(position, rt);
                    break;
                case 3:
                    rt = RingtoneManager.TYPE_ALARM;
                    setAsSound(position, rt);
                    break;
                default:
                    break;
            }
            // Cleared here because the action has run; the asynchronous paths clear it in their
            // result callbacks instead.
            permissionRequestCode = -1;
            permissionRequestValue = -1;
        }
    }

    /**
     * Used when Settings.System.canWrite is false. A confirm dialog leads to the system
     * write-settings screen for this package, and onActivityResult with request code 50 then
     * checks the grant and continues with applyWithStoragePermission using the stored action and
     * position.
     */
    private void applyWithSettingsPermission(int which, int position) {
        permissionRequestCode = which;
        permissionRequestValue = position;
        final DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        // The "package:" data URI opens the screen for this app only and not the
                        // list of all apps.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ixlerel.dev333579.app652890"));
                        // The request code 50 must match the case in onActivityResult.
                        startActivityForResult(intent, 50);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        permissionRequestValue = -1;
                        break;
                }
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                handler, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRequestValue = -1;
                    }
                });
    }

    /**
     * OK and Cancel share one click listener that tells them apart by button constant, while back
     * press or an outside touch goes to cancelListener; both paths therefore have to reset the
     * pending permission state.
     */
    private void showConfirmDialog(String text,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        // The dialog is built and shown right away and is not kept, so it does not survive
        // activity recreation.
        builder.setMessage(text)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Checks mounted external storage, then a playlist, a valid index, an item that is not a live
     * stream, and telephony when the type is a ringtone. Each failure ends in a long toast, while
     * success hands the item, playlist folder and type to SetRingtoneService, which reports back
     * through SetRingtoneReceiver. The sound type must be one of the three RingtoneManager types,
     * because getSoundTypeLabel throws for any other.
     */
    private void setAsSound(int index, int sound) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        // Only the ringtone needs a device with a phone radio; notification and
                        // alarm sounds are allowed on devices without one.
                        if (hasTelephony() || sound != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.ixlerel.dev333579.app652890.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.ixlerel.dev333579.app652890.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.ixlerel.dev333579.app652890.SetRingtoneService.RINGTONE_TYPE", sound);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        // The type label fills the message, e.g. an alarm request gives the
                        // alarm_sound label.
                        final String label = getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(sound));
                        Toast.makeText(this,
                                label,
                                Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            // The storage check comes first, so this message is shown even when there is no
            // playlist.
            final String label = getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(sound));
            Toast.makeText(this,
                    label,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // Created once with empty text, then only its text changes on later calls.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Colors the control strip. WHITE means take the toolbar theme's foreground color as active,
     * and any other value is used as given. The inactive color is then the theme's dimmed version
     * of the active one. When the toolbar_theme attribute resolves to 0 the dimming is skipped,
     * and a WHITE call leaves activeColor at its previous value.
     */
    private void applyColorTheme(int color) {

        // onCreate calls with WHITE before any swatch is known, so the first pass always tries the
        // theme foreground.
        if (color == Color.WHITE) {
            int baseThemeId = ThemeUtil.resolveResourceId(this, R.attr.toolbar_theme);
            if (baseThemeId != 0) {
                activeColor = ThemeUtil.getForegroundColor(ThemeUtil.wrapTheme(this, baseThemeId));
            }
        }
        else {
            activeColor = color;
        }
        // If no theme can be resolved, inactive stays equal to active and the off states look the
        // same as the on states.
        inactiveColor = activeColor;

        // The same attribute is resolved again here, separately from the WHITE branch, so dimming
        // also applies to an explicit swatch color.
        int baseThemeId = ThemeUtil.resolveResourceId(this, R.attr.toolbar_theme);
        if (baseThemeId != 0) {
            inactiveColor = ThemeUtil.getDimmedColor(ThemeUtil.wrapTheme(this, baseThemeId), activeColor);
        }

        // Play, pause, previous, next, title and both time labels take the active color; every
        // lookup is null-checked because the control strip comes from a ViewStub.
        final ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }

        final TextView tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        final ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Both indicators are reset to the inactive tint here; updateShuffleIcon and
        // updateRepeatIcon give them the active tint when their mode is on.
        final ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Exactly one of play and pause stays visible; pause shows only when the caller says playback
     * is active and the service's playlist has this screen's id, so a session of another screen
     * shows play.
     */
    private void updatePlayPauseButtons(boolean forAction) {
        // For example forAction true while the service plays another playlist gives showPause
        // false.
        boolean showPause = forAction && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks the view up once and caches it; onStop does not clear this cache, unlike seekBar and
     * trackTitleView.
     */
    private void setCurrentTime(String timeValue) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeValue);
        }
    }

    private void setTotalTime(String timeValue) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeValue);
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so later title checks and instance
     * saving still see the value.
     */
    private void setTrackTitle(String title) {
        // Stored before the view lookup, so the value is kept even if the view is missing.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Finds the seek bar again if onStop cleared it, then sets progress and the elapsed label back
     * to zero.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Applies the mode to the activity's list and to the service's list, then redraws the icon,
     * stores the mode name under "PLAYLIST_MODE" and shows the optional message. Switching to
     * SHUFFLE reshuffles the activity list first; the service list is reshuffled only when its
     * order then differs, so when both fields hold the same object it is shuffled once, not twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service list may be a different object from the activity's list, for example while
        // the service plays another screen's playlist, and it gets the same mode.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Without an activity playlist hasSameItems is false and the service list is
                // always reshuffled.
                boolean hasSameItems = playlist != null ? servicePlaylist.hasSameOrder(playlist) : false;
                if (!hasSameItems) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);

        // The stored mode is what getShuffleMode returns afterwards, so it wins over the
        // playlist's field on every later read.
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so the mode is stored before the toast is shown.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE only changes the tint and keeps the drawable set by an earlier call or by the
     * layout; SEQUENTIAL and any other value set the shuffle drawable in the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                // The active tint alone marks shuffle as on.
                case SHUFFLE:
                    imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service first and then on the activity list, redraws the icon, stores
     * the name under "REPEAT_MODE" and shows the optional message; a null or empty message shows
     * no toast, as from the options menu.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Without a bound service the new mode is still stored and is read back from preferences
        // by later getRepeatMode calls.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable; OFF and ALL_TRACKS use the plain repeat
     * drawable, told apart only by the inactive or active tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The second setColorFilter call replaces this one, so the icon ends up in
                    // activeColor with SRC_IN.
                    imageView.setColorFilter(ThemeUtil.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                // Active tint with the repeat-one drawable marks single-track repeat.
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Moves the current index, then looks the item up through the adapter at the same position, so
     * adapter rows and playlist positions must line up. With an item and a service, it hands the
     * playlist over with seek 0 and resume off and starts the play action with TRACK_INDEX.
     * recyclerView must already exist.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            // The index moves even when the service is missing and nothing starts, so the list
            // shows the chosen row as current.
            playlist.setCurrentIndex(position);
        }

        // An adapter that returns null for the position, or a missing service, stops here with no
        // playback.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (audioItem != null && audioService != null) {
            // The whole playlist goes to the service before the play intent, so the service
            // resolves TRACK_INDEX against this list.
            audioService.setPlaylist(playlist);
            audioService.pendingSeekPosition = 0;
            audioService.setResumeEnabled(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.ixlerel.dev333579.app652890.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            // If not yet bound, the same play intent is also used to bind; otherwise the UI is
            // refreshed at once because the connection callback will not run.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
            else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * Asks the playlist manager to expand the resource arrays into a playlist and save the result.
     * An empty playlist with this screen's folder, modes and id is registered as the manager's
     * current list first, and then the EXPAND intent carries the four array ids and the JSON file
     * name. The refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast
     * stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlerel.dev333579.app652890.Audioplayer_1585733595_40f1d25c67.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audioplayer_1585733595_40f1d25c67_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.folder = "Audioplayer_1585733595_40f1d25c67/playlist_1";
        builder.playMode = Playlist.PlayMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        // The class name is the playlist id here and in onCreate, and isPlayingThisPlaylist
        // compares lists by this id.
        builder.id = getClass().getName();
        Playlist newPlaylist = builder.build();
        // Set before startService, so the manager finds this list as its current one when it
        // handles the intent.
        Audioplayer_1585733595_40f1d25c67_PlaylistManager.setCurrentPlaylist(newPlaylist);
        intent.putExtra("com.ixlerel.dev333579.app652890.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1585733595_40f1d25c67_track_files);
        intent.putExtra("com.ixlerel.dev333579.app652890.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1585733595_40f1d25c67_track_titles);
        intent.putExtra("com.ixlerel.dev333579.app652890.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1585733595_40f1d25c67_track_descriptions);
        intent.putExtra("com.ixlerel.dev333579.app652890.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1585733595_40f1d25c67_track_types);
        intent.putExtra("com.ixlerel.dev333579.app652890.PlaylistManager.extra.FILENAME", "Audioplayer_1585733595_40f1d25c67_playlist.json");
        // Asks the manager to write the expanded list to the JSON file, so PLAYLIST_EXPANDED does
        // not call savePlaylist itself.
        intent.putExtra("com.ixlerel.dev333579.app652890.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Publishes this activity's playlist as the manager's current list, then asks for it to be
     * written to the JSON file that loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixlerel.dev333579.app652890.Audioplayer_1585733595_40f1d25c67.PlaylistManager.action.SAVE", null,
                this, Audioplayer_1585733595_40f1d25c67_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev333579.app652890.PlaylistManager.extra.FILENAME", "Audioplayer_1585733595_40f1d25c67_playlist.json");
        // The manager receives the playlist through this static setter; the SAVE intent carries
        // only the file name.
        Audioplayer_1585733595_40f1d25c67_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The result comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts an
     * expansion. The callers pass DateUtils.DAY_IN_MILLIS or 0.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.ixlerel.dev333579.app652890.Audioplayer_1585733595_40f1d25c67.PlaylistManager.action.LOAD", null,
                this, Audioplayer_1585733595_40f1d25c67_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev333579.app652890.PlaylistManager.extra.FILENAME", "Audioplayer_1585733595_40f1d25c67_playlist.json");
        intent.putExtra("com.ixlerel.dev333579.app652890.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    // hands the given playlist to the audio service, keeping the service's current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service holds a list whose content differs from the activity's and whose id
        // also differs, nothing is handed over, so another screen's session is left as it is. When
        // the id matches, the service's current track is carried into the new list: the service
        // list's index is used directly if it still points at the service's current item;
        // otherwise the item is looked up in the new list, first by item and then by URI. For
        // example, index 3 pointing at the playing item gives newPlaylist current index 3.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // A service with no playlist takes the new list directly, with no index carried over.
            if (servicePlaylist != null) {
                Playlist.empty();
                // The comparison uses the playlist field, which both callers have already set to
                // newPlaylist.
                if (!servicePlaylist.hasSameContent(playlist)) {
                    // Different ids mean the service is playing another playlist, so neither the
                    // state nor the list is replaced.
                    if (!servicePlaylist.hasSameId(newPlaylist)) {
                        return;
                    }
                    // For example, the service's index is -1 after a stop, so the current item is
                    // searched for in the new list.
                    int index = servicePlaylist.getCurrentIndex();
                    // The index is trusted only when it still points at the same item the service
                    // is playing; otherwise it is found again.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            // A URI match is tried when the item is not found as such; both
                            // failing leave index -1.
                            index = newPlaylist.indexOf(serviceItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new list's current
                    // index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied whenever the service already has a list, including
                // when the content was equal.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached whenever the early return is not taken; seek is reset, but resume is left as
            // it was.
            audioService.setPlaylist(newPlaylist);
            audioService.pendingSeekPosition = 0;
        }
    }

    /**
     * False without a cache service or with a null or empty name; otherwise checks the file at the
     * path that the cache service builds for the name.
     */
    private boolean localFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Expands the refresh item's action view when the menu exists; when it does not yet, the
     * request is stored in startProgressWhenReady for onCreateOptionsMenu to replay.
     */
    private void startRefreshAnimation() {
        boolean deferred = false;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
        else {
            deferred = true;
        }
        // Cleared when the animation did start, so onCreateOptionsMenu does not start it a second
        // time.
        startProgressWhenReady = deferred;
    }

    /**
     * Also clears any deferred request, so a menu created after an expansion has finished does not
     * start the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Does nothing before onCreate has found the RecyclerView.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;

        // The first call creates the adapter with the activity as its three listeners; later calls
        // only swap the playlist into the existing adapter.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1585733595_40f1d25c67);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolls to the first row saved by saveListPosition in this activity's own preferences.
        restoreListPosition();

        // Autoplay here starts only when the service is stopped, or paused on a different
        // playlist; a paused session of this playlist is kept, and the request is dropped either
        // way. For example, autoPlayTrack 2 while the service is paused on this list clears the
        // request without playing.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.hasSameId(audioService.getPlaylist());
                // An unbound service leaves the autoplay request in place for onServiceConnected.
                boolean shouldStart = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
                if (shouldStart) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingAutoPlay = false;
            }
            else if (pendingAutoPlay) {
                boolean samePlaylist = playlist.hasSameId(audioService.getPlaylist());
                boolean shouldStart = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
                if (shouldStart) {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Redraws the control strip from the service. Nothing is updated when the seek bar is missing.
     * With a service playing this playlist, it sets the bar's maximum, position, times and title,
     * restarts the progress loop while playing and attaches the seek listener. Otherwise it
     * disables the bar, zeroes both times, shows no_track, stops the blink and redraws the rows.
     */
    private void refreshPlayerUi() {

        // Looked up on every call because onStop clears the cached field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                // Without a current track the bar is only set to zero, and the times and title
                // keep their previous values.
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service title replaces the text only when nothing is shown yet or it is
                    // no_track, so a title set by an error or a now-playing broadcast is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String title = audioService.getCurrentTitle();
                        setTrackTitle(title);
                    }
                    // Same rule as progressUpdater: -1 means no position, shown as "0:00".
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    // For example, a duration of -1 gives "0:00".
                    final String totalTime = duration != -1 ? TimeFormat.format(duration) : "0:00";
                    setTotalTime(totalTime);

                    // Starts the once-per-second polling; each call while playing posts one more
                    // run.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // A fresh listener is attached on every refresh; only moves made by the user seek.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // A drag while another playlist has become active moves just the label,
                        // without seeking the service.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Passing isPlaying means a paused session shows the play button.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // Reached with no service or when the service is playing another screen's
                // playlist.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Does nothing until currentTimeView has been cached, so there is no view to make visible.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * After the superclass handles the delayed ad load, the content ad is shown again in this
     * screen's contentAdLayout.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Continues the write-settings step of the sound action chain; the superclass gets every
     * result as well.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Request code 50 comes from applyWithSettingsPermission's startActivityForResult; the
            // result code is not checked, and canWriteSettings is asked again instead.
            case 50:
                // With the grant and a pending action, the chain goes on to the storage permission
                // step; without it, the pending action is dropped.
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && permissionRequestValue != -1) {
                        applyWithStoragePermission(permissionRequestCode, permissionRequestValue);
                    }
                }
                else {
                    permissionRequestCode = -1;
                    permissionRequestValue = -1;
                }
            default:
                break;
        }

        // Runs for every request code, including 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles the control strip buttons. Play, pause and stop go to the service only when it is
     * known. Previous and next go to the service while it plays this playlist, and otherwise just
     * move the activity list's cursor and redraw the rows without starting playback. The shuffle
     * button toggles between the two modes, and the repeat button cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // Play always hands this playlist to the service first, so pressing play
                        // takes playback away from another screen's session.
                        audioService.setPlaylist(playlist);
                        audioService.pendingSeekPosition = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null,
                                Audioplayer_1585733595_40f1d25c67.this, audioService.getClass());
                        // Without a playlist, track index 0 is sent with the null list just handed
                        // over.
                        int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.ixlerel.dev333579.app652890.extra.TRACK_INDEX", trackIndex);
                        // Player type 0 is the value sent by every play and start intent shown
                        // here.
                        intent.putExtra("com.ixlerel.dev333579.app652890.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                Audioplayer_1585733595_40f1d25c67.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                Audioplayer_1585733595_40f1d25c67.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getActionPrevious(), null,
                                Audioplayer_1585733595_40f1d25c67.this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null) {
                        // Moves only the activity's cursor, so a later play starts from the new
                        // current index.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getSkipAction(), null,
                                Audioplayer_1585733595_40f1d25c67.this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null) {
                        playlist.next(Playlist.ChangeReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                // The toast message states the new mode, e.g. switching from SEQUENTIAL shows
                // audio_shuffle_is_on.
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                // The cycle works without a playlist, unlike the options menu repeat items,
                // because setRepeatMode stores the mode anyway.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Compares by id and not by object, so a reloaded or expanded copy of this screen's list still
     * counts; false when either side is missing.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null
                && playlist.hasSameId(audioService.getPlaylist());
    }

    /**
     * A missing TelephonyManager counts as having telephony, and only PHONE_TYPE_NONE, e.g. a
     * device without a phone radio, returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Decides both whether the ringtone entry is added to the context menu and whether
        // setAsSound accepts a ringtone.
        return (telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Whenever the preferences object is non-null, the stored mode, or SEQUENTIAL when none is
     * stored, is returned; the playlist, the service and the final default apply only when it is
     * null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        // For example, with no stored value and a playlist in shuffle mode, the result is still
        // SEQUENTIAL.
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * The stored string goes through valueOf, which throws if it is not an exact ShuffleMode name.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getPlayerPreferences();
        return prefs != null ?
                Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                        Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same rule as loadSavedShuffleMode: the stored name goes through valueOf, the default is OFF,
     * and an unknown name throws.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getPlayerPreferences();
        return prefs != null ?
                Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                        Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * A file named after the app package and shared by every audio screen, unlike getPreferences,
     * which keeps the list position per activity.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.ixlerel.dev333579.app652890.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Maps the three RingtoneManager types to their labels for toast messages.
     */
    private String getSoundTypeLabel(int type) {
        int labelResId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                labelResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelResId = R.string.alarm_sound;
                break;
            default:
                // Any other type is rejected, so callers may pass only the ringtone, notification
                // or alarm type.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(labelResId);
    }

    /**
     * The group id picks the action and the item id carries the playlist position. Groups 1 to 4
     * and 6 are added in onCreateItemContextMenu. An id of -1 or an unknown group goes to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1: // ringtone
                    // The write-settings grant is checked first; without it the settings dialog
                    // comes first and its result goes on to the storage step with the same action
                    // and position.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            applyWithStoragePermission(1, position);
                        }
                        else {
                            applyWithSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2: // notification
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            applyWithStoragePermission(2, position);
                        }
                        else {
                            applyWithSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3: // alarm
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            applyWithStoragePermission(3, position);
                        }
                        else {
                            applyWithSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4: // share
                    if (shareEnabled) {
                        // Stays null when the item or the playlist is missing, so only the error
                        // toast is shown.
                        Intent shareIntent = null;
                        if (playlist != null) {
                            // Only valid positions get context menu entries, because
                            // onCreateItemContextMenu checks isValidIndex. The item id is that
                            // position.
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String nowPlaying = nowPlayingText(audioItem);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, AppName.get(this, labelIndex));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // The item is stored first, because showDialog(3) leads to onPrepareDialog, which
                // starts the fetch for trackInfoItem.
                case 6: // info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Stored before showDialog, so onSaveInstanceState can carry the
                            // pending request across recreation.
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Only for remote tracks that are not live streams: builds a play intent for this
                // position, playlist id, manager prefix and title, wrapped as a PendingIntent that
                // the cache service fires after downloading.
                case 11: // play from cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from RequestCodes.next,
                            // so the play intent and the load intent below are created separately.
                            int requestCode = RequestCodes.next();
                            Playlist cachePlaylist = playlist;
                            String itemTitle = audioItem.title;
                            Intent intent = new Intent("com.ixlerel.dev333579.app652890.audio.action.PLAY", null,
                                    this, AudioService.class);
                            intent.putExtra("com.ixlerel.dev333579.app652890.extra.TRACK_INDEX", position);
                            intent.putExtra("com.ixlerel.dev333579.app652890.extra.PLAYER_TYPE", 0);
                            if (cachePlaylist != null) {
                                intent.putExtra("com.ixlerel.dev333579.app652890.extra.PLAYLIST_ID", cachePlaylist.id);
                            }
                            intent.putExtra("com.ixlerel.dev333579.app652890.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1585733595_40f1d25c67_PlaylistManager.getPrefix());
                            if (itemTitle != null && !itemTitle.isEmpty()) {
                                intent.putExtra("com.ixlerel.dev333579.app652890.extra.TITLE", itemTitle);
                            }
                            // A second PendingIntent that reloads this screen's playlist file
                            // rides along in the play intent under PLAYLIST_LOAD_INTENT.
                            final Intent loadIntent = Audioplayer_1585733595_40f1d25c67_PlaylistManager.createLoadIntent(this, "Audioplayer_1585733595_40f1d25c67_playlist.json");
                            final PendingIntent loadPending = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                            intent.putExtra("com.ixlerel.dev333579.app652890.extra.PLAYLIST_LOAD_INTENT", loadPending);
                            // PendingIntent.getService with flags 0 can still return null, which
                            // is reported as a service start error.
                            final PendingIntent pending = PendingIntent.getService(this, requestCode, intent, 0);
                            if (pending != null) {
                                // A bound cache service takes the download directly; otherwise
                                // AudioCacheService is started with the same URI and autoplay
                                // intent.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadWithIntent(audioItem.uri, false, true, pending);
                                }
                                else {
                                    // The application context is used, so the start does not
                                    // depend on this activity.
                                    Intent cacheIntent = new Intent("com.ixlerel.dev333579.app652890.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.ixlerel.dev333579.app652890.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.ixlerel.dev333579.app652890.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.ixlerel.dev333579.app652890.extra.AUTOPLAY_INTENT", pending);
                                    startService(cacheIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Same remote and not-live-stream check as play from cache, but the download
                // starts with no autoplay.
                case 12: // download in background
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            Intent intent = null;
                            // Falls back to a DOWNLOAD intent with AUTOPLAY false when the cache
                            // service is not bound.
                            if (audioCacheService == null) {
                                intent = new Intent("com.ixlerel.dev333579.app652890.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlerel.dev333579.app652890.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.ixlerel.dev333579.app652890.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            else {
                                audioCacheService.downloadFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                // Needs a bound cache service; without one, the selection does nothing.
                case 13: // cancel download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Both groups play the track at the item id through playTrack.
                case 14:
                case 15:
                    playTrack(position);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Acts only when the service plays this playlist and the chosen row is its current
                // track.
                case 16: // Pause
                    if (audioService != null && playlist != null && isPlayingThisPlaylist()) {
                        boolean isCurrent = playlist.isCurrent(position);
                        if (isCurrent) {
                            audioService.pendingSeekPosition = 0;
                            audioService.setResumeEnabled(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Same rule as pause: only the current track of this playlist can be stopped from
                // its row.
                case 17: // Stop
                    if (audioService != null && playlist != null && isPlayingThisPlaylist()) {
                        boolean isCurrent = playlist.isCurrent(position);
                        if (isCurrent) {
                            audioService.pendingSeekPosition = 0;
                            audioService.setResumeEnabled(false);
                            Intent intent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // For the current track of this playlist, seeks the service to 0 and clears stored
                // progress; for any other row, it clears stored progress only when the cache
                // service is bound. The rows are redrawn only if something changed.
                case 18: // Seek Back
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = isPlayingThisPlaylist() && playlist.isCurrent(position);
                        boolean refresh = false;
                        // Clearing stored progress needs the cache service, but the seek happens
                        // without it.
                        if (isCurrent) {
                            audioService.pendingSeekPosition = 0;
                            audioService.setResumeEnabled(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                final String url = playlist.getUri(position);
                                audioCacheService.setProgress(url, 0);
                            }
                            refresh = true;
                        }
                        else {
                            // Without a bound cache service a row that is not current has nothing
                            // to reset, so refresh stays false.
                            if (audioCacheService != null) {
                                final String url = playlist.getUri(position);
                                audioCacheService.setProgress(url, 0);
                                refresh = true;
                            }
                        }
                        // Redraws all rows so that progress shown in them matches the reset.
                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file for the item, directly or through a DELETE intent when
                // the cache service is not bound.
                case 19: // Delete from cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // The intent path needs no binding, so deleting works before the cache
                            // connection exists.
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.ixlerel.dev333579.app652890.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlerel.dev333579.app652890.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                            else {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups go to the superclass and return its result.
                    return super.onContextItemSelected(item);
            }
        }
        else {
            return super.onContextItemSelected(item);
        }

        // Handled groups report true even when a guard stopped the action.
        return true;
    }

    /**
     * Builds the screen. It inflates the control strip, wires the buttons and the list, and
     * restores the saved dialog and menu state. It reads the autoplay track, then picks the
     * playlist source: when the manager is not already loading, an expandable playlist is loaded
     * from its file and a fixed one is built from the resource arrays and shown. When the manager
     * is loading, it waits for the broadcast and shows the animation if an expansion is running.
     * Binding and receivers wait until onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1585733595_40f1d25c67_activity_title);

        // The controls come from a ViewStub, so every lookup of their views in this class is
        // null-checked.
        final ViewStub musicViewStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicViewStub != null) {
            musicViewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout, rather than taking
            // the stub's id.
            musicViewStub.setInflatedId(View.NO_ID);
            View musicLayout = musicViewStub.inflate();
            if (musicLayout == null) {
                musicViewStub.setVisibility(View.GONE);
            }
        }

        // The lazy lookups of these fields are shared with updatePlayPauseButtons, so both use the
        // same cached views.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler; playTrack, refreshPlayerUi and the receivers
        // dereference this field without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView that item changes do not change its size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Computed only once, because the field starts at -1 and is not reset.
        if (labelIndex == -1) {
            labelIndex = AppName.getResId(this);
        }

        boolean needExpand = false;
        // The keys read here match those written in onSaveInstanceState.
        boolean hadSavedData = savedInstanceState != null;
        if (hadSavedData) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                // A saved trackInfoItem means a fetch was pending, which makes the load below use
                // a maximum age of 0 instead of one day.
                needExpand = true;
            }
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The restored title is shown at once, before the service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // The intent extra "fromNotification" is read but not stored.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // When the manager is already busy, for example after recreation, no new load is started
        // and the result arrives as a broadcast.
        boolean isLoading = Audioplayer_1585733595_40f1d25c67_PlaylistManager.isLoading(this);
        // Expandable playlists are loaded from the manager's JSON file, while fixed ones are built
        // right away from the resource arrays.
        if (!isLoading) {
            // The arrays decide expandability, so the same build always takes the same path.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1585733595_40f1d25c67_track_types,
                    R.array.Audioplayer_1585733595_40f1d25c67_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // A normal start accepts a saved file up to DAY_IN_MILLIS old; with track info
                // showing or pending, the maximum age passed is 0.
                if (!showingTrackInfo && !needExpand) {
                    loadPlaylist(DateUtils.DAY_IN_MILLIS);
                }
                else {
                    loadPlaylist(0);
                }
            }
            else {
                // Fixed playlists skip the manager and are shown at once; this builder takes the
                // same folder, modes and id that expandPlaylist uses.
                Playlist.Builder builder =
                        new Playlist.Builder(this);
                builder.folder = "Audioplayer_1585733595_40f1d25c67/playlist_1";
                builder = builder.fromResources(
                        this,
                        R.array.Audioplayer_1585733595_40f1d25c67_track_files,
                        R.array.Audioplayer_1585733595_40f1d25c67_track_titles,
                        R.array.Audioplayer_1585733595_40f1d25c67_track_descriptions,
                        R.array.Audioplayer_1585733595_40f1d25c67_track_types);
                builder.playMode = Playlist.PlayMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                // The class name as id is what isPlayingThisPlaylist and the manager broadcasts
                // compare.
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        }
        else {
            // After recreation the restored flags are kept; a fresh start computes them from the
            // arrays.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1585733595_40f1d25c67_track_types,
                        R.array.Audioplayer_1585733595_40f1d25c67_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Shows the animation again when an expansion started earlier is still running; it is
            // deferred if the menu does not exist yet.
            if (Audioplayer_1585733595_40f1d25c67_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys on this screen control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // getDefaultDisplay may return null, which leaves rotation at -1.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Colors the controls from the toolbar theme until onToolbarSwatchReady provides a swatch.
        applyColorTheme(Color.WHITE);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The parent class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        Resources app_res = getResources();
        return app_res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with this activity and the "material" argument.
        return parentChecker.canReachParent(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1585733595_40f1d25c67_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Always returns "audio_event", the lowercased "Audio" plus "_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Id 2 is the track info result and id 3 the progress dialog shown while it is fetched; other
     * ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;
        switch (id) {
            // The inflated view is kept in trackInfoView because onPrepareDialog and
            // onSaveInstanceState both read its child views.
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                // Inflated without a parent because the dialog takes it as its content view.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {

                        // OK and cancel both clear the flag, so onSaveInstanceState stops
                        // restoring the dialog.
                        showingTrackInfo = false;
                    }
                }
                ).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    public void onCancel(DialogInterface dialog) {

                        showingTrackInfo = false;
                    }
                }
                ).create();
                break;
            // onPrepareDialog starts the fetch when this dialog is prepared.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch, forgets the item and removes the dialog, so the next
                // showDialog(3) builds a new one; with no task running, cancelling does nothing
                // more.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                }
                );
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // The result dialog is filled only while showingTrackInfo is set; each section's heading,
        // line and text are shown only when its value is non-empty and hidden otherwise.
        if (id == 2 && showingTrackInfo && trackInfoView != null) {
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                // A null or empty title shows the track_has_no_title text instead.
                String title = infoTitle != null && infoTitle.length() > 0 ? infoTitle
                        : getString(R.string.track_has_no_title);
                titleText.setText(title);
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // The artist, album, year, stream-status and description sections all follow this
            // pattern.
            if (infoArtist != null && infoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(infoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (infoAlbum != null && infoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(infoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (infoYear != null && infoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(infoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (infoShoutcast != null && infoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(infoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (infoDescription != null && infoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(infoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // Only the description restores the saved scroll offset, so the other sections
                    // never scroll the view.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so that scrolling runs after the new text has been laid out;
                        // trackInfoScrollY comes from instance state or is 0 after a fresh fetch.
                        scrollView.post(new Runnable() {

                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        }
                        );
                    }
                }
            }
            else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3) {
            // Taken into a final local so the callbacks below refer to this item even after
            // trackInfoItem is cleared.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // Live streams get stream metadata; other items get file tags, read from an asset
                // or from the URI.
                if (item.type.isLiveStream()) {
                    // A URL equal to lastBadHtml, and a null URL, skip the fetch and show empty
                    // stream info right away.
                    boolean notLastBadUrl = isNotLastBadHtml(item.uri);
                    if (notLastBadUrl) {
                        trackInfoItem = item;
                        // Callbacks that arrive after cancellation are ignored, because the task
                        // field is cleared or the task is cancelled first.
                        ItemInfoTask.TaskListener listener = new ItemInfoTask.TaskListener() {

                            @Override
                            public void onMetadata(final StreamMetadata metadata) {
                                if (!isCancelled()) {
                                    showTrackInfo(item, metadata);
                                }
                            }

                            // True once the progress dialog's cancel, onDestroy or showTrackInfo
                            // has cleared trackInfoTask, or the task reports cancelled.
                            public boolean isCancelled() {
                                return Audioplayer_1585733595_40f1d25c67.this.trackInfoTask == null || trackInfoTask.isCancelled();
                            }
                        };
                        ItemInfoTask task = new ItemInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                    else {
                        // Shows the dialog at once with only the item's title and description.
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                }
                else {
                    // For tracks that are not live streams, tags fill artist, album and year while
                    // stream info stays empty.
                    trackInfoItem = item;
                    InfoCallback listener = new InfoCallback() {

                        @Override
                        public void onTrackInfo(final TrackInfo tags) {
                            if (!isCancelled()) {
                                showTrackInfo(item, StreamMetadata.empty(), tags);
                            }
                        }

                        public boolean isCancelled() {
                            return Audioplayer_1585733595_40f1d25c67.this.trackInfoTask == null || trackInfoTask.isCancelled();
                        }
                    };
                    // Assets are opened through a file descriptor under the playlist folder, which
                    // requires a non-null playlist here.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String url = item.uri;
                            String folder = playlist.folder;
                            // For example, folder "music/set1" and URI "a.mp3" give
                            // "music/set1/a.mp3"; an empty folder leaves the URI as it is.
                            String assetFilename = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            task.execute(getAssets().openFd(assetFilename));
                        }
                        catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, StreamMetadata.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Remote or local tracks that are not assets have their tags read from the
                        // URI.
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            }
            else if (handler != null) {
                // With no pending item, the progress dialog is removed through the handler, so the
                // removal runs after this callback returns.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // Any mode other than SEQUENTIAL checks the "on" item.
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF and any unknown mode check the off item.
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * False for a null URL, so a null stream URL never starts a metadata fetch.
     */
    private boolean isNotLastBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Shows the info dialog without file tags.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        showTrackInfo(item, metadata, null);
    }

    /**
     * The tags, when given, fill artist, album and year.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata, final TrackInfo tags) {
        // Clearing both first makes late task callbacks count as cancelled and stops
        // onSaveInstanceState from saving a pending request.
        trackInfoTask = null;
        trackInfoItem = null;
        // The Handler was created with the activity, so the posted work runs on the main thread
        // whichever thread called this method.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // Stream info is built only for metadata other than the empty instance,
                    // compared by reference.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // For example, item title "Station" with stream title "Song A" gives
                        // "Station", a blank line and "Song A"; an empty stream title leaves just
                        // "Station".
                        if (metadata.getTitle().length() > 0) {
                            infoTitle = item.title + newLine + newLine + metadata.getTitle();
                        }
                        else {
                            infoTitle = item.title;
                        }
                        // Any non-zero streamStatus counts as online.
                        String streamStatusText = getString(metadata.streamStatus != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        String currentListenersText = getString(R.string.metadata_current_listeners,
                                metadata.currentListeners,
                                metadata.uniqueListeners);
                        String peakListenersText = getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners);
                        String maxListenersText = getString(R.string.metadata_max_listeners,
                                metadata.maxListeners);
                        String bitrateText = getString(R.string.metadata_bitrate,
                                metadata.bitrate);
                        // The five status lines are joined with the system line separator into one
                        // block for its dialog section.
                        infoShoutcast = streamStatusText + newLine + currentListenersText + newLine +
                                peakListenersText + newLine + maxListenersText + newLine + bitrateText;
                    }
                    else {
                        // Without stream metadata that section is empty, so onPrepareDialog hides
                        // it.
                        infoTitle = item.title;
                        infoShoutcast = "";
                    }
                    // Without tags these fields become empty strings, which hides their sections.
                    infoArtist = tags != null ? tags.artist : "";
                    infoAlbum = tags != null ? tags.album : "";
                    infoYear = tags != null ? tags.year : "";
                    // The description comes from the playlist item, whatever the source of the
                    // metadata.
                    infoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNotLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Inflates the options menu, forces the share item onto the toolbar with its icon or removes
     * it, and keeps the refresh item only for expandable playlists, replaying any refresh
     * animation requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // shareInMenu is true, so the share item is always kept here.
        if (shareInMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // refreshItem must be set before startRefreshAnimation, which uses it to expand the action
        // view.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            // Starts a deferred refresh animation now that refreshItem exists.
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            // Clearing the field makes later animation requests defer instead of touching a
            // removed item.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Handled items return true; the shuffle items and unknown items also reach the superclass
     * because they leave result false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // The repeat items need a playlist; without one, the click goes on to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            // Unlike repeat, shuffle changes are applied and stored even without a playlist.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // The scroll position is saved first so that refreshPlaylistView can return to it
            // after the expansion broadcast.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Audioplayer_1585733595_40f1d25c67.this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            // Always shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            // Shares the service's current title plus a shareable link when the service has a
            // track; otherwise it shares the playlist's current item, and finally a "listening to"
            // line with the app name.
            case R.id.share:
                String trackInfo = "";
                // The service's track is used even when it belongs to another screen's playlist.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getCurrentTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        trackInfo = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareableLink()) {
                        if (trackInfo.length() > 0) {
                            trackInfo += " ";
                        }
                        trackInfo += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Used only when the service has no current track.
                    trackInfo = nowPlayingText(playlist.getCurrentItem());
                }
                // nowPlayingText always fills the listening_to string, so this fallback mainly
                // covers a service track with no usable title or link.
                if (trackInfo.length() == 0) {
                    trackInfo = getString(R.string.listening_to, AppName.get(this, labelIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                startActivity(shareIntent);
                result = true;
                break;
            default:
                break;
        }
        if (result) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the share text. A title is followed by the artist, album and year present, in
     * brackets and separated by commas, plus the URI for shareable links; with no title, the URI
     * alone is used. For example, title "Song", artist "Band", year "1999" gives "Song (Band,
     * 1999)". The result is always wrapped in listening_to, so even a null item gives that string
     * with an empty insert.
     */
    private String nowPlayingText(AudioItem audioItem) {
        String title = "";
        if (audioItem != null) {
            final String itemTitle = audioItem.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                final String itemArtist = audioItem.artist;
                final String itemAlbum = audioItem.album;
                final String itemYear = audioItem.year;
                boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
                boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
                boolean hasYear = itemYear != null && itemYear.length() > 0;
                title = itemTitle;
                // The brackets appear only when at least one of the three is present.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += itemArtist;
                        if (hasAlbum) {
                            title += ", " + itemAlbum;
                        }
                        if (hasYear) {
                            title += ", " + itemYear;
                        }
                    }
                    else {
                        if (hasAlbum) {
                            title += itemAlbum;
                            if (hasYear) {
                                title += ", " + itemYear;
                            }
                        }
                        else if (hasYear) {
                            title += itemYear;
                        }
                    }
                    title += ")";
                }
                // The link is added only inside the titled branch; an untitled item already uses
                // its URI as the text.
                if (audioItem.isShareableLink()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
            }
            else {
                // An untitled item with an empty URI leaves the insert empty.
                final String itemUrl = audioItem.uri;
                if (itemUrl != null && itemUrl.length() > 0) {
                    title = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saving in onPause means the list position and current track are stored each time the screen
     * leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Also stores the player state and current track index when a playlist exists.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * On return from stopped, an expandable playlist is refreshed according to what the manager
     * last recorded: an expanded status re-runs the expansion, and a saved status reloads the file
     * with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Fixed playlists need nothing here because they are rebuilt only in onCreate.
        if(playlistExpandable) {
            AdManager.reset();

            // Any other status, for example while loading, starts nothing.
            PlaylistStatus status = Audioplayer_1585733595_40f1d25c67_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Reads this activity's own preferences, not the shared player file, and scrolls to the saved
     * first row, or to 0 when none is saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // An index past the end of a shorter list is passed to the layout manager unchanged.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Writes the first fully visible row, with NO_POSITION stored as 0, together with the
     * playlist's player state name and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // For example, a list scrolled so that row 4 is the first fully visible row stores 4.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    // Without a playlist only the list index is written.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before the activity
                    // can be stopped.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves dialog, track-info and menu state under the keys that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only while a fetch is pending; dialogs opened with showDialog are restored by the
        // framework, so onPrepareDialog runs again for this item.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        // A null value is saved as well and comes back as null.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is saved only while the result dialog shows; otherwise onCreate reads
        // the default 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Binds to the playback service, registers the three local receivers and redraws the controls
     * at once. audioService keeps its previous reference until onDestroy, so this first refresh
     * may still read the previously connected service until playerConnection reports the new one.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Read from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // The START intent binds with BIND_AUTO_CREATE, which creates the service when it is not
        // running.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.ixlerel.dev333579.app652890.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.ixlerel.dev333579.app652890.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null, and onStop unregisters it and
        // clears the field, so start and stop stay paired.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev333579.app652890.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixlerel.dev333579.app652890.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixlerel.dev333579.app652890.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixlerel.dev333579.app652890.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixlerel.dev333579.app652890.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev333579.app652890.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ixlerel.dev333579.app652890.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev333579.app652890.Audioplayer_1585733595_40f1d25c67.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ixlerel.dev333579.app652890.Audioplayer_1585733595_40f1d25c67.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixlerel.dev333579.app652890.Audioplayer_1585733595_40f1d25c67.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixlerel.dev333579.app652890.Audioplayer_1585733595_40f1d25c67.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixlerel.dev333579.app652890.Audioplayer_1585733595_40f1d25c67.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // Runs before the bind completes; without a service it shows the disabled state with
        // no_track.
        refreshPlayerUi();
    }

    /**
     * Saves an expandable playlist unless a save is already under way, cancels the cache sync,
     * unbinds from the service and unregisters all receivers. It then drops cached views and stops
     * the animations, so that onStart can restore everything.
     */
    @Override
    public void onStop() {

        super.onStop();

        // The manager is checked first, so overlapping saves are not queued.
        if ((playlistExpandable && !Audioplayer_1585733595_40f1d25c67_PlaylistManager.isSaving(this))) {
            savePlaylist();
        }
        // cacheTask is cancelled with interruption, and its doInBackground loops also check
        // isCancelled on every item.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // The bind flags are cleared only if a connection had been made.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Forces fresh lookups after restart; currentTimeView and totalTimeView keep their cached
        // references.
        trackTitleView = null;
        seekBar = null;

        // Clears any deferred refresh request too, so a menu recreated later does not start the
        // animation again.
        stopRefreshAnimation();
        // The blink starts again when the service connects after onStart.
        stopTitleBlink();
    }

    /**
     * The track-info fetch is cancelled and the service reference dropped before the superclass
     * tears the activity down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        // onServiceDisconnected does not clear this field, so this is the only place where it is
        // set back to null.
        audioService = null;
        super.onDestroy();
    }

    /**
     * Request codes 1 to 3 come from applyWithStoragePermission; a grant applies the stored
     * position with the matching sound type, and a denial does nothing visible. Other codes go to
     * the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int rt;
        switch (requestCode) {
            case 1: // ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    rt = RingtoneManager.TYPE_RINGTONE;
                    setAsSound(permissionRequestValue, rt);
                }
                break;
            case 2: // notification
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    rt = RingtoneManager.TYPE_NOTIFICATION;
                    setAsSound(permissionRequestValue, rt);
                }
                break;
            case 3: // alarm
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    rt = RingtoneManager.TYPE_ALARM;
                    setAsSound(permissionRequestValue, rt);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending action is cleared whatever the result, including for request codes that
        // belong to the superclass.
        permissionRequestCode = -1;
        permissionRequestValue = -1;
    }

    /**
     * Only the MEDIA_MOUNTED state counts; read-only mounts and every other state return false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Plays the tapped row and fetches the analytics names.
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions, e.g. RecyclerView.NO_POSITION, are ignored.
        if (position < 0) return;

        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the row position and its group id selects the action in
     * onContextItemSelected; nothing is added for an invalid position or when there is no
     * playlist.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, final int position) {
        // Because of this check, onContextItemSelected can take the item id as a valid index for
        // groups 1 to 4 and 6.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // The info entry is added only when the item exists; the sound and share entries
                // are added either way.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Matches the telephony rule in setAsSound, so devices without a phone radio never get
            // the ringtone entry.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reconciles the cache service's entries for every playlist item with the files on disk and
     * the current playback, on a background thread. It returns whether any entry changed, and
     * onPostExecute then redraws the rows. Nothing happens without a playlist and a bound cache
     * service.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be assigned before execute, because doInBackground and onPostExecute read it
         * without a null check.
         */
        Audioplayer_1585733595_40f1d25c67 activity;

        /**
         * A task is launched when audioService is known to be running and the activity cannot be
         * destroyed.
         */
        protected Object doInBackground(Object[] args) {
            boolean save = false;
            // Both a playlist and a cache service are needed; otherwise save stays false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean wifiConnected = NetworkUtils.isWifiConnected();
                boolean autoDownload = NetworkUtils.isAutoDownloadEnabled();
                final AudioItem currentItem;
                final boolean samePlaylist;
                if (activity.audioService != null) {
                    samePlaylist = activity.playlist.hasSameId(activity.audioService.getPlaylist());
                    // For another screen's playlist, the empty item is compared instead, and
                    // samePlaylist also guards the current-track branch below.
                    currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    // isCancelled is checked on every item, so cancelling from onStop ends the
                    // loop at the next item.
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean currentTrack = audioItem.isSameAs(currentItem);
                            boolean keep = false;
                            // Items the cache has no entry for are skipped here but can still have
                            // their status set in the current-track branch below.
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // A kept entry loses its keep flag unless Wi-Fi is connected and the
                                // local file exists.
                                if (cacheItem.keep) {
                                    if (wifiConnected) {
                                        keep = activity.localFileExists(cacheItem.fileName);
                                    }
                                    if (!keep) {
                                        activity.audioCacheService.setKeep(url, false);
                                        save = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    // A downloaded file is kept only when Wi-Fi is connected and
                                    // the file exists; otherwise its status is reset to NONE.
                                    // Either outcome marks save.
                                    if (wifiConnected) {
                                        keep = activity.localFileExists(cacheItem.fileName);
                                    }
                                    if (keep) {
                                        activity.audioCacheService.setKeep(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(url, CacheItem.Status.NONE);
                                    }
                                    save = true;
                                }

                                // Queued downloads start only when auto-download is on, and only
                                // for remote tracks that are not live streams.
                                CacheItem.Status status = cacheItem.status;
                                if (autoDownload && status == CacheItem.Status.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                }
                                else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
                                    // A row still marked as playing or streaming that is no longer
                                    // the service's current track is set to STOPPED.
                                    if (!samePlaylist || !currentTrack) {
                                        activity.audioCacheService.setStatus(url, CacheItem.Status.STOPPED);
                                        save = true;
                                    }
                                }
                            }
                            // The service's current track of this playlist is marked STREAMING,
                            // PLAYING or PAUSED; a stopped service leaves its status as it was.
                            if (samePlaylist && currentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.Status.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(url, CacheItem.Status.PLAYING);
                                    }
                                    save = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.Status.PAUSED);
                                    save = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the keep flags and downloaded entries are reconciled;
                    // the continue statements skip save when nothing changed.
                    int size = activity.playlist.size();
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // For example, a kept entry with Wi-Fi and an existing file
                                // continues with no change, while one without Wi-Fi loses its keep
                                // flag and sets save.
                                if (cacheItem.keep) {
                                    boolean keep = false;
                                    if (wifiConnected) {
                                        keep = activity.localFileExists(cacheItem.fileName);
                                    }
                                    if (keep) {
                                        continue;
                                    }
                                    activity.audioCacheService.setKeep(url, false);
                                }
                                else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    // Same rule as the service branch: keep when Wi-Fi is
                                    // connected and the file exists, otherwise reset the status to
                                    // NONE.
                                    boolean keep = false;
                                    if (wifiConnected) {
                                        keep = activity.localFileExists(cacheItem.fileName);
                                    }
                                    if (keep) {
                                        activity.audioCacheService.setKeep(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(url, CacheItem.Status.NONE);
                                    }
                                }
                                else {
                                    // Entries that are neither kept nor downloaded are left as
                                    // they are.
                                    continue;
                                }
                                save = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return save;
        }

        protected void onCancelled() {
        }

        /**
         * The result is unboxed to Boolean, so doInBackground must always return the save flag.
         */
        protected void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            // The rows are redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives the playback service's local broadcasts while the activity is started and updates
     * the controls for this playlist only.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {

        }

        /**
         * Every broadcast is ignored unless the service is playing this screen's playlist, so
         * another screen's session never changes these controls.
         */
        public void onReceive(Context context, Intent data) {
            final String action = data.getAction();
            // This check also runs before the action is read, which makes every branch below
            // depend on it.
            if (!isPlayingThisPlaylist()) return;

            if ("com.ixlerel.dev333579.app652890.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = data.getStringExtra("com.ixlerel.dev333579.app652890.extra.STATE");
                data.getIntExtra("com.ixlerel.dev333579.app652890.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or not an exact PlaybackState name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState) {
                    // While preparing, the title comes from the service and the pause button shows
                    // before playback has begun.
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getCurrentTitle();
                            setTrackTitle(title);
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // A full refresh restarts the progress polling and sets the seek range for the
                    // new track.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    // The blink marks a paused track until playback resumes or stops.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    // A custom title is cleared, while no_track is left in place.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // For example, a title "Song A" becomes empty, but a title equal to
                        // no_track stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so that the current row's indicator
                // follows the state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.ixlerel.dev333579.app652890.broadcast.POSITION_CHANGED".equals(action)) {
                // The position comes from the broadcast extra, defaulting to 0, and not from
                // polling the service.
                if (seekBar != null) {
                    int position = data.getIntExtra("com.ixlerel.dev333579.app652890.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            }
            else if ("com.ixlerel.dev333579.app652890.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty or missing text shows no_track; text sent while the service is stopped is
                // blanked unless no_track is already showing.
                String title = data.getStringExtra("com.ixlerel.dev333579.app652890.extra.NOW_PLAYING_TEXT");
                // A non-empty title while playing or paused is shown as sent.
                if (title != null && title.length() != 0) {
                    if (audioService != null) {
                        // A late text broadcast after a stop does not bring a stale title back.
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                title = "";
                            }
                        }
                    }
                }
                else {
                    // Missing or empty text shows the no_track string.
                    title = getString(R.string.no_track);
                }
                setTrackTitle(title);
            }
            else if ("com.ixlerel.dev333579.app652890.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.ixlerel.dev333579.app652890.broadcast.ERROR".equals(action)) {
                // The error text replaces the title and stays there until the next title change.
                String errorMessage = data.getStringExtra("com.ixlerel.dev333579.app652890.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
        }

        public void onReceive(Context context, Intent data) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
        }

        public void onReceive(Context context, Intent data) {
            final String action = data.getAction();

            if ("com.ixlerel.dev333579.app652890.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.ixlerel.dev333579.app652890.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the playlist manager's results: a loaded or expanded list replaces this screen's
     * playlist, a failed load starts an expansion, and an expansion error stops the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
        }

        /**
         * The loaded and expanded branches do the same swap and sync; only the loaded branch also
         * saves and refreshes the player UI and the blink.
         */
        public void onReceive(Context context, Intent data) {
            final String action = data.getAction();

            if ("com.ixlerel.dev333579.app652890.Audioplayer_1585733595_40f1d25c67.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced, using the old list's id: the
                // service keeps its own list if that belongs to another playlist, and takes the
                // new one if it has none.
                boolean updateService = true;
                if (audioService == null || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().hasSameId(playlist))) {
                    updateService = false;
                }
                // The stored modes are read before the swap and applied to the new list, so a
                // loaded file cannot override the user's saved choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager publishes its result through this static getter; a null result
                // changes nothing.
                Playlist newList = Audioplayer_1585733595_40f1d25c67_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncing first moves the service's current track into the new list before the
                    // row view and the service both switch to it.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is saved again right away.
                    savePlaylist();
                    // A service that syncServicePlaylist already updated takes the same list here
                    // once more.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.pendingSeekPosition = 0;
                    }
                    refreshPlayerUi();

                    // Same as in onServiceConnected: a paused session of this playlist starts
                    // blinking again.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            }
            else if ("com.ixlerel.dev333579.app652890.Audioplayer_1585733595_40f1d25c67.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load, for example when no file exists or it is older than the maximum
                // age, starts an expansion of the resource arrays.
                expandPlaylist();
            }
            else if ("com.ixlerel.dev333579.app652890.Audioplayer_1585733595_40f1d25c67.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same rule as for PLAYLIST_LOADED, decided before the playlist field changes.
                boolean updateService = true;
                if (audioService == null || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().hasSameId(playlist))) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audioplayer_1585733595_40f1d25c67_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    // Unlike the loaded branch, no save is sent here, because the expansion intent
                    // asked the manager to save.
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    // The rows return to the position saved before the refresh was requested.
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.pendingSeekPosition = 0;
                    }
                }
                // The animation stops even when the manager published no list.
                stopRefreshAnimation();
            }
            else if ("com.ixlerel.dev333579.app652890.Audioplayer_1585733595_40f1d25c67.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.ixlerel.dev333579.app652890.Audioplayer_1585733595_40f1d25c67.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A missing STATUS extra is ignored, while an unknown name makes valueOf throw.
                final String statusName = data.getStringExtra("com.ixlerel.dev333579.app652890.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // Only ERROR_EXPANDING stops the animation; other error statuses change
                    // nothing here.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
