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
 * <p>
 * This service simply handles asynchronous loading/expanding/saving of playlist files.
 *
 */
public class Audio588540_PlaylistManager extends IntentService {

	// constant to define actions we support
	static final String
			ACTION_CANCEL = "com.mivorio.dev897117.app1027671.Audio588540.PlaylistManager.action.CANCEL",
			ACTION_LOAD = "com.mivorio.dev897117.app1027671.Audio588540.PlaylistManager.action.LOAD",
			ACTION_EXPAND = "com.mivorio.dev897117.app1027671.Audio588540.PlaylistManager.action.EXPAND",
			ACTION_SAVE = "com.mivorio.dev897117.app1027671.Audio588540.PlaylistManager.action.SAVE",
			// intent actions to broadcast from the PlaylistManager to the listener when loading or expanding is done
			BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev897117.app1027671.Audio588540.PlaylistManager.broadcast.PLAYLIST_LOADED",
			BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev897117.app1027671.Audio588540.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
			BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev897117.app1027671.Audio588540.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
			// intent action to broadcast from the PlaylistManager to the listener when the playlist save is complete
			BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev897117.app1027671.Audio588540.PlaylistManager.broadcast.PLAYLIST_SAVED",
			BROADCAST_ERROR = "com.mivorio.dev897117.app1027671.Audio588540.PlaylistManager.broadcast.ERROR";

	// intent extra data to specify name of file holding playlist data
	static final String
			EXTRA_FILENAME = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME",
			// intent extra to specify maximum acceptable age in milliseconds of playlist data
			EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.MAX_AGE_MILLISECS",
			// intent extras to indicate resource ids for the arrays used to expand
	// the playlist
			EXTRA_FILES_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILES_RES_ID",
			EXTRA_TITLES_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.TITLES_RES_ID",
			EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			EXTRA_PLAYLIST_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.PLAYLIST_ID",
			EXTRA_STATUS = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.STATUS";

	// the name of the shared preferences file
	private static final String PREFERENCES_NAME = "com.mivorio.dev897117.app1027671.Audio588540.PlaylistManager";

	// shared preferences keys
	private static final String STATUS = "STATUS";

	// the playlist loaded for use by other Activities
	private static Playlist sharedPlaylist;

	// status of the last playlist operation
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// set to true to cancel the current operation
	private volatile boolean cancelled;

	// used to broadcast results to registered receivers
	private LocalBroadcastManager broadcastManager;

	// used to load and save the playlist
	private volatile Playlist.PlaylistLoader playlistLoader;

	// used to expand the playlist
	private volatile Playlist.PlaylistExpander playlistExpander;

	// no-arg constructor required by the framework
	public Audio588540_PlaylistManager() {
		// Names the worker thread; intents are handled one at a time on it, in arrival order.
		super("Audio588540_PlaylistManager");
	}

	static Intent loadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null,
		                                 context,
		                                 Audio588540_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 means any file age is accepted, so this intent never yields STALE.
		// Without the extra, onHandleIntent uses 24 hours.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private Playlist loadPlaylistFile(String file, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before the load, so the age is measured from when loading started.
				final long now = System.currentTimeMillis();
				playlistLoader.open(this, file);
				// A cancelled or failed load sets no status here and returns null.
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					final long fileAge = now - playlistLoader.timestamp;
					// A max age of 0 or less skips the check. Otherwise a future timestamp
					// (negative age) is stale. With a max of 86,400,000 ms, a file written 2 h
					// earlier (age 7,200,000) is accepted.
					if (maxAgeMillis <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillis)) {
						playlist = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Only a fresh playlist reaches AudioService.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						// A stale file returns null, so the caller broadcasts NOT_LOADED with
						// STALE.
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// This must stay before the IOException catch, since FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper
				.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		// Status names are written by setStatus with name(), so valueOf reads them back.
		if (prefs != null && prefs.contains(STATUS)) {
			value = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return value;
	}

	public static String getPreferencesName() {
		// Has a trailing dot, so this differs from the file name given to getSharedPreferences.
		return PREFERENCES_NAME + ".";
	}

	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String name) {
		// Null or empty names and null playlists are refused before any file access.
		if (playlist == null || name == null || "".equals(name)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(name, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, name);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(name);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(name, null);
				}
			}
		}
	}

	/**
	 * The field feeds broadcasts from this instance. The preference feeds the static is*() checks,
	 * which have no instance.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		putStatus(STATUS, value);
	}

	private void broadcastPlaylistSaved(String name) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, name);

		// broadcast the result
		broadcastManager.sendBroadcast(intent);
	}

	private void putStatus(String key, PlaylistStatus value) {
		final SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit() is synchronous, so a readStatus right after sees the new value; this
				// runs on the worker thread.
				editor.commit();
			}
		}
	}

	private void broadcastError(String fileName, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status, so callers set the status before broadcasting.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			intent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		// broadcast the result
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus value = readStatus(contextWrapper);
		final boolean b = PlaylistStatus.EXPANDING == value;
		return b;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus value = readStatus(contextWrapper);
		final boolean b = (PlaylistStatus.LOADING == value
		                   || PlaylistStatus.EXPANDING == value);
		return b;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus value = readStatus(contextWrapper);
		final boolean b = (PlaylistStatus.SAVING == value
		                   || PlaylistStatus.EXPANDING == value);
		return b;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not cancelled, so the file write can finish.
		if (status != PlaylistStatus.SAVING && playlistLoader != null) {
			// cancels the playlist loader
			if (playlistLoader.isPending()
			    || playlistLoader.isRunning()) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null) {
			// cancels the playlist expander if it's still building
			if (playlistExpander.isPending()
			    || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * This method gets executed asynchronously from onStartCommand
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// always called on a worker thread
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Stored first so that isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				// load the file; if it loads ok, broadcast the filename, otherwise broadcast an error
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMilliseconds = intent
						.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
				boolean loaded = false;
				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylistFile(filename, maxAgeMilliseconds);
					// Cancels from onStartCommand, the loader and the expander all count. They are
					// checked after the load returns.
					loaded = !(cancelled || (playlistLoader != null && playlistLoader.isCancelled())
							   || (playlistExpander != null && playlistExpander.isCancelled()));
					if (!loaded) {
						// set the status
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
				} else {
					// set the status
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final String stringForExtra = filename;
				if (playlist != null) {
					// We just created a new Intent and broadcast it
					final Intent intent2 = new Intent();
					intent2.setAction(BROADCAST_PLAYLIST_LOADED);
					intent2.addCategory(Intent.CATEGORY_DEFAULT);
					// set the shared playlist to the new value
					Audio588540_PlaylistManager.sharedPlaylist = playlist;
					// set the other extras
					intent2.putExtra(EXTRA_FILENAME, stringForExtra);
					intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					// broadcast the result
					broadcastManager.sendBroadcast(intent2);
				} else {
					// We just created a new Intent and broadcast it
					final Intent intent2 = new Intent();
					intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					intent2.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why nothing loaded, e.g. STALE, NOT_FOUND or
					// ERROR_LOADING.
					intent2.putExtra(EXTRA_STATUS, status.name());
					intent2.putExtra(EXTRA_FILENAME, stringForExtra);
					// broadcast the result
					broadcastManager.sendBroadcast(intent2);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// expand the shared playlist
				final Playlist playlist = Audio588540_PlaylistManager.sharedPlaylist;
				if (playlist == null) {
					// nothing to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Kept for the error broadcasts below.
				final String validatedId = playlist.id;
				// All four array ids are needed; getStringArray throws Resources.NotFoundException
				// for id 0.
				final int validatedFilesResId = intent.getIntExtra(
						EXTRA_FILES_RES_ID, 0);
				final int validatedTitlesResId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0);
				final int validatedDescriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int validatedTrackTypeNamesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				boolean saveTour = false;
				// A null filename still passes here; savePlaylist then reports ERROR_SAVING.
				if (!"".equals(filename)) {
					saveTour = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				Playlist expandedPlaylist = null;
				// A cancel that arrived before expansion started.
				if (cancelled) {
					// clean up
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					final Resources res = getResources();
					if (res != null) {
						// construct an expander using the values for the existing playlist that we're expanding
						playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (playlistExpander != null) {
							String[] routeFilenames = res.getStringArray(validatedFilesResId);
							String[] routeNames = res.getStringArray(validatedTitlesResId);
							String[] routeDescriptions = res.getStringArray(validatedDescriptionsResId);
							String[] routeTrackTypeNames = res.getStringArray(validatedTrackTypeNamesResId);
							playlistExpander.title = playlist.title;
							playlistExpander.subtitle = playlist.subtitle;
							playlistExpander.description = playlist.description;
							playlistExpander.details = playlist.details;
							expandedPlaylist = playlistExpander.expand(routeFilenames, routeNames,
							                                              routeDescriptions,
							                                              routeTrackTypeNames)
							        .build();
						}
					}
				}
				// Checked after build(), so a cancel during the build wins over any result.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					// this happens when playlist expansion was cancelled before it
					// finished
					// clean up
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, validatedId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						// We just created a new Intent and broadcast it
						final Intent intent2 = new Intent();
						intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						// set the shared playlist to the newly expanded value
						Audio588540_PlaylistManager.sharedPlaylist = expandedPlaylist;
						// set the other extras
						intent2.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						// broadcast the result
						broadcastManager.sendBroadcast(intent2);
					}
					// Runs after the EXPANDED broadcast, so receivers get EXPANDED before SAVED or
					// ERROR.
					if (saveTour) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, validatedId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is shared now; if it is null, the result is
				// ERROR_SAVING.
				final Playlist playlist = Audio588540_PlaylistManager.sharedPlaylist;
				savePlaylist(playlist, filename);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, not the queue, so a cancel can reach the operation running in
		// onHandleIntent. The volatile fields make it visible there.
		if (intent != null) {
			final String action = intent.getAction();
			if (Audio588540_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// cancel any active loading/expanding operations by the PlaylistManager
				cancelled = true;
				if (playlistLoader != null) {
					// cancels the playlist loader
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					// cancels the playlist expander if it's still building
					playlistExpander.cancel();
				}
				// stop the service if the intent that invoked onStartCommand contains a cancel
				// action
				stopSelf();
			}
		}
		// The cancel intent is also queued. onHandleIntent has no branch for it and ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
