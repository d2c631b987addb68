/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through in-process local broadcasts. A LOAD reads a saved playlist, can
 * reject it by age, and stores it as the static current playlist. An EXPAND builds a fuller
 * playlist from that current one plus four string-array resources and can then save it, while a
 * SAVE writes the current playlist to a file. Each step records a PlaylistStatus in a field and in
 * private SharedPreferences, so activities can poll it through the static getStatus helpers. A
 * CANCEL request acts at once from the main thread by flagging the running loader or expander.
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
public class Audio588502_PlaylistManager
    extends
        IntentService
{
    /**
     * Shared by every instance of the service. It is set after a successful LOAD or EXPAND, read
     * by EXPAND as its input and read by SAVE as the playlist to write, so EXPAND and SAVE need a
     * prior LOAD or a call to setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    
    
    // Actions
    
    private static final String ACTION_PREFIX   = "com.mivorio.dev897117.app1027671.Audio588502.PlaylistManager.action.";
    
    /**
     * LOAD and CANCEL are package-visible so other classes can build those intents, while SAVE and
     * EXPAND stay private.
     */
    static final String ACTION_LOAD             = ACTION_PREFIX +"LOAD";
    private static final String ACTION_SAVE     = ACTION_PREFIX +"SAVE";
    static final String ACTION_CANCEL           = ACTION_PREFIX +"CANCEL";
    private static final String ACTION_EXPAND   = ACTION_PREFIX +"EXPAND";
    
    
    // Broadcasts
    
    private static final String BROADCAST_PREFIX                    = "com.mivorio.dev897117.app1027671.Audio588502.PlaylistManager.broadcast.";
    /**
     * Sent through LocalBroadcastManager, so only receivers in this process see them. LOADED
     * carries the filename and playlist id, EXPANDED carries only the id, and NOT_LOADED and ERROR
     * carry the status name plus whatever filename or id is known.
     */
    public static final String BROADCAST_PLAYLIST_LOADED            = BROADCAST_PREFIX +"PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED          = BROADCAST_PREFIX +"PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED        = BROADCAST_PREFIX +"PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED             = BROADCAST_PREFIX +"PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR                      = BROADCAST_PREFIX +"ERROR";
    
    
    // Extras
    
    private static final String EXTRA_PREFIX                = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.";
    /**
     * Extras use a prefix without the Audio588502 segment, unlike the actions, the broadcasts and
     * getActionPrefix.
     */
    public static final String EXTRA_FILENAME               = EXTRA_PREFIX +"FILENAME";
    static final String EXTRA_PLAYLIST_ID                   = EXTRA_PREFIX +"PLAYLIST_ID";
    static final String EXTRA_STATUS                        = EXTRA_PREFIX +"STATUS";
    /**
     * Resource ids of the four string arrays that EXPAND reads with Resources.getStringArray, so
     * an EXPAND intent must carry all four.
     */
    private static final String EXTRA_FILES_RES_ID          = EXTRA_PREFIX +"FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID         = EXTRA_PREFIX +"TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID   = EXTRA_PREFIX +"DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID    = EXTRA_PREFIX +"TRACK_TYPES_RES_ID";
    /**
     * Read only when the filename extra is not the empty string; the expanded playlist is then
     * saved under that filename.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING  = EXTRA_PREFIX +"SAVE_AFTER_EXPANDING";
    /** maximum age, in milliseconds, of a saved playlist; if greater than zero,
     *  a playlist with (age < 0 || age > MAX_AGE_MILLISECS) is reported as stale
     *  and not loaded  */
    static final String EXTRA_MAX_AGE_MILLISECS             = EXTRA_PREFIX +"MAX_AGE_MILLISECS";
    
    
    // Preference keys
    
    private static final String PREFS_NAME          = "com.mivorio.dev897117.app1027671.Audio588502.PlaylistManager";
    
    /**
     * Single key under which writeStatus stores PlaylistStatus.name() and getStatus reads it back.
     */
    private static final String PREFKEY_STATUS      = "STATUS";
    
    
    /** status of the current playlist operation, set internally and published
        to preferences */
    private volatile PlaylistStatus  status = PlaylistStatus.UNKNOWN;
    
    /**
     * Assigned in onCreate and used by every broadcast in this class; the Service lifecycle runs
     * onCreate before any intent is handled.
     */
    private LocalBroadcastManager   broadcastManager;
    
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to request cancellation. Each load and each save replaces
     * playlistStore with a new loader.
     */
    private volatile Playlist.PlaylistLoader        playlistStore;
    private volatile Playlist.PlaylistExpander      playlistBuilder;
    /**
     * Set only by a CANCEL request. LOAD checks it after loading, and EXPAND checks it before
     * building.
     */
    private volatile boolean                        cancelled;
    
    
    public Audio588502_PlaylistManager() {
        // The name labels the worker thread that IntentService creates.
        super("Audio588502_PlaylistManager");
    }


    /**
     * Creates an intent that asks this service to perform action LOAD for the
     * given filename, without checking the age of the saved playlist.
     * 
     * @see IntentService
     */
    static Intent createLoadIntent(final Context context, final String filename)
    {
        final Intent    intent = new Intent(ACTION_LOAD, null, context, Audio588502_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Stored as a long because onHandleIntent reads it with getLongExtra; zero makes
        // loadPlaylist skip the age test, whereas leaving it out would apply the one-day default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);     // disables the age check
        return intent;
    }
    
    
    /** Attempts to load a playlist with the given filename into this.playlistStore.
        If maxAgeMillis is greater than zero, the age of the playlist is computed with
        respect to the current system time in milliseconds. Returns the loaded
        Playlist, if any, else null.<br><br>
        
        Sets status to NOT_FOUND if the file does not exist.<br>
        Sets status to STALE if maxAgeMillis > 0 and the age check fails.<br>
        Sets status to ERROR_LOADING if there is an I/O error.<br>
        Sets status to FRESH if a Playlist was loaded. */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
    {
        Playlist    playlist = null;
        
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null)
        try {
            // Taken before open, so the age excludes the time open takes. With maxAgeMillis
            // 86,400,000 and a timestamp one hour before now, age is 3,600,000 and the playlist is
            // read; a timestamp later than now gives a negative age and STALE.
            final long  now = System.currentTimeMillis();
            playlistStore.open(this, filename);
            // If the loader reports cancelled or failed without throwing, no status is set here
            // and null is returned, so the caller's LOADING status stays.
            if (! playlistStore.isCancelled() && ! playlistStore.isFailed())
            {
                final long  age = now - playlistStore.timestamp;
                if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis))
                {
                    playlist = playlistStore.readPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    // AudioService is told of the playlist here, before onHandleIntent checks for
                    // cancellation and sends the broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                }
                else
                {
                    this.setStatus(PlaylistStatus.STALE);
                }
            }
        }
        catch (FileNotFoundException  ex) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException  ex) {
            ex.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
        }
        
        return playlist;
    }
    
    
    /**
     * @param parentContext the context of an Activity, e.g (ContextWrapper)this
     * @return the current status of the playlist as stored in preferences,
     *          or UNKNOWN if the status has not been set
     */
    static PlaylistStatus getStatus(final ContextWrapper parentContext)
    {
        PlaylistStatus  status = PlaylistStatus.UNKNOWN;
        // Any component of the app can call this to read the status the service committed. valueOf
        // throws IllegalArgumentException for a string that is not a constant name, but this class
        // writes only name() values.
        final SharedPreferences prefs = parentContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFKEY_STATUS))
        {
            status = PlaylistStatus.valueOf(prefs.getString(PREFKEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    
    /**
     * @return the common prefix of this service's action and broadcast names
     */
    public static String getActionPrefix()
    {
        // Equals the action and broadcast prefixes with their last segment removed; the extra
        // prefix does not begin with it.
        return "com.mivorio.dev897117.app1027671.Audio588502.PlaylistManager.";
    }
    
    
    private void setStatus(final PlaylistStatus status)
    {
        // The field is set first because broadcastError and the NOT_LOADED broadcast read it, so
        // setStatus must come before those calls.
        this.status = status;
        this.writeStatus(PREFKEY_STATUS, status);
    }
    
    
    private void broadcastPlaylistSaved(final String filename)
    {
        final Intent    broadcastSaved = new Intent();
        broadcastSaved.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastSaved.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastSaved.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastSaved);
    }
    
    
    /**
     * @param key the preference key
     * @param status the status value
     */
    private void writeStatus(final String key, final PlaylistStatus status)
    {
        final SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            final SharedPreferences.Editor  editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before the broadcast that
                // follows and a receiver calling getStatus sees it.
                editor.commit();
            }
        }
    }
    
    
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        // Null or empty input fails at once with ERROR_SAVING and an error broadcast carrying
        // whatever filename was given.
        if (playlist == null || filename == null || "".equals(filename))
        {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }

        // While the status is SAVING, onDestroy leaves playlistStore alone, so a save in progress
        // is not marked cancelled.
        this.setStatus(PlaylistStatus.SAVING);

        this.playlistStore = new Playlist.PlaylistLoader(playlist);
        if (this.playlistStore == null)
        {
            return;
        }
        
        try
        {
            this.playlistStore.save(this, filename);
            // SAVED is set before the broadcast, so receivers that poll getStatus on receipt see
            // it.
            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastPlaylistSaved(filename);
        }
        catch (IOException ex) {
            ex.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }
    
    
    private void broadcastError(final String filename, final String playlistId)
    {
        final Intent    broadcastError = new Intent();
        broadcastError.setAction(BROADCAST_ERROR);
        broadcastError.addCategory(Intent.CATEGORY_DEFAULT);
        // The kind of error travels only as the status name, so callers set the status before
        // calling this.
        broadcastError.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null)
        {
            broadcastError.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            broadcastError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastError);
    }
    
    
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    
    
    static void setCurrentPlaylist(final Playlist playlist)
    {
        currentPlaylist = playlist;
    }
    
    
    static boolean isExpanding(final ContextWrapper parentContext) {
        return getStatus(parentContext) == PlaylistStatus.EXPANDING;
    }
    
    
    static boolean isLoading(final ContextWrapper parentContext) {
        final PlaylistStatus    status = getStatus(parentContext);
        // EXPANDING counts as loading here and also counts as saving in isSaving.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    
    static boolean isSaving(final ContextWrapper parentContext) {
        final PlaylistStatus    status = getStatus(parentContext);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    
    /* (non-Javadoc)
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
        
        // Obtained once per service instance and used for every broadcast this service sends.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    /* (non-Javadoc)
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        // Cancels an unfinished loader unless a save is under way, then cancels a pending or
        // running expander. The loader is cancelled by setting its state directly, and the
        // expander through cancel().
        if (status != PlaylistStatus.SAVING)
        {
            if (playlistStore != null
            && (playlistStore.isPending() || playlistStore.isRunning()))
            {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistBuilder != null)
        {
            if (playlistBuilder.isPending()
            || playlistBuilder.isRunning())
            {
                playlistBuilder.cancel();
            }
        }
        
        super.onDestroy();
    }
    
    
    /**
     * {@inheritDoc}
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        // Runs on the main thread before the intent is queued, so CANCEL reaches the loader or
        // expander while onHandleIntent is still busy with an earlier intent.
        if (intent != null)
        {
            final String    action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                this.cancelled = true;
                if (this.playlistStore != null) {
                    this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.playlistBuilder != null) {
                    this.playlistBuilder.cancel();
                }
                // stopSelf ends the service, and onDestroy then repeats the cancellation for any
                // unfinished work.
                this.stopSelf();
            }
        }
        // Every intent, CANCEL included, is still passed on and queued for onHandleIntent, which
        // takes no action on CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Handles the LOAD, EXPAND and SAVE actions on the worker thread.<br>
     * 
     * {@inheritDoc}
     */
    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                this.setStatus(PlaylistStatus.LOADING);
                String  filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra defaults to 24*60*60*1000 = 86,400,000 ms, one day.
                // createLoadIntent always sets 0, so its loads skip the check.
                final long  maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);  // check for freshness
                // A missing or empty filename fails before any loader is created.
                if (filename == null || "".equals(filename))
                {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                Playlist    playlist = this.loadPlaylist(filename, maxAgeMillis);
                // Cancellation is judged three ways: by the service flag, by the loader's state,
                // and by an expander left from an earlier EXPAND, whose cancelled state also turns
                // this load into CANCELLED_LOADING.
                if (! this.cancelled) {
                    if ((this.playlistStore == null || ! this.playlistStore.isCancelled())
                    && (this.playlistBuilder == null || ! this.playlistBuilder.isCancelled()))
                    {
                        if (playlist != null)
                        {
                            final Intent    broadcastLoaded = new Intent();
                            broadcastLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist becomes the shared current playlist only on this
                            // path.
                            currentPlaylist = playlist;
                            broadcastLoaded.putExtra(EXTRA_FILENAME, filename);
                            broadcastLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastLoaded);
                        }
                        else
                        {
                            final Intent    broadcastNotLoaded = new Intent();
                            broadcastNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is NOT_FOUND, STALE or ERROR_LOADING, or still
                            // LOADING when the loader failed or was cancelled without throwing.
                            broadcastNotLoaded.putExtra(EXTRA_STATUS, this.status.name());
                            broadcastNotLoaded.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastNotLoaded);
                        }
                        return;
                    }
                    else
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    }
                }
                else
                {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                this.setStatus(PlaylistStatus.EXPANDING);
                Playlist    playlist = null;
                // Without a current playlist, EXPAND reports ERROR_EXPANDING with neither filename
                // nor id.
                Playlist    unexpanded = getCurrentPlaylist();
                String      playlistId = null;
                if (unexpanded == null)
                {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }
                playlistId = unexpanded.id;
                final int   filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int   titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int   descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int   trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String    filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfter = false;
                // A null filename passes this test, so saveAfter can be true; savePlaylist then
                // reports ERROR_SAVING.
                if (! "".equals(filename)) {
                    saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                if (this.cancelled)
                {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                }
                else if (unexpanded != null)
                {
                    final Resources resources = this.getResources();
                    if (resources != null)
                    {
                        // The expander starts from the current playlist's id and name and copies
                        // its title, author, description and artwork before expanding with the
                        // four arrays.
                        this.playlistBuilder = new Playlist.PlaylistExpander(unexpanded.id, unexpanded.name);
                        if (this.playlistBuilder != null)
                        {
                            final String[]  files = resources.getStringArray(filesResId);
                            final String[]  titles = resources.getStringArray(titlesResId);
                            final String[]  descriptions = resources.getStringArray(descriptionsResId);
                            final String[]  trackTypes = resources.getStringArray(trackTypesResId);
                            this.playlistBuilder.title = unexpanded.title;
                            this.playlistBuilder.author = unexpanded.author;
                            this.playlistBuilder.description = unexpanded.description;
                            this.playlistBuilder.artwork = unexpanded.artwork;
                            playlist = this.playlistBuilder
                                .expand(files, titles, descriptions, trackTypes)
                                .build();
                        }
                    }
                }
                // A cancel that arrives during expansion is detected here after build returns, and
                // it takes precedence over a built playlist.
                if (this.playlistBuilder != null && this.playlistBuilder.isCancelled())
                {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
                else if (playlist != null)
                {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the built playlist.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null)
                    {
                        final Intent    broadcastExpanded = new Intent();
                        broadcastExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the loaded one as current, so a later
                        // SAVE writes the expanded version.
                        currentPlaylist = playlist;
                        broadcastExpanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastExpanded);
                    }
                    if (saveAfter)
                    {
                        // Runs on the same worker thread after the EXPANDED broadcast, so the
                        // status moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        this.savePlaylist(playlist, filename);
                    }
                }
                else
                {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                this.setStatus(PlaylistStatus.SAVING);
                // Saves whichever playlist is current at this moment, loaded or expanded; a null
                // one leads to ERROR_SAVING.
                final Playlist  playlist = currentPlaylist; 
                final String    filename = intent.getStringExtra(EXTRA_FILENAME);
                this.savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // cancellation is handled in onStartCommand
            }
        }
    }
}
