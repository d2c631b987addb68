/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread and
 * reports each outcome as a local broadcast. Progress is kept in a volatile field and also written
 * to SharedPreferences, so other components can query it through getStatus, isLoading, isExpanding
 * and isSaving. A load stores its result in the static currentPlaylist. Expand and save then work
 * on that shared value, so they need an earlier load or setCurrentPlaylist call. A cancel request
 * is handled on the main thread in onStartCommand: it sets a flag and cancels the active loader or
 * expander, and the worker checks for that after each step.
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

public class Audio588490_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD = "com.mivorio.dev897117.app1027671.Audio588490.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev897117.app1027671.Audio588490.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev897117.app1027671.Audio588490.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev897117.app1027671.Audio588490.PlaylistManager.action.CANCEL";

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
     * Static, so a loaded playlist outlives any one service instance; expand and save both read
     * it, and load and expand replace it.
     */
    private static Playlist currentPlaylist;
	
    /**
     * Written on the main thread by the cancel path and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the status; setStatus keeps it in step with the persisted value that
     * broadcastError reports.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Held in fields so onStartCommand and onDestroy, on the main thread, can cancel whatever the
     * worker is running.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcastManager;

	public Audio588490_PlaylistManager() {
		super("Audio588490_PlaylistManager");
    }

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which only applies when maxAge
	 * > 0. An intent without this extra gets one day (86400000 ms) instead.
	 */
	static Intent buildLoadIntent(Context context, String uri) {
		final Intent loadIntent = new Intent(Audio588490_PlaylistManager.ACTION_LOAD, null, context, Audio588490_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, uri);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * Returns the parsed playlist, or null when the loader is cancelled, fails, finds the file too
	 * old, finds no file or hits an IO error; status is set to match each case.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		final Audio588490_PlaylistManager playlistManager = this;
		Playlist.PlaylistLoader audio588490PlaylistLoader = new Playlist.PlaylistLoader();
		this.playlistLoader = audio588490PlaylistLoader;
		if (this.playlistLoader == null) {
			return null;
		}
		Playlist loadedPlaylist = null;
		try {
			final long loadStart = System.currentTimeMillis();
			// open can leave the loader failed or cancelled without throwing, so both states are
			// checked before using its timestamp.
			this.playlistLoader.open(playlistManager, fileName);
			if (!this.playlistLoader.isCancelled() && !this.playlistLoader.isFailed()) {
				// Example: maxAge 3600000, loadStart 10000000, timestamp 5000000 gives timeAgo
				// 5000000, which exceeds maxAge, so the result is STALE and nothing is read. A
				// timestamp in the future gives a negative timeAgo and also counts as stale.
				final long timeAgo = loadStart - this.playlistLoader.timestamp;
				if (maxAge > 0 && (timeAgo < 0 || timeAgo > maxAge)) {
					this.setStatus(PlaylistStatus.STALE);
				} else {
					loadedPlaylist = this.playlistLoader.readPlaylist(playlistManager);
					this.setStatus(PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent publishes the playlist to
					// currentPlaylist and broadcasts it.
					AudioService.onPlaylistLoaded(loadedPlaylist);
				}
			}
		} catch (FileNotFoundException e) {
			this.setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return loadedPlaylist;
	}

	/**
	 * Shared start of every action and broadcast string here, so receivers can match on it.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev897117.app1027671.Audio588490.PlaylistManager.";
	}

	/**
	 * Reads the value that saveStatus writes, which works even when no service instance is alive.
	 * valueOf throws if the stored name matches no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper applicationContext) {
		SharedPreferences sp = applicationContext.getSharedPreferences("com.mivorio.dev897117.app1027671.Audio588490.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			return PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN
					.name()));
		}
		return PlaylistStatus.UNKNOWN;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper applicationContext) {
		return getStatus(applicationContext) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper applicationContext) {
		final PlaylistStatus status = getStatus(applicationContext);
		// EXPANDING counts as both loading and saving, because an expansion may be followed by a
		// save.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper applicationContext) {
		final PlaylistStatus status = getStatus(applicationContext);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is left alone so the file write can finish; only a loader that is loading
		// gets cancelled.
		if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null && (this.playlistLoader.isRunning() || this.playlistLoader.isPending())) {
			this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.playlistExpander != null && (this.playlistExpander.isRunning() || this.playlistExpander.isPending())) {
			this.playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Cancellation is handled here so it takes effect while another intent is still being processed
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			if (this.playlistLoader != null) {
				this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.playlistExpander != null) {
				this.playlistExpander.cancel();
			}
			// The cancel intent is still queued by the super call below, and onHandleIntent simply
			// ignores it.
			this.stopSelf();
		}
		// The super call queues the intent for the worker thread, which delivers it to
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		String playlistId;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			this.setStatus(PlaylistStatus.LOADING);
			final String stationListUri = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if (stationListUri == null || "".equals(stationListUri)) {
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				this.broadcastError(stationListUri, null);
				return;
			}
			final Playlist loadedPlaylist = this.loadPlaylist(stationListUri, maxAge);
			// Checked after loading so that a cancel arriving mid-load suppresses the normal
			// result broadcasts.
			if (this.cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
				this.setStatus(PlaylistStatus.CANCELLED_LOADING);
				this.broadcastError(stationListUri, null);
				return;
			}
			// Sends the status set by loadPlaylist (STALE, NOT_FOUND, ERROR_LOADING, or still
			// LOADING if the loader stopped silently), so receivers can tell why nothing was
			// loaded.
			if (loadedPlaylist == null) {
				final Intent notLoadedIntent = new Intent();
				notLoadedIntent.setAction("com.mivorio.dev897117.app1027671.Audio588490.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
				notLoadedIntent.putExtra(EXTRA_FILENAME, stationListUri);
				this.broadcastManager.sendBroadcast(notLoadedIntent);
				return;
			}
			if (loadedPlaylist != null) {
				final Intent playlistAvailableIntent = new Intent();
				playlistAvailableIntent.setAction("com.mivorio.dev897117.app1027671.Audio588490.PlaylistManager.broadcast.PLAYLIST_LOADED");
				playlistAvailableIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Set before the broadcast so that receivers calling getCurrentPlaylist see the
				// new playlist.
				currentPlaylist = loadedPlaylist;
				playlistAvailableIntent.putExtra(EXTRA_FILENAME, stationListUri);
				playlistAvailableIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
				this.broadcastManager.sendBroadcast(playlistAvailableIntent);
			}
			return;
		}
		if (ACTION_EXPAND.equals(action)) {
			Resources resources;
			Playlist expandedPlaylist = null;
			this.setStatus(PlaylistStatus.EXPANDING);
			// Expansion works on the playlist from an earlier load; without one it reports
			// ERROR_EXPANDING.
			final Playlist nonExpandedPlaylist = currentPlaylist;
			if (nonExpandedPlaylist == null) {
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, null);
				return;
			}
			playlistId = nonExpandedPlaylist.id;
			// Callers must supply all four array resource ids; each id defaults to 0 when its
			// extra is missing.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
			// An empty file name disables saving; otherwise the caller's flag decides. A null name
			// with the flag set reaches savePlaylist, which reports ERROR_SAVING.
			final boolean doSave = false != "".equals(saveFileName) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			if (this.cancelled) {
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				this.broadcastError(null, nonExpandedPlaylist.id);
				return;
			} else if (nonExpandedPlaylist != null && (resources = this.getResources()) != null) {
				// Stored in the field before expand runs so a concurrent cancel can reach it.
				this.playlistExpander = new Playlist.PlaylistExpander(nonExpandedPlaylist.id, nonExpandedPlaylist.name);
				if (this.playlistExpander != null) {
					final String[] files = resources.getStringArray(filesResId);
					final String[] titles = resources.getStringArray(titlesResId);
					final String[] descriptions = resources.getStringArray(descriptionsResId);
					final String[] trackTypes = resources.getStringArray(trackTypesResId);
					final Playlist.PlaylistExpander expander = this.playlistExpander;
					expander.description = nonExpandedPlaylist.description;
					expander.imageUrl = nonExpandedPlaylist.imageUrl;
					expander.author = nonExpandedPlaylist.author;
					expander.category = nonExpandedPlaylist.category;
					// The four resource arrays give the track data, and the original playlist's
					// metadata is copied onto the expander before building.
					expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
				}
			}
			// The expander may have been cancelled from the main thread during expand, so this is
			// checked before any result is published.
			if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				this.broadcastError(null, playlistId);
				return;
			}
			if (expandedPlaylist == null) {
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, playlistId);
				return;
			}
			this.setStatus(PlaylistStatus.EXPANDED);
			// AudioService gets the expanded playlist, before currentPlaylist is replaced.
			AudioService.onPlaylistExpanded(expandedPlaylist);
			if (expandedPlaylist != null) {
				final Intent playlistExpandedIntent = new Intent();
				playlistExpandedIntent.setAction("com.mivorio.dev897117.app1027671.Audio588490.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The expanded playlist replaces the loaded one before the broadcast, so later
				// saves write the expanded version.
				currentPlaylist = expandedPlaylist;
				playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				this.broadcastManager.sendBroadcast(playlistExpandedIntent);
			}
			// Saving runs after the expanded broadcast, so status moves EXPANDED, then SAVING,
			// then SAVED or ERROR_SAVING.
			if (doSave) {
				this.savePlaylist(expandedPlaylist, saveFileName);
			}
			return;
		}
		if (ACTION_SAVE.equals(action)) {
			this.setStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist is current; a null playlist or empty name ends in
			// ERROR_SAVING.
			final Playlist playlist = currentPlaylist;
			final String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
			this.savePlaylist(playlist, saveFileName);
			return;
		}
		// Cancel intents already took effect in onStartCommand, so nothing remains to do for them
		// here.
		if (!ACTION_CANCEL.equals(action)) {
			return;
		}
	}

	/**
	 * Requires a non-null playlist and a non-empty file name; any other input, or an IOException,
	 * ends in ERROR_SAVING plus an error broadcast. The loader is kept in the field while status
	 * is SAVING, so onDestroy leaves the write running.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		boolean success = true;
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			this.setStatus(PlaylistStatus.SAVING);
			this.playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (this.playlistLoader == null) {
				return;
			}
			try {
				this.playlistLoader.save(this, fileName);
			} catch (IOException e) {
				e.printStackTrace();
				success = false;
			}
			if (success) {
				this.setStatus(PlaylistStatus.SAVED);
				this.broadcastPlaylistSaved(fileName);
				return;
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(fileName, null);
	}

	private void broadcastPlaylistSaved(String fileName) {
		final Intent playlistSavedIntent = new Intent();
		playlistSavedIntent.setAction("com.mivorio.dev897117.app1027671.Audio588490.PlaylistManager.broadcast.PLAYLIST_SAVED");
		playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		playlistSavedIntent.putExtra(EXTRA_FILENAME, fileName);
		this.broadcastManager.sendBroadcast(playlistSavedIntent);
	}

	/**
	 * Always carries the current status name; the file name and playlist id are added only when
	 * non-null.
	 */
	private void broadcastError(String fileName, String playlistID) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev897117.app1027671.Audio588490.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistID != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Updates the field first so that broadcastError, called just after, sends the new status.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		this.saveStatus("STATUS", status);
	}

	private void saveStatus(String prefName, PlaylistStatus status) {
		SharedPreferences sp = this.getSharedPreferences("com.mivorio.dev897117.app1027671.Audio588490.PlaylistManager", Context.MODE_PRIVATE);
		if (sp == null) {
			return;
		}
		SharedPreferences.Editor ed = sp.edit();
		if (ed == null) {
			return;
		}
		ed.putString(prefName, status.name());
		// commit writes synchronously, so the status is persisted before any broadcast that
		// follows and getStatus reads the latest value.
		ed.commit();
	}

}
