/*
 * Runs playlist work on the IntentService's single worker thread, one queued intent at a time. A
 * load intent reads a saved playlist file and accepts it only if its timestamp is within a maximum
 * age. An expand intent builds a fuller playlist from four string-array resources, and a save
 * intent writes the current playlist to a file. Each step records a PlaylistStatus both in a
 * volatile field and in private shared preferences under the key STATUS, so the static isLoading,
 * isExpanding and isSaving queries can read progress from any context. Results go out as local
 * broadcasts carrying the filename, playlist id or status name, and the static currentPlaylist
 * carries the playlist from load to expand to save.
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

public class Audio588491_PlaylistManager extends IntentService {

    // Intent actions

    private static final String ACTION_PREFIX = "com.mivorio.dev897117.app1027671.Audio588491.PlaylistManager.";
    /**
     * onHandleIntent compares actions with equals, so senders must use exactly these full strings.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Broadcasts

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED= BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    // Intent Extras

    private static final String EXTRA_PREFIX = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    // Config

    private static final long MILLISECS_PER_DAY = 86400000L;
    /**
     * Used only when a load intent has no max-age extra; createLoadIntent always puts 0, which
     * disables the age check.
     */
    private static final long DEFAULT_PLAYLIST_MAX_AGE = MILLISECS_PER_DAY;

    // Shared prefs

    private static final String PREFS_NAME = "com.mivorio.dev897117.app1027671.Audio588491.PlaylistManager";

    /**
     * Static, so the playlist outlives one service instance within the process; a successful load
     * or expand replaces it, and expand and save read it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a cancel intent and checked by the worker after a load finishes
     * and before an expand starts.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audio588491_PlaylistManager() {

        // IntentService uses this name for its worker thread.
        super("Audio588491_PlaylistManager");
    }

    // Creating intents

    static Intent createLoadIntent(final Context context, final String filename) {

        // The explicit component makes the intent start this service.
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio588491_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept a stored playlist of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    // Playlist loading

    private Playlist loadPlaylist(final String filename, final long maxAge) {

        Playlist playlist = null;

        // Kept in the field so a cancel intent or onDestroy can mark it cancelled while open or
        // readPlaylist is running.
        loader = new Playlist.PlaylistLoader();

        if (loader == null) {
            return playlist;
        }

        try {
            // The time is taken before the file is opened, so age is measured from the start of
            // the load.
            final long now = System.currentTimeMillis();

            loader.open(this, filename);

            // When open ends cancelled or failed without throwing, the playlist stays null and the
            // status stays LOADING as set by onHandleIntent.
            if (!loader.isCancelled() && !loader.isFailed()) {
                final long age = now - loader.timestamp;

                // With maxAge 86,400,000 and a timestamp one hour old, age is 3,600,000 and the
                // playlist is read. A timestamp in the future gives a negative age and is STALE,
                // while maxAge <= 0 accepts any age.
                if (maxAge <= 0 || age >= 0 && age <= maxAge) {
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService hears of the playlist here, before onHandleIntent checks for
                    // cancellation or broadcasts.
                    AudioService.onPlaylistLoaded(playlist);
                }
                else {
                    // A stale file yields a null playlist, so onHandleIntent sends
                    // PLAYLIST_NOT_LOADED with status STALE.
                    setStatus(PlaylistStatus.STALE);
                }
            }
        }
        catch (final FileNotFoundException e) {
            // This handler must precede the IOException one because FileNotFoundException is its
            // subclass and would otherwise be reported as ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (final IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    // Status

    private void saveStatus(final String name, final PlaylistStatus status) {

        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putString(name, status.name());
                // commit writes synchronously, so a readStatus call right after sees the new
                // value. It runs on the worker thread, so it does not block the UI.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status was ever stored; otherwise valueOf turns the enum name
     * written by saveStatus back into the constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            final String s = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());

            status = PlaylistStatus.valueOf(s);
        }

        return status;
    }

    // Set status

    private void setStatus(final PlaylistStatus status) {

        // The field feeds the STATUS extra of error and not-loaded broadcasts, so it must be set
        // before those are sent.
        this.status = status;

        saveStatus("STATUS", status);
    }

    // Save playlist

    private void broadcastSaved(final String filename) {

        // No component is set, so the broadcast reaches any local receiver registered for this
        // action.
        final Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(intent);
    }

    // Errors

    private void broadcastError(final String filename, final String playlistId) {

        final Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        // Null ids and filenames are left out, so receivers get null from getStringExtra for them.
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        broadcaster.sendBroadcast(intent);
    }

    // Service lifecycle

    @Override
    public void onCreate() {

        super.onCreate();

        // Created before any intent is handled, since every broadcast helper uses it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // While saving, the loader holds the playlist being written and is left alone; otherwise a
        // running or pending load is marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {

        // This runs on the main thread before the intent is queued, so a cancel takes effect while
        // the worker is busy. The intent still goes to super and is queued, reaching the empty
        // CANCEL branch later.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stopping the service leads to onDestroy, which repeats the loader and expander
                // checks.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    static void setCurrentPlaylist(final Playlist playlist) {

        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {

        return currentPlaylist;
    }

    /**
     * Reads the stored status, not the field, so callers need no service instance.
     */
    static boolean isExpanding(final ContextWrapper context) {

        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(final ContextWrapper context) {

        final PlaylistStatus status = readStatus(context);

        // EXPANDING also counts as loading.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper context) {

        final PlaylistStatus status = readStatus(context);

        // EXPANDING also counts as saving, since an expand may end with a save.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix() {

        return ACTION_PREFIX;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {

        boolean saved = false;

        // A null playlist or a null or empty filename skips straight to the ERROR_SAVING branch.
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Set here too because the expand path reaches this method without passing through the
            // SAVE branch.
            setStatus(PlaylistStatus.SAVING);

            // This replaces any load loader in the field; onDestroy sees status SAVING and leaves
            // it uncancelled.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                // SAVED is stored before the broadcast, so receivers calling isSaving get false.
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                saved = true;
            }
            catch (final IOException e) {
                e.printStackTrace();
            }
        }

        // Covers both rejected input and an IOException during the write; the error broadcast
        // carries ERROR_SAVING and the filename.
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    @Override
    protected void onHandleIntent(final Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Stored first so isLoading reports true for the whole load, including the
                // filename check.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing max-age extra defaults to one day.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAge);

                // Cancellation wins even when a playlist was read, so the broadcast is an error
                // although AudioService was already notified in loadPlaylist.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist == null) {
                    // The status extra tells why nothing loaded: STALE, NOT_FOUND, ERROR_LOADING,
                    // or LOADING when the loader failed without throwing.
                    final Intent loadIntent = new Intent();

                    loadIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadIntent.putExtra(EXTRA_STATUS, status.name());
                    loadIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcaster.sendBroadcast(loadIntent);
                }
                else if (playlist != null) {
                    final Intent loadIntent = new Intent();

                    loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced only on a successful load.
                    Audio588491_PlaylistManager.currentPlaylist = playlist;
                    loadIntent.putExtra(EXTRA_FILENAME, filename);
                    loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    broadcaster.sendBroadcast(loadIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the playlist left by an earlier load or expand; without one
                // the result is ERROR_EXPANDING.
                final Playlist playlist = currentPlaylist;
                Playlist expandedPlaylist = null;

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else {
                    final String playlistId = playlist.id;
                    // A missing resource id extra defaults to 0.
                    final int fileRefsResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titleRefsResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionRefsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypeRefsResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;

                    // A null filename also passes this check; savePlaylist then rejects it with
                    // ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding =
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        final Resources resources = getResources();

                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                            if (expander != null) {
                                String[] files;
                                String[] titles;
                                String[] descriptions;
                                String[] trackTypes;

                                // The four arrays are passed to expand in the order files, titles,
                                // descriptions, track types.
                                files = resources.getStringArray(fileRefsResId);
                                titles = resources.getStringArray(titleRefsResId);
                                descriptions = resources.getStringArray(descriptionRefsResId);
                                trackTypes = resources.getStringArray(trackTypeRefsResId);

                                // The source playlist's metadata is copied onto the expander so
                                // the built playlist keeps it.
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;
                                expander.description = playlist.description;
                                expander.link = playlist.link;

                                expandedPlaylist = expander.expand(files, titles,
                                    descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel that lands during expand wins over any built result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told before currentPlaylist is replaced and before the
                        // broadcast.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            final Intent expandIntent = new Intent();

                            expandIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio588491_PlaylistManager.currentPlaylist = expandedPlaylist;
                            expandIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                            broadcaster.sendBroadcast(expandIntent);
                        }

                        // The save runs on the same worker before the next intent, moving the
                        // status from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current; with none, savePlaylist reports
                // ERROR_SAVING.
                final Playlist playlist = currentPlaylist;

                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelled already handled in onStartCommand.
            }
        }
    }
}
