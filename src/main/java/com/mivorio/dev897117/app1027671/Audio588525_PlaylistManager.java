/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every status change is also written to
 * SharedPreferences, so readStatus, isLoading, isExpanding and isSaving work from any component
 * without a service instance. The playlist from a successful load or expand is kept in the static
 * currentPlaylist, which EXPAND and SAVE read, so they depend on an earlier LOAD or
 * setCurrentPlaylist call. Cancel requests are handled in onStartCommand on the main thread, where
 * they set volatile flags that the worker checks after loading or expanding.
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
 * An {@link IntentService} that loads, expands and saves playlists in the
 * background and reports the results through local broadcasts.
 */
public class Audio588525_PlaylistManager extends IntentService {

	/**
	 * PREFIX also builds the SharedPreferences file name (PREFIX + "PlaylistManager") used by
	 * saveStatus and readStatus, and the string returned by getPrefix.
	 */
	private static final String PREFIX = "com.mivorio.dev897117.app1027671.Audio588525.";
	private static final String ACTION_BASE = PREFIX
			+ "PlaylistManager.action.";

	private static final String BROADCAST_BASE = PREFIX
			+ "PlaylistManager.broadcast.";

	/**
	 * onHandleIntent dispatches on these actions. CANCEL is acted on in onStartCommand instead.
	 */
	public static final String ACTION_LOAD = ACTION_BASE + "LOAD";
	public static final String ACTION_EXPAND = ACTION_BASE + "EXPAND";
	public static final String ACTION_SAVE = ACTION_BASE + "SAVE";
	public static final String ACTION_CANCEL = ACTION_BASE + "CANCEL";
	
	/**
	 * NOT_LOADED carries EXTRA_STATUS and EXTRA_FILENAME. LOADED carries EXTRA_FILENAME and
	 * EXTRA_PLAYLIST_ID, and EXPANDED carries only EXTRA_PLAYLIST_ID.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE
			+ "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE
			+ "PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE
			+ "PLAYLIST_EXPANDED";

	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE
			+ "PLAYLIST_SAVED";
	
	/**
	 * ERROR always carries EXTRA_STATUS, and carries the filename and playlist id only when they
	 * are non-null.
	 */
	public static final String BROADCAST_ERROR = BROADCAST_BASE
			+ "ERROR";
	
	// Extras
	public static final String EXTRA_FILENAME = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME";
	/**
	 * Read as a long. LOAD falls back to 24 hours when it is absent, and a value of 0 or less
	 * turns the staleness check off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * These four extras are string-array resource ids passed to Resources.getStringArray, and each
	 * defaults to 0 when absent.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Written on the worker thread and read by onDestroy on the main thread, hence volatile.
	 * setStatus keeps the persisted copy in step with it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set by onStartCommand on the main thread and read by the worker in onHandleIntent.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	/**
	 * The worker creates loader and expander, and onStartCommand and onDestroy read them to cancel
	 * whichever one is running.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	// The most recently loaded or expanded playlist.
	private static Playlist currentPlaylist;

	public Audio588525_PlaylistManager() {
		// The name passed to super names the IntentService worker thread.
		super("Audio588525_PlaylistManager");
	}

	/**
	 * Creates an intent that loads the playlist from the given file.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio588525_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
		// loaded.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads a playlist from the given file, or returns null if it is stale,
	 * missing or could not be read.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The age is measured from the moment the load starts, before the file is opened.
				long startTime = System.currentTimeMillis();
				loader.open(this, filename);
				// A cancelled or failed open returns null without changing status, so it stays at
				// the LOADING value set by onHandleIntent.
				if (loader.isCancelled() || loader.isFailed()) {
					return playlist;
				}
				// For example, with a timestamp 1000 ms before startTime and a max age of 500, the
				// age is 1000 > 500, so the playlist is STALE. A timestamp in the future gives a
				// negative age and is also treated as stale.
				long playlistAge = startTime - loader.timestamp;
				if (maxAgeMillis > 0
						&& (playlistAge < 0 || playlistAge > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService hears about the playlist before onHandleIntent sends
				// BROADCAST_PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// error loading file
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		// Returns UNKNOWN when no status has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(
				PREFIX + "PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			String str = settings.getString("STATUS",
					PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(str);
		}
		return status;
	}

	public static String getPrefix() {
		return PREFIX + "PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Save the playlist to the given path.
	 */
	private void savePlaylist(Playlist playlist, String path) {
		// A null playlist, or a null or empty path, skips straight to ERROR_SAVING and the error
		// broadcast below.
		if (playlist != null && path != null && !"".equals(path)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so a later cancel or onDestroy sees this saving loader.
			// onDestroy leaves it alone while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, path);
				setStatus(PlaylistStatus.SAVED);
				// Send the broadcast saying that the playlist was saved.
				broadcastSaved(path);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached both on invalid input and when save throws an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(path, null);
	}

	/**
	 * broadcastError reads the status field, so callers set the status before broadcasting.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void broadcastSaved(String filename) {
		Intent expandedIntent = new Intent();
		expandedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		expandedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(expandedIntent);
	}

	private void saveStatus(String name, PlaylistStatus value) {
		SharedPreferences settings = getSharedPreferences(PREFIX
				+ "PlaylistManager", MODE_PRIVATE);
		if (settings == null) {
			return;
		}
		SharedPreferences.Editor editor = settings.edit();
		if (editor == null) {
			return;
		}
		editor.putString(name, value.name());
		// commit writes synchronously, so readStatus sees the new value as soon as this returns.
		editor.commit();
	}

	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// isLoading and isSaving both count EXPANDING as true, as well as LOADING and SAVING
		// respectively.
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is left running while saving so the write can finish. A running or pending
		// expander is always cancelled.
		if (status != PlaylistStatus.SAVING) {
			// Stop current load/expand operation
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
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
			// The default is 24 × 60 × 60 × 1000 = 86,400,000 ms, used when the extra is absent.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
			Playlist playlist = null;
			if (filename == null || "".equals(filename)) {
				playlist = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			} else {
				playlist = loadPlaylist(filename, maxAgeMillis);
			}
			// Cancellation is checked after the load, so a cancel wins even if a playlist was
			// read, and currentPlaylist is then left unchanged.
			if (cancelled || (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				if (playlist != null) {
					// Send the broadcast saying that the playlist was loaded.
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is replaced only when a load succeeds.
					currentPlaylist = playlist;
					loadedIntent.putExtra(EXTRA_FILENAME, filename);
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(loadedIntent);
				}
			} else {
				Intent notloadedIntent = new Intent();
				notloadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				notloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status explains the failure: STALE, NOT_FOUND or ERROR_LOADING, or still
				// LOADING if the loader reported failure.
				notloadedIntent.putExtra(EXTRA_STATUS, status.name());
				notloadedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(notloadedIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expanding works on whatever playlist the last load or expand stored.
			Playlist playlist = currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = playlist.id;
			int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResID = intent.getIntExtra(
					EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
					0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename disables the save. A null filename passes this check, but
			// savePlaylist then rejects it and reports ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
					false);
			Playlist newPlaylist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {
				Resources resources = getResources();
				if (resources != null) {
					// Create the expander object
					expander = new Playlist.PlaylistExpander(playlist.id,
							playlist.title);
					if (expander != null) {
						String[] files = resources.getStringArray(filesResID);
						String[] titles = resources
								.getStringArray(titlesResID);
						String[] descriptions = resources
								.getStringArray(descriptionsResID);
						String[] trackTypes = resources
								.getStringArray(trackTypesResID);
						// Copy some playlist fields that the expander needs.
						expander.author = playlist.author;
						expander.artUrl = playlist.artUrl;
						expander.album = playlist.album;
						expander.genre = playlist.genre;
						newPlaylist = expander.expand(files,
								titles, descriptions, trackTypes).build();
					}
				}
			}
			// Checked after expanding, so a cancel that arrives during expand is reported as
			// CANCELLED_EXPANDING with the old playlist id.
			if ((expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (newPlaylist == null) {
				// Error while expanding
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (newPlaylist != null) {
				// The order is: EXPANDED, then AudioService is notified, then currentPlaylist is
				// replaced and the broadcast sent, then the optional save runs, which sends its
				// own SAVED or ERROR broadcast.
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(newPlaylist);
				if (newPlaylist != null) {
					// Send the broadcast saying that the playlist was expanded.
					Intent expandedIntent = new Intent();
					expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = newPlaylist;
					expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					broadcastManager.sendBroadcast(expandedIntent);
				}
				if (saveAfterExpanding) {
					savePlaylist(newPlaylist, filename);
				}
			}
		} else if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again itself, and reports ERROR_SAVING if currentPlaylist
			// is null.
			setStatus(PlaylistStatus.SAVING);
			String path = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, path);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Stop current load/expand operation
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
