/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step is recorded as a PlaylistStatus in private SharedPreferences, and each outcome is
 * announced through LocalBroadcastManager. A loaded or expanded playlist is kept in a static field
 * that later EXPAND and SAVE requests work from, so a LOAD or setSharedPlaylist call must come
 * first. CANCEL is handled in onStartCommand on the main thread, where it flags the service and
 * cancels the current loader and expander; the worker checks these once the load or expansion
 * returns. Other components poll progress through the static status helpers, which read the
 * persisted value rather than the instance field.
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

public class Audio588515_PlaylistManager
  extends IntentService
{
  /**
   * Static, so it outlives this service instance and is reachable through getSharedPlaylist.
   * Successful LOAD and EXPAND requests and setSharedPlaylist write it, and EXPAND and SAVE read
   * it.
   */
  private static Playlist sharedPlaylist;
  /**
   * Holds the last status set in memory. broadcastError and the not-loaded broadcast send its
   * name, so setStatus must run before them.
   */
  private volatile PlaylistStatus status;
  /**
   * Set from the main thread in onStartCommand and read on the worker thread, hence volatile.
   */
  private volatile boolean cancelled = false;
  /**
   * Each request replaces the expander and loader on the worker thread, and onStartCommand or
   * onDestroy cancels them from the main thread, so both are volatile.
   */
  private volatile Playlist.PlaylistExpander builder;
  private volatile Playlist.PlaylistLoader loader;
  private LocalBroadcastManager broadcastManager;
  
  public Audio588515_PlaylistManager()
  {
    super("Audio588515_PlaylistManager");
    this.status = PlaylistStatus.UNKNOWN;
  }
  
  /**
   * Passes a maximum age of 0, which turns off the staleness check in loadPlaylist.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.mivorio.dev897117.app1027671.Audio588515.PlaylistManager.action.LOAD", null, context, Audio588515_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /* A positive maximum age rejects playlists whose saved time is older than it (or in the future) as stale. */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    // The loader is stored in the field before use, so CANCEL or onDestroy can mark it cancelled
    // while open or readPlaylist is running.
    this.loader = new Playlist.PlaylistLoader();
    Playlist.PlaylistLoader currentLoader = this.loader;
    Playlist playlist = null;
    if (currentLoader != null)
    {
      PlaylistStatus errorStatus;
      try
      {
        long now = System.currentTimeMillis();
        this.loader.open(this, filename);
        // If the open is cancelled or fails without throwing, the status keeps its previous value
        // (LOADING when called from onHandleIntent) and the result is null.
        if ((!this.loader.isCancelled()) && (!this.loader.isFailed()))
        {
          // Example: with maxAgeMillis 86400000 and a file saved 90000000 ms before now, age
          // exceeds the limit, so the result is STALE and null is returned.
          long age = now - this.loader.timestamp;
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          playlist = this.loader.readPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is told about the playlist here, before onHandleIntent stores it in
          // sharedPlaylist and broadcasts it.
          AudioService.onPlaylistLoaded(playlist);
        }
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        // A missing file becomes NOT_FOUND without a stack trace; other I/O errors are printed and
        // become ERROR_LOADING.
        errorStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(errorStatus);
    }
    return playlist;
  }
  
  /**
   * Reads the persisted status, so other components see the worker's progress. An absent key gives
   * UNKNOWN, and a stored string that is not a PlaylistStatus name makes valueOf throw
   * IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper)
  {
    SharedPreferences preferences = contextWrapper.getSharedPreferences("com.mivorio.dev897117.app1027671.Audio588515.PlaylistManager", Context.MODE_PRIVATE);
    PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
    if ((preferences != null) && (preferences.contains("STATUS"))) {
      storedStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return storedStatus;
  }
  
  /**
   * This is the shared start of every action and broadcast string used in this class.
   */
  public static String getActionPrefix()
  {
    return "com.mivorio.dev897117.app1027671.Audio588515.PlaylistManager.";
  }
  
  static void setSharedPlaylist(Playlist playlist)
  {
    sharedPlaylist = playlist;
  }
  
  /**
   * A null playlist, or a null or empty filename, skips saving and goes straight to ERROR_SAVING
   * with an error broadcast. An IOException from save ends the same way after its stack trace is
   * printed.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null) {
        return;
      }
      try
      {
        this.loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  /**
   * Every change updates both the field and the preference, so readStatus in other components and
   * this service's broadcasts agree.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    saveStatusPref("STATUS", newStatus);
  }
  
  private void broadcastPlaylistSaved(String filename)
  {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev897117.app1027671.Audio588515.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME", filename);
    this.broadcastManager.sendBroadcast(intent);
  }
  
  private void saveStatusPref(String key, PlaylistStatus value)
  {
    SharedPreferences preferences = getSharedPreferences("com.mivorio.dev897117.app1027671.Audio588515.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString(key, value.name());
        // commit writes synchronously, so the new status is stored before the worker moves on to
        // its next step.
        editor.commit();
      }
    }
  }
  
  /**
   * The STATUS extra carries this.status, so callers set the error status first. The filename and
   * playlist id extras are added only when they are not null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev897117.app1027671.Audio588515.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null) {
      intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcastManager.sendBroadcast(intent);
  }
  
  static Playlist getSharedPlaylist()
  {
    return sharedPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  /**
   * isLoading and isSaving both return true while the status is EXPANDING, so an expansion makes
   * both report busy.
   */
  static boolean isLoading(ContextWrapper contextWrapper)
  {
    PlaylistStatus storedStatus = readStatus(contextWrapper);
    return (storedStatus == PlaylistStatus.LOADING) || (storedStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSaving(ContextWrapper contextWrapper)
  {
    PlaylistStatus storedStatus = readStatus(contextWrapper);
    return (storedStatus == PlaylistStatus.SAVING) || (storedStatus == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // Every broadcast goes through this manager, and onCreate runs before any intent reaches
    // onHandleIntent.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // The loader is left alone while the status is SAVING, so a save in progress is not marked
    // cancelled when the service is destroyed.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning()))) {
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((this.builder != null) && ((this.builder.isPending()) || (this.builder.isRunning()))) {
      this.builder.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      if ("com.mivorio.dev897117.app1027671.Audio588515.PlaylistManager.action.LOAD".equals(action))
      {
        // LOADING is persisted first, so isLoading reports true for the whole request, including
        // when the filename check below fails.
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME");
        // When the extra is absent, the limit is one day (86400000 ms).
        long maxAge = intent.getLongExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((filename == null) || ("".equals(filename)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        final Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
        // Cancellation is checked in this order: the service flag, then the loader, then any
        // expander left from an earlier EXPAND. Each one reports CANCELLED_LOADING with an error
        // broadcast instead of a result.
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        }
        else if ((this.loader != null) && (this.loader.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        }
        else if ((this.builder != null) && (this.builder.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        }
        else if (loadedPlaylist == null)
        {
          // The STATUS extra tells receivers why nothing was loaded, for example STALE, NOT_FOUND
          // or ERROR_LOADING.
          Intent notLoadedIntent = new Intent();
          notLoadedIntent.setAction("com.mivorio.dev897117.app1027671.Audio588515.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          notLoadedIntent.addCategory("android.intent.category.DEFAULT");
          notLoadedIntent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.STATUS", this.status.name());
          notLoadedIntent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME", filename);
          this.broadcastManager.sendBroadcast(notLoadedIntent);
        }
        else if (loadedPlaylist != null)
        {
          Intent loadedIntent = new Intent();
          loadedIntent.setAction("com.mivorio.dev897117.app1027671.Audio588515.PlaylistManager.broadcast.PLAYLIST_LOADED");
          loadedIntent.addCategory("android.intent.category.DEFAULT");
          // sharedPlaylist is set before the broadcast, so receivers that call getSharedPlaylist
          // see the new playlist.
          sharedPlaylist = loadedPlaylist;
          loadedIntent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME", filename);
          loadedIntent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
          this.broadcastManager.sendBroadcast(loadedIntent);
        }
      }
      else if ("com.mivorio.dev897117.app1027671.Audio588515.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion works on whatever playlist the last LOAD, EXPAND or setSharedPlaylist left
        // behind; with none, it fails at once.
        final Playlist sourcePlaylist = sharedPlaylist;
        if (sourcePlaylist == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String playlistId = sourcePlaylist.id;
        // The four resource IDs default to 0 when absent. getStringArray throws
        // Resources.NotFoundException for an ID that does not exist, so callers must supply all
        // four.
        int filesResId = intent.getIntExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String saveFilename = intent.getStringExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME");
        // Saving needs both the flag and a non-empty filename. A null filename passes this check,
        // but savePlaylist then rejects it and reports ERROR_SAVING.
        boolean saveAfterExpanding = (!"".equals(saveFilename)) && (intent.getBooleanExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
        Playlist expandedPlaylist;
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, sourcePlaylist.id);
          expandedPlaylist = null;
          return;
        }
        else if (sourcePlaylist == null)
        {
          expandedPlaylist = null;
        }
        else
        {
          Resources resources = getResources();
          if (resources == null)
          {
            expandedPlaylist = null;
          }
          else
          {
            // The expander starts from the source's id and title, and the lines below copy its
            // description, art URL, author and category, so only the tracks come from the resource
            // arrays.
            this.builder = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
            if (this.builder == null)
            {
              expandedPlaylist = null;
            }
            else
            {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              Playlist.PlaylistExpander expander = this.builder;
              expander.description = sourcePlaylist.description;
              expander.artUrl = sourcePlaylist.artUrl;
              expander.author = sourcePlaylist.author;
              expander.category = sourcePlaylist.category;
              expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
            }
          }
        }
        // A cancel that arrives during expand is caught here and reported with the source playlist
        // id, even if a result was built.
        if ((this.builder != null) && (this.builder.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (expandedPlaylist == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
        else
        {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService receives the expanded playlist, before sharedPlaylist is replaced
          // below.
          AudioService.onPlaylistExpanded(expandedPlaylist);
          Intent expandedIntent = new Intent();
          expandedIntent.setAction("com.mivorio.dev897117.app1027671.Audio588515.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          expandedIntent.addCategory("android.intent.category.DEFAULT");
          // Replaced before the broadcast, so receivers calling getSharedPlaylist get the expanded
          // playlist.
          sharedPlaylist = expandedPlaylist;
          expandedIntent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
          this.broadcastManager.sendBroadcast(expandedIntent);
          // Saving runs after the EXPANDED broadcast, so the status moves from EXPANDED to SAVING
          // and then to SAVED or ERROR_SAVING.
          if (saveAfterExpanding) {
            savePlaylist(expandedPlaylist, saveFilename);
          }
        }
      }
      else if ("com.mivorio.dev897117.app1027671.Audio588515.PlaylistManager.action.SAVE".equals(action))
      {
        // Saves the current shared playlist; if none is stored, savePlaylist reports ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(sharedPlaylist, intent.getStringExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME"));
      }
      else if ("com.mivorio.dev897117.app1027671.Audio588515.PlaylistManager.action.CANCEL".equals(action))
      {
        // Cancelling is done in onStartCommand, before the request is queued.
      }
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes effect
      // while an earlier request is still running on the worker thread.
      if ("com.mivorio.dev897117.app1027671.Audio588515.PlaylistManager.action.CANCEL".equals(action))
      {
        this.cancelled = true;
        if (this.loader != null) {
          this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.builder != null) {
          this.builder.cancel();
        }
        stopSelf();
      }
    }
    // The CANCEL intent is still passed on and queued, and onHandleIntent does nothing with it.
    return super.onStartCommand(intent, flags, startId);
  }
}
