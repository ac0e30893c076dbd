/*
 * Runs an audio playlist screen. It builds or loads a Playlist, shows it in a RecyclerView through
 * PlaylistAdapter, and turns play, pause, seek, skip and mode changes into action intents started
 * on a bound AudioService. onStart binds that service and registers three local broadcast
 * receivers, and onStop undoes both; the receivers copy service state, now-playing text and loaded
 * or expanded playlists back into the views. When the resource track list is expandable, a
 * separate PlaylistManager service loads, expands and saves the playlist as a JSON file and hands
 * the result back through a static shared playlist slot followed by a broadcast. Context-menu
 * actions set a track as ringtone, notification or alarm after settings and storage permission
 * checks, share it, show its metadata in a dialog, or ask an AudioCacheService to download, cancel
 * or delete a cached copy.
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
import android.content.res.AssetFileDescriptor;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * The activity is the click target for the control buttons and also the item and context-menu
 * listener of its own PlaylistAdapter, which is why onCreate and refreshPlaylistView pass this
 * instead of separate listener objects.
 */
public class Audioplayer_1585733597_6d911b8c2f extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  private static boolean sEnabled = true;
  /**
   * Static, so one helper serves every instance; here only isParentReachable uses it.
   */
  private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
  /**
   * True when the resource track list has to be expanded through the PlaylistManager. It decides
   * whether onCreate loads the saved JSON playlist or builds the list straight from resources,
   * makes onStop save the list and onRestart reload it, and is kept in the saved instance state.
   */
  private boolean playlistExpandable;
  private boolean pendingRefresh;
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * The activity's playlist. When onServiceConnected finds the service holding a list with the
   * same id, this field is pointed at the service's own object, so mode changes made here then act
   * on the service's list directly.
   */
  private Playlist playlist;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private TextView totalTimeView;
  private TextView currentTimeView;
  private SeekBar seekBar;
  private TextView titleView;
  /**
   * Last text passed to setTrackTitle, kept even when the title view is missing. Other methods
   * compare it with the no-track string before they overwrite or clear the title, and it is saved
   * in the instance state.
   */
  private String statusText;
  /**
   * The set-as request waiting for a permission or settings answer: a CONTEXT_MENU_* code and a
   * playlist index, both -1 when nothing is pending. The code is also used as the permission
   * request code, so onRequestPermissionsResult can tell ringtone, notification and alarm apart.
   */
  private int pendingType = -1;
  private int pendingPosition = -1;
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * serviceBound is true after the connection callback; serviceBinding is set as soon as
   * bindService is called, so onStart does not start a second bind while one is pending. onStop
   * clears both after unbinding.
   */
  private boolean serviceBound = false;
  private boolean cacheServiceBound;
  private boolean serviceBinding = false;
  private boolean showRingtoneOption = true;
  private boolean showNotificationOption = true;
  private boolean showAlarmOption = true;
  private boolean showShareOption = true;
  private boolean showShareAction = true;
  /**
   * needRefreshAction keeps the refresh item in the options menu, and startProgressWhenReady
   * records a spinner request made before that item existed so onCreateOptionsMenu can start it
   * later.
   */
  private boolean needRefreshAction;
  private boolean startProgressWhenReady;
  private boolean titleBlinkVisible = false;

  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager broadcastManager;
  private final Handler handler = new Handler();
  private int lastRotation = -1;
  private AudioService audioService;
  private AudioCacheListener cacheListener;
  private TrackCacheSyncTask cacheSyncTask;
  private AudioCacheService audioCacheService;
  /**
   * Row index from the launching intent's AutoPlayTrack extra, or -1. The first service connection
   * or playlist refresh that can honour it plays that row and resets it to -1, so it fires only
   * once.
   */
  private int autoPlayTrack = -1;

  /**
   * Receives the AudioService through its ServiceBinder after bindService; this is where the
   * activity's playlist and the service's playlist are reconciled.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName arg0, IBinder binder) {
      audioService = (AudioService) ((ServiceBinder) binder).service.get();
      serviceBound = true;
      // The seek bar is refreshed before the playlists are reconciled, so position, duration and
      // buttons reflect the newly bound service straight away.
      updateSeekBar();
      if (audioService != null && isPlaylistLoaded()) {
        AudioService.PlaybackState currentState = audioService.getState();
        // A service that is already paused when the connection arrives starts the blinking time
        // label, the same effect the Paused broadcast has later.
        if (currentState == AudioService.PlaybackState.Paused) {
          startTitleBlink();
        }
      }
      if (playlist != null && audioService != null) {
        Playlist serviceList = audioService.getPlaylist();
        // An empty service receives this playlist with position 0 and resume off. A service
        // already holding a list with the same id keeps it, and the activity and adapter switch to
        // that object. A list with a different id is left in place.
        if (serviceList == null || serviceList.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.pendingSeekPosition = 0;
          audioService.setResumeEnabled(false);
        } else if (playlist.hasSameId(serviceList)) {
          playlist = serviceList;
          audioService.pendingSeekPosition = 0;
          audioService.setResumeEnabled(false);
          PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(serviceList);
          }
        }
        // An AutoPlayTrack index takes priority over a pending refresh, which would start row 0;
        // both flags are cleared so the start happens once.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          pendingRefresh = false;
        } else if (pendingRefresh) {
          playTrack(0);
          pendingRefresh = false;
        }
      }
      updateModeIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName arg0) {
      // Only the flag is cleared; audioService keeps its last value.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName arg0, IBinder binder) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
      cacheServiceBound = true;
      // Points the cache service at the shared audio_cache.dat file first and then hands it this
      // screen's own cache file name.
      audioCacheService.switchCacheFile("audio_cache.dat");
      audioCacheService.mergeAndDeleteFile("Audioplayer_1585733597_6d911b8c2f_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName arg0) {
      cacheServiceBound = false;
      cacheListener = null;
    }
  };

  // Blinks the current-time view while playback is paused.
  private TitleBlinker titleBlinker = new TitleBlinker(new Runnable() {
    @Override
    public final void run() {
      // Each run applies the current phase and then flips titleBlinkVisible, so successive runs
      // alternate VISIBLE and INVISIBLE. A run before the label has been looked up does nothing.
      if (currentTimeView != null) {
        if (titleBlinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        titleBlinkVisible = !titleBlinkVisible;
      }
    }
  });

  /**
   * Polls the service once a second while it plays. Each run copies the position to the seek bar
   * and time label, then reposts itself only if isPlaying is still true, so the loop ends by
   * itself on pause or stop. updateSeekBar starts it.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null && seekBar != null) {
        int pos = audioService.getCurrentPosition();
        // A position of -1 means the service has none; the label then shows 0:00.
        if (pos != -1) {
          seekBar.setProgress(pos);
          setCurrentTime(TimeFormat.format(pos));
        } else {
          seekBar.setProgress(pos);
          setCurrentTime("0:00");
        }
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000L);
        }
      }
    }
  };

  /**
   * Builds the share text for one item and wraps it in the listening_to string. Example: title
   * Song, artist A, no album, genre Rock gives Song (A, Rock); title Song with only album B gives
   * Song (B). A shareable link adds a space and the uri after the title part. A null item gives an
   * empty argument.
   */
  private String buildNowPlayingText(AudioItem item) {
    String artistAndTrack = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String genre = item.genre;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasGenre = genre != null && genre.length() > 0;
        // The bracket joins whichever of artist, album and genre are non-empty, in that order and
        // separated by commas, and is left out when all three are missing.
        if (hasArtist || hasAlbum || hasGenre) {
          title += " (";
          if (hasArtist) {
            title += artist;
            if (hasAlbum) {
              title += ", " + album;
            }
            if (hasGenre) {
              title += ", " + genre;
            }
          } else if (hasAlbum) {
            title += album;
            if (hasGenre) {
              title += ", " + genre;
            }
          } else {
            if (hasGenre) {
              title += genre;
            }
          }
          title += ")";
        }
        artistAndTrack = title;
        if (item.isShareableLink()) {
          if (artistAndTrack.length() > 0) {
            artistAndTrack += " ";
          }
          artistAndTrack += item.uri;
        }
      } else {
        // Without a title the uri is used on its own; a null or empty uri leaves the argument
        // empty.
        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          artistAndTrack = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, artistAndTrack);
  }

  /**
   * From Android M on, writing system ringtones needs the grant checked by
   * Settings.System.canWrite; older releases grant it at install time, so true is returned.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    } else {
      return true;
    }
  }

  /**
   * Storage step of set-as, reached once write-settings is available. It stores the request, then
   * asks for WRITE_EXTERNAL_STORAGE, first showing a rationale dialog when the system says one is
   * due. With the permission already held it calls setAsItem right away and clears the pending
   * request.
   */
  private void setAsWithPermission(int type, int position) {
    pendingType = type;
    pendingPosition = position;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // OK asks for the permission with pendingType as request code; cancel, any other
            // button, or dismissing the dialog forgets the request.
            switch (which) {
              case Dialog.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Audioplayer_1585733597_6d911b8c2f.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
                break;
              case Dialog.BUTTON_NEGATIVE:
              default:
                pendingType = -1;
                pendingPosition = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingType = -1;
            pendingPosition = -1;
          }
        });
      } else {
        ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
      }
    } else {
      // Menu code to RingtoneManager type: 1 gives TYPE_RINGTONE, 2 TYPE_NOTIFICATION, 3
      // TYPE_ALARM. Any other code does nothing here, but the pending request is still cleared.
      switch (type) {
        case CONTEXT_MENU_RINGTONE:
          setAsItem(position, RingtoneManager.TYPE_RINGTONE);
          break;
        case CONTEXT_MENU_NOTIFICATION:
          setAsItem(position, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case CONTEXT_MENU_ALARM:
          setAsItem(position, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingType = -1;
      pendingPosition = -1;
    }
  }

  /**
   * Asks the PlaylistManager service to load the saved JSON playlist, passing maxAgeMillis as the
   * MAX_AGE_MILLISECS extra: a day normally, 0 from onCreate while track info is being restored.
   * The answer arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
   */
  private void loadPlaylistFile(long maxAgeMillis) {
    Intent intent = new Intent("com.ixlerel.dev333579.app652890.Audioplayer_1585733597_6d911b8c2f.PlaylistManager.action.LOAD", null, this, Audioplayer_1585733597_6d911b8c2f_PlaylistManager.class);
    intent.putExtra("com.ixlerel.dev333579.app652890.PlaylistManager.extra.FILENAME", "Audioplayer_1585733597_6d911b8c2f_playlist.json");
    intent.putExtra("com.ixlerel.dev333579.app652890.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Track-info state: the running metadata task, the item it was started for, the text fields
   * onPrepareDialog shows, whether the info dialog is up, and its scroll offset. Everything except
   * the task is saved and restored with the instance state, so the dialog can be rebuilt after
   * recreation.
   */
  TrackInfoTask trackInfoTask;
  AudioItem trackInfoItem;
  String trackInfoTitle;
  String trackInfoArtist;
  String trackInfoAlbum;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  boolean showingTrackInfo;
  int trackInfoScrollY;
  private View infoDialogView;
  /**
   * Uri of the last live stream whose metadata fetch returned null; isNewHtml uses it to skip
   * another fetch for that same stream. Being volatile, a write from another thread is seen here.
   */
  volatile String lastBadHtml;

  /**
   * True for any non-null uri other than the last one whose metadata fetch failed.
   */
  private boolean isNewHtml(String uri) {
    return (uri != null && !uri.equals(lastBadHtml));
  }

  /**
   * Checks for the file on disk, not just for the cache record; false when no cache service is
   * bound or the name is null or empty.
   */
  private boolean isCachedFilePresent(String fileName) {
    return audioCacheService != null && fileName != null && fileName.length() > 0
        && new File(audioCacheService.getFilePath(fileName)).exists();
  }

  /**
   * Background pass that reconciles cache records with the playlist and the player, and returns
   * whether anything changed so onPostExecute can redraw the list. doInBackground reads playlist
   * and both services through the activity field, so that field must be set before execute.
   */
  final class TrackCacheSyncTask extends AsyncTask {
    Audioplayer_1585733597_6d911b8c2f activity;

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final Object doInBackground(Object[] params) {
      Playlist activityPlaylist = activity.playlist;
      boolean changed = false;
      if (activityPlaylist != null && activity.audioCacheService != null) {
        // Read once per pass, so the Wi-Fi and auto-download answers hold for every track in this
        // run.
        boolean isWifi = NetworkUtils.isWifiConnected();
        boolean autoDownload = NetworkUtils.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          // isCurrent says whether the service plays this playlist. When it does not, an empty
          // item stands in for the current one so that no row matches it.
          boolean isCurrent = activity.playlist.hasSameId(activity.audioService.getPlaylist());
          AudioItem current = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int trackCount = activity.playlist.size();
          // isCancelled is checked before each track, so onStop's cancel(true) ends the pass
          // between tracks.
          for (int i = 0; i < trackCount && !isCancelled(); i++) {
            AudioItem thisItem = activity.playlist.getItem(i);
            if (thisItem != null) {
              String uri = thisItem.uri;
              boolean equals = thisItem.isSameAs(current);
              // update existing cache items
              if (activity.audioCacheService.hasItem(uri)) {
                CacheItem item = activity.audioCacheService.getCacheItem(uri);
                // A kept record stays kept only while on Wi-Fi with its file still on disk;
                // otherwise the flag is cleared.
                if (item.keep) {
                  // the 'keep' flag only stays while the cached file is still there
                  if (!(isWifi && activity.isCachedFilePresent(item.fileName))) {
                    activity.audioCacheService.setKeep(uri, false);
                    changed = true;
                  }
                } else if (item.status == CacheItem.Status.DOWNLOADED) {
                  if (isWifi && activity.isCachedFilePresent(item.fileName)) {
                    activity.audioCacheService.setKeep(uri, true);
                  } else {
                    activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                  }
                  changed = true;
                }
                CacheItem.Status status = item.status;
                // With auto-download on, queued remote tracks that are not live streams start
                // downloading. Records still marked PLAYING or STREAMING that are not the
                // service's current track are marked STOPPED.
                if (autoDownload && status == CacheItem.Status.QUEUED) {
                  if (thisItem.isRemote() && !thisItem.type.isLiveStream()) {
                    activity.audioCacheService.downloadFile(thisItem.uri);
                  }
                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!isCurrent || !equals)) {
                  activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                  changed = true;
                }
              }
              // update current item
              if (isCurrent && equals) {
                // The current track's record follows the player: STREAMING or PLAYING while it
                // plays, PAUSED while paused, untouched otherwise. This also runs when the uri had
                // no cache record before.
                if (activity.audioService.isPlaying()) {
                  activity.audioCacheService.setStatus(uri, activity.audioService.isStreaming() ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING);
                  changed = true;
                } else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          // Without a bound audio service only the keep and DOWNLOADED rules run; no record is
          // moved to playing, paused or stopped.
          int trackCount = activity.playlist.size();
          for (int i = 0; i < trackCount && !isCancelled(); i++) {
            AudioItem thisItem = activity.playlist.getItem(i);
            if (thisItem != null) {
              String uri = thisItem.uri;
              if (activity.audioCacheService.hasItem(uri)) {
                CacheItem item = activity.audioCacheService.getCacheItem(uri);
                if (item.keep) {
                  if (isWifi && activity.isCachedFilePresent(item.fileName)) {
                    continue;
                  }
                  activity.audioCacheService.setKeep(uri, false);
                } else {
                  if (item.status != CacheItem.Status.DOWNLOADED) {
                    continue;
                  }
                  if (isWifi && activity.isCachedFilePresent(item.fileName)) {
                    activity.audioCacheService.setKeep(uri, true);
                  } else {
                    activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      return changed;
    }

    @Override
    protected final void onPostExecute(Object result) {
      // The list is redrawn only when the pass was not cancelled, something changed, and the list
      // view still exists.
      Boolean changed = (Boolean) result;
      if (!isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

    }
  }

  /**
   * Called from a metadata listener. It clears the task fields at once and posts the dialog swap
   * to the handler created with the activity: the progress dialog is removed, the fields are
   * filled, the scroll offset is reset to the top, and the info dialog is shown.
   */
  private void showTrackInfo(final AudioItem item, final StreamMetadata info) {
    trackInfoTask = null;
    trackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_GET_INFO);
          fillTrackInfo(item, info);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_SHOW_INFO);
          isNewHtml(item.uri);
        }
      });
    }
  }

  /**
   * Fills the info fields for a stream. With real metadata the title gets two line breaks and the
   * stream's own title after it, and the status text lists online or offline, listeners, peak,
   * maximum and bitrate, one per line. With null or the empty metadata only the item title is set.
   * Artist, album and year are always blank here.
   */
  private void fillTrackInfo(AudioItem item, StreamMetadata info) {
    String shoutcast;
    // The comparison is by reference with StreamMetadata.empty(), the value passed when a stream
    // whose last fetch failed is skipped.
    if (info != null && info != StreamMetadata.empty()) {
      String LF = System.getProperty("line.separator");
      trackInfoTitle = info.getTitle().length() > 0 ? item.title + LF + LF + info.getTitle() : item.title;
      shoutcast = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + LF
          + getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + LF
          + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + LF
          + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + LF
          + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
    } else {
      trackInfoTitle = item.title;
      shoutcast = "";
    }
    trackInfoShoutcast = shoutcast;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * SEQUENTIAL shows the shuffle icon dimmed; SHUFFLE tints the current drawable with the
   * foreground colour; any other mode is dimmed and returns early.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
    int color;
    final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      switch (mode) {
        case SEQUENTIAL:
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = dimmedColor;
          break;
        case SHUFFLE:
          color = foregroundColor;
          break;
        default:
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies a shuffle mode to the local list and to the service's list, updates the indicator,
   * stores the mode name and optionally shows a toast.
   */
  private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist listInService = null;
    if (audioService != null) {
      listInService = audioService.getPlaylist();
    }
    if (listInService != null) {
      listInService.shuffleMode = mode;
      // The service's list is shuffled separately only when there is no local list or hasSameOrder
      // reports that it differs from the local one.
      if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !listInService.hasSameOrder(playlist))) {
        listInService.shuffle();
      }
    }
    updateShuffleIndicator(mode);
    // The stored name is what currentShuffleMode reads first, so it outlasts both playlists.
    SharedPreferences preferences = getPrefs();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(PREF_PLAYLIST_MODE_KEY, mode.name());
        editor.commit();
      }
    }
    if (toastText != null && toastText.length() > 0) {
      showToast(toastText);
    }
  }

  /**
   * OFF shows the repeat icon dimmed; ONE_TRACK shows the repeat-one icon in the foreground
   * colour; ALL_TRACKS shows the repeat icon, and the final setColorFilter replaces the
   * primary-colour filter with the foreground colour. Any other mode is dimmed and returns early.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    int color;
    final ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      switch (mode) {
        case OFF:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = dimmedColor;
          break;
        case ONE_TRACK:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = foregroundColor;
          break;
        case ALL_TRACKS:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(ThemeUtil.resolveColor(this, R.attr.colorPrimary));
          color = foregroundColor;
          break;
        default:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Pushes the repeat mode to the service and the local list, refreshes the indicator, and stores
   * the mode name under REPEAT_MODE, where currentRepeatMode looks first.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIndicator(mode);
    SharedPreferences preferences = getPrefs();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(PREF_REPEAT_MODE_KEY, mode.name());
        editor.commit();
      }
    }
    if (toastText != null && toastText.length() > 0) {
      showToast(toastText);
    }
  }

  /**
   * Both buttons share one click listener, which tells them apart by its which argument;
   * dismissing the dialog without a button goes to the cancel listener.
   */
  private void showPermissionDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
    new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, onClickListener)
        .setNegativeButton(android.R.string.cancel, onClickListener)
        .setOnCancelListener(onCancelListener)
        .create().show();
  }

  /**
   * Preference keys holding enum names. savedRepeatMode and savedShuffleMode turn them back with
   * valueOf, which throws when a stored name no longer matches a constant.
   */
  private static final String PREF_REPEAT_MODE_KEY = "REPEAT_MODE";
  private static final String PREF_PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
  static final int DIALOG_SHOW_INFO = 2;
  private static final int DIALOG_GET_INFO = 3;
  int appNameResId = -1;
  private int toolbarColor;
  /**
   * Both colours are replaced by applyTheme. Play, pause and the labels use the foreground colour;
   * the shuffle and repeat indicators use the dimmed colour for their off states.
   */
  private int foregroundColor = 0xDFFFFFFF;
  private int dimmedColor = 0xDFFFFFFF;

  /**
   * When show is true and the service holds this playlist, play is hidden and pause shown; in
   * every other case play is shown and pause hidden.
   */
  private void updatePlayPauseButtons(boolean show) {
    boolean forceHide = show && isPlaylistLoaded();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (forceHide) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (forceHide) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Re-syncs the control strip from the service. While the service holds this playlist it enables
   * the bar, sets its maximum to the duration, fills both time labels, sets the title if none is
   * shown, attaches the scrub listener, starts the progress loop when playing and sets the
   * buttons. Otherwise it resets everything to 0:00 and the no-track title, stops the blink and
   * redraws the list.
   */
  private void updateSeekBar() {
    // Looked up on every call, because onStop clears seekBar.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlaylistLoaded()) {
        seekBar.setEnabled(true);
        if (audioService.hasCurrentTrack()) {
          seekBar.setMax(audioService.getDuration());
          // The service title replaces the label only when no title view or status text is held
          // yet, or the label still reads no track, so a now-playing text already shown is kept.
          if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getCurrentTitle());
          }
          int pos = audioService.getCurrentPosition();
          if (pos != -1) {
            seekBar.setProgress(pos);
            setCurrentTime(TimeFormat.format(pos));
          } else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
          int dur = audioService.getDuration();
          if (dur != -1) {
            setTotalTime(TimeFormat.format(dur));
          } else {
            setTotalTime("0:00");
          }
          // Starts the once-a-second progress loop, which stops itself once isPlaying turns false.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        } else {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) { // user has moved the scrubber
              if (audioService != null) {
                // The seek goes to the service only while it holds this playlist, but the time
                // label follows the scrubber either way.
                if (isPlaylistLoaded()) {
                  audioService.seekTo(progress);
                }
                setCurrentTime(TimeFormat.format(progress));
              }
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar seekBar) {
            // ignore
          }

          @Override
          public final void onStopTrackingTouch(SeekBar seekBar) {
            // ignore
          }
        });

        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopTitleBlink();
        // recyclerView is set in onCreate, before onStart or any service callback can reach this
        // line.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  private void resetProgress() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  /**
   * statusText is updated even when the view cannot be found, so later checks and the saved state
   * still see the text.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(title);
    }
  }

  private void setCurrentTime(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  private void setTotalTime(String text) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  /**
   * Negative positions, such as RecyclerView.NO_POSITION, are ignored; any other tapped row starts
   * that track.
   */
  @Override
  public final void onItemClick(final int position) {
    if (position < 0) {
      return;
    }
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Context-menu group ids; each entry's item id carries the playlist row. RINGTONE, NOTIFICATION
   * and ALARM double as permission request codes matched in onRequestPermissionsResult.
   */
  private static final int CONTEXT_MENU_SHARE = 4;
  private static final int CONTEXT_MENU_RINGTONE = 1;
  private static final int CONTEXT_MENU_NOTIFICATION = 2;
  private static final int CONTEXT_MENU_ALARM = 3;
  private static final int CONTEXT_MENU_TRACK_INFO = 6;
  static final int CONTEXT_MENU_CACHE = 11;
  static final int CONTEXT_MENU_DOWNLOAD = 12;
  static final int CONTEXT_MENU_CANCEL = 13;
  static final int CONTEXT_MENU_UNCACHE = 19;

  /**
   * Each entry uses a CONTEXT_MENU code as its group and the row position as its id, which is how
   * onContextItemSelected recovers both the action and the row.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem localItem = playlist.getItem(position);
      if (localItem != null) {
        menu.setHeaderTitle(localItem.title);
        menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry appears only when hasPhoneService reports a phone radio; the track-info
      // entry only when the row has an item.
      if (showRingtoneOption && hasPhoneService()) {
        menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (showNotificationOption) {
        menu.add(CONTEXT_MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (showAlarmOption) {
        menu.add(CONTEXT_MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (showShareOption) {
        menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedState) {
    super.onRestoreInstanceState(savedState);
  }

  /**
   * Bundle keys used by onSaveInstanceState and onCreate; the string values are what is stored, so
   * changing one loses state saved under the old key.
   */
  private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
  private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
  private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
  private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
  private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
  private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
  private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
  private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
  private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
  private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
  private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
  private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";
  private static final String START_PROGRESS_STATE_KEY = "StartProgressWhenActionReady";
  private static final String STATUS_TEXT_KEY = "StatusText";

  /**
   * Saves track-info and menu state so a recreated activity can reopen the dialog and restart the
   * refresh spinner.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // A non-null trackInfoItem means a metadata fetch was running; onCreate then loads the
    // playlist file with an age limit of 0.
    if (trackInfoItem != null) {
      outState.putParcelable(GETTING_TRACK_INFO_KEY, trackInfoItem);
    }
    outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
    outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
    // The scroll offset is read from the live dialog only while it is shown; otherwise the key is
    // left out and onCreate falls back to 0.
    if (showingTrackInfo && infoDialogView != null) {
      final View scroller = infoDialogView.findViewById(R.id.scrollview);
      if (scroller != null) {
        trackInfoScrollY = scroller.getScrollY();
        outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
      }
    }
    outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
    outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
    outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
    outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
    outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
    outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
    outState.putBoolean(START_PROGRESS_STATE_KEY, startProgressWhenReady);
    outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
    outState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
    outState.putString(STATUS_TEXT_KEY, statusText);
  }

  @Override
  protected boolean isParentReachable() {
    // Delegates to the shared helper with the material style name.
    return activityHelper.canReachParent(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected void onToolbarSwatchReady(int toolbarSwatchColor, int themeColor) {
    // A white swatch leaves the control strip background unchanged; any other colour becomes its
    // background. The theme colour is applied in both cases.
    if (toolbarSwatchColor != Color.WHITE) {
      toolbarColor = toolbarSwatchColor;
      LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(toolbarColor);
      }
    }
    applyTheme(themeColor);
  }

  /**
   * White means use the toolbar theme's foreground colour when that theme attribute resolves; any
   * other value becomes the foreground colour directly. onCreate calls this with white before any
   * swatch is known.
   */
  private void applyTheme(int themeColor) {
    if (themeColor == Color.WHITE) {
      int toolbarTheme = ThemeUtil.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        foregroundColor = ThemeUtil.getForegroundColor(ThemeUtil.wrapTheme(this, toolbarTheme));
      }
    } else {
      foregroundColor = themeColor;
    }
    // The dimmed colour starts equal to the foreground colour and is derived from the toolbar
    // theme when one resolves. Play, pause, prev, next and the labels get the foreground colour,
    // while the shuffle and repeat indicators start dimmed until their update methods recolour
    // them.
    dimmedColor = foregroundColor;
    int toolbarTheme = ThemeUtil.resolveResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      dimmedColor = ThemeUtil.getDimmedColor(ThemeUtil.wrapTheme(this, toolbarTheme), foregroundColor);
    }
    ImageView imageView = null;

    imageView = (ImageView)findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView)findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
    }

    TextView textView = null;
    textView = (TextView)findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(foregroundColor);
    }

    textView = (TextView)findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(foregroundColor);
    }

    imageView = (ImageView)findViewById(R.id.prev);
    if (imageView != null) {
      imageView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView)findViewById(R.id.next);
    if (imageView != null) {
      imageView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView)findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      imageView.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      imageView.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
    }

    textView = (TextView)findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(foregroundColor);
    }
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audioplayer_1585733597_6d911b8c2f_activity_title);
  }

  /**
   * Final step of set-as. A toast refuses the request when external storage is not mounted, the
   * row has no item, the item is a live stream, or a ringtone is asked for on a device without a
   * phone radio. Otherwise SetRingtoneService is started with the item, the playlist folder and
   * the RingtoneManager type.
   */
  private void setAsItem(int position, int type) {
    if (!isExternalStorageMounted()) {
      // type must be one of the three RingtoneManager types here, because getSetAsName throws
      // IllegalArgumentException for any other value.
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSetAsName(type)), Toast.LENGTH_LONG).show();
      return;
    }
    if (playlist != null) {
      AudioItem item = null;
      if (playlist.isValidIndex(position)) {
        item = playlist.getItem(position);
      }
      if (item != null) {
        if (item.type.isLiveStream()) {
          Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSetAsName(type)), Toast.LENGTH_LONG).show();
          return;
        }
        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
          Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        String folder = playlist.folder;
        intent.putExtra("com.ixlerel.dev333579.app652890.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.ixlerel.dev333579.app652890.SetRingtoneService.AUDIO_FOLDER", folder);
        intent.putExtra("com.ixlerel.dev333579.app652890.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
      } else {
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Used when canWriteSettings is false. It remembers the request and, on OK, opens the system
   * write-settings screen for this package with REQUEST_SETTINGS_CODE, where onActivityResult
   * picks the request up again.
   */
  private void requestWriteSettings(int type, int position) {
    pendingType = type;
    pendingPosition = position;
    showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case Dialog.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.ixlerel.dev333579.app652890"));
            startActivityForResult(intent, REQUEST_SETTINGS_CODE);
            break;
          case Dialog.BUTTON_NEGATIVE:
          default:
            pendingType = -1;
            pendingPosition = -1;
            break;
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingType = -1;
        pendingPosition = -1;
      }
    });
  }

  private static final int REQUEST_SETTINGS_CODE = 50;

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // The settings screen returns no grant result, so canWriteSettings is asked again. If it is
    // now true, the stored request goes back to setAsWithPermission for the storage check;
    // otherwise it is dropped.
    if (requestCode == REQUEST_SETTINGS_CODE) {
      if (canWriteSettings()) {
        if (pendingType != -1 && pendingPosition != -1) {
          setAsWithPermission(pendingType, pendingPosition);
        }
      } else {
        pendingType = -1;
        pendingPosition = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Reuses one Toast, so quick repeated mode changes replace its text instead of queuing a series
   * of toasts.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  private String getSetAsName(int type) {
    String name;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        name = getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        name = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_ALARM:
        name = getString(R.string.alarm_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
    }
    return name;
  }

  private static boolean isExternalStorageMounted() {
    String state = Environment.getExternalStorageState();
    return Environment.MEDIA_MOUNTED.equals(state);
  }

  /**
   * A missing TelephonyManager counts as having a phone; only a reported PHONE_TYPE_NONE returns
   * false.
   */
  private boolean hasPhoneService() {
    boolean hasTelephone = false;
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    if (telephonyManager == null) {
      hasTelephone = true;
    } else {
      int phoneType = telephonyManager.getPhoneType();
      if (phoneType != TelephonyManager.PHONE_TYPE_NONE) {
        hasTelephone = true;
      }
    }
    return hasTelephone;
  }

  /**
   * Marks the row as current, hands the whole playlist to the service with position 0 and resume
   * off, then starts the service with its play action and the TRACK_INDEX extra. The adapter
   * lookup only confirms that the row has an item. Nothing happens while audioService is null.
   */
  private void playTrack(int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem item = null;
    if (adapter != null) {
      item = (AudioItem)adapter.getItem(position);
    }
    if (item != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.pendingSeekPosition = 0;
        audioService.setResumeEnabled(false);
        final Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        serviceIntent.putExtra("com.ixlerel.dev333579.app652890.extra.TRACK_INDEX", position);
        startService(serviceIntent);
        // Clearing titleView makes the next setTrackTitle look the view up again.
        titleView = null;

        // If the binding was dropped, the same intent is used to bind again; otherwise the
        // controls are refreshed at once.
        if (!serviceBound) {
          serviceBinding = true;
          bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
          updateSeekBar();
        }
      }
    }
  }

  /**
   * Asks the PlaylistManager to rebuild the playlist from the four resource arrays and save it to
   * the JSON file. The template playlist, with folder, play mode, the current modes and an id,
   * goes through the manager's static shared slot rather than the intent. The reply is a
   * PLAYLIST_EXPANDED broadcast, and the refresh spinner runs until then.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.ixlerel.dev333579.app652890.Audioplayer_1585733597_6d911b8c2f.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1585733597_6d911b8c2f_PlaylistManager.class);
    Playlist.Builder expander = new Playlist.Builder(this);
    expander.folder = "Audioplayer_1585733597_6d911b8c2f/playlist_3";
    expander.playMode = Playlist.PlayMode.AUTOMATIC;
    expander.shuffleMode = currentShuffleMode();
    expander.repeatMode = currentRepeatMode();
    // The class name is the id that hasSameId compares when this list is matched against the
    // service's list.
    expander.id = getClass().getName();
    Audioplayer_1585733597_6d911b8c2f_PlaylistManager.setSharedPlaylist(expander.build());
    intent.putExtra("com.ixlerel.dev333579.app652890.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1585733597_6d911b8c2f_track_files);
    intent.putExtra("com.ixlerel.dev333579.app652890.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1585733597_6d911b8c2f_track_titles);
    intent.putExtra("com.ixlerel.dev333579.app652890.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1585733597_6d911b8c2f_track_descriptions);
    intent.putExtra("com.ixlerel.dev333579.app652890.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1585733597_6d911b8c2f_track_types);
    intent.putExtra("com.ixlerel.dev333579.app652890.PlaylistManager.extra.FILENAME", "Audioplayer_1585733597_6d911b8c2f_playlist.json");
    intent.putExtra("com.ixlerel.dev333579.app652890.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshIndicator();
  }

  /**
   * Creates the adapter on first use, with this activity as item and context-menu listener, or
   * swaps the new playlist into it, then scrolls to the saved row.
   */
  private void refreshPlaylistView() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1585733597_6d911b8c2f));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    restoreListPosition();
    if (playlist != null && audioService != null) {
      // An auto-play row, or row 0 for a pending refresh, is started only when the service is
      // stopped or paused on another playlist, so a track already playing is not interrupted.
      if (autoPlayTrack >= 0) {
        boolean isCurrent = playlist.hasSameId(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else if (pendingRefresh) {
        boolean isCurrent = playlist.hasSameId(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
          playTrack(0);
        }
      } else {
        return;
      }
      pendingRefresh = false;
    }
  }

  /**
   * A named preference file for the repeat and shuffle modes, separate from the per-activity
   * preferences that hold the list position.
   */
  protected static final String PREF_FILE = "com.ixlerel.dev333579.app652890.AudioActivity";

  private SharedPreferences getPrefs() {
    return getSharedPreferences(PREF_FILE, MODE_PRIVATE);
  }

  /**
   * Sources in order: stored preference, local playlist, service, then OFF. Because
   * savedRepeatMode supplies OFF when the key is absent, the later fallbacks are reached only if
   * getPrefs returns null.
   */
  private Playlist.RepeatMode currentRepeatMode() {
    Playlist.RepeatMode repeatMode = savedRepeatMode();
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      } else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  /**
   * Same order as currentRepeatMode: stored preference, local playlist, service, then SEQUENTIAL,
   * which savedShuffleMode already supplies when nothing is stored.
   */
  private Playlist.ShuffleMode currentShuffleMode() {
    Playlist.ShuffleMode shuffleMode = savedShuffleMode();
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  /**
   * Throws IllegalArgumentException if the stored string is not a RepeatMode name.
   */
  private Playlist.RepeatMode savedRepeatMode() {
    Playlist.RepeatMode mode = null;
    SharedPreferences preferences = getPrefs();
    if (preferences != null) {
      String name = preferences.getString(PREF_REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
      mode = Playlist.RepeatMode.valueOf(name);
    }
    return mode;
  }

  private Playlist.ShuffleMode savedShuffleMode() {
    Playlist.ShuffleMode mode = null;
    SharedPreferences preferences = getPrefs();
    if (preferences != null) {
      String name = preferences.getString(PREF_PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
      mode = Playlist.ShuffleMode.valueOf(name);
    }
    return mode;
  }

  private void updateModeIndicators() {
    updateShuffleIndicator(currentShuffleMode());
    updateRepeatIndicator(currentRepeatMode());
  }

  private static final String PLAYLIST_INDEX = "listIndex";
  static final String PREF_PLAYER_STATE = "playerState";
  static final String PREF_CURRENT_TRACK = "currentTrack";

  /**
   * Scrolls to the first fully visible row stored by saveListPosition, or to row 0 when nothing is
   * stored.
   */
  private void restoreListPosition() {
    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    if (preferences != null) {
      int listIndex = preferences.getInt(PLAYLIST_INDEX, 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  /**
   * Called from onPause and before a refresh. Besides the row it stores the playlist's player
   * state name and current index in the same per-activity preferences.
   */
  private void saveListPosition() {
    if (layoutManager != null) {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      // NO_POSITION, returned when no row is fully visible, is stored as 0.
      if (listIndex == RecyclerView.NO_POSITION) {
        listIndex = 0;
      }
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt(PLAYLIST_INDEX, listIndex);
          if (playlist != null) {
            editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
            editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * True only when the service is bound and holds a playlist whose id matches this one. Otherwise
   * service broadcasts are ignored and prev and next act on the local list.
   */
  private boolean isPlaylistLoaded() {
    return audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist());
  }

  // Hands the newly loaded playlist to the service, keeping the service's current track selected.
  private void syncServicePlaylist(Playlist newList) {
    if (audioService != null && newList != null) {
      Playlist serviceList = audioService.getPlaylist();
      if (serviceList != null) {
        Playlist.empty();
        // When the contents differ but the ids match, the current track is carried over. The
        // service's index is kept if its item is still the playing one; otherwise the playing item
        // is searched in the new list, first as an item and then by uri. Example: service index 3
        // no longer holds the playing item, which sits at 5 in the new list, so the new list's
        // current index becomes 5.
        if (!serviceList.hasSameContent(playlist)) {
          if (!serviceList.hasSameId(newList)) {
            return;
          }
          int index = serviceList.getCurrentIndex();
          // An index of -1 or an item that no longer matches the playing one triggers the search;
          // with no playing item the index becomes -1.
          if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentTrack = audioService.getCurrentItem();
            if (currentTrack != null) {
              index = newList.indexOf(currentTrack);
              if (index == -1) {
                index = newList.indexOfUri(currentTrack.uri);
              }
            } else {
              index = -1;
            }
          }
          // An index of -1, or one outside the new list, leaves the new list's own current index
          // as it was.
          if (newList.isValidIndex(index)) {
            newList.setCurrentIndex(index);
          }
        }
        // The new list takes over the service's playback state before it replaces the service's
        // list.
        newList.playerState = audioService.getState();
      }
      audioService.setPlaylist(newList);
      audioService.pendingSeekPosition = 0;
    }
  }

  /**
   * Binds the service with its START action unless a bind is done or pending, registers the three
   * local receivers, each only if it is not registered yet, then refreshes the controls, which
   * show the idle state until the connection callback arrives. broadcastManager must already be
   * set by onCreate.
   */
  @Override
  public void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      final Intent serviceIntent = new Intent("com.ixlerel.dev333579.app652890.audio.action.START", null, this, AudioService.class);
      serviceIntent.putExtra("com.ixlerel.dev333579.app652890.extra.PLAYER_TYPE", 0);
      bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.ixlerel.dev333579.app652890.broadcast.STATE_CHANGED");
      filter.addAction("com.ixlerel.dev333579.app652890.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.ixlerel.dev333579.app652890.broadcast.POSITION_CHANGED");
      filter.addAction("com.ixlerel.dev333579.app652890.broadcast.TRACK_CHANGED");
      filter.addAction("com.ixlerel.dev333579.app652890.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (setRingtoneReceiver == null) {
      IntentFilter rsFilter = new IntentFilter("com.ixlerel.dev333579.app652890.SetRingtoneService.RINGTONE_SET");
      rsFilter.addAction("com.ixlerel.dev333579.app652890.SetRingtoneService.ERROR");
      rsFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        broadcastManager.registerReceiver(setRingtoneReceiver, rsFilter);
      }
    }
    if (playlistManagerReceiver == null) {
      IntentFilter plFilter = new IntentFilter("com.ixlerel.dev333579.app652890.Audioplayer_1585733597_6d911b8c2f.PlaylistManager.broadcast.PLAYLIST_LOADED");
      plFilter.addAction("com.ixlerel.dev333579.app652890.Audioplayer_1585733597_6d911b8c2f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      plFilter.addAction("com.ixlerel.dev333579.app652890.Audioplayer_1585733597_6d911b8c2f.PlaylistManager.broadcast.PLAYLIST_SAVED");
      plFilter.addAction("com.ixlerel.dev333579.app652890.Audioplayer_1585733597_6d911b8c2f.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      plFilter.addAction("com.ixlerel.dev333579.app652890.Audioplayer_1585733597_6d911b8c2f.PlaylistManager.broadcast.ERROR");
      plFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        broadcastManager.registerReceiver(playlistManagerReceiver, plFilter);
      }
    }
    updateSeekBar();
  }

  @Override
  public void onStop() {
    super.onStop();
    // Reverses onStart. An expandable playlist is saved unless the manager is already saving; the
    // cache pass is cancelled, the service unbound and the receivers unregistered. Cached views
    // are dropped so they are looked up again after a restart.
    if (playlistExpandable) {
      if (!Audioplayer_1585733597_6d911b8c2f_PlaylistManager.isSaving(this)) {
        savePlaylistFile();
      }
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    if (serviceBound) {
      unbindService(audioServiceConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      broadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    titleView = null;
    seekBar = null;
    stopRefreshIndicator();
    // The blink starts again when the service connects after onStart.
    stopTitleBlink();
  }

  /**
   * The playlist reaches the manager through the static shared slot, so it is set there before the
   * SAVE intent is started.
   */
  private void savePlaylistFile() {
    Intent intent = new Intent("com.ixlerel.dev333579.app652890.Audioplayer_1585733597_6d911b8c2f.PlaylistManager.action.SAVE", null, this, Audioplayer_1585733597_6d911b8c2f_PlaylistManager.class);
    intent.putExtra("com.ixlerel.dev333579.app652890.PlaylistManager.extra.FILENAME", "Audioplayer_1585733597_6d911b8c2f_playlist.json");
    Audioplayer_1585733597_6d911b8c2f_PlaylistManager.setSharedPlaylist(playlist);
    startService(intent);
  }

  /**
   * The music-controls stub must be inflated before the play, pause, prev and next buttons are
   * looked up. With View.NO_ID the inflated root keeps its own id.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Must exist before onStart registers the receivers.
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audioplayer_1585733597_6d911b8c2f_activity_title);
    // With View.NO_ID the inflated strip keeps the music_controls id, which onToolbarSwatchReady
    // later looks up to colour it.
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      final View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }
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
    ImageButton button = null;
    button = (ImageButton)findViewById(R.id.prev);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton)findViewById(R.id.next);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton)findViewById(R.id.indicator_repeat);
    if (button != null) {
      button.setOnClickListener(this);
    }

    // setHasFixedSize is called straight away, so the layout must contain R.id.recycler; other
    // methods also use recyclerView without a null check.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (appNameResId == -1) {
      appNameResId = AppName.getResId(this);
    }
    boolean trackInfoReady = false;
    // Restores the track-info and menu state written by onSaveInstanceState; a restored
    // trackInfoItem marks a fetch that has to be redone.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
      lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
      trackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
      if (trackInfoItem != null) {
        trackInfoReady = true;
      }
      trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
      trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
      trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
      trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
      trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
      trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
      trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
      statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_STATE_KEY);
      needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
      playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
    }
    Intent intent = getIntent();
    if (intent != null) {
      // -1 means no row should start automatically.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    pendingRefresh = false;
    // If a PlaylistManager load is still running, no new request is made and its broadcast
    // delivers the list. Otherwise an expandable list is loaded from the saved JSON file and a
    // fixed one is built straight from the resource arrays.
    if (!Audioplayer_1585733597_6d911b8c2f_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1585733597_6d911b8c2f_track_types, R.array.Audioplayer_1585733597_6d911b8c2f_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // A day is the normal age limit; while track info is shown or being fetched, 0 is passed
        // instead.
        long maxAge = DateUtils.DAY_IN_MILLIS;
        if (showingTrackInfo || trackInfoReady) {
          maxAge = 0L;
        }
        loadPlaylistFile(maxAge);
      } else {
        Playlist.Builder expander = new Playlist.Builder(this);
        expander.folder = "Audioplayer_1585733597_6d911b8c2f/playlist_3";
        Playlist.Builder builder = expander.fromResources(this, R.array.Audioplayer_1585733597_6d911b8c2f_track_files, R.array.Audioplayer_1585733597_6d911b8c2f_track_titles, R.array.Audioplayer_1585733597_6d911b8c2f_track_descriptions, R.array.Audioplayer_1585733597_6d911b8c2f_track_types);
        builder.playMode = Playlist.PlayMode.AUTOMATIC;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = currentRepeatMode();
        // The same class-name id as in expandPlaylist, so a list built here matches the one the
        // service may already hold.
        builder.id = getClass().getName();
        playlist = builder.build();
        refreshPlaylistView();
      }
    } else {
      // Expandability is recomputed only on a fresh start; after recreation the restored flags
      // stay as they are.
      if (savedInstanceState == null) {
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1585733597_6d911b8c2f_track_types, R.array.Audioplayer_1585733597_6d911b8c2f_track_files);
      }
      // An expansion still running shows the refresh spinner again.
      if (Audioplayer_1585733597_6d911b8c2f_PlaylistManager.isExpanding(this)) {
        startRefreshIndicator();
      }
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }
    applyTheme(Color.WHITE);
  }

  /**
   * Builds each managed dialog once; its contents are filled in onPrepareDialog every time
   * showDialog runs. The info view is kept in infoDialogView so its fields and scroll offset can
   * be reached later.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case DIALOG_SHOW_INFO:
        LayoutInflater lif = LayoutInflater.from(this);
        infoDialogView = lif.inflate(R.layout.audio_track_info, null);
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setView(infoDialogView);
        adb.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            showingTrackInfo = false;
          }
        })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            });
        dialog = adb.create();
        break;
      case DIALOG_GET_INFO:
        ProgressDialog pd = new ProgressDialog(this);
        dialog = pd;
        pd.setMessage(getString(R.string.getting_track_info));
        pd.setIndeterminate(true);
        // Cancelling the progress dialog cancels the fetch and removes the dialog, so the next
        // showDialog creates it fresh.
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              trackInfoItem = null;
              removeDialog(DIALOG_GET_INFO);
            }
          }
        });
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  private static final int CONTEXT_MENU_PLAY = 14;
  private static final int CONTEXT_MENU_PLAY_STREAM = 15;
  private static final int CONTEXT_MENU_PAUSE = 16;
  private static final int CONTEXT_MENU_STOP = 17;
  private static final int CONTEXT_MENU_RESTART = 18;

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int position = item.getItemId();
    if (position == RecyclerView.NO_POSITION) {
      return super.onContextItemSelected(item);
    }
    // The group id picks the action; the item id, read above as position, is the row.
    switch (item.getGroupId()) {
      case CONTEXT_MENU_TRACK_INFO:
        if (playlist != null) {
          AudioItem localItem = playlist.getItem(position);
          if (localItem != null) {
            // Only stores the item and opens the progress dialog; onPrepareDialog starts the
            // actual fetch.
            trackInfoItem = localItem;
            showDialog(DIALOG_GET_INFO);
          }
        }
        break;
      // Set-as passes two gates: write-settings first, then storage permission inside
      // setAsWithPermission.
      case CONTEXT_MENU_RINGTONE:
        if (showRingtoneOption) {
          if (canWriteSettings()) {
            setAsWithPermission(CONTEXT_MENU_RINGTONE, position);
          } else {
            requestWriteSettings(CONTEXT_MENU_RINGTONE, position);
          }
        }
        break;
      case CONTEXT_MENU_NOTIFICATION:
        if (showNotificationOption) {
          if (canWriteSettings()) {
            setAsWithPermission(CONTEXT_MENU_NOTIFICATION, position);
          } else {
            requestWriteSettings(CONTEXT_MENU_NOTIFICATION, position);
          }
        }
        break;
      case CONTEXT_MENU_ALARM:
        if (showAlarmOption) {
          if (canWriteSettings()) {
            setAsWithPermission(CONTEXT_MENU_ALARM, position);
          } else {
            requestWriteSettings(CONTEXT_MENU_ALARM, position);
          }
        }
        break;
      case CONTEXT_MENU_SHARE:
        if (showShareOption) {
          if (playlist != null) {
            AudioItem localItem = playlist.getItem(position);
            if (localItem != null) {
              // Uses the same share text as the options menu; an empty result falls back to the
              // app name.
              String nowPlaying = buildNowPlayingText(localItem);
              if (nowPlaying.length() == 0) {
                nowPlaying = getString(R.string.listening_to, AppName.get(this, appNameResId));
              }
              Intent i = new Intent(Intent.ACTION_SEND);
              i.setType("text/plain");
              i.putExtra(Intent.EXTRA_TEXT, nowPlaying);
              startActivity(i);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
        break;
      case CONTEXT_MENU_CACHE: {
        // download the track and play it once it is cached
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
            // The play PendingIntent carries the track index, the playlist id, the manager's
            // action prefix, the title and a PendingIntent that reloads the saved playlist file,
            // so everything needed to start the track travels with the download request.
            int playRequestCode = RequestCodes.next();
            Playlist playlist = this.playlist;
            String trackTitle = audioItem.title;
            Intent playIntent = new Intent("com.ixlerel.dev333579.app652890.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.ixlerel.dev333579.app652890.extra.TRACK_INDEX", position);
            playIntent.putExtra("com.ixlerel.dev333579.app652890.extra.PLAYER_TYPE", 0);
            if (playlist != null) {
              playIntent.putExtra("com.ixlerel.dev333579.app652890.extra.PLAYLIST_ID", playlist.id);
            }
            playIntent.putExtra("com.ixlerel.dev333579.app652890.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1585733597_6d911b8c2f_PlaylistManager.getActionPrefix());
            if (trackTitle != null && !trackTitle.isEmpty()) {
              playIntent.putExtra("com.ixlerel.dev333579.app652890.extra.TITLE", trackTitle);
            }
            Intent loadIntent = Audioplayer_1585733597_6d911b8c2f_PlaylistManager.createLoadIntent(this, "Audioplayer_1585733597_6d911b8c2f_playlist.json");
            playIntent.putExtra("com.ixlerel.dev333579.app652890.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
            PendingIntent autoPlayIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
            if (autoPlayIntent != null) {
              // With the cache service bound, the request goes straight to it; otherwise a
              // DOWNLOAD intent starts the service with the same uri and auto-play PendingIntent.
              if (audioCacheService != null) {
                audioCacheService.downloadWithIntent(audioItem.uri, false, true, autoPlayIntent);
              } else {
                Intent serviceIntent = new Intent("com.ixlerel.dev333579.app652890.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                serviceIntent.putExtra("com.ixlerel.dev333579.app652890.extra.FROM_URI", audioItem.uri);
                serviceIntent.putExtra("com.ixlerel.dev333579.app652890.extra.AUTOPLAY", true);
                serviceIntent.putExtra("com.ixlerel.dev333579.app652890.extra.AUTOPLAY_INTENT", autoPlayIntent);
                startService(serviceIntent);
              }
              getEventName();
              getActivityTitleForAnalytics();
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      }
      // Queues a plain download without auto-play, directly when the cache service is bound or
      // through a DOWNLOAD intent otherwise.
      case CONTEXT_MENU_DOWNLOAD: {
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
            if (audioCacheService == null) {
              Intent serviceIntent = new Intent("com.ixlerel.dev333579.app652890.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              serviceIntent.putExtra("com.ixlerel.dev333579.app652890.extra.FROM_URI", audioItem.uri);
              serviceIntent.putExtra("com.ixlerel.dev333579.app652890.extra.AUTOPLAY", false);
              startService(serviceIntent);
            } else {
              audioCacheService.downloadFile(audioItem.uri);
            }
          }
        }
        break;
      }
      case CONTEXT_MENU_CANCEL: {
        // Cancelling needs the bound cache service; without it nothing happens.
        if (playlist != null && audioCacheService != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            audioCacheService.cancelDownload(audioItem.uri);
          }
        }
        break;
      }
      case CONTEXT_MENU_PLAY:
      case CONTEXT_MENU_PLAY_STREAM:
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        break;
      case CONTEXT_MENU_PAUSE: {
        // Pause and stop act only when the service holds this playlist and the row is its current
        // track.
        if (audioService != null && playlist != null
            && playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(position)) {
          audioService.pendingSeekPosition = 0;
          audioService.setResumeEnabled(false);
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        break;
      }
      case CONTEXT_MENU_STOP: {
        if (audioService != null && playlist != null
            && playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(position)) {
          audioService.pendingSeekPosition = 0;
          audioService.setResumeEnabled(false);
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;
      }
      case CONTEXT_MENU_RESTART: {
        // Restart rewinds the player when the row is the current track and resets the row's stored
        // cache progress; for any other row only the cache progress is reset. The list is redrawn
        // when anything changed.
        if (audioService != null && playlist != null) {
          boolean changed = false;
          if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(position)) {
            audioService.pendingSeekPosition = 0;
            audioService.setResumeEnabled(false);
            audioService.seekTo(0);
            if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getUri(position), 0);
            }
            changed = true;
          } else if (audioCacheService != null) {
            audioCacheService.setProgress(playlist.getUri(position), 0);
            changed = true;
          }
          if (changed) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      }
      // Deletes the cached copy directly when the cache service is bound, or through a DELETE
      // intent otherwise.
      case CONTEXT_MENU_UNCACHE: {
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            if (audioCacheService == null) {
              Intent serviceIntent = new Intent("com.ixlerel.dev333579.app652890.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              serviceIntent.putExtra("com.ixlerel.dev333579.app652890.extra.FROM_URI", audioItem.uri);
              startService(serviceIntent);
            } else {
              audioCacheService.deleteCachedFile(audioItem.uri);
            }
          }
        }
        break;
      }
      default:
        return super.onContextItemSelected(item);
    }
    return true;
  }

  private static final int OPTIONS_MENU_REFRESH = R.id.refresh;
  private static final int OPTIONS_MENU_REPEAT_OFF = R.id.repeat_mode_off;
  private static final int OPTIONS_MENU_REPEAT_SINGLE = R.id.repeat_mode_single;
  private static final int OPTIONS_MENU_REPEAT_ALL = R.id.repeat_mode_all;
  private static final int OPTIONS_MENU_SHUFFLE_OFF = R.id.shuffle_mode_off;
  private static final int OPTIONS_MENU_SHUFFLE_ON = R.id.shuffle_mode_on;
  private static final int OPTIONS_MENU_SHARE = R.id.share;
  private static final int OPTIONS_MENU_GOTO_CURRENT = R.id.goto_current_track;
  private static final int OPTIONS_MENU_STOP = R.id.stop;
  /**
   * Refresh item whose action view serves as the progress indicator; null when the menu has no
   * refresh entry or has not been created yet.
   */
  private MenuItem refreshMenuItem;
  private Toast toast = null;

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (showShareAction) {
      MenuItem menuItem = menu.findItem(OPTIONS_MENU_SHARE);
      if (menuItem != null) {
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menuItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    } else {
      menu.removeItem(OPTIONS_MENU_SHARE);
    }
    // The refresh item stays only for expandable playlists. A spinner request made before the menu
    // existed is replayed here.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(OPTIONS_MENU_REFRESH);
      if (startProgressWhenReady) {
        startRefreshIndicator();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(OPTIONS_MENU_REFRESH);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Expands the refresh item's action view when the menu exists; otherwise records the request so
   * onCreateOptionsMenu can start it later.
   */
  private void startRefreshIndicator() {
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  /**
   * Clears any recorded request as well, so a finished load does not restart the spinner when the
   * menu is created later.
   */
  private void stopRefreshIndicator() {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * Handled items return true. The shuffle items leave handled false, so after setting the mode
   * they also go on to the parent's handler.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      case OPTIONS_MENU_GOTO_CURRENT:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case OPTIONS_MENU_REFRESH:
        // The scroll position is saved first so the rebuilt list can return to it.
        saveListPosition();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      case OPTIONS_MENU_REPEAT_ALL: {
        if (playlist != null) {
          Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(mode, null);
          handled = true;
        }
        break;
      }
      case OPTIONS_MENU_REPEAT_OFF: {
        if (playlist != null) {
          Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
          setRepeatMode(mode, null);
          handled = true;
        }
        break;
      }
      case OPTIONS_MENU_REPEAT_SINGLE: {
        if (playlist != null) {
          Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(mode, null);
          handled = true;
        }
        break;
      }
      // Share text prefers the service's current title, unless it is the no-track text, plus a
      // shareable link. With no current track in the service it falls back to the playlist's
      // current item, and finally to the app name.
      case OPTIONS_MENU_SHARE: {
        String nowPlaying = "";
        if (audioService != null && audioService.hasCurrentTrack()) {
          String trackName = audioService.getCurrentTitle();
          if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
            nowPlaying = getString(R.string.listening_to, trackName);
          }
          AudioItem localItem = audioService.getCurrentItem();
          if (localItem != null && localItem.isShareableLink()) {
            if (nowPlaying.length() > 0) {
              nowPlaying += " ";
            }
            nowPlaying += localItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
        }
        if (nowPlaying.length() == 0) {
          nowPlaying = getString(R.string.listening_to, AppName.get(this, appNameResId));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
        startActivity(intent);
        handled = true;
        break;
      }
      case OPTIONS_MENU_SHUFFLE_OFF: {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        setPlaylistMode(mode, null);
        break;
      }
      case OPTIONS_MENU_SHUFFLE_ON: {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
        setPlaylistMode(mode, null);
        break;
      }
      case OPTIONS_MENU_STOP:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        handled = true;
        break;
    }
    if (handled) {
      return true;
    } else {
      return super.onOptionsItemSelected(item);
    }
  }

  /**
   * List position and player state are saved on every pause, before the activity can be stopped or
   * destroyed.
   */
  @Override
  public void onPause() {
    super.onPause();
    saveListPosition();
    retainingInstance = false;
  }

  /**
   * For the info dialog, each section (artist, album, year, stream status, description) shows its
   * heading, line and text only when its string is non-empty and hides all three otherwise. For
   * the progress dialog it starts the fetch that fits the item.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == DIALOG_SHOW_INFO) {
      if (showingTrackInfo && infoDialogView != null) {
        TextView titleText = (TextView)infoDialogView.findViewById(R.id.title_text);
        if (titleText != null) {
          titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
        }
        View artistHeading = infoDialogView.findViewById(R.id.artist_heading);
        View artistLine = infoDialogView.findViewById(R.id.artist_line);
        TextView artistText = (TextView)infoDialogView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null) {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        } else {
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
        View albumHeading = infoDialogView.findViewById(R.id.album_heading);
        View albumLine = infoDialogView.findViewById(R.id.album_line);
        TextView albumText = (TextView)infoDialogView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null) {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        } else {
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
        View yearHeading = infoDialogView.findViewById(R.id.year_heading);
        View yearLine = infoDialogView.findViewById(R.id.year_line);
        TextView yearText = (TextView)infoDialogView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null) {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        } else {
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
        View shoutcastHeading = infoDialogView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = infoDialogView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView)infoDialogView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null) {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        } else {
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
        View descriptionHeading = infoDialogView.findViewById(R.id.description_heading);
        View descriptionLine = infoDialogView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView)infoDialogView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null) {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);

            // The scroll is posted so that it runs after layout, when the restored offset can take
            // effect.
            final ScrollView scroller = (ScrollView)infoDialogView.findViewById(R.id.scrollview);
            if (scroller != null) {
              scroller.post(new Runnable() {
                @Override
                public final void run() {
                  scroller.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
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
    } else if (id == DIALOG_GET_INFO) {
      // Fetch kinds: stream metadata for live streams, asset metadata for bundled files, and
      // stream info for other uris.
      final AudioItem item = trackInfoItem;
      if (item != null) {
        if (item.type.isLiveStream()) {
          // A live stream whose last fetch failed skips straight to an info dialog built from
          // empty metadata; otherwise a null result records the uri as bad before the dialog is
          // shown.
          if (isNewHtml(item.uri)) {
            trackInfoItem = item;
            ItemInfoTask.TaskListener listener = new ItemInfoTask.TaskListener() {
              @Override
              public void onMetadata(StreamMetadata info) {
                if (info == null) {
                  lastBadHtml = item.uri;
                }
                showTrackInfo(item, info);
              }
            };
            ItemInfoTask shoutcastTask = new ItemInfoTask(listener);
            trackInfoTask = shoutcastTask;
            shoutcastTask.execute(new String[]{item.uri});
            return;
          }
          showTrackInfo(item, StreamMetadata.empty());
          return;
        }
        trackInfoItem = item;
        InfoCallback listener = new InfoCallback() {
          @Override
          public void onTrackInfo(final TrackInfo info) {
            trackInfoTask = null;
            trackInfoItem = null;
            if (handler != null) {
              handler.post(new Runnable() {
                @Override
                public void run() {
                  removeDialog(DIALOG_GET_INFO);
                  // An empty or missing fetched title falls back to the item title; without info,
                  // artist, album and year stay blank.
                  trackInfoTitle = (info != null && info.title != null && info.title.length() > 0) ? info.title : item.title;
                  trackInfoArtist = info != null ? info.artist : "";
                  trackInfoAlbum = info != null ? info.album : "";
                  trackInfoYear = info != null ? info.year : "";
                  trackInfoShoutcast = "";
                  trackInfoDescription = item.description;
                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  showDialog(DIALOG_SHOW_INFO);
                }
              });
            }
          }
        };
        // Bundled files are opened as asset file descriptors under the playlist folder: folder a
        // and uri b.mp3 open a/b.mp3, and an empty or null folder opens the uri as it is.
        if (item.isAsset()) {
          AssetInfoTask assetTask = new AssetInfoTask(listener);
          trackInfoTask = assetTask;
          try {
            String currentSource = item.uri;
            String currentFolder = playlist.folder;
            String mediaPath = (currentFolder != null && !"".equals(currentFolder)) ? currentFolder + "/" + currentSource : currentSource;
            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(mediaPath)});
          } catch (IOException e) {
            // A failed open drops the task and closes the progress dialog without showing any
            // info.
            e.printStackTrace();
            trackInfoTask = null;
            trackInfoItem = null;
            if (handler != null) {
              handler.post(new Runnable() {
                @Override
                public void run() {
                  removeDialog(DIALOG_GET_INFO);
                }
              });
            }
          }
          return;
        }
        StreamInfoTask streamTask = new StreamInfoTask(listener);
        trackInfoTask = streamTask;
        streamTask.execute(new String[]{item.uri});
      } else if (handler != null) {
        // No item to describe: the progress dialog is removed and an error toast shown.
        handler.post(new Runnable() {
          @Override
          public void run() {
            removeDialog(DIALOG_GET_INFO);
            Toast.makeText(Audioplayer_1585733597_6d911b8c2f.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        });
      }
    }
  }

  /**
   * Ticks the submenu entries that match the current modes each time the menu opens.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleModeSubMenuItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleModeSubMenuItem != null) {
      SubMenu shuffleModeSubMenu = shuffleModeSubMenuItem.getSubMenu();
      if (shuffleModeSubMenu != null) {
        Playlist.ShuffleMode currentMode = currentShuffleMode();
        // Any shuffle mode other than SEQUENTIAL ticks shuffle on.
        int shuffleId = (currentMode == Playlist.ShuffleMode.SEQUENTIAL) ? OPTIONS_MENU_SHUFFLE_OFF : OPTIONS_MENU_SHUFFLE_ON;
        MenuItem currentShuffleItem = shuffleModeSubMenu.findItem(shuffleId);
        if (currentShuffleItem != null) {
          currentShuffleItem.setChecked(true);
        }
      }
    }
    MenuItem repeatModeSubMenuItem = menu.findItem(R.id.repeat_mode);
    if (repeatModeSubMenuItem != null) {
      SubMenu repeatModeSubMenu = repeatModeSubMenuItem.getSubMenu();
      if (repeatModeSubMenu != null) {
        Playlist.RepeatMode currentMode = currentRepeatMode();
        // Any repeat mode other than ONE_TRACK or ALL_TRACKS ticks the off entry.
        int repeatId = OPTIONS_MENU_REPEAT_OFF;
        switch (currentMode) {
          case ONE_TRACK:
            repeatId = OPTIONS_MENU_REPEAT_SINGLE;
            break;
          case ALL_TRACKS:
            repeatId = OPTIONS_MENU_REPEAT_ALL;
            break;
          default:
            break;
        }
        MenuItem currentRepeatItem = repeatModeSubMenu.findItem(repeatId);
        if (currentRepeatItem != null) {
          currentRepeatItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * The request code is the menu code stored by setAsWithPermission; a grant runs setAsItem for
   * the pending row with the matching RingtoneManager type.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case CONTEXT_MENU_RINGTONE: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsItem(pendingPosition, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case CONTEXT_MENU_NOTIFICATION: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsItem(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case CONTEXT_MENU_ALARM: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsItem(pendingPosition, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }
    // The pending request is cleared in every case, including codes handed to the parent.
    pendingType = -1;
    pendingPosition = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.reset();
      // For expandable playlists a restart picks up manager work done while stopped: an EXPANDED
      // status expands again, and a SAVED status reloads the file with a day as age limit.
      PlaylistStatus status = Audioplayer_1585733597_6d911b8c2f_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Cancels any metadata fetch and drops the service reference before the parent tears the
   * activity down.
   */
  @Override
  public void onDestroy() {
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    trackInfoItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  private void startTitleBlink() {
    if (titleBlinker != null) {
      titleBlinker.start();
    }
  }

  /**
   * Stopping also forces the time label visible, so a blink stopped mid-phase never leaves it
   * hidden; nothing happens before the label has been found.
   */
  private void stopTitleBlink() {
    if (titleBlinker != null && currentTimeView != null) {
      titleBlinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onClick(View v) {
    if (v != null) {
      final int id = v.getId();
      if (id == R.id.play) {
        // Play hands the playlist to the service and starts its current index, or 0 without a
        // playlist.
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.pendingSeekPosition = 0;
          final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          int index = 0;
          if (playlist != null) {
            index = playlist.getCurrentIndex();
          }
          intent.putExtra("com.ixlerel.dev333579.app652890.extra.TRACK_INDEX", index);
          intent.putExtra("com.ixlerel.dev333579.app652890.extra.PLAYER_TYPE", 0);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.prev) {
        // Prev and next go through the service when it holds this playlist; otherwise they move
        // the local current index and redraw the list.
        if (isPlaylistLoaded()) {
          final Intent intent = new Intent(audioService.getActionPrevious(), null, this, audioService.getClass());
          startService(intent);
        } else {
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.next) {
        if (isPlaylistLoaded()) {
          final Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
          startService(intent);
        } else {
          if (playlist != null) {
            playlist.next(Playlist.ChangeReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.indicator_shuffle) {
        // The shuffle button toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
        // state.
        Playlist.ShuffleMode shuffleMode = currentShuffleMode();
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
        // for each step.
        Playlist.RepeatMode repeatMode = currentRepeatMode();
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
          default:
            break;
        }
      }
    }
  }

  /**
   * Copies service broadcasts into the controls.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Broadcasts are dropped while the service holds another playlist or none.
      if (!isPlaylistLoaded()) {
        return;
      }
      if ("com.ixlerel.dev333579.app652890.broadcast.STATE_CHANGED".equals(action)) {
        String stateKey = intent.getStringExtra("com.ixlerel.dev333579.app652890.extra.STATE");
        intent.getIntExtra("com.ixlerel.dev333579.app652890.extra.PLAYER_TYPE", 0);
        // The STATE extra must be a PlaybackState name; a missing or unknown one makes valueOf
        // throw.
        switch (AudioService.PlaybackState.valueOf(stateKey)) {
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getCurrentTitle());
            }
            updatePlayPauseButtons(true);
            stopTitleBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          // Stopped resets progress and buttons, and clears the title unless it already reads no
          // track.
          case Stopped:
            resetProgress();
            updatePlayPauseButtons(false);
            stopTitleBlink();
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            updateSeekBar();
            updatePlayPauseButtons(true);
            stopTitleBlink();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            startTitleBlink();
            break;
          default:
            break;
        }
        // Every state change redraws the list, so the rows follow the player.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.ixlerel.dev333579.app652890.broadcast.POSITION_CHANGED".equals(action)) {
        // Seek-position broadcasts are applied only while the seek bar is held, that is between
        // onStart and onStop.
        if (seekBar != null) {
          int pos = intent.getIntExtra("com.ixlerel.dev333579.app652890.extra.SEEK_POSITION", 0);
          seekBar.setProgress(pos);
          setCurrentTime(TimeFormat.format(pos));
        }
      } else if ("com.ixlerel.dev333579.app652890.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // An empty text becomes the no-track text. A non-empty text arriving while the service is
        // stopped is blanked, unless the title already reads no track.
        String text = intent.getStringExtra("com.ixlerel.dev333579.app652890.extra.NOW_PLAYING_TEXT");
        if (text != null && text.length() != 0) {
          if (audioService != null
              && audioService.getState() == AudioService.PlaybackState.Stopped
              && statusText != null
              && !statusText.equals(getString(R.string.no_track))) {
            text = "";
          }
        } else {
          text = getString(R.string.no_track);
        }
        setTrackTitle(text);
      } else if (!"com.ixlerel.dev333579.app652890.broadcast.TRACK_CHANGED".equals(action)
          && "com.ixlerel.dev333579.app652890.broadcast.ERROR".equals(action)) {
        // An ERROR broadcast shows its message in place of the title.
        String errorMessage = intent.getStringExtra("com.ixlerel.dev333579.app652890.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.ixlerel.dev333579.app652890.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.ixlerel.dev333579.app652890.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Takes the loaded or expanded playlist from the manager's shared slot, applies the current
   * repeat and shuffle modes to it, syncs it into the service and rebuilds the view.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.ixlerel.dev333579.app652890.Audioplayer_1585733597_6d911b8c2f.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // isCurrent is worked out before playlist is replaced, so it compares the service's list
        // with the old playlist; it is also true when the service holds no list.
        boolean isCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist));
        Playlist.RepeatMode repeatMode = currentRepeatMode();
        Playlist.ShuffleMode shuffleMode = currentShuffleMode();
        // A LOADED list is also saved back to the file and the controls are refreshed, restarting
        // the blink if the service is paused on it.
        Playlist newList = Audioplayer_1585733597_6d911b8c2f_PlaylistManager.getSharedPlaylist();
        if (newList != null) {
          playlist = newList;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateModeIndicators();
          savePlaylistFile();
          if (isCurrent) {
            audioService.setPlaylist(playlist);
            audioService.pendingSeekPosition = 0;
          }
          updateSeekBar();
          if (audioService != null && isPlaylistLoaded()
              && audioService.getState() == AudioService.PlaybackState.Paused) {
            startTitleBlink();
          }
        }
      } else if ("com.ixlerel.dev333579.app652890.Audioplayer_1585733597_6d911b8c2f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No saved file could be used, so the list is rebuilt from the resource arrays.
        expandPlaylist();
      } else if ("com.ixlerel.dev333579.app652890.Audioplayer_1585733597_6d911b8c2f.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean isCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist));
        Playlist.RepeatMode repeatMode = currentRepeatMode();
        Playlist.ShuffleMode shuffleMode = currentShuffleMode();
        Playlist newList = Audioplayer_1585733597_6d911b8c2f_PlaylistManager.getSharedPlaylist();
        if (newList != null) {
          playlist = newList;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateModeIndicators();
          if (isCurrent) {
            audioService.setPlaylist(playlist);
            audioService.pendingSeekPosition = 0;
          }
        }
        // The spinner stops even when no playlist was delivered.
        stopRefreshIndicator();
      } else if (!"com.ixlerel.dev333579.app652890.Audioplayer_1585733597_6d911b8c2f.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.ixlerel.dev333579.app652890.Audioplayer_1585733597_6d911b8c2f.PlaylistManager.broadcast.ERROR".equals(action)) {
        // Only an ERROR_EXPANDING status has an effect here, stopping the refresh spinner; a
        // missing status does nothing.
        String name = intent.getStringExtra("com.ixlerel.dev333579.app652890.PlaylistManager.extra.STATUS");
        if (name != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(name);
          switch (status) {
            case ERROR_EXPANDING:
              stopRefreshIndicator();
              break;
            default:
              break;
          }
        }
      }
    }
  }
}
