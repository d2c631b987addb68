/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * recording each stage as a PlaylistStatus both in a field and in private SharedPreferences so
 * static helpers can query it from any context. A LOAD reads the named file through a
 * PlaylistLoader and, if it is fresh enough, publishes it in the static loadedPlaylist. EXPAND and
 * SAVE then work on that static playlist, so they end in an error status unless a load or expand
 * has succeeded first. Each outcome is reported through LocalBroadcastManager broadcasts carrying
 * the filename, the playlist id or the status name. CANCEL intents skip the queue in
 * onStartCommand, which sets the cancelled flag and stops the loader and expander from the main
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio588545_PlaylistManager extends IntentService {

    /**
     * Loader and expander are replaced by each load, save or expand on the worker thread and read
     * from the main thread in onStartCommand and onDestroy, which is why they are volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never reset within this instance, so later LOAD and EXPAND
     * requests handled by it are given up.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status set; broadcasts read this field, while other components
     * read the persisted copy through readStatus.
     */
    private volatile PlaylistStatus status;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static so it outlives each service instance: an IntentService stops itself when its queue
     * empties, yet a later EXPAND or SAVE still needs the playlist that an earlier request
     * published.
     */
    private static Playlist loadedPlaylist;

    public Audio588545_PlaylistManager() {
        super("Audio588545_PlaylistManager");

        // Only the field is set here; the stored status keeps whatever the last request wrote.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * @return a {@code PlaylistManager.action.LOAD} intent to load the playlist
     *         file with the given name.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent("com.mivorio.dev897117.app1027671.Audio588545.PlaylistManager.action.LOAD", null, context,
                Audio588545_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so this intent loads the
        // file however old it is; without the extra, onHandleIntent would use a one-day default.
        intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    /**
     * Opens the file, then reads it only when its timestamp is within maxAge milliseconds of the
     * moment before opening, setting FRESH or STALE; returns null on staleness, cancellation,
     * loader failure or an exception. For example, with maxAge 86400000 and a timestamp 90000000
     * ms before opening, diff exceeds maxAge, so the status becomes STALE and nothing is read.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist returned = null;

        // Kept in the field rather than a local so that a CANCEL arriving on the main thread can
        // mark this loader cancelled while open or readPlaylist runs.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                final long before = System.currentTimeMillis();
                loader.open(this, filename);

                // If the loader ends cancelled or failed without throwing, no status is set here;
                // onHandleIntent checks the loader for cancellation itself.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Check age only if max age was specified.

                    final long diff = before - loader.timestamp;
                    // A negative diff means the file's timestamp is later than the current time,
                    // and that also counts as stale.
                    final boolean stale = diff < 0 || diff > maxAge;

                    if (maxAge <= 0 || !stale) {
                        returned = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told here, before onHandleIntent decides whether a
                        // cancellation overrides the result.
                        AudioService.onPlaylistLoaded(returned);
                    } else {
                        // Stale.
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

        return returned;
    }

    /**
     * Every status change goes through here so that the field and the persisted copy stay equal.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        // The same preferences file name and STATUS key are used in readStatus; both places must
        // change together.
        final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev897117.app1027671.Audio588545.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                // commit blocks the worker thread until the value is written to storage.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored name that matches no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus returned = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev897117.app1027671.Audio588545.PlaylistManager",
                Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            returned = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }

        return returned;
    }

    /**
     * This is the common prefix of the action strings, e.g. appending action.LOAD gives the LOAD
     * action and broadcast.ERROR gives the error broadcast.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev897117.app1027671.Audio588545.PlaylistManager.";
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * These checks read the persisted status, so they reflect the last stage any instance
     * recorded, not whether a worker is running right now.
     */
    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, the loader is the one created in savePlaylist, so it is left
        // running; otherwise a pending or running loader is marked CANCELLED directly.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Handles the load, expand and save requests.
     *
     * @param intent
     *      The value passed to
     *      {@link android.content.Context#startService(android.content.Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.mivorio.dev897117.app1027671.Audio588545.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted first so that isLoadingOrExpanding reports true for the
                // whole load.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME");
                // 86,400,000 ms is one day; createLoadIntent always supplies 0 instead.
                final long maxAge = intent.getLongExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                // A null filename is passed on to broadcastError, which then leaves out the
                // FILENAME extra.
                if (filename == null || "".equals(filename)) {
                    // Error.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist loaded = loadPlaylist(filename, maxAge);

                    // Give up if the request, the loader or the expander was cancelled.

                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        // Cancellation wins over a successful read: the playlist is discarded and
                        // not published as loadedPlaylist.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loaded != null) {
                        // broadcastLoaded stores the playlist in loadedPlaylist before sending, so
                        // receivers can fetch it with getLoadedPlaylist.
                        broadcastLoaded(filename, loaded);
                    } else if (loaded == null) {
                        // Reached with status STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
                        // when the loader failed without throwing; the STATUS extra tells
                        // receivers which one.
                        final Intent broadcast = new Intent();

                        broadcast.setAction("com.mivorio.dev897117.app1027671.Audio588545.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME", filename);

                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if ("com.mivorio.dev897117.app1027671.Audio588545.PlaylistManager.action.EXPAND".equals(action)) {

                // Expand the loaded playlist with the tracks from the given resource arrays.

                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND depends on an earlier successful LOAD or EXPAND having set the static
                // playlist.
                final Playlist loaded = Audio588545_PlaylistManager.getLoadedPlaylist();

                if (loaded == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    Playlist playlist = null;
                    // The id is kept separately so that error broadcasts after expansion can still
                    // name the source playlist.
                    final String playlistId = loaded.id;

                    // Each id names a string array resource read below; a missing extra yields 0.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int typesResId = intent.getIntExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME");
                    // A null filename still counts as non-empty here; savePlaylist then rejects it
                    // with ERROR_SAVING.
                    final boolean save = !"".equals(filename) &&
                            intent.getBooleanExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A cancel that arrived before this point skips expansion entirely; one that
                    // arrives during expand is detected afterwards through expander.isCancelled().
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loaded.id);
                        return;
                    } else if (loaded != null) {
                        final Resources res = getResources();

                        if (res != null) {
                            // Assigned to the field before expanding so that onStartCommand and
                            // onDestroy can cancel it mid-expansion.
                            expander = new Playlist.PlaylistExpander(loaded.id, loaded.title);

                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] types = res.getStringArray(typesResId);

                                // The loaded playlist's id, title, description, artwork, author
                                // and link carry over to the expander.
                                expander.description = loaded.description;
                                expander.artwork = loaded.artwork;
                                expander.author = loaded.author;
                                expander.link = loaded.link;

                                playlist = expander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }

                    // A cancel during expand takes precedence even if build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified before broadcastExpanded replaces
                        // loadedPlaylist with the expanded version.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            broadcastExpanded(playlist);
                        }

                        // Saving runs after the broadcast, so the status moves from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if ("com.mivorio.dev897117.app1027671.Audio588545.PlaylistManager.action.SAVE".equals(action)) {

                // Save playlist to file.

                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME");
                // Saves whatever playlist the last LOAD or EXPAND published; when there is none,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(Audio588545_PlaylistManager.getLoadedPlaylist(), filename);
            } else if ("com.mivorio.dev897117.app1027671.Audio588545.PlaylistManager.action.CANCEL".equals(action)) {

                // Cancelling is handled in onStartCommand().
            }
        }
    }

    /**
     * Rejects a null playlist or a null or empty filename before any I/O; otherwise writes through
     * a new PlaylistLoader wrapping the playlist and broadcasts either SAVED or an error.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null ||
                "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the load loader in the field; onDestroy sees SAVING and leaves it
            // running, but a CANCEL still marks it cancelled.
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

    private void broadcastLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            final Intent broadcast = new Intent();

            broadcast.setAction("com.mivorio.dev897117.app1027671.Audio588545.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

            // The static playlist changes only when a load actually succeeds and is broadcast.
            setLoadedPlaylist(playlist);
            broadcast.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME", filename);
            broadcast.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

            broadcastManager.sendBroadcast(broadcast);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent broadcast = new Intent();

        broadcast.setAction("com.mivorio.dev897117.app1027671.Audio588545.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            final Intent broadcast = new Intent();

            broadcast.setAction("com.mivorio.dev897117.app1027671.Audio588545.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

            setLoadedPlaylist(playlist);
            broadcast.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

            broadcastManager.sendBroadcast(broadcast);
        }
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent broadcast = new Intent();

        broadcast.setAction("com.mivorio.dev897117.app1027671.Audio588545.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the name of the status field, so setStatus has to be called before this to
        // report the right stage.
        broadcast.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            broadcast.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            broadcast.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * IntentService runs onHandleIntent on one worker thread, one intent at a time, so a CANCEL
     * waiting in the queue would sit behind the load or expansion it is meant to stop; this
     * override runs on the main thread as soon as the intent arrives.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handle cancel requests right away instead of waiting for the queue.

        if (intent != null &&
                "com.mivorio.dev897117.app1027671.Audio588545.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // Cancel the loader and the expander, then stop the service.

            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // stopSelf does not interrupt the worker; the running request notices through the
            // cancelled flag and the loader and expander states.
            stopSelf();
        }

        // super still queues the CANCEL intent, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
