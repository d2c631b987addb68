/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread and
 * reports each outcome through local broadcasts. onHandleIntent dispatches on the intent action.
 * LOAD reads a file through loadPlaylist, EXPAND builds a new playlist from the static
 * currentPlaylist plus four string-array resources, and SAVE writes currentPlaylist through
 * savePlaylist. Every status change goes through setStatus, which updates the volatile field and a
 * SharedPreferences entry together, so the static helpers can read the state without a service
 * instance. CANCEL is handled in onStartCommand on the main thread, so it can stop the running
 * loader or expander while a job is still in progress.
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

public class Audio588535_PlaylistManager extends IntentService {

    public Audio588535_PlaylistManager() {
        // The name passed to IntentService becomes the name of its worker thread.
        super(Audio588535_PlaylistManager.class.getSimpleName());
    }

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static so the playlist outlives each service instance, which an IntentService stops once its
     * queue is empty. EXPAND and SAVE both depend on it having been set, either by a successful
     * LOAD or EXPAND or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Held in fields so that onStartCommand and onDestroy, on the main thread, can cancel the job
     * the worker thread is running. During a save, loader holds the saver created by savePlaylist.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Only ever set to true here; a new service instance starts with false.
     */
    private volatile boolean cancelled;

    /**
     * Name of the SharedPreferences file that holds the persisted status.
     */
    private static final String prefsName = "com.mivorio.dev897117.app1027671.Audio588535.PlaylistManager";

    private static final String LOAD_ACTION = "com.mivorio.dev897117.app1027671.Audio588535" +
            ".PlaylistManager.action.LOAD";
    private static final String SAVE_ACTION = "com.mivorio.dev897117.app1027671.Audio588535" +
            ".PlaylistManager.action.SAVE";
    private static final String CANCEL_ACTION = "com.mivorio.dev897117.app1027671.Audio588535" +
            ".PlaylistManager.action.CANCEL";
    private static final String EXPAND_ACTION = "com.mivorio.dev897117.app1027671.Audio588535" +
            ".PlaylistManager.action.EXPAND";

    private static final String FILENAME = "com.mivorio.dev897117.app1027671." +
            "PlaylistManager" +
            ".extra.FILENAME";
    private static final String PLAYLIST_ID = "com.mivorio.dev897117.app1027671" +
            ".PlaylistManager" +
            ".extra.PLAYLIST_ID";
    private static final String SAVE_AFTER_EXPANDING = "com.mivorio.dev897117.app1027671" +
            ".PlaylistManager" +
            ".extra" +
            ".SAVE_AFTER_EXPANDING";

    private static final String FILES_RES_ID = "com.mivorio.dev897117.app1027671" +
            ".PlaylistManager" +
            ".extra.FILES_RES_ID";
    private static final String TITLES_RES_ID = "com.mivorio.dev897117.app1027671" +
            ".PlaylistManager.extra" +
            ".TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID = "com.mivorio.dev897117.app1027671" +
            ".PlaylistManager" +
            ".extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID = "com.mivorio.dev897117.app1027671" +
            ".PlaylistManager" +
            ".extra.TRACK_TYPES_RES_ID";

    private static final String MAX_AGE = "com.mivorio.dev897117.app1027671" +
            ".PlaylistManager" +
            ".extra.MAX_AGE_MILLISECS";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, used as the default age limit when a LOAD intent
     * carries no MAX_AGE extra.
     */
    private static final long MILLISECS_PER_DAY = 24L * 60L * 60L * 1000L;
    private static final long MAX_AGE_MILLISECS = MILLISECS_PER_DAY;

    private static final String PLAYLIST_LOADED_ACTION = "com.mivorio.dev897117.app1027671.Audio588535" +
            ".PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_ACTION = "com.mivorio.dev897117.app1027671" +
            ".Audio588535.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_ACTION = "com.mivorio.dev897117.app1027671" +
            ".Audio588535.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_ACTION = "com.mivorio.dev897117.app1027671.Audio588535" +
            ".PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Sent for every failure and cancellation, not only errors; the STATUS extra tells them apart.
     */
    private static final String STATUS_ACTION = "com.mivorio.dev897117.app1027671.Audio588535.PlaylistManager" +
            ".broadcast.ERROR";

    private static final String STATUS = "com.mivorio.dev897117.app1027671.PlaylistManager" +
            ".extra.STATUS";

    /**
     * Preference key under which setStatus stores the enum name.
     */
    private static final String STATUS_KEY = "STATUS";

    /**
     * Matches the common prefix of the action strings; the extra keys use a different prefix.
     */
    public static String getPrefix() {
        return "com.mivorio.dev897117.app1027671.Audio588535.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here so it exists before any onHandleIntent call, which relies on it for every
        // broadcast.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while saving because in that case it is the object writing the
        // file, and marking it cancelled would interrupt the save.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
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

            if (LOAD_ACTION.equals(action)) {

                this.setStatus(PlaylistStatus.LOADING);

                // Get parameters.

                // Get file name.
                String filename = intent.getStringExtra(FILENAME);

                // A missing extra means a one-day limit, whereas buildLoadIntent sends 0, which
                // means no limit.
                long maxAge = intent.getLongExtra(MAX_AGE, MAX_AGE_MILLISECS);

                if (filename == null || "".equals(filename)) {

                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);

                } else {

                    // loadPlaylist sets the status itself to FRESH, STALE, NOT_FOUND or
                    // ERROR_LOADING, and that status is then carried by the broadcast below.
                    Playlist playlist = this.loadPlaylist(filename, maxAge);

                    // A cancel may arrive through onStartCommand while the load runs, so all three
                    // cancel sources are checked before reporting. AudioService has already
                    // received the playlist inside loadPlaylist even when this check then reports
                    // a cancellation.
                    if (!cancelled && (loader == null || !loader.isCancelled()) &&
                            (expander == null || !expander.isCancelled())) {
                        // For example, a file older than maxAge leaves the status STALE, and that
                        // status is sent with PLAYLIST_NOT_LOADED_ACTION.
                        if (playlist == null) {
                            Intent i = new Intent();
                            i.setAction(PLAYLIST_NOT_LOADED_ACTION);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra(STATUS, status.name());
                            i.putExtra(FILENAME, filename);
                            localBroadcastManager.sendBroadcast(i);
                        } else {
                            if (playlist != null) {
                                Intent i = new Intent();
                                i.setAction(PLAYLIST_LOADED_ACTION);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced only after a successful, uncancelled
                                // load.
                                currentPlaylist = playlist;
                                i.putExtra(FILENAME, filename);
                                i.putExtra(PLAYLIST_ID, playlist.id);
                                localBroadcastManager.sendBroadcast(i);
                            }
                        }
                    } else {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    }
                }
            } else if (EXPAND_ACTION.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                String playlistId = null;
                if (currentPlaylist != null) {
                    playlistId = currentPlaylist.id;
                    // Get parameters.
                    int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(FILENAME);
                    // A null filename passes this test, but savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    boolean save = !"".equals(filename) &&
                            intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
                    // Checked before any work so that a cancel which arrived before this job
                    // started skips the expansion entirely.
                    if (cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, currentPlaylist.id);
                        return;
                    } else {

                        // Expand the current playlist with the tracks from resources.

                        playlist = null;

                        if (currentPlaylist != null) {

                            // Get resources.
                            Resources resources = getResources();

                            if (resources != null) {

                                // Stored in the field before expanding so that a CANCEL arriving
                                // mid-expansion can reach it through onStartCommand.
                                expander = new Playlist.PlaylistExpander(currentPlaylist.id,
                                        currentPlaylist
                                        .title);

                                if (expander != null) {

                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray
                                            (descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    // Copies the current playlist's metadata so the expanded
                                    // playlist keeps it.
                                    expander.creator = currentPlaylist.creator;
                                    expander.info = currentPlaylist.info;
                                    expander.annotation = currentPlaylist.annotation;
                                    expander.image = currentPlaylist.image;

                                    playlist = expander
                                            .expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    if (expander == null || !expander.isCancelled()) {

                        if (playlist != null) {

                            this.setStatus(PlaylistStatus.EXPANDED);
                            // AudioService gets the expanded playlist;
                            // currentPlaylist is replaced only below.
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                Intent i = new Intent();
                                i.setAction(PLAYLIST_EXPANDED_ACTION);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                i.putExtra(PLAYLIST_ID, playlist.id);
                                localBroadcastManager.sendBroadcast(i);
                            }

                            // The save runs after the broadcast, and savePlaylist moves the status
                            // on from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                            if (save) {
                                this.savePlaylist(playlist, filename);
                            }
                        } else {
                            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                            this.broadcastError(null, playlistId);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist, playlistId is still null, so the error broadcast
                    // carries no PLAYLIST_ID extra.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
            } else if (SAVE_ACTION.equals(action)) {

                this.setStatus(PlaylistStatus.SAVING);

                // Get file name.
                String filename = intent.getStringExtra(FILENAME);
                // savePlaylist itself rejects a null currentPlaylist or an empty filename.
                this.savePlaylist(currentPlaylist, filename);

            } else if (CANCEL_ACTION.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();

            // Put this here rather than in IntentService.onHandleIntent() to
            // interrupt while we're loading in order to cancel a load.
            if (CANCEL_ACTION.equals(action)) {
                // Set cancelled flag, to be checked from any Playlist loading thread.
                cancelled = true;

                // Stop any loading.
                if (loader != null) {
                    // Reaching this branch sets the cancelled flag first, so a job that has not
                    // yet created its loader or expander still sees the cancellation.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        // CANCEL intents are also passed on and queued, and onHandleIntent then ignores them.
        return super.onStartCommand(intent, flags, startId);
    }

    //
    // Convenience Methods
    //

    /**
     * Builds an intent that loads the given playlist file without an age limit.
     */
    static Intent buildLoadIntent(Context context,
                                  String filename) {
        // Sending 0 takes the maxAge <= 0 branch in loadPlaylist.
        Intent i = new Intent(LOAD_ACTION, null,
                context, Audio588535_PlaylistManager.class);
        i.putExtra(FILENAME, filename);
        i.putExtra(MAX_AGE, 0L);
        return i;
    }

    /**
     * Plain static accessors with no synchronization; setCurrentPlaylist lets other code provide
     * the playlist that EXPAND and SAVE work on.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio588535_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Persists every change so that other components can read the state through loadStatus; commit
     * writes synchronously, which is acceptable because callers run on the worker thread.
     */
    private PlaylistStatus setStatus(PlaylistStatus status) {
        this.status = status;
        this.saveStatus(STATUS_KEY, status);
        return status;
    }

    /**
     * Reads the last saved status from the shared preferences.
     *
     * @return the status.
     */
    static PlaylistStatus loadStatus(ContextWrapper context) {

        // Falls back to UNKNOWN when nothing has been stored; a stored name that is not an enum
        // constant makes valueOf throw IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences(prefsName, Context
                .MODE_PRIVATE);

        if (preferences != null && preferences.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus
                    .UNKNOWN.name()));
        }

        return status;

    }

    private void saveStatus(final String key, final PlaylistStatus status) {
        SharedPreferences preferences = this.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * These helpers read the persisted value, so they return the last status written even if the
     * service is no longer running.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    //
    // Helper Methods
    //

    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(STATUS_ACTION);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(STATUS, this.status.name());
        if (filename != null) {
            i.putExtra(FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(i);
    }

    private void broadcastSaved(String filename) {
        Intent i = new Intent();
        i.setAction(PLAYLIST_SAVED_ACTION);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(FILENAME, filename);
        localBroadcastManager.sendBroadcast(i);
    }

    private Playlist loadPlaylist(String filename, long maxAge) {

        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {

                // The time is captured before opening the file, so the age is measured from the
                // start of the load.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Example: with maxAge 86,400,000 and a timestamp two hours old, age is
                    // 7,200,000, so the playlist is read. A timestamp in the future gives a
                    // negative age, which counts as stale unless maxAge <= 0.
                    long age = now - loader.timestamp;
                    // A max age of zero or less means no age limit.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        } else {

            this.setStatus(PlaylistStatus.SAVING);

            // The saver is placed in the shared loader field, so a CANCEL can mark it cancelled
            // while onDestroy skips it during SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {

                try {

                    loader.save(this, filename);
                    this.setStatus(PlaylistStatus.SAVED);
                    this.broadcastSaved(filename);

                } catch (IOException e) {
                    e.printStackTrace();
                    this.setStatus(PlaylistStatus.ERROR_SAVING);
                    this.broadcastError(filename, null);
                }
            }
        }
    }

}
