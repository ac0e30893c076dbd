/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued action intent
 * at a time, and reports each outcome as a local broadcast carrying filename, playlist id or
 * status extras. Progress is kept as a PlaylistStatus in a volatile field and also committed to
 * private shared preferences, so the static readStatus helpers can query it from other components.
 * The loaded or expanded playlist lives in a static field shared with other code; expanding reads
 * it, so a load or setCurrentPlaylist must come first. Cancel intents are acted on in
 * onStartCommand on the main thread, so they can flag a running loader or expander without waiting
 * in the queue.
 */
package com.ixlerel.dev333579.app652890;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1585733595_40f1d25c67_PlaylistManager extends IntentService {

	private static final String PREFIX = "com.ixlerel.dev333579.app652890.Audioplayer_1585733595_40f1d25c67.PlaylistManager.";

	// Name of the shared preferences holding the status
	private static final String PREFS_NAME = "com.ixlerel.dev333579.app652890.Audioplayer_1585733595_40f1d25c67.PlaylistManager";

	// Prefix of the extra data keys
	private static final String EXTRA_PREFIX = "com.ixlerel.dev333579.app652890.PlaylistManager.";

	// Status key
	private static final String STATUS = "STATUS";

	// Default maximum age of a loaded playlist (one day)
	private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

	// Actions & Intents
	private static final String ACTION_LOAD_PLAYLIST   = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST   = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL          = PREFIX + "action.CANCEL";

	// Actions & Intents for broadcasted messages
	public static final String ACTION_PLAYLIST_LOADED     = PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED   = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED      = PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR               = PREFIX + "broadcast.ERROR";

	// Extra data keys for broadcasted playlist loaded messages
	public static final String EXTRA_FILENAME             = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID          = EXTRA_PREFIX + "extra.PLAYLIST_ID";		
	/**
	 * Carries the PlaylistStatus name as a string, on error and not-loaded broadcasts.
	 */
	public static final String EXTRA_STATUS               = EXTRA_PREFIX + "extra.STATUS";

	// Extra data keys for parameters
	public static final String EXTRA_FILES_RES_ID         = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID        = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID  = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID   = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";	
	/**
	 * A value of zero or less turns off the staleness check in loadPlaylist; when the extra is
	 * absent, one day is used.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS    = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	public static String getPrefix() {
		return PREFIX;
	}

	// Broadcast Manager
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	// Current status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Current playlist
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; Enum.valueOf throws
	 * IllegalArgumentException if the stored name matches no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) {
			String statusName = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusName);
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so during an expansion
	 * isExpanding, isLoading and isSaving all return true.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	// Playlist Loader and Playlist Expander
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set on the main thread by a cancel intent and read on the worker thread, hence volatile;
	 * nothing here clears it, so later intents handled by this instance also see it.
	 */
	private volatile boolean cancelled;

	public Audioplayer_1585733595_40f1d25c67_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audioplayer_1585733595_40f1d25c67_PlaylistManager");
	}

	// Startup
	@Override
	public void onCreate() {
		super.onCreate();

		// onHandleIntent runs only after onCreate, so the broadcast manager is ready before any
		// broadcast.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	// Cleanup
	@Override
	public void onDestroy() {		
		// A loader is not marked cancelled while the status is SAVING, so a save in progress is
		// left to finish; an active expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(STATUS, newStatus);
	}

	private void saveStatus(String key, PlaylistStatus pStatus) {	
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(key, pStatus.name());
				// commit writes synchronously, so the new status is stored before setStatus
				// returns and any later readStatus call sees it.
				ed.commit();
			}
		}
	}	

	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audioplayer_1585733595_40f1d25c67_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		// A max age of zero turns off the staleness check, so a playlist loaded through this
		// intent counts as fresh whenever it loads without cancel or failure.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed. A cancelled
	 * or failed loader sets no status, so the caller's LOADING remains.
	 */
	private Playlist loadPlaylist(String filePath, long maxAgeMS) {
		Playlist result = null;
		loader = new Playlist.PlaylistStore();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filePath);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long filesAgeMS = now - loader.timestamp;
					// Example: maxAgeMS 86,400,000 and a timestamp 90,000,000 ms before now give
					// an age above the limit, so STALE. A timestamp in the future gives a negative
					// age and is also stale.
					if (maxAgeMS > 0 && (filesAgeMS < 0 || filesAgeMS > maxAgeMS)) {
						// stale
						setStatus(PlaylistStatus.STALE);
					} else {
						// fresh
						result = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before onHandleIntent sends the
						// loaded broadcast.
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}		
		return result;
	}

	/**
	 * A null playlist, or a null or empty path, skips the save and falls through to ERROR_SAVING
	 * plus an error broadcast, as an IOException does. Only success returns early.
	 */
	private void savePlaylist(Playlist playlist, final String filePath) {
		if (playlist != null && filePath != null && !"".equals(filePath)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistStore(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filePath);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filePath);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		// broadcastError reads the status field, so the status must be set before this call.
		broadcastError(filePath, null);
	}

	private void broadcastPlaylistSaved(String filePath) {
		Intent i = new Intent();
		i.setAction(ACTION_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filePath);
		broadcastManager.sendBroadcast(i);
	}

	private void broadcastError(String filePath, String playlistId) {
		Intent i = new Intent();
		i.setAction(ACTION_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the current status field, so callers set the failure status first.
		i.putExtra(EXTRA_STATUS, status.name());
		if (filePath != null) i.putExtra(EXTRA_FILENAME, filePath);
		if (playlistId != null) i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(i);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {		
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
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

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();			
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filePath = intent.getStringExtra(EXTRA_FILENAME);
				// Intents without the extra get the one-day default; createLoadIntent always
				// passes 0.
				final long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);			
				if (filePath != null && !"".equals(filePath)) {
					Playlist playlist = loadPlaylist(filePath, maxAgeMS);
					// A cancelled expander left over from an earlier expand in this instance also
					// makes this load count as cancelled.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filePath, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction(ACTION_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so receivers can fetch it at once
							// through getCurrentPlaylist.
							currentPlaylist = playlist;
							i.putExtra(EXTRA_FILENAME, filePath);
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(i);
						}
					} else {
						// The status extra tells receivers why: STALE, NOT_FOUND, ERROR_LOADING,
						// or LOADING when the loader failed without an exception.
						Intent i = new Intent();
						i.setAction(ACTION_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);						
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filePath);
						broadcastManager.sendBroadcast(i);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filePath, null);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion builds on the current playlist; with none, it ends with
				// ERROR_EXPANDING.
				final Playlist pl = getCurrentPlaylist();
				if (pl != null) {
					final String playlistId = pl.id;
					// Each id must name a string array resource. Resources.getStringArray throws
					// Resources.NotFoundException for an id that does not, including the default
					// 0.
					final int filesResId        = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId       = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0); 
					final int trackTypesResId   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0); 
					final String filePath = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename extra is null, which is not equal to "", so it passes
					// this check; savePlaylist then reports ERROR_SAVING.
					final boolean shouldSave = (!"".equals(filePath)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expanded = null;
					// Checked before any resources are read, so an expand handled after a cancel
					// ends here at once.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
						return;
					} else {
						if (pl != null) {
							Resources res = getResources();
							if (res != null) {
								this.expander = new Playlist.PlaylistExpander(pl.id, pl.title);
								if (expander != null) {
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
									// Copies the source playlist's description, repeat mode,
									// artwork and shuffle mode so the built playlist keeps them.
									expander.description = pl.description;
									expander.repeatMode  = pl.repeatMode;
									expander.artwork     = pl.artwork;
									expander.shuffleMode = pl.shuffleMode;
									expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives pl, the playlist as it was before expansion, not
						// the built one.
						AudioService.onPlaylistExpanded(pl);
						if (expanded != null) {
							Intent i = new Intent();
							i.setAction(ACTION_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the shared current playlist before
							// receivers are told.
							currentPlaylist = expanded;
							i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcastManager.sendBroadcast(i);
						}
						if (shouldSave) {
							// savePlaylist moves the status on to SAVED or ERROR_SAVING, replacing
							// EXPANDED.
							savePlaylist(expanded, filePath);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filePath = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the shared current playlist is at this point; if it is null, the
				// result is ERROR_SAVING and an error broadcast.
				savePlaylist(currentPlaylist, filePath);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled above in onStartCommand()
			}
		}
	}	
}
