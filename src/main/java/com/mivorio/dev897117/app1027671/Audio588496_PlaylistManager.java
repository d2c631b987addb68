/*
 * Runs playlist work on an IntentService worker thread, reporting each outcome through local
 * broadcasts. It also records its progress as a status string in shared preferences, which other
 * components poll through readStatus and the isLoading, isExpanding and isSaving helpers.
 * onHandleIntent dispatches on the intent action: load reads a file through a
 * Playlist.PlaylistLoader and checks its age, expand builds a new playlist from four string-array
 * resources through a Playlist.PlaylistExpander, and save writes the current playlist. A
 * successful load or expand is stored in the static currentPlaylist, which expand and save start
 * from, so an expand only succeeds after a playlist has been made current. Cancel requests are
 * handled in onStartCommand on the main thread, setting flags that the worker checks around each
 * step.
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

public class Audio588496_PlaylistManager extends IntentService {

    /**
     * Written by the worker thread and read by onStartCommand and onDestroy on the main thread,
     * hence volatile; each field holds only the instance of the most recent operation.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel request and never cleared in this class, so any later load or expand handled
     * by this instance reports cancellation.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Kept in memory so that broadcastError and notifyPlaylistNotLoaded can put its name into
     * their broadcasts; setStatus also persists it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while the status is SAVING so a save can finish, but a pending or
        // running load is marked cancelled; a pending or running expander is cancelled whatever
        // the status.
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
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day (86,400,000 ms) when the extra is missing; createLoadIntent
                // passes 0, which loadPlaylist treats as no age limit.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                final Playlist playlist;
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // A cancel can arrive from onStartCommand while loadPlaylist runs, so both the
                    // service flag and the loader and expander states are checked before success
                    // or failure is reported.
                    if (!cancelled) {
                        if ((loader == null || !loader.isCancelled())
                                && (expander == null || !expander.isCancelled())) {
                            if (playlist != null) {
                                notifyPlaylistLoaded(playlist, filename);
                            } else {
                                // notifyPlaylistNotLoaded sends whatever status loadPlaylist left,
                                // such as NOT_FOUND or STALE.
                                notifyPlaylistNotLoaded(filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.CANCELLED_LOADING);
                            broadcastError(filename, null);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // missing filename
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the playlist that is currently stored; with none it fails
                // with ERROR_EXPANDING and no id.
                final Playlist original = currentPlaylist;
                final Playlist playlist;
                final int titlesResId;
                final int filesResId;
                final int descriptionsResId;
                final int trackTypesResId;
                final String savePlaylistTo;
                final boolean savePlaylistAfterExpanding;
                if (original != null) {
                    final String playlistId = original.id;
                    // Each id names a string-array resource read below and passed to expand; a
                    // missing extra yields 0.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    savePlaylistTo = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a filename that is not empty; a null filename
                    // passes this test, and savePlaylist then reports ERROR_SAVING for it.
                    savePlaylistAfterExpanding = !"".equals(savePlaylistTo) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // The return skips the checks after expansion, so a cancel that arrived before
                    // expansion started produces only this error broadcast.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        playlist = null;
                        return;
                    } else {
                        if (original != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // Stored in the field so onStartCommand and onDestroy can cancel
                                // it while expand runs; artist, album, album art and genre are
                                // copied from the original before expanding.
                                expander = new Playlist.PlaylistExpander(original.id, original.title);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    Playlist.PlaylistExpander playlistExpander = expander;
                                    playlistExpander.artist = original.artist;
                                    playlistExpander.album = original.album;
                                    playlistExpander.albumArt = original.albumArt;
                                    playlistExpander.genre = original.genre;
                                    playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                                } else {
                                    playlist = null;
                                }
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }

                    // Checked after build, so a cancel that arrives during expansion turns the
                    // result into a CANCELLED_EXPANDING error, and the result never becomes
                    // current.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // Receives the expanded playlist. currentPlaylist is replaced only
                            // afterwards, in notifyPlaylistExpanded.
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                notifyPlaylistExpanded(playlist, playlistId);
                            }
                            // The save runs after the expanded broadcast, so status moves from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            if (savePlaylistAfterExpanding) {
                                savePlaylist(playlist, savePlaylistTo);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; with none, or with a null or empty filename,
                // savePlaylist reports ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Writes through a new PlaylistLoader that replaces the loader field, with status SAVING so
     * onDestroy leaves it running. Success broadcasts the filename; a null playlist, a null or
     * empty filename, or an IOException falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is still busy rather than waiting its turn; every intent, including a cancel, is
     * still passed on to the IntentService queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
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
                // stopSelf leads to onDestroy, which again cancels any expander, or any loader
                // that is not saving, still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Every change is committed to preferences at once, so readStatus in another component sees it
     * right away.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREFS_STATUS, status);
    }

    private void notifyPlaylistExpanded(Playlist playlist, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The expanded playlist becomes current before the broadcast is sent, so a receiver
        // calling getCurrentPlaylist gets the new one.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void notifyPlaylistLoaded(Playlist playlist, String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Makes the loaded playlist current so a later expand or save works on it.
        Audio588496_PlaylistManager.setCurrentPlaylist(playlist);
        if (playlist != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void notifyPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Opens the file and reads it only if its timestamp is within maxAgeMilliSecs. For example,
     * with the one-day default, a playlist saved 25 hours ago is 90,000,000 ms old and becomes
     * STALE, so null is returned. A limit of 0 or less accepts any age, while a timestamp in the
     * future counts as stale when a limit is set. A non-null result comes only with status FRESH.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // now is taken before open, so the time spent opening does not add to the measured
                // age.
                final long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    final long ageMilliSecs = now - loader.timestamp;
                    if (maxAgeMilliSecs <= 0 || (ageMilliSecs >= 0 && ageMilliSecs <= maxAgeMilliSecs)) {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before notifyPlaylistLoaded
                        // makes it current and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException ex) {
                // A missing file is reported as NOT_FOUND rather than as a general loading error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Either identifier may be null and is then left out; the status name tells receivers which
     * operation failed and whether it was cancelled.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Name of the preference file used by both saveStatus and readStatus.
     */
    private static final String PREFS_NAME = "com.mivorio.dev897117.app1027671.Audio588496.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev897117.app1027671.Audio588496.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev897117.app1027671.Audio588496.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_ERROR = "com.mivorio.dev897117.app1027671.Audio588496.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev897117.app1027671.Audio588496.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev897117.app1027671.Audio588496.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String EXTRA_STATUS = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String ACTION_LOAD = "com.mivorio.dev897117.app1027671.Audio588496.PlaylistManager.action.LOAD";

    private static final String ACTION_EXPAND = "com.mivorio.dev897117.app1027671.Audio588496.PlaylistManager.action.EXPAND";

    private static final String ACTION_SAVE = "com.mivorio.dev897117.app1027671.Audio588496.PlaylistManager.action.SAVE";

    private static final String ACTION_CANCEL = "com.mivorio.dev897117.app1027671.Audio588496.PlaylistManager.action.CANCEL";

    /**
     * IntentService needs a name for its worker thread.
     */
    public Audio588496_PlaylistManager() {
        super("Audio588496_PlaylistManager");
    }

    /**
     * Static, so the last loaded or expanded playlist outlives a service instance and can be read
     * through getCurrentPlaylist; the worker thread writes it.
     */
    private static Playlist currentPlaylist;

    static Intent createLoadIntent(Context packageContext, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, packageContext, Audio588496_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A limit of 0 turns off the age check in loadPlaylist, so an intent built here loads the
        // file however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Appends a dot to the preference file name; saveStatus and readStatus use the name without
     * it.
     */
    public static String getPreferencesName() {
        return PREFS_NAME + '.';
    }

    /**
     * Returns UNKNOWN when no status has been stored; valueOf throws IllegalArgumentException if
     * the stored string names no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREFS_STATUS)) {
                String statusStr = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
                ret = PlaylistStatus.valueOf(statusStr);
            }
        }
        return ret;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING also counts as loading.
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING also counts here, because an expansion may end with a save.
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    private void saveStatus(String key, final PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, and its boolean result is ignored.
                editor.commit();
            }
        }
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio588496_PlaylistManager.currentPlaylist = currentPlaylist;
    }
}
