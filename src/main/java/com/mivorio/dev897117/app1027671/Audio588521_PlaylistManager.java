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
 * IntentService that runs load, expand and save requests one at a time on its worker thread. Its
 * status is also written to shared preferences, so other components can read it through
 * getStatus() without binding to the service.
 */
public class Audio588521_PlaylistManager extends IntentService {
    //the most recently loaded or expanded playlist
    private static Playlist loadedPlaylist = null;

    private static final String ACTION_PREFIX = "com.mivorio.dev897117.app1027671.Audio588521.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_FILENAME = "com.mivorio.dev897117.app1027671." + "PlaylistManager.extra.FILENAME";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev897117.app1027671." + "PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev897117.app1027671." + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev897117.app1027671." + "PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev897117.app1027671." + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev897117.app1027671." + "PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev897117.app1027671." + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";


    private static final String BROADCAST_PREFIX = "com.mivorio.dev897117.app1027671.Audio588521.PlaylistManager." + "broadcast.";

    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String EXTRA_STATUS = "com.mivorio.dev897117.app1027671." + "PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev897117.app1027671." + "PlaylistManager.extra.PLAYLIST_ID";


    /**
     * ACTION_PREFIX without its trailing dot, so the preferences file is named
     * "com.mivorio.dev897117.app1027671.Audio588521.PlaylistManager".
     */
    private static final String PREFS_KEY = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    private static final String STATUS_KEY = "STATUS";


    //the current status of this service; setStatus() also persists it in the shared preferences
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
     * the worker thread. Only the cancel action sets it.
     */
    private volatile boolean cancelled = false;

    private volatile com.mivorio.dev897117.app1027671.Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;

    // Sends the results as local broadcasts within this app
    private LocalBroadcastManager broadcastManager = null;


    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save reuses the loader field, so the loader is left alone while SAVING to let a save
        // in progress finish.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                //cancel any loading in progress, but not saving
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            //cancel any expanding in progress
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here on the main thread because onHandleIntent runs queued intents
            // in order, so a cancel there would wait behind the job it should stop. The cancel
            // intent is still queued below, but onHandleIntent has no branch for it and ignores
            // it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    public Audio588521_PlaylistManager() {
        super("Audio588521_PlaylistManager");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                //intended to be called with playlist filename
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the maximum age is 86400000 ms, which is 24 hours.
                // createLoadIntent passes 0 to turn the check off.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                Playlist playlist = null;

                // A null or empty filename goes straight to ERROR_LOADING without a load attempt.
                if (filename != null && (!"".equals(filename))) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation wins over any result, so a cancelled load reports an error even
                    // if a playlist came back.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(filename, null);
                    } else if (playlist != null) {
                        // Broadcasts the Intent to receivers in this app.
                        sendPlaylistLoaded(filename, playlist);
                    } else {
                        // Covers STALE, NOT_FOUND and ERROR_LOADING; the broadcast carries the
                        // status that loadPlaylist set.
                        sendPlaylistNotLoaded(filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                //expand the most recently loaded playlist
                setStatus(PlaylistStatus.EXPANDING);

                // Read the static field once so a concurrent setLoadedPlaylist() cannot change it
                // partway through.
                final Playlist expandablePlaylist = loadedPlaylist;
                if (expandablePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                    return;
                }
                final String playlistId = expandablePlaylist.id;

                // All four resource ids must be supplied. The default 0 is not a valid resource
                // id, and getStringArray throws Resources.NotFoundException for it.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this check; with the flag set, savePlaylist then reports
                // ERROR_SAVING.
                final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, playlistId);

                    return;
                } else if (expandablePlaylist != null) {
                    final Resources resources = this.getResources();

                    if (resources != null) {
                        // Kept in a field so the cancel action and onDestroy can reach it while
                        // addTracks runs.
                        expander = new Playlist.PlaylistExpander(expandablePlaylist.id, expandablePlaylist.title);

                        if (expander != null) {
                            final String[] filenames = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);

                            expander.creator = expandablePlaylist.creator;
                            expander.info = expandablePlaylist.info;
                            expander.annotation = expandablePlaylist.annotation;
                            expander.image = expandablePlaylist.image;

                            expandedPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Checked after addTracks because a cancel can arrive during expansion.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, playlistId);

                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        // Broadcasts the Intent to receivers in this app.
                        sendPlaylistExpanded(expandedPlaylist);
                    }

                    // Saves the expanded playlist, not the one it was built from.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, playlistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                //save the most recently loaded playlist
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final Playlist recentlyLoadedPlaylist = loadedPlaylist;
                // A null playlist or filename ends in ERROR_SAVING plus an error broadcast.
                savePlaylist(recentlyLoadedPlaylist, filename);
            }
        }
    }

    /**
     * Returns the action prefix used for all playlist manager actions
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Creates an Intent to load the playlist with the given file name, without a maximum age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent, so it is delivered only to this service.
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio588521_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 disables the staleness check
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    /**
     * Returns the current playlist manager status for this app.
     * <p/>
     * The status is not based on service state but on app state.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_KEY, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            // valueOf throws IllegalArgumentException if the stored name is no longer a
            // PlaylistStatus constant, for example after renaming one.
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }


    /**
     * Returns whether or not the playlist manager is currently expanding a playlist
     * for this app.
     * <p/>
     * The expanding status is not based on service state but on app state.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns whether or not the playlist manager is currently loading OR expanding
     * a playlist for this app.
     * <p/>
     * The loading or expanding status is not based on service state but on app state.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns whether or not the playlist manager is currently saving OR expanding
     * a playlist for this app.
     * <p/>
     * The saving or expanding status is not based on service state but on app state.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getLoadedPlaylist() {
        return Audio588521_PlaylistManager.loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        Audio588521_PlaylistManager.loadedPlaylist = playlist;
    }


    /**
     * Method to exclusively set the playlist manager status for the app process.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first because the send* methods put this.status into their broadcasts.
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    /**
     * Persists a playlist manager status in the PREFS_KEY Shared Preferences for the app
     * process, using the supplied preference key.  Used by {@link #setStatus(PlaylistStatus)}
     */
    private void saveStatus(String key, PlaylistStatus status) {
        // Save playlist manager status for app process via SharedPreferences
        final SharedPreferences prefs = this.getSharedPreferences(PREFS_KEY, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor authEditor = prefs.edit();
            if (authEditor != null) {
                authEditor.putString(key, status.name());
                // commit() writes synchronously, so getStatus() sees the new value before any
                // broadcast that follows.
                authEditor.commit();
            }
        }
    }


    private com.mivorio.dev897117.app1027671.Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        com.mivorio.dev897117.app1027671.Playlist playlist = null;
        com.mivorio.dev897117.app1027671.Playlist.PlaylistLoader loader = null;

        // Stored in the field so a cancel can reach it; the local copy is used from here on.
        this.loader = new Playlist.PlaylistLoader();

        loader = this.loader;
        if (loader != null) {
            try {
                // Taken before loading so the time spent loading does not count toward the age.
                // Example: with a maximum of 86400000 and a timestamp 90000000 ms before now, the
                // playlist is STALE. A future timestamp gives a negative age and is also STALE.
                final long nowMillisecs = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    //calculate loaded playlist age in milliseconds
                    final long ageMillisecs = nowMillisecs - loader.timestamp;
                    //a maximum age of 0 or less disables the staleness check
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        //the playlist is older than the maximum age
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only a fresh load yields a playlist; stale, failed or cancelled loads
                        // return null.
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // Must be caught before IOException, its superclass, or NOT_FOUND would never be
                // set.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field, so cancel and onDestroy now act on this save's loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    sendPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    sendError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(filename, null);
        }
    }

    private void sendPlaylistLoaded(String filename, Playlist playlist) {
        final Intent localIntent = new Intent();

        localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

        //set the most recently set playlist getLoadedPlaylist() immediately, even before notifying others
        Audio588521_PlaylistManager.loadedPlaylist = playlist;
        // Puts the filename and playlist id into the Intent
        localIntent.putExtra(EXTRA_FILENAME, filename);
        // playlist must be non-null; the only caller passes a non-null one.
        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        // Broadcasts the Intent to receivers in this app.
        broadcastManager.sendBroadcast(localIntent);
    }

    private void sendPlaylistNotLoaded(String filename) {
        final Intent localIntent = new Intent();

        localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Puts the status into the Intent
        localIntent.putExtra(EXTRA_STATUS, this.status.name());
        localIntent.putExtra(EXTRA_FILENAME, filename);

        // Broadcasts the Intent to receivers in this app.
        broadcastManager.sendBroadcast(localIntent);
    }

    private void sendPlaylistExpanded(Playlist playlist) {
        final Intent localIntent = new Intent();

        localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

        //set the most recently set playlist getLoadedPlaylist() immediately, even before notifying others
        Audio588521_PlaylistManager.loadedPlaylist = playlist;
        // Puts the playlist id into the Intent
        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        // Broadcasts the Intent to receivers in this app.
        broadcastManager.sendBroadcast(localIntent);
    }

    private void sendPlaylistSaved(String filename) {
        final Intent localIntent = new Intent();

        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Puts the filename into the Intent
        localIntent.putExtra(EXTRA_FILENAME, filename);

        // Broadcasts the Intent to receivers in this app.
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Either argument may be null; its extra is then left out.
     */
    private void sendError(String filename, String playlistId) {
        final Intent localIntent = new Intent();

        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Puts the status into the Intent
        localIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }


        // Broadcasts the Intent to receivers in this app.
        broadcastManager.sendBroadcast(localIntent);
    }
}
