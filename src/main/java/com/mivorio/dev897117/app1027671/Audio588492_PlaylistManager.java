/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to in-process receivers through LocalBroadcastManager. A LOAD reads a
 * playlist file and keeps it in the static loadedPlaylist. An EXPAND builds a new playlist from
 * that loaded one plus four string-array resources, and can then save it. A SAVE writes
 * loadedPlaylist to a file. Each status change goes through setStatus, which updates the volatile
 * field and commits the status name to SharedPreferences, so the static readStatus helpers can
 * query progress from other components; a CANCEL request acts at once in onStartCommand by
 * flagging the current loader or expander.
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
public class Audio588492_PlaylistManager extends IntentService {

    /**
     * Request actions for this service; CANCEL is acted on in onStartCommand, and LOAD, EXPAND and
     * SAVE in onHandleIntent.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev897117.app1027671.Audio588492.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev897117.app1027671.Audio588492.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev897117.app1027671.Audio588492.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev897117.app1027671.Audio588492.PlaylistManager.action.CANCEL";

    /**
     * Intent extra keys shared by incoming requests and outgoing broadcasts; unlike the action
     * strings, they do not start with getActionPrefix().
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Actions of the local broadcasts sent back to receivers; each one is sent with category
     * DEFAULT.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev897117.app1027671.Audio588492.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev897117.app1027671.Audio588492.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev897117.app1027671.Audio588492.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev897117.app1027671.Audio588492.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_ERROR = "com.mivorio.dev897117.app1027671.Audio588492.PlaylistManager.broadcast.ERROR";

    /**
     * SharedPreferences file that holds only the last status; this name plus a dot is also the
     * prefix of every action string above.
     */
    private static final String PREF_NAME = "com.mivorio.dev897117.app1027671.Audio588492.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";

    /**
     * Volatile because the worker thread writes it in onHandleIntent while onDestroy reads it on
     * the main thread; setStatus mirrors every change into preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL request on the main thread; nothing in this class clears it, so later
     * requests handled by this same instance report cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Static, so the playlist outlives a single service instance and getLoadedPlaylist can read
     * it; EXPAND and SAVE need it non-null, so a LOAD or a setLoadedPlaylist call must come first.
     */
    private static Playlist loadedPlaylist;

    /**
     * Holds the most recent loader, used for both loading and saving, so onStartCommand and
     * onDestroy can cancel it from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    /**
     * Create an Intent for loading the given playlist file
     */
    static Intent createLoadIntent(Context context, String playlistFileName) {
        // A max age of 0 turns off the staleness check, because loadPlaylist only rejects a file
        // when maxAge > 0; intents that lack this extra get the one-day default instead.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio588492_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audio588492_PlaylistManager() {
        super("Audio588492_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not marked cancelled while status is SAVING, so a save that is already
        // writing its file is allowed to finish; pending or running loads and expansions are
        // stopped.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if(expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }



    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as soon as the intent arrives, before the queue reaches it,
        // so CANCEL can interrupt work that onHandleIntent is doing right now; the CANCEL intent
        // is still passed on to the queue, where onHandleIntent matches no branch.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }
                // stopSelf() without a start id asks the whole service to stop, whatever else is
                // still queued.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handling of requests that are sent to the queue after calling
     * startService().
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the single worker thread, so LOAD, EXPAND and SAVE requests never overlap; each
        // branch first sets an in-progress status, so readStatus callers see it while the work
        // runs.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age is one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A null or empty filename skips loading and reports ERROR_LOADING;
                // sendErrorBroadcast then leaves out a null filename extra.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Cancellation is checked only after the load returns, so a cancelled load
                    // reports CANCELLED_LOADING even if it produced a playlist, and loadedPlaylist
                    // is left unchanged.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            loadedPlaylist = playlist;
                            sendPlaylistLoadedBroadcast(filename, playlist.id);
                        } else {
                            // A null playlist means loadPlaylist set STALE, NOT_FOUND or
                            // ERROR_LOADING, or the loader failed and status is still LOADING; the
                            // status name goes out with the broadcast.
                            sendPlaylistNotLoadedBroadcast(filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied to a local, so a concurrent setLoadedPlaylist cannot swap the playlist in
                // the middle of this request.
                final Playlist currentPlaylist = loadedPlaylist;
                if (currentPlaylist != null) {
                    String playlistId = currentPlaylist.id;
                    // Missing resource ids default to 0, so the caller must supply all four
                    // string-array ids for getStringArray to find them.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename is null, which passes the empty-string test; with the
                    // save flag set, savePlaylist then rejects it and broadcasts ERROR_SAVING
                    // after the expanded broadcast.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist playlist = null;
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                        return;
                    } else {
                        Resources resources = getResources();

                        if (resources != null) {
                            // The expander takes the current playlist's id and name, and below its
                            // metadata, settings, options and extras, so only the track arrays
                            // come from resources.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            if(expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.metadata = currentPlaylist.metadata;
                                expander.settings = currentPlaylist.settings;
                                expander.options = currentPlaylist.options;
                                expander.extras = currentPlaylist.extras;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancelled expansion is never passed to AudioService or saved, even when a
                    // playlist was built.
                    if(expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first, then receivers;
                        // sendPlaylistExpandedBroadcast also makes the expanded playlist the new
                        // loadedPlaylist, so a later SAVE writes the expanded version.
                        AudioService.onPlaylistExpanded(playlist);
                        sendPlaylistExpandedBroadcast(playlist);

                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                } else {
                    // An EXPAND sent before any playlist is loaded fails at once, with neither a
                    // filename nor an id in the error broadcast.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if(ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever loadedPlaylist holds at this moment; if that is null, the result
                // is ERROR_SAVING.
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    /**
     * Replaces loader with one wrapping the playlist, so a CANCEL during the write flags this
     * object; success returns early with SAVED, while a failed precondition or an IOException
     * falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    sendSavedBroadcast(filename);
                    return;
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    /**
     * Opens the file first and reads the playlist only when the loader is neither cancelled nor
     * failed and its timestamp passes the age test; in every other case it returns null, and the
     * status tells which case occurred.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAge) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // now is taken before open, so age is measured from when this request started, not
                // from when the open finished.
                long now = System.currentTimeMillis();
                loader.open(this, fileName);

                if (!loader.isCancelled() && !loader.isFailed()) {
                    long loadTime = loader.timestamp;

                    // Example: with maxAge 86400000, a timestamp 10 hours old gives 36000000,
                    // which is within the limit, so the file is read; a timestamp 25 hours old, or
                    // one later than now, marks the file STALE without reading it.
                    if (maxAge > 0 && (((now - loadTime) < 0) || ((now - loadTime) > maxAge))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the freshly read playlist before it is returned to
                        // onHandleIntent.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }

            } catch (FileNotFoundException e) {
                // A missing file gets its own NOT_FOUND status; this catch must stay ahead of the
                // IOException one, because FileNotFoundException is a subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void sendPlaylistLoadedBroadcast(String fileName, String playlistId) {
        sendBroadcast(ACTION_PLAYLIST_LOADED, fileName, playlistId);
    }

    private void sendPlaylistNotLoadedBroadcast(String fileName) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell STALE, NOT_FOUND and a failed loader apart.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendErrorBroadcast(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if(fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if(playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void sendPlaylistExpandedBroadcast(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (playlist != null) {
            // For a null playlist the broadcast is skipped entirely; otherwise this also updates
            // the shared loadedPlaylist.
            loadedPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Used for the loaded broadcast; both extras are put even when null, unlike
     * sendErrorBroadcast.
     */
    private void sendBroadcast(String action, String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendSavedBroadcast(String fileName) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit() writes synchronously on the calling thread, so the new status is stored before
     * setStatus returns and before any broadcast that follows.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    private void setStatus(PlaylistStatus s) {
        status = s;
        saveStatus(PREF_KEY_STATUS, s);
    }

    /**
     * Returns UNKNOWN when no status has been stored; a stored value must be the name of a
     * PlaylistStatus constant for valueOf to accept it.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * isLoading and isSaving both count EXPANDING as well, so either returns true while an
     * expansion runs; isExpanding matches EXPANDING alone.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist p) {
        loadedPlaylist = p;
    }

    /**
     * Returns PREF_NAME followed by a dot, which every request and broadcast action string in this
     * class starts with, so callers can match those actions by prefix.
     */
    public static String getActionPrefix() {
        return PREF_NAME + ".";
    }
}
