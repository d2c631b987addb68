/*
 * Runs playlist work on one background worker thread: load, expand and save intents read a
 * playlist file, widen the shared loaded playlist with tracks from string-array resources, or
 * write it out, and outcomes go out as local broadcasts. Progress is stored as a PlaylistStatus
 * both in a field and in private shared preferences, so readStatus and the isLoading, isSaving and
 * isExpanding helpers can query it from any context. The loaded playlist sits in a static field
 * that load and expand replace and save reads, so expand and save depend on an earlier load or
 * setLoadedPlaylist. A cancel intent is acted on in onStartCommand, before it reaches the worker
 * queue, by flagging the running loader or expander.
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

public class Audio588512_PlaylistManager extends IntentService {
	/**
	 * Shared prefix for both the accepted actions and the broadcast actions; getActionPrefix
	 * returns it to other classes.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev897117.app1027671.Audio588512.PlaylistManager.";

	/**
	 * Name of the private preferences file holding the status; writeStatus and readStatus must use
	 * the same name.
	 */
	private static final String PREFS_KEY = "com.mivorio.dev897117.app1027671.Audio588512.PlaylistManager";

	// Name and Key Extra Constants
	private static final String EXTRA_FILENAME = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME";
	/**
	 * Age limit in milliseconds for a load; a value of 0 or less turns the staleness check off.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Resource id of a string array; each of the four RES_ID extras reads as 0 when absent.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Carries the name of the PlaylistStatus current when the broadcast was built.
	 */
	private static final String EXTRA_STATUS = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.STATUS";

	// Intent actions and broadcasts
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * Preferences key under which the status name is stored.
	 */
	private static final String STATUS_KEY = "STATUS";

	/**
	 * Static, so it outlives a single service instance for as long as the class stays loaded.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Written on the main thread in onStartCommand and read on the worker thread, hence volatile;
	 * nothing resets it, so once set, later loads on this instance report cancelled and later
	 * expands stop early.
	 */
	private volatile boolean cancelled;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistLoader fileTask;

	private volatile Playlist.PlaylistExpander expandTask;

	private LocalBroadcastManager broadcaster;

	public Audio588512_PlaylistManager() {
		super("Audio588512_PlaylistManager");
	}

	/**
	 * Opens the file through a new PlaylistLoader kept in fileTask so a cancel can reach it, and
	 * returns null on cancel, failure, staleness or I/O error, setting STALE, NOT_FOUND or
	 * ERROR_LOADING where it applies; only a fresh read sets FRESH and informs AudioService.
	 * Example: maxAge 86400000 with a file timestamp 90000000 ms old gives delta 90000000, over
	 * the limit, so STALE.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAge) {
		Playlist loadedPlaylist;
		fileTask = new Playlist.PlaylistLoader();
		if (fileTask == null) {
			loadedPlaylist = null;
		} else {
			try {
				// Taken before open so the age is measured from the start of the load.
				final long time = System.currentTimeMillis();

				fileTask.open(this, fileName);

				if (fileTask.isCancelled() || fileTask.isFailed()) {
					loadedPlaylist = null;
				} else {

					final long delta = time - fileTask.timestamp;
					// A negative delta means a timestamp in the future and is also treated as
					// stale; maxAge 0 skips both tests.
					if (maxAge > 0 && (delta < 0 || delta > maxAge)) {
						loadedPlaylist = null;
						setStatus(PlaylistStatus.STALE);
					} else {
						loadedPlaylist = fileTask.readPlaylist(Audio588512_PlaylistManager.this);

						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
				}

			} catch (final FileNotFoundException notfound) {
				setStatus(PlaylistStatus.NOT_FOUND);
				loadedPlaylist = null;
			} catch (final IOException io) {
				io.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				loadedPlaylist = null;
			}
		}
		return loadedPlaylist;
	}

	/**
	 * Updates the in-memory status and persists it in one step, so readStatus sees every change.
	 */
	private void setStatus(final PlaylistStatus value) {
		status = value;
		writeStatus(STATUS_KEY, status);
	}

	private void writeStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(key, status.name());
				// commit writes synchronously, so the status is stored before the caller goes on
				// to broadcast.
				edit.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the main thread before the intent joins the worker queue, so a cancel takes effect
	 * while an earlier intent is still being handled; the cancel intent is still passed on and
	 * onHandleIntent does nothing with it.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;

				if (fileTask != null) {
					// The loader is stopped by setting its state field directly.
					fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expandTask != null) {
					expandTask.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Handles one queued intent at a time on the worker thread, dispatching on the action; load,
	 * expand and save report through a result broadcast or through broadcastError with the status
	 * current at that moment.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before the file name is checked, so readers see LOADING even for a request
				// that then fails.
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {

					final Playlist loadedPlaylist = loadPlaylist(fileName, maxAge);
					// Cancel is checked after the load returns and overrides its result: a
					// playlist already read is not stored and the outcome is CANCELLED_LOADING.
					if (cancelled || (fileTask != null && fileTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else {
						if (loadedPlaylist == null) {
							// Broadcast that no playlist was loaded
							final Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							// The status tells receivers why nothing loaded, such as STALE or
							// NOT_FOUND.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, fileName);

							broadcaster.sendBroadcast(broadcast);
						} else {
							if (loadedPlaylist != null) {
								// Broadcast that the new playlist was loaded
								final Intent broadcast = new Intent();
								broadcast.setAction(ACTION_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);

								// Stored only on success, so a failed load keeps the previous
								// playlist for expand and save.
								Audio588512_PlaylistManager.loadedPlaylist = loadedPlaylist;
								broadcast.putExtra(EXTRA_FILENAME, fileName);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

								broadcaster.sendBroadcast(broadcast);
							}
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expand works on the playlist left by the last load, expand or setLoadedPlaylist.
				final Playlist playlist = Audio588512_PlaylistManager.loadedPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {

					final String playlistId = playlist.id;
					final int sourceFileNamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int sourceTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int sourceDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int sourceTrackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					final String destinationFileName = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs both the flag and a destination name other than the empty
					// string.
					final boolean save = (!("".equals(destinationFileName))
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					Playlist expandedPlaylist;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						expandedPlaylist = null;
						broadcastError(null, playlist.id);
						return;
					} else {
						if (playlist == null) {
							expandedPlaylist = null;
						} else {
							final Resources res = getResources();
							if (res == null) {
								expandedPlaylist = null;
							} else {
								expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.title);
								if (expandTask == null) {
									expandedPlaylist = null;
								} else {

									final String[] fileNames = res.getStringArray(sourceFileNamesResId);
									final String[] titles = res.getStringArray(sourceTitlesResId);
									final String[] descriptions = res.getStringArray(sourceDescriptionsResId);
									final String[] extensions = res.getStringArray(sourceTrackTypeResId);
									// Playback settings are copied across so the expanded playlist
									// keeps the shuffle mode, current index, repeat mode and
									// position of the current one.
									expandTask.shuffleMode = playlist.shuffleMode;
									expandTask.currentIndex = playlist.getCurrentIndex();
									expandTask.repeatMode = playlist.repeatMode;
									expandTask.position = playlist.position;
									expandedPlaylist = expandTask.expand(fileNames, titles,
											descriptions, extensions).build();
								}
							}
						}
					}

					// A cancel that arrived during expand wins over the result, so the expanded
					// playlist is neither stored, broadcast nor saved.
					if (expandTask != null && expandTask.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expandedPlaylist);

							if (expandedPlaylist != null) {
								// Broadcast that the new playlist was expanded
								final Intent broadcast = new Intent();
								broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);

								Audio588512_PlaylistManager.loadedPlaylist = expandedPlaylist;

								broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

								broadcaster.sendBroadcast(broadcast);
							}

							if (save) {
								// Uses the same save path as a save intent, which replaces
								// fileTask and reports SAVED or ERROR_SAVING in a broadcast of its
								// own after the EXPANDED one.
								savePlaylist(expandedPlaylist, destinationFileName);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// The target is the current static playlist; savePlaylist reports an error if none
				// is set or the name is null or empty.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = Audio588512_PlaylistManager.loadedPlaylist;
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Wraps the playlist in a new PlaylistLoader kept in fileTask and writes it to fileName,
	 * ending in SAVED with a saved broadcast or ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			// Save through a new loader that wraps the playlist
			setStatus(PlaylistStatus.SAVING);
			fileTask = new Playlist.PlaylistLoader(playlist);
			if (fileTask == null) {
			} else {
				try {
					fileTask.save(Audio588512_PlaylistManager.this, fileName);

					// Broadcast that the playlist was saved
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(fileName);
				} catch (final IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}

	/**
	 * The status extra is whatever setStatus stored last, so callers set the specific error status
	 * before calling this.
	 */
	private void broadcastError(final String fileName, final String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Set the status to be the current state on the service
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			broadcast.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcaster.sendBroadcast(broadcast);
	}

	private void broadcastSaved(final String fileName) {
		final Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, fileName);

		broadcaster.sendBroadcast(broadcast);
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored name matching no PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			final String status = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(status);
		}
		return result;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Reads the persisted status, so it answers even while the service is not running; EXPANDING
	 * also counts, since an expand can end in a save.
	 */
	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING also counts as loading.
	 */
	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(final Playlist value) {
		loadedPlaylist = value;
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is left alone so the write is not cut off;
		// otherwise a pending or running loader, and likewise an expander, is cancelled.
		if (status != PlaylistStatus.SAVING && fileTask != null && (fileTask.isPending() || fileTask.isRunning())) {
			fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
			expandTask.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Builds an explicit load intent for this service with the staleness check turned off, so the
	 * file is read however old it is.
	 */
	static Intent buildLoadIntent(final Context context, final String fileName) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio588512_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 disables the staleness check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
}
