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
 * IntentService that loads, expands and saves playlists one request at a time on a worker thread,
 * reporting each outcome by local broadcast and persisting its status in shared preferences.
 */
public class Audio588515_PlaylistManager
  extends IntentService
{
  /**
   * Static, so every instance of the service and its callers see one playlist. LOAD and EXPAND
   * replace it; EXPAND and SAVE read it.
   */
  private static Playlist sharedPlaylist;
  private volatile PlaylistStatus status;
  /**
   * Set by a CANCEL and never reset, so once it is set, later LOAD and EXPAND requests handled by
   * this instance report as cancelled.
   */
  private volatile boolean cancelled = false;
  private volatile Playlist.PlaylistExpander builder;
  private volatile Playlist.PlaylistLoader loader;
  private LocalBroadcastManager broadcastManager;
  
  public Audio588515_PlaylistManager()
  {
    super("Audio588515_PlaylistManager");
    this.status = PlaylistStatus.UNKNOWN;
  }
  
  /**
   * Max age 0 turns off the staleness check. An intent built without this extra instead gets the
   * 86400000 ms (24 h) default in onHandleIntent.
   */
  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent("com.mivorio.dev897117.app1027671.Audio588515.PlaylistManager.action.LOAD", null, paramContext, Audio588515_PlaylistManager.class);
    localIntent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME", paramString);
    localIntent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }
  
  /* A positive maximum age rejects playlists whose saved time is older than it (or in the future) as stale. */
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist.PlaylistLoader localPlaylistLoader = this.loader;
    Playlist localObject = null;
    if (localPlaylistLoader != null)
    {
      PlaylistStatus localPlaylistStatus;
      try
      {
        // Now is taken before open, so the time open spends is not counted in the age. Example:
        // now 1,000,000 and saved 900,000 gives age 100,000, which is stale for a max age of
        // 60,000.
        long l1 = System.currentTimeMillis();
        this.loader.open(this, paramString);
        // A cancelled or interrupted loader returns null here without changing status.
        // onHandleIntent then tells cancellation apart by checking the loader.
        if ((!this.loader.isCancelled()) && (!this.loader.isFailed()))
        {
          long l2 = l1 - this.loader.timestamp;
          if ((paramLong > 0L) && ((l2 < 0L) || (l2 > paramLong)))
          {
            setStatus(PlaylistStatus.STALE);
            return localObject;
          }
          localObject = this.loader.readPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(localObject);
        }
        return localObject;
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        localPlaylistStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        localPlaylistStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(localPlaylistStatus);
    }
    return localObject;
  }
  
  /**
   * Reads the persisted status, so callers need no running service. valueOf throws
   * IllegalArgumentException if the stored string names no PlaylistStatus constant.
   */
  static PlaylistStatus readStatus(ContextWrapper paramContextWrapper)
  {
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.mivorio.dev897117.app1027671.Audio588515.PlaylistManager", Context.MODE_PRIVATE);
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS"))) {
      localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return localPlaylistStatus;
  }
  
  public static String getActionPrefix()
  {
    return "com.mivorio.dev897117.app1027671.Audio588515.PlaylistManager.";
  }
  
  static void setSharedPlaylist(Playlist paramPlaylist)
  {
    sharedPlaylist = paramPlaylist;
  }
  
  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    // A null playlist, or a null or empty filename, skips saving and is reported as ERROR_SAVING.
    // The filename extra is left out when it is null.
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(paramPlaylist);
      if (this.loader == null) {
        return;
      }
      try
      {
        this.loader.save(this, paramString);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(paramString);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }
  
  /**
   * Every change is committed synchronously, so isLoading, isSaving and isExpanding see it at
   * once. broadcastError reads this field, so it must be set first.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    saveStatusPref("STATUS", paramPlaylistStatus);
  }
  
  private void broadcastPlaylistSaved(String paramString)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.mivorio.dev897117.app1027671.Audio588515.PlaylistManager.broadcast.PLAYLIST_SAVED");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME", paramString);
    this.broadcastManager.sendBroadcast(localIntent);
  }
  
  private void saveStatusPref(String paramString, PlaylistStatus paramPlaylistStatus)
  {
    SharedPreferences localSharedPreferences = getSharedPreferences("com.mivorio.dev897117.app1027671.Audio588515.PlaylistManager", Context.MODE_PRIVATE);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString(paramString, paramPlaylistStatus.name());
        localEditor.commit();
      }
    }
  }
  
  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.mivorio.dev897117.app1027671.Audio588515.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.STATUS", this.status.name());
    if (paramString1 != null) {
      localIntent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME", paramString1);
    }
    if (paramString2 != null) {
      localIntent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    }
    this.broadcastManager.sendBroadcast(localIntent);
  }
  
  static Playlist getSharedPlaylist()
  {
    return sharedPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return readStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoading(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    // EXPANDING counts as loading here and also as saving in isSaving.
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSaving(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A loader is not marked cancelled while saving, so a save already underway is left to finish.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning()))) {
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((this.builder != null) && ((this.builder.isPending()) || (this.builder.isRunning()))) {
      this.builder.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent != null)
    {
      final String str1 = paramIntent.getAction();
      if ("com.mivorio.dev897117.app1027671.Audio588515.PlaylistManager.action.LOAD".equals(str1))
      {
        setStatus(PlaylistStatus.LOADING);
        String str6 = paramIntent.getStringExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME");
        long l2 = paramIntent.getLongExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        // Status moves to ERROR_LOADING before the broadcast, because broadcastError sends the
        // current status.
        if ((str6 == null) || ("".equals(str6)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(str6, null);
          return;
        }
        // Cancellation is checked before the null result, so a load cut short is reported as
        // CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
        final Playlist localPlaylist3 = loadPlaylist(str6, l2);
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(str6, null);
        }
        else if ((this.loader != null) && (this.loader.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(str6, null);
        }
        else if ((this.builder != null) && (this.builder.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(str6, null);
        }
        else if (localPlaylist3 == null)
        {
          Intent localIntent4 = new Intent();
          localIntent4.setAction("com.mivorio.dev897117.app1027671.Audio588515.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          localIntent4.addCategory("android.intent.category.DEFAULT");
          localIntent4.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.STATUS", this.status.name());
          localIntent4.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME", str6);
          this.broadcastManager.sendBroadcast(localIntent4);
        }
        else if (localPlaylist3 != null)
        {
          Intent localIntent5 = new Intent();
          localIntent5.setAction("com.mivorio.dev897117.app1027671.Audio588515.PlaylistManager.broadcast.PLAYLIST_LOADED");
          localIntent5.addCategory("android.intent.category.DEFAULT");
          sharedPlaylist = localPlaylist3;
          localIntent5.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME", str6);
          localIntent5.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.PLAYLIST_ID", localPlaylist3.id);
          this.broadcastManager.sendBroadcast(localIntent5);
        }
      }
      else if ("com.mivorio.dev897117.app1027671.Audio588515.PlaylistManager.action.EXPAND".equals(str1))
      {
        setStatus(PlaylistStatus.EXPANDING);
        final Playlist localPlaylist1 = sharedPlaylist;
        if (localPlaylist1 == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        // The id is kept before expanding, so error broadcasts name the source playlist.
        String str2 = localPlaylist1.id;
        // A missing resource id extra defaults to 0, which getStringArray rejects with
        // Resources.NotFoundException.
        int i = paramIntent.getIntExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILES_RES_ID", 0);
        int j = paramIntent.getIntExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.TITLES_RES_ID", 0);
        int k = paramIntent.getIntExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int m = paramIntent.getIntExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String str3 = paramIntent.getStringExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME");
        // Only an empty filename is excluded here. A null filename passes, and savePlaylist then
        // reports ERROR_SAVING.
        boolean bool = (!"".equals(str3)) && (paramIntent.getBooleanExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
        Playlist localPlaylist2;
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, localPlaylist1.id);
          localPlaylist2 = null;
          return;
        }
        else if (localPlaylist1 == null)
        {
          localPlaylist2 = null;
        }
        else
        {
          Resources localResources = getResources();
          if (localResources == null)
          {
            localPlaylist2 = null;
          }
          else
          {
            this.builder = new Playlist.PlaylistExpander(localPlaylist1.id, localPlaylist1.title);
            if (this.builder == null)
            {
              localPlaylist2 = null;
            }
            else
            {
              String[] arrayOfString1 = localResources.getStringArray(i);
              String[] arrayOfString2 = localResources.getStringArray(j);
              String[] arrayOfString3 = localResources.getStringArray(k);
              String[] arrayOfString4 = localResources.getStringArray(m);
              Playlist.PlaylistExpander localPlaylistExpander = this.builder;
              localPlaylistExpander.description = localPlaylist1.description;
              localPlaylistExpander.artUrl = localPlaylist1.artUrl;
              localPlaylistExpander.author = localPlaylist1.author;
              localPlaylistExpander.category = localPlaylist1.category;
              localPlaylist2 = localPlaylistExpander.expand(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
            }
          }
        }
        if ((this.builder != null) && (this.builder.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, str2);
          return;
        }
        if (localPlaylist2 == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, str2);
        }
        else
        {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService receives the expanded playlist, before sharedPlaylist is replaced
          // below.
          AudioService.onPlaylistExpanded(localPlaylist2);
          Intent localIntent2 = new Intent();
          localIntent2.setAction("com.mivorio.dev897117.app1027671.Audio588515.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          localIntent2.addCategory("android.intent.category.DEFAULT");
          sharedPlaylist = localPlaylist2;
          localIntent2.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.PLAYLIST_ID", localPlaylist2.id);
          this.broadcastManager.sendBroadcast(localIntent2);
          // Saving runs only after the EXPANDED broadcast, so listeners hear about the expansion
          // before the save result.
          if (bool) {
            savePlaylist(localPlaylist2, str3);
          }
        }
      }
      else if ("com.mivorio.dev897117.app1027671.Audio588515.PlaylistManager.action.SAVE".equals(str1))
      {
        // An absent shared playlist ends as ERROR_SAVING inside savePlaylist.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(sharedPlaylist, paramIntent.getStringExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME"));
      }
      else if ("com.mivorio.dev897117.app1027671.Audio588515.PlaylistManager.action.CANCEL".equals(str1))
      {
        // Cancelling is done in onStartCommand, before the request is queued.
      }
    }
  }
  
  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    if (paramIntent != null)
    {
      String str = paramIntent.getAction();
      // Handled here because onHandleIntent runs requests in order. A CANCEL queued there would
      // only run after the request it is meant to stop. The intent still goes to super, so it
      // reaches onHandleIntent.
      if ("com.mivorio.dev897117.app1027671.Audio588515.PlaylistManager.action.CANCEL".equals(str))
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
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
