/*
 * Runs playlist loading, expansion and saving as an IntentService whose worker thread handles one
 * queued intent at a time in onHandleIntent. Each step records a PlaylistStatus both in a volatile
 * field and in private SharedPreferences, so the static readStatus helpers can answer from any
 * context without a service instance. Results go out as LocalBroadcastManager broadcasts that
 * carry the status name, the filename or the playlist id. The working playlist sits in a static
 * field, so a load or a setCurrentPlaylist call must come before an expand or a save. Cancel
 * intents act in onStartCommand on the main thread, setting flags that the worker checks after
 * each long step.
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

public class Audio588548_PlaylistManager extends IntentService {

    /**
     * getPackagePrefix returns this, and the action and broadcast names begin with the same text;
     * the EXTRA_ keys use a shorter prefix.
     */
    private static final String packagePrefix = "com.mivorio.dev897117.app1027671.Audio588548.PlaylistManager.";

    static final String ACTION_LOAD = "com.mivorio.dev897117.app1027671.Audio588548.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.mivorio.dev897117.app1027671.Audio588548.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.mivorio.dev897117.app1027671.Audio588548.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.mivorio.dev897117.app1027671.Audio588548.PlaylistManager.action.CANCEL";

    /**
     * These go out only through LocalBroadcastManager and carry CATEGORY_DEFAULT, so a receiver
     * must register with the local manager for them to arrive.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev897117.app1027671.Audio588548.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev897117.app1027671.Audio588548.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev897117.app1027671.Audio588548.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev897117.app1027671.Audio588548.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev897117.app1027671.Audio588548.PlaylistManager.broadcast.ERROR";

    /**
     * The PREF_STATUS key holds a PlaylistStatus name() string, which readStatus turns back into
     * the enum with valueOf.
     */
    private static final String PREFERENCES_NAME = "com.mivorio.dev897117.app1027671.Audio588548.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * EXTRA_FILENAME names the file on incoming intents and is also put on the outgoing loaded,
     * not-loaded, saved and error broadcasts.
     */
    static final String EXTRA_FILENAME = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.STATUS";

    // one day
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Static, so it outlives a single service instance and is shared with callers through
     * get/setCurrentPlaylist; a successful load or expand replaces it.
     */
    private static Playlist _currentPlaylist;

    /**
     * Volatile because the worker writes it while onDestroy on the main thread reads it.
     */
    private volatile PlaylistStatus _status = PlaylistStatus.UNKNOWN;

    /**
     * Set on the main thread by a cancel intent and read on the worker; once true it stays true
     * for this service instance.
     */
    private volatile boolean _cancelled;
    /**
     * Replaced by each load and each save, and kept in a field so the main thread can cancel it
     * while the worker is using it.
     */
    private volatile Playlist.PlaylistLoader _loader;
    private volatile Playlist.PlaylistExpander _expander;
    /**
     * Assigned in onCreate; every broadcast helper depends on it being set.
     */
    private LocalBroadcastManager _localBroadcastManager;

    public Audio588548_PlaylistManager() {
        super("Audio588548_PlaylistManager");
    }
    
    public static String getPackagePrefix() {
    	return packagePrefix;
    }
    
    /**
     * Intents built without the max-age extra fall back to DEFAULT_MAX_AGE_MILLISECS in
     * onHandleIntent, while this one turns the freshness check in loadPlaylist off.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audio588548_PlaylistManager.ACTION_LOAD, null, context,
                Audio588548_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // no age limit - always load from file
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return _currentPlaylist;
    }

    /**
     * Lets a caller supply the playlist that a later ACTION_EXPAND or ACTION_SAVE works on, with
     * no load first.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        _currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so during an expansion both
     * methods return true.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the persisted status, not _status, so it works from any ContextWrapper; it returns
     * UNKNOWN when the key was never written, and the stored string always comes from putStatus as
     * an enum name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPrefs = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

        if (sharedPrefs != null && sharedPrefs.contains(PREF_STATUS)) {
            playlistStatus = PlaylistStatus.valueOf(sharedPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return playlistStatus;
    }
    
	@Override
	public void 
	onCreate() {
		
		super.onCreate();
		
		// get access to local broadcast functionality
		_localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The loader is cancelled by setting its state field directly, and the expander through
	 * cancel().
	 */
	@Override
    public void 
	onDestroy() {
		
		// if it is currently being saved then let that complete, otherwise
	    // cancel the loader
		if (_status != PlaylistStatus.SAVING && _loader != null && 
				(_loader.isPending() || _loader.isRunning()))
			_loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		
	    if (_expander != null && (_expander.isPending() || _expander.isRunning()))
	        _expander.cancel();
	    
		super.onDestroy();
	}	

	/**
	 * Runs on the IntentService worker thread; each branch persists a status before it broadcasts,
	 * so a receiver that calls readStatus sees the new state.
	 */
	@Override
    protected void 
	onHandleIntent(Intent intent) {

        if (intent != null) {
            String action = intent.getAction();

            // Load: a null result ends in a not-loaded broadcast, while a cancellation detected
            // afterwards ends in an error broadcast.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                Playlist playlist = null;

                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);

                    // Checked after loadPlaylist returns because a cancel can arrive mid-load; the
                    // expander check also catches an expander left cancelled by an earlier expand
                    // on this instance.
                    if (_cancelled || (_loader != null && _loader.isCancelled())
                            || (_expander != null && _expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {

                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast so a receiver calling
                            // getCurrentPlaylist gets the new playlist.
                            _currentPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            _localBroadcastManager.sendBroadcast(loadedIntent);
                        }
                    }
                    // cannot find or load playlist so broadcast event
                    else {
                        // the status was already set while loading
                        Intent loadedIntent = new Intent();
                        // EXTRA_STATUS carries whatever loadPlaylist left: STALE for an old file,
                        // NOT_FOUND, ERROR_LOADING, or still LOADING if the loader reported
                        // failure without throwing.
                        loadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedIntent.putExtra(EXTRA_STATUS, _status.name());
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        _localBroadcastManager.sendBroadcast(loadedIntent);
                    }
                }
                else {
                    // no filename was passed in
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // Expand: builds a new playlist from the current playlist's metadata plus four
                // string-array resources named by the intent's extras.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist expandedPlaylist = null;
                Playlist playlistToExpand = _currentPlaylist;
                if (playlistToExpand != null) {
                	String playlistId = playlistToExpand.id;
                    Resources resources = null;

                    // All four IDs must be supplied, because the 0 default is not a valid Android
                    // resource ID for getStringArray.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so with the save extra set the request
                    // reaches savePlaylist, which reports ERROR_SAVING.
                    boolean savePlaylist = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before expansion starts returns at once, without
                    // creating an expander.
                    if (_cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    }
                    else if (playlistToExpand != null && (resources = getResources()) != null) {

                        _expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);

                        if (_expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            _expander.title = playlistToExpand.title;
                            _expander.author = playlistToExpand.author;
                            _expander.description = playlistToExpand.description;
                            _expander.imageUrl = playlistToExpand.imageUrl;

                            expandedPlaylist = _expander
                                    .expand(files, titles, descriptions, trackTypes).build();
                        }
                    }

                    // Checked after expand because onStartCommand can cancel the expander on the
                    // main thread while expand is running.
                    if (_expander != null && _expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        // EXPANDED is persisted first; an optional save then moves the status on
                        // to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        // This gets the expanded playlist, before _currentPlaylist is
                        // switched below.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent expIntent = new Intent();
                            expIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            _currentPlaylist = expandedPlaylist;
                            expIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            _localBroadcastManager.sendBroadcast(expIntent);
                        }

                        if (savePlaylist) {
                            // the save broadcasts its own result on this
                            // same thread
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        // Reached when the expander returned no playlist; the error carries the id
                        // taken before expansion.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // there is no current playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever _currentPlaylist holds; savePlaylist reports null playlists or
                // filenames as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(_currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while
	 * onHandleIntent is still busy on the worker. The cancel intent is still passed to super and
	 * later reaches the empty branch in onHandleIntent. stopSelf leads to onDestroy, which quits
	 * the worker's queue, so intents not yet started are dropped.
	 */
	@Override
    public int 
	onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();
            
            if (ACTION_CANCEL.equals(action)) {
                // stop any running load or expansion, then stop the service
                _cancelled = true;
                if (_loader != null)
                	_loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (_expander != null)
                    _expander.cancel();
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Opens the file, then compares the file's timestamp with the time the load started. For
     * example, with maxAgeMillis 86400000 and a timestamp two days old, the age is 172800000, so
     * the status becomes STALE and null is returned. A timestamp later than the start time gives a
     * negative age and is also stale, while a maxAgeMillis of 0 or less skips the check.
     */
    private Playlist
    loadPlaylist(String filename, long maxAgeMillis) {
        
    	Playlist playlist = null;
    	// Stored in the field before open so that a cancel on the main thread can reach this
    	// loader during the read.
    	_loader = new Playlist.PlaylistLoader();
        PlaylistStatus playlistStatus;

        if (_loader == null) {
            return null;
        }

        try {
            long loadStartMillis = System.currentTimeMillis();
            _loader.open(Audio588548_PlaylistManager.this, filename);

            // A cancelled or failed open returns null without setting a status, so it stays
            // LOADING.
            if (!_loader.isCancelled() && !_loader.isFailed()) {
                long ageMillis = loadStartMillis - _loader.timestamp;

                // if maxAge specified then check if fresh enough to load
                if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                    // not fresh enough - just return without doing anything
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                else {
                    // either no maxAge specified or is fresh so load it
                    playlist = _loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the playlist here, before onHandleIntent sends the loaded
                    // broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            return playlist;
        }
        catch (FileNotFoundException fnfe) {
            playlistStatus = PlaylistStatus.NOT_FOUND;
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
            playlistStatus = PlaylistStatus.ERROR_LOADING;
        }

        // Reached only from the catch blocks, where playlist is still null.
        setStatus(playlistStatus);

        return playlist;
    }

    /**
     * Always ends in exactly one broadcast, either saved or error. While it runs, the status is
     * SAVING, so onDestroy leaves the save loader alone.
     */
    private void
    savePlaylist(Playlist playlist, String filename) {
        // if nothing specified then will not be able to save and instead
        // notify client
    	if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            _loader = new Playlist.PlaylistLoader(playlist);
            if (_loader == null)
            	return;
            try {
                _loader.save(Audio588548_PlaylistManager.this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                // pass through to end
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the in-memory field and the persisted preference the same, so readStatus in other
     * components matches what this service broadcasts.
     */
    private void 
    setStatus(PlaylistStatus status) {
        _status = status;
        putStatus(PREF_STATUS, status);
    }

    /**
     * The status name is always included; the filename and playlist id are added only when they
     * are non-null.
     */
    private void
    broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, _status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        _localBroadcastManager.sendBroadcast(intent);
    }

    private void 
    broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        _localBroadcastManager.sendBroadcast(intent);
    }

    /*
     * Writes the given status under the given key to the preferences.
     */
    private void 
    putStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPrefs = getSharedPreferences(PREFERENCES_NAME,
                MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker, so the status is stored before the
                // broadcast that follows.
                editor.commit();
            }
        }
    }
	}
