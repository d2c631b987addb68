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
 * <p/>
 * Manage an audio playlist (load, expand and save).
 */
public class Audio588527_PlaylistManager extends IntentService {
    // Actions
    private static final String ACTION_EXPAND = "com.mivorio.dev897117.app1027671.Audio588527.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.mivorio.dev897117.app1027671.Audio588527.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev897117.app1027671.Audio588527.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev897117.app1027671.Audio588527.PlaylistManager.action.CANCEL";
    // Broadcasts
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev897117.app1027671.Audio588527.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev897117.app1027671.Audio588527.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev897117.app1027671.Audio588527.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev897117.app1027671.Audio588527.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev897117.app1027671.Audio588527.PlaylistManager.broadcast.ERROR";
    // Shared Preferences
    private static final String PREFS_KEY = "com.mivorio.dev897117.app1027671.Audio588527.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";
    // Intent Extras
    private static final String EXTRA_FILENAME = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.PLAYLIST_ID";

    // Current playlist
    private static Playlist currentPlaylist;

    // playlist loader
    private volatile Playlist.PlaylistLoader playlistFile;
    // playlist expander
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set from onStartCommand() on the main thread and read by onHandleIntent() on the worker
     * thread, hence volatile. Only ever set to true, so every later request in this instance sees
     * it.
     */
    private volatile boolean cancelled;
    // Current status of the playlist
    private volatile PlaylistStatus status;
    private LocalBroadcastManager broadcastManager;

    /**
     * status starts as UNKNOWN for each new service instance. Only the value persisted by
     * setStatus() is visible to readStatus() and the static helpers.
     */
    public Audio588527_PlaylistManager() {
        super("Audio588527_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds an intent that loads the given playlist file regardless of its age.
     *
     * @param context  - Used to construct the intents.
     * @param filename - filename of playlist to load.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio588527_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // No expiry time for refresh
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Read the playlist file - if it's new enough.
     *
     * @return - The playlist read from the file or null if the file was too old or could not be read.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // Taken before open(), so time spent opening does not count towards the file's
                // age.
                long currentTime = System.currentTimeMillis();
                // Local cached file
                playlistFile.open(this, filename);
                // Only read the file if opening wasn't cancelled and didn't fail.
                if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                    // Example: currentTime 10,000 and lastModified 4,000 give an age of 6,000;
                    // with a limit of 5,000 the file is STALE. A negative age counts as STALE too.
                    long fileAgeMilliSecs = currentTime - playlistFile.timestamp;
                    // Is the file too old (or dated in the future)?
                    if (maxAgeMilliSecs > 0 && (fileAgeMilliSecs < 0 || fileAgeMilliSecs > maxAgeMilliSecs)) {
                        // File may be, or is, too old
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Read the playlist object from the file.
                        playlist = playlistFile.readPlaylist(this);
                        // Set playlist status - do it here to ensure it matches broadcasts.
                        setStatus(PlaylistStatus.FRESH);
                        // Tell the audio service about the loaded playlist
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fnf) {
                // Unable to open the file
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                // Either an ioException or there is a problem in the file
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Null when the file was stale, missing or unreadable. If open() was cancelled or failed
        // without throwing, status stays as the caller set it.
        return playlist;
    }

    /**
     * @param contextWrapper - Used to open the preferences.
     * @return - The current status of the playlist.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Static callers have no service instance, so the persisted preference is the only status
        // they can see.
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
            // constant name.
            status = Enum.valueOf(PlaylistStatus.class, prefs.getString(
                    PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Matches the ACTION_ and BROADCAST_ constants but not the EXTRA_ keys, which lack the
     * "Audio588527." part.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev897117.app1027671.Audio588527.PlaylistManager.";
    }

    /**
     * Set the playlist to be managed by this service.
     */
    static void setCurrentPlaylist(Playlist newCurrentPlaylist) {
        Audio588527_PlaylistManager.currentPlaylist = newCurrentPlaylist;
    }

    /**
     * Save the playlist to the given file and broadcast the result.
     */
    private void savePlaylist(Playlist expandedPlaylist, String filename) {
        // A null or empty filename is rejected. The error intent then carries no filename extra.
        if (expandedPlaylist == null || filename == null || "".equals(filename)) {
            // nothing to save or no file to save to
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // While SAVING, onDestroy() leaves the loader alone, so a write in progress is not
            // marked cancelled.
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(expandedPlaylist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                // failed to write
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Set the status of the playlist in memory and save it.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // Set the global playlist status for fast access
        status = newStatus;
        // Save the status to preferences
        putStatus(PREFS_STATUS, newStatus);
    }

    /**
     * Broadcast that the playlist has been successfully saved to the local
     * cache.
     *
     * @param filename - name of the file that was saved
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent saveIntent = new Intent();
        saveIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // filename - used to build Intent.
        saveIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(saveIntent);
    }

    private void putStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences prefs = getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, newStatus.name());
                // commit() writes synchronously, so the status is on disk before the matching
                // intent is built. All callers run on the worker thread.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Send an error message
     *
     * @param filename   - filename currently being accessed or null if expanding
     * @param playlistId - ID of the expanded playlist if there was an error expanding.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // status - reason of the error.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        // filename - used to build Intent.
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * @return - The current selected playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, not the in-memory field, so they work from any
     * component.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Read the playlist status from the preferences.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Create a local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

    }

    @Override
    public void onDestroy() {
        // Stop all activities if going to be killed.
        if (status != PlaylistStatus.SAVING && playlistFile != null &&
                (playlistFile.isPending() || playlistFile.isRunning())) {
            // only set cancelled if this playlist is being loaded by this instance.
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // The expander has its own cancel(), while the loader's state is set directly.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handle a load, expand or save request.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, one intent at a time, in arrival order.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted before validating the filename so isLoadingOrExpanding() reports true
                // as soon as the request starts.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra, the limit is 86,400,000 ms, which is 24 hours; createLoadIntent()
                // passes 0 for no limit.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    // No file to load.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Don't broadcast a result if loading was cancelled.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        // Load cancelled before we get a chance to broadcast load completed.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            broadcastLoadCompleted(filename, playlist);
                        } else {
                            // Playlist was not loaded, e.g. because it was not found or was too old.
                            Intent loadIntent = new Intent();
                            // The EXTRA_STATUS extra holds the reason the playlist was not loaded,
                            // such as STALE, NOT_FOUND or ERROR_LOADING.
                            loadIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // status - reason why the playlist was not loaded.
                            loadIntent.putExtra(EXTRA_STATUS, status.name());
                            // filename - used to build Intent.
                            loadIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(loadIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expand the current playlist.
                Playlist unexpandedPlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                String unexpandedPlaylistId = null;
                if (unexpandedPlaylist != null) {
                    unexpandedPlaylistId = unexpandedPlaylist.id;
                    // array resources with the track details
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables saving. A null filename with the flag set still
                    // tries to save, and savePlaylist() then reports ERROR_SAVING.
                    boolean saveFile = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                            false);
                    // A cancel received before this point skips building the expanded playlist
                    // entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                        return;
                    } else if (unexpandedPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(
                                    unexpandedPlaylistId, unexpandedPlaylist.name);
                            if (playlistExpander != null) {
                                final String[] expandedAudioFiles = resources
                                        .getStringArray(filesResId);
                                final String[] expandedAudioTitles = resources
                                        .getStringArray(titleResId);
                                final String[] expandedAudioDescriptions = resources
                                        .getStringArray(descriptionResId);
                                final String[] expandedAudioTypes = resources
                                        .getStringArray(trackTypeResId);
                                playlistExpander.description = unexpandedPlaylist.description;
                                playlistExpander.imageUrl = unexpandedPlaylist.imageUrl;
                                playlistExpander.author = unexpandedPlaylist.author;
                                playlistExpander.link = unexpandedPlaylist.link;
                                expandedPlaylist = playlistExpander
                                        .expand(expandedAudioFiles, expandedAudioTitles,
                                                expandedAudioDescriptions, expandedAudioTypes)
                                        .build();
                            }
                        }
                    }
                    // Always stop after expander returns - setting any 'cancelled' info in the status
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        // Cancelled while running expander
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                    } else {
                        if (expandedPlaylist != null) {
                            // Status is set first so the error and save paths below report the
                            // right state.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                // This call replaces currentPlaylist with the expanded playlist,
                                // so the save below is given expandedPlaylist explicitly.
                                broadcastExpandCompleted(expandedPlaylist);
                            }
                            if (saveFile) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            // failed to expand
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, unexpandedPlaylistId);
                        }
                    }
                } else {
                    // no playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds, which is the last loaded or expanded
                // playlist, or null before either.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // nothing to do - cancelling is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here on the main thread, before queueing, so a cancel takes effect while
            // another intent is still being handled.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping the service runs onDestroy(), which cancels any loader or expander
                // still running.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued and reaches onHandleIntent(), where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Broadcast a message from the IntentService thread when the playlist has been expanded.
     *
     * @param expandedPlaylist - used to create the broadcast
     */
    private void broadcastExpandCompleted(Playlist expandedPlaylist) {
        Intent expandIntent = new Intent();
        expandIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // expandedPlaylist - keep the expanded playlist as the current one.
        currentPlaylist = expandedPlaylist;
        // playlistId - ID of the expanded playlist.
        expandIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
        // currentPlaylist already holds the expanded playlist here, so receivers calling
        // getCurrentPlaylist() get the new one.
        broadcastManager.sendBroadcast(expandIntent);
    }

    /**
     * Replaces currentPlaylist before handing on the intent, so receivers see the loaded playlist.
     * The playlist must not be null.
     */
    private void broadcastLoadCompleted(String filename, Playlist playlist) {
        Intent loadIntent = new Intent();
        loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // playlist - keep the loaded playlist as the current one.
        currentPlaylist = playlist;
        // filename - file the playlist was loaded from.
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // playListId - ID of the loaded playlist.
        loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        // Notify receivers
        broadcastManager.sendBroadcast(loadIntent);
    }

}
