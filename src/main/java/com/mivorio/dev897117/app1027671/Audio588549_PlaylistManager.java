/*
 * Runs playlist load, expand and save jobs as an IntentService. Callers send intents whose actions
 * start with getActionPrefix(); onHandleIntent handles them one at a time on the worker thread,
 * and results go out as local broadcasts carrying the file name, playlist id or status name. Each
 * step records a PlaylistStatus both in the status field and in private SharedPreferences, so the
 * static helpers can report progress without a service instance. The static currentPlaylist links
 * the jobs: successful loads and expansions replace it, and expand and save read it. A CANCEL
 * intent is acted on in onStartCommand, which flags the running loader or expander and stops the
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
import java.util.concurrent.TimeUnit;

public class Audio588549_PlaylistManager extends IntentService {
    // === public static methods ===

    public static String getActionPrefix() {
        return "com.mivorio.dev897117.app1027671.Audio588549.PlaylistManager.";
    }

    // === package static methods ===

    static Intent createLoadIntent(Context context, String fileName) {
        // Builds an explicit LOAD intent for this service. A max age of 0 makes loadPlaylist
        // accept a stored playlist however old it is.
        Intent intent =
                new Intent(ACTION_LOAD,
                        null,
                        context,
                        Audio588549_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(
                EXTRA_MAX_AGE_MILLISECS,
                0L);
        return intent;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        // Reads the status last committed by setStatus, or UNKNOWN if none was ever written.
        // putStatusPreference stores enum names, so valueOf maps them back; a string that is not a
        // constant name would make valueOf throw IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences =
                context.getSharedPreferences(
                        PREFERENCES_NAME,
                        Context.MODE_PRIVATE);
        if (preferences != null &&
                preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                    preferences.getString(
                            "STATUS",
                            PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Shared with callers outside the service. The LOAD and EXPAND handlers replace it before
     * broadcasting, so a receiver reading it after the broadcast sees the new playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These checks go through readStatus rather than the status field because they are static. For
     * example, a stored EXPANDING makes all three checks true.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    private static final String PREFERENCES_NAME =
            "com.mivorio.dev897117.app1027671.Audio588549.PlaylistManager";

    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String EXTRA_FILENAME =
            "com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev897117.app1027671.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_STATUS =
            "com.mivorio.dev897117.app1027671.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev897117.app1027671.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * The NOT_LOADED and error broadcasts read this, so it must be set before they are sent. It is
     * volatile because onDestroy reads it on the main thread while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

    private static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev897117.app1027671.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev897117.app1027671.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev897117.app1027671.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev897117.app1027671.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set by a CANCEL intent in onStartCommand on the main thread and checked by the worker thread
     * in onHandleIntent.
     */
    private volatile boolean cancelled;
    /**
     * Holds whichever loader the worker thread is using, for a load or a save, so onStartCommand
     * and onDestroy can mark it cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private static Playlist currentPlaylist;

    // === constructors ===

    public Audio588549_PlaylistManager() {
        super(Audio588549_PlaylistManager.class.getSimpleName());
    }

    // === private methods ===

    private Playlist loadPlaylist(
            String fileName,
            long maxAgeMillis) {
        // Opens fileName and, only if the loader was neither cancelled nor failed, compares the
        // stored timestamp with now to choose between reading the playlist (FRESH) and rejecting
        // it (STALE). Returns null for stale, missing, unreadable, cancelled or failed files; in
        // the last two cases this method leaves the status unchanged.
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.open(this, fileName);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Example: maxAgeMillis 86,400,000 (one day) and a timestamp two hours old
                    // give an age of 7,200,000, so the playlist is read. A timestamp later than
                    // now gives a negative age, which counts as stale under a positive maximum.
                    long age = now - loader.timestamp;
                    // a non-positive maximum age accepts a playlist of any age
                    if (maxAgeMillis <= 0L ||
                            age >= 0L && age <= maxAgeMillis) {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND rather than as a load error; this catch
                // must come before the one for its parent IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * commit() writes synchronously on the calling thread, so once setStatus returns, readStatus
     * in any component sees the new value.
     */
    private void putStatusPreference(String key, PlaylistStatus value) {
        SharedPreferences preferences =
                getSharedPreferences(
                        PREFERENCES_NAME,
                        Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor =
                    preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatusPreference("STATUS", status);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The broadcast carries the current status name, so callers set the status first. A null file
     * name or playlist id is left out of the extras.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
            intent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A null playlist or a null or empty file name gives ERROR_SAVING. Otherwise the status moves
     * from SAVING to SAVED or ERROR_SAVING, each followed by the matching broadcast.
     */
    private void savePlaylist(Playlist savePlaylist, String fileName) {
        if (savePlaylist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // The save loader goes into the shared loader field. onDestroy skips cancelling it
            // while the status is SAVING, but a CANCEL handled in onStartCommand still marks it
            // cancelled.
            loader = new Playlist.PlaylistLoader(savePlaylist);
            if (loader != null) {
                boolean saveError = false;
                try {
                    loader.save(this, fileName);
                } catch (IOException e) {
                    e.printStackTrace();
                    saveError = true;
                }
                if (!saveError) {
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                } else {
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    // === event handling ===

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During a save the loader is left alone. Otherwise a pending or running loader and
        // expander are marked cancelled so work still on the worker thread can stop.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        if (workIntent == null)
            return;

        // IntentService delivers queued intents here one at a time on its worker thread, so loads,
        // expansions and saves never overlap within one instance.
        String action = workIntent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String fileName = workIntent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, the maximum age is one day (86,400,000 ms).
            long maxAgeMillis = workIntent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS,
                    TimeUnit.DAYS.toMillis(1L));
            if (fileName != null && !"".equals(fileName)) {
                Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                // A cancel from onStartCommand may arrive at any point during loadPlaylist, so the
                // service flag and the loader and expander states are all checked. Any of them
                // turns the result into CANCELLED_LOADING, even if a playlist was read.
                if (!cancelled && (loader == null || !loader.isCancelled()) &&
                        (expander == null || !expander.isCancelled())) {
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent intent = new Intent();
                            intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            intent.putExtra(EXTRA_FILENAME, fileName);
                            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(intent);
                        }
                    } else {
                        Intent intent = new Intent();
                        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING when the loader had failed.
                        intent.putExtra(EXTRA_STATUS, status.name());
                        intent.putExtra(EXTRA_FILENAME, fileName);
                        localBroadcastManager.sendBroadcast(intent);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion starts from the playlist a previous LOAD or setCurrentPlaylist left in
            // currentPlaylist; without one it fails at once.
            Playlist expandPlaylist = currentPlaylist;
            if (expandPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = expandPlaylist.id;
            // These four values are resource ids of string arrays that are passed to expand as
            // file names, titles, descriptions and track types.
            int filesResId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String fileName = workIntent.getStringExtra(EXTRA_FILENAME);
            // Saving afterwards needs both the flag and a file name other than the empty string;
            // savePlaylist then turns a null name into ERROR_SAVING.
            boolean saveAfterExpanding =
                    !"".equals(fileName) &&
                    workIntent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING,
                            false);

            Playlist savePlaylist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, expandPlaylist.id);
                return;
            } else if (expandPlaylist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // A new expander keeps the playlist's id and title and copies the other
                    // metadata from the current playlist before expand is called.
                    expander = new Playlist.PlaylistExpander(
                            expandPlaylist.id,
                            expandPlaylist.title);
                    if (expander != null) {
                        String[] fileNames =
                                resources.getStringArray(filesResId);
                        String[] trackTitles =
                                resources.getStringArray(titlesResId);
                        String[] trackDescriptions =
                                resources.getStringArray(descriptionsResId);
                        String[] trackTypes =
                                resources.getStringArray(trackTypesResId);
                        expander.description = expandPlaylist.description;
                        expander.author = expandPlaylist.author;
                        expander.subtitle = expandPlaylist.subtitle;
                        expander.imageUrl = expandPlaylist.imageUrl;
                        Playlist.PlaylistExpander expanded = expander.expand(
                                fileNames,
                                trackTitles,
                                trackDescriptions,
                                trackTypes);
                        savePlaylist = expanded.build();
                    }
                }
            }

            // A cancel that reached the expander during expand overrides its result and is
            // reported as CANCELLED_EXPANDING with the original playlist id.
            if (expander == null || !expander.isCancelled()) {
                if (savePlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Passes the built result of the expansion.
                    AudioService.onPlaylistExpanded(savePlaylist);
                    if (savePlaylist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before the broadcast so receivers read the
                        // expanded playlist.
                        currentPlaylist = savePlaylist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, savePlaylist.id);
                        localBroadcastManager.sendBroadcast(expandedIntent);
                    }
                    // The save follows the EXPANDED broadcast, so the final status becomes SAVED
                    // or ERROR_SAVING.
                    if (saveAfterExpanding)
                        savePlaylist(savePlaylist, fileName);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Saves whatever currentPlaylist holds when this intent is handled, which may be the
            // result of a load or expand queued before it.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(
                    currentPlaylist,
                    workIntent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent startIntent, int flags, int startId) {

        // Runs on the main thread as soon as the intent is sent, while an earlier intent may still
        // be in onHandleIntent. The cancel therefore takes effect here instead of waiting in the
        // queue.
        if (startIntent != null) {
            String action = startIntent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() without a start id stops the service and leads to onDestroy, which
                // also cancels work that is still pending or running.
                stopSelf();
            }
        }

        // Every intent, including the cancel, is still passed on so that IntentService queues it
        // for onHandleIntent.
        return super.onStartCommand(startIntent, flags, startId);
    }
}
