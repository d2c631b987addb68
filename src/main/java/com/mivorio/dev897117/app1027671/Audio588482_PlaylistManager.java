/*
 * Intent service that runs load, expand and save requests one at a time on its worker thread and
 * reports results through local broadcasts. Each step's status is held in a volatile field and
 * also written to private preferences, so other components read it through the static getStatus
 * helpers. The loaded or expanded playlist lives in a static field shared with callers, and expand
 * reads it, so expand needs a prior load or setCurrentPlaylist. Cancel requests act in
 * onStartCommand on the main thread, reaching the running loader or expander while the worker is
 * busy.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio588482_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name starts with this; getActionPrefix exposes it so receivers
     * can build matching filters.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev897117.app1027671.Audio588482.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Names of the local broadcasts sent back to listeners.
     */
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Extras use their own prefix, shared by request intents and broadcasts.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Drops the trailing dot, giving
     * "com.mivorio.dev897117.app1027671.Audio588482.PlaylistManager".
     */
    private static final String PREFERENCES_FILENAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.lastIndexOf('.'));
    /**
     * Preference key under which the status enum name is stored.
     */
    private static final String PREFERENCE_STATUS = "STATUS";

    /**
     * Set in onCreate and used for every broadcast.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request, and stays set for this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Kept in a field so cancel and onDestroy can reach the job in progress. savePlaylist also
     * replaces it with the saving loader.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Static, so it outlives a service instance. It is written after a load or an expand, or
     * through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audio588482_PlaylistManager() {
        // Name given to the worker thread.
        super("Audio588482_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs before the intent is queued, so a cancel takes effect at once instead of
        // waiting behind queued work.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }

        // The cancel intent still reaches the queue; onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // The loader field may hold the saving loader, so the SAVING check keeps a save from being
        // marked cancelled when the service is destroyed.
        if (status != PlaylistStatus.SAVING && playlistLoader != null &&
                (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        Playlist playlist;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            // 24*60*60*1000 = 86,400,000 ms, one day, is used when the extra is missing.
            // createLoadIntent passes 0, which turns the age check off.
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
            // A null or empty name ends in ERROR_LOADING, and the error broadcast carries no
            // playlist id.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            playlist = loadPlaylist(filename, maxAgeMillisecs);
            // Any cancel flag seen after the load turns the result into CANCELLED_LOADING, even if
            // a playlist was read.
            if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                    (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    final Intent audioIntent = new Intent();
                    audioIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    audioIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast so receivers calling getCurrentPlaylist see it.
                    // loadPlaylist has already set FRESH.
                    currentPlaylist = playlist;
                    audioIntent.putExtra(EXTRA_FILENAME, filename);
                    audioIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(audioIntent);
                }
                return;
            } else {
                final Intent audioIntent = new Intent();
                audioIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                audioIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Status here is STALE, NOT_FOUND or ERROR_LOADING. It is still LOADING when the
                // loader reported failure without throwing.
                audioIntent.putExtra(EXTRA_STATUS, status.name());
                audioIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(audioIntent);
                return;
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            playlist = null;
            // A local copy that shadows the static field, so a concurrent setCurrentPlaylist
            // cannot swap the playlist during this expansion.
            Playlist currentPlaylist = Audio588482_PlaylistManager.currentPlaylist;
            if (currentPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = currentPlaylist.id;
            // All four array ids must be supplied, because 0 is not a valid resource and
            // getStringArray throws for it.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this test, but savePlaylist then rejects it with
            // ERROR_SAVING.
            boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) &&
                    !"".equals(filename);
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylist.id);
                return;
            } else {
                final Resources res = getResources();
                if (currentPlaylist != null && res != null) {
                    // Stored in the field before expand runs, so a cancel can stop it midway. The
                    // defaults are copied from the current playlist.
                    playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                    if (playlistExpander != null) {
                        String[] playlistFiles = res.getStringArray(filesResId);
                        String[] playlistTitles = res.getStringArray(titlesResId);
                        String[] playlistDescriptions = res.getStringArray(descriptionsResId);
                        String[] playlistTrackTypes = res.getStringArray(trackTypesResId);

                        playlistExpander.defaultArtist = currentPlaylist.defaultArtist;
                        playlistExpander.defaultImage = currentPlaylist.defaultImage;
                        playlistExpander.defaultAlbum = currentPlaylist.defaultAlbum;
                        playlistExpander.defaultGenre = currentPlaylist.defaultGenre;
                        playlist = playlistExpander.expand(playlistFiles, playlistTitles,
                                playlistDescriptions, playlistTrackTypes).build();
                    }
                }
            }
            // A cancel during expansion reports the id captured before the work started.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // This receives the newly expanded playlist. The static field is
                // replaced with the expanded one just below.
                AudioService.onPlaylistExpanded(playlist);

                if (playlist != null) {
                    final Intent audioIntent = new Intent();
                    audioIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    audioIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    Audio588482_PlaylistManager.currentPlaylist = playlist;
                    audioIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(audioIntent);
                }
                // The save runs on this same worker thread after the expanded broadcast, moving
                // status from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }

            } else {
                // A null playlist here means the expander produced nothing, or resources were
                // unavailable.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
            return;
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves the static playlist. If none is set, savePlaylist reports ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    /**
     * Each call makes a new loader and reads the playlist only when it is fresh. It returns null
     * when the file is stale, missing, unreadable, cancelled or failed. Example: a max age of
     * 86,400,000 and a timestamp 90,000,000 ms old give STALE. A timestamp in the future (negative
     * diff) is also stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Time is taken before open, so the time spent opening does not count toward the
                // age.
                long now = System.currentTimeMillis();
                playlistLoader.open(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    long diff = now - playlistLoader.timestamp;
                    if (maxAgeMillisecs > 0 && (diff < 0 || diff > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told of the playlist on this worker thread, before
                        // onHandleIntent broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException notFound) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the load loader in the field, so onDestroy's SAVING check covers this save.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }
        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Each change is also written to the preferences file, so it can be read by any component
     * holding a ContextWrapper.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREFERENCE_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences =
                getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, blocking only the worker thread that calls
                // setStatus.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent audioIntent = new Intent();
        audioIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        audioIntent.addCategory(Intent.CATEGORY_DEFAULT);
        audioIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(audioIntent);
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent audioIntent = new Intent();
        audioIntent.setAction(BROADCAST_ERROR);
        audioIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status always goes with the error, so receivers can tell which step failed.
        // The filename and id are added only when non-null.
        audioIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            audioIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            audioIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(audioIntent);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Creates an intent that starts this service to load the given playlist
     * file. If the service is already performing a task this action will be
     * queued.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio588482_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 skips the staleness check, so a saved file of any age is accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio588482_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN if no status was ever stored. The stored value persists in the preferences
     * file, so it reflects the last status written by any run of the service. valueOf accepts it
     * because it is always written with name().
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences =
                context.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(PREFERENCE_STATUS)) {
            status = PlaylistStatus.valueOf(
                    sharedPreferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        // Reads the stored status, not the volatile field, so it works from any component without
        // a service instance.
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // True while a load or an expand is under way.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // True while a save or an expand is under way.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

}
