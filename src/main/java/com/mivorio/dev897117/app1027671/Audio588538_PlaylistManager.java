/*
 * Loads, expands and saves one Playlist on the IntentService worker thread and reports each
 * outcome through local broadcasts. The current playlist lives in a static field, so it outlives
 * any one service instance and can be filled by a load or by setLoadedPlaylist. Each step records
 * a PlaylistStatus in a volatile field and in a private SharedPreferences file, so static helpers
 * such as isLoading can read the state without a service instance. Expand and save work on that
 * static playlist, so a load must come first. A cancel request is caught in onStartCommand and
 * sets flags that the worker checks after its long steps.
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

public class Audio588538_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.mivorio.dev897117.app1027671.Audio588538.PlaylistManager.";

	private static final String STATUS_PREF = "STATUS";
	
	/** Name of SharedPreferences file. */
	private static final String PREFS_SHARED = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	private static final String EXTRA_PREFIX = "com.mivorio.dev897117.app1027671.PlaylistManager.";

	protected static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

	protected static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/** Default maximum age of playlists (days, hours, minutes, seconds, millisecs). */
	private static final long PLAYLIST_DEFAULT_MAX_AGE_MILLISECS = 1 * 24 * 60 * 60 * 1000;

	/**
	 * Volatile because the worker thread sets it, while onDestroy and onStartCommand read it and
	 * cancel it on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Never reset, so after one cancel every later intent handled by this instance ends as
	 * cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so the playlist survives the service stopping and is shared with getLoadedPlaylist
	 * and setLoadedPlaylist callers.
	 */
	private static Playlist loadedPlaylist;

	public Audio588538_PlaylistManager() {
		super("Audio588538_PlaylistManager");
	}

	/**
	 * The max age of 0 turns off the age check in loadPlaylist, so a saved playlist of any age is
	 * accepted. The one-day default applies only to intents that lack this extra.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio588538_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return loadStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, since an expand may end in
	 * a save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = loadStatus(context);
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = loadStatus(context);
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is not cancelled while status is SAVING, so a save that is running is left to
		// finish.
		if (status != PlaylistStatus.SAVING
			&& loader != null
			&& (loader.isRunning()
			|| loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null
			&& (expander.isRunning()
			|| expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/** @see android.app.IntentService#onStartCommand(android.content.Intent, int, int) */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			final String action = intent.getAction();

			// onStartCommand runs on the main thread before the intent is queued, so the cancel
			// reaches a load or expand that is already running in onHandleIntent. The intent is
			// still passed on to super, and onHandleIntent then does nothing with it.
			if (ACTION_CANCEL.equals(action)) {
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

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Audio588538_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. A stored name that matches no constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus loadStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREFS_SHARED, MODE_PRIVATE);

		if (prefs != null) {
			if (prefs.contains(STATUS_PREF)) {
				status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	private void saveStatusPref(String key, PlaylistStatus value) {

		SharedPreferences prefs = getSharedPreferences(PREFS_SHARED, MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(key, value.name());
				// commit writes synchronously, so a loadStatus call made right after this sees the
				// new value.
				edit.commit();
			}
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of one day (86,400,000 ms) applies only when the extra is missing.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					PLAYLIST_DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
					// The cancel checks come before the null check, so a cancelled load reports an
					// error even if a playlist was read.
					if (cancelled
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {

							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);

							// Playlist
							Audio588538_PlaylistManager.this.loadedPlaylist = loadedPlaylist;

							// Filename
							i.putExtra(EXTRA_FILENAME, filename);

							// Playlist Id
							i.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

							localBroadcastManager.sendBroadcast(i);

						}
					} else {
						// The status sent is whatever loadPlaylist left, for example STALE or
						// NOT_FOUND.
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(i);
					}
				} else {
					// A missing or empty filename skips loading entirely.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion needs an earlier load or setLoadedPlaylist. Without one, the last else
				// reports ERROR_EXPANDING with no id.
				Playlist playlistToExpand = Audio588538_PlaylistManager.loadedPlaylist;
				if (playlistToExpand != null) {
					String loadedPlaylistId = playlistToExpand.id;
					// Resource Ids
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					// Save playlist?
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, but savePlaylist then rejects it and ends
					// in ERROR_SAVING.
					boolean save = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylistId);
						return;
					} else if (playlistToExpand != null) {
						Resources resources = getResources();
						if (resources != null) {

							// Stored in the field so that onDestroy or a cancel request can stop
							// it while expand runs.
							expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
							if (expander != null) {

								// Load arrays from resources.
								String[] filesArray = resources.getStringArray(filesResId);
								String[] titlesArray = resources.getStringArray(titlesResId);
								String[] descArray = resources.getStringArray(descriptionsResId);
								String[] trackTypesArray = resources.getStringArray(trackTypesResId);

								// Copy metadata from the playlist
								expander.artist = playlistToExpand.artist;
								expander.genre = playlistToExpand.genre;
								expander.album = playlistToExpand.album;
								expander.artwork = playlistToExpand.artwork;

								expandedPlaylist = expander.expand(
									filesArray, titlesArray, descArray, trackTypesArray).build();
							}
						}
					}

					// Cancellation is checked before the result, so a cancelled expand never
					// replaces the stored playlist.
					if (expander != null
						&& expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {

							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);

							// Expanded Playlist
							Audio588538_PlaylistManager.loadedPlaylist = expandedPlaylist;

							// Playlist Id
							i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

							localBroadcastManager.sendBroadcast(i);

						}
						// Saving runs after the expanded broadcast, so the status goes EXPANDED,
						// then SAVING, then SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, loadedPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null stored playlist or a missing filename ends in ERROR_SAVING inside
				// savePlaylist.
				savePlaylist(Audio588538_PlaylistManager.loadedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}

	/**
	 * On success it returns early after the SAVED broadcast. A null or empty input, or an
	 * IOException, falls through to ERROR_SAVING and an error broadcast that carries the filename.
	 * Replacing the loader field means onDestroy sees SAVING and leaves this loader alone.
	 */
	private void savePlaylist(Playlist theLoadedPlaylist, String filename) {

		if (theLoadedPlaylist != null && filename != null && !"".equals(filename)) {

			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(theLoadedPlaylist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private Playlist loadPlaylist(String filename, long maxPlaylistAgeMillis) {

		Playlist loadedPlaylist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {

			try {
				// The time is taken before open, so age is measured from when the request started.
				// For example, with the one-day maximum, a timestamp two hours old gives an age of
				// 7,200,000 ms, which is within the limit, so the status is FRESH. A timestamp in
				// the future gives a negative age, which counts as STALE unless the maximum is 0
				// or less.
				long start = System.currentTimeMillis();

				loader.open(this,
					filename);

				if (!loader.isCancelled()
					&& !loader.isFailed()) {

					long playlistAge = start - loader.timestamp;

					if (maxPlaylistAgeMillis <= 0
						|| (playlistAge >= 0l
						&& playlistAge <= maxPlaylistAgeMillis)) {

						loadedPlaylist = loader.readPlaylist(this);

						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(loadedPlaylist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// This catch must come before the IOException one, since FileNotFoundException is
				// its subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return loadedPlaylist;
	}

	/**
	 * The field is set before the preference, so broadcastError sees the new status even if the
	 * write fails.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		saveStatusPref(STATUS_PREF, newStatus);
	}

	private void broadcastSaved(String filename) {

		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);

		// Filename
		i.putExtra(EXTRA_FILENAME, filename);

		localBroadcastManager.sendBroadcast(i);
	}

	/**
	 * Carries the current status name. The filename and playlist id are added only when they are
	 * non-null, so receivers must allow for either one being absent.
	 */
	private void broadcastError(String filename, String playlistId) {

		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);

		// Status
		i.putExtra(EXTRA_STATUS, status.name());

		// Filename
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}

		// Playlist Id
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		localBroadcastManager.sendBroadcast(i);
	}
}
