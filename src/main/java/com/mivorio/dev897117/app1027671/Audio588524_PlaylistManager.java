/*
 * A background IntentService that loads, expands and saves a playlist on its worker thread and
 * reports each outcome as a local broadcast. LOAD reads a named file through a
 * Playlist.PlaylistLoader and checks its age. On success it stores the playlist in the static
 * currentPlaylist, which later EXPAND and SAVE requests work from. EXPAND builds a new playlist
 * from four string-array resources named in the intent, passes it to AudioService and may then
 * save it. Every step records a PlaylistStatus both in a field and in private SharedPreferences,
 * so other components can check progress through the static helpers without binding to the
 * service.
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

public class Audio588524_PlaylistManager extends IntentService {

    /**
     * Request action; LOAD, EXPAND and SAVE are handled one at a time on the worker thread, while
     * CANCEL is acted on earlier, in onStartCommand.
     */
    public static final String ACTION_LOAD = "com.mivorio.dev897117.app1027671.Audio588524.PlaylistManager.action.LOAD";

    public static final String ACTION_SAVE = "com.mivorio.dev897117.app1027671.Audio588524.PlaylistManager.action.SAVE";

    public static final String ACTION_CANCEL = "com.mivorio.dev897117.app1027671.Audio588524.PlaylistManager.action.CANCEL";

    public static final String ACTION_EXPAND = "com.mivorio.dev897117.app1027671.Audio588524.PlaylistManager.action.EXPAND";

    /**
     * Broadcast actions are sent through LocalBroadcastManager, so only receivers registered in
     * this process get them; each one carries CATEGORY_DEFAULT.
     */
    public static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev897117.app1027671.Audio588524.PlaylistManager.broadcast.PLAYLIST_LOADED";

    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev897117.app1027671.Audio588524.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    public static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev897117.app1027671.Audio588524.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev897117.app1027671.Audio588524.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public static final String ACTION_ERROR = "com.mivorio.dev897117.app1027671.Audio588524.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys used in both directions: FILENAME and PLAYLIST_ID appear in requests and in
     * broadcasts, while STATUS appears only in NOT_LOADED and ERROR broadcasts.
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME";

    /**
     * Read as a long: a value of zero or less turns off the age check in loadPlaylist, and if the
     * extra is missing the default is one day (86400000 ms).
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.PLAYLIST_ID";

    public static final String EXTRA_STATUS = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.STATUS";

    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Resource ids of the four string arrays handed to PlaylistExpander.expand; if an extra is
     * missing it reads as 0.
     */
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Name of the private preferences file that holds the last status under PREF_STATUS.
     */
    private static final String PREF_PLAYLIST_SHARED_PREFS = "com.mivorio.dev897117.app1027671.Audio588524.PlaylistManager";

    private static final String PREF_STATUS = "STATUS";

    // the current playlist
    private static Playlist currentPlaylist = null;

    // set when a cancel action is received
    private volatile boolean cancelled = false;

    // loader/saver and expander of the operation in progress
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    // used to send local broadcasts
    private LocalBroadcastManager broadcastManager;

    // status of the manager
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Builds an explicit LOAD request for this service; the max age of 0 makes loadPlaylist accept
     * the file however old it is, unlike the one-day default used when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio588524_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audio588524_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio588524_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled, because every broadcast helper relies on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The playlistLoader field also holds the saver during a save, so the SAVING check keeps a
        // save in progress from being marked cancelled; the state is written directly instead of
        // through a method.
        if (status != PlaylistStatus.SAVING && playlistLoader != null &&
                (playlistLoader.isRunning() || playlistLoader.isPending())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // The expander is cancelled whatever the current status is.
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one queued intent at a time, in the order they arrived.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename fails straight away with ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // A load counts as cancelled if the service flag is set or either worker
                    // reports cancellation; in that case only an ERROR with CANCELLED_LOADING is
                    // sent, even if a playlist was read.
                    if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(filename, playlist);
                        } else {
                            // A null playlist here leaves the status loadPlaylist set (STALE,
                            // NOT_FOUND or ERROR_LOADING), or LOADING if the loader reported
                            // failure; receivers read it from EXTRA_STATUS.
                            Intent i = new Intent();
                            i.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra(EXTRA_STATUS, status.name());
                            i.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(i);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on a snapshot of the static current playlist, which an earlier LOAD or
                // EXPAND has to have set; without one it ends with ERROR_EXPANDING and no ids.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    Playlist expandedPlaylist = null;
                    String playlistId = playlist.id;
                    // A missing resource id reads as 0, and Resources.getStringArray throws
                    // NotFoundException for that id.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expanding needs the flag and a filename that is not empty; a
                    // null filename passes this test, and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (!cancelled) {
                        final Resources res = getResources();
                        if (res != null) {
                            // Each request gets a new expander seeded with the source playlist's
                            // id and name; the metadata copied below carries over into the built
                            // playlist.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                playlistExpander.author = playlist.author;
                                playlistExpander.description = playlist.description;
                                playlistExpander.coverUrl = playlist.coverUrl;
                                playlistExpander.category = playlist.category;
                                // Expansion runs synchronously on this thread; a CANCEL arriving
                                // during it calls cancel() on this same expander from
                                // onStartCommand.
                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    } else {
                        // Cancelled before any work began, so it reports and returns without
                        // touching AudioService or currentPlaylist.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    // Checked before the result, so a cancel during expansion throws away even a
                    // playlist that was fully built.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService, the broadcast and currentPlaylist all carry the expanded
                        // playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastPlaylistExpanded(expandedPlaylist);
                        if (saveAfterExpanding) {
                            // The save happens after the EXPANDED broadcast, so receivers see that
                            // broadcast before SAVED or ERROR.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds at this moment; a null playlist or filename
                // ends with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final Playlist playlist = currentPlaylist;
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // do nothing; cancellation is performed in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread when the request arrives, before IntentService queues it, so a
        // CANCEL can reach the operation running in onHandleIntent instead of waiting behind it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag is never reset, so later requests handled by this instance are affected
                // too: LOAD reports a cancel and EXPAND returns early.
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The field feeds the broadcasts, and the persisted copy feeds the static queries; commit
     * writes synchronously, so a query made right after sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(ACTION_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the current status field, so every caller sets the status before calling this.
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent i = new Intent();
            i.setAction(ACTION_PLAYLIST_LOADED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // Only a broadcast load replaces currentPlaylist, and it becomes the base for later
            // EXPAND and SAVE requests.
            currentPlaylist = playlist;
            i.putExtra(EXTRA_FILENAME, filename);
            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(i);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(ACTION_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent i = new Intent();
            i.setAction(ACTION_PLAYLIST_EXPANDED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(i);
        }
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREF_PLAYLIST_SHARED_PREFS, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Compares the file timestamp with the clock read before opening. Example: with maxAgeMillis
     * 86400000, a file modified 90000000 ms earlier gives STALE and returns null. A timestamp in
     * the future gives a negative age, which is also STALE unless maxAgeMillis is 0 or less.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Kept in the field so that onStartCommand and onDestroy can cancel it partway through a
        // load.
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (playlistLoader != null) {
            try {
                long currentTime = System.currentTimeMillis();
                playlistLoader.open(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    long modified = playlistLoader.timestamp;
                    long fileAge = currentTime - modified;
                    if (maxAgeMillis <= 0L || fileAge >= 0 && fileAge <= maxAgeMillis) {
                        playlist = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here, before the caller checks for a cancel, so
                        // it gets the playlist even if the caller then reports an error.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to get its own status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reuses the playlistLoader field for the saver. On any failure the status is ERROR_SAVING and
     * an ERROR broadcast is sent with the filename, which may be null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    error = true;
                }
            }
        } else {
            error = true;
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Returns the last persisted status, or UNKNOWN if none was ever written; valueOf throws
     * IllegalArgumentException if the stored name matches no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREF_PLAYLIST_SHARED_PREFS, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * The static field outlives any service instance and is shared by every caller in the process.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These helpers read the persisted status, so they report the last recorded state even after
     * the service has stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Prefix shared by the action constants.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev897117.app1027671.Audio588524.PlaylistManager.";
    }

}
