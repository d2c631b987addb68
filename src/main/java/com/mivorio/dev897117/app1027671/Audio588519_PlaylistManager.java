/*
 * Runs playlist work on the IntentService's single worker thread. LOAD reads a playlist from a
 * file and can reject it as stale. EXPAND merges string-array resources into the current playlist
 * and can then save the result, and SAVE writes the current playlist to a file. Each step records
 * a PlaylistStatus both in a volatile field and in private shared preferences, so the static
 * isLoading, isSaving and isExpanding queries can read progress from any context. Outcomes go out
 * as local broadcasts carrying the filename, playlist id or status name, and successful loads and
 * expansions replace the static current playlist before broadcasting. CANCEL is acted on in
 * onStartCommand on the main thread, where it flags the service and cancels the active loader and
 * expander while the worker is busy.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
public class Audio588519_PlaylistManager extends IntentService {

/**
 * Private SharedPreferences file holding a single STATUS entry, which is the name of the last
 * PlaylistStatus set.
 */
private static final String PREFERENCES_NAME = "com.mivorio.dev897117.app1027671.Audio588519.PlaylistManager";
private static final String STATUS_PREFERENCE = "STATUS";

/**
 * Intent actions handled by onHandleIntent; CANCEL is acted on in onStartCommand instead.
 */
private static final String LOAD = "com.mivorio.dev897117.app1027671.Audio588519.PlaylistManager.action.LOAD";
private static final String EXPAND = "com.mivorio.dev897117.app1027671.Audio588519.PlaylistManager.action.EXPAND";
private static final String SAVE = "com.mivorio.dev897117.app1027671.Audio588519.PlaylistManager.action.SAVE";
private static final String CANCEL = "com.mivorio.dev897117.app1027671.Audio588519.PlaylistManager.action.CANCEL";

/**
 * Local broadcast actions sent when work finishes; ERROR carries the STATUS extra naming the
 * status at the moment of failure.
 */
private static final String PLAYLIST_LOADED = "com.mivorio.dev897117.app1027671.Audio588519.PlaylistManager.broadcast.PLAYLIST_LOADED";
private static final String PLAYLIST_NOT_LOADED = "com.mivorio.dev897117.app1027671.Audio588519.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
private static final String PLAYLIST_EXPANDED = "com.mivorio.dev897117.app1027671.Audio588519.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
private static final String PLAYLIST_SAVED = "com.mivorio.dev897117.app1027671.Audio588519.PlaylistManager.broadcast.PLAYLIST_SAVED";
private static final String ERROR = "com.mivorio.dev897117.app1027671.Audio588519.PlaylistManager.broadcast.ERROR";

/**
 * Intent extra keys, shared by incoming requests and outgoing broadcasts.
 */
private static final String FILENAME = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME";
private static final String MAX_AGE_MILLISECS = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.MAX_AGE_MILLISECS";
private static final String STATUS = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.STATUS";
private static final String PLAYLIST_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.PLAYLIST_ID";
private static final String FILES_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILES_RES_ID";
private static final String TITLES_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.TITLES_RES_ID";
private static final String DESCRIPTIONS_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
private static final String TRACK_TYPES_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.TRACK_TYPES_RES_ID";
private static final String SAVE_AFTER_EXPANDING = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

/**
 * creates an intent to execute the {@link #LOAD} action of the playlist manager.
 */
static Intent createLoadIntent(Context context, String filename) {
	// A max age of 0 turns off the staleness check in loadPlaylist, so a load built here accepts a
	// file of any age; an intent without this extra falls back to one day in onHandleIntent.
	Intent intent = new Intent(LOAD, null, context, Audio588519_PlaylistManager.class);
	intent.putExtra(FILENAME, filename);
	intent.putExtra(MAX_AGE_MILLISECS, 0L);
	return intent;
}

/**
 * Set by CANCEL on the main thread and read on the worker thread, hence volatile; it is never
 * reset, so it holds for the rest of this instance's life.
 */
private volatile boolean cancelled;
/**
 * Mirror of the persisted status; broadcasts read this field, while the static queries read the
 * preference.
 */
private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
private LocalBroadcastManager broadcastManager;
/**
 * Static so getCurrentPlaylist and setCurrentPlaylist share it with other components and it
 * outlives each service instance; EXPAND and SAVE both work on it.
 */
private static Playlist currentPlaylist = null;
/**
 * The loader or expander in use, published so onStartCommand and onDestroy on the main thread can
 * cancel it.
 */
private volatile Playlist.PlaylistLoader loader;
private volatile Playlist.PlaylistExpander expander;

static PlaylistStatus readStatus(ContextWrapper context) {
	// UNKNOWN is returned when nothing has been written yet; a stored name that matches no
	// constant makes valueOf throw IllegalArgumentException.
	PlaylistStatus status = PlaylistStatus.UNKNOWN;

	SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	if (preferences != null && preferences.contains(STATUS_PREFERENCE)) {
		status = PlaylistStatus.valueOf(preferences.getString(STATUS_PREFERENCE, PlaylistStatus.UNKNOWN.name()));
	}

	return status;
}

public static String getPreferencesName() {
	// Returns the preferences file name followed by a dot, which is not the exact name this class
	// opens.
	return PREFERENCES_NAME + ".";
}

/**
 * Helper method - loads the playlist from the given file and returns it.
 * @param maxAgeMillisecs the maximum age (if > 0) before the loaded playlist is considered stale and ignored.
 * @return the loaded playlist, or null if it could not be loaded or is stale.
 */
private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
	Playlist result = null;

	loader = new Playlist.PlaylistLoader();
	if (loader != null) {
		try {
			long started = System.currentTimeMillis();
			loader.open(this, filename);
			// If the loader ends cancelled or failed without throwing, no status is set here, so
			// the status stays LOADING and null is returned.
			if (!loader.isCancelled() && !loader.isFailed()) {
				// Age runs from the loader's timestamp to just before opening: with a max age of
				// 86,400,000 and a timestamp 5,000 ms before started, elapsed is 5,000 and the
				// playlist is read; a timestamp later than started gives a negative elapsed and
				// counts as stale whenever a max age is set.
				long elapsed = started - loader.timestamp;
				if (maxAgeMillisecs <= 0 || (elapsed >= 0 && elapsed <= maxAgeMillisecs)) {
					result = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told about the new playlist before onHandleIntent broadcasts
					// PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(result);
				}
				else {
					setStatus(PlaylistStatus.STALE);
				}
			}
		}
		catch (FileNotFoundException e) {
			// FileNotFoundException is caught before its superclass IOException so a missing file
			// is reported as NOT_FOUND and not ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
	}

	return result;
}

/**
 * Sends ERROR with the current status name so receivers can tell which step failed; a null
 * filename or playlist id is left out of the extras.
 */
private void broadcastError(String filename, String playlistId) {
	Intent intent = new Intent();
	intent.setAction(ERROR);
	intent.addCategory(Intent.CATEGORY_DEFAULT);
	intent.putExtra(STATUS, status.name());
	if (filename != null) {
		intent.putExtra(FILENAME, filename);
	}
	if (playlistId != null) {
		intent.putExtra(PLAYLIST_ID, playlistId);
	}
	broadcastManager.sendBroadcast(intent);
}

private void broadcastPlaylistSaved(String filename) {
	Intent intent = new Intent();
	intent.setAction(PLAYLIST_SAVED);
	intent.addCategory(Intent.CATEGORY_DEFAULT);
	intent.putExtra(FILENAME, filename);
	broadcastManager.sendBroadcast(intent);
}

/**
 * Returns the playlist set by the last successful load or expand, or by setCurrentPlaylist; null
 * until one of these runs.
 */
static Playlist getCurrentPlaylist() {
	return currentPlaylist;
}

static boolean isExpanding(ContextWrapper context) {
	return (readStatus(context) == PlaylistStatus.EXPANDING);
}

/**
 * EXPANDING counts as loading here and also as saving in isSaving, since an expand may end in a
 * save.
 */
static boolean isLoading(ContextWrapper context) {
	PlaylistStatus status = readStatus(context);
	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
}

static boolean isSaving(ContextWrapper context) {
	PlaylistStatus status = readStatus(context);
	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
}

/**
 * Saves the specified playlist to the given file
 */
private void savePlaylist(Playlist playlist, String filename) {
	// A non-null errorMessage at the end is the only signal for ERROR_SAVING; its text itself is
	// not broadcast.
	String errorMessage = null;

	if (playlist == null || filename == null || "".equals(filename)) {
		errorMessage = "no playlist or filename specified for saving";
	}
	else {
		// SAVING is set again here so a save started from EXPAND also shows in isSaving.
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}

		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			errorMessage = e.toString();
			e.printStackTrace();
		}
	}

	if (errorMessage != null) {
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
}

/**
 * Keeps the field and the preference in step; status changes in this class go through here.
 */
private void setStatus(PlaylistStatus status) {
	this.status = status;
	writeStatusPreference(STATUS_PREFERENCE, status);
}

static void setCurrentPlaylist(Playlist playlist) {
	Audio588519_PlaylistManager.currentPlaylist = playlist;
}

private void writeStatusPreference(String key, PlaylistStatus status) {
	SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	if (preferences != null) {
		SharedPreferences.Editor editor = preferences.edit();
		if (editor != null) {
			editor.putString(key, status.name());
			// commit writes synchronously, so a readStatus call made after setStatus returns sees
			// the new value.
			editor.commit();
		}
	}
}

    public Audio588519_PlaylistManager() {
		// The name is used for the worker thread that runs onHandleIntent.
		super("Audio588519_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, and onCreate runs before any intent reaches
		// onStartCommand or onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only a pending or running load is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();

		if (LOAD.equals(action)) {
			// Set before validation so isLoading reports true while this request runs.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(FILENAME);
			// Defaults to 86,400,000 ms, that is 24 hours, when the extra is absent.
			long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			else {
				Playlist result = loadPlaylist(filename, maxAgeMillisecs);
				// Cancellation is checked before the result, so a CANCEL that arrived during the
				// load reports CANCELLED_LOADING even if a playlist was read; the expander tested
				// here can be left over from an earlier EXPAND.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (result != null) {
					Playlist playlist = result;
					if (playlist != null) {
						Intent intent1 = new Intent();
						intent1.setAction(PLAYLIST_LOADED);
						intent1.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is replaced before the broadcast so receivers that
						// call getCurrentPlaylist see the new one.
						currentPlaylist = playlist;
						intent1.putExtra(FILENAME, filename);
						intent1.putExtra(PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(intent1);
					}
				}
				else {
					// stale, not found or failed to load
					Intent intent1 = new Intent();
					intent1.setAction(PLAYLIST_NOT_LOADED);
					intent1.addCategory(Intent.CATEGORY_DEFAULT);
					// The status name tells receivers whether the file was STALE, NOT_FOUND or
					// ERROR_LOADING.
					intent1.putExtra(STATUS, status.name());
					intent1.putExtra(FILENAME, filename);
					broadcastManager.sendBroadcast(intent1);
				}
			}
		}
		else if (EXPAND.equals(action)) {
			// always do this
			setStatus(PlaylistStatus.EXPANDING);

			Playlist playlist = Audio588519_PlaylistManager.currentPlaylist;
			String playlistId = null;
			boolean save = false;
			int filesResourceId;
			int titlesResourceId;
			int descriptionsResourceId;
			int trackTypesResourceId;
			String filename = null;

			// Expansion needs a playlist already loaded or set; without one it fails at once and
			// the error carries no filename or id.
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			else {
				playlistId = playlist.id;

				// Each resource id defaults to 0, and getStringArray throws
				// Resources.NotFoundException for an id it cannot find, so callers must supply all
				// four extras.
				filesResourceId = intent.getIntExtra(FILES_RES_ID, 0);
				titlesResourceId = intent.getIntExtra(TITLES_RES_ID, 0);
				descriptionsResourceId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
				trackTypesResourceId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(FILENAME);
				if (!"".equals(filename)) {
					save = intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
				}
			}

			Playlist result = null;
			// If the service has been cancelled or there was no playlist to expand then result will be null
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);

				result = null;
				return;
			}
			else if (playlist != null) {
				Resources res = getResources();
				if (res != null) {
					// The expander starts from the current playlist's four arrays; expand takes
					// the arrays to insert and build produces a new Playlist.
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
					if (expander != null) {
						String[] insertFiles = res.getStringArray(filesResourceId);
						String[] insertTitles = res.getStringArray(titlesResourceId);
						String[] insertDescriptions = res.getStringArray(descriptionsResourceId);
						String[] insertTracks = res.getStringArray(trackTypesResourceId);
						expander.files = playlist.files;
						expander.descriptions = playlist.descriptions;
						expander.titles = playlist.titles;
						expander.trackTypes = playlist.trackTypes;
						result = expander.expand(insertFiles, insertTitles, insertDescriptions, insertTracks).build();
					}
				}

			}

			// A cancel that reached the expander during expand takes precedence over any result it
			// built.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			else if (result != null) {
				Intent intent1 = new Intent();
				intent1.setAction(PLAYLIST_EXPANDED);
				intent1.addCategory(Intent.CATEGORY_DEFAULT);
				// EXPANDED is set and AudioService notified before the current playlist is
				// replaced and PLAYLIST_EXPANDED is sent.
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(result);
				if (result != null) {
					currentPlaylist = result;
					intent1.putExtra(PLAYLIST_ID, result.id);
					broadcastManager.sendBroadcast(intent1);
				}
				if (save == true) {
					// After a save the status ends as SAVED or ERROR_SAVING rather than EXPANDED,
					// with its own broadcast.
					savePlaylist(result, filename); //filename is only set if save == true
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if (SAVE.equals(action)) {
			// savePlaylist reports ERROR_SAVING if there is no current playlist or the filename is
			// null or empty.
			setStatus(PlaylistStatus.SAVING);

			String filename = intent.getStringExtra(FILENAME);
			savePlaylist(currentPlaylist, filename);
		}
		else if (CANCEL.equals(action)) {
			// handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// CANCEL is handled here on the main thread because onHandleIntent would only see it
			// after the current request finished; the intent is still passed to super and queued,
			// where onHandleIntent ignores it.
			if (CANCEL.equals(action)) {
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
		return super.onStartCommand(intent, flags, startId);
	}

}
