/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests take effect as soon as they arrive. onStartCommand sets the cancel flag
 * and marks any live loader or expander cancelled before passing the intent on, and onHandleIntent
 * then acts on each queued intent by its action. Each stage records a PlaylistStatus both in the
 * volatile field and in private shared preferences, so static helpers such as getStoredStatus can
 * read progress without a service instance. Results go out as local broadcasts, and a loaded or
 * expanded playlist is kept in the static sharedPlaylist, which the expand and save actions read.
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

public class Audio588543_PlaylistManager extends IntentService {
	private static final String PREFIX = "com.mivorio.dev897117.app1027671.Audio588543.PlaylistManager.";
	/**
	 * Name of the private preferences file where putStatus stores the status under the key STATUS
	 * and getStoredStatus reads it back.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev897117.app1027671.Audio588543.PlaylistManager";
	private static final String STATUS = "STATUS";

	private static final String ACTION_LOAD = "com.mivorio.dev897117.app1027671.Audio588543.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev897117.app1027671.Audio588543.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev897117.app1027671.Audio588543.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev897117.app1027671.Audio588543.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev897117.app1027671.Audio588543.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev897117.app1027671.Audio588543.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev897117.app1027671.Audio588543.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev897117.app1027671.Audio588543.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev897117.app1027671.Audio588543.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * These fields are volatile because onStartCommand runs on the main thread and writes the
	 * cancel state while onHandleIntent may be using them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Nothing here clears this flag, so once a cancel arrives, later load and expand requests
	 * handled by this instance are reported as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so the playlist outlives a single service instance; it is written after a successful
	 * load or expand, and the expand and save actions read it.
	 */
	private static Playlist sharedPlaylist;
	private LocalBroadcastManager broadcastManager;

	public Audio588543_PlaylistManager() {
		super("Audio588543_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist. Without this extra,
	 * onHandleIntent falls back to 86400000 ms, which is one day.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio588543_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}
	
	/**
	 * Returns null when the file is stale, missing or unreadable, or when the loader ends
	 * cancelled or failed; in that last case no status is set here, so the stored status stays
	 * LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		this.loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		PlaylistStatus s = null;
		if (loader != null) {
			try {
				// The time is taken before open, so age is measured from the start of the request.
				// With maxAge 86400000 and a timestamp 90000000 ms old, age exceeds maxAge, the
				// status becomes STALE and null is returned.
				final long now = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					final long age = now - loader.timestamp;
					// a positive max age rejects files older than it (or dated in the future)
					if (maxAge > 0l && (age < 0l || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist here, before onHandleIntent
						// sends the loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				s = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				s = PlaylistStatus.ERROR_LOADING;
			}
			if (s != null) {
				setStatus(s);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored; Enum.valueOf throws IllegalArgumentException
	 * if the stored string is not a constant name.
	 */
	static PlaylistStatus getStoredStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return PREFIX;
	}

	static void setSharedPlaylist(final Playlist playlist) {
		sharedPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
	 * broadcast. A successful save returns early after SAVED, and an IOException falls through to
	 * the same error path.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field is updated first because broadcastError reads status.name() for its EXTRA_STATUS.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		putStatus(STATUS, status);
	}

	private void broadcastPlaylistSaved(final String filename) {
		final Intent i = new Intent();
	    i.setAction(BROADCAST_PLAYLIST_SAVED);
	    i.addCategory(Intent.CATEGORY_DEFAULT);
	    i.putExtra(EXTRA_FILENAME, filename);
	    broadcastManager.sendBroadcast(i);
	}
	
	/**
	 * commit writes synchronously, so the new status is on disk before the following broadcast
	 * reaches other components that call getStoredStatus.
	 */
	private void putStatus(final String name, final PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Carries the current status, so callers must call setStatus before this; the filename and
	 * playlist ID are added only when they are non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent i = new Intent();
	    i.setAction(BROADCAST_ERROR);
	    i.addCategory(Intent.CATEGORY_DEFAULT);
	    i.putExtra(EXTRA_STATUS, status.name());
	    if (filename != null) {
	    	i.putExtra(EXTRA_FILENAME, filename);
	    }
	    if (playlistId != null) {
	    	i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	    }
	    broadcastManager.sendBroadcast(i);
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}
	
	/**
	 * These checks read the stored preference rather than the field, so they work from any
	 * component without a running service.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return getStoredStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus s = getStoredStatus(context);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus s = getStoredStatus(context);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING, the loader is left running so an unfinished save is not cut
		// off.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent i) {
		if (i != null) {
			final String action = i.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so an empty filename still
				// passes through LOADING on the way to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = i.getStringExtra(EXTRA_FILENAME);
				final long maxAge = i.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000l);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked after the load returns, so a cancel that arrives
					// during loading overrides the result and reports CANCELLED_LOADING even if a
					// playlist was read.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								final Intent result = new Intent();
							    result.setAction(BROADCAST_PLAYLIST_LOADED);
							    result.addCategory(Intent.CATEGORY_DEFAULT);
							    // sharedPlaylist is set before the broadcast is sent, so receivers
							    // can fetch it through getSharedPlaylist.
							    sharedPlaylist = playlist;
							    result.putExtra(EXTRA_FILENAME, filename);
							    result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							    broadcastManager.sendBroadcast(result);
							}
						} else {
							final Intent result = new Intent();
						    result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						    result.addCategory(Intent.CATEGORY_DEFAULT);
						    // At this point the status is NOT_FOUND, STALE or ERROR_LOADING, or it
						    // is still LOADING when the loader ended failed.
						    result.putExtra(EXTRA_STATUS, status.name());
						    result.putExtra(EXTRA_FILENAME, filename);
						    broadcastManager.sendBroadcast(result);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expands the playlist from the last successful load or expand; with none, the
				// result is ERROR_EXPANDING with no IDs.
				final Playlist playlist = sharedPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					// These four extras name string-array resources and default to 0 when absent;
					// 0 is not a valid resource ID, so callers must supply all four.
					final int fileArgsResId = i.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titleArgsResId = i.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descArgsResId = i.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typeArgsResId = i.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = i.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test because "".equals(null) is false;
					// savePlaylist then reports ERROR_SAVING.
					final boolean save = !"".equals(filename) &&
							i.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expanded = null;
					// A cancel that arrived before expansion starts returns at once, without
					// building the expander.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The expanded playlist keeps the source playlist's ID, title,
							// description, artwork, author and link; only the tracks come from the
							// resource arrays.
							this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								final String[] files = resources.getStringArray(fileArgsResId);
								final String[] titles = resources.getStringArray(titleArgsResId);
								final String[] descriptions = resources.getStringArray(descArgsResId);
								final String[] types = resources.getStringArray(typeArgsResId);
								expander.description = playlist.description;
								expander.artworkUrl = playlist.artworkUrl;
								expander.author = playlist.author;
								expander.link = playlist.link;
								expanded = expander.expand(files, titles, descriptions, types).build();
							}
						}
					}
					// If the expander was cancelled, that takes precedence even when a playlist
					// was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null) {
							final Intent result = new Intent();
						    result.setAction(BROADCAST_PLAYLIST_EXPANDED);
						    result.addCategory(Intent.CATEGORY_DEFAULT);
						    sharedPlaylist = expanded;
						    result.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						    broadcastManager.sendBroadcast(result);
						}
						// The save runs after the expanded broadcast, so listeners see EXPANDED
						// before SAVING and SAVED.
						if (save) {
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is also set inside savePlaylist; setting it here covers the null-playlist
				// path, which goes straight to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(sharedPlaylist, i.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// already handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread even while onHandleIntent is busy. The cancel intent is still handed
	 * to super, so it is also queued and later reaches onHandleIntent, where it does nothing;
	 * stopSelf asks the service to stop, which leads to onDestroy.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// cancel requests act immediately instead of waiting in the work queue
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
