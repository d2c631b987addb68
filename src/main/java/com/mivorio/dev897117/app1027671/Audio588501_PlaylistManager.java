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

/**
 * This class performs background loading, expanding and saving of playlists.
 * The calling (UI) component starts this service and listens for results using a broadcast receiver.
 */
public class Audio588501_PlaylistManager extends IntentService {

	// Name of the playlist file loaded or to save
	public static final String EXTRA_FILENAME = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Carries a PlaylistStatus constant name taken from status.name(), so receivers can turn it
	 * back into the enum with PlaylistStatus.valueOf.
	 */
	public static final String EXTRA_STATUS = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.STATUS";
	// When loading, the maximum age of the underlying serialized data
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.MAX_AGE_MILLISECS";
	// When expanding, string array resource ids for the playlist
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	// When expanding, have the service save the expanded playlist
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Every action and broadcast name starts with the string returned by getActionPrefix(), so
	 * keep the two in step if either changes. The extra names use a different prefix.
	 */
	public static final String ACTION_LOAD = "com.mivorio.dev897117.app1027671.Audio588501.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev897117.app1027671.Audio588501.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev897117.app1027671.Audio588501.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev897117.app1027671.Audio588501.PlaylistManager.action.CANCEL";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev897117.app1027671.Audio588501.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev897117.app1027671.Audio588501.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev897117.app1027671.Audio588501.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev897117.app1027671.Audio588501.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev897117.app1027671.Audio588501.PlaylistManager.broadcast.ERROR";

    /**
     * Key in the PREF_NAME preferences that holds the last status as its enum name.
     */
    private static final String PREF_STATUS = "STATUS";
    
	/**
	 * These fields are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced on every load and save, so cancel and onDestroy reach only the latest operation.
	 */
	private volatile Playlist.PlaylistLoader storage;
	// There should only be one expander
	private volatile Playlist.PlaylistExpander expander;
	
	// Status data shared with the activities that listen for broadcasts
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// Loaded playlist shared with the activities that listen for broadcasts
	private static Playlist loadedPlaylist;
	
	// Broadcast messages to UI components
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * readStatus and saveStatus must both use this file name, or other components will not see the
	 * status this service writes.
	 */
	private static final String PREF_NAME = "com.mivorio.dev897117.app1027671.Audio588501.PlaylistManager";

	public Audio588501_PlaylistManager() {
		super("Audio588501_PlaylistManager");
	}

	/**
	 * Use this method to create a intent that loads the passed playlist file
	 * @param context Context to use with the intent
	 * @param playlistFile Playlist filename to load (does not require a full path)
	 */
	static Intent createLoadIntent(Context context, String playlistFile) {
		// Create the load intent
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio588501_PlaylistManager.class);
		// Put the filename as an extra
		loadIntent.putExtra(EXTRA_FILENAME, playlistFile);
		// Set max age to 0 to force loading from the file
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * Returns null on failure, cancellation or stale data. If open is cancelled or fails, the
	 * status is left as the caller set it, normally LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlistLoaded = null;
		
		// Create the loader based on the source
		storage = new Playlist.PlaylistLoader();
		if(null == storage) {
			return playlistLoaded;
		}
		
		try {
			// The time is read before open, so time spent opening does not add to the computed
			// age.
			long now = System.currentTimeMillis();
			storage.open(this, filename);
			if(storage.isCancelled() || storage.isFailed()) {
				// Cancelled or failed, nothing to load
				return playlistLoaded;
			}
			
			// A max age of 0 or less turns off the staleness check below.
			long ageMillisecs = now - storage.timestamp; 
			// If the age of the file exceeds the passed max age, warn the UI
			if(maxAgeMillisecs > 0L) {
				// A timestamp in the future, giving a negative age, also counts as stale. Example:
				// with a max age of 86400000 and a file written 25 hours ago, the age is 90000000,
				// so the status is STALE.
				if(ageMillisecs < 0L || ageMillisecs > maxAgeMillisecs) {
					// File is considered stale 
		    		setStatus(PlaylistStatus.STALE);
		    		return playlistLoaded;
				}
			}
			
			// BLOCKING LOAD!
			playlistLoaded = storage.readPlaylist(this);
			setStatus(PlaylistStatus.FRESH);

            // Let the service know we loaded a new playlist
			AudioService.onPlaylistLoaded(playlistLoaded);
		}
		catch(FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so this catch must stay before
			// the IOException one.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch(IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlistLoaded;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. A stored name that is not a
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus psResult = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPrefs = cw.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if(null != sharedPrefs) {
            if(sharedPrefs.contains(PREF_STATUS))
                psResult = PlaylistStatus.valueOf(sharedPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return psResult;
    }

	public static String getActionPrefix() {
	    return "com.mivorio.dev897117.app1027671.Audio588501.PlaylistManager.";
    }

	/**
	 * Replaces the playlist that later EXPAND and SAVE requests work on. The field is static, so
	 * it outlives this service instance.
	 */
	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Audio588501_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}
	
    /**
     * A null playlist, or a null or empty filename, reports ERROR_SAVING and never reaches
     * storage.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
		if(null == playlistToSave || null == filename || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// SAVING is set before the save starts so that onDestroy leaves the running save alone.
		setStatus(PlaylistStatus.SAVING);
		
		storage = new Playlist.PlaylistLoader(playlistToSave);
        if(null == storage) {
            return;
        }

        try {
        	// BLOCKING SAVE!!! 
            storage.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

	/**
	 * Each change is also persisted, so readStatus, isLoading and isSaving see it from other
	 * components even when no service instance is running.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(PREF_STATUS, newStatus);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent savedIntent = new Intent();
		savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(Audio588501_PlaylistManager.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(savedIntent);
	}

	private void saveStatus(String key, PlaylistStatus newStatus) {
		SharedPreferences sharedPrefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		if(null == sharedPrefs)
		    return;
        SharedPreferences.Editor editor = sharedPrefs.edit();
        if(null != editor) {
		    editor.putString(key, newStatus.name());
            // commit writes before it returns, so a readStatus call right after this sees the new
            // value.
            editor.commit();
        }
	}

	/**
	 * The current status name is always attached. The filename and playlist id are attached only
	 * when they are non-null.
	 */
	private void broadcastError(String filename, String lastLoadedPlaylistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(Audio588501_PlaylistManager.EXTRA_STATUS, status.name());
		if(null != filename)
			errorIntent.putExtra(Audio588501_PlaylistManager.EXTRA_FILENAME, filename);
		if(null != lastLoadedPlaylistId)
			errorIntent.putExtra(Audio588501_PlaylistManager.EXTRA_PLAYLIST_ID, lastLoadedPlaylistId);
		broadcastManager.sendBroadcast(errorIntent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Reads the persisted status rather than the field, so it can be called from outside the
	 * service.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return  status == PlaylistStatus.EXPANDING;
			
	}

	/**
	 * Convenience method that indicates loading or expanding
	 */
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return  status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Convenience method that indicates expanding or saving.
	 */
	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return  status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish
		if(status != PlaylistStatus.SAVING) {
			if(null != storage) {
				if(storage.isRunning() || storage.isPending()) {
					// Cancel the storage operation if we are running
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if(null != expander) {
			if(expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Handles load, expand and save requests on the worker thread.
	 *
	 * @param intent The value passed to {@link
	 *               android.content.Context#startService(android.content.Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService runs requests one at a time on a single worker thread, in the order they
		// arrive.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before the filename is checked, so an invalid filename
				// moves the status straight to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String playlistFile = intent.getStringExtra(EXTRA_FILENAME);

				// When the extra is missing, the default is 86400000 ms, which is 24 × 60 × 60 ×
				// 1000, or one day. createLoadIntent always passes 0.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				if(null == playlistFile || "".equals(playlistFile)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFile, null);
					return;
				}
				// BLOCKING LOAD!
				Playlist localPlaylist = loadPlaylist(playlistFile, maxAgeMillisecs);
				// Someone could have called cancel while we were loading
				if(cancelled || (null != storage && storage.isCancelled()) || (null != expander && expander.isCancelled())) {
					// This is checked after the blocking load returns, so a playlist read before a
					// cancel is thrown away and not published.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFile, null);
					return;
				}
				// Success?
				if(null != localPlaylist) {
					if(null != localPlaylist) {
						// Broadcast success
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// loadedPlaylist is set before the broadcast, so receivers that call
						// getLoadedPlaylist get the new playlist.
						loadedPlaylist = localPlaylist;
						loadedIntent.putExtra(Audio588501_PlaylistManager.EXTRA_FILENAME, playlistFile);
						loadedIntent.putExtra(Audio588501_PlaylistManager.EXTRA_PLAYLIST_ID, localPlaylist.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
					return;
				}
				// Couldn't load a playlist, check the status
				Intent notLoadedIntent = new Intent();
				notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status here is whatever loading left behind: STALE, NOT_FOUND,
				// ERROR_LOADING, or still LOADING if open failed or was cancelled.
				notLoadedIntent.putExtra(Audio588501_PlaylistManager.EXTRA_STATUS, status.name());
				notLoadedIntent.putExtra(Audio588501_PlaylistManager.EXTRA_FILENAME, playlistFile);
				broadcastManager.sendBroadcast(notLoadedIntent);
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND always works on the statically loaded playlist, never on one passed in
				// the intent, so a LOAD must succeed first.
				final Playlist playlistToExpand = loadedPlaylist;
				// If no playlist is loaded, there is nothing to expand
				if(null == playlistToExpand) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlistToExpand.id;
				// A missing id defaults to 0, and getStringArray(0) throws
				// Resources.NotFoundException, so callers must supply all four ids.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
				// A save also needs a non-empty filename. An empty string skips the save even when
				// the flag is set. A null filename passes this check, and savePlaylist then
				// reports ERROR_SAVING.
				boolean saveAfterExpanding = !("".equals(playlistFile)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist result = null;
				if(cancelled) {
					// Cancelled after we were launched but before we started the BLOCKING expand
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);
					return;
				} else {
					Resources res = getResources();
					if(null != res) {
						// Create a new expander
						expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
						if(null != expander) {
							String[] filesAry = res.getStringArray(filesResId);
							String[] titlesAry = res.getStringArray(titlesResId);
							String[] descriptionsAry = res.getStringArray(descriptionsResId);
							String[] trackTypesAry = res.getStringArray(trackTypesResId);
							// Set the fields from the original playlist
							expander.description = playlistToExpand.description;
							expander.category = playlistToExpand.category;
							expander.author = playlistToExpand.author;
							expander.imageUrl = playlistToExpand.imageUrl;
							// Start BLOCKING expansion
							result = expander.expand(filesAry, titlesAry, descriptionsAry, trackTypesAry)
									// Get the expanded playlist model
									.build();
						}
					}
				}
				// Broadcast
				if(null != expander && expander.isCancelled()) {
					// Canceled while expanding
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					// Tell the UI we had an error
					broadcastError(null, playlistId);
				}
				else if(null != result) {
					// We expanded the model, if there was any original playlist, it has been overwritten
					setStatus(PlaylistStatus.EXPANDED);
					// Let the service know we've expanded the current playlist
					AudioService.onPlaylistExpanded(result);

					if(null != result) {
						// Broadcast success
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded result replaces loadedPlaylist, so a later SAVE writes the
						// expanded playlist.
						loadedPlaylist = result;
						loadedIntent.putExtra(Audio588501_PlaylistManager.EXTRA_PLAYLIST_ID, result.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
					// If we were flagged to save, save now.
					if(saveAfterExpanding) {
						// The save runs after EXPANDED is broadcast, so receivers see EXPANDED
						// first and then SAVED or an error.
						savePlaylist(result, playlistFile);
					}
				} else {
					// Couldn't expand the playlist
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// Tell the UI we had an error
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVE always writes the static loadedPlaylist. If none is loaded, savePlaylist
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlistToSave = Audio588501_PlaylistManager.loadedPlaylist;
				savePlaylist(playlistToSave, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel here, before the intent is queued behind the one being processed,
		// so the loaders and expanders stop processing
		if(null != intent && ACTION_CANCEL.equals(intent.getAction())) {
			// The flag is never cleared on this instance, so every later load or expand handled by
			// it reports as cancelled.
			cancelled = true;
            // Kill the model loader
			if(null != storage) {
				storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			// Kill the playlist expander
			if(null != expander) {
				expander.cancel();
			}
			// stopSelf() without a start id stops the service even while requests are still
			// queued, and onDestroy then runs.
			stopSelf();
		}
		// The CANCEL intent is still queued by super, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

}
