/*
 * Background service that loads, expands and saves a single shared playlist, handling one request
 * intent at a time on the IntentService worker thread. Requests arrive as load, expand, save or
 * cancel actions. Cancel is intercepted in onStartCommand on the main thread, so it can flag the
 * loader and expander of a request that is already running. Each step records a PlaylistStatus
 * both in a field and in private shared preferences, so other components can poll it through the
 * static readStatus helpers. Results go out as local broadcasts, and successful loads and
 * expansions also replace the static currentPlaylist that later expand and save requests work on.
 */
package com.mivorio.dev897117.app1027671;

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

public class Audio588532_PlaylistManager extends IntentService {

	/**
	 * Last status set by setStatus; volatile because onDestroy and onStartCommand read it on the
	 * main thread while the worker thread writes it.
	 */
	private volatile PlaylistStatus						status					= PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader of the current load or, after savePlaylist, the loader doing the save; it
	 * is replaced on each request.
	 */
	private volatile Playlist.PlaylistLoader	loader;
	private volatile Playlist.PlaylistExpander	expander;

	// Set by a cancel request in onStartCommand
	private volatile boolean						cancelled				= false;

	/**
	 * Static, so it outlives the service instance; it is the base playlist for expand and the
	 * playlist written by a save request.
	 */
	private static Playlist									currentPlaylist	= null;

	private LocalBroadcastManager							broadcastManager;

	public Audio588532_PlaylistManager() {
		super("Audio588532_PlaylistManager");
	}

	/**
	 * Builds a load request with a max age of 0, which makes loadPlaylist skip the staleness
	 * check, so any existing file is read.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(PM_ACTION_LOAD, null, context, Audio588532_PlaylistManager.class);
		intent.putExtra(PM_EXTRA_FILENAME, filename);
		intent.putExtra(PM_EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// While saving, the loader field holds the loader writing the file, so it is left alone
		// and only a load in progress is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			// Cancel loader if we're being destroyed
			Playlist.PlaylistLoader loader = this.loader;
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		Playlist.PlaylistExpander expander = this.expander;
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic. So,
	 * if this code takes a long time, it will hold up other requests to the
	 * same IntentService, but it will not hold up anything else. When all
	 * requests have been handled, the IntentService stops itself, so you should
	 * not call {@link #stopSelf}.
	 * 
	 * @param intent
	 *          The value passed to
	 *          {@link Context#startService(android.content.Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (PM_ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(PM_EXTRA_FILENAME);
				// Without the extra the limit is one day; createLoadIntent passes 0 instead.
				long maxAgeMillisecs = intent.getLongExtra(PM_EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// An empty or missing filename fails at once with ERROR_LOADING, before any loader
				// is created.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// A cancel can arrive on the main thread while loadPlaylist runs, so the flag and
				// both workers' cancelled states are checked before any result is reported.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					broadcastPlaylistLoaded(playlist, filename);
					return;
				}
				// A null playlist without cancellation reports the status loadPlaylist left: STALE
				// for an old file, NOT_FOUND for a missing one, ERROR_LOADING after an
				// IOException, or still LOADING if the loader reported failure.
				Intent responseIntent = new Intent();
				responseIntent.setAction(PM_BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
				responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
				responseIntent.putExtra(PM_EXTRA_STATUS, status.name());
				responseIntent.putExtra(PM_EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(responseIntent);
				return;
			}
			if (PM_ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expansion needs a playlist already set by a load, an earlier expansion or
				// setCurrentPlaylist; without one it fails with ERROR_EXPANDING.
				Playlist theBasePlaylist = currentPlaylist;
				if (theBasePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = theBasePlaylist.id;
				// Each extra is a resource id naming a string array; the four arrays go to expand
				// in the order files, titles, descriptions, track types.
				int filesResId = intent.getIntExtra(PM_EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(PM_EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(PM_EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(PM_EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(PM_EXTRA_FILENAME);
				// Saving follows only when the flag is set and the filename is not empty; a null
				// filename still passes this test and is then rejected by savePlaylist with
				// ERROR_SAVING.
				boolean saveAfterwards = !"".equals(filename) && intent.getBooleanExtra(PM_EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, theBasePlaylist.id);
					return;
				} else if (theBasePlaylist != null) {
					Resources resources = this.getResources();
					if (resources != null) {
						// The new expander is stored in the field before any work starts, so a
						// cancel request or onDestroy can reach it.
						expander = new Playlist.PlaylistExpander(theBasePlaylist.id, theBasePlaylist.title);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// The id and title went to the constructor; the rest of the base
							// playlist's metadata is copied here before expand and build run.
							expander.author = theBasePlaylist.author;
							expander.imageUrl = theBasePlaylist.imageUrl;
							expander.description = theBasePlaylist.description;
							expander.link = theBasePlaylist.link;
							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Checked after expand returns, since a cancel from the main thread marks the
				// expander while it is working.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told first; the broadcast then makes the expanded playlist
					// current, and a requested save uses the same instance.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						broadcastPlaylistExpanded(playlist);
					}
					if (saveAfterwards) {
						savePlaylist(playlist, filename);
					}
					return;
				}
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (PM_ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; savePlaylist turns a null playlist or
				// filename into ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(PM_EXTRA_FILENAME));
				return;
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Cancel is handled here on the main thread because onHandleIntent runs requests one
			// by one and would only see it after the running request ends.
			if (PM_ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued, but onHandleIntent has no branch for
		// its action, so it does nothing there.
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The current time is taken before the file is opened; open supplies the saved
				// timestamp it is compared against.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				// A cancelled or failed open returns null with the status still LOADING.
				if (loader.isCancelled() || loader.isFailed()) {
					return null;
				}
				long age = now - loader.timestamp;
				// Example: with the one-day default of 86,400,000 ms, a file saved two days ago
				// gives an age of 172,800,000 and is STALE. A timestamp in the future gives a
				// negative age and is STALE too. A max age of 0 or less turns the check off.
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// currentPlaylist is not set here; onHandleIntent sets it through
				// broadcastPlaylistLoaded only if no cancel was seen.
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces the loader field with one wrapping the playlist; onDestroy checks for SAVING so
		// this loader is not cancelled.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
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

	/**
	 * @param playlist
	 *          the expanded playlist, which also becomes the current playlist
	 */
	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent responseIntent = new Intent();
		responseIntent.setAction(PM_BROADCAST_ACTION_PLAYLIST_EXPANDED);
		responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The expanded playlist becomes current only here, so a failed or cancelled expansion
		// keeps the old base playlist.
		currentPlaylist = playlist;
		responseIntent.putExtra(PM_EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(responseIntent);
	}

	/**
	 * @param playlist
	 *          the loaded playlist, which also becomes the current playlist
	 * @param filename
	 */
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist == null) {
			return;
		}
		Intent responseIntent = new Intent();
		responseIntent.setAction(PM_BROADCAST_ACTION_PLAYLIST_LOADED);
		responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// A loaded playlist becomes current only once the load has passed the cancel check in
		// onHandleIntent.
		currentPlaylist = playlist;
		responseIntent.putExtra(PM_EXTRA_FILENAME, filename);
		responseIntent.putExtra(PM_EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(responseIntent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent responseIntent = new Intent();
		responseIntent.setAction(PM_BROADCAST_ACTION_PLAYLIST_SAVED);
		responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
		responseIntent.putExtra(PM_EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(responseIntent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent responseIntent = new Intent();
		responseIntent.setAction(PM_BROADCAST_ACTION_ERROR);
		responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// This isn't the playlist status it's the status of the action
		// that was attempted
		responseIntent.putExtra(PM_EXTRA_STATUS, status.name());
		// Filename and playlist id are added only when known, so receivers must treat both extras
		// as optional.
		if (filename != null) {
			responseIntent.putExtra(PM_EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			responseIntent.putExtra(PM_EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(responseIntent);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Persisting every change lets readStatus and the is* helpers see progress from other
		// components without a reference to the service.
		saveStatus(PREF_KEY_STATUS, status);
	}

	private void saveStatus(String preferenceKey, PlaylistStatus status) {
		SharedPreferences preferences = this.getSharedPreferences(PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(preferenceKey, status.name());
				// commit writes synchronously on the worker thread, so the status is stored before
				// the next step or broadcast.
				editor.commit();
			}
		}
	}

	/**
	 * @param contextWrapper
	 * @return the last status saved in the preferences, or UNKNOWN
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(Audio588532_PlaylistManager.PREFS_PLAYLIST_MANAGER,
				Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREF_KEY_STATUS)) {
			// Stored values come only from name() in saveStatus, so valueOf maps them back to the
			// same constant.
			status = PlaylistStatus.valueOf(preferences.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist theCurrentPlaylist) {
		currentPlaylist = theCurrentPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status, which keeps its last value after the service has
	 * stopped.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Shared by the action and broadcast names below; their static initializers call it when the
	 * class is loaded.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev897117.app1027671.Audio588532.PlaylistManager.";
	}

	// Playlist load, save & expand
	private final static String					PREFS_PLAYLIST_MANAGER			= "com.mivorio.dev897117.app1027671.Audio588532.PlaylistManager";
	private final static String					PM_ACTION_LOAD			= getActionPrefix() + "action.LOAD";
	private final static String					PM_ACTION_SAVE			= getActionPrefix() + "action.SAVE";
	private final static String					PM_ACTION_CANCEL		= getActionPrefix() + "action.CANCEL";
	private final static String					PM_ACTION_EXPAND		= getActionPrefix() + "action.EXPAND";
	private final static String					PREF_KEY_STATUS					= "STATUS";

	// Intent extras
	private final static String					PM_EXTRA_FILENAME = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME";
	private final static String					PM_EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.MAX_AGE_MILLISECS";
	// Expand extras
	private final static String					PM_EXTRA_FILES_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILES_RES_ID";
	private final static String					PM_EXTRA_TITLES_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.TITLES_RES_ID";
	private final static String					PM_EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private final static String					PM_EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private final static String					PM_EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	// Status broadcast
	private final static String					PM_EXTRA_STATUS = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.STATUS";
	/**
	 * Extra keys use their own fixed literal prefix, which differs from getActionPrefix.
	 */
	private final static String					PM_EXTRA_PLAYLIST_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.PLAYLIST_ID";
	// Status broadcast actions
	private final static String	PM_BROADCAST_ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private final static String	PM_BROADCAST_ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private final static String	PM_BROADCAST_ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private final static String	PM_BROADCAST_ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private final static String	PM_BROADCAST_ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";

}
