/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step stores a PlaylistStatus both in the
 * status field and in private SharedPreferences, so the static getStatus helpers can report
 * progress from any component without a service instance. The static currentPlaylist holds the
 * playlist last loaded or expanded; EXPAND uses it as its source and SAVE writes it out. CANCEL is
 * caught on the main thread in onStartCommand, which sets a flag and cancels the loader or
 * expander so LOAD and EXPAND can stop once their blocking work returns.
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

public class Audio588497_PlaylistManager extends IntentService
{
    /********************************************************
     * Private member variables
     ********************************************************/
    // Intent extras use a prefix without the "Audio588497." part
    private static final String EXTRA_PREFIX = "com.mivorio.dev897117.app1027671.PlaylistManager.";

    /**
     * Loader and expander are volatile because the worker thread assigns them while onStartCommand
     * and onDestroy read them on the main thread to cancel.
     */
    private volatile Playlist.PlaylistLoader loader;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives each service instance; setCurrentPlaylist and the loaded and expanded
     * broadcasts replace it.
     */
    private static Playlist currentPlaylist;
    /**
     * Holds the value last written to preferences; the error and not-loaded broadcasts read it to
     * report why an action ended.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent in onStartCommand, and checked by LOAD and EXPAND after their
     * blocking work.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;

    /********************************************************
     * Constructors
     ********************************************************/
    public Audio588497_PlaylistManager()
    {
        super("Audio588497_PlaylistManager");
    }

    /********************************************************
     * Public Static Methods
     ********************************************************/
    public static String getActionPrefix()
    {
        // The action prefix keeps the Audio588497 part that EXTRA_PREFIX leaves out, so action
        // strings and extra keys differ.
        return "com.mivorio.dev897117.app1027671.Audio588497.PlaylistManager.";
    }

    /**
     * Builds a LOAD intent addressed to this service; since it always sets a max age of 0, loads
     * started this way skip the age check, and the one-day default in onHandleIntent applies only
     * to intents without that extra.
     */
    static Intent createLoadIntent(Context context, String fileName)
    {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio588497_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", fileName);
        intent.putExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", (long) 0); // A max age of 0 disables the age check

        return intent;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static PlaylistStatus getStatus(ContextWrapper ctxWrapper)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // The preferences name is the action prefix minus its trailing dot, the same name
        // writeStatusPref uses, e.g. "...Audio588497.PlaylistManager." becomes
        // "...Audio588497.PlaylistManager".
        String prefsName = getActionPrefix().substring(0, getActionPrefix().length() - 1);

        SharedPreferences prefs = ctxWrapper.getSharedPreferences(prefsName, MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains("STATUS")))
        {
            // With no STATUS key the result stays UNKNOWN; a stored string that is not a
            // PlaylistStatus name makes valueOf throw IllegalArgumentException.
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper)
    {
        PlaylistStatus status = getStatus(ctxWrapper);

        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper ctxWrapper)
    {
        PlaylistStatus status = getStatus(ctxWrapper);

        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper ctxWrapper)
    {
        PlaylistStatus status = getStatus(ctxWrapper);

        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Opens the file and reads it only when it is fresh enough; if the loader ends up cancelled or
     * failed after open, null is returned and the status is left at whatever the caller set,
     * LOADING in onHandleIntent.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs)
    {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null)
        {
            try
            {
                // The time is taken before open, so age is measured from when loading began.
                long nowInMilliSecs = System.currentTimeMillis();

                loader.open(this, fileName);
                if (!loader.isCancelled() && !loader.isFailed())
                {
                    long fileAgeInMilliSecs = nowInMilliSecs - loader.timestamp;
                    // Example: with a max age of 86400000 and a file stamped two hours earlier,
                    // the age of 7200000 passes and the playlist is read; a timestamp in the
                    // future gives a negative age and counts as STALE.
                    if ((maxAgeMilliSecs <= 0) || ((fileAgeInMilliSecs >= 0) && (fileAgeInMilliSecs <= maxAgeMilliSecs)))
                    {
                        result = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(result);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // A missing file is reported as NOT_FOUND rather than as a load error, and reaches
                // receivers in the PLAYLIST_NOT_LOADED broadcast.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Success returns right after the SAVED broadcast; a null playlist, a null or empty name, or
     * an IOException all fall through to ERROR_SAVING and an error broadcast carrying the file
     * name.
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
        if ((playlist != null) && (fileName != null) && !"".equals(fileName))
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
            {
                return;
            }

            try
            {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is left alone; otherwise a pending or running loader is marked
        // CANCELLED by setting its state directly, without waiting for it.
        if ((status != PlaylistStatus.SAVING) && (loader != null))
        {
            if (loader.isPending() || loader.isRunning())
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null)
        {
            if (expander.isRunning() || expander.isPending())
            {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // CANCEL is acted on here because this runs on the main thread as soon as the intent
        // arrives, while onHandleIntent would only reach it after the intent being handled
        // finishes.
        if ((intent != null) && (getActionPrefix() + "action.CANCEL").equals(intent.getAction()))
        {
            cancelled = true;

            // Stop loader in a non-blocking way
            if (loader != null)
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            // Stop expander in a non-blocking way
            if (expander != null)
            {
                expander.cancel();
            }

            stopSelf();
        }

        // The CANCEL intent is still queued by the superclass; onHandleIntent returns at once when
        // it comes up.
        return super.onStartCommand(intent, flags, startId);
    }

    /********************************************************
     * Protected methods
     ********************************************************/
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action))
            {
                // Set the initial status
                setStatus(PlaylistStatus.LOADING);

                // Load the playlist; the default max age is one day
                String fileName = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
                long maxAgeInMilliSecs = intent.getLongExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 86400000L);
                Playlist playlist = null;

                if ((fileName == null) || ("".equals(fileName)))
                {
                    // The file name doesn't make sense.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);

                    return;
                }

                // The checks below run in order: the cancel flag, then a cancelled loader or
                // expander, then success; anything else falls through to PLAYLIST_NOT_LOADED.
                playlist = loadPlaylist(fileName, maxAgeInMilliSecs);

                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);

                    return;
                }

                if (((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);

                    return;
                }

                if (playlist != null)
                {
                    broadcastPlaylistLoaded(playlist, fileName);

                    return;
                }

                // Reached when loadPlaylist returned null, so the status extra tells why: STALE,
                // NOT_FOUND, ERROR_LOADING, or LOADING when the loader stopped on its own.
                final Intent msg = new Intent();
                msg.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                msg.addCategory(Intent.CATEGORY_DEFAULT);
                msg.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
                msg.putExtra(EXTRA_PREFIX + "extra.FILENAME", fileName);
                broadcastManager.sendBroadcast(msg);

                return;
            }
            else if ((getActionPrefix() + "action.EXPAND").equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the static currentPlaylist, so a LOAD or setCurrentPlaylist
                // must have set it first; when it is null the request ends as ERROR_EXPANDING with
                // no playlist id.
                Playlist srcPlaylist = currentPlaylist;
                Playlist newPlaylist = null;
                String playlistId = null;
                String saveFileName = null;
                boolean doSave = false;

                if (srcPlaylist != null)
                {
                    playlistId = srcPlaylist.id;
                    // Each resource id extra that is absent defaults to 0.
                    int filesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TITLES_RES_ID", 0);
                    int descResId = intent.getIntExtra(EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID", 0);
                    saveFileName = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");

                    // A null file name also passes this test, so doSave can be set, and
                    // savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(saveFileName))
                    {
                        doSave = intent.getBooleanExtra(EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING", false);
                    }

                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, srcPlaylist.id);
                        return;
                    }
                    else if (srcPlaylist != null)
                    {
                        Resources resources = getResources();

                        if (resources != null)
                        {
                            expander = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.name);

                            if (expander != null)
                            {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander playlistExpander = expander;
                                // The source playlist's description, album, artist and artwork URL
                                // are copied onto the expander; the four arrays go to expand in
                                // the order files, titles, descriptions, track types.
                                playlistExpander.description = srcPlaylist.description;
                                playlistExpander.album = srcPlaylist.album;
                                playlistExpander.artist = srcPlaylist.artist;
                                playlistExpander.artworkUrl = srcPlaylist.artworkUrl;
                                newPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel that arrived during expand takes precedence, so a playlist already
                    // built is dropped here.
                    if ((expander != null) && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                        return;
                    }

                    if (newPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist. The broadcast below carries
                        // the expanded playlist's id.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        // This broadcast also makes newPlaylist the currentPlaylist, so a later
                        // SAVE writes the expanded version.
                        broadcastPlaylistExpanded(newPlaylist);

                        if (doSave)
                        {
                            // Saving moves the status on to SAVING and then SAVED or ERROR_SAVING,
                            // so EXPANDED is not the final status in this case.
                            savePlaylist(newPlaylist, saveFileName);

                            return;
                        }

                        return;
                    }

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);

                    return;
                }

                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);

                return;
            }
            else if ((getActionPrefix() + "action.SAVE").equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                String saveFileName = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
                // Saves whatever currentPlaylist holds; if none has been set, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, saveFileName);

                return;
            }
            else if ((getActionPrefix() + "action.CANCEL").equals(action))
            {
                // CANCEL was already acted on in onStartCommand.
                return;
            }
        }
    }

    /********************************************************
     * Private methods
     ********************************************************/
    private void setStatus(PlaylistStatus newStatus)
    {
        // Field and preference are updated together so a broadcast's status extra matches what
        // getStatus returns.
        this.status = newStatus;
        writeStatusPref("STATUS", newStatus);
    }

    private void writeStatusPref(String key, PlaylistStatus newStatus)
    {
        String prefsName = getActionPrefix().substring(0, getActionPrefix().length() - 1);
        SharedPreferences prefs = this.getSharedPreferences(prefsName, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString(key, newStatus.name());
                // commit writes synchronously on the worker thread, so the new status can be read
                // through getStatus before the next step runs.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistLoaded(Playlist newPlaylist, String fileName)
    {
        if (newPlaylist != null)
        {
            final Intent msg = new Intent();
            msg.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
            msg.addCategory(Intent.CATEGORY_DEFAULT);
            // Both the loaded and the expanded broadcast replace currentPlaylist before sending,
            // so receivers can fetch it through getCurrentPlaylist.
            currentPlaylist = newPlaylist;
            msg.putExtra(EXTRA_PREFIX + "extra.FILENAME", fileName);
            msg.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", newPlaylist.id);
            broadcastManager.sendBroadcast(msg);
        }
    }

    private void broadcastPlaylistExpanded(Playlist newPlaylist)
    {
        if (newPlaylist != null)
        {
            final Intent msg = new Intent();
            msg.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
            msg.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = newPlaylist;
            msg.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", newPlaylist.id);
            broadcastManager.sendBroadcast(msg);
        }
    }

    /**
     * Load and save errors pass the file name, expand errors the playlist id; the status extra
     * carries the reason from the last setStatus call.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        final Intent msg = new Intent();
        msg.setAction(getActionPrefix() + "broadcast.ERROR");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
        if (fileName != null)
        {
            msg.putExtra(EXTRA_PREFIX + "extra.FILENAME", fileName);
        }
        if (playlistId != null)
        {
            msg.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(msg);
    }

    private void broadcastPlaylistSaved(String fileName)
    {
        final Intent msg = new Intent();
        msg.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_PREFIX + "extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(msg);
    }
}
