/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and announces each outcome as a local broadcast. Every step's status is also written to private
 * shared preferences, so other components can poll it through readStatus and the is… helpers even
 * when no receiver is registered. Loading reads a named file through Playlist.PlaylistLoader and
 * accepts it only within a maximum age. Expanding rebuilds the cached current playlist from four
 * string-array resources through Playlist.PlaylistExpander and can then save the result.
 * Successful loads and expansions replace the static currentPlaylist and notify AudioService.
 * Cancel requests are caught in onStartCommand on the main thread, ahead of the queued work, which
 * is why the loader, expander and flag fields are volatile.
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

public class Audio588544_PlaylistManager extends IntentService {

    // Broadcast actions (for notifications)

    /* Prefix for actions and broadcasts */
    private static final String PREFIX = "com.mivorio.dev897117.app1027671.Audio588544.PlaylistManager.";
    /* Prefix for intent extras */
    private static final String EXTRA_PREFIX = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.";
    /**
     * Posted when a playlist has been successfully loaded.
     */
    static final String PLAYLIST_LOADED_ACTION = PREFIX + "broadcast.PLAYLIST_LOADED";
    /**
     * Posted when unable to load a playlist file.
     */
    static final String PLAYLIST_NOT_LOADED_ACTION = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Posted when a playlist is saved
     */
    static final String PLAYLIST_SAVED_ACTION = PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * Posted when a playlist is expanded.
     */
    static final String PLAYLIST_EXPANDED_ACTION = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    /**
     * Posted on any error or cancellation while loading/expanding/saving; the status is sent as an extra.
     */
    static final String PLAYLIST_ERROR_ACTION = PREFIX + "broadcast.ERROR";

    // Other constants

    /**
     * The name of the shared preferences holding the playlist status.
     */
    private static final String PERSISTENT_NAME = "com.mivorio.dev897117.app1027671.Audio588544.PlaylistManager";

    /**
     * Default maximum age of a loaded playlist file: one day.
     */
    private static final long DAY_IN_MILLISECS = 86400000L;

    // Intent extras
    /**
     * When returning status in broadcasts, this value is set so callers know the current state of the Playlist Manager.
     */
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    /**
     * The name of the file to load/save.
     */
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * Controls the maximum age of a playlist file in milliseconds. Any older and it will not be used.<p>
     * A value of 0 or less allows any age. The default value is 1 day.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * Reference to a string-array resource of files to be played.
     */
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    /**
     * Reference to a string-array resource of name/titles for the files to be played.
     */
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    /**
     * Reference to a string-array resource of descriptions for the files to be played.
     */
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    /**
     * Reference to a string-array resource of track types for the files to be played.
     */
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Set this to true to save the expanded playlist to the file given in EXTRA_FILENAME.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * The identifier of the loaded or expanded playlist.
     */
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    // Cached copy of the playlist that has been loaded and/or expanded.
    private static Playlist currentPlaylist = null;
    // Preference key holding the current status
    private static final String PREF_STATUS = "STATUS";

    /*
     * Here are actions you can send to the Playlist Manager to have it perform things for you.
     */
    /**
     * Loads a playlist file by name<br/><br/>
     * Reads these intent-extra's to handle the intent<br/>
     * * EXTRA_FILENAME (intent.extra.FILENAME)<br/>
     * * EXTRA_MAX_AGE_MILLISECS (intent.extra.MAX_AGE_MILLISECS) optional<br/>
     */
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    /**
     * Expands the current playlist using string-array resources<br/><br/>
     * Reads these intent-extra's to handle the intent<br/>
     * * EXTRA_FILES_RES_ID (intent.extra.FILES_RES_ID)<br/>
     * * EXTRA_TITLES_RES_ID (intent.extra.TITLES_RES_ID)<br/>
     * * EXTRA_DESCRIPTIONS_RES_ID (intent.extra.DESCRIPTIONS_RES_ID)<br/>
     * * EXTRA_TRACK_TYPES_RES_ID (intent.extra.TRACK_TYPES_RES_ID)<br/>
     * * EXTRA_FILENAME (intent.extra.FILENAME) optional<br/>
     * * EXTRA_SAVE_AFTER_EXPANDING (intent.extra.SAVE_AFTER_EXPANDING) optional<br/>
     */
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    /**
     * Saves the current playlist<br/><br/>
     * * EXTRA_FILENAME (intent.extra.FILENAME)<br/>
     */
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    /**
     * Cancels any loads, expansions or saving.
     */
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    /**
     * Obtained in onCreate; every broadcast method uses it, so they can only run after onCreate.
     */
    private LocalBroadcastManager lbm;
    /**
     * Most recent loader, used both for reading and for saving; onStartCommand and onDestroy read
     * and cancel it on the main thread while onHandleIntent uses it on the worker thread.
     */
    private volatile Playlist.PlaylistLoader pl;
    /**
     * Most recent expander; shared between threads in the same way as pl.
     */
    private volatile Playlist.PlaylistExpander pe;

    /**
     * Last status set by setStatus; broadcastError and broadcastPlaylistNotLoaded send its name,
     * so setStatus must run before them, and onDestroy reads it to spare a save in progress.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by an ACTION_CANCEL request; onHandleIntent checks it after a load attempt and before an
     * expansion starts.
     */
    private volatile boolean cancelled;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio588544_PlaylistManager() {
        super("Audio588544_PlaylistManager");
    }

    /**
     * Creates the intent to load a playlist.
     *
     * @param from     the activity (or other context)
     * @param filename the name of the file to load
     * @return the prepared intent
     */
    /* package */
    static Intent createLoadIntent(Context from, String filename) {
        // Explicit intent aimed at this service with the load action and no data URI.
        Intent output = new Intent(ACTION_LOAD, null, from, Audio588544_PlaylistManager.class);
        output.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 accepts a file of any age, overriding the one-day default that
        // onHandleIntent applies when the extra is absent.
        output.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return output;
    }

    /**
     * Loads the playlist.
     *
     * @param filename          the name of the file to load
     * @param maxAgeMillisecond the file can only be used if it's younger in milliseconds than this (0 or less for any age)
     * @return the loaded Playlist, or null
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecond) {
        // Stays null when the file is missing, stale, unreadable, or the loader is cancelled or
        // failed; the status written tells which.
        Playlist output = null;
        pl = new Playlist.PlaylistLoader();
        if (pl != null) {
            try {
                // The current time is taken before opening, and age is now minus the file's
                // timestamp. Example: max age 86400000 and a timestamp 90000000 ms ago give age
                // 90000000 > max, so STALE and null. A timestamp in the future gives a negative
                // age, which is also stale unless the max age is 0 or less.
                long modified = System.currentTimeMillis();
                pl.open(this, filename);
                // A file older than the maximum age is reported as stale
                if (!pl.isCancelled() && !pl.isFailed()) {
                    long age = modified - pl.timestamp;
                    if (maxAgeMillisecond <= 0 || (age >= 0 && age <= maxAgeMillisecond)) {
                        output = pl.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before broadcastPlaylistLoaded
                        // updates currentPlaylist.
                        AudioService.onPlaylistLoaded(output); // let the audio service know about the new playlist
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException ex) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to be reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return output;
    }

    /**
     * Use this method to find out the current status of the Playlist Manager.<p>
     * Register with the local broadcast manager to find out when playlists are expanded and loaded.
     */
    /* package */
    static PlaylistStatus readStatus(ContextWrapper from) {
        // UNKNOWN is returned until any status has been written.
        PlaylistStatus output = PlaylistStatus.UNKNOWN; // safe default
        SharedPreferences prefs = from.getSharedPreferences(PERSISTENT_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                String status = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                // Enum.valueOf throws IllegalArgumentException if the stored text is not a
                // PlaylistStatus constant name.
                output = PlaylistStatus.valueOf(status);
            }
        }
        return output;
    }

    /**
     * Returns the prefix used for actions and broadcast names, not the separate prefix used for
     * extras.
     */
    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Saves the playlist to the given file.
     *
     * @param toSave         the playlist to save
     * @param toFile_locator the name of the file to save
     */
    private void savePlaylist(Playlist toSave, String toFile_locator) {
        // A null playlist or a null or empty name is reported as ERROR_SAVING, and the error
        // broadcast omits the filename extra when it is null.
        if (toSave == null || toFile_locator == null || "".equals(toFile_locator)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(toFile_locator, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces pl with a loader wrapping the playlist to save, so a cancel request now
            // targets this save.
            pl = new Playlist.PlaylistLoader(toSave);
            if (pl != null) {
                try {
                    pl.save(this, toFile_locator);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(toFile_locator);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(toFile_locator, null);
                }
            }
        }
    }

    /**
     * Cancels an outstanding load (unless saving) and expansion.
     */
    @Override
    public void onDestroy() {
        // The loader is left alone while status is SAVING, so a save runs to completion; a load is
        // stopped by setting its state directly.
        if (status != PlaylistStatus.SAVING && pl != null && (pl.isPending() || pl.isRunning())) {
            pl.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (pe != null && (pe.isPending() || pe.isRunning())) {
            pe.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles cancel requests immediately, before queued intents are processed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as each start arrives, while onHandleIntent works through
        // queued intents in order on the worker thread, so a cancel reaches work already in
        // progress.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (pl != null) {
                    pl.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (pe != null) {
                    pe.cancel();
                }
                stopSelf();
            }
        }
        // The superclass still queues every intent, cancel included, for onHandleIntent, where a
        // cancel does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Create the local broadcast manager for notifications.
        lbm = LocalBroadcastManager.getInstance(this);
    }

    /**
     * @param context the context to read the status from
     * @return whether a playlist is being expanded
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the stored status, which is the last one written and outlives this service
        // instance.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * @param context the context to read the status from
     * @return whether a playlist is being loaded or expanded
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // Both checks use one stored read, so they see the same value.
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * @param context the context to read the status from
     * @return whether a playlist is being saved or expanded
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the filename is checked.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means a one-day limit; createLoadIntent always sends 0, meaning
                // any age.
                final long maxAgeMillisecond = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DAY_IN_MILLISECS);
                Playlist loaded = null;
                if (filename != null && !"".equals(filename)) {
                    // Cancellation is only checked after loadPlaylist returns, so a load is never
                    // skipped up front.
                    loaded = loadPlaylist(filename, maxAgeMillisecond);    // cancel only checked after an attempt to load
                    // Any of the three cancel signals wins, and the result is CANCELLED_LOADING
                    // even if a playlist was read; currentPlaylist is then left unchanged.
                    if (!cancelled && !((pl != null && pl.isCancelled()) || (pe != null && pe.isCancelled()))) {
                        if (loaded != null) {
                            broadcastPlaylistLoaded(filename, loaded);
                        } else {
                            // The broadcast carries the status: STALE, NOT_FOUND, ERROR_LOADING,
                            // or LOADING when the loader failed without an exception.
                            broadcastPlaylistNotLoaded(filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A missing or empty filename is reported without attempting a load.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the cached playlist, so a load, an earlier expansion or
                // setCurrentPlaylist must come first; with none, ERROR_EXPANDING is broadcast with
                // no extras.
                Playlist loaded = Audio588544_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    String playlistID = loaded.id;
                    // A missing resource id extra defaults to 0, and Resources.getStringArray
                    // throws NotFoundException for an id that does not exist.
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a filename other than ""; a null filename passes
                    // this test, and savePlaylist then reports ERROR_SAVING.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expanded = null;
                    // A cancel received before this point stops the expansion before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loaded.id);
                        return;
                    } else if (loaded != null) {
                        Resources res = getResources();
                        if (res != null) {
                            pe = new Playlist.PlaylistExpander(loaded.id, loaded.name);
                            if (pe != null) {
                                String[] files = res.getStringArray(filesId);
                                String[] titles = res.getStringArray(titlesId);
                                String[] descriptions = res.getStringArray(descriptionsId);
                                String[] trackTypes = res.getStringArray(trackTypesId);
                                // carry the playlist's settings over to the expanded playlist
                                pe.options = loaded.options;
                                pe.extras = loaded.extras;
                                pe.attributes = loaded.attributes;
                                pe.metadata = loaded.metadata;
                                // The expander combines the four arrays into the new playlist,
                                // which build returns.
                                expanded = pe.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during expansion takes precedence over any result, so a cancelled
                    // expansion is never broadcast as EXPANDED.
                    if (pe != null && pe.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (expanded != null) {
                        // Status comes first, then AudioService, then the broadcast that replaces
                        // currentPlaylist, and only then the optional save, which writes the
                        // expanded playlist to filename.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);
                        broadcastPlaylistExpanded(expanded);
                        if (save) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves the cached playlist; savePlaylist sets SAVING again and then ends in SAVED
                // or ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist pl = Audio588544_PlaylistManager.getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(pl, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Stores the status in this instance and in the shared preferences.
     */
    private void setStatus(final PlaylistStatus was) {
        // The field serves broadcasts and onDestroy in this instance, while the preference serves
        // readStatus in other components.
        status = was;
        putStatusPref(PREF_STATUS, was);
    }

    /**
     * Broadcast playlist saved
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        // Broadcast status
        intent.setAction(PLAYLIST_SAVED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        lbm.sendBroadcast(intent);
    }

    /**
     * The first parameter is the preference key, not a status.
     */
    private void putStatusPref(String status, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PERSISTENT_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor pe = prefs.edit();
            if (pe != null) {
                pe.putString(status, value.name());
                // commit writes synchronously, so the new status is stored before the next step of
                // the handler runs.
                pe.commit();
            }
        }
    }

    /**
     * Always carries the current status name; the filename and playlist id extras are added only
     * when non-null.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        // Broadcast status
        intent.setAction(PLAYLIST_ERROR_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        lbm.sendBroadcast(intent);
    }

    /**
     * Static, so the cached playlist is shared by every instance in the process; it is null until
     * a successful load, an expansion or setCurrentPlaylist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Sets the cached current playlist.
     */
    static void setCurrentPlaylist(Playlist add) {
        currentPlaylist = add;
    }

    /**
     * Broadcast playlist loaded
     */
    private void broadcastPlaylistLoaded(String filename, Playlist loaded) {
        if (loaded != null) {
            Intent intent = new Intent();
            // Broadcast status
            intent.setAction(PLAYLIST_LOADED_ACTION);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The cache changes only when a loaded playlist is actually broadcast.
            currentPlaylist = loaded;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
            lbm.sendBroadcast(intent);
        }
    }

    /**
     * Broadcast playlist not loaded
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        // Broadcast status
        intent.setAction(PLAYLIST_NOT_LOADED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Lets receivers tell a stale file from a missing or unreadable one.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        lbm.sendBroadcast(intent);
    }

    /**
     * Broadcast playlist expanded
     */
    private void broadcastPlaylistExpanded(Playlist expanded) {
        if (expanded != null) {
            Intent intent = new Intent();
            // Broadcast status
            intent.setAction(PLAYLIST_EXPANDED_ACTION);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist replaces the cache, so a later save or expansion uses it.
            currentPlaylist = expanded;
            intent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
            lbm.sendBroadcast(intent);
        }
    }
}
