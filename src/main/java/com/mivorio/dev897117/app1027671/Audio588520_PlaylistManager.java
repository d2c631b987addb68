/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each result to the rest of the app through local broadcasts. Each step writes a
 * PlaylistStatus both to a field and to shared preferences, so other components can check progress
 * through the static readStatus-based helpers without binding to the service. The static
 * currentPlaylist is shared state: a successful load or expand replaces it just before the
 * broadcast goes out, and SAVE writes whatever it holds. CANCEL is handled in onStartCommand on
 * the main thread, so it can reach a loader or expander that is still running on the worker
 * thread.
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
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio588520_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives each service instance; only the load and expand broadcasts and
     * setCurrentPlaylist replace it.
     */
    private static Playlist currentPlaylist = null;

    public static String getActionPrefix() {
        return "com.mivorio.dev897117.app1027671.Audio588520.PlaylistManager.";
    }

    /**
     * All action and broadcast names share the prefix, and onHandleIntent matches these actions
     * with equals.
     */
    private static final String LOAD_ACTION = getActionPrefix() + "action.LOAD";
    private static final String CANCEL_ACTION = getActionPrefix() + "action.CANCEL";
    private static final String SAVE_ACTION = getActionPrefix() + "action.SAVE";
    private static final String EXPAND_ACTION = getActionPrefix() + "action.EXPAND";
    private static final String STATUS_KEY = "STATUS";
    private static final String PREFS_NAME = "com.mivorio.dev897117.app1027671.Audio588520.PlaylistManager";
    // One day.
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    private static final String EXTRA_FILENAME = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel work in progress.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;

    /**
     * Only ever set to true, so once a cancel arrives every later load or expand handled by this
     * instance reports as cancelled.
     */
    private volatile boolean cancelled = false;
    private LocalBroadcastManager broadcastManager;

    /**
     * In-memory copy of the last status, which the not-loaded and error broadcasts send in
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private static final String PLAYLIST_LOADED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_ERROR_BROADCAST = getActionPrefix() + "broadcast.ERROR";
    private static final String PLAYLIST_EXPANDED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    public Audio588520_PlaylistManager() {
        super("Audio588520_PlaylistManager");
    }

    /**
     * The field and the stored preference are updated together, so broadcasts and static readers
     * see the same value.
     */
    private void setStatus(PlaylistStatus statusArg){
        status = statusArg;
        writeStatus(STATUS_KEY, statusArg);
    }

    static Intent createLoadIntent(Context context, String filename){
        Intent intent = new Intent(LOAD_ACTION, null, context, Audio588520_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist; intents without this extra fall
        // back to the one-day default.
        intent.putExtra(EXTRA_MAX_AGE, (long) 0);
        return intent;
    }

    /**
     * Returns the playlist only when open succeeds and the file is fresh enough; it returns null
     * for a stale file (STALE), a missing file (NOT_FOUND), an IO error (ERROR_LOADING), or a
     * failed or cancelled open. In that last case the status is left unchanged. Example: with a
     * max age of 86,400,000, now = 100,000,000 and timestamp = 20,000,000, the age is 80,000,000,
     * so the file is read and the status becomes FRESH.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs){
        Playlist playlist = null;
        // Stored in the field so a CANCEL handled in onStartCommand can mark this loader cancelled
        // while it is open.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.timestamp;
                    // A negative age means the timestamp is in the future, and it counts as stale
                    // too, but only when a positive max age is set.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)){
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before broadcastPlaylistLoaded replaces
                        // currentPlaylist.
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

    /**
     * Falls back to UNKNOWN when the key has never been written; writeStatus always stores a
     * constant name, so valueOf can parse it back.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper){
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS_KEY)){
            status = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void writeStatus(String key, PlaylistStatus value){
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null){
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null){
                editor.putString(key, value.name());
                // commit writes synchronously, so the stored status is current before the caller
                // sends its broadcast.
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These checks read the stored status rather than the instance field, so any component with a
     * Context can call them, even when no service instance exists.
     */
    static boolean isExpanding(ContextWrapper contextWrapper){
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone, so stopping the service does not mark an
        // in-progress save as cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())){
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
            if (LOAD_ACTION.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE_MILLISECS);
                // A null filename gives an error broadcast with no filename extra; an empty one is
                // sent back as an empty extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, (String) null);
                } else {
                    Playlist loaded = loadPlaylist(filename, maxAgeMillisecs);
                    // Checked after the load returns, because a CANCEL may have arrived while
                    // loadPlaylist was running; a cancelled expander from an earlier request also
                    // counts.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())){
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, (String) null);
                    } else if (loaded != null){
                        broadcastPlaylistLoaded(filename, loaded);
                    } else {
                        // The status sent here is the one loadPlaylist left behind; if open failed
                        // without an exception, it is still LOADING.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
            } else if (EXPAND_ACTION.equals(action)){
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;
                Playlist newPlaylist = null;
                // A local snapshot, so a setCurrentPlaylist call during the expansion does not
                // change the playlist being expanded.
                Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist != null) {
                    playlistId = oldPlaylist.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, (String) null);
                    return;
                }
                // All four resource IDs must be supplied: the default of 0 is not a valid
                // resource, and getStringArray throws for it.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs a non-empty filename; a null filename still passes this check and
                // is then rejected in savePlaylist with ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled){
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String) null, oldPlaylist.id);
                    return;
                } else if (oldPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null){
                        expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // Only the tracks come from the resource arrays; id, name and the
                            // other metadata are copied from the old playlist.
                            expander.description = oldPlaylist.description;
                            expander.imageUrl = oldPlaylist.imageUrl;
                            expander.author = oldPlaylist.author;
                            expander.link = oldPlaylist.link;
                            newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Cancellation takes priority over a built playlist, so a cancelled expansion is
                // never published.
                if ((expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String) null, playlistId);
                } else if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist, before broadcastPlaylistExpanded
                    // replaces currentPlaylist.
                    AudioService.onPlaylistExpanded(newPlaylist);
                    broadcastPlaylistExpanded(newPlaylist);
                    if (saveAfterExpanding) {
                        // Runs after the expanded broadcast, so the status moves from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, playlistId);
                }
            } else if (SAVE_ACTION.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the static playlist holds at this moment; if it is null,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (CANCEL_ACTION.equals(action)) {
                // This action is handled in onStartCommand();

            }
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist){
        if (playlist != null) {
            Intent playlistExpanded = new Intent();
            playlistExpanded.setAction(PLAYLIST_EXPANDED_BROADCAST);
            playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending, so a receiver that calls getCurrentPlaylist gets the expanded
            // playlist.
            currentPlaylist = playlist;
            playlistExpanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(playlistExpanded);
        }
    }

    /**
     * Replaces the loader field with one that wraps the playlist, and ends every call with either
     * a saved or an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename){
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, (String) null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, (String) null);
                }
            }
        }
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist){
        if (playlist != null) {
            Intent playlistLoadedIntent = new Intent();
            playlistLoadedIntent.setAction(PLAYLIST_LOADED_BROADCAST);
            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending, so receivers reading getCurrentPlaylist see the playlist named
            // in the broadcast.
            currentPlaylist = playlist;
            playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
            playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(playlistLoadedIntent);
        }
    }

    /**
     * The status extra tells receivers which step failed; the filename and playlist id extras are
     * added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId){
        Intent errorIntent = new Intent();
        errorIntent.setAction(PLAYLIST_ERROR_BROADCAST);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null){
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null){
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    private void broadcastPlaylistSaved(String filename){
        Intent playlistSavedIntent = new Intent();
        playlistSavedIntent.setAction(PLAYLIST_SAVED_BROADCAST);
        playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(playlistSavedIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null){
            String action = intent.getAction();
            if (CANCEL_ACTION.equals(action)){
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null){
                    expander.cancel();
                }
                // Stops the service, which makes onDestroy cancel any loader or expander that is
                // still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
