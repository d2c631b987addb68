/*
 * Runs playlist work on the IntentService worker thread. Load intents read a saved playlist
 * through PlaylistLoader and check its age. Expand intents build a fuller playlist from four
 * string-array resources through PlaylistExpander. Save intents write a playlist back through
 * PlaylistLoader. Each step records a PlaylistStatus both in a field and in private shared
 * preferences, so the static is* helpers can read progress from elsewhere, and reports its outcome
 * with a local broadcast. The static currentPlaylist is set by the loaded and expanded broadcasts
 * and is what expand and save work on, so a load or setCurrentPlaylist must come before them.
 */
package com.mivorio.dev897117.app1027671;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev897117.app1027671.Playlist.PlaylistExpander;
import com.mivorio.dev897117.app1027671.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio588494_PlaylistManager extends IntentService {
    /**
     * Static, so it is shared by every instance of the service and by callers of the static
     * accessors, and it keeps its value after this service is destroyed.
     */
    private static Playlist currentPlaylist    = null;
    /**
     * Set on the main thread in onStartCommand and read on the worker thread, hence volatile. It
     * is never reset, so once set, every later load or expand handled by this instance reports
     * cancellation.
     */
    private volatile        boolean cancelled  = false; //cancel method has been called
    /**
     * Mirrors the last value passed to setStatus; its name is what error and not-loaded broadcasts
     * carry in EXTRA_STATUS.
     */
    private volatile PlaylistStatus   status   = PlaylistStatus.UNKNOWN;
    /**
     * Loader and expander hold the helper for the operation in progress, so onStartCommand and
     * onDestroy, which run on the main thread, can cancel it.
     */
    private volatile PlaylistLoader   loader   = null;
    private volatile PlaylistExpander expander = null;
    /**
     * Obtained in onCreate; every send method dereferences it, so none may run before onCreate.
     */
    private LocalBroadcastManager broadcastManager = null;

    //Name of the preferences file and key the current status is stored under
    private static final String PREFS_NAME = "com.mivorio.dev897117.app1027671.Audio588494.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    //Action names
    //======================================== LOAD
    public  static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    /**
     * The max age of 0 turns off the staleness check in loadPlaylist, because that check only
     * applies when the age limit is above 0, so a file of any age is read.
     */
    static Intent createLoadIntent(final Context ctx, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio588494_PlaylistManager.class);
        //Add extra information to the intent so the intent service will know what to do
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;

    }

    //======================================== EXPAND
    public  static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";

    //======================================== SAVE
    public  static final String ACTION_SAVE = getPrefix() + "action.SAVE";

    //======================================== CANCEL
    public  static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

    //Broadcast action names
    //======================================== ERROR
    public  static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

    //======================================== PLAYLIST_LOADED
    public  static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";

    //======================================== PLAYLIST_NOT_LOADED
    public  static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    //======================================== PLAYLIST_EXPANDED
    public  static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";

    //======================================== PLAYLIST_SAVED
    public  static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";

    //Extra information - Keys
    //This is used when loading and saving the playlist
    public  static final String EXTRA_FILENAME = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME";

    //This is used with Action_Load only
    public  static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.MAX_AGE_MILLISECS";

    //This is used with Action_Expand only
    public  static final String EXTRA_FILES_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILES_RES_ID";
    public  static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.TITLES_RES_ID";
    public  static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public  static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    //This is used with BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_EXPANDED and BROADCAST_ERROR
    public  static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.PLAYLIST_ID";

    //This is used with ACTION_EXPAND
    public  static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    //We include this with BROADCAST_ERROR and BROADCAST_PLAYLIST_NOT_LOADED
    public  static final String EXTRA_STATUS = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.STATUS";

    /**
     * The name passed to super names the worker thread that runs onHandleIntent.
     */
    public Audio588494_PlaylistManager() {
        super("Audio588494_PlaylistManager");
    }

    /**
     * Handles an intent in a background thread.
     * <p/>
     * //@param intent The value passed to {@link android.content.Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        // A null intent is ignored; each non-null intent is handled to the end before the next
        // queued one starts.
        if (intent != null) {
            final String action = intent.getAction();
            if      (ACTION_LOAD.equals(action))    {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is missing the limit is 1 × 24 × 60 × 60 × 1000 = 86,400,000 ms;
                // createLoadIntent always supplies 0 instead.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1L * 24L * 60L * 60L * 1000L); //default is 24 hrs.

                // Null and empty names both fail at once with ERROR_LOADING, before any loader is
                // made; for a null name the error broadcast carries no filename.
                if (filename == null || "".equals(filename)) {
                    //filename is invalid
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }
                else {
                    // loadPlaylist returns a playlist only on its FRESH path; otherwise it returns
                    // null with the status at STALE, NOT_FOUND, ERROR_LOADING, or still LOADING if
                    // the loader was cancelled or failed during open.
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // A cancel from onStartCommand, or on either helper, turns any result into
                    // CANCELLED_LOADING, even a playlist that did load.
                    if (!cancelled
                        && (loader   == null || !loader.isCancelled())
                        && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            // This also makes the loaded playlist the static current one.
                            sendPlaylistLoadedBroadcast(playlist, filename);
                        }
                        else {
                            // Sent when nothing was loaded but nothing was cancelled; the status
                            // it carries lets listeners tell, for example, STALE from NOT_FOUND.
                            final Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra(EXTRA_STATUS, this.status.name());//this lets any listening activity know what's gone wrong
                            i.putExtra(EXTRA_FILENAME, filename);           //send the filename back so we can re-associate errors to request
                            broadcastManager.sendBroadcast(i);
                        }
                    }
                    else {
                        //cancelled, send an error broadcast
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always works on the static current playlist, so it needs a prior
                // successful load or setCurrentPlaylist.
                final Playlist f_playlist = getCurrentPlaylist();
                if (f_playlist == null) {
                    //nothing to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }
                final String playlistId = f_playlist.id;
                // The four ids default to 0 when missing; 0 is never a valid resource id, and
                // getStringArray throws Resources.NotFoundException for it, so callers must supply
                // all four.
                final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving after expansion needs the flag and a filename that is not empty; a null
                // filename still sets write, and savePlaylist then rejects it with ERROR_SAVING.
                final boolean write = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist playlist = null;

                // A cancel that arrived before the worker reached this point stops expansion
                // before any resource is read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);  //this tells listeners that the expansion was cancelled
                    sendErrorBroadcast(null, f_playlist.id);
                    return;
                }
                else {
                    final Resources res = this.getResources();
                    if (res != null) {
                        expander = new PlaylistExpander(f_playlist.id, f_playlist.name);
                        if (expander != null) {
                            final String[] files = res.getStringArray(filesResID);
                            final String[] titles = res.getStringArray(titlesResID);
                            final String[] descriptions = res.getStringArray(descriptionsResID);
                            final String[] trackTypes = res.getStringArray(trackTypesResID);
                            final PlaylistExpander currentExpander = expander;
                            //carry the playlist's attributes over to the expanded playlist
                            currentExpander.description = f_playlist.description;
                            currentExpander.author = f_playlist.author;
                            currentExpander.info = f_playlist.info;
                            currentExpander.image = f_playlist.image;
                            // expand receives the four arrays, and build turns the expander's
                            // result into the new Playlist.
                            playlist = currentExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // The expander's cancel flag is checked before the result, so a playlist built
                // just as a cancel landed is dropped rather than published.
                if (expander != null && expander.isCancelled()) {
                    //user canceled, bail out
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);  //this tells listeners that the expansion was cancelled
                    sendErrorBroadcast(null, playlistId);
                }
                else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    //hand the expanded playlist to the audio service and notify listeners
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        // sendExpandedBroadcast replaces the static current playlist, so a later
                        // ACTION_SAVE writes the expanded playlist.
                        sendExpandedBroadcast(playlist);
                    }
                    if (write) {
                        // Runs after the expanded broadcast, so listeners hear of the expansion
                        // before SAVED or a save error.
                        savePlaylist(playlist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action))   {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static current playlist holds; with no playlist or no
                // filename, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }

            else if (ACTION_CANCEL.equals(action)) {
                //cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Carries the current status name, so callers set the failing status first. The filename and
     * playlist id are attached only when they are not null, which lets listeners match the error
     * to its request.
     */
    private void sendErrorBroadcast(final String filename, final String playlistId) {
        final Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, this.status.name());//this lets any listening activity know what's gone wrong
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);           //send the filename back so we can re-associate errors to request
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Ignores a null playlist; otherwise it stores the playlist as the static current one, then
     * broadcasts its id with the filename it came from.
     */
    private void sendPlaylistLoadedBroadcast(final Playlist playlist, final String filename) {
        if (playlist != null) {
            final Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_LOADED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            i.putExtra(EXTRA_FILENAME, filename);
            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(i);
        }
    }

    private void sendExpandedBroadcast(final Playlist playlist) {
        if (playlist != null) {
            final Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(i);
        }
    }

    private void sendSavedBroadcast(final String filename) {
        final Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A loader still running or pending is marked cancelled unless a save is in progress, so an
     * unfinished save is not flagged as cancelled; an active expander is cancelled in every case.
     */
    @Override
    public void onDestroy() {
        if (this.status != PlaylistStatus.SAVING
            && this.loader != null
            && (loader.isRunning() || loader.isPending())) {
            this.loader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null
            && (expander.isRunning() || expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio588494_PlaylistManager.ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                this.stopSelf();    //don't need it anymore
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    public  static final String getPrefix() {
        return "com.mivorio.dev897117.app1027671" + ".Audio588494.PlaylistManager.";
    }

    /**
     * A new PlaylistLoader wraps the playlist and writes it, replacing any earlier loader, so
     * onDestroy now checks this one. An IOException yields ERROR_SAVING and an error broadcast
     * instead of SAVED and a saved broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            loader = new PlaylistLoader(playlist);
            if (this.loader != null) {
                try {
                    this.loader.save(this, filename);
                    this.setStatus(PlaylistStatus.SAVED);
                    sendSavedBroadcast(filename);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    this.setStatus(PlaylistStatus.ERROR_SAVING);
                    sendErrorBroadcast(filename, null);
                }
            }
        }
    }

    /**
     * Replaces the loader field with a fresh loader before opening, so a cancel from the main
     * thread reaches this load.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        this.loader = new PlaylistLoader();
        Playlist playlist = null;
        if (this.loader != null) {
            try {
                // The clock is read before open, so the age is measured against the moment loading
                // began.
                long f_curtimeMS = System.currentTimeMillis();
                this.loader.open(this, filename);
                // A loader cancelled or failed during open leaves the status at LOADING and the
                // result null.
                if (!this.loader.isCancelled()
                    && !this.loader.isFailed()
                    ) {
                    long f_ageOfRecentDownload = f_curtimeMS - this.loader.timestamp;
                    // With the 86,400,000 ms default, a file stamped 90,000,000 ms ago is STALE
                    // and yields null. A timestamp in the future gives a negative age and is stale
                    // too. A limit of 0 or less skips the check entirely.
                    if (maxAgeMillisecs > 0L && (f_ageOfRecentDownload < 0 || f_ageOfRecentDownload > maxAgeMillisecs)) {
                        //too old, set status to STALE
                        this.setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // Only this path reads the playlist, and AudioService is told of it before
                        // onHandleIntent sends the loaded broadcast.
                        playlist = this.loader.readPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e1) {
                //file simply doesn't exist
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e2) {
                // Other I/O errors are logged and reported as ERROR_LOADING.
                e2.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Every status change goes both to the volatile field and, through putStatus, to shared
     * preferences, where the static readers find it without a service reference.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS_KEY, status);
    }

    private void putStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences preferences = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the stored status is in
                // place before the broadcast that follows it.
                editor.commit();
            }
        }
    }

    /**
     * Static access to the shared playlist, which lets other classes seed it before an expand or
     * save.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper c) {
        PlaylistStatus status = readSavedStatus(c);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here as well.
     */
    static boolean isLoading(ContextWrapper c) {
        PlaylistStatus status = readSavedStatus(c);
        return status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = readSavedStatus(c);
        return status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING;
    }
    /**
     * Returns UNKNOWN when no status has been stored; a stored string that is not a PlaylistStatus
     * name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readSavedStatus(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
}
