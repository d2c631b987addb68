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
 * An {@link IntentService} subclass for managing {@link Playlist} actions in a
 * background thread.
 * 
 */
public class Audio588537_PlaylistManager extends IntentService {

	/**
	 * Reply actions go out through LocalBroadcastManager, so only receivers registered in this
	 * process get them.
	 */
	private static final String BROADCAST_ACTION_PREFIX = "com.mivorio.dev897117.app1027671.Audio588537.PlaylistManager.broadcast.";

	/** Action prefix for this service.  */
	private static final String ACTION_PREFIX = "com.mivorio.dev897117.app1027671.Audio588537.PlaylistManager.action.";
	
	/** Extra key prefix for this service.  */
	private static final String EXTRA_PREFIX = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.";

	/** Name of the shared preferences in which the status is stored. */
	private static final String PREFERENCES_NAME = "com.mivorio.dev897117.app1027671.Audio588537.PlaylistManager";
	
	/**
	 * The status of this service.
	 */
	private volatile PlaylistStatus status;
	
	/**
	 * Object for loading and saving shared {@link Playlist}s.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;

	/**
	 * Object for expanding the shared {@link Playlist}.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * A shared playlist pending use.
	 */
	private static Playlist sharedPlaylist;
	
	/**
	 * Set in onCreate(). Every broadcast helper uses it, so none of them may run before
	 * onCreate().
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Set when a CANCEL action has been received.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Constructs this instance.  A no-arg constructor is required.
	 */
	public Audio588537_PlaylistManager() {
	    // IntentService uses this name for its worker thread.
	    super("Audio588537_PlaylistManager");

	    // Initialize defaults
	    status = PlaylistStatus.UNKNOWN;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		// For managing local broadcasts.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * onStartCommand runs on the main thread, while onHandleIntent takes queued intents one at a
	 * time on the worker thread. Checking CANCEL here lets it reach a running action instead of
	 * waiting behind it in the queue.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancelling is handled here so that it takes effect while another action is being processed.
		if (intent != null){
			// Get the action from the intent.
			final String action = intent.getAction();
			if ((ACTION_PREFIX + "CANCEL").equals(action)) {
				// Tell the PlaylistManager service that the action was cancelled.
				cancelled = true;
				if (playlistLoader != null) {
					// The loader is cancelled by writing its state directly; the expander is
					// cancelled through cancel().
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
		    	// The service ends once the running intent returns, and intents still waiting in
		    	// the queue are not handled.
		    	stopSelf();
			}
		}
		// CANCEL is still queued through super, and onHandleIntent ignores it there.
		return super.onStartCommand(intent, flags, startId);
	}

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
			// The action for loading a playlist.
            if ((ACTION_PREFIX + "LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
				// The default is 86400000 ms = 24 h. createLoadIntent passes 0 instead, which
				// accepts a file of any age.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 
						86400000L);
				if (filename == null || "".equals(filename)) {
					// No playlist file was given.
					setStatus(PlaylistStatus.ERROR_LOADING);
					// filename may be null here, and sendErrorBroadcast then leaves out the
					// FILENAME extra.
					sendErrorBroadcast(filename, null);
					return;
				}
				// Load the playlist from a file.
				final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation is checked before the result, so a playlist that finished loading
				// just as CANCEL arrived is dropped and never shared.
				if (cancelled || 
					( playlistLoader != null && playlistLoader.isCancelled() ) ||
					( playlistExpander != null && playlistExpander.isCancelled() )
				   ) { 
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(filename, null);
				} else if (playlist != null) { 
					if (playlist != null) { 
					// The playlist is ready to be used.
						Intent reply = new Intent();
						reply.setAction(BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED");
						reply.addCategory(Intent.CATEGORY_DEFAULT);
						// sharedPlaylist is static, so it outlives this service instance and is
						// read through getSharedPlaylist().
						sharedPlaylist = playlist;
						reply.putExtra(EXTRA_PREFIX + "FILENAME", filename);
						reply.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(reply);
					}
				} else {
					// The playlist could not be loaded.
					Intent reply = new Intent();
					reply.setAction(BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED");
					reply.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status loadPlaylist left behind: STALE, NOT_FOUND,
					// ERROR_LOADING, or still LOADING if the loader was already done and nothing
					// was read.
					reply.putExtra(EXTRA_PREFIX + "STATUS", status.name());
					reply.putExtra(EXTRA_PREFIX + "FILENAME", filename);
					broadcastManager.sendBroadcast(reply);
				}
            } else if ((ACTION_PREFIX + "EXPAND").equals(action)) {
            	// The action for expanding a playlist.
				setStatus(PlaylistStatus.EXPANDING);
				// The shared playlist that is to be expanded.
				final Playlist basePlaylist = sharedPlaylist;
				if (basePlaylist == null) {
					// There is no playlist to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// Both filename and id are null, so the error broadcast carries only STATUS.
					sendErrorBroadcast(null, null);
					return;
				}
				String baseId = basePlaylist.id;
		    	// Get the ids of the resources containing the file names, titles, descriptions
				// and track types of the audio elements.  
				int filesResId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
				// Expand the playlist.
				Playlist expandedPlaylist = null;
				String savedFilename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
				boolean save = false;
				// A null FILENAME passes this test too; savePlaylist then rejects it and reports
				// ERROR_SAVING.
				if (! "".equals(savedFilename) ) {
					save = intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);
				}

				if (cancelled) {
					// Processing was cancelled before it began.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, baseId);
					return;
				} else if (basePlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The expander gets the base id and title. The remaining metadata is
						// copied before expand() so that the expanded playlist keeps it.
						playlistExpander = new Playlist.PlaylistExpander(
								basePlaylist.id, basePlaylist.title);
						if (playlistExpander != null) {
							// Load the file names, titles, descriptions and track types from the resources.
							String[] resourceFiles = 
									resources.getStringArray(filesResId);
							String[] resourceTitles =
										resources.getStringArray(titlesResId);
							String[] resourceDescriptions =
									resources.getStringArray(descriptionsResId);
							String[] resourceTrackTypes = 
									resources.getStringArray(trackTypesResId);
							playlistExpander.description = basePlaylist.description;
							playlistExpander.author = basePlaylist.author;
							playlistExpander.imageUrl = basePlaylist.imageUrl;
							playlistExpander.category = basePlaylist.category;
							expandedPlaylist = 
								playlistExpander.expand(
										resourceFiles, resourceTitles, 
										resourceDescriptions, resourceTrackTypes).build();
						}
					}					
				}				
				// Checked after expand() because CANCEL can arrive while expansion runs.
				if ( ( playlistExpander != null && playlistExpander.isCancelled() ) ) { 
					// Processing was cancelled while it was running.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, baseId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist, before sharedPlaylist is replaced
					// by the expanded one.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					Intent reply = new Intent();
					reply.setAction(BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED");
					reply.addCategory(Intent.CATEGORY_DEFAULT);
					sharedPlaylist = expandedPlaylist;
					reply.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", expandedPlaylist.id);
					broadcastManager.sendBroadcast(reply);
					// Saving runs after the broadcast, so receivers see PLAYLIST_EXPANDED before
					// PLAYLIST_SAVED or ERROR.
					if (save) {
						savePlaylist(expandedPlaylist, savedFilename);
					}
				} else {
					// Could not get the expanded playlist.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, baseId);
				}
            } else if ((ACTION_PREFIX + "SAVE").equals(action)) {
            	// The action for saving a playlist.
				setStatus(PlaylistStatus.SAVING);
				String savedFilename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
				// Saves whichever playlist is shared at this moment. A null playlist or an empty
				// or null filename ends in ERROR_SAVING.
				savePlaylist(sharedPlaylist, savedFilename);
            } else if ((ACTION_PREFIX + "CANCEL").equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
        }
	}
   
    
    /**
     * Loads playlist in the current thread.
	 * Call it from onHandleIntent().
     * @param filename Name of playlist file.
     * @param maxAgeMillis Maximum age of the playlist file.
     *                     The playlist must be newer than
     *                     System.currentTimeMillis() - maxAgeMillis.
     *                     A maxAgeMillis of zero or less accepts a playlist of any age.
     * @return The playlist, or null if unable to load it.
     */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        try {
        	// Taken before load(), so the file age is measured from the moment loading began.
        	long now = System.currentTimeMillis();
        	
            playlistLoader = new Playlist.PlaylistLoader();
            if (playlistLoader != null) {
            	playlistLoader.open(this, filename);
            	// The file is read only while the loader is neither cancelled nor done; otherwise
            	// no status is set here.
            	if (! playlistLoader.isCancelled() && ! playlistLoader.isFailed()) {
	            	// Example: with modifiedAt one hour before now, the age is 3600000, which is
	            	// within 86400000, so the file is fresh. A negative age counts as stale unless
	            	// maxAgeMillis <= 0.
	            	long playlistAge = now - playlistLoader.timestamp;

					if (maxAgeMillis <= 0 ||
							( playlistAge >= 0 && playlistAge <= maxAgeMillis ) ) {
						playlist = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
            	}
            }
        } catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so this catch must stay before
			// the IOException one.
			setStatus(PlaylistStatus.NOT_FOUND);
       } catch (IOException e) {
        	e.printStackTrace();
        	setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Gets the {@link PlaylistStatus} from persistent storage.
     * @param contextWrapper Provides access to shared preferences and so on.
     * @return The playlist status.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    	// Returns UNKNOWN when nothing has been stored. The stored value stays as last written,
    	// even after the service stops.
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences =
				contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
    		if (sharedPreferences.contains("STATUS")) {
				status = 
					PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    		}
    	}
    	return status;
	}
    private void setStatus(PlaylistStatus status) {
    	// Broadcasts report the in-memory copy, while the static helpers read the stored copy.
    	this.status = status;
    	storeStatus("STATUS", status);
    }
    
    private void storeStatus(String statusKey, PlaylistStatus status) {
    	SharedPreferences sharedPreferences =
    			getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
        	SharedPreferences.Editor editor = sharedPreferences.edit();
        	if (editor != null) {
        		editor.putString(statusKey, status.name());
        		// commit() writes synchronously, so static readers see the new status as soon as
        		// setStatus returns.
        		editor.commit();
        	}
        }
    }
    /**
     * Broadcasts an error together with the current status.
     *
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
		Intent reply = new Intent();
		reply.setAction(BROADCAST_ACTION_PREFIX + "ERROR");
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(EXTRA_PREFIX + "STATUS", status.name());
		if (filename != null) {
			reply.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		}
		if (playlistId != null) {
			reply.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(reply);
    }
    
    /**
     * Saves the playlist to a file and broadcasts the result.
     * @param filename
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist != null && filename != null && ! "".equals(filename)) {
        	setStatus(PlaylistStatus.SAVING); 
	    	// Replaces playlistLoader, so a CANCEL that arrives during the save marks this loader.
	    	playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) { 
		    	try {
					playlistLoader.save(this, filename);
			    	setStatus(PlaylistStatus.SAVED);
			    	sendSavedBroadcast(filename);
			    	// Returning skips the error path below; an IOException falls through to
			    	// ERROR_SAVING instead.
			    	return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
    	}
    	setStatus(PlaylistStatus.ERROR_SAVING); 
    	sendErrorBroadcast(filename, null);
    }
    
    private void sendSavedBroadcast(String filename) {
		Intent reply = new Intent();
		reply.setAction(BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED");
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		broadcastManager.sendBroadcast(reply);
    }
    
    /**
     * Creates an {@link Intent} for loading the playlist.
     * @param context
     * @param filename The name of the playlist file.
     * @return The created intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_PREFIX + "LOAD", null,
            	context, Audio588537_PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		// 0 makes loadPlaylist accept a playlist file of any age.
		intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
    	return intent;    	
    }
    
    /**
     * Gets the shared Playlist.
     * @return
     */
    static Playlist getSharedPlaylist() {
    	return sharedPlaylist;
    }

    /**
     * Gets the prefix of this service's keys.
     */
    public static String getKeyPrefix() {
    	return KEY_PREFIX;
    }

    /**
     * Sets the shared Playlist.
     */
    static void setSharedPlaylist(Playlist playlist) {
    	sharedPlaylist = playlist;
    }

    /**
     * Whether the stored status is loading or expanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		// Reads the persisted status, which the worker thread may be rewriting at the same time.
		return ( playlistStatus == PlaylistStatus.LOADING ||
					playlistStatus == PlaylistStatus.EXPANDING);
	}

    /**
     * Whether the stored status is saving or expanding.
     */
	 static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		return ( playlistStatus == PlaylistStatus.SAVING ||
					playlistStatus == PlaylistStatus.EXPANDING);
	}

	 /**
	  * Whether the stored status is expanding.
	  */
	 static boolean isExpanding(ContextWrapper contextWrapper) {
		 PlaylistStatus playlistStatus = getStatus(contextWrapper);
		 return (playlistStatus == PlaylistStatus.EXPANDING);
	 }

    @Override 
    public void onDestroy() {
        // Don't cancel the loader while a playlist is being saved.
    	if (status != PlaylistStatus.SAVING) {
	    	if (playlistLoader != null) {
	    		if (playlistLoader.isPending() || playlistLoader.isRunning()) {
	    			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    		}
	    	}
    	} 
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
    	super.onDestroy();
    }
        
    private final static String KEY_PREFIX = "com.mivorio.dev897117.app1027671.Audio588537.PlaylistManager.";
}
