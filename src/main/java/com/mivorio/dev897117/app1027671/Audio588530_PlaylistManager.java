/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, handling one
 * queued intent at a time. Each step calls setStatus, which keeps the status in memory and also
 * commits it to private shared preferences, so other components can query it through readStatus
 * and the is* helpers. Results go out as local broadcasts whose actions start with actionPrefix.
 * EXPAND and SAVE work on the static loadedPlaylist, so a LOAD must succeed first, or
 * setLoadedPlaylist must be called. CANCEL is caught in onStartCommand on the main thread, which
 * is why the loader, expander, flag and status fields are volatile.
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

public class Audio588530_PlaylistManager extends IntentService {

	private LocalBroadcastManager broadcastManager;

	/**
	 * The static ACTION_* constants are built from this prefix once, when the class initialises.
	 * The broadcast actions are built from it each time one is sent.
	 */
	private static String actionPrefix = "com.mivorio.dev897117.app1027671.Audio588530.PlaylistManager.";
	private static final String ACTION_LOAD = actionPrefix + "action.LOAD";
	private static final String ACTION_EXPAND = actionPrefix + "action.EXPAND";
	private static final String ACTION_CANCEL = actionPrefix + "action.CANCEL";
	private static final String ACTION_SAVE = actionPrefix + "action.SAVE";

	private static final String EXTRA_FILENAME = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.STATUS";

	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Key for the status name inside the PREFS_NAME preferences file.
	 */
	private static final String STATUS = "STATUS";
	private static final String PREFS_NAME = "com.mivorio.dev897117.app1027671.Audio588530.PlaylistManager";

	/**
	 * Written on the worker thread and read or changed on the main thread by onStartCommand and
	 * onDestroy, so the current loader and expander can be cancelled from there.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast send its name as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public static String getActionPrefix() {
		return actionPrefix;
	}

	/**
	 * A max age of 0 makes loadPlaylist accept a file of any age. A LOAD intent without this extra
	 * falls back to one day instead.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent result = new Intent(ACTION_LOAD, null, context,
				Audio588530_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, playlistFilename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	/**
	 * Returns UNKNOWN when no status has been stored. The stored string only ever comes from
	 * writeStatus as status.name(), so valueOf maps it back to the same constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(STATUS)) {
			String statusString = prefs.getString(STATUS,
					PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusString);
		}
		return result;
	}

	/**
	 * EXPANDING also counts as loading, and isSaving below counts it too, because an expand can be
	 * followed by a save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		boolean result = (status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING);
		return result;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		boolean result = (status == PlaylistStatus.EXPANDING);
		return result;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		boolean result = (status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING);
		return result;
	}

	public Audio588530_PlaylistManager() {
		super("Audio588530_PlaylistManager");
	}

	/**
	 * commit() writes synchronously, so a readStatus call from another component sees the new
	 * status before the worker goes on to the next step.
	 */
	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, status.name());
				prefsEditor.commit();
			}
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(STATUS, status);
	}

	/**
	 * Opens the file first. If the loader ends up cancelled or failed, the method returns null and
	 * leaves the status at LOADING. Otherwise it reads the playlist only when it is fresh enough.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {
		Playlist result = null;

		this.playlistFile = new Playlist.PlaylistLoader();

		if (this.playlistFile != null) {
			try {
				long now = System.currentTimeMillis();
				this.playlistFile.open(this,
						playlistFilename);
				if (this.playlistFile.isCancelled()
						|| this.playlistFile.isFailed()) {
				} else {
					// The age is measured from the time taken before open(). Example:
					// maxAgeMillisecs 86,400,000 and a timestamp two days old gives an age of
					// 172,800,000, so the status becomes STALE and null is returned. A timestamp
					// in the future gives a negative age, which is also STALE when a max age is
					// set.
					long age = now - this.playlistFile.timestamp;
					if ((maxAgeMillisecs <= 0)
							|| ((age >= 0) && (age <= maxAgeMillisecs))) {
						result = this.playlistFile
								.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends the PLAYLIST_LOADED
						// broadcast.
						AudioService.onPlaylistLoaded(result);
					} else if (maxAgeMillisecs > 0) {
						// Too old
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so this catch must come
				// first or NOT_FOUND would be reported as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
				result = null;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				result = null;
			}
		}

		return result;
	}

	/**
	 * Static, so it outlives a single service instance within the process and is shared by the
	 * static accessors below.
	 */
	private static Playlist loadedPlaylist;

	static Playlist getLoadedPlaylist() {
		return Audio588530_PlaylistManager.loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		Audio588530_PlaylistManager.loadedPlaylist = playlist;
	}

	/**
	 * A null playlist or an empty or null filename never reaches the loader. Both cases, like an
	 * IOException, end as ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = true;

		if (playlist == null) {
			saved = false;
		} else if ((filename == null) || ("".equals(filename))) {
			saved = false;
		} else {
			// SAVING is set before save() starts, so onDestroy will not cancel this loader while
			// it is writing.
			setStatus(PlaylistStatus.SAVING);
			this.playlistFile = new Playlist.PlaylistLoader(
					playlist);
			if (this.playlistFile != null) {
				try {
					this.playlistFile.save(this,
							filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					saved = true;
				} catch (IOException e) {
					e.printStackTrace();
					saved = false;
				}
			}
		}

		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(this.actionPrefix
				+ "broadcast.PLAYLIST_SAVED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Each caller sets the failing status first, so EXTRA_STATUS names the failure. The filename
	 * and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast
				.setAction(this.actionPrefix + "broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(broadcast);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set here because onCreate runs before any onHandleIntent call, and every broadcast below
		// needs it.
		this.broadcastManager = LocalBroadcastManager
				.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is cancelled only when no save is in progress. A running expander is
		// cancelled whatever the status.
		if ((this.status != PlaylistStatus.SAVING)
				&& (this.playlistFile != null)
				&& (this.playlistFile.isPending() || this.playlistFile.isRunning())) {
			this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((this.expander != null)
				&& (this.expander.isPending() || this.expander
						.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is recorded before the filename is checked, so a bad intent still passes
				// through LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);

				final String playlistFilename = intent
						.getStringExtra(EXTRA_FILENAME);
				// If the extra is absent, the limit defaults to 86,400,000 ms, which fits in the
				// int product before it is widened to long.
				final long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // 1 day

				if ((playlistFilename == null)
						|| ("".equals(playlistFilename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				} else {
					// Load the playlist
					Playlist playlist = loadPlaylist(playlistFilename,
							maxAgeMillisecs);
					// Cancellation is checked before the result, so even a playlist that was read
					// successfully is reported as CANCELLED_LOADING.
					if (this.cancelled
							|| ((this.playlistFile != null) && this.playlistFile
									.isCancelled())
							|| ((this.expander != null) && this.expander
									.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					} else if (playlist == null) {
						Intent broadcast = new Intent();
						broadcast.setAction(this.actionPrefix
								+ "broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, this.status.name());
						broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
						this.broadcastManager.sendBroadcast(broadcast);
					} else {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast
									.setAction(this.actionPrefix
											+ "broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before the broadcast, so receivers can fetch
							// it through getLoadedPlaylist. The broadcast carries only the
							// filename and id.
							Audio588530_PlaylistManager.this.loadedPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							this.broadcastManager.sendBroadcast(broadcast);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = Audio588530_PlaylistManager.this.loadedPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String playlistId = playlist.id;
					// Each resource id defaults to 0 when its extra is missing. getStringArray
					// throws Resources.NotFoundException for an id that does not exist, and it is
					// not caught here.
					int filesArrayId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					int titlesArrayId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					int descriptionsArrayId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesArrayId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty string turns saving off. A null filename with the flag set
					// still gives true, and savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					// A cancel that arrived before this intent ran stops the expand here, before
					// any resources are read.
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist == null) {
						// Not loaded
					} else {
						Resources resources = getResources();
						if (resources == null) {
							// Unable to access resources
						} else {
							this.expander = new Playlist.PlaylistExpander(
									playlist.id, playlist.title);
							if (this.expander != null) {
								String[] filesArray = resources
										.getStringArray(filesArrayId);
								String[] titlesArray = resources
										.getStringArray(titlesArrayId);
								String[] descriptionsArray = resources
										.getStringArray(descriptionsArrayId);
								String[] trackTypesArray = resources
										.getStringArray(trackTypesArrayId);
								// The expander is created from the id and title only, so the
								// remaining metadata is copied across before expand runs.
								this.expander.description = playlist.description;
								this.expander.imageUrl = playlist.imageUrl;
								this.expander.author = playlist.author;
								this.expander.link = playlist.link;
								expandedPlaylist = this.expander
										.expand(filesArray, titlesArray,
												descriptionsArray,
												trackTypesArray).build();
							}
						}
					}

					// As with loading, a cancelled expander wins over any result it may have
					// built.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast
									.setAction(this.actionPrefix
											+ "broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the loaded one, so a later SAVE
							// writes the expanded version.
							Audio588530_PlaylistManager.this.loadedPlaylist = expandedPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);
							this.broadcastManager.sendBroadcast(broadcast);
						}
						// The save runs after the EXPANDED broadcast, so the status then moves on
						// to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever loadedPlaylist currently holds. If nothing has been loaded,
				// savePlaylist ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = Audio588530_PlaylistManager.this.loadedPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
		}
	}

	/**
	 * Runs on the main thread each time the service is started, before the intent is queued. This
	 * lets CANCEL reach a loader or expander that the worker is still running.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if ((intent != null)
				&& ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			if (this.playlistFile != null) {
				// Setting the state directly makes isCancelled() true for the loader, which
				// loadPlaylist and onHandleIntent both check.
				this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			stopSelf();
		}

		// The CANCEL intent is still passed on, so it is queued and later reaches onHandleIntent,
		// where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
