/*
 * An IntentService that loads, expands and saves a playlist on its worker thread. onHandleIntent
 * picks the job from the intent action and reports each outcome as a local broadcast. Every step
 * records a PlaylistStatus both in the volatile status field and in a private SharedPreferences
 * file, so the static helpers can read progress from any ContextWrapper. The result is kept in the
 * static currentPlaylist, so expand needs an earlier successful load or setCurrentPlaylist. A
 * cancel intent is handled in onStartCommand on the main thread, because queued intents would
 * otherwise wait behind the running job.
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

public class Audio588539_PlaylistManager extends IntentService {
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread by
     * onHandleIntent, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Shared with onStartCommand and onDestroy so they can cancel a load or save in progress;
     * reassigned by both loadPlaylist and savePlaylist.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set only by the expand branch, before expansion starts, so a cancel can reach it mid-expand.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the last value given to setStatus; broadcastError and onDestroy read this copy
     * instead of the preferences file.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Static, so it outlives the service instance and is shared with getCurrentPlaylist callers;
     * replaced only after a successful load or expand.
     */
    private static Playlist currentPlaylist;
    
    private static final String PREFS_FILE = getPrefix() + "PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    
    private static final String ACTION_CANCEL = getPrefix() + "PlaylistManager.action.CANCEL";
    private static final String ACTION_LOAD = getPrefix() + "PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = getPrefix() + "PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = getPrefix() + "PlaylistManager.action.SAVE";
    private static final String EXTRA_FILENAME = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, the max age used when a load intent carries no max-age
     * extra.
     */
    private static final long MILLISECS_IN_A_DAY = 24 * 60 * 60 * 1000;
    /**
     * Action names for results sent through LocalBroadcastManager, so only receivers in this app
     * process get them.
     */
    static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = getPrefix() + "PlaylistManager.broadcast.ERROR";
    
    public Audio588539_PlaylistManager() {
        super("Audio588539_PlaylistManager");
    }
    
    /**
     * Creates an intent that launches this service to load the given playlist file.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent myIntent = new Intent(ACTION_LOAD, null, context, Audio588539_PlaylistManager.class);
        myIntent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the freshness check in loadPlaylist, so a file is accepted
        // however old it is.
        myIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return myIntent;
    }
    
    /**
     * Returns the built playlist only when the loader finished, was not cancelled or failed, and
     * passed the age check; otherwise returns null with status set to STALE, NOT_FOUND or
     * ERROR_LOADING, or left unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Remember now as when loading started
                long now = System.currentTimeMillis();
                
                // An IOException can be thrown at this point, while loading a playlist
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Check whether what was loaded is fresh or stale.
                    long lastLoaded = loader.timestamp;
                    // For example, with now = 1,000 and timestamp = 400, age is 600 ms.
                    long age = now - lastLoaded;
                    
                    // If max age is specified, and the loaded playlist seems stale, nullify it and update status.
                    // Note that age may be negative if system time changes during loading.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        // For example, with a max age of 86,400,000 and an age of 90,000,000, the
                        // playlist is left null and the caller broadcasts PLAYLIST_NOT_LOADED
                        // carrying STALE.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The playlist we loaded is still fresh. Build it and set its status.
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told here, before onHandleIntent checks for cancellation
                        // and before currentPlaylist is replaced.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException ex) {
                // This catch must stay before the IOException catch, since FileNotFoundException
                // is a subclass and would otherwise be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException io) {
                io.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * Reads the persisted status, so it reflects the last setStatus even from another component;
     * returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = contextWrapper.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (pref != null) {
            if (pref.contains(PREF_STATUS)) {
                // The stored string always comes from status.name() in saveStatus, so valueOf maps
                // it back to the same constant.
                status = PlaylistStatus.valueOf(pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    public static String getPrefix() {
        return "com.mivorio.dev897117.app1027671.Audio588539.";
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * Runs on the main thread while onHandleIntent may be busy on the worker thread, so
     * cancellation takes effect during a running job. super.onStartCommand still queues the cancel
     * intent, which onHandleIntent then ignores.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The only command this service will respond to while it is running is ACTION_CANCEL
        if (intent != null) {
            String action = intent.getAction();
            
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // The loader is cancelled by setting its state directly, while the expander
                    // has its own cancel method.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop, which leads to onDestroy.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public void onDestroy() {
        // A loader that is saving is left alone, so stopping the service does not mark a save in
        // progress as cancelled; only pending or running work is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }
    
    /**
     * Updates the field and the preferences file together so in-process readers and getStatus
     * agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }
    
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences pref = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so getStatus called right after sees the new
                // value.
                editor.commit();
            }
        }
    }
    
    /**
     * Broadcasts the current status as an error, with the filename and playlist ID when they are known.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        localBroadcastManager.sendBroadcast(intent);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here. If cancellation was possible, onStartCommand() has already done it.
            } else if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so isLoadingOrExpanding
                // reports true as soon as the job starts.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day only when the extra is absent; createLoadIntent always
                // sets 0.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_IN_A_DAY);
                if (filename == null || "".equals(filename)) {
                    // No point in going further if filename is null or empty
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Here we are running in this service's own thread, so loading will not happen on UI thread.
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // A cancel wins even if a playlist was built, and the result becomes a
                    // CANCELLED_LOADING error. Any expander already set is also checked.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced before the broadcast is sent, so
                                // receivers calling getCurrentPlaylist see the new playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                localBroadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // The status sent here is STALE, NOT_FOUND or ERROR_LOADING, or still
                            // LOADING when the loader reported failure without throwing.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                
                // Expansion works from the playlist stored by an earlier load or expand; its id is
                // kept for the error broadcasts that follow.
                Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist == null) {
                    // No point in going further when loading has not been done
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // Here we are running in this service's own thread, so expanding will not happen on UI thread.
                    Playlist playlist = null;
                    String oldPlaylistId = oldPlaylist.id;
                    // The four string arrays are read by resource ID, so the intent must carry
                    // valid array resource IDs.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // For example, an empty filename gives false whatever the flag says; a null
                    // filename passes this test and later makes savePlaylist report ERROR_SAVING.
                    boolean saveAfter = (!("".equals(filename))) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    
                    // Checked before any work, so a cancel that arrived while this intent was
                    // queued ends it without building an expander.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before expanding, so onStartCommand and
                            // onDestroy can cancel this run.
                            expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander playlistExpander = expander;
                                // Folder, type, description and extra are copied from the old
                                // playlist, and id and name go to the constructor, so the expanded
                                // playlist keeps the old metadata.
                                playlistExpander.folder = oldPlaylist.folder;
                                playlistExpander.type = oldPlaylist.type;
                                playlistExpander.description = oldPlaylist.description;
                                playlistExpander.extra = oldPlaylist.extra;
                                playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    
                    // A cancel during expansion wins over a built playlist, and currentPlaylist is
                    // then left unchanged.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            
                            // AudioService receives the expanded playlist, before currentPlaylist is
                            // replaced.
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                localBroadcastManager.sendBroadcast(broadcastIntent);
                            }
                            if (saveAfter) {
                                // Saving runs on the same worker thread right after the expanded
                                // broadcast, moving status from EXPANDED to SAVING and then to
                                // SAVED or ERROR_SAVING with its own broadcast.
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, oldPlaylistId);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; if none has been loaded yet, savePlaylist
                // reports ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
        }
    }

    /**
     * Validates the inputs, then writes the playlist through a PlaylistLoader wrapping it. The
     * loader field is replaced by this one, which onDestroy leaves running because status is
     * SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            
            // Instantiate the loader, to do the actual saving
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                // Nothing to do if we can't have a loader
            } else {
                try {
                    // An IOException can be thrown at this point, while saving a playlist
                    loader.save(this, filename);
                    // SAVED is set and broadcast only after save returns without throwing.
                    setStatus(PlaylistStatus.SAVED);
                    
                    broadcastSaved(filename);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }
    
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }
}
