/*
 * Loads, expands and saves one playlist on the IntentService worker thread, one intent at a time,
 * and reports each outcome as a local broadcast. onHandleIntent picks a branch by action. A load
 * reads a file through a PlaylistLoader. An expand builds a new playlist from the static
 * currentPlaylist and four string-array resources. A save writes currentPlaylist to a file. Each
 * status change goes through setStatus, which also saves the status name in private preferences so
 * the static isLoading, isSaving and isExpanding helpers can read it from other components. A
 * cancel is handled in onStartCommand on the main thread by flagging the volatile fields that the
 * worker checks.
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

public class Audio588514_PlaylistManager extends IntentService {

    /**
     * Action and broadcast names are these prefixes plus a suffix, so ACTION_LOAD ends in
     * "action.LOAD" and both families start with getActionPrefix().
     */
    private static final String ACTION = "com.mivorio.dev897117.app1027671.Audio588514.PlaylistManager.action.";
    private static final String BROADCAST = "com.mivorio.dev897117.app1027671.Audio588514.PlaylistManager.broadcast.";
    private static final String ACTION_LOAD = ACTION + "LOAD";
    private static final String ACTION_EXPAND = ACTION + "EXPAND";
    private static final String ACTION_SAVE = ACTION + "SAVE";
    private static final String ACTION_CANCEL = ACTION + "CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST + "ERROR";

    /**
     * The preferences file stores one entry, under PREFS_KEY_STATUS, whose value is a
     * PlaylistStatus constant name.
     */
    private static final String PREFS_NAME = "com.mivorio.dev897117.app1027671.Audio588514.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";

    private static final String EXTRA_FILENAME = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Static, so it is shared by every instance of the service and read by the static getters.
     * onHandleIntent replaces it only after a successful load or expansion.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread in onStartCommand and read by the worker in onHandleIntent.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * Hold the most recent expander and loader so that onStartCommand and onDestroy can cancel
     * work that is running on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Builds an explicit load intent with a maximum age of 0. This turns off the staleness check
     * in loadPlaylist, whereas an intent without the extra gets the one-day default in
     * onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {

        Intent intent = new Intent(ACTION_LOAD, null, context, Audio588514_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);

        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns null when the file is missing, stale, fails with an IOException, or when the loader
     * reports that it was cancelled or failed. In those last two cases no status is set, so the
     * status stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        // The loader is stored in the field before open so that a cancel on the main thread can
        // mark it while it reads.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.open(this, filename);

                if (!loader.isCancelled() && !loader.isFailed()) {

                    long age = now - loader.timestamp;

                    // Too old when a maximum age is given
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        // Example: maxAgeMillis 86400000 and a file stamped 90000000 ms before now
                        // gives an age over the limit, so the status is STALE. A timestamp in the
                        // future gives a negative age and is also STALE.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Runs before onHandleIntent checks for cancellation and before
                        // currentPlaylist is replaced.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must come before IOException because FileNotFoundException is a
                // subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored. Enum.valueOf throws IllegalArgumentException
     * if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREFS_KEY_STATUS)) {
                String statusStr = prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusStr);
            }
        }

        return status;
    }

    /**
     * Both the action and the broadcast names start with this string, so a receiver can match
     * either family by this prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev897117.app1027671.Audio588514.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename falls through to ERROR_SAVING and an error
     * broadcast. Success returns early after the SAVED broadcast, and an IOException is printed
     * and then reported as an error.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field, and onDestroy leaves it alone while the status is SAVING.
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
     * commit() writes synchronously, so once this returns, readStatus in another component sees
     * the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREFS_KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {

        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(localIntent);
    }

    private void saveStatus(String key, PlaylistStatus status) {

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS carries the current status, so callers must call setStatus before broadcasting.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * The name is given to the IntentService worker thread.
     */
    public Audio588514_PlaylistManager() {
        super("Audio588514_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        boolean isExpanding = false;

        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.EXPANDING) {
            isExpanding = true;
        }

        return isExpanding;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving. For example, a stored EXPANDING
     * status makes all three status helpers return true.
     */
    static boolean isLoading(ContextWrapper context) {
        boolean isLoading = false;

        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING) {
            isLoading = true;
        }

        return isLoading;
    }

    static boolean isSaving(ContextWrapper context) {
        boolean isSaving = false;

        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING) {
            isSaving = true;
        }

        return isSaving;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast uses this manager, and the framework runs onCreate before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is not cancelled. In any other state a pending or running
        // loader is marked cancelled, and an active expander is always cancelled.
        if (status == PlaylistStatus.SAVING) {
            // A save in progress is left to finish
        } else {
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
        if (intent == null) return;

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // If the extra is absent the maximum age is one day, 86400000 ms.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            // The status briefly goes LOADING and then ERROR_LOADING before the error broadcast.
            if (filename == null || "".equals(filename)) {

                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
            else {
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Any one of three signals counts as a cancel: the flag, the loader's state, or
                // the expander's state.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {

                    setStatus(PlaylistStatus.CANCELLED_LOADING);

                    broadcastError(filename, null);
                }

                else if (playlist == null) {

                    // The status sent here can be STALE, NOT_FOUND, ERROR_LOADING, or LOADING when
                    // the loader failed or was cancelled without throwing.
                    Intent localIntent = new Intent();
                    localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra(EXTRA_STATUS, status.name());
                    localIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(localIntent);
                }
                else if (playlist != null) {

                    // Broadcast load complete
                    Intent localIntent = new Intent();
                    localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before the broadcast so that receivers calling getCurrentPlaylist
                    // see the new playlist.
                    currentPlaylist = playlist;
                    localIntent.putExtra(EXTRA_FILENAME, filename);
                    localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    broadcastManager.sendBroadcast(localIntent);
                }
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // The static field is read once, so later changes through setCurrentPlaylist do not
            // alter the source mid-expansion.
            Playlist sourcePlaylist = currentPlaylist;
            Playlist expandedPlaylist = null;
            String id = null;
            boolean saveAfterExpanding = false;
            String filename = null;

            if (sourcePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else {
                id = sourcePlaylist.id;

                // The caller must supply all four array IDs. The default 0 is not a valid resource
                // ID, so getStringArray would throw Resources.NotFoundException.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off. A null filename leaves it on, and
                // savePlaylist then rejects it with ERROR_SAVING.
                saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A cancel that arrived before expansion started ends the intent without building
                // anything.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                }
                else if (sourcePlaylist != null) {

                    Resources resources = getResources();
                    if (resources != null) {

                        // Stored in the field before expand runs so that a cancel can reach it
                        // during expansion.
                        expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                        if (expander != null) {

                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            expander.author = sourcePlaylist.author;
                            expander.imageUrl = sourcePlaylist.imageUrl;
                            expander.description = sourcePlaylist.description;
                            expander.link = sourcePlaylist.link;

                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Cancellation is checked after expand returns, and a cancelled expansion's result
                // is dropped.
                if (expander != null && expander.isCancelled()) {

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, id);
                } else {
                    if (expandedPlaylist != null) {
                        // The sequence is: status EXPANDED, AudioService notified, currentPlaylist
                        // replaced and the broadcast sent, then an optional save that moves the
                        // status to SAVING and then to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {

                            // Broadcast expansion complete
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                            broadcastManager.sendBroadcast(localIntent);
                        }

                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                }
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again. With a null filename the status ends at
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
        else if (ACTION_CANCEL.equals(action)) {
            // Handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // onStartCommand runs on the main thread before the intent is queued, so the cancel flags
        // can affect the intent the worker is handling now.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                // The state is set directly. Load code sees it through loader.isCancelled().
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // stopSelf leads to onDestroy, which cancels whatever work is still active.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
