/*
 * Runs playlist loads, expansions and saves one intent at a time on an IntentService worker
 * thread, and reports each outcome to in-process receivers through LocalBroadcastManager. The
 * working playlist lives in a static field, so a load or setCurrentPlaylist must come before an
 * expand or save. Each status change is kept both in a field and in SharedPreferences, which lets
 * the static query methods answer from any component without a service instance. Cancel intents
 * are caught in onStartCommand on the main thread, where they flag the service and the active
 * loader or expander so that the worker's checks see them.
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
 * PlaylistManager handles the loading, expanding, and saving of playlists
 * in the background and reports the results as local broadcasts.
 */
public class Audio588531_PlaylistManager extends IntentService {
    /**
     * Static so it outlives a single service instance and can be read through getCurrentPlaylist;
     * null until a load succeeds or setCurrentPlaylist is called.
     */
    private static Playlist currentPlaylist;

    /**
     * Set in onCreate, which runs before any intent reaches onHandleIntent, so the broadcast
     * helpers use it without a null check.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy cancel it from the main thread while
     * onHandleIntent uses it on the worker thread; savePlaylist also puts the loader that writes
     * files into this field.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Replaced by each expand intent and, like the loader, reached from the main thread for
     * cancellation.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Mirror of the last value passed to setStatus; onDestroy reads it to leave a running save
     * alone, and error broadcasts send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent and never cleared, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;

    /**
     * Actions, extras and broadcast names are these prefixes plus a suffix; senders and receivers
     * must use the full strings.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev897117.app1027671.Audio588531.PlaylistManager.action.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.";
    private static final String BROADCAST_PREFIX = "com.mivorio.dev897117.app1027671.Audio588531.PlaylistManager.broadcast.";

    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * Milliseconds; zero or less skips the age check, and when the extra is absent onHandleIntent
     * uses 86400000 ms, which is 24 hours.
     */
    private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * Resource ids of string arrays read during expansion; each defaults to 0 when its extra is
     * missing.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Carries a PlaylistStatus name on not-loaded and error broadcasts.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * Honoured only together with a non-empty EXTRA_FILENAME on an expand intent.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Sent for cancelled and failed loads, expansions and saves; receivers tell them apart by
     * EXTRA_STATUS.
     */
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    /**
     * Sent when loading ended without a playlist, for example a stale or missing file, with the
     * status saying which.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    /**
     * Name of the private preferences file; SP_STATUS is the key under which setStatus stores the
     * enum name.
     */
    private static final String SP_NAME = "com.mivorio.dev897117.app1027671.Audio588531.PlaylistManager";
    private static final String SP_STATUS = "STATUS";

    /**
     * Used to get the current status of the playlistManager.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Stays UNKNOWN when nothing has been stored yet, as before this service handled its first
        // intent; otherwise valueOf turns the stored name back into the enum.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = context.getSharedPreferences(SP_NAME, MODE_PRIVATE);
        if ((sp != null) && sp.contains(SP_STATUS)) {
            result = PlaylistStatus.valueOf(sp.getString(SP_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    public static String getKeyPrefix() {
        // Returns the preferences file name followed by a dot.
        return SP_NAME + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        // Lets a caller supply the playlist that later expand or save intents work on, without
        // loading it from a file.
        currentPlaylist = playlist;
    }

    /**
     * Create an intent to request that the specified file containing
     * a playlist be loaded.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Builds an explicit intent for this service; the max age put below is 0, so the 24-hour
        // default in onHandleIntent does not apply and a file of any age is read.
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio588531_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);

        /*
         * A max age of zero disables the age check.
         */
        loadIntent.putExtra(EXTRA_MAX_AGE, 0L);

        return loadIntent;

    }

    public Audio588531_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio588531_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Fetched once per service instance; every broadcast below goes through it and stays
        // within this process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The status test below is needed because during a save the loader field holds the saving
     * loader, not a reading one.
     */
    @Override
    public void onDestroy() {

        /*
         * Cancel our in-progress tasks, but never a save in progress.
         */
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            // The loader is cancelled by setting its state directly, whereas the expander has a
            // cancel method.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // The expander is cancelled whatever the status.
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        // Flags are set before super.onDestroy so that work still running on the worker thread
        // sees them.
        super.onDestroy();
    }

    /**
     * Loads, expands or saves a playlist depending on the intent's action.
     * This is a long-running operation.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents are handled in arrival order, one at a time; a null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored before the work starts so isLoadingOrExpanding reports true to other
                // components during the load.
                setStatus(PlaylistStatus.LOADING);
                
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to 86400000 ms when absent; intents from createLoadIntent carry 0
                // instead.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
                if ((filename != null) && (!"".equals(filename)))
                {
                    // loadPlaylist itself sets FRESH, STALE, NOT_FOUND or ERROR_LOADING and
                    // returns a playlist only when it read one.
                    Playlist newPlaylist = loadPlaylist(filename
                                                        ,maxAge
                    											);

                    // Any of the three cancellation flags sends this to the cancelled branch even
                    // if a playlist was read; the expander test looks at whatever expander the
                    // last expand intent left.
                    if (!cancelled && ((loader == null) || (!loader.isCancelled())) && ((expander == null) || (!expander.isCancelled()))) {
                        if (newPlaylist != null) {

                            if (newPlaylist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced only here, after a read that was
                                // not cancelled.
                                currentPlaylist = newPlaylist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                // The id lets receivers match the playlist that getCurrentPlaylist
                                // now returns.
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        }
                        else {
                            /*
                             * The playlist was missing, stale or could not be read.
                             */
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status left by loadPlaylist tells receivers why, e.g. STALE when
                            // the file was older than the max age or NOT_FOUND when it was
                            // missing.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                    else {
                        /*
                         * It's possible the processing was cancelled
                         */
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // setStatus runs first because broadcastError reads the status field for
                        // EXTRA_STATUS.
                        broadcastError(filename, null);
                    }
                }
                else {
                    /*
                     * No file name was given.
                     */
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // filename may be null here, in which case broadcastError leaves that extra
                    // out.
                    broadcastError(filename, null);
                }
            }

            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                
                // Expansion works on the playlist left by an earlier load, expansion or
                // setCurrentPlaylist.
                if (currentPlaylist != null) {

                    // Captured before expanding so each error broadcast below names the playlist
                    // that was being expanded.
                    String priorPlaylistId = currentPlaylist.id;

                    boolean bSaveAfterExpanding = false;

                    Playlist expandedPlaylist = null;
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    bSaveAfterExpanding = ((!"".equals(saveFilename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // Checked before any resources are read, so a cancel that arrived earlier in
                    // this instance ends the expansion at once.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, priorPlaylistId);
                        return;
                    }
                    else if (currentPlaylist != null) {

                        Resources playlistResources = getResources();
                        if (playlistResources != null) {

                            // A new expander per intent, stored in the field so a cancel from the
                            // main thread can reach it while expand runs.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            if (expander != null) {

                                // The four arrays are read by the resource ids from the intent and
                                // passed to expand together.
                                String[] files = playlistResources.getStringArray(filesId);
                                String[] titles = playlistResources.getStringArray(titlesId);
                                String[] descriptions = playlistResources.getStringArray(descriptionsId);
                                String[] trackTypes = playlistResources.getStringArray(trackTypesId);

                                // Carries the current playlist's range, startTime, playlistStartId
                                // and maxRepeats over to the expander.
                                expander.range = currentPlaylist.range;
                                expander.startTime = currentPlaylist.startTime;
                                expander.playlistStartId = currentPlaylist.playlistStartId;
                                expander.maxRepeats = currentPlaylist.maxRepeats;

                                // The result is tested for null below; a null result is reported
                                // as ERROR_EXPANDING.
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    /*
                     * It's cancelled.  We won't be expanded.
                     */
                    if ((expander != null) && (expander.isCancelled())){
                        // Cancellation of the expander wins over a result, so a playlist built
                        // before the cancel took effect is dropped and currentPlaylist keeps its
                        // prior value.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, priorPlaylistId);
                    }

                    else if (expandedPlaylist != null)
                    {
                        // Status becomes EXPANDED before AudioService and listeners are told, and
                        // before an optional save moves it on to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                    	// This receives the expanded playlist, although
                    	// currentPlaylist is only replaced below.
                    	AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null)
                        {
                            /*
                             * Let listeners know about the expanded playlist.
                             */
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced only after AudioService.onPlaylistExpanded has returned.
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // The expanded broadcast has already gone out, so a failing save sends a
                        // separate error broadcast carrying the filename.
                        if (bSaveAfterExpanding) {

                        	/*
                        	 * Save directly instead of sending a save
                        	 * intent back to ourselves.
                        	 */
                            savePlaylist(expandedPlaylist, saveFilename);
                        }


                    } else {
                        /*
                         * The expansion failed.
                         */
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        // expandedPlaylist is null without cancellation, for example when
                        // getResources returned null.
                        broadcastError(null, priorPlaylistId);
                    }
                }
                else {
                    /*
                     * There is no current playlist to expand.
                     */
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // Neither filename nor id is known, so the error broadcast carries only the
                    // status.
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                
                // Saves whatever currentPlaylist holds; if that is null or the filename is empty,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }

            else if (ACTION_CANCEL.equals(action)) {
                /*
                 * Cancelling is handled in onStartCommand(), so there's nothing to do here.
                 */
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        /*
         * Flag the cancellation as soon as the intent arrives, so that work
         * in progress can stop without waiting for the queued intents.
         */
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (ACTION_CANCEL.equals(action))
                {
                    // Also sends later load and expand intents in this instance down their
                    // cancelled branches.
                    cancelled = true;
                    if (loader != null)
                    {
                        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                    }
                    if (expander != null)
                    {
                        expander.cancel();
                    }
                    // stopSelf with no start id stops the service whatever intents are still
                    // queued, which leads to onDestroy.
                    stopSelf();
                }
            }
        }

        // The cancel intent still goes to super and is queued; onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Opens the file with a new PlaylistLoader and reads it only if it is no older than maxAge,
     * setting FRESH, STALE, NOT_FOUND or ERROR_LOADING; returns null unless the playlist was read.
     */
    private Playlist loadPlaylist(String filename
                                  ,long maxAge
            								  )
    {
        Playlist result = null;

        // Stored in the field so a cancel from the main thread can mark it while open runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // Taken before open, so the time open takes does not add to the age.
                long now = System.currentTimeMillis();
                loader.open(this, filename);

                // A loader cancelled or failed during open leaves the status at LOADING and the
                // result null.
                if (!loader.isCancelled() && !loader.isFailed())
                {
                    // E.g. now 5,000,000 and timestamp 3,200,000 give an age of 1,800,000 ms,
                    // inside the 86,400,000 default; a timestamp later than now gives a negative
                    // age, treated as stale unless maxAge is 0 or less.
                    long playlistAgeMillis = now - loader.timestamp;

                    /*
                     * A max age of zero or less disables the age check;
                     * otherwise only a playlist no older than maxAge is read.
                     */
                    if ((maxAge) <= 0 || ((playlistAgeMillis >= 0) && (playlistAgeMillis <= maxAge))) {
                        result = loader.readPlaylist(this);
                        // FRESH is set only after readPlaylist returns, so an IOException from the
                        // read ends as ERROR_LOADING.
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told here, before onHandleIntent checks for
                        // cancellation, so it can get a playlist that is then reported as
                        // cancelled.
                        AudioService.onPlaylistLoaded(result);
                    }
                    else {
                        /*
                         * We found the playlist, but it was too old and therefore not read from
                         * the loader.
                         */
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e) {
                /*
                 * The playlist file does not exist.
                 */
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // FileNotFoundException is a subclass of IOException, so the earlier clause takes
                // it as NOT_FOUND and only other I/O failures reach here.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }

        return result;
    } 

    /**
     * A null playlist or a null or empty filename skips the save; every path that leaves saved
     * false ends in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlistToSave, String saveFilename) {

        boolean saved = false;

        if ((playlistToSave != null)
            &&
            (saveFilename != null)
            &&
            (!"".equals(saveFilename))
            ) {

            // Set again here because the save after expanding calls this method without passing
            // through ACTION_SAVE.
            setStatus(PlaylistStatus.SAVING);

            // The loader field now holds the saver, which is why onDestroy checks for SAVING
            // before cancelling it.
            loader = new Playlist.PlaylistLoader(playlistToSave);
            if (loader != null)
            {
                try {
                    loader.save(this, saveFilename);
                    // SAVED is stored before the broadcast so a receiver calling getStatus sees
                    // it.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(saveFilename);
                    saved = true;
                }
                catch (IOException e) {
                    saved = false;
                    e.printStackTrace();
                }
            }
        }

        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // saveFilename is included when not null, so receivers know which save failed.
            broadcastError(saveFilename, null);
        }
        
    }


    /**
     * Sets our status and stores it in the shared preferences.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is set before the preference write, and each call writes through to
        // SharedPreferences.
        status = newStatus;
        putStatus(SP_STATUS, status);
    }

    /**
     * Broadcasts an error with the current status and, where known,
     * the file name and the playlist id.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name is always included; filename and playlist id only when not null.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Broadcasts that we saved a playlist.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The filename is the only extra; the saved playlist is what getCurrentPlaylist returns at
        // this point.
        broadcast.putExtra(EXTRA_FILENAME, filename);
        
        broadcastManager.sendBroadcast(broadcast);
    }

    private void putStatus(String key, PlaylistStatus value) {

        SharedPreferences sp = getSharedPreferences(SP_NAME, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString(key, value.name());
                // commit writes synchronously before returning, unlike apply, which writes in the
                // background.
                spe.commit();
            }
        }
    }

    /**
     * Gets the playlist currently held.  Note this could be currently loaded
     * or the output of an expansion that has not been saved yet.
     */
    static Playlist getCurrentPlaylist() {
        // May be null before any playlist was loaded or set.
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        // These checks read the stored status rather than the field, so they work without a
        // service instance and reflect the last setStatus of any instance.
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return
                ((status == PlaylistStatus.LOADING)
                        || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return
                ((status == PlaylistStatus.SAVING)
                        || (status == PlaylistStatus.EXPANDING));
    }


}
