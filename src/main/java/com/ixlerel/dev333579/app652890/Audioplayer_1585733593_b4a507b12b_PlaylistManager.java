/*
 * Runs playlist load, expand, save and cancel requests as an IntentService, persisting each status
 * change to SharedPreferences and reporting results through local broadcasts. A load reads a
 * PlaylistStore file, checks its age and puts the playlist in a static field. An expand takes that
 * static playlist, appends tracks from string-array resources with a PlaylistExpander, replaces
 * the static field with the result and can save it. A save writes the static playlist to a file. A
 * cancel is caught in onStartCommand on the main thread, where it flags the service and cancels
 * whatever store or expander is in use.
 */
package com.ixlerel.dev333579.app652890;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.ixlerel.dev333579.app652890.Playlist.PlaylistExpander;
import com.ixlerel.dev333579.app652890.Playlist.PlaylistStore;
import com.ixlerel.dev333579.app652890.Playlist.PlaylistStore.StoreState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1585733593_b4a507b12b_PlaylistManager extends IntentService {
	
	/**
	 * Written on the worker thread and read by onDestroy on the main thread, hence volatile;
	 * setStatus mirrors every change to preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives each service instance and carries a playlist from a load to a later
	 * expand or save.
	 */
	private static Playlist lastPlaylist;
	
	private LocalBroadcastManager broadcasts;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and reach into the
	 * store or expander the worker thread is using.
	 */
	private volatile PlaylistStore store;
	private volatile PlaylistExpander expander;
	
	/**
	 * Only ever set to true in the shown code, so once a cancel arrives every later request on
	 * this instance reports cancellation.
	 */
	private volatile boolean cancelled;

	/**
	 * A max age of 0 turns off the staleness test in loadFromStore, which requires a positive
	 * limit, so the stored file is accepted however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionLoad(), null, context, Audioplayer_1585733593_b4a507b12b_PlaylistManager.class);
		intent.putExtra(getExtraFilename(), filename);
		intent.putExtra(getExtraMaxAgeMillisecs(), 0L);
		return intent;
	}
	
	/**
	 * Returns null when the store is cancelled, failed, stale, missing or unreadable. Cancelled
	 * and failed loads leave the status at LOADING. Example: limit 86400000 and a timestamp 25
	 * hours old gives age 90000000, so STALE. A timestamp in the future gives a negative age,
	 * which is also STALE. The time is taken before load() so load time is not counted.
	 */
	private Playlist loadFromStore(String filename, long maxAgeMillisecs) {
		Playlist result = null;
 		store = new PlaylistStore();
 		if (store != null) {
			try {
				long now = System.currentTimeMillis();
				store.load(this, filename);
				if (!store.isCancelled() && !store.hasFailed()) {
					long age = now - store.timestamp;
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						result = null;
					} else {
						// Load the playlist from store.
						result = store.read(this);
						
						setStatus(PlaylistStatus.FRESH);
	 		        	// Runs before the caller sends its loaded broadcast.
	 		        	AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException fex) {
	 		    setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException iex) {
				iex.printStackTrace();
	 		    setStatus(PlaylistStatus.ERROR_LOADING);
			}
 		}
		return result;
	}

	
	public Audioplayer_1585733593_b4a507b12b_PlaylistManager() {
		super("Audioplayer_1585733593_b4a507b12b_PlaylistManager");
	}

	
	/**
	 * Returns UNKNOWN when nothing has been stored. Reads the same preferences file that
	 * saveStatus writes, so any component can query the worker's last state.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
 		SharedPreferences file = wrapper.getSharedPreferences(getActionPrefix(), Context.MODE_PRIVATE);
		if (file != null && file.contains(getPrefStatus())) {
			status = PlaylistStatus.valueOf(file.getString(getPrefStatus(), status.name()));
		}
		return status;
	}

	
	/**
	 * Also used as the name of the SharedPreferences file holding the status.
	 */
	public static String getActionPrefix() {
		return "com.ixlerel.dev333579.app652890.Audioplayer_1585733593_b4a507b12b.PlaylistManager.";
	}

	public static String getActionLoad() {
		return getActionPrefix() + "action.LOAD";
	}

	public static String getActionExpand() {
		return getActionPrefix() + "action.EXPAND";
	}

	public static String getActionSave() {
		return getActionPrefix() + "action.SAVE";
	}

	public static String getActionCancel() {
		return getActionPrefix() + "action.CANCEL";
	}

	public static String getExtraPlaylistId() {
		return "com.ixlerel.dev333579.app652890.PlaylistManager.extra.PLAYLIST_ID";
	}

	public static String getExtraFilesResId() {
		return "com.ixlerel.dev333579.app652890.PlaylistManager.extra.FILES_RES_ID";
	}

	public static String getExtraTitlesResId() {
		return "com.ixlerel.dev333579.app652890.PlaylistManager.extra.TITLES_RES_ID";
	}

	public static String getExtraDescriptionsResId() {
		return "com.ixlerel.dev333579.app652890.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	}

	public static String getExtraTrackTypesResId() {
		return "com.ixlerel.dev333579.app652890.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	}

	public static String getExtraFilename() {
		return "com.ixlerel.dev333579.app652890.PlaylistManager.extra.FILENAME";
	}
	
	public static String getExtraMaxAgeMillisecs() {
		return "com.ixlerel.dev333579.app652890.PlaylistManager.extra.MAX_AGE_MILLISECS";
	}
	
	private static String getExtraSaveAfterExpanding() {
		return "com.ixlerel.dev333579.app652890.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	}

	private static String getPrefStatus() {
		return "STATUS";
	}
	
	/**
	 * Used when a load intent has no max-age extra: 24 × 60 × 60 × 1000 = 86400000 ms.
	 */
	private static int MAX_CACHE_AGE_MILLISECS = 86400000; // 1 day

	
	/**
	 * Kept apart from the command action prefix so broadcast actions never match the command
	 * actions.
	 */
	private static String getActionBrPrefix() {
		return "com.ixlerel.dev333579.app652890.Audioplayer_1585733593_b4a507b12b.PlaylistManager.broadcast.";
	}
	
	public static String getActionBrPlaylistLoaded() {
		return getActionBrPrefix() + "PLAYLIST_LOADED";
	}

	public static String getActionBrPlaylistNotLoaded() {
		return getActionBrPrefix() + "PLAYLIST_NOT_LOADED";
	}

	public static String getActionBrPlaylistSaved() {
		return getActionBrPrefix() + "PLAYLIST_SAVED";
	}
	
	private static String getActionBrError() {
		return getActionBrPrefix() + "ERROR";
	}

	private static String getActionBrPlaylistExpanded() {
		return getActionBrPrefix() + "PLAYLIST_EXPANDED";
	}

	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	static void setLastPlaylist(Playlist value) {
		lastPlaylist = value;
	}

	
	/**
	 * A null playlist, or a null or empty filename, reports ERROR_SAVING without touching a store.
	 * Otherwise the status goes SAVING, then SAVED with a saved broadcast, or ERROR_SAVING if an
	 * IOException occurs. The new store is kept in the field so cancellation code can reach it.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
	        setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			store = new PlaylistStore(playlist);
			if (store != null) {
				try {
					store.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException x) {
					x.printStackTrace();
			        setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	
	/**
	 * Updates both the field and the preferences entry, so readStatus callers see each step.
	 */
	private void setStatus(PlaylistStatus value) {
        status = value;
        saveStatus(getPrefStatus(), status);
	}

	
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(getActionBrPlaylistSaved());
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(getExtraFilename(), filename);
		broadcasts.sendBroadcast(intent);
	}


	/**
	 * commit() writes synchronously, which here blocks only the worker thread.
	 */
	private void saveStatus(String name, PlaylistStatus status) {
		SharedPreferences file = getSharedPreferences(getActionPrefix(), Context.MODE_PRIVATE);
		if (file != null) {
			SharedPreferences.Editor editor = file.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				editor.commit();
			}
		}
	}

	
	/**
	 * Carries the current status name so receivers can tell which stage failed. The filename and
	 * id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionBrError());
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(getExtraStatus(), status.name());
		if (filename != null) {
			intent.putExtra(getExtraFilename(), filename);
		}
		if (playlistId != null) {
			intent.putExtra(getExtraPlaylistId(), playlistId);
		}
		broadcasts.sendBroadcast(intent);			
	}
	
	
	private static String getExtraStatus() {
		return "com.ixlerel.dev333579.app652890.PlaylistManager.extra.STATUS";
	}

	
    @Override public void onCreate() {
        super.onCreate();
        // Every handler broadcasts through this instance, and the service lifecycle runs onCreate
        // before any intent is handled.
        broadcasts = LocalBroadcastManager.getInstance(this);
    }
    
    
    @Override public void onDestroy() {
    	// A store in use while the status is SAVING is left running. Loads and expansions are
    	// cancelled.
    	if (status != PlaylistStatus.SAVING && store != null && (store.isRunning() || store.isPending())) {
    		store.state = StoreState.CANCELLED;
    	}
    	if (expander != null && (expander.isRunning() || expander.isPending())) {
    		expander.cancel();
    	}
        super.onDestroy();
    }

    
    /**
     * Runs on the IntentService worker thread, one queued intent at a time.
     */
    @Override protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (getActionLoad().equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	
            	final String filename = intent.getStringExtra(getExtraFilename());
            	
            	// Defaults to one day when the extra is absent. createLoadIntent always sets 0.
            	long maxCacheAgeMillisecs = intent.getLongExtra(getExtraMaxAgeMillisecs(), MAX_CACHE_AGE_MILLISECS);
            	
            	if (filename == null || "".equals(filename)) {
    		        setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            	} else {
            		Playlist result = loadFromStore(filename, maxCacheAgeMillisecs);
    				// An expander cancelled during an earlier expand also marks this load as
    				// cancelled.
    				if (cancelled || ((store != null && store.isCancelled()) || (expander != null && expander.isCancelled()))) {
    					setStatus(PlaylistStatus.CANCELLED_LOADING);
            			broadcastError(filename, null);
    				} else {
            			if (result != null) {
        					if (result != null) {
        		            	Intent brIntent = new Intent();
        						brIntent.setAction(getActionBrPlaylistLoaded());
        		            	brIntent.addCategory(Intent.CATEGORY_DEFAULT);
        		            	// Set before broadcasting so receivers can fetch the playlist with
        		            	// getLastPlaylist.
        		            	setLastPlaylist(result);
        		            	brIntent.putExtra(getExtraFilename(), filename);
        		            	brIntent.putExtra(getExtraPlaylistId(), result.id);
        		    			broadcasts.sendBroadcast(brIntent);
        		    		}
            			} else {
            				// The status sent here is STALE, NOT_FOUND or ERROR_LOADING. It stays
            				// LOADING when the store failed or was cancelled without an exception.
            				Intent brIntent = new Intent();
            	            brIntent.setAction(getActionBrPlaylistNotLoaded());
            	            brIntent.addCategory(Intent.CATEGORY_DEFAULT);
            	            brIntent.putExtra(getExtraStatus(), status.name());
            	            brIntent.putExtra(getExtraFilename(), filename);
            	            broadcasts.sendBroadcast(brIntent);
            			}
            		}
            	}
            } else if (getActionExpand().equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	// Needs an earlier load or expand to have filled the static playlist.
            	final Playlist source = getLastPlaylist();
            	
            	Playlist result = null;
            	
            	if (source == null) {
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
            	} else {
                	String playlistId = source.id;
	            	// All four ids must name string arrays, since each is passed to
	            	// getStringArray. A missing extra yields 0.
	            	int filesResId = intent.getIntExtra(getExtraFilesResId(), 0);
	            	int titlesResId = intent.getIntExtra(getExtraTitlesResId(), 0);
	            	int descriptionsResId = intent.getIntExtra(getExtraDescriptionsResId(), 0);
	            	int trackTypesResId = intent.getIntExtra(getExtraTrackTypesResId(), 0);
	        		String filename = intent.getStringExtra(getExtraFilename());
	        		// Only an empty string turns the save off. A null filename with the flag set
	        		// reaches savePlaylist, which reports ERROR_SAVING.
	        		boolean saveAfterExpanding = !"".equals(filename)
	        				&& intent.getBooleanExtra(getExtraSaveAfterExpanding(), false);
    				if (cancelled) {
    					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    					broadcastError(null, source.id);
    					return;
    				} else if (source != null) {
	            		Resources res = getResources(); 
	            		if (res != null) {
	                		expander = new PlaylistExpander(source.id, source.title);
	                		if (expander != null) {
		        				String[] files = res.getStringArray(filesResId);
		        				String[] titles = res.getStringArray(titlesResId);
		        				String[] descriptions = res.getStringArray(descriptionsResId);
		        				String[] trackTypes = res.getStringArray(trackTypesResId);
		        	    		expander.description = source.description;
		            			expander.repeatMode = source.repeatMode;
		            			expander.artwork = source.artwork;
		        				expander.shuffleMode = source.shuffleMode;
		        				// The four arrays go to addTracks together, and the source's
		        				// description, modes and artwork are copied onto the built
		        				// playlist.
		        				result = expander.addTracks(files, titles, descriptions, trackTypes).build();
	                		}
	            		}
	           		}
    				if (expander != null && expander.isCancelled()) {
    					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, playlistId);
    				} else if (result != null) {
        				setStatus(PlaylistStatus.EXPANDED);
	        			// AudioService receives the source playlist, while the broadcast and the
	        			// static field get the expanded result.
	        			AudioService.onPlaylistExpanded(source);
		            	if (result != null) {
		            		Intent brIntent = new Intent();
		            		brIntent.setAction(getActionBrPlaylistExpanded());
		            		brIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            		setLastPlaylist(result);
		            		brIntent.putExtra(getExtraPlaylistId(), result.id);
		        			broadcasts.sendBroadcast(brIntent);
		        		}
	            		// Runs after the expanded broadcast, so receivers see EXPANDED before any
	            		// saved or error broadcast from the save.
	            		if (saveAfterExpanding) {
	            			savePlaylist(result, filename);
	            		}
            		} else {
        				setStatus(PlaylistStatus.ERROR_EXPANDING);
            			broadcastError(null, playlistId);
            		}
            	}
        	} else if (getActionSave().equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	// Saves the static playlist. If it is null, savePlaylist reports ERROR_SAVING.
            	Playlist source = getLastPlaylist();
        		final String filename = intent.getStringExtra(getExtraFilename());            	
        		savePlaylist(source, filename);
            } else if (getActionCancel().equals(action)) {
            	// cancelling is handled in onStartCommand
            }
        }
    }

	
    /**
     * Runs on the main thread as soon as the intent arrives, so a cancel takes effect while the
     * worker is still busy with an earlier intent. The cancel intent is still queued through
     * super, but onHandleIntent does nothing with it.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null && getActionCancel().equals(intent.getAction())) {
        	cancelled = true;
        	if (store != null) {
        		store.state = StoreState.CANCELLED;
        	}
        	if (expander != null) {
        		expander.cancel();
        	}
        	stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    
	/**
	 * Counts EXPANDING as loading. Reads the persisted value, so it reports the last written
	 * status even after the service has stopped.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus ps = readStatus(context);
		return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
	}

	
	/**
	 * Reads the persisted status, so a save or expansion that never reached a final status still
	 * reads as in progress.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus ps = readStatus(context);
		return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

}
