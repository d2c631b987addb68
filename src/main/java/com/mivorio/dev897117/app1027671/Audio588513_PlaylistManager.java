/*
 * Runs playlist loading, expanding and saving one request at a time on an IntentService worker
 * thread, and reports each outcome as a local broadcast. Each step writes a PlaylistStatus both to
 * a field and to SharedPreferences, so other components can poll it through the static readStatus,
 * isLoading, isExpanding and isSaving helpers. A loaded or expanded playlist becomes the static
 * currentPlaylist, which later EXPAND and SAVE requests work on, so a LOAD or a setCurrentPlaylist
 * call must come first. CANCEL is acted on in onStartCommand on the main thread, where it sets
 * flags that the worker thread checks after each step.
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

public class Audio588513_PlaylistManager extends IntentService {
    /**
     * Loader and expander are replaced per request and also read from onStartCommand and onDestroy
     * on the main thread, hence volatile; cancellation reaches only the most recently created one.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the last value given to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast read it, so it must be set before they are called.
     */
    private volatile PlaylistStatus status;
    /**
     * Set only by a CANCEL intent and cleared nowhere in this class, so later LOAD and EXPAND
     * requests in the same service instance also report cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives this service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist; EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Assigned in onCreate, which runs before any onHandleIntent, so every broadcast helper can
     * rely on it.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio588513_PlaylistManager() {
        super("Audio588513_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds a LOAD intent for this service carrying the filename and a max age of 0, which turns
     * off the age check in loadPlaylist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.mivorio.dev897117.app1027671.Audio588513.PlaylistManager.action.LOAD", null, context, Audio588513_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns the last status stored by writeStatus, or UNKNOWN when none is stored;
     * PlaylistStatus.valueOf throws IllegalArgumentException if the stored string is not a
     * constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences("com.mivorio.dev897117.app1027671.Audio588513.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Returns the playlist read from filename, or null with status STALE, NOT_FOUND or
     * ERROR_LOADING; if the loader ends cancelled or failed after open, it returns null and leaves
     * the status untouched.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before open, so the age is measured from the start of the
                // request.
                long time = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Example: maxAgeMillis 86400000 and a file stamped 90000000 ms before now
                    // give age 90000000, which exceeds the limit, so the result is STALE and null.
                    long age = time - loader.timestamp;
                    // a positive maximum age rejects playlists saved too long ago (or in the future)
                    if (maxAgeMillis > 0) {
                        if (age < 0 || age > maxAgeMillis) {
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    }
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told here, before onHandleIntent checks for cancellation, so
                    // it can receive a playlist whose load is then reported as cancelled.
                    AudioService.onPlaylistLoaded(playlist);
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

    /**
     * Every status change goes through here, which keeps the field and the stored copy equal.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus("STATUS", status);
    }

    private void writeStatus(String key, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev897117.app1027671.Audio588513.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit, unlike apply, finishes the write before returning, so a readStatus that
                // runs right after sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so a caller that checks either
     * one sees an expansion in progress.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Action and broadcast names start with this prefix; the extra keys use a different prefix
     * without Audio588513, so they cannot be built from it.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev897117.app1027671.Audio588513.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, the loader is left alone so that destroying the service does
        // not cancel a write; any other pending or running load or expansion is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action;
        if (intent != null) {
            action = intent.getAction();
            if ("com.mivorio.dev897117.app1027671.Audio588513.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME");
                // The one-day default (86400000 ms) applies only when the extra is missing;
                // createLoadIntent always sends 0.
                long maxAgeMillis = intent.getLongExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A missing or empty filename fails at once; a null name is left out of the error
                // broadcast, while an empty one is sent as an empty extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Any cancellation signal wins over the load result, including one on an
                    // expander left over from an earlier EXPAND request in this instance.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent newIntent = new Intent();
                                newIntent.setAction("com.mivorio.dev897117.app1027671.Audio588513.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced before the broadcast goes out, so
                                // receivers that call getCurrentPlaylist see the new playlist.
                                currentPlaylist = playlist;
                                newIntent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME", filename);
                                newIntent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(newIntent);
                            }
                        } else {
                            // Reached for STALE, NOT_FOUND or ERROR_LOADING, and for a loader that
                            // failed without an exception, in which case STATUS still carries
                            // LOADING.
                            Intent newIntent = new Intent();
                            newIntent.setAction("com.mivorio.dev897117.app1027671.Audio588513.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            newIntent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.STATUS", status.name());
                            newIntent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(newIntent);
                        }
                    }
                }
            } else if ("com.mivorio.dev897117.app1027671.Audio588513.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on whatever LOAD or setCurrentPlaylist last left in currentPlaylist.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Kept aside so that the error broadcasts sent after expansion still name the
                // original playlist.
                String playlistId = playlist.id;
                Playlist newPlaylist = null;
                // Each id names a string array resource; the arrays go to expand in the order
                // files, titles, descriptions, track types.
                int filesResId = intent.getIntExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descsResId = intent.getIntExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int typesResId = intent.getIntExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME");
                // An empty filename turns saving off; a null one leaves the extra in force, and
                // savePlaylist then rejects it with ERROR_SAVING.
                boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                // Checked before any work, so a CANCEL that arrived earlier stops this request
                // with CANCELLED_EXPANDING.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descsResId);
                            String[] trackTypes = res.getStringArray(typesResId);
                            Playlist.PlaylistExpander activeExpander = expander;
                            // carry the playlist's own attributes over to the expanded playlist
                            activeExpander.album = playlist.album;
                            activeExpander.artwork = playlist.artwork;
                            activeExpander.artist = playlist.artist;
                            activeExpander.genre = playlist.genre;
                            newPlaylist = activeExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // The expander may have been cancelled from onStartCommand while expand ran; if
                // so, that outcome is reported instead of the built playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (newPlaylist != null) {
                    // The order is: status EXPANDED, AudioService notified, currentPlaylist
                    // replaced and PLAYLIST_EXPANDED sent, then the optional save, which moves the
                    // status on to SAVING and then to SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(newPlaylist);
                    if (newPlaylist != null) {
                        Intent newIntent = new Intent();
                        newIntent.setAction("com.mivorio.dev897117.app1027671.Audio588513.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newPlaylist;
                        newIntent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                        broadcastManager.sendBroadcast(newIntent);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    // Reached when getResources returned null or build returned null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.mivorio.dev897117.app1027671.Audio588513.PlaylistManager.action.SAVE".equals(action)) {
                // The status is SAVING before savePlaylist runs, so isSaving and onDestroy see it
                // even when savePlaylist rejects its input at once.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME"));
            } else if ("com.mivorio.dev897117.app1027671.Audio588513.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if ("com.mivorio.dev897117.app1027671.Audio588513.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                // Runs on the main thread as soon as the intent arrives, not after queued work, so
                // it can interrupt the request the worker is handling; the CANCEL intent still
                // goes to super.onStartCommand, and onHandleIntent ignores it if it gets there.
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // stopSelf ends the service, and its onDestroy cancels whatever is still pending
                // or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Saves only when the playlist is non-null and the filename non-empty; a rejection or an
     * IOException ends in ERROR_SAVING and an error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a later CANCEL or onDestroy targets this save loader,
            // though onDestroy skips it while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastSaved(String filename) {
        Intent newIntent = new Intent();
        newIntent.setAction("com.mivorio.dev897117.app1027671.Audio588513.PlaylistManager.broadcast.PLAYLIST_SAVED");
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(newIntent);
    }

    /**
     * STATUS carries the status field at call time, so callers set the failure status first;
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent newIntent = new Intent();
        newIntent.setAction("com.mivorio.dev897117.app1027671.Audio588513.PlaylistManager.broadcast.ERROR");
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            newIntent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            newIntent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(newIntent);
    }
}
