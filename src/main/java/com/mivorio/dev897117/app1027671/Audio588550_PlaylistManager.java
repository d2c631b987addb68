/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker
 * thread, and reports each outcome through LocalBroadcastManager broadcasts. Every step records a
 * PlaylistStatus in the volatile status field and also commits it to private SharedPreferences, so
 * the static helpers can query progress from any context without binding to the service. A
 * successful load or expand stores its result in the static currentPlaylist, which expand uses as
 * its source and save writes out, so a load or setCurrentPlaylist must come first. Cancel requests
 * are caught in onStartCommand on the main thread, which flags the running loader or expander
 * instead of waiting in the queue.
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
 * Runs in background thread. Status is available to any interested party
 * throughout the background load process.
 * 
 * Loads a playlist from a file.
 * Expands a playlist with tracks taken from string array resources.
 * Saves an updated playlist to a file.
 */
public class Audio588550_PlaylistManager extends IntentService {
	
	/**
	 * Actions dispatched in onHandleIntent; ACTION_CANCEL is acted on in onStartCommand instead,
	 * and its queued copy does nothing.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev897117.app1027671.Audio588550.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev897117.app1027671.Audio588550.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.mivorio.dev897117.app1027671.Audio588550.PlaylistManager.action.CANCEL";
	private static final String ACTION_SAVE = "com.mivorio.dev897117.app1027671.Audio588550.PlaylistManager.action.SAVE";
	
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILENAME = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Receivers must register with LocalBroadcastManager, since that is the only channel used
	 * here; outcome details travel in EXTRA_FILENAME, EXTRA_PLAYLIST_ID or EXTRA_STATUS.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev897117.app1027671.Audio588550.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev897117.app1027671.Audio588550.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev897117.app1027671.Audio588550.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev897117.app1027671.Audio588550.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev897117.app1027671.Audio588550.PlaylistManager.broadcast.ERROR";
	
	private static final String EXTRA_STATUS = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.STATUS";

	private static final String PREFS_NAME = "com.mivorio.dev897117.app1027671.Audio588550.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";

	/**
	 * Static, so the last loaded or expanded playlist outlives each service instance; expand reads
	 * it as its source and save writes it to a file.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
	 * cancel them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel intent and never cleared in this instance, so later load or expand intents
	 * handled by the same instance are also reported as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Assigned in onCreate, which runs before onStartCommand and onHandleIntent, so every
	 * broadcast helper can rely on it.
	 */
	private LocalBroadcastManager broadcastManager;

	
	/**
	 * Creates a Intent for the PlaylistManager to load a playlist.
	 * 
	 * @param context
	 *            Application context
	 * @param filename
	 *            Name of the playlist file
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio588550_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the staleness check in loadPlaylist; without this extra
		// onHandleIntent would fall back to a one-day limit.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}

	public Audio588550_PlaylistManager() {
		super("Audio588550_PlaylistManager");
	}

	/**
	 * Loads a Playlist object from a file.
	 * 
	 * @param filename
	 *            Name of the file
	 * @param maxAgeMillis
	 *            Maximum age of playlist cache file in milliseconds
	 * @return a Playlist object or null if file not found, stale or damaged
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// Published to the field before opening so a cancel arriving mid-load can reach this
		// loader.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before open so the age is measured from when the request started.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				// Stop here if loading was cancelled or failed
				if (loader.isCancelled() || loader.isFailed()) {
					// Returns null without changing status, which stays at the LOADING value set
					// by the caller.
					return playlist;
				}
				// Example: maxAgeMillis 86,400,000 (one day) and a timestamp 90,000,000 ms before
				// now gives STALE and a null result; a timestamp in the future gives a negative
				// age and is also STALE; maxAgeMillis 0 skips both tests.
				long age = now - loader.timestamp;
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent stores currentPlaylist and sends
					// the LOADED broadcast.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the committed status, so it reflects the last step written by any instance; UNKNOWN
	 * when nothing was stored, and the stored string must be an enum constant name as saveStatus
	 * writes it.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			String s = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(s);
		}
		return status;
	}

	public static String getPrefsName() {
		return "com.mivorio.dev897117.app1027671.Audio588550.PlaylistManager.";
	}

	/**
	 * Lets callers supply the source for a later expand or save without loading a file.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio588550_PlaylistManager.currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips to ERROR_SAVING and an error
		// broadcast, as does an IOException; only a successful save returns early with SAVED.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the field with a saving loader; onDestroy leaves the loader alone while
			// status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}		
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus status) {
		// The field is updated before the preferences, so the next broadcast reads the same value
		// the static helpers will see.
		this.status = status;
		saveStatus(KEY_STATUS, status);
	}
	
	private void broadcastSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void saveStatus(String field, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(field, status.name());
				// commit() writes synchronously on the worker thread, so readStatus sees the new
				// value as soon as this returns.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String id) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status the caller set just before, such as CANCELLED_LOADING or
		// ERROR_SAVING.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);				
		}
		if (id != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(broadcast);	
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Stop a running loader or expander when the service is destroyed,
		// unless a save is in progress
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	/**
	 * The IntentService invokes this method in its own thread.
	 */
	protected void onHandleIntent(Intent intent) {
		// IntentService handles intents in arrival order, so an expand queued after a load sees
		// the currentPlaylist that load stored.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default (60*60*24*1000 = 86,400,000 ms) applies only when the extra
				// is absent.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 60 * 60 * 24 * 1000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// If any cancel flag is set, the result is dropped even when a playlist was
					// read, and CANCELLED_LOADING is reported.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist == null) {
							// The status extra tells receivers whether the file was STALE,
							// NOT_FOUND or ERROR_LOADING.
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
							return;
						} else {
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before sending so receivers calling getCurrentPlaylist
								// get the new playlist.
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
							return;
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Without a source from an earlier load or setCurrentPlaylist, control drops to
				// ERROR_EXPANDING with no playlist id.
				Playlist source = currentPlaylist;
				Playlist playlist = null;
				if (source != null) {
					String playlistId = source.id;
					// Each resource id defaults to 0, which getStringArray cannot resolve, so
					// callers must supply all four.
					int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfter = false;
					// A null filename still passes this test and reads the flag; savePlaylist then
					// rejects it with ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						playlist = null;
						return;
					} else {
						if (source != null) {
							Resources resources = getResources();
							if (resources != null) {
								// Published to the field before expanding so a cancel can reach
								// it; the result keeps the source id, title and metadata copied
								// below.
								expander = new Playlist.PlaylistExpander(source.id, source.title);
								if (expander != null) {
									String[] files = resources.getStringArray(filesId);
									String[] titles = resources.getStringArray(titlesId);
									String[] descriptions = resources.getStringArray(descriptionsId);
									String[] trackTypes = resources.getStringArray(trackTypesId);
									expander.description = source.description;
									expander.imageUrl = source.imageUrl;
									expander.author = source.author;
									expander.link = source.link;
									playlist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// Checked after expand returns, so a cancelled expansion's result is discarded
					// even if build produced one.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (playlist != null) {
						// The EXPANDED broadcast goes out before the optional save, so receivers
						// see EXPANDED before SAVED or a save error.
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist. currentPlaylist is replaced
						// with it just below.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						if (saveAfter) {
							savePlaylist(playlist, filename);
						}
						return;
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
				}
				// Reached only when there was no source playlist.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves currentPlaylist as it stands when this intent is handled, after any
				// earlier queued load or expand.
				savePlaylist(Audio588550_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				return;
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, so a cancel takes effect at once instead
		// of queuing behind the running load or expand.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stops the service, so intents still queued behind the current one are not
				// handled.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
