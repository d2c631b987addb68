/*
 * Runs playlist jobs one at a time on the IntentService worker thread and reports each outcome
 * through local broadcasts. onHandleIntent dispatches on the action: load reads a file through a
 * PlaylistLoader and can reject it by age, expand builds a larger playlist from four string-array
 * resources through a PlaylistExpander, and save writes the current playlist back to a file. The
 * static sharedPlaylist carries results between requests, so expand and save only have something
 * to work on after a successful load or a call to setSharedPlaylist. Every status change goes
 * through setStatus, which also persists the status so other components can poll it with
 * readStatus and the is* helpers. Cancellation arrives in onStartCommand on the main thread and
 * sets flags that the worker checks after each long step.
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
public class Audio588504_PlaylistManager extends IntentService {
	/**
	 * Action names matched in onHandleIntent and onStartCommand; each one selects exactly one
	 * branch.
	 */
	private static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev897117.app1027671.Audio588504.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev897117.app1027671.Audio588504.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev897117.app1027671.Audio588504.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.mivorio.dev897117.app1027671.Audio588504.PlaylistManager.action.CANCEL";
	
	/**
	 * These are sent through LocalBroadcastManager, so only receivers registered inside this app's
	 * process get them.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev897117.app1027671.Audio588504.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev897117.app1027671.Audio588504.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev897117.app1027671.Audio588504.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev897117.app1027671.Audio588504.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev897117.app1027671.Audio588504.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	
	/**
	 * EXTRA_PARAM_FILENAME holds the same key string as the public EXTRA_FILENAME used in results.
	 */
	private static final String EXTRA_PARAM_FILENAME = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PARAM_MAX_AGE = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Used as the single preferences key under which the current status name is stored.
	 */
	public static final String EXTRA_STATUS_PREFIX = "STATUS";
	public static final String EXTRA_FILENAME = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.STATUS";
	/**
	 * Created in onCreate, so it is available before any intent is handled.
	 */
	private LocalBroadcastManager broadcaster;
	private static final String PREFS = "com.mivorio.dev897117.app1027671.Audio588504.PlaylistManager";
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile boolean cancelled;
	/**
	 * Static so it outlives each service instance; a successful load, a successful expand and
	 * setSharedPlaylist replace it, while expand and save read it.
	 */
	private static Playlist sharedPlaylist;
	
	/**
	 * Kept in fields so that onStartCommand and onDestroy, running on the main thread, can reach
	 * the job currently running on the worker.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	public Audio588504_PlaylistManager() {
		super("Audio588504_PlaylistManager");
	}

	/**
	 * Builds an intent that asks this service to load the playlist stored in
	 * the given file, regardless of its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 turns off the age check in loadPlaylist, because that check only runs
		// when the limit is above zero.
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
				Audio588504_PlaylistManager.class);
		intent.putExtra(EXTRA_PARAM_FILENAME, filename);
		intent.putExtra(EXTRA_PARAM_MAX_AGE, 0l);
		
		return intent;
	}

	
	/**
	 * Returns null on cancellation, loader failure, staleness, a missing file or an IOException;
	 * only the last three set a status of their own, so after a failure status is still LOADING.
	 */
	private Playlist loadPlaylist(String filename, final long MAX_AGE_MSECS) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return playlist;
		try {

			// The time is taken before open, so time spent opening the file does not count toward
			// its age.
			long currentTime = System.currentTimeMillis();
			loader.open(Audio588504_PlaylistManager.this, filename);
			
			if (loader.isCancelled() || loader.isFailed()) {
				return playlist;
			}
			
			long timeFileWasLoaded = loader.timestamp;
			long deltaTime = currentTime - timeFileWasLoaded;
			
			// Example: with the default limit of 86,400,000 ms, a timestamp 90,000,000 ms old is
			// STALE; a timestamp in the future gives a negative delta and is also STALE.
			if (MAX_AGE_MSECS > 0 && (deltaTime < 0 || deltaTime > MAX_AGE_MSECS)) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			
			playlist = loader.readPlaylist(Audio588504_PlaylistManager.this);
			setStatus(PlaylistStatus.FRESH);
			
			// AudioService is told about the playlist before the caller sends the loaded
			// broadcast.
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		} 	
		return playlist;
	}	
	
	/**
	 * Falls back to UNKNOWN when nothing has been stored yet; valueOf throws
	 * IllegalArgumentException if the stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains(EXTRA_STATUS_PREFIX)) {
			status = PlaylistStatus.valueOf(prefs.getString(EXTRA_STATUS_PREFIX, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}

	public static String getExtraPrefix() {
		return PREFS + ".";
	}
	
	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// The loader is left alone while SAVING, so that destroying the service does not mark a
		// save in progress as cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
				// The default of one day (86,400,000 ms) applies only when the extra is absent;
				// createLoadIntent always sets it to 0.
				final long MAX_AGE_MSECS = intent.getLongExtra(EXTRA_PARAM_MAX_AGE, 1l * 24l * 60l * 60l * 1000l);
				
				// An empty filename is still passed to broadcastError and so appears in the error
				// intent; a null one is left out.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, MAX_AGE_MSECS);
				
				// This check runs after the load, so a cancel that arrives during open wins over
				// any result; a cancelled expander left over from an earlier expand on this
				// instance also counts.
				if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// sharedPlaylist is set before sending, so a receiver that calls getSharedPlaylist
				// sees the new playlist.
				if (playlist != null) {
					if (playlist != null) {
						Intent result = new Intent();
						result.setAction(BROADCAST_PLAYLIST_LOADED);
						result.addCategory(Intent.CATEGORY_DEFAULT);
						sharedPlaylist = playlist;
						result.putExtra(EXTRA_FILENAME, filename);
						result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(result);
					}
				}
				else {
					// EXTRA_STATUS tells receivers why the load failed, for example STALE,
					// NOT_FOUND, ERROR_LOADING, or LOADING when the loader reported failure.
					Intent result = new Intent();
					result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					result.addCategory(Intent.CATEGORY_DEFAULT);
					result.putExtra(EXTRA_STATUS, status.name());
					result.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(result);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expanding needs a playlist from an earlier load or from setSharedPlaylist;
				// otherwise it ends with ERROR_EXPANDING.
				Playlist original = sharedPlaylist;
				Playlist expanded = null;
				
				if (original == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String originalId = original.id;
				
				// All four resource ids must be supplied, because 0 is not a valid resource id for
				// getStringArray.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
				// Saving only happens when the flag is true and the filename is not empty; a null
				// filename passes this check, and savePlaylist then reports ERROR_SAVING.
				final boolean SAVE_AFTER_EXPANDING = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, original.id);
					expanded = null;
					return;
				} else if (original != null) {
					Resources res = getResources();
					if (res != null) {
						
						// The expander takes the original's id and name and copies its four folder
						// fields, so the expanded entries resolve against the same folders.
						expander = new Playlist.PlaylistExpander(original.id, original.name);
						if (expander != null) {
							String[] filesArray = res.getStringArray(filesResId);
							String[] titlesArray = res.getStringArray(titlesResId);
							String[] descArray = res.getStringArray(descResId);
							String[] typesArray = res.getStringArray(typesResId);
							
							expander.folder = original.folder;
							expander.descriptionsFolder = original.descriptionsFolder;
							expander.titlesFolder = original.titlesFolder;
							expander.typesFolder = original.typesFolder;
							expanded = expander.expand(filesArray, titlesArray, descArray, typesArray).build();
						}
					}
				}
				
				// A cancel that arrives while expand is running throws away the built playlist
				// rather than publishing it.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalId);
					return;
				}
				
				// The expanded playlist replaces sharedPlaylist before the broadcast, and it is
				// saved only afterwards, so a SAVED broadcast follows EXPANDED.
				if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expanded);
					if (expanded != null) {
						Intent result = new Intent();
						result.setAction(BROADCAST_PLAYLIST_EXPANDED);
						result.addCategory(Intent.CATEGORY_DEFAULT);
						sharedPlaylist = expanded;
						result.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						broadcaster.sendBroadcast(result);
					}
					if (SAVE_AFTER_EXPANDING) {
						savePlaylist(expanded, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, originalId);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// Saves whatever sharedPlaylist holds at this moment, which may be an expanded
				// playlist.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
				savePlaylist(sharedPlaylist, filename);
			}
				else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Wraps the playlist in a new PlaylistLoader and stores it in the field, so that onDestroy and
	 * onStartCommand can see the save job.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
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
		// super is still called for a cancel, so the cancel intent is also queued for the worker.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The status is kept both in the field and in preferences; commit writes it synchronously, so
	 * it is stored before any broadcast sent afterwards.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(EXTRA_STATUS_PREFIX, status);
	}

	private void broadcastSaved(String filename) {
		Intent result = new Intent();
		result.setAction(BROADCAST_PLAYLIST_SAVED);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(result);
	}
	
	private void writeStatus(String filename, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs == null) return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) return;
		editor.putString(filename, status.name());
		editor.commit();
	}
	
	
	/**
	 * The current status is always attached; filename and playlist id are added only when they are
	 * not null.
	 */
	private void broadcastError(String filename, String originalId) {
		Intent result = new Intent();
		result.setAction(BROADCAST_ERROR);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) result.putExtra(EXTRA_FILENAME, filename);
		if (originalId != null) result.putExtra(EXTRA_PLAYLIST_ID, originalId);
		broadcaster.sendBroadcast(result);
	}
	
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}
	
	/**
	 * These helpers read the persisted status, so they report the last status written, even from
	 * outside a running service.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	


}
