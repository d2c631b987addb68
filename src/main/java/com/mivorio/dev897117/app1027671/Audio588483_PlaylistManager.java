/*
 * Loads, expands and saves playlists one request at a time on the IntentService worker thread,
 * picking the step from each intent's action and reporting every outcome as a local broadcast.
 * Each status change is kept both in a volatile field and in a private SharedPreferences file, so
 * the static helpers such as getStatus can answer from any context without a service instance. A
 * static current playlist links the steps: a successful load or expansion sets it, and expand and
 * save read it as their input. A cancel intent is acted on in onStartCommand on the main thread,
 * which flags the running loader or expander and stops the service, and onDestroy cancels a
 * pending or running expander, and a loader unless a save is in progress.
 */
package com.mivorio.dev897117.app1027671;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev897117.app1027671.Playlist.PlaylistExpander;
import com.mivorio.dev897117.app1027671.Playlist.PlaylistLoader;
import com.mivorio.dev897117.app1027671.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service that loads, expands and saves playlists in the background.
 * <p/>
 * All commands to the service are in the form of intents with an action that is prefixed with 
 * "com.mivorio.dev897117.app1027671.Audio588483.PlaylistManager.action."
 * indicating the function to be performed. Extras are prefixed with
 * "com.mivorio.dev897117.app1027671.PlaylistManager.extra."
 */
public class Audio588483_PlaylistManager extends IntentService {

	/**
	 * Actions and broadcasts are both built on getActionPrefix, while the EXTRA_ keys use a
	 * different literal prefix, so the two families of strings cannot collide.
	 */
	static final String ACTION_LOAD_PLAYLIST = getActionPrefix() + "action.LOAD";
	static final String ACTION_EXPAND_PLAYLIST = getActionPrefix() + "action.EXPAND";
	static final String ACTION_SAVE_PLAYLIST = getActionPrefix() + "action.SAVE";
	static final String ACTION_CANCEL_PLAYLIST_ACTION = getActionPrefix() + "action.CANCEL";
	
	/**
	 * Every broadcast is sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only
	 * receivers registered in this process see it.
	 */
	static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_ERROR = getActionPrefix() + "broadcast.ERROR";

	/**
	 * The last status is stored in this private file under STATUS_PREFERENCES_KEY as the enum's
	 * name() string, which getStatus turns back into the enum with valueOf.
	 */
	static final String STATUS_PREFERENCES_FILE = "com.mivorio.dev897117.app1027671.Audio588483.PlaylistManager";
	static final String STATUS_PREFERENCES_KEY = "STATUS";
	
	static final String EXTRA_STATUS = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.STATUS";
	static final String EXTRA_FILENAME = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Static so it outlives a single service instance and can be read or replaced through
	 * getCurrentPlaylist and setCurrentPlaylist; it is the input of expand and save and the output
	 * of a successful load or expand.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Set on the main thread by a cancel intent and read on the worker thread, hence volatile;
	 * once set it stays true for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Mirrors the persisted status; volatile because onDestroy reads it on the main thread while
	 * onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	
	private LocalBroadcastManager localBroadcastManager;
	
	public Audio588483_PlaylistManager() {
		super("Audio588483_PlaylistManager");
	}

	/**
	 * Creates an intent for loading the playlist
	 * @param context The context to use for intent creation
	 * @param playlistFilePath The file name of the file from which to load the playlist
	 * @return The intent for sending to this service
	 */
	static Intent createLoadIntent(Context context, String playlistFilePath) {
		// A max age of 0 turns off the staleness check in loadPlaylist, so this intent loads the
		// file however old it is; without this extra onHandleIntent would use one day.
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio588483_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilePath);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Opens the file, compares its stored timestamp with the start time and reads the playlist
	 * only when it is fresh enough, handing it to AudioService before returning it. For example,
	 * with maxAgeMillis 86400000 and a file 90000000 ms old, age exceeds the limit, status becomes
	 * STALE and null is returned; a timestamp in the future gives a negative age and is also
	 * STALE. If the loader reports cancelled or failed after open, null is returned and the status
	 * stays as the caller set it.
	 */
	private Playlist loadPlaylist(String playlistFilePath, long maxAgeMillis) {
		Playlist loaded = null;
		loader = new PlaylistLoader();
		if ( loader != null ) {
			
			try {
				// Taken before open, so the time spent opening is not counted in the age.
				long dateLoaded = System.currentTimeMillis();
				loader.open(this, playlistFilePath);
				if ( !loader.isCancelled() && !loader.isFailed() ) {
					long age = dateLoaded - loader.timestamp;
					if ( maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis) ) {
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						loaded = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(loaded);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND, apart from other I/O errors, which
				// become ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loaded;
	}

	/**
	 * @return The current status of the playlist manager service
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Falls back to UNKNOWN when nothing has been stored yet, for example before the service
		// has handled any intent.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(STATUS_PREFERENCES_FILE, MODE_PRIVATE);		
		if ( prefs != null && prefs.contains(STATUS_PREFERENCES_KEY) ) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREFERENCES_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * @return The prefix used for all publicly-available PlaylistManager actions and broadcasts.
	 */
	public static String getActionPrefix() {
		// Every action and broadcast constant is built on this string, so changing it changes what
		// senders and receivers must match.
		return "com.mivorio.dev897117.app1027671.Audio588483.PlaylistManager.";
	}

	/**
	 * Set the current playlist.
	 * @param playlist The playlist to set as current
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Needs a playlist and a non-empty path; otherwise, or when writing throws IOException, it
	 * sets ERROR_SAVING and broadcasts an error with the path and no playlist id, and on success
	 * it sets SAVED and broadcasts the path. The loader field is replaced by a writer for the
	 * given playlist, so onDestroy sees it while status is SAVING and leaves it running.
	 */
	private void savePlaylist(Playlist playlistToSave, String playlistFilePath) {
		boolean error = false;
		if ( playlistToSave != null && playlistFilePath != null && !"".equals(playlistFilePath) ) {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlistToSave);
			if ( loader != null ) {
				try {
					loader.save(this, playlistFilePath);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(playlistFilePath);
				} catch (IOException e) {
					e.printStackTrace();
					error = true;
				}
			}
		}
		else {
			error = true;
		}
		
		if ( error ) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilePath, null);
		}		
	}
	
	/**
	 * Every transition goes through here so the field and the stored preference stay in step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_PREFERENCES_KEY, status);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String statusPreferencesKey, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(STATUS_PREFERENCES_FILE, MODE_PRIVATE);
		if ( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null ) {
				editor.putString(statusPreferencesKey, status.name());
				// commit writes synchronously, so once setStatus returns, getStatus called from
				// another component reads the new value.
				editor.commit();
			}
		}
	}

	private void broadcastError(String attemptedFilename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers which step failed, for example ERROR_SAVING versus
		// CANCELLED_EXPANDING; filename and playlist id are added only when given.
		intent.putExtra(EXTRA_STATUS, status.name());
		if ( attemptedFilename != null ) {
			intent.putExtra(EXTRA_FILENAME, attemptedFilename);
		}
		if ( playlistId != null ) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * @return The current playlist managed by the playlist manager
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * @return True if the playlist is being expanded
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * @return True if the playlist is being loaded or expanded
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus mgrStatus = getStatus(context);
		return (mgrStatus == PlaylistStatus.LOADING || mgrStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * @return True if the playlist is being saved or expanded
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus mgrStatus = getStatus(context);
		return (mgrStatus == PlaylistStatus.SAVING || mgrStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because onHandleIntent, which sends every broadcast, only runs after
		// onCreate.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left to finish, so destroying the service does not cut a
		// write short; a loading loader and any pending or running expander are cancelled.
		if ( status != PlaylistStatus.SAVING ) {
			if ( loader != null && (loader.isRunning() || loader.isPending()) ) {
				loader.state = LoaderState.CANCELLED;
			}
		}
		if ( expander != null && (expander.isRunning() || expander.isPending()) ) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				// Set first so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				String playlistFilePath = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null or empty path fails at once with ERROR_LOADING and an error broadcast,
				// without creating a loader.
				if ( playlistFilePath == null || "".equals(playlistFilePath) ) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilePath, null);
				}
				else {
					Playlist loaded = loadPlaylist(playlistFilePath, maxAgeMillis);
					// Cancellation is checked before the result: even if a playlist was read and
					// already handed to AudioService inside loadPlaylist, a cancel leads to
					// CANCELLED_LOADING and currentPlaylist keeps its old value.
					if ( cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()) ) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilePath, null);
					} else if ( loaded != null ) {
						if ( loaded != null ) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is set before the broadcast so a receiver calling
							// getCurrentPlaylist sees the newly loaded playlist.
							currentPlaylist = loaded;
							broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilePath);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// Reached with a null result; the status extra carries the reason left by
						// loadPlaylist, such as STALE, NOT_FOUND or ERROR_LOADING.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilePath);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if ( ACTION_EXPAND_PLAYLIST.equals(action) ){
				// The current playlist is the collapsed input; without one the step fails with
				// ERROR_EXPANDING and an error broadcast carrying neither filename nor id.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist collapsedPlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;
				boolean saveExpandedPlaylist = false;
				String playlistId = null;
				String cachedPlaylistFilename = null;
				if ( collapsedPlaylist == null ) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					// Expand the playlist
					final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					playlistId = collapsedPlaylist.id;
					// An empty filename turns saving off whatever the flag says, while a null
					// filename still lets the flag through and the later save then ends in
					// ERROR_SAVING.
					cachedPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
					if ( !"".equals(cachedPlaylistFilename) ) {
						saveExpandedPlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					// A cancel that arrived before expansion starts returns early and skips the
					// result checks below.
					if ( cancelled ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, collapsedPlaylist.id);
						return;
					} else if ( collapsedPlaylist != null ) {
						Resources res = getResources();
						if ( res != null ) {
							// Kept in a field so onStartCommand and onDestroy can cancel it while
							// expand runs; it takes directory, MIME type, extension and sort order
							// from the collapsed playlist, then builds the expanded playlist from
							// the four string arrays.
							expander = new PlaylistExpander(collapsedPlaylist.id, collapsedPlaylist.name);
							if ( expander != null ) {
								String[] fileItems = res.getStringArray(filesResourceId);
								String[] titleItems = res.getStringArray(titlesResourceId);
								String[] descriptionItems = res.getStringArray(descriptionsResourceId);
								String[] trackTypeItems = res.getStringArray(trackTypesResourceId);
								expander.directory = collapsedPlaylist.directory;
								expander.mimeType = collapsedPlaylist.mimeType;
								expander.extension = collapsedPlaylist.extension;
								expander.sortOrder = collapsedPlaylist.sortOrder;
								expandedPlaylist = expander.expand(fileItems, titleItems, descriptionItems, trackTypeItems).build();
							}
						}
					}
					
					// Cancellation is checked before the result, so a cancelled expansion is never
					// handed to AudioService or made current.
					if ( expander != null && expander.isCancelled() ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						if ( expandedPlaylist != null ) {
						
							// Handle successful expansion
							setStatus(PlaylistStatus.EXPANDED);
	
							// Hand the expanded playlist to the audio service
							AudioService.onPlaylistExpanded(expandedPlaylist);
							
							if ( expandedPlaylist != null ) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces the collapsed one as current only
								// after the audio service has been given the expanded one.
								currentPlaylist = expandedPlaylist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								localBroadcastManager.sendBroadcast(broadcastIntent);
							}
							
							// Runs after the expanded playlist has become current and been
							// broadcast, on the same worker thread, so status goes from EXPANDED
							// to SAVING and then to SAVED or ERROR_SAVING.
							if ( saveExpandedPlaylist ) {
								savePlaylist(expandedPlaylist, cachedPlaylistFilename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
			} else if ( ACTION_SAVE_PLAYLIST.equals(action) ) {
				// Saves the current playlist to the given path; savePlaylist checks both inputs
				// and sends the success or error broadcast.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlistToSave = currentPlaylist;
				String playlistFilePath = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToSave, playlistFilePath);
			} else if ( ACTION_CANCEL_PLAYLIST_ACTION.equals(action) ) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ( intent != null ) {
			final String action = intent.getAction();
			// Handled here on the main thread because intents queue and a cancel would otherwise
			// wait until the running load or expand finished. stopSelf then ends the service,
			// onDestroy repeats the cancellation, and the intent still goes to super, where
			// onHandleIntent ignores it.
			if (ACTION_CANCEL_PLAYLIST_ACTION.equals(action)) {
				cancelled = true;
				if ( loader != null ) {
					loader.state = LoaderState.CANCELLED;
				}
				if ( expander != null ) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
