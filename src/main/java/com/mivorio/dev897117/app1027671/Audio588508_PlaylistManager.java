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

public class Audio588508_PlaylistManager extends IntentService
{
	// The IDs of the actions supported by PlaylistManager, referenced by Intents that trigger those actions
	private static final String ACTION_PREFIX
		= "com.mivorio.dev897117.app1027671.Audio588508.PlaylistManager.action.";
	
    /** Expand a playlist previously loaded by PlaylistManager and notify the caller when expanded */
    private static final String	ACTION_EXPAND	  = ACTION_PREFIX + "EXPAND";
    
    /** Load a playlist and notify the caller when loaded */
    private static final String	ACTION_LOAD	  	  = ACTION_PREFIX + "LOAD";
    
    /** Save a playlist previously loaded by PlaylistManager and notify the caller when saved */
    private static final String	ACTION_SAVE	  	  = ACTION_PREFIX + "SAVE";
    
    /** Cancel all actions that are currently underway */
    private static final String	ACTION_CANCEL	  = ACTION_PREFIX + "CANCEL";

    
	// The IDs of the broadcasts sent by PlaylistManager
	private static final String BROADCAST_PREFIX
		= "com.mivorio.dev897117.app1027671.Audio588508.PlaylistManager.broadcast.";

    /** Broadcast sent after we successfully expand a playlist that the caller asked for */
    public static final String	BROADCAST_PLAYLIST_EXPANDED	 = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	
    /** Broadcast sent after we successfully load a playlist that the caller asked for */
    public static final String	BROADCAST_PLAYLIST_LOADED	 = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	
    /** Broadcast sent after we try but fail to load a playlist that the caller asked for */
    public static final String	BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	
	/** Broadcast sent after we successfully save a playlist that the caller asked for */
    public static final String	BROADCAST_PLAYLIST_SAVED	 = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	
	/** Broadcast sent after we fail to complete some action that the user requested */
    private static final String	BROADCAST_ERROR	 = BROADCAST_PREFIX + "ERROR";
	
    
	// The extra data passed between PlaylistManager and other classes
	 private static final String EXTRA_PREFIX = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.";
	
    private static final String	EXTRA_DESCRIPTIONS_RES_ID       = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String	EXTRA_FILENAME				    = EXTRA_PREFIX + "FILENAME";
    private static final String	EXTRA_FILES_RES_ID              = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String	EXTRA_PLAYLIST_ID               = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String	EXTRA_MAX_AGE_MILLISECS	        = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String	EXTRA_SAVE_AFTER_EXPANDING      = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String	EXTRA_TITLES_RES_ID             = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String	EXTRA_TRACK_TYPES_RES_ID        = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String	EXTRA_STATUS                    = EXTRA_PREFIX + "STATUS";

	// SharedPreferences file name and keys
    private static final String PREFS_NAME = "com.mivorio.dev897117.app1027671.Audio588508.PlaylistManager.";
	
	/** Stores the status of the PlaylistManager, which can be queried by the caller */
    private static final String PREF_STATUS 	= "STATUS";

	/**
	 * Reads the status last stored by setStatus, so callers can check progress without binding to
	 * the service. It returns UNKNOWN if nothing is stored yet. The stored text must be a
	 * PlaylistStatus constant name, or valueOf throws.
	 */
	static PlaylistStatus	readStatus(ContextWrapper c)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains(PREF_STATUS))
			{
				status = PlaylistStatus.valueOf(
						prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/** The prefix for Audio588508.PlaylistManager SharedPreference keys and values */
	public static String	getPrefsKeyPrefix()
	{
		return PREFS_NAME;
	}

	
	/**
	 * Static, so the playlist outlives each service instance and can be read through the static
	 * getters while the process lives.
	 */
	private static Playlist	currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
	 * the worker thread. No shown code resets it once it is set.
	 */
	private volatile boolean					cancelled;

	/**
	 * Volatile because onStartCommand and onDestroy cancel it from the main thread while the
	 * worker thread uses it.
	 */
	private volatile Playlist.PlaylistExpander	expander;
	
	private volatile Playlist.PlaylistLoader	loader;
	
    /**
     * Mirrors the last value written to the preferences. sendErrorBroadcast and onDestroy read it.
     */
    private volatile PlaylistStatus	status = PlaylistStatus.UNKNOWN;
	
		
    public Audio588508_PlaylistManager()
    {
        super("Audio588508_PlaylistManager");
    }
    
	/**
     * Create an Intent with ACTION_LOAD action and other parms to load the playlist
     * saved in the given file.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio588508_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 accepts a saved playlist of any age. Without this extra, onHandleIntent
        // falls back to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }
	
    /**
     * Returns null if the file is missing, reading throws, the loader is cancelled or fails, or
     * the playlist is stale. On cancel or silent failure the status is left as it was.
     */
    private Playlist	loadPlaylist(String filename, long maxAgeMillis)
    {
    	// Load the playlist
    	Playlist	playlist = null;

    	loader = new Playlist.PlaylistLoader();
    	if (loader != null)
    	{
    		try
    		{
    			// Taken before the read, so the time spent reading does not count toward the
    			// playlist's age.
    			long	nowMillis = System.currentTimeMillis();
    			loader.open(this, filename);
    			if (!loader.isCancelled() && !loader.isFailed())
    			{
    				// A max age of zero or less accepts a saved playlist of any age
    				long	ageMillis = nowMillis - loader.timestamp;
    				// For example, with a one-day max age (86,400,000 ms), a playlist saved
    				// 90,000,000 ms ago is STALE. A negative age, meaning the saved time is ahead
    				// of now, is also STALE.
    				if (maxAgeMillis <= 0 || ((ageMillis >= 0) && (ageMillis <= maxAgeMillis)))
    				{
    					playlist = loader.readPlaylist(this);
    					setStatus(PlaylistStatus.FRESH);
    					// The audio service is told before onHandleIntent sends the loaded
    					// broadcast.
    					AudioService.onPlaylistLoaded(playlist);
    				}
    				else
    				{
    					setStatus(PlaylistStatus.STALE);
    				}
    			}
            }
            catch (FileNotFoundException e)
            {
    			// Kept apart from ERROR_LOADING so receivers can tell a missing file from a failed
    			// read.
    			setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
            	e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
            }
    	}
    	return playlist;
    }
    
    /**
     * commit() writes synchronously, so readStatus sees the new value as soon as this returns.
     */
    private void	putStatus(String key, PlaylistStatus status)
    {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor e = prefs.edit();
			if (e != null)
			{
				e.putString(key, status.name());
				e.commit();
			}
		}
    }
    
    /**
     * A null or empty filename gives ERROR_SAVING and an error broadcast. A null filename is left
     * out of that broadcast.
     */
    private void	savePlaylist(Playlist playlist, String filename)
    {
    	if (playlist == null || filename == null || "".equals(filename))
    	{
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		sendErrorBroadcast(filename, null);
    	}
    	else
    	{	
    		setStatus(PlaylistStatus.SAVING);
    		// Replaces any loader from an earlier load. onDestroy skips cancelling it while the
    		// status is SAVING.
    		loader = new Playlist.PlaylistLoader(playlist);
    		if (loader != null)
    		{
    			try
    			{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					sendSavedBroadcast(filename);
    			}
    			catch (IOException e)
    			{
    				e.printStackTrace();
    				setStatus(PlaylistStatus.ERROR_SAVING);
    	    		sendErrorBroadcast(filename, null);
    			}
    		}
    	}
    }
    
    
    /**
     * The broadcast carries the current status so receivers can tell which action failed. A null
     * filename or playlist id is not put in the intent.
     */
    private void	sendErrorBroadcast(String aFilename, String aPlaylistId)
    {
    	Intent i = new Intent();
    	i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (aFilename != null)
		{
			i.putExtra(EXTRA_FILENAME, aFilename);
		}
		if (aPlaylistId != null)
		{
			i.putExtra(EXTRA_PLAYLIST_ID, aPlaylistId);
		}
		broadcastManager.sendBroadcast(i);
    }
    
    private void	sendSavedBroadcast(String filename)
    {
    	Intent i = new Intent();
    	i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
    }
    
    /**
     * The field and the stored preference must change together. onDestroy reads the field, while
     * other components read the preference.
     */
    private void	setStatus(PlaylistStatus aStatus)
    {
    	status = aStatus;
    	putStatus(PREF_STATUS, aStatus);
    }
    
    
    /** Allows querying whether the playlist manager is currently in the process of expanding a playlist */
    static boolean		isExpanding(ContextWrapper c) { return readStatus(c) == PlaylistStatus.EXPANDING; }
    
    /** Allows querying whether the playlist manager is currently in the process of loading a playlist */
    static boolean		isLoadingOrExpanding(ContextWrapper c)
    {
    	PlaylistStatus status = readStatus(c);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    /** Allows querying whether the playlist manager is currently in the process of saving a playlist */
    static boolean		isSavingOrExpanding(ContextWrapper c)
    {
    	PlaylistStatus status = readStatus(c);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    static Playlist getCurrentPlaylist()
    {
    	return currentPlaylist;
    }
    
    static void			setCurrentPlaylist(Playlist pl)
	{
    	currentPlaylist = pl;
	}
	
    @Override
    public void		onCreate()
    {
    	super.onCreate();
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
	@Override
	public void	onDestroy()
	{
		// Cancel any load or expansion that is still running
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
        super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one queued intent at a time.
	 */
	@Override
    protected void	onHandleIntent(Intent intent)
    {
		// To cancel any action that has been queued, send the ACTION_CANCEL intent.
        if (intent != null)
        {
            final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// Load a saved playlist and broadcast the result
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. It applies only
				// when the extra is absent.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				}
				else
				{
					// Load the playlist
					Playlist	playlist = loadPlaylist(filename, maxAgeMillis);
					// Checked after the load because ACTION_CANCEL can arrive while loadPlaylist
					// is running.
					if (!cancelled && (loader == null || !loader.isCancelled()))
					{
						if (!cancelled && (expander == null || !expander.isCancelled()))
						{
							if (playlist != null)
							{
								if (playlist != null)
								{
									Intent i = new Intent();
									i.setAction(BROADCAST_PLAYLIST_LOADED);
									i.addCategory(Intent.CATEGORY_DEFAULT);
									// The shared playlist changes only after a load that succeeded
									// and was not cancelled.
									currentPlaylist = playlist;
									i.putExtra(EXTRA_FILENAME, filename);
									i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
									broadcastManager.sendBroadcast(i);
								}
							}
							else
							{
								Intent i = new Intent();
								i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// Here the status is whatever loadPlaylist left: NOT_FOUND, STALE,
								// ERROR_LOADING, or still LOADING.
								i.putExtra(EXTRA_STATUS, status.name());
								i.putExtra(EXTRA_FILENAME, filename);
								broadcastManager.sendBroadcast(i);
							}
						}
						else
						{
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							sendErrorBroadcast(filename, null);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					}
                }
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion works on the playlist kept from an earlier load. Without one, the
				// error broadcast carries neither filename nor id.
				Playlist	original = currentPlaylist;
				if (original != null)
				{
					Playlist	playlist = null;
					String		playlistId = original.id;
					
					// Get the params passed to us by the caller
					int filesResId			= intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int	titlesResId			= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId	= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId		= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename			= intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes this check. savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean	saveAfter		= !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// Do the work the caller asked for
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, original.id);
						return;
					}
					else if (original != null)
					{
						Resources res = this.getResources();
						if (res != null)
						{
							expander = new Playlist.PlaylistExpander(
									original.id, original.name);
							if (expander != null)
							{
								String[] files			= res.getStringArray(filesResId);
								String[] titles			= res.getStringArray(titlesResId);
								String[] descriptions	= res.getStringArray(descriptionsResId);
								String[] trackTypes		= res.getStringArray(trackTypesResId);
								// Copies the playback position and modes so the expanded playlist
								// resumes where the original was.
								expander.currentIndex	= original.getCurrentIndex();
								expander.shuffleMode       	= original.shuffleMode;
								expander.position	= original.position;
								expander.repeatMode			= original.repeatMode;
								playlist				= expander.expand(
										files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Stop here if the expander was cancelled
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
						// Returns before the shared playlist is replaced, so a cancelled expansion
						// leaves the original in place.
						return;
					}
					else
					{
						if (playlist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							// The audio service gets the expanded playlist before the shared one
							// is switched to the expanded copy.
							AudioService.onPlaylistExpanded(playlist);

							if (playlist != null)
							{
								// Broadcast that the playlist expansion succeeded
								Intent i = new Intent();
								i.setAction(BROADCAST_PLAYLIST_EXPANDED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(i);
							}

							// Save the playlist if the caller requested this after expanding
							if (saveAfter)
							{
								// Runs after the expanded broadcast, so the status moves from
								// EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
								savePlaylist(playlist, filename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							sendErrorBroadcast(null, playlistId);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist the last load or expand left. If there is none, this
				// reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{		
	            // Nothing to do; cancelling is handled in onStartCommand()
			}
		}
    }
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while earlier
	 * intents are still being handled.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
    {
		// ACTION_CANCEL is handled here, before the intents already queued are processed
        if (intent != null)
        {
            final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}

				// Stop the service
	            stopSelf();
			}
		}
		// The cancel intent is still queued. onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
    }
}
