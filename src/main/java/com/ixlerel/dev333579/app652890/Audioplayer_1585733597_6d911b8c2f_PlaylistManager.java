/*
 * Runs playlist work (load, save, expand) one intent at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step goes through setStatus, which keeps
 * the in-memory status and a SharedPreferences copy in step, so the static isLoading, isSaving and
 * isExpanding can check progress from any component. The static sharedPlaylist holds the result of
 * the last successful load or expand, and it is the input for SAVE and EXPAND, so one of those or
 * setSharedPlaylist must run before them. CANCEL is handled in onStartCommand on the main thread,
 * which marks the volatile flag and the current store or expander while the worker may still be
 * busy.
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

/**
 * IntentService that loads, expands and saves playlists in the background.
 */
public class Audioplayer_1585733597_6d911b8c2f_PlaylistManager extends IntentService {
	
	/**
	 * Last value passed to setStatus; broadcastError and the not-loaded broadcast send its name,
	 * so it must be set before they run.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread in onStartCommand and read by the worker thread. Once true it stays
	 * true for this service instance, so any later LOAD or EXPAND it handles ends as cancelled.
	 */
	private volatile boolean cancelled;
	
    private static final String TAG = Audioplayer_1585733597_6d911b8c2f_PlaylistManager.class.getSimpleName();

    // Actions for intents we receive.
    private static final String ACTION_LOAD = "com.ixlerel.dev333579.app652890.Audioplayer_1585733597_6d911b8c2f.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.ixlerel.dev333579.app652890.Audioplayer_1585733597_6d911b8c2f.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.ixlerel.dev333579.app652890.Audioplayer_1585733597_6d911b8c2f.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.ixlerel.dev333579.app652890.Audioplayer_1585733597_6d911b8c2f.PlaylistManager.action.CANCEL";

    // Possible actions for intents we send when finished.
    private static final String BROADCAST_PLAYLIST_LOADED = "com.ixlerel.dev333579.app652890.Audioplayer_1585733597_6d911b8c2f.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlerel.dev333579.app652890.Audioplayer_1585733597_6d911b8c2f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.ixlerel.dev333579.app652890.Audioplayer_1585733597_6d911b8c2f.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlerel.dev333579.app652890.Audioplayer_1585733597_6d911b8c2f.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "com.ixlerel.dev333579.app652890.Audioplayer_1585733597_6d911b8c2f.PlaylistManager.broadcast.ERROR";

    // Parameters. These will be set via intent.
    private static final String EXTRA_FILENAME = "com.ixlerel.dev333579.app652890.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.ixlerel.dev333579.app652890.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev333579.app652890.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev333579.app652890.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev333579.app652890.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev333579.app652890.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev333579.app652890.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev333579.app652890.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // A value of 0 disables the cache age check.
    private static final long	MAX_AGE_MILLISECS 								  = 0;
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev333579.app652890.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * The store and expander currently in use, replaced on each load, save or expand; volatile so
     * onStartCommand and onDestroy on the main thread can mark them cancelled mid-task.
     */
    private volatile Playlist.PlaylistStore loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Removing "action.LOAD" from ACTION_LOAD leaves the text up to and including
     * "PlaylistManager.", the shared start of all four action strings.
     */
    public static String getActionPrefix() {
        return ACTION_LOAD.replace("action.LOAD", "");
    }

    private LocalBroadcastManager broadcastManager;
        
    // Playlist shared between the UI thread and the worker thread.
    private static Playlist sharedPlaylist;

    public Audioplayer_1585733597_6d911b8c2f_PlaylistManager() {
        super(TAG);
    }

    // Read our (persistent) status.
    private static final String STATUS = "STATUS";
    /**
     * Cuts the prefix at its last dot, so the trailing "." is dropped and the name ends in
     * "PlaylistManager".
     */
    private static final String PREFS_NAME = getActionPrefix().substring(0, getActionPrefix().lastIndexOf("."));

    /**
     * Gives UNKNOWN when no status has been written yet; valueOf throws IllegalArgumentException
     * if the stored text is not a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = null;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(STATUS)) {
			status = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		} else {
			status = PlaylistStatus.UNKNOWN;
		}
		return status;
	}
    
    /**
     * Reads the persisted copy, so this works from other components whether or not the service is
     * running; EXPANDING counts as loading here and as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING)
			|| (status == PlaylistStatus.EXPANDING)
			);
	}
    
    static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING)
			|| (status == PlaylistStatus.EXPANDING)
			);
	}
    
    static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
    
    /**
     * Get a LOAD intent for the given file. The cache age check is disabled.
     * 
     * @param context The current context.
     * @param filename The file to load.
     * @return The intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent for this service; the zero max age turns off the cache check in
        // loadPlaylist, whereas an intent without the extra would get a one-day limit.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1585733597_6d911b8c2f_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);
        return intent;
    }

    /**
     * Supplies the playlist that later SAVE and EXPAND intents act on.
     */
    static void setSharedPlaylist(Playlist playlist) {
    	sharedPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, and onCreate runs before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override @SuppressWarnings("NullableProblems")
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // status update
            setStatus(PlaylistStatus.LOADING);

            // try load
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day when the extra is absent; createLoadIntent always sends 0.
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

            // With a null filename the error broadcast carries no filename extra, only the
            // ERROR_LOADING status.
            if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
	        }
            
            // Returns null on every failure, having already set STALE, NOT_FOUND or ERROR_LOADING;
            // on success it has set FRESH and told AudioService.
            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            
            // broadcast if loading cancelled
            if (cancelled
            		|| (loader != null && loader.isCancelled())
            		|| (expander != null && expander.isCancelled())
            		) {
				// Reached even when a playlist was loaded: it is then dropped without becoming
				// sharedPlaylist, and FRESH is overwritten. An expander left cancelled by an
				// earlier EXPAND also lands here.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);				
				return;
			}
            
            // broadcast appropriate response
            if (playlist != null) {
                if (playlist != null) {
                    Intent loaded = new Intent();
                    loaded.setAction(BROADCAST_PLAYLIST_LOADED);
                    loaded.addCategory(Intent.CATEGORY_DEFAULT);

                    // Cache the playlist so other parts can read it via getSharedPlaylist().
                    sharedPlaylist = playlist;

                    loaded.putExtra(EXTRA_FILENAME, filename);
                    // Only the id travels in the intent; receivers get the playlist itself from
                    // getSharedPlaylist, which is set just before the broadcast so they see the
                    // new one.
                    loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(loaded);
                }
            } else {
                Intent notloaded = new Intent();
                notloaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                notloaded.addCategory(Intent.CATEGORY_DEFAULT);
                // Tells receivers why: STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when
                // the store reports failure without throwing and is not cancelled.
                notloaded.putExtra(EXTRA_STATUS, status.name());

                notloaded.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(notloaded);
            }
        } else if (ACTION_SAVE.equals(action)) {
        	setStatus(PlaylistStatus.SAVING);

        	// Saves the shared playlist, not data from the intent; savePlaylist handles a null
        	// playlist or filename.
        	savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_EXPAND.equals(action)) {
        	setStatus(PlaylistStatus.EXPANDING);

        	// Builds a new playlist from the shared one plus four parallel string-array resources
        	// named in the intent.
        	final Playlist oldPlaylist = Audioplayer_1585733597_6d911b8c2f_PlaylistManager.getSharedPlaylist();

        	if (oldPlaylist == null) {
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastError(null, null);
        		return;
        	}

        	final String old_playlist_id = oldPlaylist.id;
        	
        	// All four ids must be sent: 0 is no valid resource, and getStringArray then throws
        	// Resources.NotFoundException.
        	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        	String filename = intent.getStringExtra(EXTRA_FILENAME);
        	// Only an empty filename forces false here; a null one passes, and savePlaylist later
        	// rejects it with ERROR_SAVING.
        	boolean saveAfterExpand = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

        	Playlist new_playlist = null;
        	
        	if (cancelled) {
        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		broadcastError(null, old_playlist_id);				
        		return;
			} else if (oldPlaylist != null) {
				// get resources
		    	Resources res = getResources();
		    	if (res != null) {
		    		// init expander
		    		expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
					if (expander != null) {
						String[] fileNames = res.getStringArray(filesResId);
	    	    		String[] trackTitles = res.getStringArray(titlesResId);
	    	    		String[] descriptions = res.getStringArray(descriptionsResId);
	    	    		String[] trackTypes = res.getStringArray(trackTypesResId);
	    	    		
	    	    		expander.description = oldPlaylist.description;
	    	    		expander.repeatMode = oldPlaylist.repeatMode;
	    	    		expander.artwork = oldPlaylist.artwork;
	    	    		expander.shuffleMode = oldPlaylist.shuffleMode;
	    	    		
	    	    		new_playlist = expander.addTracks(fileNames, trackTitles, descriptions, trackTypes).build();
					}
		    	}
			}
        	
        	// broadcast if expanding cancelled
			if ((expander != null && expander.isCancelled())
				) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, old_playlist_id);
				return;
			}
        	
        	if (new_playlist != null) {
				// AudioService gets the old playlist, before sharedPlaylist is replaced below.
				setStatus(PlaylistStatus.EXPANDED);
				
				AudioService.onPlaylistExpanded(oldPlaylist);
            	
            	// set new playlist
        		if (new_playlist != null) {
                    Intent broadcast_intent = new Intent();
                    broadcast_intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Cache the playlist so other parts can read it via getSharedPlaylist().
                    sharedPlaylist = new_playlist;

                    broadcast_intent.putExtra(EXTRA_PLAYLIST_ID, new_playlist.id);
                    broadcastManager.sendBroadcast(broadcast_intent);
                }
			} else {
        		// The error broadcast carries the old playlist id so receivers know which expand
        		// failed.
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, old_playlist_id);
        		return;
        	}
            
            // Status then moves on from EXPANDED to SAVING and then SAVED or ERROR_SAVING, and a
            // SAVED broadcast follows the EXPANDED one.
            if (saveAfterExpand) {
            	savePlaylist(new_playlist, filename);
            }
        } else if (ACTION_CANCEL.equals(action)) {
	        // Cancelling is handled in onStartCommand.
        }
    }
    
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	// Runs on the main thread as each intent arrives, so CANCEL acts while another intent is
    	// still being worked on. The CANCEL intent is still passed to super and queued, and
    	// onHandleIntent then does nothing with it.
    	if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
    		cancelled = true;

     	   	if (loader != null) {
     		   	// The store is cancelled by setting its state directly, the expander through
     		   	// cancel().
     		   	loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
     		}

    		if (expander != null) {
        		expander.cancel();
        	}
    		
            stopSelf();
    	}
    	return super.onStartCommand(intent, flags, startId);
    }

    @Override
	public void onDestroy() {
    	// A save in progress is left to finish; only loads and expands are cancelled when the
    	// service is torn down.
    	if (status != PlaylistStatus.SAVING) {
    		if (loader != null && (loader.isPending() || loader.isRunning())) {
    			loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
    		}
    	}
    	if (expander != null && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
		super.onDestroy();
	}
    
    /**
     * commit writes synchronously, so readStatus elsewhere sees the new value as soon as this
     * returns.
     */
    private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(STATUS, status);
	}
    
	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
        // Each rejected case sets ERROR_SAVING and sends an error broadcast, with the filename
        // only when it is non-null.
        if (playlist == null || filename == null || "".equals(filename)) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
        	return;
        }

        setStatus(PlaylistStatus.SAVING);
		   
	    // Replaces any store from an earlier load, so a later cancel or onDestroy targets this
	    // save.
	    loader = new Playlist.PlaylistStore(playlist);

	    if (loader != null) {
	        try {
	    	    loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
	            broadcastPlaylistSaved(filename);
	        } catch (IOException ioe) {
	    	    // Only IOException is caught; other exceptions from save propagate out of
	    	    // onHandleIntent.
	    	    ioe.printStackTrace();
	            setStatus(PlaylistStatus.ERROR_SAVING);
	        	broadcastError(filename, null);
	        }
	    } else {
	        return;
	    }
	}

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistStore();

        if (loader != null) {
            try {
                // Taken before load so the cache age is measured from when loading began.
                long load_start = System.currentTimeMillis();
            	
            	loader.load(this, filename);
		        
		        if (!loader.isCancelled() && !loader.hasFailed()) {
		        	// check caching
		        	long cacheAge = load_start - loader.timestamp;
		        	if (maxAgeMillisecs > 0 && (cacheAge < 0 || cacheAge > maxAgeMillisecs)) {
		        		// the data is older than allowed
		        		setStatus(PlaylistStatus.STALE);
		                return null;
		        	}
		        	
	        		// The playlist is read only after the age check passes.
	        		playlist = loader.read(this);
		            
	                setStatus(PlaylistStatus.FRESH);
		            
		            // tell service
		            AudioService.onPlaylistLoaded(playlist);
		        }
            } catch (FileNotFoundException e) {
            	// Must stay before the IOException catch, as FileNotFoundException is a subclass
            	// of it.
            	setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent saved = new Intent();
        saved.setAction(BROADCAST_PLAYLIST_SAVED);
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        saved.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(saved);
    }
    
    /**
     * Sends the current status, so callers set the error or cancelled status first; filename and
     * id are added only when non-null.
     */
    private void broadcastError(String filename, String playlist_id) {
        Intent error = new Intent();
        error.setAction(BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	error.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlist_id != null) {
        	error.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }
        broadcastManager.sendBroadcast(error);
    }
}
