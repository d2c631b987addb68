/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one action
 * intent at a time. Each action records its progress with setStatus, which writes to
 * SharedPreferences so that the static readStatus, isLoading, isExpanding and isSaving can report
 * it without a service instance. Results go out as local broadcasts. The static currentPlaylist
 * links the actions: a load or an expansion stores it, and expansion and save read it, so they
 * need a prior load or a setCurrentPlaylist call. A cancel intent is caught in onStartCommand on
 * the main thread, which flags the loader and expander that the worker thread is using.
 */
package com.mivorio.dev897117.app1027671;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio588486_PlaylistManager extends IntentService {

	/**
	 * Each action and broadcast name is the prefix plus a suffix, for example
	 * "com.mivorio.dev897117.app1027671.Audio588486.PlaylistManager.broadcast.ERROR".
	 */
	private static final String BROADCAST_PLAYLIST_LOADED =	getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =	getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED =	getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =	getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR =	getActionPrefix() + "broadcast.ERROR";

	private static final String ACTION_LOAD =	getActionPrefix() + "action.LOAD";
	private static final String ACTION_SAVE =	getActionPrefix() + "action.SAVE";
	private static final String ACTION_EXPAND =	getActionPrefix() + "action.EXPAND";
	private static final String ACTION_CANCEL =	getActionPrefix() + "action.CANCEL";
    
	/**
	 * Extra keys use a prefix without the "Audio588486" segment, so they differ from the action
	 * and broadcast names built by getActionPrefix.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILENAME = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.PLAYLIST_ID";	// For broadcasts only
	private static final String EXTRA_STATUS = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.STATUS";			// For broadcasts only
	
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;	// 24 hours
	
	private static final String PREF_NAME = "com.mivorio.dev897117.app1027671.Audio588486.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
    /**
     * Static, so it outlives each service instance between intents and is shared with the static
     * accessors and with every instance.
     */
    private static Playlist currentPlaylist;
    
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Volatile because onStartCommand and onDestroy replace or flag these from the main thread
     * while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader fileLoader;
    private volatile Playlist.PlaylistExpander builder;
    
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Only ever set to true, never reset, so after a cancel every later load or expansion handled
     * by this instance reports a cancellation.
     */
    private volatile boolean cancelled;

    public Audio588486_PlaylistManager() {
        super("Audio588486_PlaylistManager");
    }

    static Intent createLoadIntent(Context c, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, c, Audio588486_PlaylistManager.class);
	    intent.putExtra(EXTRA_FILENAME, filename);
	    // Zero disables the age check in loadPlaylist, so a playlist started through this intent
	    // loads however old it is.
	    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	    return intent;
    }
    
    // Should not be called on main thread.
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		fileLoader = new Playlist.PlaylistLoader();
		if (fileLoader != null) {
			try {
				// The time is taken before open, so time spent opening the file does not add to
				// the playlist's age.
				long currentTimeMillis = System.currentTimeMillis();
				fileLoader.open(this, filename);
				if (!fileLoader.isCancelled() && !fileLoader.isFailed()) {
					long playlistAge = currentTimeMillis - fileLoader.timestamp;
					// With the 24-hour default (86,400,000 ms), a timestamp 30 minutes old gives
					// an age of 1,800,000, which is fresh. A timestamp later than now gives a
					// negative age, which is stale unless maxAgeMillis is zero or less.
					if (maxAgeMillis <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillis)) {
						result = fileLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent stores the playlist and
						// broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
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
     * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
     * if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = c.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
    	return result;
    }
    
	/**
	 * Static, because the static final name constants call it during class initialisation.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev897117.app1027671.Audio588486." + "PlaylistManager" + ".";
	}
	
	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}
	
	/**
	 * A null playlist or an empty filename is reported as ERROR_SAVING with an error broadcast and
	 * no write. Otherwise it ends with SAVED and a saved broadcast, or with ERROR_SAVING and an
	 * error broadcast on IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || filename.equals("")) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
        setStatus(PlaylistStatus.SAVING);
		fileLoader = new Playlist.PlaylistLoader(playlist);
		if (fileLoader == null) {
			return;
		}
		try {
			fileLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Keeps the field and the preference in step. Error broadcasts read the field, and other
	 * components read the preference.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		saveStatusPref(PREF_STATUS, status);
	}
	
	private void broadcastPlaylistSaved(String savedFilename) {
    	Intent intent = new Intent();
	    intent.setAction(BROADCAST_PLAYLIST_SAVED);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(EXTRA_FILENAME, savedFilename);
        // Broadcasts the Intent to receivers in this app.
	    broadcastManager.sendBroadcast(intent);
	}
	
	private void saveStatusPref(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(key, value.name());
				// commit writes synchronously on the worker thread, so a readStatus that follows
				// sees the new value.
				edit.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
    	Intent intent = new Intent();
	    intent.setAction(BROADCAST_ERROR);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    // Sends the status current at call time, so every caller sets the matching failure status
	    // before calling.
	    intent.putExtra(EXTRA_STATUS, status.name());
	    if (filename != null) {
		    intent.putExtra(EXTRA_FILENAME, filename);
	    }
	    if (playlistId != null) {
		    intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	    }
        // Broadcasts the Intent to receivers in this app.
	    broadcastManager.sendBroadcast(intent);
	}
	
    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

    static boolean isExpanding(ContextWrapper c) {
    	PlaylistStatus status = Audio588486_PlaylistManager.readStatus(c);
    	return status == PlaylistStatus.EXPANDING;
	}

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, because an expansion may
     * end with a save.
     */
    static boolean isLoading(ContextWrapper c) {
    	PlaylistStatus status = Audio588486_PlaylistManager.readStatus(c);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
    
    static boolean isSaving(ContextWrapper c) {
    	PlaylistStatus status = Audio588486_PlaylistManager.readStatus(c);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
        // Set before any intent is handled, since onHandleIntent and the broadcast helpers use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
    @Override
    public void onDestroy() {
    	// A loader that is saving is left running so that the file write can finish. A load in
    	// progress is flagged cancelled.
    	if (status != PlaylistStatus.SAVING && fileLoader != null && (fileLoader.isPending() || fileLoader.isRunning())) {
    		fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if (builder != null && (builder.isPending() || builder.isRunning())) {
    		builder.cancel();
    	}
		super.onDestroy();
    }
    
	@Override
    protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
          	setStatus(PlaylistStatus.LOADING);
        	final String filename = intent.getStringExtra(EXTRA_FILENAME);
        	// The 24-hour default applies only when the intent carries no max-age extra.
        	final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			if (filename == null || filename.equals("")) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// Any of three cancel sources counts: the service flag, the loader's state or the
			// expander's state. A cancelled load gives CANCELLED_LOADING, not the NOT_LOADED
			// broadcast.
			if (!cancelled && (fileLoader == null || !fileLoader.isCancelled()) && (builder == null || !builder.isCancelled())) {
				if (playlist != null) {
			    	Intent broadcast = new Intent();
				    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
				    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				    setCurrentPlaylist(playlist);
				    broadcast.putExtra(EXTRA_FILENAME, filename);
				    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                // Broadcasts the Intent to receivers in this app.
				    broadcastManager.sendBroadcast(broadcast);
				} else {
			    	Intent broadcast = new Intent();
				    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				    broadcast.putExtra(EXTRA_STATUS, status.name());
				    broadcast.putExtra(EXTRA_FILENAME, filename);
	                // Broadcasts the Intent to receivers in this app.
				    broadcastManager.sendBroadcast(broadcast);
				}
			} else {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
        } else if (ACTION_EXPAND.equals(action)) {
          	setStatus(PlaylistStatus.EXPANDING);
			Playlist loadedPlaylist = getCurrentPlaylist();
			if (loadedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = loadedPlaylist.id;
          	boolean saveAfterExpanding = false;
        	// A missing id reads as 0, which names no resource, so getStringArray throws
        	// Resources.NotFoundException. All four ids must be supplied.
        	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        	String filename = intent.getStringExtra(EXTRA_FILENAME);
        	// A null filename passes this test; savePlaylist then reports ERROR_SAVING.
        	if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
        		saveAfterExpanding = true;
        	}
        	Playlist playlist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, loadedPlaylist.id);
				return;
			} else {
				if (loadedPlaylist != null) {
					Resources r = getResources();
					if (r != null) {
						builder = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
						if (builder != null) {
							String[] filesArray = r.getStringArray(filesResId);
							String[] titlesArray = r.getStringArray(titlesResId);
							String[] descriptionsArray = r.getStringArray(descriptionsResId);
							String[] trackTypesArray = r.getStringArray(trackTypesResId);
							builder.description = loadedPlaylist.description;
							builder.imageUrl = loadedPlaylist.imageUrl;
							builder.author = loadedPlaylist.author;
							builder.websiteUrl = loadedPlaylist.websiteUrl;
							playlist = builder.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
						}
					}
				}
			}
			// A cancel that reaches the expander while it runs wins over any playlist it produced.
			if (builder != null && builder.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// The expanded playlist replaces currentPlaylist before the broadcast. A save
				// requested after expansion runs last, so the final status is SAVED or
				// ERROR_SAVING.
				AudioService.onPlaylistExpanded(playlist);
				if (playlist != null) {
			    	Intent broadcast = new Intent();
				    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
				    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				    setCurrentPlaylist(playlist);
				    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                // Broadcasts the Intent to receivers in this app.
				    broadcastManager.sendBroadcast(broadcast);
				}
				if (saveAfterExpanding) {
					savePlaylist(playlist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
        } else if (ACTION_SAVE.equals(action)) {
          	// With no current playlist, savePlaylist changes this to ERROR_SAVING at once.
          	setStatus(PlaylistStatus.SAVING);
        	savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
        	// Cancellation is handled in onStartCommand.
        }
    }
    
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	// onStartCommand runs on the main thread before the intent is queued, so a cancel affects
    	// the work in progress rather than waiting behind it.
    	if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
        	cancelled = true;
    		if (fileLoader != null) {
        		fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    		if (builder != null) {
    			builder.cancel();
    		}
    		// stopSelf leads to onDestroy, which cancels any loader or expander that is still
    		// pending or running.
    		stopSelf();
    	}
		// The superclass still queues the cancel intent; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
    
}
