/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: LOAD reads a
 * playlist file, EXPAND builds a fuller playlist from string-array resources, and SAVE writes the
 * current playlist to a file. Results go out as LocalBroadcastManager broadcasts built from the
 * action and extra constants, and the playlist itself sits in a static field that
 * getCurrentPlaylist exposes. Each status change is written both to a volatile field and to
 * private SharedPreferences, so the static helpers can read progress from any context. A CANCEL
 * intent is caught in onStartCommand on the main thread, where it flags and stops the running
 * loader or expander before the worker checks them.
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
 * Background service that loads, expands and saves playlists and broadcasts the results
 */
public class Audio588542_PlaylistManager extends IntentService {
    private static final String PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev897117.app1027671.Audio588542.PlaylistManager.";
    private static final String ACTION_PLAYLIST = PLAYLIST_MANAGER_PREFIX + "action.";
    private static final String ACTION_PLAYLIST_BROADCAST = PLAYLIST_MANAGER_PREFIX + "broadcast.";
    /**
     * The extra keys use their own prefix, which lacks the "Audio588542." segment of the action
     * prefix, so senders and receivers must use these exact constants.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.";

    private static final String ACTION_LOAD_PLAYLIST = ACTION_PLAYLIST + "LOAD";
    private static final String ACTION_SAVE_PLAYLIST = ACTION_PLAYLIST + "SAVE";
    private static final String ACTION_EXPAND_PLAYLIST = ACTION_PLAYLIST + "EXPAND";
    private static final String ACTION_CANCEL_LOAD_PLAYLIST = ACTION_PLAYLIST + "CANCEL";
    private static final String ACTION_PLAYLIST_LOADED = ACTION_PLAYLIST_BROADCAST + "PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PLAYLIST_BROADCAST + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PLAYLIST_BROADCAST + "PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PLAYLIST_BROADCAST + "PLAYLIST_SAVED";
    private static final String ACTION_ERROR_LOADING_PLAYLIST = ACTION_PLAYLIST_BROADCAST + "ERROR";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME= EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS= EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING= EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS= EXTRA_PREFIX + "STATUS";

    /**
     * Preferences file and key under which setStatus persists the status name; getStatus reads the
     * same pair back.
     */
    private static final String PREFS_PLAYLIST = "com.mivorio.dev897117.app1027671.Audio588542.PlaylistManager";
    private static final String PREFERENCE_STATUS = "STATUS";

    /**
     * Static, so the playlist outlives a single service instance and is shared with callers
     * through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist m_playlist;

    /**
     * In-memory copy of the last status, used to fill the STATUS extra of broadcasts; written on
     * the worker thread and read in onDestroy, hence volatile.
     */
    private volatile PlaylistStatus m_status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager m_broadcaster;
    /**
     * Replaced on each load and each save, so it refers to whichever of those ran last;
     * onStartCommand and onDestroy reach it from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a CANCEL intent, and nothing shown resets it, so it stays true for the rest of
     * this service instance.
     */
    private volatile boolean cancelled;

    public Audio588542_PlaylistManager() {
        super("Audio588542_PlaylistManager");
    }

    public static String getActionPrefix() {
        return PLAYLIST_MANAGER_PREFIX;
    }

    /**
     * Returns the current playlist being managed by the service
     * @return the current playlist
     */
    static Playlist getCurrentPlaylist() {
        return m_playlist;
    }

    /**
     * Returns whether the stored status says the playlist is being expanded
     * @param context calling context
     * @return true if the current playlist is being expanded, false otherwise.
     * @see com.mivorio.dev897117.app1027671.Audio588542_PlaylistManager#isSavingOrExpanding
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if either expanding or saving the playlist
     * @param context calling context
     * @return true if the stored status is saving or expanding, false otherwise
     * @see com.mivorio.dev897117.app1027671.Audio588542_PlaylistManager#isExpanding
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading as well, so this is true for either stage of getting a playlist
     * ready.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Creates an Intent to load a playlist and sets required properties
     * @param context the calling context
     * @param filename name of the file containing the playlist
     * @return the load intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio588542_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 switches off the staleness check in loadPlaylist, so a file loaded
        // through this intent is accepted however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Replaces the shared playlist directly, without any status change or broadcast.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        m_playlist = playlist;
    }

    /**
     * Returns the last status stored by the service
     * @param context
     * @return the stored status, or UNKNOWN if none was stored
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_PLAYLIST, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFERENCE_STATUS)) {
            // Only a stored name is parsed; valueOf throws if the stored string matches no
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(prefs.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        m_broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader wraps the playlist being written, so it is left running; only a
        // load in progress is marked cancelled.
        if (m_status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // The expander is cancelled whatever the status.
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The 24-hour default applies only when the extra is absent; createLoadIntent
                // always sets it to 0.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAge);
                // The cancel flags are checked after loading, so a cancelled load reports
                // CANCELLED_LOADING even if a playlist was read.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null
                        && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        Intent response = new Intent();
                        response.setAction(ACTION_PLAYLIST_LOADED);
                        response.addCategory(Intent.CATEGORY_DEFAULT);

                        // The shared playlist is set before the broadcast goes out, so a receiver
                        // that calls getCurrentPlaylist gets the new playlist.
                        m_playlist = playlist;

                        response.putExtra(EXTRA_FILENAME, filename);
                        response.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        m_broadcaster.sendBroadcast(response);
                    }

                    return;
                } else {
                    // error loading the playlist
                    Intent response = new Intent();
                    response.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    response.addCategory(Intent.CATEGORY_DEFAULT);
                    // STATUS tells why nothing was returned: STALE, NOT_FOUND or ERROR_LOADING as
                    // set in loadPlaylist, or LOADING if the loader ended cancelled or failed
                    // without throwing.
                    response.putExtra(EXTRA_STATUS, m_status.name());
                    response.putExtra(EXTRA_FILENAME, filename);
                    m_broadcaster.sendBroadcast(response);
                }

            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // get the current playlist
                Playlist currentPlaylist = m_playlist;
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is kept so error broadcasts further down can name the playlist.
                String playlistId = currentPlaylist.id;

                // Each id falls back to 0 when absent, and getStringArray throws for an id it
                // cannot find, so all four must name string-array resources.
                int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test; savePlaylist then rejects it and broadcasts
                // ERROR_SAVING.
                boolean save = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else if (currentPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                        if (expander != null) {
                            // The four arrays go to expand in this order: files, titles,
                            // descriptions, types.
                            String[] files = resources.getStringArray(fileResId);
                            String[] titles = resources.getStringArray(titleResId);
                            String[] descriptions = resources.getStringArray(descriptionResId);
                            String[] types = resources.getStringArray(typeResId);
                            expander.description = currentPlaylist.description;
                            expander.imageUrl = currentPlaylist.imageUrl;
                            expander.author = currentPlaylist.author;
                            expander.link = currentPlaylist.link;
                            expandedPlaylist = expander.expand(files, titles, descriptions, types).build();
                        }
                    }
                }

                // A cancel from onStartCommand during expand wins over a built result.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The audio service is told before the broadcast and before the shared
                    // playlist is replaced.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    // notify that the playlist is expanded
                    if (expandedPlaylist != null) {
                        Intent response = new Intent();
                        response.setAction(ACTION_PLAYLIST_EXPANDED);
                        response.addCategory(Intent.CATEGORY_DEFAULT);

                        // set the current playlist to the new expanded one
                        m_playlist = expandedPlaylist;
                        response.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        m_broadcaster.sendBroadcast(response);
                    }

                    // save if requested
                    if (save)
                        savePlaylist(expandedPlaylist, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // savePlaylist sets SAVING again on success, or ERROR_SAVING if m_playlist is null
                // or the filename is missing.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(m_playlist, intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL_LOAD_PLAYLIST.equals(action)) {
                // playlist is cancelled in flags set in onStartCommand
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        // The new loader is stored in the field so onStartCommand and onDestroy can cancel it
        // while open or readPlaylist runs.
        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return null;

        try {
            // Time is taken before open, so the age is measured from when loading began.
            long now = System.currentTimeMillis();
            loader.open(this, filename);
            if (!loader.isCancelled() && !loader.isFailed()) {
                // is the playlist too old?
                long fileAge = now - loader.timestamp;
                // Example: with maxAge 86,400,000 (24 h) and a timestamp 25 h old, fileAge is
                // 90,000,000, which is over the limit, so STALE is set and null returned; a
                // timestamp in the future gives a negative age and is stale too.
                if (maxAgeMillis > 0) {
                    if (fileAge < 0 || fileAge > maxAgeMillis) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                }
                // FRESH is set once readPlaylist returns, whether or not it returned a playlist.
                playlist = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                // notify the audio service of the loaded playlist
                AudioService.onPlaylistLoaded(playlist);
            }

        } catch (FileNotFoundException e) {
            // A missing file is reported apart from other read errors so receivers can tell
            // NOT_FOUND from ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // check if the loading is cancelled
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread before the intent is queued, so cancellation reaches a
            // load or expand already running on the worker thread.
            if (ACTION_CANCEL_LOAD_PLAYLIST.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) {
                    expander.cancel();
                }

                // The CANCEL intent is still passed to super below and queued; onHandleIntent does
                // nothing with it.
                stopSelf();
            }

        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Saves the given playlist to disk
     *
     * @param playlist
     * @param filename name of the playlist file
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;

        // A null playlist, null filename or empty filename skips the save and falls through to the
        // error path.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // wrap the playlist in a loader, which writes it out
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null)
                return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                saved = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Any failure, whether bad input or an IOException, ends as ERROR_SAVING plus an error
        // broadcast carrying the filename.
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_PLAYLIST, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes before returning, so a getStatus call made right after sees the
                // new value.
                editor.commit();
            }
        }
    }

    /**
     * Each change updates both copies so broadcasts and cross-context readers agree.
     */
    private void setStatus(PlaylistStatus status) {
        m_status = status;
        putStatus(PREFERENCE_STATUS, m_status);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent response = new Intent();
        response.setAction(ACTION_ERROR_LOADING_PLAYLIST);
        response.addCategory(Intent.CATEGORY_DEFAULT);
        // STATUS is always sent; filename and playlist id only when known, so receivers must cope
        // with either being absent.
        response.putExtra(EXTRA_STATUS, m_status.name());
        if (filename != null) {
            response.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            response.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        m_broadcaster.sendBroadcast(response);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent response = new Intent();
        response.setAction(Audio588542_PlaylistManager.ACTION_PLAYLIST_SAVED);
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra(Audio588542_PlaylistManager.EXTRA_FILENAME, filename);
        m_broadcaster.sendBroadcast(response);
    }
}
