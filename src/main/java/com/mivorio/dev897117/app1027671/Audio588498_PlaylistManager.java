/*
 * An IntentService that runs playlist load, expand and save requests one at a time on its worker
 * thread. Each stage's status is held in a volatile field and also saved to private
 * SharedPreferences under the key "STATUS", so the static helpers can report progress from any
 * ContextWrapper. Results go out as local broadcasts and through the static loadedPlaylist slot: a
 * load fills it, an expand reads it and replaces it, and a save writes whatever it holds. A cancel
 * request is handled in onStartCommand on the main thread, which marks the running loader or
 * expander cancelled; the worker checks this after the work returns.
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

public class Audio588498_PlaylistManager extends IntentService {
	public static final String PLAYLIST_ACTIONS_PREFIX
		= "com.mivorio.dev897117.app1027671.Audio588498.PlaylistManager.action.";
	public static final String PLAYLIST_BROADCASTS_PREFIX
		= "com.mivorio.dev897117.app1027671.Audio588498.PlaylistManager.broadcast.";
	public static final String PLAYLIST_EXTRAS_PREFIX
		= "com.mivorio.dev897117.app1027671.PlaylistManager.extra.";
	/**
	 * Name of the SharedPreferences file that setStatus writes and getStatus reads, always under
	 * the single key "STATUS".
	 */
	public static final String PLAYLIST_STATUS_PREFRENCES
		= "com.mivorio.dev897117.app1027671.Audio588498.PlaylistManager";

	private static final String PLAYLIST_ACTION_LOAD = PLAYLIST_ACTIONS_PREFIX + "LOAD";
	private static final String PLAYLIST_ACTION_EXPAND = PLAYLIST_ACTIONS_PREFIX + "EXPAND";
	private static final String PLAYLIST_ACTION_SAVE = PLAYLIST_ACTIONS_PREFIX + "SAVE";
	private static final String PLAYLIST_ACTION_CANCEL = PLAYLIST_ACTIONS_PREFIX + "CANCEL";

	private static final String PLAYLIST_BROADCAST_PLAYLIST_LOADED = 
		PLAYLIST_BROADCASTS_PREFIX + "PLAYLIST_LOADED";
	private static final String PLAYLIST_BROADCAST_PLAYLIST_NOT_LOADED = 
		PLAYLIST_BROADCASTS_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_BROADCAST_PLAYLIST_EXPANDED = 
		PLAYLIST_BROADCASTS_PREFIX + "PLAYLIST_EXPANDED";
	private static final String PLAYLIST_BROADCAST_PLAYLIST_SAVED = 
		PLAYLIST_BROADCASTS_PREFIX + "PLAYLIST_SAVED";
	private static final String PLAYLIST_BROADCAST_ERROR = 
		PLAYLIST_BROADCASTS_PREFIX + "ERROR";

	private static final String PLAYLIST_EXTRA_FILENAME = PLAYLIST_EXTRAS_PREFIX + "FILENAME";
	private static final String PLAYLIST_EXTRA_FILES_RES_ID
		= PLAYLIST_EXTRAS_PREFIX + "FILES_RES_ID";
	private static final String PLAYLIST_EXTRA_TITLES_RES_ID
		= PLAYLIST_EXTRAS_PREFIX + "TITLES_RES_ID";
	private static final String PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID
		= PLAYLIST_EXTRAS_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String PLAYLIST_EXTRA_TRACK_TYPES_RES_ID
		= PLAYLIST_EXTRAS_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String PLAYLIST_EXTRA_MAX_AGE_MILLISECS
		= PLAYLIST_EXTRAS_PREFIX + "MAX_AGE_MILLISECS";
	private static final String PLAYLIST_EXTRA_STATUS = PLAYLIST_EXTRAS_PREFIX + "STATUS";
	private static final String PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING
		= PLAYLIST_EXTRAS_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String PLAYLIST_EXTRA_PLAYLIST_ID
		= PLAYLIST_EXTRAS_PREFIX + "PLAYLIST_ID";

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
	 * its name is also copied into error and not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Loader used by the current load or save; onStartCommand and onDestroy may set its state to
	 * CANCELLED from the main thread.
	 */
	private volatile Playlist.PlaylistLoader fileTask;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL request and never cleared in this class, so load and expand requests handled
	 * later by the same instance also report cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so it outlives the service instance: LOAD and EXPAND store into it, and EXPAND and
	 * SAVE read from it.
	 */
	private static Playlist loadedPlaylist;
	private LocalBroadcastManager broadcastManager;

	public Audio588498_PlaylistManager() {
		super(Audio588498_PlaylistManager.class.getSimpleName());
	}

	/**
	 * A maximum age of 0 makes loadPlaylist accept the file however old it is. Without this extra,
	 * onHandleIntent falls back to 86400000 ms (24 × 60 × 60 × 1000, one day).
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent i = new Intent(PLAYLIST_ACTION_LOAD, null, ctx,
				Audio588498_PlaylistManager.class);
		i.putExtra(PLAYLIST_EXTRA_FILENAME, filename);
		i.putExtra(PLAYLIST_EXTRA_MAX_AGE_MILLISECS, 0l);
		
		return i;
	}

	/**
	 * Returns null when the file is missing, too old, unreadable, or when the loader reports it
	 * was cancelled or failed. The status set here tells which, and onHandleIntent forwards it.
	 * For example, with a maximum age of 86400000 and a file timestamp 90000000 ms old, the age
	 * exceeds the limit, so the status is STALE and the result is null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		
		fileTask = new Playlist.PlaylistLoader();
		if (fileTask != null) {
			try {
				// The time is read before opening the file, so the time spent opening does not add
				// to the file's age.
				long nowMillis = System.currentTimeMillis();

				fileTask.open(this, filename);
				// A cancelled or failed loader sets no status here, so it stays LOADING and
				// onHandleIntent's cancel check decides what is reported.
				if (!(fileTask.isCancelled() || fileTask.isFailed())) {
					long fileAgeMillisecs = nowMillis - fileTask.timestamp;
					// A non-positive maximum age accepts the file whatever its age.
					if (maxAgeMilliSecs <= 0
							|| (fileAgeMillisecs >= 0 && fileAgeMillisecs <= maxAgeMilliSecs)) {
						playlist = fileTask.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist before onHandleIntent stores it and sends
						// the LOADED broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
			}
			catch (FileNotFoundException e) {
				// A missing file is not an error broadcast: the null result makes onHandleIntent
				// send NOT_LOADED carrying NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the persisted status, so callers without the service instance still see the last stage
	 * reached. Returns UNKNOWN when nothing has been stored yet. The stored text must be a
	 * PlaylistStatus constant name, which setStatus guarantees, because valueOf throws otherwise.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PLAYLIST_STATUS_PREFRENCES, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status; 
	}

	/**
	 * Common root of the action and broadcast prefixes; the extras prefix does not start with it.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev897117.app1027671.Audio588498.PlaylistManager.";
	}

	
	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Audio588498_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}

	/**
	 * Reports ERROR_SAVING along with the filename, which may be null, when there is nothing to
	 * save or no filename. Otherwise it moves the status SAVING → SAVED and broadcasts the
	 * filename, or falls back to ERROR_SAVING if the write throws.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			fileTask = new Playlist.PlaylistLoader(playlist);
			if (fileTask != null) {
				try {
					fileTask.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * commit() writes synchronously, so once this returns, getStatus from another context already
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction(PLAYLIST_BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(PLAYLIST_EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_STATUS_PREFRENCES, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(key, status.name());
				ed.commit();
			}
		}
	}
	
	/**
	 * Takes its status from the field, so callers set the status first. The filename and playlist
	 * ID extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent i = new Intent();
		i.setAction(PLAYLIST_BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(PLAYLIST_EXTRA_STATUS, status.name());
		if (filename != null)
			i.putExtra(PLAYLIST_EXTRA_FILENAME, filename);
		if (playlistID != null)
			i.putExtra(PLAYLIST_EXTRA_PLAYLIST_ID, playlistID);
		broadcastManager.sendBroadcast(i);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast in this class goes through this manager, so it must exist before
		// onHandleIntent runs.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish. Only a pending or running load, or an expansion,
		// is marked cancelled.
		if (status != PlaylistStatus.SAVING && fileTask != null && (fileTask.isPending() || fileTask.isRunning())) {
			fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (PLAYLIST_ACTION_LOAD.equals(action)) {
				// Set before any checks, so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(PLAYLIST_EXTRA_FILENAME);
				long maxAgeMillisesc = intent.getLongExtra(PLAYLIST_EXTRA_MAX_AGE_MILLISECS, 86400000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisesc);
					// Cancellation wins even if a playlist was read, so a cancelled load never
					// replaces the static playlist.
					if (cancelled || (fileTask != null && fileTask.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (loadedPlaylist == null) {
						Intent bcastIntent = new Intent();
						bcastIntent.setAction(PLAYLIST_BROADCAST_PLAYLIST_NOT_LOADED);
						bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						bcastIntent.putExtra(PLAYLIST_EXTRA_STATUS, status.name());
						bcastIntent.putExtra(PLAYLIST_EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(bcastIntent);
					}
					else {
						if (loadedPlaylist != null) {
							Intent bcastIntent = new Intent();
							bcastIntent.setAction(PLAYLIST_BROADCAST_PLAYLIST_LOADED);
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast is sent, so receivers that call
							// getLoadedPlaylist get this playlist.
							setLoadedPlaylist(loadedPlaylist);
							bcastIntent.putExtra(PLAYLIST_EXTRA_FILENAME, filename);
							bcastIntent.putExtra(PLAYLIST_EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcastManager.sendBroadcast(bcastIntent);
						}
					}
				}
			}
			else if (PLAYLIST_ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist origPlaylist = getLoadedPlaylist();
				if (origPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					String origPlaylistID = origPlaylist.id;
					// All four array resource IDs must be supplied, because 0 is not a valid
					// resource ID for getStringArray.
					int filesResID = intent.getIntExtra(PLAYLIST_EXTRA_FILES_RES_ID, 0);
					int titlesResID = intent.getIntExtra(PLAYLIST_EXTRA_TITLES_RES_ID, 0);
					int descsResID = intent.getIntExtra(PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResID = intent.getIntExtra(PLAYLIST_EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(PLAYLIST_EXTRA_FILENAME);
					// An empty filename turns saving off. A missing filename (null) still reaches
					// savePlaylist when the flag is set, which then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlayList = null;
					// A cancel that arrived before expansion starts is reported with the original
					// playlist's ID, and the expander is never created.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, origPlaylist.id);
						return;
					}
					else if (origPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.title);
							if (expander != null) {
								String[] fileNames = res.getStringArray(filesResID);
								String[] titles = res.getStringArray(titlesResID);
								String[] descriptions = res.getStringArray(descsResID);
								String[] trackTypes = res.getStringArray(trackTypesResID);
								// The expanded playlist keeps the original's descriptive fields,
								// and its ID and title come from the constructor above.
								expander.description = origPlaylist.description;
								expander.artwork = origPlaylist.artwork;
								expander.author = origPlaylist.author;
								expander.category = origPlaylist.category;
								expandedPlayList = expander.expand(fileNames, titles,
										descriptions, trackTypes).build();
							}
						}
					}

					// Checked after expand returns, because a cancel from onStartCommand can stop
					// it partway through.
					if ((expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, origPlaylistID);
					}
					else if (expandedPlayList != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist.
						AudioService.onPlaylistExpanded(expandedPlayList);
						if (expandedPlayList != null) {
							Intent bcastIntent = new Intent();
							bcastIntent.setAction(PLAYLIST_BROADCAST_PLAYLIST_EXPANDED);
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the loaded one, so a later SAVE
							// request writes the expanded version.
							setLoadedPlaylist(expandedPlayList);
							bcastIntent.putExtra(PLAYLIST_EXTRA_PLAYLIST_ID, expandedPlayList.id);
							broadcastManager.sendBroadcast(bcastIntent);
						}
						// Runs after the EXPANDED broadcast, so the status moves on to SAVING and
						// then SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(expandedPlayList, filename);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, origPlaylistID);
					}
				}
			}
			else if (PLAYLIST_ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the static slot holds, which is null if nothing has been loaded;
				// savePlaylist then reports ERROR_SAVING.
				savePlaylist(loadedPlaylist, intent.getStringExtra(PLAYLIST_EXTRA_FILENAME));
			}
			else if (PLAYLIST_ACTION_CANCEL.equals(action)) {
				// Nothing to do here.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (PLAYLIST_ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (fileTask != null)
					fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
