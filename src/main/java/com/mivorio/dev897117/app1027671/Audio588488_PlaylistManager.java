/*
 * Runs playlist load, expand, save and cancel requests as an IntentService, one queued intent at a
 * time on its worker thread, and reports each outcome through LocalBroadcastManager broadcasts.
 * Every step goes through setStatus, which keeps the status in a volatile field and also commits
 * it to SharedPreferences, so the static helpers readStatus, isLoading, isExpanding and isSaving
 * can query it from any ContextWrapper without the service instance. The loaded or expanded
 * playlist becomes the static currentPlaylist only inside the broadcast helpers. Cancellation
 * arrives in onStartCommand on the main thread and sets flags and loader or expander state that
 * onHandleIntent checks once the blocking work returns.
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

public class Audio588488_PlaylistManager extends IntentService {
    /**
     * Shared by every instance of the service and by static callers; written only by
     * setCurrentPlaylist, which the loaded and expanded broadcast helpers call.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread assigns loader and expandTask while onStartCommand and
     * onDestroy on the main thread read and cancel them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expandTask;
    private volatile boolean cancelled;
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the not-loaded path report
     * this value to receivers.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    /**
     * MAX_AGE_MILLISECS is 0 here, which turns off the staleness check in loadPlaylist because it
     * only applies when maxAgeMillis > 0.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.mivorio.dev897117.app1027671.Audio588488.PlaylistManager.action.LOAD", null, context, Audio588488_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
        return intent;
    }

    /**
     * Returns UNKNOWN when no status was ever saved; stored values come from saveStatus as enum
     * names, so valueOf can map them back.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev897117.app1027671.Audio588488.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            savedStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return savedStatus;
    }

    public Audio588488_PlaylistManager() {
        super("Audio588488_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any broadcast helper runs, since they all send through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev897117.app1027671.Audio588488.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is written before the filename is checked so isLoading reports true from
                // the moment work starts.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME");
                // Without the extra the maximum age defaults to 86400000 ms, one day;
                // createLoadIntent always supplies 0 instead.
                long maxAgeMillis = intent.getLongExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Checked after loadPlaylist returns because a cancel can land mid-load from
                    // the main thread; a cancel wins even when a playlist came back, so no loaded
                    // broadcast is sent.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expandTask != null && expandTask.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(playlist, filename);
                    } else {
                        // The status here is whatever loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING if the loader ended cancelled or failed.
                        broadcastPlaylistNotLoaded(status, filename);
                    }
                }
            } else if ("com.mivorio.dev897117.app1027671.Audio588488.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Reads the static once so a concurrent setCurrentPlaylist cannot swap the
                // playlist halfway through expansion.
                Playlist cp = currentPlaylist;
                if (cp != null) {
                    String currentPlaylistId = cp.id;
                    // All four array ids come from the intent and go straight to getStringArray,
                    // so the caller must supply each one.
                    int filesResId = intent.getIntExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME");
                    // An empty filename disables the save; a null filename passes this test but
                    // savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Resources resources;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, cp.id);
                        return;
                    } else if (cp != null
                            && (resources = getResources()) != null) {
                        // The expander is built from id and name only, so title, artist,
                        // description and artwork are copied over before expand runs.
                        this.expandTask = new Playlist.PlaylistExpander(cp.id, cp.name);
                        if (this.expandTask != null) {
                            String[] fileNames = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            this.expandTask.title = cp.title;
                            this.expandTask.artist = cp.artist;
                            this.expandTask.description = cp.description;
                            this.expandTask.artwork = cp.artwork;
                            playlist = this.expandTask.expand(fileNames, titles, descriptions, trackTypes).build();
                        }
                    }
                    // A cancel during expand is detected here and reported with the id taken
                    // before expansion started.
                    if ((this.expandTask != null) && this.expandTask.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else {
                        if (playlist != null) {
                            // Order matters: status becomes EXPANDED, AudioService is told, the
                            // broadcast makes the playlist current, and only then may the save
                            // move the status to SAVING and on to SAVED or ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist. It becomes current
                            // only inside broadcastPlaylistExpanded.
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                broadcastPlaylistExpanded(playlist);
                            }
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, currentPlaylistId);
                        }
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev897117.app1027671.Audio588488.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever is current at this moment; a null playlist or a missing filename
                // ends in ERROR_SAVING and an error broadcast.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME"));
            } else if ("com.mivorio.dev897117.app1027671.Audio588488.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is acted on here, on the main thread, because onHandleIntent may be blocked on an
        // earlier intent and would reach this one only after that work finished.
        if (intent != null && "com.mivorio.dev897117.app1027671.Audio588488.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expandTask != null) {
                expandTask.cancel();
            }
            stopSelf();
        }
        // The super call still queues the CANCEL intent, so it later reaches onHandleIntent, where
        // it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader field holds the save loader, so it is left running and only a
        // load is cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expandTask != null && (expandTask.isRunning() || expandTask.isPending())) {
            expandTask.cancel();
        }
        super.onDestroy();
    }

    /**
     * The action and broadcast strings start with this prefix; the extra keys use a different one.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev897117.app1027671.Audio588488.PlaylistManager.";
    }

    /**
     * Returns the current playlist, or null if none has been set
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns true if the playlist is in the process of being loaded
     *
     * @param c ContextWrapper to access preferences
     * @return true if the playlist is loading or expanding, false otherwise
     */
    static boolean isLoading(ContextWrapper c) {
        // Reads the persisted status rather than the field, and counts EXPANDING as loading too.
        PlaylistStatus status = readStatus(c);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the playlist is in the process of being expanded
     *
     * @param c ContextWrapper to access preferences
     * @return true if the playlist is expanding, false otherwise
     */
    static boolean isExpanding(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the playlist is in the process of being saved to disk
     *
     * @param c ContextWrapper to access preferences
     * @return true if the playlist is being saved or expanding, false otherwise
     */
    static boolean isSaving(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        // EXPANDING counts as saving as well, because an expand request may end in a save.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Example: now 1,000,000 and timestamp 900,000 give an age of 100,000 ms, which is fresh
     * against 86,400,000; a negative age, meaning a timestamp in the future, counts as stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // now is taken before open, so the time spent opening is not counted in the age.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                // If the loader ends cancelled or failed, nothing is read, null is returned and
                // the status stays LOADING.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long loadedPlaylistAgeMillis = now - loader.timestamp;
                    if (maxAgeMillis > 0
                            && (loadedPlaylistAgeMillis < 0 || loadedPlaylistAgeMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist before any broadcast; it becomes
                        // currentPlaylist only later, in broadcastPlaylistLoaded.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is an IOException, so it must be caught first to get
                // NOT_FOUND instead of ERROR_LOADING.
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
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Reusing the loader field means a CANCEL or onDestroy during a save acts on this save
            // loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * commit writes synchronously, so readStatus in another component sees the new value as soon
     * as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    /**
     * Only the id is broadcast; receivers get the playlist itself through getCurrentPlaylist,
     * which is set before sending.
     */
    private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev897117.app1027671.Audio588488.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        setCurrentPlaylist(expandedPlaylist);
        intent.putExtra(
                "com.mivorio.dev897117.app1027671.PlaylistManager.extra.PLAYLIST_ID",
                expandedPlaylist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(Playlist loadedPlaylist,
                                         String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev897117.app1027671.Audio588488.PlaylistManager.broadcast.PLAYLIST_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current playlist must be set before sending so a receiver that reacts at once sees
        // the new playlist.
        setCurrentPlaylist(loadedPlaylist);
        intent.putExtra(
                "com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra(
                "com.mivorio.dev897117.app1027671.PlaylistManager.extra.PLAYLIST_ID",
                loadedPlaylist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev897117.app1027671.Audio588488.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                "com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sending the status name lets receivers tell STALE from NOT_FOUND or ERROR_LOADING.
     */
    private void broadcastPlaylistNotLoaded(PlaylistStatus plStatus,
                                            String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev897117.app1027671.Audio588488.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                "com.mivorio.dev897117.app1027671.PlaylistManager.extra.STATUS",
                plStatus.name());
        intent.putExtra(
                "com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Always carries the current status name; filename and playlist id are added only when
     * non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev897117.app1027671.Audio588488.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                "com.mivorio.dev897117.app1027671.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra(
                    "com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra(
                    "com.mivorio.dev897117.app1027671.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the same preference file name and the "STATUS" key that readStatus reads.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev897117.app1027671.Audio588488.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }
}
