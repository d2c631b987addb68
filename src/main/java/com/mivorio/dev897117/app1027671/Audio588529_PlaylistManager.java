/*
 * Runs playlist load, expand and save jobs as an IntentService: callers send ACTION_LOAD,
 * ACTION_EXPAND or ACTION_SAVE intents, and onHandleIntent handles them one at a time on a worker
 * thread. Each job moves the status through setStatus, which also persists it in private shared
 * preferences so the static readStatus-based helpers can query it from any ContextWrapper. Results
 * go out as local broadcasts carrying the file name, the playlist ID and, for failures, the status
 * name. Loaded and expanded playlists are kept in the static currentPlaylist, which EXPAND and
 * SAVE read, so a successful load or setCurrentPlaylist has to come first. ACTION_CANCEL is caught
 * in onStartCommand on the main thread and sets flags that the running job checks.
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

public class Audio588529_PlaylistManager extends IntentService {

	private static final String PACKAGE_NAME = "com.mivorio.dev897117.app1027671"; // used to prefix intent actions and extras with namespace
	private static final String PREFS_NAME = "com.mivorio.dev897117.app1027671.Audio588529.PlaylistManager";

	// Constants for intent action
	public static final String ACTIVITY_PACKAGE_NAME = "com.mivorio.dev897117.app1027671.Audio588529";
	private static final String ACTION_LOAD = ACTIVITY_PACKAGE_NAME + ".PlaylistManager." + "action.LOAD";
	private static final String ACTION_SAVE = ACTIVITY_PACKAGE_NAME + ".PlaylistManager." + "action.SAVE";
	private static final String ACTION_EXPAND = ACTIVITY_PACKAGE_NAME + ".PlaylistManager." + "action.EXPAND";

	// Intent based broadcast
	public static final String ACTION_PLAYLIST_LOADED = PACKAGE_NAME + ".Audio588529.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = PACKAGE_NAME + ".Audio588529.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = PACKAGE_NAME + ".Audio588529.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = PACKAGE_NAME + ".Audio588529.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_ERROR = PACKAGE_NAME + ".Audio588529.PlaylistManager.broadcast.ERROR";

	private static final String ACTION_CANCEL = ACTIVITY_PACKAGE_NAME + ".PlaylistManager." + "action.CANCEL";

	// Intent extras
	public static final String EXTRA_FILENAME = PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = PACKAGE_NAME + ".PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Key under which the status enum name is stored in the PREFS_NAME preferences.
	 */
	private static final String PREFERENCE_STATUS = "STATUS";

	/**
	 * Written by the worker thread and read by onDestroy on the main thread, hence volatile;
	 * broadcastError and the not-loaded broadcast send its current name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel in onStartCommand and never cleared here, so every later load or expand
	 * in the same service instance reports cancellation.
	 */
	private volatile boolean cancelled;

	/**
	 * Replaced by each load or save job; onStartCommand and onDestroy mark it cancelled through
	 * its state field from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Static, so it outlives a single service instance and is shared with setCurrentPlaylist and
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Created in onCreate, so every broadcast helper relies on the service having been created
	 * first.
	 */
	private LocalBroadcastManager broadcaster;

	public Audio588529_PlaylistManager() {
		super("Audio588529_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so the file is read however old it
	 * is; without this extra onHandleIntent would apply a one-day limit.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent launchIntent = new Intent(ACTION_LOAD, null, context, Audio588529_PlaylistManager.class);
		launchIntent.putExtra(EXTRA_FILENAME, fileName);
		launchIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return launchIntent;
	}

	/**
	 * Reads the file only when the loader is neither cancelled nor failed and the file's timestamp
	 * passes the age check; otherwise it returns null and leaves the reason in status, which stays
	 * LOADING when the loader failed without throwing.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long fileCreated, now;

				now = System.currentTimeMillis();

				loader.open(this, fileName);

				if (!loader.isCancelled() && !loader.isFailed()) {
					fileCreated = loader.timestamp;

					// Check age of the file
					if ((maxAge <= 0) || ((now - fileCreated >= 0) && (now - fileCreated <= maxAge))) {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told here, before onHandleIntent stores the playlist in
						// currentPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					} else
						setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException e) {
				// A missing file gets its own status, NOT_FOUND, which the not-loaded broadcast
				// passes on to receivers.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	// Reads the last status stored in the shared preferences
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// When the key has never been written, UNKNOWN is returned; otherwise the value is the
		// last status persisted, possibly by an earlier service instance.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((settings != null) && (settings.contains(PREFERENCE_STATUS)))
			status = PlaylistStatus.valueOf(settings.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	public static String getPrefsName() {
		return PREFS_NAME + ".";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Needs a non-null playlist and a non-empty file name; if either is missing or the write
	 * throws IOException, saved stays false and ERROR_SAVING is set and broadcast with the file
	 * name.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		Boolean saved = false;

		if ((playlist != null) && (fileName != null) && (!fileName.equals("")))
			try {
				// While status is SAVING, onDestroy leaves this loader alone instead of cancelling
				// it.
				setStatus(PlaylistStatus.SAVING);

				loader = new Playlist.PlaylistLoader(playlist);
				if (loader != null) {
					loader.save(this, fileName);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(fileName);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * Keeps the in-memory field and the persisted preference in step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(PREFERENCE_STATUS, status);
	}

	// Broadcast the result of the load
	private void broadcastLoaded(String filename, String playlistId) {
		Intent intentExpanded = new Intent();
		intentExpanded.setAction(ACTION_PLAYLIST_LOADED);
		intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
		intentExpanded.putExtra(EXTRA_FILENAME, filename);
		intentExpanded.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intentExpanded);
	}

	// Broadcast the result of the save
	private void broadcastSaved(String filename) {
		Intent intentSaved = new Intent();
		intentSaved.setAction(ACTION_PLAYLIST_SAVED);
		intentSaved.addCategory(Intent.CATEGORY_DEFAULT);
		intentSaved.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intentSaved);
	}

	// Broadcast an error, with the file name and/or the ID of the playlist involved when known
	private void broadcastError(String filename, String playlistId) {
		Intent intentError = new Intent();
		intentError.setAction(ACTION_PLAYLIST_ERROR);
		intentError.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends whatever status is current, so callers must call setStatus before broadcasting an
		// error.
		intentError.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intentError.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intentError.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcaster.sendBroadcast(intentError);
	}

	private void writeStatus(String preference, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(preference, status.name());
				// commit writes synchronously, so the new status is stored before the job
				// continues.
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status rather than the field, so they need only a
	 * ContextWrapper and no service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Initialize the local broadcaster
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that belongs to a save job is not cancelled here; a pending or running load is
		// marked cancelled, and a pending or running expander is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if ((loader.isPending() || loader.isRunning())) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		if (expander != null)
			if ((expander.isPending() || expander.isRunning()))
				expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// One day is the default when the sender gives no max age.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // one day

				if ((filename != null) && (!filename.equals(""))) {
					Playlist playlist = loadPlaylist(filename, maxAge);

					// Check whether the load was cancelled
					if (cancelled || (loader != null && (loader.isCancelled())) || (expander != null && (expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						currentPlaylist = playlist;
						broadcastLoaded(filename, playlist.id);
					} else {
						// Receivers get the status loadPlaylist left, such as STALE, NOT_FOUND or
						// ERROR_LOADING, to tell why nothing was loaded.
						Intent intentNotLoaded = new Intent();
						intentNotLoaded.setAction(ACTION_PLAYLIST_NOT_LOADED);
						intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						intentNotLoaded.putExtra(EXTRA_STATUS, status.name());
						intentNotLoaded.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(intentNotLoaded);
					}
				} else {
					// A missing or empty file name fails at once without touching the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				// Expansion works on the playlist a previous load or setCurrentPlaylist stored;
				// with none, ERROR_EXPANDING is broadcast with no file name or ID.
				Playlist source = currentPlaylist;
				String sourcePlaylistId = null;
				if (source != null) {
					sourcePlaylistId = source.id;
					Resources resources = null;

					// Each resource ID defaults to 0 when the sender leaves it out.
					int filesIntentRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesIntentRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsIntentRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesIntentRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes the empty-string test, so the save still runs and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					} else if (source != null) {
						resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(source.id, source.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesIntentRes);
								String[] titles = resources.getStringArray(titlesIntentRes);
								String[] descriptions = resources.getStringArray(descriptionsIntentRes);
								String[] trackTypes = resources.getStringArray(typesIntentRes);
								expander.description = source.description;
								expander.copyright = source.copyright;
								expander.author = source.author;
								expander.image = source.image;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Cancellation wins over a built playlist, so a cancelled expansion is never
					// broadcast as expanded.
					if (expander != null && expander.isCancelled()) {
						// Cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					} else if (playlist != null) {
						// Success
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService gets the expanded playlist and is told before currentPlaylist
						// is replaced below.
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							// Explicitly send to our own application
							Intent intentExpanded = new Intent();
							intentExpanded.setAction(ACTION_PLAYLIST_EXPANDED);
							intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							intentExpanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(intentExpanded);
						}

						// Runs on the same worker thread, so status moves from EXPANDED to SAVING
						// and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(playlist, fileName);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever currentPlaylist holds; when it is null, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist = currentPlaylist;

				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread for each start request, before the intent is queued for
		// onHandleIntent, so a cancel takes effect while an earlier job is still running instead
		// of waiting behind it.
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

				if (expander != null)
					expander.cancel();

				stopSelf();
			}
		}

		// The cancel intent is still queued, and onHandleIntent ignores it when it comes up.
		return super.onStartCommand(intent, flags, startId);
	}
}
