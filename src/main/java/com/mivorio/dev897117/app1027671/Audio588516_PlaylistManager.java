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

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Agent for managing playlists in background threads. In particular, this agent handles loading,
 * expanding and saving playlists.
 */
public class Audio588516_PlaylistManager extends IntentService {
	private static final String MY_PACKAGE_NAME = "com.mivorio.dev897117.app1027671";

	private static final String INTENT_PREFIX = MY_PACKAGE_NAME + "." + "Audio588516" + "." + "PlaylistManager" + ".";

	private static final String EXTRA_PREFIX = MY_PACKAGE_NAME + "." + "PlaylistManager" + ".";

	private static final String PREFERENCES_NAME = MY_PACKAGE_NAME + "." + "Audio588516" + "." + "PlaylistManager";

	/**
	 * This PRIVATE action causes the service to
	 * load playlist with file name given in the EXTRA_FILENAME extra field.
	 */
	public static final String ACTION_LOAD = INTENT_PREFIX + "action.LOAD";

	/**
	 * This PRIVATE action causes the service to
	 * save the current playlist to the file named in the EXTRA_FILENAME extra field.
	 */
	public static final String ACTION_SAVE = INTENT_PREFIX + "action.SAVE";

	/**
	 * This PRIVATE action causes the service to
	 * cancel loading or expanding of a playlist.
	 */
	public static final String ACTION_CANCEL = INTENT_PREFIX + "action.CANCEL";

	/**
	 * This PRIVATE action causes the service to
	 * expand currently loaded playlist.
	 */
	public static final String ACTION_EXPAND = INTENT_PREFIX + "action.EXPAND";

	/**
	 * This PUBLIC broadcast action advertises the fact that the playlist has been loaded. The
	 * loaded playlist becomes the current playlist; the intent carries EXTRA_FILENAME and
	 * EXTRA_PLAYLIST_ID.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = INTENT_PREFIX + "broadcast.PLAYLIST_LOADED";

	/**
	 * This PUBLIC broadcast action advertises the fact that the playlist has NOT been loaded,
	 * for whatever reason.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = INTENT_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * This PUBLIC broadcast action is generated when a playlist has been saved to a file.
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = INTENT_PREFIX + "broadcast.PLAYLIST_SAVED";

	/**
	 * This PUBLIC broadcast action is generated when the loaded playlist has been expanded.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = INTENT_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	/**
	 * This PUBLIC broadcast action is generated when the playlist expander or the playlist loader
	 * encountered some problem.
	 */
	public static final String BROADCAST_ERROR = INTENT_PREFIX + "broadcast.ERROR";

	/**
	 * Name of the field in the intent extras where the <em>maximum age</em> of saved playlist files
	 * is stored. When this extra is present, playlist loader uses this value to decide if the
	 * playlist stored in a file was saved recently enough to be considered FRESH.
	 * <ul>
	 * <li>If the value of this extra is <b>positive</b>, then the loader will consider files saved
	 * within specified number of milliseconds as FRESH, while older files and files saved in the
	 * FUTURE will be labeled as STALE.
	 * <li>If the value is <b>zero</b>, then the loader will NOT do an "age" check of the file. That
	 * is, no file will be STALE.
	 * <li>If the value is <b>negative number</b>, then then the loader will NOT do an "age" check
	 * of the file. That is, no file will be STALE.
	 * </ul>
	 * If this extra is absent then a maximum age of one day (86400000 milliseconds) is used.
	 */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /**
     * File name of the playlist in BROADCAST_PLAYLIST_SAVED or BROADCAST_PLAYLIST_LOADED broadcast
     * intents.
     */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    
    /**
     * Resource id for the strings array containing unique identifiers of the tracks of the
     * BASE playlist. This extra is used in conjunction with EXTRA_TITLES_RES_ID,
     * EXTRA_DESCRIPTIONS_RES_ID and EXTRA_TRACK_TYPES_RES_ID extras.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    
    /**
     * Resource id for the strings array containing titles of the tracks of the
     * BASE playlist. This extra is used in conjunction with EXTRA_FILES_RES_ID,
     * EXTRA_DESCRIPTIONS_RES_ID and EXTRA_TRACK_TYPES_RES_ID extras.
     */
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    
    /**
     * Resource id for the strings array containing descriptions of the tracks of the
     * BASE playlist. This extra is used in conjunction with EXTRA_FILES_RES_ID,
     * EXTRA_TITLES_RES_ID and EXTRA_TRACK_TYPES_RES_ID extras.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    /**
     * Resource id for the strings array containing types of the tracks of the
     * BASE playlist. This extra is used in conjunction with EXTRA_FILES_RES_ID,
     * EXTRA_TITLES_RES_ID and EXTRA_DESCRIPTIONS_RES_ID extras.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    
    /**
     * Playlist id. This extra is present in intents broadcast by the PlaylistManager.
     */
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    
    /**
     * Flag to indicate that the currently loaded playlist should be saved after it has been
     * expanded. Requires PlaylistManager#EXTRA_FILENAME extra to indicate the name of the file
     * where the expanded playlist should be saved. This extra works in conjunction with
     * PlaylistManager#ACTION_EXPAND action.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Reason of error reported in the BROADCAST_ERROR intents. This reason is reported as a
     * serialized value of a PlaylistStatus enumerator:
     * <ul>
     * <li>ERROR_EXPANDING - playlist could not be expanded. Refer to EXTRA_PLAYLIST_ID extra to
     * get id of the playlist that could not be expanded;
     * <li>ERROR_LOADING - playlist could not be loaded. Refer to EXTRA_FILENAME extra to get the
     * name of the file where the playlist was supposed to be saved;
     * <li>ERROR_SAVING - playlist could not be saved. Refer to EXTRA_FILENAME extra to get the
     * name of file to which the playlist should have been saved.
     * </ul>
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String KEY_STATUS = "STATUS";

	/**
	 * The in-memory status is what broadcasts report as EXTRA_STATUS; setStatus also writes it to
	 * preferences so getStatus can read it without a reference to this instance.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Currently loaded playlist. It is the target of the save operation and the base for the
	 * expand operation.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
	 * them on the worker thread.
	 */
	private volatile PlaylistLoader loader;

	private volatile PlaylistExpander expander;

	private volatile boolean cancelled;

	/**
	 * The name passed to super names the IntentService worker thread.
	 */
	public Audio588516_PlaylistManager() {
		super("Audio588516_PlaylistManager");
	}

	/**
	 * Reads the persisted status, so the answer reflects the last status written even when the
	 * service is not running. It returns UNKNOWN when the key is absent. A stored string that is
	 * not a PlaylistStatus constant name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_PRIVATE);
	    String status = PlaylistStatus.UNKNOWN.name();
		if (sharedPreferences != null && sharedPreferences.contains(KEY_STATUS)) {
			status = sharedPreferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
		}
		return PlaylistStatus.valueOf(status);
	}

	/**
	 * Builds an explicit load intent for this service; with the age passed as 0, this load is
	 * never reported as STALE.
	 */
	static Intent createLoadIntent(Context srcActivity, String fileName) {
		Intent i = new Intent(ACTION_LOAD, null, srcActivity, Audio588516_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, fileName);
		// Zero disables the age check
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
	/**
	 * Gets prefix for all intent actions broadcast by this playlist manager.
	 * 
	 * @return the prefix common to all actions broadcast by this PlaylistManager.
	 */
	public static String getActionPrefix() {
		return INTENT_PREFIX;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio588516_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * These checks go through getStatus, so they see the persisted value rather than the instance
	 * field.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper service) {
		PlaylistStatus status = getStatus(service);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper service) {
		return getStatus(service) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper service) {
		PlaylistStatus status = getStatus(service);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * commit() writes synchronously, so the status is stored before any broadcast that follows it
	 * is sent. The enum name is stored because getStatus parses it back with valueOf.
	 */
	private void saveStatusPreference(final String key, final PlaylistStatus value) {
		SharedPreferences sharedPreferences = this.getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
		    SharedPreferences.Editor editor = sharedPreferences.edit();
		    if (editor != null) {
		        editor.putString(key, value.name());
		        editor.commit();
		    }
		}		
	}
	
	/**
	 * The field is set before persisting, and callers must call this before broadcastError, which
	 * reads the field.
	 */
	private void setStatus(PlaylistStatus newStatus) {
	    status = newStatus;
	    saveStatusPreference(KEY_STATUS, newStatus);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader field is also reused by savePlaylist, so the SAVING check keeps a save in
		// progress from being cancelled on destroy.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored and leaves the status unchanged.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is recorded before validation, so isLoadingOrExpanding is true from the
				// start of the request.
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// The default is one day: 24 × 60 × 60 × 1000 = 86400000 ms.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A missing or empty file name ends the load as ERROR_LOADING without opening
				// anything.
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					Playlist pl = loadPlaylist(fileName, maxAge);
					// Any of the three cancellation signals turns the result into
					// CANCELLED_LOADING, even if a playlist was returned.
					if (!cancelled && !(loader != null && loader.isCancelled()) && !(expander != null && expander.isCancelled())) {
						if (pl != null) {
	                        if (pl != null) {
	                            Intent playlistLoadedIntent = new Intent();
	                            playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                            // The current playlist is replaced before the broadcast, so
	                            // receivers calling getCurrentPlaylist see the loaded one.
	                            setCurrentPlaylist(pl);
	                            playlistLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
	                            playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
	                            broadcastManager.sendBroadcast(playlistLoadedIntent);
	                        }
						} else {
							// Here status holds the reason set in loadPlaylist, such as STALE,
							// NOT_FOUND or ERROR_LOADING.
							final Intent playlistNotLoadedIntent = new Intent();
							playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
							broadcastManager.sendBroadcast(playlistNotLoadedIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expansion works on the current playlist; with none set, it ends as
				// ERROR_EXPANDING without a playlist id.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist pl = getCurrentPlaylist();
				if (pl != null) {
					final String playlistId = pl.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// An empty name disables saving. A null name with the flag set still yields
					// true, and savePlaylist then reports ERROR_SAVING.
					final boolean saveExpandedList = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expanded = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
						return;
					} else if (pl != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander takes id and name from the base playlist, and the
							// metadata below is copied from it too.
							expander = new PlaylistExpander(pl.id, pl.name);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descrResId);
								final String[] trackTypes = resources.getStringArray(typesResId);
		                        expander.artist = pl.artist;
		                        expander.imageUrl = pl.imageUrl;
		                        expander.album = pl.album;
		                        expander.genre = pl.genre;
								expanded = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation takes priority over a result produced before the cancel was
					// noticed.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
					} else if (expanded != null) {
						// AudioService is given the expanded playlist before currentPlaylist is
						// replaced with it.
						setStatus(PlaylistStatus.EXPANDED);
						// Tell audio service that the current playlist was expanded.
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null) {
							Intent playlistExpandedIntent = new Intent();
							playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expanded);
							playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcastManager.sendBroadcast(playlistExpandedIntent);
						}
						// Saving comes after the EXPANDED broadcast and moves status on to SAVED
						// or ERROR_SAVING.
						if (saveExpandedList) {
							savePlaylist(expanded, fileName);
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
				// savePlaylist handles a null current playlist or file name by reporting
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist pl = getCurrentPlaylist();
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(pl, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	};
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel reaches a load or
		// expansion that onHandleIntent is still running. The CANCEL intent itself is still passed
		// to super, and onHandleIntent ignores it.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns null on cancellation, failure, stale file, missing file or I/O error. The status
	 * field tells which one happened.
	 */
	private Playlist loadPlaylist(String fileName, long fileMaxAgeMillisecs) {
		Playlist loadedPlaylist = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before open, so time spent opening does not count toward the
				// file's age.
				long currentTimeMillis = System.currentTimeMillis();
				loader.open(this, fileName);
				if (loader.isCancelled() || loader.isFailed()) {
					loadedPlaylist = null;
				} else {
					long fileAgeMillisecs = currentTimeMillis - loader.timestamp;
					// With a max age of 0 or less, there is no age check. Otherwise the file is
					// fresh only when 0 <= age <= max. For example, a file saved 1000 ms ago with
					// max 86400000 is FRESH; a file stamped 5000 ms in the future has age -5000
					// and is STALE.
					if (fileMaxAgeMillisecs <= 0 || !(fileAgeMillisecs < 0 || fileAgeMillisecs > fileMaxAgeMillisecs)) {
						loadedPlaylist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Tell audio service that the playlist has been loaded.
						AudioService.onPlaylistLoaded(loadedPlaylist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	/**
	 * The file name and playlist id are added only when non-null, so receivers must treat both as
	 * optional.
	 */
	private void broadcastError(String fileName, String playlistId) {
	    final Intent errorIntent = new Intent();
	    errorIntent.setAction(BROADCAST_ERROR);
	    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    errorIntent.putExtra(EXTRA_STATUS, status.name());
	    if (fileName != null) {
	        errorIntent.putExtra(EXTRA_FILENAME, fileName);
	    }
	    if (playlistId != null) {
	        errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	    }
	    broadcastManager.sendBroadcast(errorIntent);
	}

    /**
     * This replaces the loader field with a saving loader, which is why onDestroy skips cancelling
     * it while status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            // Save the given playlist
            setStatus(PlaylistStatus.SAVING);
            loader = new PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    private void broadcastPlaylistSaved(String fileName) {
        final Intent playlistSavedIntent = new Intent();
        playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSavedIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(playlistSavedIntent);
    }
}
