/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time. LOAD reads a
 * file through Playlist.PlaylistLoader. EXPAND builds a new playlist from the in-memory one plus
 * four string-array resources through Playlist.PlaylistExpander. SAVE writes the in-memory
 * playlist to a path. Results go out as local broadcasts, and failures go out as an error
 * broadcast carrying the current status name. Each step records a PlaylistStatus in a volatile
 * field and in private SharedPreferences, so static helpers such as isLoadingOrExpanding can
 * report progress to other components; the playlist itself sits in a static field that EXPAND and
 * SAVE read, and CANCEL is acted on in onStartCommand.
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
 * Service to load, expand, and save playlist files
 * 
 * When a playlist is loaded or expanded, it is kept in memory in the static loadedPlaylist field. 
 * This service makes the playlist accessible to clients which tell the service to load the playlist from a file.
 * 
 * During loading or expanding, the status of "loading" or "expanding" is saved. 
 * Clients can check this status and assume the playlist is not ready ("valid")
 * while it is in one of those states.
 */
public class Audio588518_PlaylistManager extends IntentService {
	
	/**
	 * Preference key under which setStatus persists the enum name; readStatus reads the same key
	 * from the same preferences file.
	 */
	private static final String STATUS_KEY = "STATUS";
	
	/**
	 * Action and broadcast names begin with getPrefix(), but the extra keys use a prefix without
	 * the Audio588518 segment, so callers must use these constants rather than build keys from the
	 * prefix.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev897117.app1027671.Audio588518.PlaylistManager.action.LOAD";
	private static final String EXTRA_FILENAME = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private static final String ACTION_EXPAND = "com.mivorio.dev897117.app1027671.Audio588518.PlaylistManager.action.EXPAND";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String ACTION_SAVE = "com.mivorio.dev897117.app1027671.Audio588518.PlaylistManager.action.SAVE";
	
	private static final String ACTION_CANCEL = "com.mivorio.dev897117.app1027671.Audio588518.PlaylistManager.action.CANCEL";

	/**
	 * Error broadcasts carry EXTRA_STATUS plus, when known, EXTRA_FILENAME or EXTRA_PLAYLIST_ID,
	 * so receivers tell the failing operation apart by the status value.
	 */
	private static final String BROADCAST_ERROR = "com.mivorio.dev897117.app1027671.Audio588518.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_STATUS = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.STATUS";
	
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev897117.app1027671.Audio588518.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev897117.app1027671.Audio588518.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev897117.app1027671.Audio588518.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev897117.app1027671.Audio588518.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	// The playlist currently loaded or expanded
	private static Playlist loadedPlaylist = null;
	
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel work in progress.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set only by a CANCEL intent and never cleared, so later LOAD and EXPAND intents with valid
	 * input handled by this same instance end as cancelled.
	 */
	private volatile boolean cancelled;
	
	// the status on service start is unknown
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Obtained in onCreate, which runs before any onHandleIntent call, so every broadcast method
	 * can use it.
	 */
	private LocalBroadcastManager broadcastManager;


	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio588518_PlaylistManager() {
		super("Audio588518_PlaylistManager");
	}
	
	/**
	 * A max age of 0 makes loadPlaylist skip the age check, so the file is read whatever its
	 * timestamp; intents without this extra default to 24 hours instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intnt = new Intent(ACTION_LOAD, null, context, Audio588518_PlaylistManager.class);
		intnt.putExtra(EXTRA_FILENAME, filename);
		// Always load from file 
		intnt.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intnt;
	}
	
	// returns the playlist if loaded, otherwise null
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		playlistFile = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if(playlistFile == null) {
			return playlist;
		}
		try {
			// now is taken before opening, so dt measures the file's age at the start of the load.
			long now = System.currentTimeMillis();
			playlistFile.open(this, filename);
			// nothing more to do if loading was cancelled or failed
			if(!playlistFile.isCancelled() && !playlistFile.isFailed()) {
				// check the age
				long lastModTime = playlistFile.timestamp;
				// Example: maxAgeMillis 86,400,000 (24 hours) and a timestamp 25 hours old give dt
				// 90,000,000, over the limit, so the status becomes STALE and null is returned; a
				// timestamp in the future gives dt < 0 and is also treated as stale.
				long dt = now - lastModTime;
				// if it's too old then only set the "stale" status
				if(maxAgeMillis > 0 && (dt < 0 || dt > maxAgeMillis)) {
					// A stale file is not read, so the LOAD handler sends PLAYLIST_NOT_LOADED with
					// status STALE.
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = playlistFile.readPlaylist(this); 
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told here, before the LOAD handler checks for cancellation
					// and before loadedPlaylist is assigned.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
		} catch(FileNotFoundException e) {
			// FileNotFoundException is caught before its superclass IOException, so a missing file
			// reports NOT_FOUND rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Reads the status persisted by setStatus and returns UNKNOWN when nothing has been stored
	 * yet; any component with a context can call it.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences("com.mivorio.dev897117.app1027671.Audio588518.PlaylistManager", Context.MODE_PRIVATE);
		if(sp != null) {
			if(sp.contains(STATUS_KEY))
				result = PlaylistStatus.valueOf(sp.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name())); 
		}
		return result;
	}
	
	/**
	 * @return the name prefix for this class
	 */
	public static String getPrefix() {
		// The same string without the trailing dot names the SharedPreferences file used by
		// readStatus and saveStatus.
		return "com.mivorio.dev897117.app1027671.Audio588518.PlaylistManager.";
	}

	/**
	 * Places a playlist in the shared static field, which EXPAND and SAVE then use as their input.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		Audio588518_PlaylistManager.loadedPlaylist = playlist;
	}

	// Save the playlist to a file
	private void savePlaylist(Playlist pl, String path) {
		// A null playlist or a null or empty path ends in ERROR_SAVING with an error broadcast,
		// and SAVING is never recorded.
		if(pl == null || path == null || "".equals(path)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(path, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Assigned to the field so onDestroy can see it; onDestroy does not cancel the loader
		// while status is SAVING.
		playlistFile = new Playlist.PlaylistLoader(pl);
		if(playlistFile == null) {
			return;
		}
		try {
			playlistFile.save(this, path);
			// SAVED is persisted before the broadcast, so a receiver that calls readStatus sees
			// the final state.
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(path);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(path, null);
		}
	}

	/**
	 * commit() in saveStatus writes synchronously, so readStatus callers see the new value once
	 * this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_KEY, status);
	}

	private void broadcastPlaylistSaved(String path) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, path);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sp = getSharedPreferences("com.mivorio.dev897117.app1027671.Audio588518.PlaylistManager", Context.MODE_PRIVATE);
		if(sp != null) {
			SharedPreferences.Editor ed = sp.edit();	
			if(ed != null) {
				ed.putString(key, status.name());
				ed.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Don't use saved status, use member var
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * These helpers read the persisted status, not the field, so they work from other components
	 * and reflect the last setStatus of any instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Don't clobber an incomplete SAVING operation
		if(status != PlaylistStatus.SAVING) {
			// While SAVING, the loader doing the write is left alone so the save can finish; the
			// expander below is cancelled whatever the status.
			if (playlistFile != null) {
				if (playlistFile.isPending() || playlistFile.isRunning()) {
						playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if(expander != null) {
			if(expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	// Builds the expanded playlist from the given one, returns null if not expanded
	private Playlist expand(Playlist pl, int filesResId, int titlesResId, int descriptionsResId, int typeResId) {
		Playlist npl = null;
		// A CANCEL received earlier stops expansion before any resource is read, and null is
		// returned.
		if(cancelled) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, pl.id);
		} else {
			if(pl != null) { 
				Resources res = getResources();
				if(res != null) { 
					// The expander takes the source playlist's id and name.
					expander = new Playlist.PlaylistExpander(pl.id, pl.name);
					if(expander != null) { 
						// The four resource ids come from the EXPAND intent extras and default to
						// 0 when absent.
						String[] paths = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] types = res.getStringArray(typeResId);
						// pass in stream rewrite options
						expander.streamRewrite = pl.streamRewrite;
						expander.streamRewriteReplacement = pl.streamRewriteReplacement;
						expander.streamRewritePattern = pl.streamRewritePattern;
						expander.preResolveStreams = pl.preResolveStreams;
						npl = expander.expand(paths, titles, descriptions, types).build();  
					} 
				} 
			}
		}
		return npl;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			//----------------------------------------------
			// Load Intent
			//----------------------------------------------
			if (ACTION_LOAD.equals(action)) {
				// LOADING is recorded before the filename is checked, so isLoadingOrExpanding
				// reports true for the whole handling of this intent.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 1440 * 60 * 1000 = 86,400,000 ms, which is 24 hours; createLoadIntent always
				// sets 0 instead, which disables the age check.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1440 * 60 * 1000);
				if(filename != null && !"".equals(filename)) {
					final Playlist pl = loadPlaylist(filename, maxAge);
					// Cancellation is checked after loading from three sources: the CANCEL flag,
					// the loader's state and the expander's. It overrides whatever status
					// loadPlaylist recorded, including FRESH.
					if(cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if(pl != null) {
						if(pl != null) {
							// keep the playlist loaded and announce it
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = pl;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, pl.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						// EXTRA_STATUS carries the status loadPlaylist left; it stays LOADING when
						// the loader reports failure without an exception.
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					// A null or empty filename skips loading entirely.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			//----------------------------------------------
			// Expand Intent
			//----------------------------------------------
			} else if (ACTION_EXPAND.equals(action)) {
				// Expansion reads the static playlist, not a file, so a LOAD or setLoadedPlaylist
				// must fill it first; otherwise the handler ends with ERROR_EXPANDING and no id.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist pl2 = loadedPlaylist;
				if(pl2 == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// broadcast errors on this playlist
				String plId = pl2.id;
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs the extra set and a filename that is not empty; a null filename
				// passes this test, and savePlaylist then reports ERROR_SAVING.
				final boolean download = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist npl = expand(pl2, filesResId, titlesResId, descriptionsResId, typesResId);
				// Cancellation is tested first, so a cancelled expander wins even if expand()
				// returned a playlist.
				if(expander != null && expander.isCancelled()) {
					// expansion was cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, plId);
				} else if(npl != null) { 
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the expanded playlist; loadedPlaylist is replaced just
					// below.
					AudioService.onPlaylistExpanded(npl);
					if(npl != null) {
						// successfully expanded the playlist 
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the source in the static field, so a
						// later SAVE writes the expanded form.
						loadedPlaylist = npl; 
						broadcast.putExtra(EXTRA_PLAYLIST_ID, npl.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					if(download) {
						// Runs on the same worker thread after the EXPANDED broadcast; its SAVED
						// or ERROR_SAVING status then replaces EXPANDED.
						savePlaylist(npl, filename);
					}
				} else if(!cancelled) {
					// A null result while cancelled gets no ERROR_EXPANDING status or broadcast
					// here.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, plId);
				} 
			//----------------------------------------------
			// Save Intent
			//----------------------------------------------
			} else if (ACTION_SAVE.equals(action)) { 
				// The input is the static playlist as left by the last LOAD, EXPAND or
				// setLoadedPlaylist.
				setStatus(PlaylistStatus.SAVING);
				// save the "loaded" playlist
				final String path = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(loadedPlaylist, path);
			//----------------------------------------------
			// Cancel Intent
			//----------------------------------------------
			} else if (ACTION_CANCEL.equals(action)) { //handled in onStartCommand 
				
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread as each intent arrives, before queueing, so
		// CANCEL takes effect while an earlier intent is still being handled.
		if (intent != null) {
			final String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				// Queued intents would keep the service around, so stop it now
				stopSelf();
			}
		}
		// CANCEL is still passed on like any other intent; onHandleIntent has no work for it.
		return super.onStartCommand(intent, flags, startId);
	}
}
