/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and answers each with a local broadcast whose action is getActionPrefix() plus "broadcast." plus
 * a broadcast name. Each step records its progress through setStatus, which keeps the status in a
 * volatile field and commits it to private shared preferences, so getStatus and the isLoading,
 * isExpanding and isSaving helpers can read it from other components. The static currentPlaylist
 * links the actions: a load stores its result there, an expand reads it and replaces it with the
 * expanded playlist, and a save writes whatever it holds, so expand and save need a prior load or
 * setCurrentPlaylist. A cancel intent is acted on in onStartCommand on the main thread, while the
 * worker thread may still be busy.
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

public class Audio588528_PlaylistManager extends IntentService {

	/* Broadcasts */
	public static final String PLAYLIST_LOADED = "PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED = "PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED = "PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED = "PLAYLIST_SAVED";
	public static final String ERROR = "ERROR";
	
	/* Extras */
	public static final String STATUS = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.STATUS";
	public static final String FILENAME = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME";
	public static final String PLAYLIST_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.PLAYLIST_ID";
	public static final String FILES_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILES_RES_ID";
	public static final String TITLES_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.TITLES_RES_ID";
	public static final String DESCRIPTIONS_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String TRACK_TYPES_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Long maximum file age; when absent, onHandleIntent uses one day (24 * 60 * 60 * 1000 =
	 * 86,400,000 ms), and a value of 0 or less accepts a file of any age.
	 */
	public static final String MAX_AGE_MILLISECS = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Boolean read by the expand action; when true, the expanded playlist is passed to
	 * savePlaylist with FILENAME unless FILENAME is the empty string.
	 */
	public static final String SAVE_AFTER_EXPANDING = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/* Actions */
	public static final String ACTION_LOAD = "com.mivorio.dev897117.app1027671.Audio588528.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev897117.app1027671.Audio588528.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev897117.app1027671.Audio588528.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev897117.app1027671.Audio588528.PlaylistManager.action.CANCEL";
	
	/* Shared preferences ID */
	static final String PREFS_ID = "com.mivorio.dev897117.app1027671.Audio588528.PlaylistManager";
	
	/* Shared preferences key of the stored status */
	private static final String STATUS_PREF_KEY = "STATUS";
	
	/**
	 * Static, so it outlives a single intent and is the input to later expand and save actions.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
	 * hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel intent and never reset in this class, so it also cancels any later load or
	 * expand handled by the same instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Mirrors the value last stored by setStatus; broadcasts read it for the STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio588528_PlaylistManager() {
        super("Audio588528_PlaylistManager");
    }
    
	/**
	 * Builds an intent that loads the given playlist file regardless of its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio588528_PlaylistManager.class);
		intent.putExtra(FILENAME, filename);
		// A maximum age of 0 makes loadPlaylist skip the staleness check.
		intent.putExtra(MAX_AGE_MILLISECS, 0L);
		return intent;
	}
    
	public static String getActionPrefix() {
		return PREFS_ID + ".";
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
	 * the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = c.getSharedPreferences(PREFS_ID, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_PREF_KEY)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	static boolean isLoading(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		// EXPANDING counts as both loading and saving, so isLoading and isSaving are both true
		// during an expand.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper c) {
		return (getStatus(c) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Stop unfinished work; a loader that is saving is left alone
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Handled here because the worker thread runs one intent at a time and would only
			// reach the cancel after the current work ended.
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
		
		// The cancel intent is still passed on to the queue, where onHandleIntent does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
	@Override
	protected void onHandleIntent(Intent intent) {
		// intent can be null if the service was restarted 
		// after being killed while STARTED (see #onStartCommand)
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(FILENAME);
				final long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (filename != null && !"".equals(filename)) {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);

					// Checked after loading because a cancel can arrive while loadPlaylist runs; a
					// cancelled load reports ERROR with CANCELLED_LOADING even if a playlist was
					// read, and an expander cancelled earlier also counts.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							Intent notifyIntent = new Intent();
							notifyIntent.setAction(getActionPrefix() + "broadcast." + PLAYLIST_LOADED);
							notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The loaded playlist becomes the input for later expand and save
							// actions.
							currentPlaylist = loadedPlaylist;
							notifyIntent.putExtra(FILENAME, filename);
							notifyIntent.putExtra(PLAYLIST_ID, loadedPlaylist.id);
							broadcastManager.sendBroadcast(notifyIntent);
						}
					} else {
						Intent notifyIntent = new Intent();
						notifyIntent.setAction(getActionPrefix() + "broadcast." + PLAYLIST_NOT_LOADED);
						notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// STATUS carries the status loadPlaylist left, such as STALE or NOT_FOUND,
						// so the receiver can tell why nothing was loaded.
						notifyIntent.putExtra(STATUS, status.name());
						notifyIntent.putExtra(FILENAME, filename);
						broadcastManager.sendBroadcast(notifyIntent);
					}
				} else {
					// Reached for a missing or empty filename; no file is opened.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlistToExpand = currentPlaylist;
				String expandedPlaylistId = null;
				if (playlistToExpand != null) {
					if (playlistToExpand != null) {
						expandedPlaylistId = playlistToExpand.id;
						
						Playlist expandedPlaylist = null;
						
						// Each extra names a string-array resource; an absent extra reads as 0.
						int filesResourceId = intent.getIntExtra(FILES_RES_ID, 0);
						int titlesResourceId = intent.getIntExtra(TITLES_RES_ID, 0);
						int descriptionsResourceId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
						int trackTypesResourceId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
						String filename = intent.getStringExtra(FILENAME);
						
						boolean autoSave = !"".equals(filename) &&
								intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
						
						// A cancel received before expansion starts ends the action without
						// building an expander or changing currentPlaylist.
						if (cancelled) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistToExpand.id);
							return;
						} else if (playlistToExpand != null) {
							Resources res = getResources();
							if (res != null) {
								// Kept in the field so onStartCommand and onDestroy can cancel it
								// while expand runs.
								expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
								if (expander != null) {
									String[] playlistFiles = res.getStringArray(filesResourceId);
									String[] playlistTitles = res.getStringArray(titlesResourceId);
									String[] playlistDescriptions = res.getStringArray(descriptionsResourceId);
				     				String[] beatsTrackTypes = res.getStringArray(trackTypesResourceId);
									
									// Metadata not passed to the constructor is copied over so the
									// expanded playlist keeps it.
									expander.author = playlistToExpand.author;
									expander.imageUrl = playlistToExpand.imageUrl;
									expander.description = playlistToExpand.description;
									expander.link = playlistToExpand.link;
									expandedPlaylist = expander.expand(playlistFiles, playlistTitles, playlistDescriptions, beatsTrackTypes).build();
								}
							}
						}
					
						if (expander != null && expander.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, expandedPlaylistId);
						} else if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is passed the expanded playlist.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							
							if (expandedPlaylist != null) {
								Intent notifyIntent = new Intent();
								notifyIntent.setAction(getActionPrefix() + "broadcast." + PLAYLIST_EXPANDED);
								notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces the loaded one, so a later save
								// writes the expanded version.
								currentPlaylist = expandedPlaylist;
								notifyIntent.putExtra(PLAYLIST_ID, expandedPlaylist.id);
								broadcastManager.sendBroadcast(notifyIntent);
							}
							
							// Runs after the EXPANDED broadcast, so receivers hear of the
							// expansion before the save result, which savePlaylist sends as
							// PLAYLIST_SAVED or ERROR.
							if (autoSave) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, expandedPlaylistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, expandedPlaylistId);
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				String filename = intent.getStringExtra(FILENAME);
				
				// Saves whatever currentPlaylist holds now; with none, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlistToSave = currentPlaylist;
				savePlaylist(playlistToSave, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
    /**
     * Opens the file, checks its age and reads it only when fresh; returns null otherwise,
     * recording STALE, NOT_FOUND or ERROR_LOADING for a stale, missing or unreadable file.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist result = null;
    	
    	loader = new Playlist.PlaylistLoader();
 		if (loader != null) {
	 		try {
	 			
	 			// Taken before open so the age is measured from when loading began.
	 			long loadStartTime = System.currentTimeMillis();
	 			loader.open(this, filename);
	 			
	 			if (!loader.isCancelled() && !loader.isFailed()) {
		 			// For example, a file stamped 90,000,000 ms before the start is stale under
		 			// the one-day default of 86,400,000 ms; a negative age, from a timestamp later
		 			// than the start, is also stale.
		 			long fileAgeMillis = loadStartTime - loader.timestamp;
		 			// A non-positive maximum age accepts a file of any age
		 			if (maxAgeMillis > 0 && (fileAgeMillis < 0 || fileAgeMillis > maxAgeMillis)) {
		 				setStatus(PlaylistStatus.STALE);
		 			} else {
		 				result = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
		 				// AudioService gets the playlist as soon as it is read, before
		 				// onHandleIntent checks for cancellation.
		 				AudioService.onPlaylistLoaded(result);
		 			}
	 			}
	 		} catch (FileNotFoundException e) {
	 			setStatus(PlaylistStatus.NOT_FOUND);
	 		} catch (IOException e) {
	 			e.printStackTrace();
	 			setStatus(PlaylistStatus.ERROR_LOADING);
	 		}
		}
		
		return result;
    }

	/**
	 * Success sets SAVED and broadcasts PLAYLIST_SAVED; a null playlist, a null or empty filename
	 * or an IOException all fall through to ERROR_SAVING and an ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// A saving loader in this field, together with status SAVING, keeps onDestroy from
			// cancelling the save.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			} else {
				try {
		 			loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
		 			broadcastPlaylistSaved(filename);
		 			return;
		 		} catch (IOException e) {
					e.printStackTrace();
		 		}
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(STATUS_PREF_KEY, newStatus);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_ID, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so getStatus sees the new value once setStatus
				// returns.
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent notifyIntent = new Intent();
		notifyIntent.setAction(getActionPrefix() + "broadcast." + PLAYLIST_SAVED);
		notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
		notifyIntent.putExtra(FILENAME, filename);
		broadcastManager.sendBroadcast(notifyIntent);
	}

	/**
	 * STATUS is read at send time, so callers set the status first; filename and playlist id are
	 * added only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent notifyIntent = new Intent();
		notifyIntent.setAction(getActionPrefix() + "broadcast." + ERROR);
		notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
		notifyIntent.putExtra(STATUS, status.name());
		if (filename != null) {
			notifyIntent.putExtra(FILENAME, filename);
		}
		if (playlistId != null) {
			notifyIntent.putExtra(PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(notifyIntent);
	}
}
