/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread.
 * Each step writes a PlaylistStatus both to a volatile field and to private SharedPreferences, so
 * readStatus and the isX helpers work from any component. Each outcome is announced by local
 * broadcast. A successful load or expand makes the result the static currentPlaylist, which later
 * SAVE and EXPAND requests read. CANCEL is handled in onStartCommand on the calling thread, so it
 * can flag a load or expand that is already running.
 */
package com.mivorio.dev897117.app1027671;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio588485_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives any one service instance; written only by broadcastLoaded and
     * broadcastExpanded (through setCurrentPlaylist) or by outside callers.
     */
    private static Playlist currentPlaylist;

    /**
     * Sets max age 0, which turns off the staleness check in load, so a saved file of any age is
     * accepted; without the extra, the default is one day.
     */
    static Intent createLoadIntent(Context context, String strFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
            Audio588485_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, strFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audio588485_PlaylistManager() {
        super("Audio588485_PlaylistManager");
    }

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * setStatus keeps it in step with the stored preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never reset here, so every later intent this instance
     * handles also sees itself as cancelled.
     */
    private volatile boolean cancelled = false;
    /**
     * Kept in a field so onStartCommand and onDestroy can cancel the loader from the main thread;
     * save also replaces it with its own loader.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Assigned in onCreate; every broadcast method depends on that having run first.
     */
    private LocalBroadcastManager broadcastManager;

    public static final String ACTION_LOAD =
        "com.mivorio.dev897117.app1027671.Audio588485.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE =
        "com.mivorio.dev897117.app1027671.Audio588485.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL =
        "com.mivorio.dev897117.app1027671.Audio588485.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND =
        "com.mivorio.dev897117.app1027671.Audio588485.PlaylistManager.action.EXPAND";

    public static final String BROADCAST_ERROR =
        "com.mivorio.dev897117.app1027671.Audio588485.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED =
        "com.mivorio.dev897117.app1027671.Audio588485.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
        "com.mivorio.dev897117.app1027671.Audio588485.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED =
        "com.mivorio.dev897117.app1027671.Audio588485.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
        "com.mivorio.dev897117.app1027671.Audio588485.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String EXTRA_FILENAME =
        "com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
        "com.mivorio.dev897117.app1027671.PlaylistManager.extra.MAX_AGE_MILLISECS";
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
    private static final String EXTRA_STATUS =
        "com.mivorio.dev897117.app1027671.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
        "com.mivorio.dev897117.app1027671.PlaylistManager.extra.PLAYLIST_ID";

    public static String getPrefix() {
        return "com.mivorio.dev897117.app1027671.Audio588485.PlaylistManager.";
    }

    /**
     * The prefix without its trailing dot, used as the preferences file name.
     */
    private static final String SHARED_PREFS_NAME = getPrefix()
        .substring(0, getPrefix().length() - 1);

    private static final String PREF_STATUS = "STATUS";

    /**
     * Also true while EXPANDING, since an expand may end in a save.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Also true while EXPANDING, so callers see an expand as a load in progress.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the stored status rather than the field, so it works without a service instance. It
     * returns UNKNOWN when no status was ever stored, and Enum.valueOf throws if the stored string
     * is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME,
            MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            String strStatus = prefs.getString(PREF_STATUS,
                PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(strStatus);
        }

        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so CANCEL takes effect
     * at once instead of waiting behind the running request. The intent is still passed to super,
     * which queues it, and onHandleIntent then ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            // cancel loading
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            // cancel expanding
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String strFilename
                    = intent.getStringExtra(EXTRA_FILENAME);
                // A load intent without this extra gets a one-day limit (86,400,000 ms).
                final long maxAge
                    = intent
                    .getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty name sets ERROR_LOADING without touching the loader.
                if (strFilename != null && !"".equals(strFilename)) {
                    Playlist playlist = load(strFilename, maxAge);
                    // Cancellation is tested before the result, so a load that finished but was
                    // cancelled still reports CANCELLED_LOADING and is not made current.
                    if (cancelled || (playlistLoader != null
                        && playlistLoader.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(strFilename, null);
                    } else if (playlist != null) {
                        // broadcast playlist loaded
                        broadcastLoaded(strFilename, playlist);
                    } else {
                        // broadcast error
                        broadcastNotLoaded(strFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(strFilename, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String strFilename
                    = intent.getStringExtra(EXTRA_FILENAME);
                // With no current playlist or no file name, save reports ERROR_SAVING.
                save(currentPlaylist, strFilename);
            } else if (ACTION_CANCEL.equals(action)) {
                // nothing to do here.
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Captured once, so a currentPlaylist change during the expand does not affect
                // this run.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
                        0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
                        0);
                    final int descsResId = intent
                        .getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent
                        .getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String strFilename = intent
                        .getStringExtra(EXTRA_FILENAME);
                    // A null name passes this test; if the flag is set, save then rejects the name
                    // and broadcasts ERROR_SAVING after the expand succeeds.
                    final boolean saveAfterExpanding = !"".equals(strFilename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expanded = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the playlist's id and title and gets its
                            // author, publisher, link and email copied over. It is then expanded
                            // from four string arrays read from the given resource ids, and build
                            // produces a new playlist.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (playlistExpander != null) {
                                final String files[]
                                    = resources.getStringArray(filesResId);
                                final String titles[]
                                    = resources.getStringArray(titlesResId);
                                final String descriptions[]
                                    = resources.getStringArray(descsResId);
                                final String types[]
                                    = resources.getStringArray(typesResId);
                                playlistExpander.author = playlist.author;
                                playlistExpander.publisher = playlist.publisher;
                                playlistExpander.link = playlist.link;
                                playlistExpander
                                    .email = playlist.email;
                                Playlist.PlaylistExpander expander = playlistExpander.expand(files, titles, descriptions, types);
                                expanded = expander.build();
                            }
                        }
                    }
                    // Checked before the result, as in load, so a cancelled expand never becomes
                    // current.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        // Order matters here: status EXPANDED, then AudioService, then the
                        // broadcast, which sets currentPlaylist. The optional save then moves the
                        // status on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService, the broadcast and currentPlaylist all get the expanded
                        // playlist.
                        AudioService.onPlaylistExpanded(expanded);
                        broadcastExpanded(expanded);
                        if (saveAfterExpanding) {
                            save(expanded, strFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
        }
    }

    /**
     * The time is taken before open, which sets the loader's timestamp. For example, with maxAge
     * 86,400,000 and a file saved two days earlier, elapsed is 172,800,000, so the status is STALE
     * and null is returned. A timestamp later than now gives a negative elapsed, which is stale
     * too.
     */
    private Playlist load(String strFilename, long maxAge) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                long now = System.currentTimeMillis();
                playlistLoader.open(this, strFilename);
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    // a positive maxAge rejects playlists saved too long ago
                    long elapsed = now - playlistLoader.timestamp;
                    if (maxAge > 0 && (elapsed < 0 || elapsed > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // AudioService is told before onHandleIntent broadcasts and sets
                        // currentPlaylist.
                        playlist = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    @Override
    public void onDestroy() {
        // While saving, playlistLoader is the saving loader, so it is left alone here; otherwise a
        // pending or running loader is cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Success stores SAVED, broadcasts, and returns early. A missing playlist, a null or empty
     * name, or an IOException all fall through to ERROR_SAVING and an error broadcast with the
     * file name.
     */
    private void save(Playlist playlist, String strFilename) {
        if (playlist != null && strFilename != null
            && !"".equals(strFilename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, strFilename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(strFilename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(strFilename, null);
    }

    /**
     * Updates the field and the preference together, so broadcasts that read status.name() match
     * what readStatus returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREF_STATUS, status);
    }

    private void putStatus(String strName, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME,
            MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(strName, status.name());
                // commit writes synchronously, so the status is stored before setStatus returns
                // and any broadcast that follows is sent.
                editor.commit();
            }
        }
    }

    private void broadcastLoaded(String strFilename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is set before sending, so receivers calling getCurrentPlaylist see
            // the new playlist.
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, strFilename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastNotLoaded(String strFilename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status load stored, so receivers can tell STALE, NOT_FOUND and ERROR_LOADING
        // apart.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, strFilename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String strFilename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, strFilename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Load and save errors pass the file name; expand errors pass the playlist id, or nothing when
     * there was no current playlist.
     */
    private void broadcastError(String strFilename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (strFilename != null) {
            intent.putExtra(EXTRA_FILENAME, strFilename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // As in broadcastLoaded, the expanded playlist becomes current before receivers hear
            // of it.
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

}
