/*
 * Runs playlist jobs one at a time on the IntentService worker thread. A load reads a named file
 * through a Playlist.PlaylistLoader. An expand builds a full playlist from string-array resources
 * with a Playlist.PlaylistExpander. A save writes the current playlist back out. Every step
 * records a PlaylistStatus both in the field and in private SharedPreferences, so other components
 * can poll it through the static readStatus helpers, and each outcome is announced with a local
 * broadcast. The static currentPlaylist links the jobs: load and expand set it, while expand and
 * save read it. A cancel intent is caught in onStartCommand on the main thread, ahead of the
 * queued work.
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
 * A service that loads, expands and saves playlists in the background.
 */
public class Audio588505_PlaylistManager extends IntentService {
    /**
     * Set in onCreate and used for every broadcast, so no broadcast may be sent before onCreate
     * has run.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread by updateStatus and read on the main thread by onDestroy, which
     * is why it is volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced by each load or save and kept in a field so onStartCommand and onDestroy can mark
     * it cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Only ever set to true, by a cancel intent. After that, every later load in this instance
     * reports CANCELLED_LOADING and every expand reports CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives any single service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audio588505_PlaylistManager() {
        // The name passed to IntentService names its worker thread.
        super("Audio588505_PlaylistManager");
    }

    /**
     * Passes a max age of 0L, and loadPlaylist only checks freshness when maxAge is above zero, so
     * loads built here never come back STALE. Without the extra, onHandleIntent would use MAX_AGE
     * instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio588505_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the file opened and passed the freshness test, and otherwise
     * returns null with the reason left in status. When the loader reports cancelled or failed, no
     * status is written here, so the caller's LOADING remains and the caller decides from the
     * cancellation flags.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        PlaylistStatus newStatus;
        Playlist loadedPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before open, so time spent opening the file does not add to the computed
                // age.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (loader.isCancelled() || loader.isFailed()) {
                    // cancelled or failed, nothing to read
                } else {
                    long age = now - loader.timestamp;
                    // Example: with maxAge 86,400,000 and a file stamped 90,000,000 ms ago, age
                    // exceeds maxAge, so the result is STALE and nothing is read. A negative age,
                    // from a timestamp later than now, also counts as stale.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        // we checked the file and it's older than expected - i.e. not fresh
                        newStatus = PlaylistStatus.STALE;
                        updateStatus(newStatus);
                    } else {
                        loadedPlaylist = loader.readPlaylist(this);
                        newStatus = PlaylistStatus.FRESH;
                        updateStatus(newStatus);

                        // AudioService is told before onHandleIntent sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                }
            } catch (FileNotFoundException e) {
                newStatus = PlaylistStatus.NOT_FOUND;
                updateStatus(newStatus);
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
                updateStatus(newStatus);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Reads the persisted value, so any Context can query progress without a reference to the
     * service. Returns UNKNOWN when nothing has been stored yet. valueOf throws if the stored
     * string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(KEY_STATUS)) {
            result = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Serves both as the preferences file name and as the base of every action and broadcast name
     * below.
     */
    private static final String PREFS_NAME = "com.mivorio.dev897117.app1027671.Audio588505.PlaylistManager";
    private static final String KEY_PREFIX = PREFS_NAME + ".";

    public static String getPrefix() {
        return KEY_PREFIX;
    }

    /**
     * Key inside the PREFS_NAME preferences file; storeStatus saves the enum name under it.
     */
    static final String KEY_STATUS = "STATUS";

    static final String ACTION_LOAD = KEY_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = KEY_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = KEY_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = KEY_PREFIX + "action.CANCEL";

    /**
     * The extras are full literals rather than being built from KEY_PREFIX, so changing PREFS_NAME
     * does not rename them.
     */
    static final String EXTRA_FILENAME = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.PLAYLIST_ID";

    static final String BROADCAST_PLAYLIST_LOADED = KEY_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = KEY_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = KEY_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED = KEY_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_ERROR = KEY_PREFIX + "broadcast.ERROR";

    /**
     * 24*60*60*1000 = 86,400,000 ms, one day. The product fits in an int, so nothing overflows
     * before it widens to long. It is the default max age when a load intent carries no
     * EXTRA_MAX_AGE.
     */
    private static final long MAX_AGE = 24 * 60 * 60 * 1000;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips writing entirely and goes straight to
     * ERROR_SAVING and an error broadcast. Success moves the status from SAVING to SAVED and then
     * sends BROADCAST_PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = false;
        if (playlist == null || filename == null || "".equals(filename)) {
            // can't save an empty playlist
            // any pending playlist should have a name
            error = true;
        } else {
            updateStatus(PlaylistStatus.SAVING);

            // Stored in the loader field. onDestroy leaves it uncancelled while status is SAVING,
            // so a write in progress is not interrupted.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                // something has gone horribly wrong
                return;
            }

            try {
                loader.save(this, filename);
                updateStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                error = true;
            }
        }

        // updateStatus runs before broadcastError because the broadcast reads status, so the error
        // intent carries ERROR_SAVING.
        if (error) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change goes through here, keeping the field and the persisted value in step.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent finishedIntent = new Intent();
        finishedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        finishedIntent.putExtra(EXTRA_FILENAME, filename);

        // Broadcasts the Intent to receivers in this app
        broadcastManager.sendBroadcast(finishedIntent);
    }

    /**
     * Uses commit(), which writes synchronously, so a readStatus right after this sees the new
     * value. That is acceptable because callers run on the worker thread.
     */
    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Takes the status from the field, so callers must update status first. The filename and
     * playlist id are added only when they are non-null, so receivers must treat both extras as
     * optional.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent finishedIntent = new Intent();
        finishedIntent.setAction(BROADCAST_ERROR);
        finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        finishedIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            finishedIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            finishedIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        // Broadcasts the Intent to receivers in this app
        broadcastManager.sendBroadcast(finishedIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks use the persisted status rather than the field, so callers need only a Context.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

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
        // Obtained here, before any intent reaches onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // just in case
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Written before the filename is validated, so pollers see LOADING right away.
                updateStatus(PlaylistStatus.LOADING);
                Playlist loadedPlaylist = null;

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to MAX_AGE, one day, only when the extra is absent; createLoadIntent
                // always supplies 0.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, MAX_AGE);

                boolean noFileError = false;
                if (filename == null || "".equals(filename)) {
                    noFileError = true;
                } else {
                    loadedPlaylist = loadPlaylist(filename, maxAge);
                }

                if (noFileError) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {

                    if (loadedPlaylist != null) {
                        final Intent finishedIntent = new Intent();
                        finishedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced before the broadcast, so receivers
                        // calling getCurrentPlaylist already get the new one.
                        setCurrentPlaylist(loadedPlaylist);
                        finishedIntent.putExtra(EXTRA_FILENAME, filename);
                        finishedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

                        // Broadcasts the Intent to receivers in this app
                        broadcastManager.sendBroadcast(finishedIntent);
                    } else {
                        // nothing was loaded; the status tells why
                        final Intent finishedIntent = new Intent();
                        finishedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        finishedIntent.putExtra(EXTRA_STATUS, status.name());
                        finishedIntent.putExtra(EXTRA_FILENAME, filename);

                        // Broadcasts the Intent to receivers in this app
                        broadcastManager.sendBroadcast(finishedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expanding works on whatever currentPlaylist holds, so an earlier load or
                // setCurrentPlaylist must have supplied it.
                updateStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;

                Playlist incompletePlaylist = currentPlaylist;
                if (incompletePlaylist == null) {
                    // nothing to expand
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String incompletePlaylistId = incompletePlaylist.id;
                    // Missing extras default to 0, which is not a valid resource id, so every
                    // expand intent must carry all four ids.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off saving whatever the extra says. A null filename
                    // passes this test, because "".equals(null) is false, and is then rejected by
                    // savePlaylist with ERROR_SAVING.
                    boolean saveAfter = (!"".equals(filename)) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

                    // A cancel that arrived before this point ends the job at once, without
                    // building an expander.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, incompletePlaylist.id);
                        return;
                    } else if (incompletePlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(incompletePlaylist.id, incompletePlaylist.name);
                            String[] audioFiles, titles, descriptions, trackTypes;
                            if (expander != null) {
                                audioFiles = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                trackTypes = resources.getStringArray(typesResId);

                                // Copies playback state so the expanded playlist resumes at the
                                // same index and position, with the same repeat and shuffle modes.
                                expander.currentIndex = incompletePlaylist.getCurrentIndex();
                                expander.repeatMode = incompletePlaylist.repeatMode;
                                expander.shuffleMode = incompletePlaylist.shuffleMode;
                                expander.position = incompletePlaylist.position;

                                expandedPlaylist = expander.expand(audioFiles, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked after expand returns, so a cancel sent through onStartCommand during
                    // expansion is reported here.
                    if (expander != null && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, incompletePlaylistId);
                    } else {

                        if (expandedPlaylist != null) {
                            // EXPANDED is stored before AudioService and the receivers hear about
                            // it.
                            updateStatus(PlaylistStatus.EXPANDED);

                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            if (expandedPlaylist != null) {
                                final Intent finishedIntent = new Intent();
                                finishedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(expandedPlaylist);
                                finishedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                                // Broadcasts the Intent to receivers in this app
                                broadcastManager.sendBroadcast(finishedIntent);
                            }

                            // Runs after the expanded broadcast, so receivers get
                            // BROADCAST_PLAYLIST_EXPANDED first and then the save result or an
                            // error.
                            if (saveAfter) {
                                // that wasn't an empty string we were passed
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            updateStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, incompletePlaylistId);
                        }
                    }
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Saves currentPlaylist, not a playlist carried in the intent. savePlaylist sets
                // SAVING again on its success path.
                updateStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread, so a cancel takes effect while the worker is still busy. The cancel
     * intent is still passed to super and queued, and when onHandleIntent receives it, it does
     * nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // we want to cancel any work we're doing
            cancelled = true;
            if (loader != null) {
                // Sets the loader state directly; loadPlaylist and onHandleIntent then read it
                // through isCancelled.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }

            // Stops the service, which leads to onDestroy.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
