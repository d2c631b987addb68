/*
 * Runs playlist load, expand and save requests as an IntentService, one intent at a time on a
 * worker thread. Each request records its progress as a PlaylistStatus, both in a field and in
 * private shared preferences, so other components can poll it through the static readStatus
 * helpers. Each request usually ends with a local broadcast: loaded, not loaded, expanded, saved
 * or error. A successful load or expand stores the playlist in the static currentPlaylist, which
 * later expand and save requests read. Cancel requests are caught in onStartCommand on the main
 * thread, which flags the running loader or expander through volatile fields.
 */
package com.mivorio.dev897117.app1027671;

import static com.mivorio.dev897117.app1027671.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio588541_PlaylistManager extends IntentService {
	/**
	 * Prefix of the actions, and name of the preferences holding the status
	 */
	private static final String ACTION_PREFIX           = "com.mivorio.dev897117.app1027671.Audio588541.PlaylistManager.";
	/**
	 * putStatus and readStatus both open the preferences under this name, so the two must stay in
	 * step.
	 */
	private static final String ACTION_PREFIX_NO_ACTION = "com.mivorio.dev897117.app1027671.Audio588541.PlaylistManager";
	private static final String STATUS_KEY              = "STATUS";

	/**
	 * Intent actions
	 */
	private static final String ACTION_LOAD   = "com.mivorio.dev897117.app1027671.Audio588541.PlaylistManager.action.LOAD";
	private static final String ACTION_CANCEL = "com.mivorio.dev897117.app1027671.Audio588541.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND = "com.mivorio.dev897117.app1027671.Audio588541.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE   = "com.mivorio.dev897117.app1027671.Audio588541.PlaylistManager.action.SAVE";
	
	/**
	 * Intent extras
	 */
	private static final String EXTRA_FILENAME                     = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS            = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS                       = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID                  = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID                 = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID                = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID          = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID           = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING         = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; 
	
	/*
	 * Intent actions the manager broadcasts
	 */
	private final static String BROADCAST_PLAYLIST_LOADED          = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private final static String BROADCAST_PLAYLIST_NOT_LOADED      = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_PLAYLIST_EXPANDED        = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private final static String BROADCAST_PLAYLIST_SAVED           = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private final static String BROADCAST_ERROR                    = ACTION_PREFIX + "broadcast.ERROR";
	
	/**
	 * The currently loaded playlist
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatiles used from within this playlist manager service for keeping track
	 * of cancellation and for supporting cancel requests.
	 */
	private volatile boolean cancelled = false;
	/**
	 * These are written on the worker thread and read or cancelled from onStartCommand and
	 * onDestroy on the main thread, hence volatile; loader is replaced by each load and by each
	 * save.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Mirrors the last value passed to setStatus; broadcastNotLoaded and broadcastError send its
	 * name as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = UNKNOWN;
	
	/**
	 * Set in onCreate; every broadcast method dereferences it, so none may run before the service
	 * is created.
	 */
	private LocalBroadcastManager localBroadcastManager = null;
	
	public Audio588541_PlaylistManager() {
		super("Audio588541_PlaylistManager");
	}
	
	/**
	 * A maximum age of zero is treated by loadPlaylist as no age limit, unlike the one-day default
	 * used when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio588541_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)(0));

		return loadIntent;
	}

	/**
	 * Reads the playlist only if the loader neither failed nor was cancelled and its timestamp is
	 * recent enough, and returns null otherwise. Example: with maxAgeMillisecs 86400000 and a
	 * timestamp two hours old, playlistAge is 7200000, so the playlist is read and the status
	 * becomes FRESH; a three-day-old file gives STALE. When open fails or is cancelled without an
	 * exception, the status stays at LOADING as set by the caller.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist loadedPlaylist = null;
		
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// Taken before open, so time spent opening does not add to the age; a timestamp
				// later than this gives a negative age, which is rejected unless the limit is zero
				// or less.
				long reftime = System.currentTimeMillis();
				loader.open(this, filename);
				if(!loader.isCancelled() && !loader.isFailed()) {
					long playlistAge = (reftime - loader.timestamp);
					if(maxAgeMillisecs <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillisecs)) {
						loadedPlaylist = loader.readPlaylist(this);
						setStatus(FRESH);

						// AudioService hears of the playlist here, before the caller checks for
						// cancellation; currentPlaylist itself is set only later, in
						// broadcastLoaded.
						AudioService.onPlaylistLoaded(loadedPlaylist);
					} else {
						setStatus(STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// Keeps a missing file apart from other read failures, so the not-loaded broadcast
				// can report NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// Playlist failed to load
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}		
		}
		
		return loadedPlaylist;
	}

	/**
	 * Writes the playlist through a loader that wraps it and reports SAVED or ERROR_SAVING by
	 * broadcast. A null playlist or a null or empty filename fails at once, and the broadcast
	 * carries whatever filename was given. The new loader replaces the field, so a cancel that
	 * arrives during the save marks this loader.
	 */
	private void savePlaylist(Playlist playlist, String savePlaylistFilename) {
		if(playlist == null || savePlaylistFilename == null || "".equals(savePlaylistFilename)) {
			setStatus(ERROR_SAVING);
			broadcastError(savePlaylistFilename, /* No playlist ID! */ null);
			return;
		}
		setStatus(SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if(loader == null) {
			/* This should not happen but if it does there is
			 * nothing to save and no sensible indication of what
			 * happened. */
			return;
		}
		try {
			loader.save(this, savePlaylistFilename);
			setStatus(SAVED);
			broadcastSaved(savePlaylistFilename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(savePlaylistFilename, /* No playlist ID */ null);
		}
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;		
	}
	
	/**
	 * EXPANDING counts as both saving and loading, because an expand request can end with a save.
	 */
	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == SAVING || status == EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == LOADING || status == EXPANDING);
	}
	
	/**
	 * commit writes synchronously, so a readStatus call made after setStatus returns sees the new
	 * value. A missing preferences object or editor silently drops the update.
	 */
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX_NO_ACTION, MODE_PRIVATE);
		if(prefs == null) return;

		SharedPreferences.Editor editor = prefs.edit();
		if(editor == null) return;
		
		editor.putString(key, status.name());
		editor.commit();
	}
	
	/**
	 * Returns UNKNOWN when no status has ever been stored; valueOf throws IllegalArgumentException
	 * for a stored string that is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(ACTION_PREFIX_NO_ACTION, MODE_PRIVATE);
		if(prefs != null && prefs.contains(STATUS_KEY)) {
			result = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(STATUS_KEY, status);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * A load that is still pending or running is marked cancelled, except while the status is
	 * SAVING, so a save in progress keeps its loader; a pending or running expander is always
	 * cancelled.
	 */
	@Override
	public void onDestroy() {
		if(status != SAVING) {
			// Cancel a load or save still in progress
			if(loader != null) {
				if(loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if(expander != null) {
			if(expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	/**
	 * IntentService calls this on its worker thread for each queued intent in turn, so only one
	 * request runs at a time.
	 */
	@Override protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is recorded before validation, so pollers see the request at once; a
				// null or empty filename then moves it to ERROR_LOADING.
				setStatus(LOADING);
				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if(playlistFilename == null || "".equals(playlistFilename)) {
					setStatus(ERROR_LOADING);
					broadcastError(playlistFilename, /* No playlist ID */ null);						
					return;
				} 
				Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillisecs);
				// Cancellation is checked after loadPlaylist returns and takes precedence over its
				// result, so a playlist read just before a cancel is neither broadcast nor made
				// current.
				if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(CANCELLED_LOADING);
					broadcastError(playlistFilename, /* No playlist ID */ null);						
					return;
				}				

				if(playlist != null) {
					broadcastLoaded(playlistFilename, playlist);
				} else {
					// Sent for STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the loader failed
					// without an exception.
					broadcastNotLoaded(playlistFilename);
				}
			} else if (ACTION_CANCEL.equals(action)) {
			    // Cancelling is handled in onStartCommand
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(EXPANDING);

				Playlist result = null;
				Playlist playlist = Audio588541_PlaylistManager.getCurrentPlaylist();
				// Expansion works on currentPlaylist, which is set only by an earlier load or
				// expand broadcast or by setCurrentPlaylist.
				if(playlist == null) {
					setStatus(ERROR_EXPANDING);
					broadcastError(/* no playlist file */null, /* no playlist ID */null);
					return;
				}
				String playlistId = playlist.id;

				// Missing ids default to 0, and getStringArray throws Resources.NotFoundException
				// for an id that names no string array, so callers must supply all four.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename disables saving whatever the extra says; a null filename does
				// not, and the later savePlaylist call then fails with ERROR_SAVING.
				final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				if(cancelled) {
					setStatus(CANCELLED_EXPANDING);					
					broadcastError(/* no playlist file */null, playlist.id);
					return;
				} else if(playlist != null) {
					Resources resources = getResources();
					if(resources != null) {
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if(expander != null) {									
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
	
							// The expander starts from the current playlist's base URL, category
							// and tracks, with its id as the path; expand then takes the four
							// arrays, and build produces the new Playlist.
							expander.baseUrl = playlist.baseUrl;
							expander.category = playlist.category;
							expander.path = playlist.id;
							expander.tracks = playlist.tracks;
							result = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// A cancel during expansion wins over any result. Otherwise a non-null result is
				// recorded as EXPANDED, passed to AudioService, broadcast (which makes it
				// currentPlaylist) and, if requested, saved.
				if(expander != null && expander.isCancelled()) {
					setStatus(CANCELLED_EXPANDING);					
					broadcastError(/* no playlist file */null, playlistId);
				} else if(result != null) {
					setStatus(EXPANDED);
					AudioService.onPlaylistExpanded(result);
					broadcastExpanded(result);
					if(saveAfterExpanding) {
						savePlaylist(result, filename);
					}
				} else {
					setStatus(ERROR_EXPANDING);
					broadcastError(/* no playlist file */null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(SAVING);
				// savePlaylist sets SAVING again, or ERROR_SAVING when there is no current
				// playlist or no filename.
				savePlaylist(Audio588541_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while another
	 * request is still inside onHandleIntent. It sets the flag, marks the loader and expander
	 * cancelled, and stops the service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if(loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if(expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * A null playlist sends nothing; otherwise the playlist becomes current before its file name
	 * and id are broadcast.
	 */
	private void broadcastLoaded(String playlistFile, Playlist playlist) {
		if(playlist != null) {
			Intent loadedIntent = new Intent();
			loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
     		setCurrentPlaylist(playlist);
			loadedIntent.putExtra(EXTRA_FILENAME, playlistFile);
     		loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			localBroadcastManager.sendBroadcast(loadedIntent);
		}		
	}
	
	private void broadcastNotLoaded(String playlistFilename) {
		Intent notLoadedIntent = new Intent();
		notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
		notLoadedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		localBroadcastManager.sendBroadcast(notLoadedIntent);
	}

	private void broadcastExpanded(Playlist playlist) {
		if(playlist != null) {
			Intent expandedIntent = new Intent();
			expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
     		setCurrentPlaylist(playlist);
     		expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			localBroadcastManager.sendBroadcast(expandedIntent);
		}		
	}

	private void broadcastSaved(String playlistFilename) {
		Intent savedIntent = new Intent();
		savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		localBroadcastManager.sendBroadcast(savedIntent);
	}

	/**
	 * The filename and playlist id are added only when non-null, so receivers must allow either to
	 * be absent; the status name tells which step failed or was cancelled.
	 */
	private void broadcastError(String playlistFilename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if(playlistFilename != null)
			errorIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		if(playlistId != null)
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(errorIntent);
	}
}
