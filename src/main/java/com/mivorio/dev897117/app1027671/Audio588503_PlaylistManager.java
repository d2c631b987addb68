/*
 * Runs playlist load, expand and save requests one at a time on a background worker and reports
 * each outcome through local broadcasts. Each request moves a status through setStatus, which
 * keeps it in a volatile field and also commits it to private shared preferences, so the static
 * getStatus, isLoading, isExpanding and isSaving helpers can read it without a service instance. A
 * loaded or expanded playlist is kept in a static field shared across service instances, so
 * expanding and saving work on whatever the last successful load or expansion left there. Cancel
 * requests are caught in onStartCommand as they arrive and set flags that the worker checks after
 * loading or expanding.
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
 */
public class Audio588503_PlaylistManager extends IntentService {

	/**
	 * Preference file that holds the last status under the key STATUS; getStatus and saveStatus
	 * must use the same name or status queries fall back to UNKNOWN.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev897117.app1027671.Audio588503.PlaylistManager";

	/*
	 * BROADCASTS
	 */

	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev897117.app1027671.Audio588503.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev897117.app1027671.Audio588503.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev897117.app1027671.Audio588503.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev897117.app1027671.Audio588503.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Sent through broadcastError with the current status name, plus the filename and playlist id
	 * when they are known.
	 */
	private static final String BROADCAST_ERROR = "com.mivorio.dev897117.app1027671.Audio588503.PlaylistManager.broadcast.ERROR";

	/*
	 * ACTIONS
	 */

	private static final String ACTION_LOAD = "com.mivorio.dev897117.app1027671.Audio588503.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev897117.app1027671.Audio588503.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev897117.app1027671.Audio588503.PlaylistManager.action.SAVE";

	/**
	 * Acted on in onStartCommand on the calling thread; onHandleIntent does nothing when it later
	 * dequeues this action.
	 */
	private static final String ACTION_CANCEL = "com.mivorio.dev897117.app1027671.Audio588503.PlaylistManager.action.CANCEL";

	/*
	 * EXTRAS
	 */

	private static final String EXTRA_FILENAME = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME";
	/**
	 * A value of 0 or less turns off the staleness check in loadPlaylist; when the extra is absent
	 * the load handler uses one day.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_STATUS = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.PLAYLIST_ID";

	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Read only when the expand intent's filename is not the empty string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Static, so it is shared by every instance of this service and by callers of
	 * getCurrentPlaylist; this class sets it only after a successful load or expansion.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Last status set by this instance; broadcastError and the not-loaded broadcast read it, and
	 * onDestroy checks it so that a save is not cancelled.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Set on the main thread by onStartCommand and read by the worker, hence volatile; it is never
	 * reset, so once set, later load and expand requests handled by this instance are reported as
	 * cancelled.
	 */
	private volatile boolean cancelled = false;

	/**
	 * Replaced on each load or save; kept in a field so onStartCommand and onDestroy can mark it
	 * cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistLoader fileLoader;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Creates an IntentService whose worker thread is named after this class.
	 */
	public Audio588503_PlaylistManager() {
		super("Audio588503_PlaylistManager");
	}

	/**
	 * Builds an explicit load intent with a max age of 0, which makes loadPlaylist accept the file
	 * however old it is.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = null;
		intent = new Intent(ACTION_LOAD, null, context,
				Audio588503_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);

		return intent;
	}

	/**
	 * Returns the read playlist only when the file opens, is neither cancelled nor failed and is
	 * fresh enough; every other path returns null and leaves the reason in status as STALE,
	 * NOT_FOUND or ERROR_LOADING, or leaves LOADING unchanged when the loader reports cancelled or
	 * failed.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		Playlist result = null;

		fileLoader = new Playlist.PlaylistLoader();

		if (fileLoader != null) {
			try {
				// The time is taken before open, so the age measures the file's timestamp against
				// when the request started.
				long ts = System.currentTimeMillis();

				fileLoader.open(this, filename);
				if (!fileLoader.isCancelled() && !fileLoader.isFailed()) {
					// For example, with the default max age of 86400000 ms and a file stamped
					// 90000000 ms ago, age exceeds the limit and the status becomes STALE; a
					// timestamp later than now gives a negative age and is also treated as stale.
					long age = ts - fileLoader.timestamp;

					// ensure the playlist hasn't grown stale
					if (maxAgeMillis > 0
							&& (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = fileLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);

			}

		}

		return result;
	}

	/**
	 * Reads the status committed by saveStatus so it can be queried without a running service,
	 * returning UNKNOWN when nothing has been stored; a stored name such as SAVED is turned back
	 * into the enum with valueOf.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctxWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctxWrapper
				.getSharedPreferences(
						PREFS_NAME,
						Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS")) {
			String savedStatus = prefs.getString(
					"STATUS",
					PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(savedStatus);
		}
		return result;
	}

	public static String getNamespace() {
		return "com.mivorio.dev897117.app1027671.Audio588503.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an
	 * error broadcast, while success ends in SAVED and a saved broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null
				&& filename != null && !"".equals(filename)) {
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
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper ctxWrapper) {
		return getStatus(ctxWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper ctxWrapper) {
		boolean result = false;
		PlaylistStatus status = getStatus(ctxWrapper);
		if (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}

	static boolean isSaving(ContextWrapper ctxWrapper) {
		boolean result = false;
		PlaylistStatus status = getStatus(ctxWrapper);
		if (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}

	/**
	 * Updates the field first, then commits the same value; commit writes synchronously, so a
	 * static getStatus call made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Created before any intent is handled, because every broadcast sent by this service goes
		// through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(
				PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish, so only a pending or running load is marked
		// cancelled here, while a pending or running expansion is cancelled either way.
		if (status != PlaylistStatus.SAVING) {
			if (fileLoader != null
					&& (fileLoader.isPending() || fileLoader.isRunning())) {
				fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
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
	 * not call stopSelf().
	 *
	 * @param intent The value passed to {@link Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Status goes to LOADING before the filename is checked, so an empty filename
				// passes through LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(
						EXTRA_FILENAME);

				// defaults to one day
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						86400000L);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(filename, null);
				} else {
					Playlist ds = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after loadPlaylist returns, so a cancel that arrives
					// mid-load still yields CANCELLED_LOADING and an error broadcast even when a
					// playlist was read.
					if (cancelled || (fileLoader != null && fileLoader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);

						broadcastError(filename, null);
					} else if (ds != null) {
						if (ds != null) {
							Intent intent1 = new Intent();
							intent1.setAction(BROADCAST_PLAYLIST_LOADED);
							intent1.addCategory(Intent.CATEGORY_DEFAULT);

							// save the playlist
							Audio588503_PlaylistManager
									.setCurrentPlaylist(ds);
							intent1.putExtra(EXTRA_FILENAME, filename);
							intent1.putExtra(EXTRA_PLAYLIST_ID,
									ds.id);

							broadcastManager.sendBroadcast(
									intent1);
						}
					} else {
						// A null result without cancellation covers stale, missing and unreadable
						// files; receivers tell them apart by the status extra.
						Intent intent1 = new Intent();
						intent1.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						intent1.addCategory(Intent.CATEGORY_DEFAULT);

						intent1.putExtra(EXTRA_STATUS,
								status.name());
						intent1.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(intent1);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expansion starts from the static currentPlaylist, so a load or earlier expansion
				// must have succeeded first; otherwise it ends in ERROR_EXPANDING.
				setStatus(PlaylistStatus.EXPANDING);

				Playlist rawPlaylist = currentPlaylist;

				if (rawPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, null);
					return;
				}

				String playlistId = rawPlaylist.id;

				// Each resource id defaults to 0 when its extra is missing; all four ids are
				// passed to getStringArray below.
				int filesResId = intent
						.getIntExtra(EXTRA_FILES_RES_ID, 0);

				int titlesResId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0);

				int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);

				int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);

				String filename = intent
						.getStringExtra(EXTRA_FILENAME);

				boolean shouldSave = false;
				// A missing filename is null, which does not equal the empty string, so the save
				// flag is still read in that case.
				if (!"".equals(filename)) {
					shouldSave = intent
							.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING,
									false);
				}

				Playlist result = null;

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);

					broadcastError(null, rawPlaylist.id);
					return;
				} else if (rawPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The expander starts with the raw playlist's id and title, copies its
						// creator, info, annotation and tracks, and expand then adds entries from
						// the four string arrays.
						expander = new Playlist.PlaylistExpander(
								rawPlaylist.id,
								rawPlaylist.title);
						if (expander != null) {

							String[] filenames = resources
									.getStringArray(filesResId);

							String[] titles = resources
									.getStringArray(titlesResId);

							String[] descriptions = resources
									.getStringArray(descriptionsResId);

							String[] trackTypes = resources
									.getStringArray(
											trackTypesResId);

							expander.creator = rawPlaylist.creator;
							expander.info = rawPlaylist.info;
							expander.annotation = rawPlaylist.annotation;
							expander.tracks = rawPlaylist.tracks;

							Playlist.PlaylistExpander pe = expander
									.expand(filenames,
											titles, descriptions,
											trackTypes);

							result = pe.build();
						}
					}
				}

				// Checked after the build, so a cancel that arrives during expansion discards the
				// result before it is published or saved.
				if (expander != null) {
					if (expander.isCancelled()) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, playlistId);

						return;
					}
				}

				if (result != null) {
					// AudioService is notified and currentPlaylist is replaced before any save, so
					// a later save request without expanding writes the expanded form, and
					// receivers see the expanded broadcast before any saved or error broadcast.
					setStatus(PlaylistStatus.EXPANDED);

					AudioService.onPlaylistExpanded(result);

					if (result != null) {

						Intent intent1 = new Intent();
						intent1.setAction(BROADCAST_PLAYLIST_EXPANDED);
						intent1.addCategory(Intent.CATEGORY_DEFAULT);

						// save the expanded playlist
						Audio588503_PlaylistManager
								.setCurrentPlaylist(result);
						intent1.putExtra(EXTRA_PLAYLIST_ID,
								result.id);

						broadcastManager.sendBroadcast(
								intent1);
					}

					if (shouldSave) {
						savePlaylist(result, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever the static currentPlaylist holds; if it is null, savePlaylist
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(
						EXTRA_FILENAME);

				// save the playlist
				savePlaylist(
						Audio588503_PlaylistManager
								.getCurrentPlaylist(),
						filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Handles cancel requests as soon as they arrive, before they reach the
	 * worker thread, then queues the intent as usual.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			String action = intent.getAction();
			// Runs on the main thread as each intent arrives, so the flags set here reach a
			// request that is already running on the worker.
			if (Audio588503_PlaylistManager.ACTION_CANCEL
					.equals(action)) {
				cancelled = true;

				if (fileLoader != null) {
					fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}

				// stopSelf asks the system to end the service, and onDestroy then repeats the
				// cancel checks on the loader and expander.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
