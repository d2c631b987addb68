/*
 * Shows one playlist's tracks and plays them through a bound audio service, with seek bar,
 * play/pause, previous/next, shuffle and repeat controls. onStart binds the audio and cache
 * services and registers local receivers, and onStop removes them again. The playlist either
 * arrives from a playlist manager service as a LOADED or EXPANDED broadcast or is built straight
 * from resource arrays, and it is then synced with whatever the service already plays. Service
 * broadcasts keep the controls current, while modes and list position persist in preferences.
 * Track context menus set sounds after permission steps, share tracks, show track info or drive
 * cache downloads.
 */
package com.mivorio.dev897117.app1027671;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener and the adapter's track and item listener, which is why
 * refreshList passes this three times when it builds the PlaylistAdapter.
 */
public class Audio588506 extends MivorioActivity
  implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemClickListener
  {

  private static boolean firstRun = true;
  /**
   * Static, so every instance of this activity shares one gate; shouldShowAds asks it whether ads
   * may show.
   */
  private static MivorioActivity.AdGate adManager = new MivorioActivity.AdGate();

  /**
   * Set in onCreateOptionsMenu only when the refresh action is wanted, and null otherwise;
   * toggleRefreshProgress and stopRefreshProgress both check it before touching the action view.
   */
  private MenuItem refreshMenuItem;
  /**
   * Last text passed to setTrackTitle. It is kept even when the title view cannot be found, is
   * saved across recreation, and is compared with the no_track string to decide whether the title
   * may be overwritten or blanked.
   */
  private String statusText;
  /**
   * True when refresh progress was requested before the menu item existed; onCreateOptionsMenu
   * replays it once the item is inflated, and it survives recreation through the instance state.
   */
  private boolean progressWhenReady;
  /**
   * Decides whether onCreateOptionsMenu keeps or removes the refresh item; it is set when the
   * playlist is expandable, since only then is there anything to refresh.
   */
  private boolean refreshActionNeeded;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  private AudioServiceReceiver audioServiceReceiver;
  private SeekBar seekBar;
  private TextView timeCurrentView;
  private TextView timeTotalView;
  private TextView trackTitleView;
  private int toolbarColor;
  private ImageButton playButton;
  private ImageButton pauseButton;

  int playingIndex = -1; // Only used for the text to use for Sharing.
  /**
   * Sound type, one of the DIALOG_SET_*_PERMISSION values, and the track waiting on a permission
   * answer. A value of -1 in both means nothing is pending, and every path that finishes or
   * abandons the request resets both to -1.
   */
  private int pendingPermissionType = -1;
  private int pendingTrackIndex = -1;
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  /**
   * Starting colors only; applyThemeColors, called at the end of onCreate, replaces both before
   * any indicator is drawn.
   */
  private int activeColor = -0x20000001;
  private int inactiveColor = -0x20000001;
  /**
   * True once bindService has been called for the audio service but before the connection is
   * known. It keeps onStart from binding a second time and is cleared only in onStop after
   * unbinding.
   */
  private boolean bindPending = false;

  /**
   * Background pass that brings each track's cache entry in line with the files on disk and with
   * the audio service's playback state, and returns whether any entry changed. The owner field
   * must be set before execute, because doInBackground reaches the playlist and both services only
   * through it.
   */
  final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
  {
    Audio588506 owner;

    @Override
    protected void onPostExecute(Boolean changesMade)
    {
      // A cancelled task skips the redraw. notifyDataSetChanged runs here on the UI thread, and
      // only after doInBackground has reported at least one change.
      if (!isCancelled() && changesMade)
      {
        if (owner.recyclerView != null)
        {
          RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
      }
    } // onPostExecute

    @Override
    protected void onCancelled()
    {
    } // onCancelled

    @Override
    protected Boolean doInBackground(Void... ignore)
    {
      // Stays false unless some cache entry is rewritten, so a pass that finds everything
      // consistent leaves the list alone.
      boolean changesMade = false;
      Playlist pl = owner.playlist;
      // With no playlist, or no bound cache service, there is nothing to reconcile and the task
      // reports no change.
      if (pl != null && owner.cacheService != null)
      {
        // Both settings are read once per pass, so every track in this run is judged against the
        // same values even if a setting changes mid-loop.
        final boolean cachingAllowed = CachePrefs.isCacheEnabled();
        final boolean autoDownloadAllowed = CachePrefs.isAutoDownloadEnabled();
        // The first loop also updates play states from the service; the else branch below repeats
        // only the file checks, because there is no service to ask.
        if (owner.audioService != null)
        {
          boolean isPlayingThisPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
          // currentTrack is the service's item only when this playlist is the one playing;
          // otherwise it is AudioItem.empty(), which is what isSameAs is compared against for each
          // track.
          AudioItem currentTrack = isPlayingThisPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
          // The item at the current track index should be STREAMING or PLAYING, any other playing item is STOPPED
          int trackCount = owner.playlist.size();
          for (int i = 0; i < trackCount; ++i)
          {
            // Checked once per track, so a cancel from onStop ends the loop early; changes already
            // made in this pass are still reported.
            if (isCancelled())
              break;
            AudioItem track = owner.playlist.getItem(i);
            if (track != null)
            {
              String trackUrl = track.url;
              boolean isCurrentTrack = track.isSameAs(currentTrack);
              if (owner.cacheService.hasItem(trackUrl)) // Only care about items in cache
              {
                CacheItem item = owner.cacheService.getCacheItem(trackUrl);
                // Two cases are handled. A completed entry is rechecked against the disk and is
                // demoted if caching is off or its file has gone. A DOWNLOADED entry not yet
                // marked completed is promoted when its file exists, or reset to NONE when it does
                // not; either way that counts as a change.
                if (item.completed)
                {
                  // A cached item whose file is gone is no longer cached
                  if (!(cachingAllowed && owner.cachedFileExists(item.fileName)))
                  {
                    owner.cacheService.setItemCompleted(trackUrl, false);
                    changesMade = true;
                  }
                }
                else if (item.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if (cachingAllowed && owner.cachedFileExists(item.fileName))
                    owner.cacheService.setItemCompleted(trackUrl, true);
                  else
                    owner.cacheService.setItemState(trackUrl, CacheItem.CacheState.NONE);
                  changesMade = true;
                }

                // QUEUED tracks start downloading only when auto-download is on and the track is
                // downloadable and not a live stream. A PLAYING or STREAMING mark on any track
                // other than this playlist's current one is turned into STOPPED.
                CacheItem.CacheState state = item.state;
                if (autoDownloadAllowed && state == CacheItem.CacheState.QUEUED)
                {
                  if (track.isDownloadable() && !track.type.isLiveStream())
                    owner.cacheService.download(track.url);
                }
                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                    && (!isPlayingThisPlaylist || !isCurrentTrack))
                {
                  owner.cacheService.setItemState(trackUrl, CacheItem.CacheState.STOPPED);
                  changesMade = true;
                }
              }
              // Runs for the current track whether or not it has a cache entry. A playing service
              // marks it STREAMING or PLAYING, a paused one marks it PAUSED, and a stopped service
              // leaves its state unchanged.
              if (isPlayingThisPlaylist && isCurrentTrack)
              {
                if (owner.audioService.isPlaying())
                {
                  if (owner.audioService.isStreaming())
                    owner.cacheService.setItemState(trackUrl, CacheItem.CacheState.STREAMING);
                  else
                    owner.cacheService.setItemState(trackUrl, CacheItem.CacheState.PLAYING);
                  changesMade = true;
                }
                else if (owner.audioService.isPaused())
                {
                  owner.cacheService.setItemState(trackUrl, CacheItem.CacheState.PAUSED);
                  changesMade = true;
                }
              }
            }
          } // for each audio item
        } // have an audio service
        else
        {
          // The same completed and DOWNLOADED checks as the first loop, without any play-state
          // handling.
          int trackCount = owner.playlist.size();
          for (int i = 0; i < trackCount; ++i)
          {
            if (isCancelled())
              break;
            AudioItem track = owner.playlist.getItem(i);
            if (track != null)
            {
              // Only care about items in cache
              String trackUrl = track.url;
              if (owner.cacheService.hasItem(trackUrl))
              {
                CacheItem item = owner.cacheService.getCacheItem(trackUrl);
                if (item.completed)
                {
                  if (!(cachingAllowed && owner.cachedFileExists(item.fileName)))
                  {
                    owner.cacheService.setItemCompleted(trackUrl, false);
                    changesMade = true;
                  }
                }
                else if (item.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if (cachingAllowed && owner.cachedFileExists(item.fileName))
                    owner.cacheService.setItemCompleted(trackUrl, true);
                  else
                    owner.cacheService.setItemState(trackUrl, CacheItem.CacheState.NONE);
                  changesMade = true;
                }
              }
            }
          }
        }
      }

      return changesMade;
    } // doInBackground

  } // CacheSyncTask

  /**
   * Set by cacheConnection once bound and null until then; the download and delete actions below
   * start AudioCacheService with an intent while it is still null.
   */
  private AudioCacheService cacheService;
  /**
   * Takes bindService's return value in onStart, before the connection arrives, and goes back to
   * false in onStop or on disconnect.
   */
  private boolean cacheServiceBound;
  private ServiceConnection cacheConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      // The binder carries a serviceRef whose get() yields the AudioCacheService instance, which
      // is then kept in cacheService.
      ServiceBinder b = (ServiceBinder) service;
      cacheService = (AudioCacheService) b.serviceRef.get();
      cacheServiceBound = true;
      // switchFile selects the shared audio_cache.dat first, and only then is the per-activity
      // file passed to mergeAndDelete, so the merge targets the shared file.
      cacheService.switchFile("audio_cache.dat");
      cacheService.mergeAndDelete("Audio588506_cache.dat");
    } // onServiceConnected

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheServiceBound = false;
      adBanner = null;
    } // onServiceDisconnected

  }; // cacheConnection

  /**
   * Collapses the refresh action view and clears the pending flag, so a recreated menu does not
   * show progress again. It runs on PLAYLIST_EXPANDED, on an ERROR_EXPANDING error and in onStop.
   */
  private void stopRefreshProgress()
  {
      if (refreshMenuItem != null)
          android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
      progressWhenReady = false;
  } // stopRefreshProgress

  /**
   * Shows progress on the refresh item. With the item present it expands the action view and
   * clears progressWhenReady; without it, it records true so that onCreateOptionsMenu expands the
   * item after inflating.
   */
  private void toggleRefreshProgress()
  {
    boolean wasVisible = true;
    if (refreshMenuItem != null)
    {
      wasVisible = false;
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
    }
    progressWhenReady = wasVisible;
  } // toggleRefreshProgress

  /**
   * The playlist shown in the list. It is replaced wholesale when the manager broadcasts a load or
   * an expansion, and swapped for the service's own instance when both describe the same playlist.
   */
  private Playlist playlist;
  private AdHelper adBanner;

  /**
   * Set in onServiceConnected and cleared only in onDestroy, so it can stay non-null after onStop
   * has unbound the service.
   */
  private AudioService audioService;
  private boolean serviceBound = false;
  private final Handler handler = new Handler();
  /**
   * Switches for the context menu and share features; all start true and nothing in this class
   * changes them.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;
  /**
   * True when Playlist.isExpandable reports that the resource lists need expansion. It decides
   * between loading through the manager and building from resources, and whether onStop saves and
   * onRestart reloads the playlist.
   */
  private boolean playlistExpandable;
  /**
   * Read by refreshList and onServiceConnected, which play track 0 while it is true and then clear
   * it; onCreate starts it at false.
   */
  private boolean needsPlaylistRefresh;
  /**
   * Drives the blink: each tick shows the time when this is true, hides it when false, then flips
   * the flag.
   */
  private boolean titleVisible = false;
  /**
   * Cancelled and cleared in onStop when set.
   */
  private CacheSyncTask cacheTask;
  /**
   * Track index from the starting intent's AUTOPLAY_INDEX extra, or -1 for none. It is consumed
   * once, by whichever of refreshList or onServiceConnected first has both a playlist and a
   * service.
   */
  private int autoPlayTrack = -1;

  // Blinks the current time while paused
  private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {

      @Override
      public void run()
      {
        if (timeCurrentView != null)
        {
          // Two ticks make one full blink. resetBlink forces the view back to VISIBLE, whichever
          // phase the flag is in.
          if (titleVisible)
            timeCurrentView.setVisibility(View.VISIBLE);
          else
            timeCurrentView.setVisibility(View.INVISIBLE);
          titleVisible = !titleVisible;
        }
      }

    });

  /**
   * Lower-cases the activity type and appends a suffix, so "Audio" gives "audio_event".
   */
  private static String getAnalyticsEvent()
  {
    return "Audio".toLowerCase() + "_event";
  } // getAnalyticsEvent

  /**
   * Asks the playlist manager service to rebuild the playlist from the four resource arrays and
   * save the result to Audio588506_playlist.json. The result returns through
   * PlaylistManagerReceiver as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING, and both stop
   * the progress that is started at the end here.
   */
  private void expandPlaylist()
  {
    // Determine parameters for expansion
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Audio588506/playlist_93";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = this.getClass().getName();
    Intent intent = new Intent("com.mivorio.dev897117.app1027671.Audio588506.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio588506_PlaylistManager.class);
    // The expander's built playlist is handed to the manager through its static slot before
    // startService, because the intent itself carries only resource ids, the file name and the
    // save flag.
    Audio588506_PlaylistManager.setLoadedPlaylist(expander.build());
    intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILES_RES_ID", R.array.Audio588506_track_files);
    intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio588506_track_titles);
    intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio588506_track_descriptions);
    intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio588506_track_types);
    intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME", "Audio588506_playlist.json");
    intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    toggleRefreshProgress();
  } // expandPlaylist

  // Called when data changes in the playlist
  private void refreshList()
  {
    // Without the recycler view from onCreate there is nothing to show, and the autoplay checks
    // below are skipped as well.
    if (recyclerView == null)
      return;
    // The adapter is built once, with this activity as all three listeners; later calls only give
    // it the new playlist, so scroll state and view holders are kept.
    if (recyclerView.getAdapter() == null)
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio588506));
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null)
        adapter.setPlaylist(playlist);
    }
    // Scrolls to the position that saveListPosition last stored, so every refresh returns to it.
    restoreListPosition();
    if (playlist != null && audioService != null)
    {
      // A specific track index was requested: play it
      boolean thisPlaylistPlaying = false;
      if (autoPlayTrack >= 0)
      {
        Playlist current = audioService.getPlaylist();
        thisPlaylistPlaying = playlist.isSamePlaylist(current);
        // && binds tighter than ||, so this plays when the service is stopped, or when it is
        // paused on a different playlist. A paused track from this same playlist is left for the
        // user to resume.
        if (audioService.isStopped() || audioService.isPaused() && !thisPlaylistPlaying)
          playTrack(autoPlayTrack);
        // Cleared even when nothing was played, so the intent's autoplay request acts at most
        // once.
        autoPlayTrack = -1;
      }
      else if (needsPlaylistRefresh)
      {
        Playlist current = audioService.getPlaylist();
        thisPlaylistPlaying = playlist.isSamePlaylist(current);
        if (audioService.isStopped() || audioService.isPaused() && !thisPlaylistPlaying)
          playTrack(0);
      }
      // Cleared only when both playlist and service exist; otherwise the request waits for a later
      // refreshList or for onServiceConnected.
      needsPlaylistRefresh = false;
    }
  } // refreshList

  /**
   * Shuffle and repeat modes live in this named file, which any activity can open with
   * SHARED_PREFES. The list position instead uses getPreferences, which is private to this
   * activity.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences(SHARED_PREFES, Context.MODE_PRIVATE);
  } // getPrefs

  /**
   * The stored preference wins; the shown playlist, then the service, then OFF are used only when
   * loadRepeatMode returns null.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode mode = loadRepeatMode();
    if (mode == null)
    {
      if (playlist != null)
      {
        mode = playlist.repeatMode;
      }
      else if (audioService != null)
        mode = audioService.getRepeatMode();
      else
        mode = Playlist.RepeatMode.OFF;
    }

    return mode;
  } // getRepeatMode


  /**
   * Same order as getRepeatMode: stored preference, then playlist, then service, then SEQUENTIAL.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode mode = loadShuffleMode();
    if (mode == null)
    {
      if (playlist != null)
        mode = playlist.shuffleMode;
      else if (audioService != null)
        mode = audioService.getShuffleMode();
      else
        mode = Playlist.ShuffleMode.SEQUENTIAL;
    }

    return mode;
  } // getShuffleMode


  /**
   * One Toast is reused, so quick successive messages replace each other instead of queueing. Null
   * or empty messages are ignored.
   */
  private void showToast(String message)
  {
    if (message != null && message.length() > 0)
    {
      if (toast == null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  } // showToast


  /**
   * OFF takes the inactive color, ONE_TRACK swaps in the repeat-one icon, and ALL_TRACKS keeps the
   * plain repeat icon. The drawable and color held after the switch are what get applied, so
   * ONE_TRACK and ALL_TRACKS end up in the active color.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode)
  {
    ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (indicator != null)
    {
      int id = R.drawable.ic_repeat_black_24dp;
      int color = activeColor;
      switch (mode)
      {
        case OFF:
          color = inactiveColor;
          break;
        case ALL_TRACKS:
          indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          break;
        case ONE_TRACK:
          id = R.drawable.ic_repeat_one_black_24dp;
          break;
      }
      indicator.setImageDrawable(getResources().getDrawable(id));
      indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  } // updateRepeatIndicator


  /**
   * Applies the mode to the service and the shown playlist, redraws the indicator, then stores the
   * mode's enum name so that loadRepeatMode returns it next time. commit writes synchronously on
   * the calling thread.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
  {
    if (audioService != null)
      audioService.setRepeatMode(mode);
    if (playlist != null)
      playlist.repeatMode = mode;
    updateRepeatIndicator(mode);
    SharedPreferences options = getPrefs();
    if (options != null)
    {
      SharedPreferences.Editor editor = options.edit();
      if (editor != null)
      {
        editor.putString(STATE_REPEAT_MODE, mode.name());
        editor.commit();
      }
    }
    if (toastMessage != null && toastMessage.length() > 0)
      showToast(toastMessage);
  } // setRepeatMode


  /**
   * SEQUENTIAL resets the icon and keeps the inactive color, SHUFFLE keeps the current icon and
   * uses the active color, and any other mode resets the icon in the inactive color and returns
   * early.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode)
  {
    ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (indicator != null)
    {
      int id = R.drawable.ic_shuffle_black_24dp;
      int color = inactiveColor;

      switch (mode)
      {
        case SEQUENTIAL:
          indicator.setImageDrawable(getResources().getDrawable(id));
          break;

        case SHUFFLE:
          color = activeColor;
          break;

        default:
          indicator.setImageDrawable(getResources().getDrawable(id));
          indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
          return;
      }
      indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  } // updateShuffleIndicator


  /**
   * When switching to SHUFFLE, the shown playlist is shuffled, and the service's playlist is
   * shuffled as well only if it is a different playlist. Example: showing A while the service
   * plays B shuffles both; showing and playing A shuffles A once.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
  {
    if (playlist != null)
    {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE)
        playlist.shuffle();
    }
    Playlist playingPlaylist = null;
    if (audioService != null)
      playingPlaylist = audioService.getPlaylist();
    if (playingPlaylist != null)
    {
      playingPlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE)
      {
        boolean differentPlaylists = true;
        if (this.playlist != null)
          differentPlaylists = !playingPlaylist.isSamePlaylist(this.playlist);
        if (differentPlaylists)
          playingPlaylist.shuffle();
      }
    }
    updateShuffleIndicator(mode);
    SharedPreferences options = getPrefs();
    if (options != null)
    {
      SharedPreferences.Editor editor = options.edit();
      if (editor != null)
      {
        editor.putString(STATE_PLAYLIST_MODE, mode.name());
        editor.commit();
      }
    }
    if (toastMessage != null && toastMessage.length() > 0)
      showToast(toastMessage);
  } // setShuffleMode


  /**
   * valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode name. Because
   * the default is SEQUENTIAL's name, the result is null only when getPrefs returns null.
   */
  private Playlist.ShuffleMode loadShuffleMode()
  {
    SharedPreferences options = getPrefs();
    return options != null ? Playlist.ShuffleMode.valueOf(options.getString(STATE_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
  } // loadShuffleMode


  /**
   * Same rules as loadShuffleMode: an unknown stored name throws, and the OFF default means null
   * comes back only when there are no preferences.
   */
  private Playlist.RepeatMode loadRepeatMode()
  {
    SharedPreferences options = getPrefs();
    return options != null ? Playlist.RepeatMode.valueOf(options.getString(STATE_REPEAT_MODE, Playlist.RepeatMode.OFF.name())) : null;
  } // loadRepeatMode


  /**
   * Redraws both indicators from the effective modes, so they match the preferences even before
   * any playlist or service exists.
   */
  private void updateIndicators()
  {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  } // updateIndicators


  /**
   * Reads STATE_INDEX with 0 as the default, so a first launch scrolls to the top. It needs
   * layoutManager, which onCreate sets.
   */
  private void restoreListPosition()
  {
    SharedPreferences sharedPrefs = this.getPreferences(Context.MODE_PRIVATE);
    if (sharedPrefs != null)
    {
      int listIndex = sharedPrefs.getInt(STATE_INDEX, 0);
      if (this.layoutManager != null)
        this.layoutManager.scrollToPosition(listIndex);
    }
  } // restoreListPosition


  /**
   * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for example
   * with an empty list, and that is stored as 0. The player state and current track are written
   * alongside the position when a playlist exists.
   */
  private void saveListPosition()
  {
    LinearLayoutManager layout = this.layoutManager;
    if (layout != null)
    {
      int listIndex = layout.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1)
        listIndex = 0;
      SharedPreferences sharedPrefs = this.getPreferences(Context.MODE_PRIVATE);
      if (sharedPrefs != null)
      {
        SharedPreferences.Editor sharedEdit = sharedPrefs.edit();
        if (sharedEdit != null)
        {
          sharedEdit.putInt(STATE_INDEX, listIndex);
          if (playlist != null)
          {
            sharedEdit.putString(STATE_PLAYER, playlist.playerState.name());
            sharedEdit.putInt(STATE_TRACK, playlist.getCurrentIndex());
          }
          sharedEdit.commit();
        }
      }
    }
  } // saveListPosition


  /**
   * Hands the current playlist to the manager's static slot and asks the manager to write it to
   * Audio588506_playlist.json. Its PLAYLIST_SAVED reply changes nothing here.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev897117.app1027671.Audio588506.PlaylistManager.action.SAVE", null, this, Audio588506_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME", "Audio588506_playlist.json");
    Audio588506_PlaylistManager.setLoadedPlaylist(playlist);
    startService(intent);
  } // savePlaylist


  /**
   * Asks the manager to read the saved playlist, passing maxAge in milliseconds: 0 when a fresh
   * copy is wanted, ONE_DAY_MILLIS otherwise. The reply arrives as PLAYLIST_LOADED, or as
   * PLAYLIST_NOT_LOADED, which starts expandPlaylist.
   */
  private void loadPlaylist(long maxAge)
  {
    Intent intent = new Intent("com.mivorio.dev897117.app1027671.Audio588506.PlaylistManager.action.LOAD", null, this, Audio588506_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME", "Audio588506_playlist.json");
    intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  } // loadPlaylist


  // Brings the loaded playlist in line with the one the service is playing
  private void syncWithPlayingPlaylist(Playlist loaded)
  {
    // Nothing happens without both a service and a loaded playlist. If the service plays an
    // unrelated playlist, the method returns early and the service keeps it; otherwise the loaded
    // copy takes over the current index and player state and becomes the service's playlist.
    if (audioService != null && loaded != null)
    {
      Playlist playingPlaylist = audioService.getPlaylist();
      if (playingPlaylist != null)
      {
        // When the service already holds this activity's own playlist object, the index lookup is
        // skipped and only the player state is copied.
        if (playingPlaylist != playlist)
        {
          if (!playingPlaylist.isSamePlaylist(loaded))
            return;
          // The service's stored index is trusted only if the item at it is the one actually
          // playing; otherwise the playing item is searched for in the loaded list, first as an
          // item and then by URL. Example: index 3 holds a different item and the playing item
          // sits at 5 in the loaded list, so 5 is used.
          int currentTrackIndex = playingPlaylist.getCurrentIndex();
          if (currentTrackIndex == -1 || !AudioItem.areSame(playingPlaylist.getItem(currentTrackIndex), audioService.getCurrentItem()))
          {
            AudioItem currentTrack = audioService.getCurrentItem();
            if (currentTrack != null)
            {
              currentTrackIndex = loaded.indexOf(currentTrack);
              if (currentTrackIndex == -1)
                currentTrackIndex = loaded.indexOfUri(currentTrack.url);
            }
            else
              currentTrackIndex = -1;
          }
          // An index of -1, or one outside the loaded list, leaves the loaded playlist's own
          // current index unchanged.
          if (loaded.isValidIndex(currentTrackIndex))
            loaded.setCurrentIndex(currentTrackIndex);
        }
        loaded.playerState = audioService.getState();
      }
      audioService.setPlaylist(loaded);
      // startPosition is reset to 0 here, as at every other place this activity hands the service
      // a playlist.
      audioService.startPosition = 0;
    }
  } // syncWithPlayingPlaylist


  /**
   * True only when a service and a playlist are present and the service's playlist matches by
   * isSamePlaylist, which need not be the same object.
   */
  private boolean isPlayingThisPlaylist()
  {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  } // isPlayingThisPlaylist

  /**
   * Before API 23 no runtime grant exists for writing system settings, so the check passes; from
   * API 23 on, Settings.System.canWrite decides.
   */
  private boolean canWriteSettings()
  {
    boolean canWrite = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      canWrite = Settings.System.canWrite(this);
    return canWrite;
  }

  private static boolean isExternalStorageMounted()
  {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  } // isExternalStorageMounted

  /**
   * A missing TelephonyManager counts as telephony being present. Only PHONE_TYPE_NONE, on devices
   * without a phone radio, reports false, which hides the ringtone item and blocks setting a
   * ringtone.
   */
  private boolean hasTelephony()
  {
    TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  } // hasTelephony

  /**
   * False for a null or empty name, or with no cache service; otherwise it checks for the file at
   * the path the cache service builds from that name.
   */
  private boolean cachedFileExists(String fileName)
  {
    return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
  } // cachedFileExists

  /**
   * Records the pending request, explains it, and on OK opens the system write-settings screen for
   * this package. The answer returns to onActivityResult under REQUEST_WRITE_SETTINGS, which
   * carries on to handleStoragePermission. Cancel, the back key or any other button clears the
   * pending request.
   */
  private void requestWriteSettingsPermission(int type, int trackIndex)
  {
    this.pendingPermissionType = type;
    this.pendingTrackIndex = trackIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          switch (which)
          {
            case DialogInterface.BUTTON_POSITIVE:
              // Api 23+ requires a specific permission screen to allow writing system settings
              {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.mivorio.dev897117.app1027671"));
                Audio588506.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
              }
              break;

            case DialogInterface.BUTTON_NEGATIVE:
            default:
              Audio588506.this.pendingPermissionType = -1;
              Audio588506.this.pendingTrackIndex = -1;
              break;
          }
        }

      },
      new DialogInterface.OnCancelListener() {

        @Override
        public void onCancel(DialogInterface dialog)
        {
          Audio588506.this.pendingPermissionType = -1;
          Audio588506.this.pendingTrackIndex = -1;
        }

      });
  } // requestWriteSettingsPermission(type)

  /**
   * Builds "title (album, artist, year)" using only the parts present, then appends the URL for
   * remote items. With no title it falls back to the URL alone, and the result is always wrapped
   * in the listening_to string. Example: title "T", artist "B", no album or year gives "T (B)".
   */
  private String getNowPlayingText(AudioItem item)
  {
    String text = "";
    if (item != null)
    {
      String title = item.title;
      if (title != null && title.length() > 0)
      {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if (hasAlbum || hasArtist || hasYear)
        {
          text = title + " (";
          if (hasAlbum)
          {
            text += album;
            if (hasArtist)
              text += ", " + artist;
            if (hasYear)
              text += ", " + year;
          }
          else if (hasArtist)
          {
            text += artist;
            if (hasYear)
              text += ", " + year;
          }
          else if (hasYear)
            text += year;
          text += ")";
        }
        else
          text = title;
        if (item.isRemote())
        {
          if (text.length() > 0)
            text += " ";
          text += item.url;
        }
      }
      else
      {
        String url = item.url;
        if (url != null && url.length() > 0)
          text = item.url;
      }
    }
    return getString(R.string.listening_to, text);
  } // getNowPlayingText

  /**
   * Handles the manager's replies; LocalBroadcastManager delivers them on the main thread, so
   * views and fields can be touched directly.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev897117.app1027671.Audio588506.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Computed before playlist is replaced: true when the service has no playlist or plays the
        // one currently shown, in which case the new copy must be handed to the service too.
        boolean setPlaylistNow = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

        // The modes are read before the assignment because getRepeatMode and getShuffleMode can
        // fall back to the playlist's own modes, which would then come from the loaded file
        // instead.
        Playlist.RepeatMode repeatModeBeforeUpdatingListData = getRepeatMode();
        Playlist.ShuffleMode shuffleModeBeforeUpdatingListData = getShuffleMode();

        Playlist loaded = Audio588506_PlaylistManager.getLoadedPlaylist();
        if (loaded != null)
        {
          playlist = loaded;
          playlist.repeatMode = repeatModeBeforeUpdatingListData;
          playlist.shuffleMode = shuffleModeBeforeUpdatingListData;

          // Sync with the currently playing playlist
          syncWithPlayingPlaylist(playlist);

          refreshList();
          updateIndicators();
          // Save so it persists next load
          savePlaylist();
          // If it was set before, change it again
          if (setPlaylistNow)
          {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          // Redraws the controls now that the service may hold the new playlist object.
          updateMusicControls();
          // Need to indicate paused state even if it wasn't previously known
          if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            startBlink();
        }

      }
      else if ("com.mivorio.dev897117.app1027671.Audio588506.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // No usable saved copy exists, so a fresh expansion is started; its result comes back as
        // PLAYLIST_EXPANDED.
        expandPlaylist();
      }
      else if ("com.mivorio.dev897117.app1027671.Audio588506.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // Same steps as PLAYLIST_LOADED, except that nothing is saved here, since expandPlaylist
        // already asked the manager to save after expanding. Progress is stopped even when no
        // playlist came back.
        boolean setPlaylistNow = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatModeBeforeUpdatingListData = getRepeatMode();
        Playlist.ShuffleMode shuffleModeBeforeUpdatingListData = getShuffleMode();
        Playlist loaded = Audio588506_PlaylistManager.getLoadedPlaylist();
        if (loaded != null)
        {
          playlist = loaded;
          playlist.repeatMode = repeatModeBeforeUpdatingListData;
          playlist.shuffleMode = shuffleModeBeforeUpdatingListData;
          // Sync with the currently playing playlist and preserve the position as best as possible
          syncWithPlayingPlaylist(playlist);
          refreshList();
          updateIndicators();
          // If it was set before, change it again
          if (setPlaylistNow)
          {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        stopRefreshProgress();
      }
      else if ("com.mivorio.dev897117.app1027671.Audio588506.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
        // Nothing to update
      }
      else if ("com.mivorio.dev897117.app1027671.Audio588506.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String statusName = intent.getStringExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.STATUS");
        if (statusName != null)
        {
          // valueOf throws for a status name it does not know. Only ERROR_EXPANDING is handled,
          // and it stops the refresh progress.
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status)
          {
            case ERROR_EXPANDING:
              stopRefreshProgress();
              break;
          }
        }
      }
    }
  } // PlaylistManagerReceiver

  /**
   * Registered in onStart for both ringtone results; neither outcome changes anything on this
   * screen.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev897117.app1027671.SetRingtoneService.RINGTONE_SET".equals(action))
      {
        // Nothing to update
      }
      else if ("com.mivorio.dev897117.app1027671.SetRingtoneService.ERROR".equals(action))
      {
        // Nothing to update
      }
    }

  } // SetRingtoneReceiver

  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;

  /**
   * Looks the seek bar up again on each call, because onStop clears the field. With this playlist
   * playing, it fills the bar, times and title from the service and starts polling; otherwise it
   * resets everything to the no-track state.
   */
  private void updateMusicControls()
  {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null)
    {
      if (audioService != null && isPlayingThisPlaylist())
      {
        seekBar.setEnabled(true);
        if (audioService.isPrepared())
        {
          seekBar.setMax(audioService.getDuration());
          // Check title for "No Track" in case the order of broadcasts was off
          if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
            setTrackTitle(audioService.getNowPlayingText());
          // The service reports -1 when it has no position, and that is shown as 0:00.
          int currentPosition = audioService.getCurrentPosition();
          if (currentPosition != -1)
          {
            seekBar.setProgress(currentPosition);
            setCurrentTime(TimeFormatter.format(currentPosition));
          }
          else
          {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
          int duration = audioService.getDuration();
          if (duration != -1)
            setTotalTime(TimeFormatter.format(duration));
          else
            setTotalTime("0:00");
          if (audioService.isPlaying())
          {
            // Starts the one-second polling loop in progressRunnable, which keeps reposting itself
            // for as long as the service is playing.
            seekBar.postDelayed(progressRunnable, 1000);
          }
        }
        else
          seekBar.setProgress(0);
        // Only drags by the user seek, and only while this playlist is the one playing; the time
        // label follows the drag either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

          @Override
          public void onStartTrackingTouch(SeekBar bar)
          {
          }

          @Override
          public void onStopTrackingTouch(SeekBar bar)
          {
          }

          @Override
          public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
          {
            if (fromUser && audioService != null)
            {
              if (Audio588506.this.isPlayingThisPlaylist())
                audioService.seekTo(progress);
              setCurrentTime(TimeFormatter.format(progress));
            }
          }

        });
        updatePlayPauseButtons(audioService.isPlaying());
      }
      else
      {
        // Back to "No Track"
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        resetBlink();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
    }
  } // updateMusicControls

  /**
   * Polls the service position once a second while it plays. It stops rescheduling once isPlaying
   * turns false, and does nothing at all after onStop has cleared seekBar.
   */
  private Runnable progressRunnable = new Runnable() {

      @Override
      public void run()
      {
        if (audioService != null && seekBar != null)
        {
          int position = audioService.getCurrentPosition();
          if (position != -1)
          {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          }
          else
          {
            seekBar.setProgress(position);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying())
            seekBar.postDelayed(Audio588506.this.progressRunnable, 1000);
        }
      }

    };

  private LocalBroadcastManager broadcastManager;
  private ServiceConnection serviceConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
      ServiceBinder b = (ServiceBinder) service;
      audioService = (AudioService) b.serviceRef.get();
      serviceBound = true;
      // Display initial state
      Audio588506.this.updateMusicControls();
      // Need to indicate paused state even if it wasn't previously known
      if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
        startBlink();
      if (playlist != null && audioService != null)
      {
        Playlist servicePlaylist = audioService.getPlaylist();
        // A non-empty copy of the same playlist in the service replaces ours, so both share one
        // object and the service's index. If the service has no playlist or an empty one, ours is
        // given to it; a different non-empty playlist in the service is left alone.
        if (servicePlaylist != null && servicePlaylist.size() != 0)
        {
          if (playlist.isSamePlaylist(servicePlaylist))
          {
            playlist = servicePlaylist;
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            PlaylistAdapter adapter = (PlaylistAdapter) Audio588506.this.recyclerView.getAdapter();
            if (adapter != null)
              adapter.setPlaylist(servicePlaylist);
          }
        }
        else {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
        }
        // Unlike refreshList, this does not check whether the service is busy: a requested track
        // plays, and otherwise track 0 plays when a refresh asked for it.
        if (autoPlayTrack >= 0)
        {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          needsPlaylistRefresh = false;
        }
        else if (needsPlaylistRefresh)
        {
          playTrack(0);
          needsPlaylistRefresh = false;
        }
      }
      updateIndicators();
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      serviceBound = false;
    }

  }; // serviceConnection


  /**
   * The view is looked up once and cached; if it cannot be found the call does nothing.
   */
  private void setCurrentTime(String text)
  {
    if (timeCurrentView == null)
      timeCurrentView = (TextView) findViewById(R.id.time_current);
    if (timeCurrentView != null)
    {
      timeCurrentView.setText(text);
    }
  } // setCurrentTime


  private void setTotalTime(String text)
  {
    if (timeTotalView == null)
      timeTotalView = (TextView) findViewById(R.id.time_total);
    if (timeTotalView != null)
    {
      timeTotalView.setText(text);
    }
  } // setTotalTime


  /**
   * statusText is updated even when the view cannot be found, so later comparisons against the
   * no_track text see the latest value.
   */
  private void setTrackTitle(String text)
  {
    statusText = text;
    if (trackTitleView == null)
      trackTitleView = (TextView) findViewById(R.id.track_title);
    if (trackTitleView != null)
    {
      trackTitleView.setText(text);
    }
  } // setTrackTitle


  /**
   * Resets the bar and the time label only; the total time and the title keep their values.
   */
  private void resetSeekBar()
  {
    if (seekBar == null)
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null)
      seekBar.setProgress(0);
    setCurrentTime("0:00");
  } // resetSeekBar


  /**
   * BlinkTimer runs the blink Runnable declared with blinkTask.
   */
  private void startBlink()
  {
    if (blinkTask != null)
      blinkTask.start();
  } // startBlink


  /**
   * Does nothing if the time view was never looked up; otherwise it stops blinking and leaves the
   * time visible, whatever phase the blink was in.
   */
  private void resetBlink()
  {
    if (blinkTask != null && timeCurrentView != null)
    {
      blinkTask.stop();
      timeCurrentView.setVisibility(View.VISIBLE);
    }
  } // resetBlink


  /**
   * The item is read from the adapter, so nothing plays before refreshList has set one up, and
   * nothing plays without a service. The service gets this playlist, then a play intent with the
   * index; if it is not bound, the same intent binds it and onServiceConnected redraws the
   * controls.
   */
  private void playTrack(int position)
  {
    if (playlist != null)
      playlist.setCurrentIndex(position);
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem itemToPlay = adapter != null ? (AudioItem) adapter.getItem(position) : null;
    if (itemToPlay != null && audioService != null)
    {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setAutoResume(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev897117.app1027671.extra.TRACK_INDEX", position);
      startService(intent);
      trackTitleView = null; // Force recreate
      if (!serviceBound)
      {
        bindPending = true;
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
      }
      else
      {
        this.updateMusicControls();
      }
    }
  } // playTrack

  /**
   * OK and Cancel share one click handler, which tells them apart by its which argument; a back
   * press or outside touch goes to cancelListener instead.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener cancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, handler).setNegativeButton(android.R.string.cancel, handler).setOnCancelListener(cancelListener).create().show();
  } // showConfirmDialog(String, OnClickListener, OnCancelListener);

  /**
   * True for a URL that differs from lastHtml; a null URL is never new.
   */
  private boolean isNewHtml(String newHtml)
  {
    return newHtml != null && !newHtml.equals(lastHtml);
  } // isNewHtml

  /**
   * Sound types. They serve as pendingPermissionType values and as the request code for
   * requestPermissions, so onRequestPermissionsResult can switch on them. They share numbers with
   * the dialog ids but are never passed to showDialog.
   */
  static final int DIALOG_SET_RINGTONE_PERMISSION = 1;
  static final int DIALOG_SET_NOTIFICATION_PERMISSION = 2;
  static final int DIALOG_SET_ALARM_PERMISSION = 3;

  /**
   * With WRITE_EXTERNAL_STORAGE granted it sets the sound at once and clears the pending request.
   * Otherwise it asks for the permission, showing an explanation first when the platform says one
   * is due, and the grant returns to onRequestPermissionsResult with the type as request code.
   */
  private void handleStoragePermission(int type, int trackIndex)
  {
    this.pendingPermissionType = type;
    this.pendingTrackIndex = trackIndex;
    boolean hasPermissionToStore = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    if (hasPermissionToStore)
    {
      switch (type)
      {
        case DIALOG_SET_RINGTONE_PERMISSION:
          setItemAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;

        case DIALOG_SET_NOTIFICATION_PERMISSION:
          setItemAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;

        case DIALOG_SET_ALARM_PERMISSION:
          setItemAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
      }
      this.pendingPermissionType = -1;
      this.pendingTrackIndex = -1;
    }
    else
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              switch (which)
              {
                // The request code comes from pendingPermissionType at click time, which still
                // holds type because only the cancel paths reset it.
                case DialogInterface.BUTTON_POSITIVE:
                  // Request permission
                  ActivityCompat.requestPermissions(Audio588506.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                  break;

                case DialogInterface.BUTTON_NEGATIVE:
                default:
                  Audio588506.this.pendingPermissionType = -1;
                  Audio588506.this.pendingTrackIndex = -1;
                  break;
              }
            }

          },
          new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog)
            {
              Audio588506.this.pendingPermissionType = -1;
              Audio588506.this.pendingTrackIndex = -1;
            }

          });
      }
      else
      {
        // Directly ask for the permission
        ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
      }
    }
  } // handleStoragePermission

  /**
   * Play and pause swap visibility: pause shows only when asked for and this playlist is the one
   * playing. Example: a Preparing broadcast passes true and pause shows; a caller passing true
   * while another playlist plays still gets play.
   */
  private void updatePlayPauseButtons(boolean useController)
  {
    boolean showPause = useController && isPlayingThisPlaylist();
    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null)
    {
      if (showPause)
        playButton.setVisibility(View.GONE);
      else
        playButton.setVisibility(View.VISIBLE);
    }
    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null)
    {
      if (showPause)
        pauseButton.setVisibility(View.VISIBLE);
      else
        pauseButton.setVisibility(View.GONE);
    }
  } // updatePlayPauseButtons

  /**
   * Checks run in order: external storage mounted, a playlist present, a valid index, not a live
   * stream, and for ringtones a phone radio. Each failure shows a long toast; success hands the
   * item, folder and type to SetRingtoneService, whose outcome reaches SetRingtoneReceiver.
   */
  private void setItemAsSound(int position, int type)
  {
    if (isExternalStorageMounted())
    {
      Playlist currentPlaylist = playlist;
      if (currentPlaylist != null)
      {
        AudioItem item = currentPlaylist.isValidIndex(position) ? currentPlaylist.getItem(position) : null;
        if (item != null)
        {
          if (item.type.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
          }
          else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
          else
          {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev897117.app1027671.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev897117.app1027671.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
            intent.putExtra("com.mivorio.dev897117.app1027671.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
          }
        }
        else
        {
          // Tried to grab selected element but didn't have it
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else
    {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }
  } // setItemAsSound

  /**
   * Maps a RingtoneManager type to its label. Any other value throws IllegalArgumentException; the
   * callers here pass only RINGTONE, NOTIFICATION or ALARM.
   */
  private String getSoundTypeName(int type)
  {
    int name = R.string.notification_sound;
    switch (type)
    {
      case RingtoneManager.TYPE_RINGTONE:
        name = R.string.ringtone;
        break;

      case RingtoneManager.TYPE_NOTIFICATION:
        name = R.string.notification_sound;
        break;

      case RingtoneManager.TYPE_ALARM:
        name = R.string.alarm_sound;
        break;

      default:
        throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
    }

    return getString(name);
  } // getSoundTypeName

  // Request code for the system screen that allows writing settings
  private static final int REQUEST_WRITE_SETTINGS = 50;
  /**
   * 24 × 60 × 60 × 1000 = 86,400,000 milliseconds, the maximum age of a saved playlist accepted by
   * normal loads.
   */
  private static final long ONE_DAY_MILLIS = 86400000L;
  // Track index to auto play, passed in by the starting intent
  public static final String AUTOPLAY_INDEX = "AutoPlayTrack";
  /**
   * Name of the preferences file that holds the shuffle and repeat modes; it is public so other
   * classes can open the same file.
   */
  public static final String SHARED_PREFES = "com.mivorio.dev897117.app1027671.AudioActivity";
  /**
   * Keys for the mode file, the activity's own preferences or the saved instance state; only the
   * two mode keys go into SHARED_PREFES.
   */
  private static final String STATE_PLAYLIST_MODE = "PLAYLIST_MODE";
  private static final String STATE_REPEAT_MODE = "REPEAT_MODE";
  private static final String STATE_INDEX = "listIndex";
  private static final String STATE_PLAYER = "playerState";
  private static final String STATE_TRACK = "currentTrack";
  private static final String STATE_LAST_HTML = "LastBad7Html";
  private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
  private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
  private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
  private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
  private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
  private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
  private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
  private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
  private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
  private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
  private static final String STATE_STATUS_TEXT = "StatusText";

  /**
   * Contents of the track info dialog. They are filled by the tag listener or by setTrackInfo and
   * restored in onCreate, so after a recreation the dialog shows the same text and scroll offset.
   */
  boolean showingTrackInfo;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  int trackInfoScrollY;
  /**
   * Track whose info is being fetched. It is set before the progress dialog is shown, cleared when
   * a result or a cancel arrives, and saved so that a recreated activity knows a fetch was under
   * way.
   */
  AudioItem pendingTrackItem;
  /**
   * The running fetch, kept so that cancelling the progress dialog, or onDestroy, can cancel it.
   */
  TrackInfoTask trackInfoTask;
  /**
   * volatile, so a write on another thread is seen by the main thread without extra locking.
   */
  volatile String lastHtml;
  /**
   * Inflated in onCreateDialog and filled in onPrepareDialog; null until the track info dialog has
   * been created once.
   */
  private View trackInfoView;

  /**
   * True between onRetainCustomNonConfigurationInstance and the next onPause.
   */
  private boolean configRetained;

  /**
   * Ad permission comes from the static AdGate, queried with the key "none".
   */
  @Override
  protected final boolean shouldShowAds() {
    return adManager.isAllowed(this, "none");
  }

  @Override
  protected final void setContentLayout()
  {
    setContentView(R.layout.audio_main);
  } // initContentView

  /**
   * Runs the base refresh first, then reloads the banner into contentAdLayout.
   */
  @Override
  public final void refreshAds()
  {
    super.refreshAds();
    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  } // showBannerAd

  @Override
  protected void onUserLeaveHint() {
  } // onUserLeaveHint

  @Override
  protected final String getActivityTitle() {
    return getString(R.string.Audio588506_activity_title);
  } // getTitleText


  @Override
  protected final void applyColors(int toolbarColor, int activeColor)
  {
    // If it isn't -1, the toolbar color was overridden as well
    if (toolbarColor != -1)
    {
      this.toolbarColor = toolbarColor;
      LinearLayout playerControls = (LinearLayout) findViewById(R.id.music_controls);
      if (playerControls != null)
             playerControls.setBackgroundColor(this.toolbarColor);
    }
    // An activeColor of -1 tells applyThemeColors to derive the color from the toolbar theme.
    applyThemeColors(activeColor);
  } // onThemeColorChanged

  /**
   * With -1, activeColor becomes the toolbar theme's foreground color; inactiveColor becomes that
   * theme's secondary color relative to it. Without a toolbar theme, inactiveColor equals
   * activeColor, and a -1 argument then keeps the previous activeColor. The playback and time
   * views take the active color.
   */
  private void applyThemeColors(int activeColor)
  {
    if (activeColor == -1)
    {
      // No color was given, so compute the active color from the toolbar theme
      int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (themeId != 0)
      {
        this.activeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeId));
      }

    }
    else
    {
      this.activeColor = activeColor;
    }
    this.inactiveColor = this.activeColor;
    int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (themeId != 0)
    {
      this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), this.activeColor);
    }

    ImageView playIcon = (ImageView) findViewById(R.id.play);
    if (playIcon != null)
      playIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    playIcon = (ImageView) findViewById(R.id.pause);
    if (playIcon != null)
      playIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);

    TextView trackTitle = (TextView) findViewById(R.id.track_title);
    if (trackTitle != null)
      trackTitle.setTextColor(this.activeColor);

    TextView currentTime = (TextView) findViewById(R.id.time_current);
    if (currentTime != null)
      currentTime.setTextColor(this.activeColor);

    ImageView previousButton = (ImageView) findViewById(R.id.prev);
    if (previousButton != null)
      previousButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);

    ImageView nextButton = (ImageView) findViewById(R.id.next);
    if (nextButton != null)
      nextButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);

    ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
    // Shuffle and repeat start in the inactive color here; updateIndicators later recolors them to
    // match the current modes.
    if (shuffleButton != null)
      shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);

    ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatButton != null)
      repeatButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);

    TextView totalTime = (TextView) findViewById(R.id.time_total);
    if (totalTime != null)
      totalTime.setTextColor(this.activeColor);
  } // applyThemeColors

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // The same local manager registers the receivers in onStart and unregisters them in onStop.
    broadcastManager = LocalBroadcastManager.getInstance(this);

    this.setActivityTitle(R.string.Audio588506_activity_title);

    // Set up player UI
    ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
    // The stub is inflated into the player bar; if inflation yields nothing, the stub is hidden
    // instead.
    if (musicControls != null)
    {
      musicControls.setLayoutResource(R.layout.music_controls);
      // With NO_ID the inflated view keeps the id from its own layout rather than taking one from
      // the stub.
      musicControls.setInflatedId(View.NO_ID);
      if (musicControls.inflate() == null) {
        musicControls.setVisibility(View.GONE);
      }
    }

    // Each button routes to this activity's onClick, which switches on the view id.
    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null)
      playButton.setOnClickListener(this);

    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null)
      pauseButton.setOnClickListener(this);

    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null)
      prevButton.setOnClickListener(this);

    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null)
      nextButton.setOnClickListener(this);

    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null)
      shuffleButton.setOnClickListener(this);
    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null)
      repeatButton.setOnClickListener(this);

    // R.id.recycler must exist in the layout, since setHasFixedSize is called on it with no null
    // check.
    RecyclerView recycler = (RecyclerView) findViewById(R.id.recycler);
    this.recyclerView = recycler;

    // use a linear layout manager
    recycler.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    recycler.setLayoutManager(this.layoutManager);

    // True when the track info dialog is showing or being prepared
    boolean trackInfoPending;
    // Restores dialog contents, title text and menu flags after recreation; a saved
    // pendingTrackItem means a fetch was under way, which also counts as pending.
    if (savedInstanceState != null)
    {
      trackInfoPending = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
      this.showingTrackInfo = trackInfoPending;
      this.lastHtml = savedInstanceState.getString(STATE_LAST_HTML);
      this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
      if (this.pendingTrackItem != null)
        trackInfoPending = true;
      this.trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
      this.trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
      this.trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
      this.trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
      this.trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
      this.trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
      this.trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
      this.statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
      // Shown at once so the title survives rotation before the service reconnects.
      if (this.statusText != null)
        this.setTrackTitle(this.statusText);
      progressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
      refreshActionNeeded = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
      playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
    }
    else
      trackInfoPending = false;

    Intent intent = getIntent();
    if (intent != null) {
      // -1 when the extra is absent, which means no autoplay.
      autoPlayTrack = intent.getIntExtra(AUTOPLAY_INDEX, -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    this.needsPlaylistRefresh = false;

    // Already has default or saved
    if (Audio588506_PlaylistManager.isLoadingOrExpanding(this))
    {
      // A load or expansion is already running, so none is started here. A fresh start computes
      // the refresh flag, while a recreated activity keeps the restored value.
      if (savedInstanceState == null)
      {
        refreshActionNeeded = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio588506_track_types, R.array.Audio588506_track_files);
      }
      // An expansion in flight gets its progress back; toggleRefreshProgress defers it until the
      // menu exists.
      if (Audio588506_PlaylistManager.isExpanding(this))
      {
        this.toggleRefreshProgress();
      }
    }
    else
    {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio588506_track_types, R.array.Audio588506_track_files);
      // If we have a playlist to load, do it, otherwise, just build the built-in one
      if (playlistExpandable)
      {
        // Enable refresh option
        refreshActionNeeded = true;
        // Load fresh while track info is showing or pending
        boolean retrieveFresh = showingTrackInfo || trackInfoPending;
        loadPlaylist(retrieveFresh ? 0 : ONE_DAY_MILLIS);
      }
      else
      {
        // Non-expandable playlists are built directly from the same four resource arrays, path and
        // current modes that expandPlaylist sends to the manager, and are shown at once with no
        // broadcast round trip.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio588506/playlist_93";
        Playlist.PlaylistExpander filled = expander.fromResources(this, R.array.Audio588506_track_files, R.array.Audio588506_track_titles, R.array.Audio588506_track_descriptions, R.array.Audio588506_track_types);
        filled.expandMode = Playlist.ExpandMode.AUTOMATIC;
        filled.shuffleMode = getShuffleMode();
        filled.repeatMode = getRepeatMode();
        filled.ownerClassName = this.getClass().getName();
        playlist = filled.build();
        this.refreshList();
      }
    }

    // Set hardware volume control to media level
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
      displayRotation = display.getRotation();
    // -1 derives the colors from the toolbar theme; applyColors can override them later.
    applyThemeColors(-1);
  } // onCreate

  private int displayRotation = -1;

    /**
     * Only the write-settings screen is handled here. If the permission is now granted and a
     * request is pending, it moves on to the storage permission step; if not granted, the request
     * is dropped. Every result still reaches super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
      if (requestCode == REQUEST_WRITE_SETTINGS)
      {
        if (canWriteSettings())
        {
          // Continue
          if (this.pendingPermissionType != -1 && this.pendingTrackIndex != -1)
          {
            handleStoragePermission(this.pendingPermissionType, this.pendingTrackIndex);
          }
        }
        else
        {
          this.pendingPermissionType = -1;
          this.pendingTrackIndex = -1;
        }
      }
      super.onActivityResult(requestCode, resultCode, data);

    } // onActivityResult

  /**
   * Request codes are the DIALOG_SET_* types that handleStoragePermission passed. An empty grant
   * array means the request was cancelled, and the pending request is cleared afterwards in every
   * case, including codes handed to super.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
      case DIALOG_SET_RINGTONE_PERMISSION:
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case DIALOG_SET_NOTIFICATION_PERMISSION:
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case DIALOG_SET_ALARM_PERMISSION:
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;


      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;

    }
    this.pendingPermissionType = -1;
    this.pendingTrackIndex = -1;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflate = getMenuInflater();
    inflate.inflate(R.menu.audio_list_options_menu, menu);

    // With sharing on, the share item is forced into the action bar with its icon; otherwise it is
    // removed from the menu.
    if (shareMenuEnabled)
    {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null)
      {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
      menu.removeItem(R.id.share);
    // refreshMenuItem is captured only when refresh is wanted; otherwise it is set to null, so the
    // progress helpers skip it.
    if (refreshActionNeeded)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressWhenReady)
        this.toggleRefreshProgress(); // The item was recreated, so recreate the spinning icon as well
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.createOptionsMenu(inflate, menu);
  } // onCreateOptionsMenu

  /**
   * Each time the menu opens, the radio item matching each effective mode is checked, so changes
   * made with the indicator buttons show up. Any shuffle mode other than SEQUENTIAL checks
   * shuffle_mode_on; OFF, or any mode not listed, checks repeat_mode_off.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Shuffle mode
    MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
    if (submenuItem != null)
    {
      SubMenu submenu = submenuItem.getSubMenu();
      if (submenu != null) {
        int options = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem modeItem = submenu.findItem(options);
        if (modeItem != null)
          modeItem.setChecked(true);
      }
    }
    // Repeat mode
    submenuItem = menu.findItem(R.id.repeat_mode);
    if (submenuItem != null)
    {
      SubMenu submenu = submenuItem.getSubMenu();
      if (submenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int options = R.id.repeat_mode_off;
        switch (repeatMode)
        {
          case ONE_TRACK:
            options = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            options = R.id.repeat_mode_all;
            break;
        }
        MenuItem modeItem = submenu.findItem(options);
        if (modeItem != null)
          modeItem.setChecked(true);
      }
    }

    return super.onPrepareOptionsMenu(menu);
  } // onPrepareOptionsMenu

  /**
   * A null or empty value hides the heading, the divider line and the text together; any view that
   * cannot be found is skipped.
   */
  private void showTrackInfoSection(View heading, View line, TextView text, String value)
  {
    if (value != null && value.length() > 0)
    {
      if (heading != null)
        heading.setVisibility(View.VISIBLE);
      if (line != null)
        line.setVisibility(View.VISIBLE);
      if (text != null)
      {
        text.setText(value);
        text.setVisibility(View.VISIBLE);
      }
    }
    else
    {
      if (heading != null)
        heading.setVisibility(View.GONE);
      if (line != null)
        line.setVisibility(View.GONE);
      if (text != null)
        text.setVisibility(View.GONE);
    }
  } // showTrackInfoSection

  /**
   * Runs every time showDialog opens an id, so the track info view is refilled, and a new fetch
   * starts each time the progress dialog appears.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    switch (id)
    {
      case DIALOG_TRACK_INFO:
        // The title falls back to track_has_no_title; the artist, album, year and stream sections
        // hide when their value is empty.
        if (showingTrackInfo && trackInfoView != null)
        {
          TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (titleText != null)
            titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

          showTrackInfoSection(trackInfoView.findViewById(R.id.artist_heading), trackInfoView.findViewById(R.id.artist_line),
              (TextView) trackInfoView.findViewById(R.id.artist_text), trackInfoArtist);
          showTrackInfoSection(trackInfoView.findViewById(R.id.album_heading), trackInfoView.findViewById(R.id.album_line),
              (TextView) trackInfoView.findViewById(R.id.album_text), trackInfoAlbum);
          showTrackInfoSection(trackInfoView.findViewById(R.id.year_heading), trackInfoView.findViewById(R.id.year_line),
              (TextView) trackInfoView.findViewById(R.id.year_text), trackInfoYear);
          showTrackInfoSection(trackInfoView.findViewById(R.id.shoutcast_heading), trackInfoView.findViewById(R.id.shoutcast_line),
              (TextView) trackInfoView.findViewById(R.id.shoutcast_text), trackInfoShoutcast);

          // The description is handled here rather than through showTrackInfoSection because it
          // also restores the saved scroll offset.
          View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLine = trackInfoView.findViewById(R.id.description_line);
          TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0)
          {
            if (descriptionHeading != null)
              descriptionHeading.setVisibility(View.VISIBLE);
            if (descriptionLine != null)
              descriptionLine.setVisibility(View.VISIBLE);
            if (descriptionText != null)
            {
              descriptionText.setText(trackInfoDescription);
              descriptionText.setVisibility(View.VISIBLE);
              // Restore the scroll position once laid out
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null)
              {
                // Posted so that the scroll runs after the pending layout pass, once the text has
                // been measured.
                scrollView.post(new Runnable() {

                  @Override
                  public void run()
                  {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }

                });
              }
            }
          }
          else
          {
            if (descriptionHeading != null)
              descriptionHeading.setVisibility(View.GONE);
            if (descriptionLine != null)
              descriptionLine.setVisibility(View.GONE);
            if (descriptionText != null)
              descriptionText.setVisibility(View.GONE);
          }
        }
        break;

      case DIALOG_PROGRESS_WORKING:
        // Kept in a final local for the callbacks below, since pendingTrackItem is cleared before
        // they run.
        final AudioItem item = pendingTrackItem;
        if (item != null)
        {
          if (item.type.isLiveStream())
          {
            // A live stream fetches its status only when its URL differs from lastHtml; otherwise
            // the dialog opens with an empty ShoutcastInfo, which setTrackInfo turns into just the
            // title and description.
            if (isNewHtml(item.url))
            {
              pendingTrackItem = item;
              HtmlFetchTask htmlTask = new HtmlFetchTask(new HtmlFetchTask.LoadCallback() {

                @Override
                public void onLoaded(ShoutcastInfo info)
                {
                  showTrackInfo(item, info);
                }

              });
              trackInfoTask = htmlTask;
              htmlTask.execute(new String[] {item.url});
            }
            else
            {
              // Just display the last data we had, for this URL
              showTrackInfo(item, ShoutcastInfo.empty());
            }
          }
          else
          {
            // File tracks read their tags from an asset descriptor when bundled, or through an
            // online metadata fetch otherwise; both report to the same listener.
            pendingTrackItem = item;
            // Retrieval task will read tags and display the track info dialog on completion.
            TrackInfoListener tagListener = new TrackInfoListener() {

              @Override
              public void onTrackInfo(TrackInfo info)
              {
                trackInfoTask = null;
                pendingTrackItem = null;
                removeDialog(DIALOG_PROGRESS_WORKING);
                // The title falls back to the playlist's title when the tags have none, and a null
                // info gives empty artist, album and year.
                trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : item.title;
                trackInfoArtist = info != null ? info.artist : "";
                trackInfoAlbum = info != null ? info.album : "";
                trackInfoYear = info != null ? info.year : "";
                trackInfoShoutcast = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
              }

            };
            if (item.isAsset())
            {
              AssetInfoTask assetTask = new AssetInfoTask(tagListener);
              trackInfoTask = assetTask;
              try
              {
                String filename = item.url;
                // The playlist's audio folder is prepended when set
                String folder = playlist != null ? playlist.folder : null;
                // Example: folder "music" and url "a.mp3" open "music/a.mp3"; a null or empty
                // folder leaves the url unchanged.
                if (folder != null && !"".equals(folder))
                  filename = folder + "/" + filename;
                // openFd throws IOException when the asset cannot be opened; the catch then posts
                // an ExceptionDisplayer, which still opens the dialog with the item's own title
                // and description.
                assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(filename)});
              }
              catch (IOException ioe)
              {
                ioe.printStackTrace();
                trackInfoTask = null;
                pendingTrackItem = null;
                if (handler != null)
                {
                    handler.post(new ExceptionDisplayer(item));
                }
              }
            }
            else
            {
              // All information is determined online
              MetadataFetchTask metadataTask = new MetadataFetchTask(tagListener);
              trackInfoTask = metadataTask;
              metadataTask.execute(new String[] {item.url});
            }
          }
        }
        else
        {
          // With no pending item there is nothing to fetch, so only the progress dialog is closed.
          if (handler != null)
              handler.post(new TrackInfoUnavailableDisplayer());
        }

        break;
    }
  } // onPrepareDialog

  /**
   * Runs once per id until removeDialog; the progress dialog is removed after each use, so each
   * fetch creates a fresh one.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    switch (id)
    {
      case DIALOG_PROGRESS_WORKING:
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

          @Override
          public void onCancel(DialogInterface dialog)
          {
            // Cancelling the progress dialog cancels the fetch and forgets the item, so the track
            // info dialog is never shown for it.
            if (trackInfoTask != null)
            {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackItem = null;
              removeDialog(DIALOG_PROGRESS_WORKING);
            }
          }

        });
        break;

      case DIALOG_TRACK_INFO:
        // The view is kept in trackInfoView so that onPrepareDialog and onSaveInstanceState can
        // reach its fields.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

              @Override
              public void onClick(DialogInterface d, int v)
              {
                // OK and cancel both clear showingTrackInfo, so a later save does not restore an
                // open dialog.
                showingTrackInfo = false;
              }

            })
        .setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog)
            {
              showingTrackInfo = false;
            }

          })
        .create();

        break;


      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  } // onCreateDialog

  /**
   * For a stream with status data, the title gains the current song after a blank line, and the
   * stream section lists status, listeners, peak, maximum and bitrate, one per line. Otherwise
   * only the title and description are set. Example: title "Radio" and song "Tune" give "Radio",
   * two line separators, then "Tune".
   */
  private void setTrackInfo(AudioItem item, ShoutcastInfo streamInfo)
  {
    String info;
    if (streamInfo != null && streamInfo != ShoutcastInfo.empty())
    {
      String nl = System.getProperty("line.separator");
      trackInfoTitle = streamInfo.getSongTitle().length() > 0 ? item.title + nl + nl + streamInfo.getSongTitle() : item.title;
      info = getString(streamInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl
          + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + nl
          + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + nl
          + getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + nl
          + getString(R.string.metadata_bitrate, streamInfo.bitrate);
    }
    else
    {
      trackInfoTitle = item.title;
      info = "";
    }
    trackInfoShoutcast = info;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  } // setTrackInfo

  /**
   * May be called from a fetch callback, so the dialog work is posted to the handler created with
   * the activity; the pending fields are cleared first.
   */
  private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo)
  {
    trackInfoTask = null;
    pendingTrackItem = null;
    if (handler != null)
    {
      handler.post(new Runnable() {

        @Override
        public void run()
        {
          removeDialog(DIALOG_PROGRESS_WORKING);
          setTrackInfo(item, shoutcastInfo);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          isNewHtml(item.url);
        }

      });
    }
  } // showTrackInfo

  /**
   * Closes the progress dialog when there is no item to describe.
   */
  private class TrackInfoUnavailableDisplayer implements Runnable
  {
    @Override
    public void run()
    {
      Audio588506.this.removeDialog(DIALOG_PROGRESS_WORKING);
    } // run

  } // TrackInfoUnavailableDisplayer

  /**
   * Used when an asset cannot be opened: it closes the progress dialog and shows whatever the item
   * itself holds.
   */
  private class ExceptionDisplayer implements Runnable
  {
    AudioItem item;

    public ExceptionDisplayer(AudioItem item)
    {
      this.item = item;
    } // constructor

    @Override
    public void run()
    {
      Audio588506.this.removeDialog(DIALOG_PROGRESS_WORKING);
      showTrackInfo(item, ShoutcastInfo.empty());
    } // run

  } // ExceptionDisplayer

  /**
   * Negative positions are ignored; any other row plays and logs a Play event.
   */
  @Override
  public final void onItemClick(int position)
  {
    if (position < 0)
    {
      return;
    }

    playTrack(position);
    getAnalyticsEvent();
    getString(R.string.Audio588506_activity_title);
    Analytics.logEvent("Audio", "Play", "Audio588506");
  } // onTrackSelected

  /**
   * handled stays false for the shuffle items, and for repeat items when there is no playlist, so
   * those also reach super.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = false;
    Playlist.ShuffleMode shuffleMode;
    Playlist.RepeatMode repeatMode;
    switch (item.getItemId())
    {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;

      // The share text prefers the service's now-playing text, then the shown playlist's current
      // item, and finally a label for playingIndex; remote service items get their URL appended.
      case R.id.share:
        String text = "";
        if (audioService != null && audioService.isPrepared())
        {
          String status = audioService.getNowPlayingText();
          if (status != null && status.length() > 0 &&
              !status.equals(getString(R.string.no_track)))
            text = getString(R.string.listening_to, status);
          AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null && audioItem.isRemote())
          {
            if (text.length() > 0)
              text += " ";
            text += audioItem.url;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1)
        {
          text = getNowPlayingText(playlist.getCurrentItem());
        }
        if (text.length() == 0)
          text = getString(R.string.listening_to, TrackLabels.getLabel(this, playingIndex));
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(intent);
        handled = true;
        break;

      case R.id.refresh:
        // The list position is saved before expanding, so refreshList can scroll back to it when
        // the new playlist arrives.
        saveListPosition();
        expandPlaylist();
        getAnalyticsEvent();
        getString(R.string.Audio588506_activity_title);
        Analytics.logEvent("Audio", "Refresh", "Audio588506");
        handled = true;
        break;

      case R.id.shuffle_mode_on:
        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        setShuffleMode(shuffleMode, null);
        break;

      case R.id.shuffle_mode_off:
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        setShuffleMode(shuffleMode, null);
        break;

      case R.id.repeat_mode_off:
        if (playlist != null)
        {
          repeatMode = Playlist.RepeatMode.OFF;
          setRepeatMode(repeatMode, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null)
        {
          repeatMode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(repeatMode, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_all:
        if (playlist != null)
        {
          repeatMode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(repeatMode, null);
          handled = true;
        }
        break;

      case R.id.stop:
        if (audioService != null)
        {
          Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          this.startService(service);
        }
        handled = true;
        break;
    } // switch
    return handled || super.onOptionsItemSelected(item);
  } // onOptionsItemSelected

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  } // onBackPressed

  /**
   * Menu items carry the track position as item id and the action as group id, as
   * onCreateItemContextMenu adds them; an id of -1 or an unknown group goes to super.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int position = item.getItemId();
    if (position == -1)
      return super.onContextItemSelected(item);

    switch (item.getGroupId())
    {
      case CONTEXT_MENU_SET_RINGTONE:
        if (ringtoneEnabled)
        {
          // The settings permission comes first; handleStoragePermission is reached either now or
          // after the settings screen returns.
          if (canWriteSettings())
            handleStoragePermission(DIALOG_SET_RINGTONE_PERMISSION, position);
          else
            requestWriteSettingsPermission(DIALOG_SET_RINGTONE_PERMISSION, position);
        }
        break;

      case CONTEXT_MENU_SET_NOTIFICATION:
        if (notificationEnabled)
        {
          if (canWriteSettings())
            handleStoragePermission(DIALOG_SET_NOTIFICATION_PERMISSION, position);
          else
            requestWriteSettingsPermission(DIALOG_SET_NOTIFICATION_PERMISSION, position);
        }
        break;

      case CONTEXT_MENU_SET_ALARM:
        if (alarmEnabled)
        {
          if (canWriteSettings())
            handleStoragePermission(DIALOG_SET_ALARM_PERMISSION, position);
          else
            requestWriteSettingsPermission(DIALOG_SET_ALARM_PERMISSION, position);
        }
        break;

      // Shares the selected row's text, which may differ from the track currently playing.
      case CONTEXT_MENU_SHARE:
        if (shareEnabled)
        {
          Intent intent = null;
          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
              String externalMessage = getNowPlayingText(audioItem);
              if (externalMessage.length() == 0)
                externalMessage = getString(R.string.listening_to, TrackLabels.getLabel(Audio588506.this, playingIndex));
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, externalMessage);
            }
            else
            {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (intent != null)
            startActivity(intent);
        }
        break;

      // pendingTrackItem is set before showDialog so that onPrepareDialog picks this track for the
      // fetch.
      case CONTEXT_MENU_GET_TRACK_INFO:
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null)
          {
            pendingTrackItem = audioItem;
            showDialog(DIALOG_PROGRESS_WORKING);
          }
        }
        break;

      case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
        if (playlist != null)
        {
          AudioItem saveItem = playlist.getItem(position);
          // Live streams and tracks that cannot be downloaded are skipped without a message.
          if (saveItem != null && saveItem.isDownloadable() && !saveItem.type.isLiveStream())
          {
            // Separate codes from RequestCodes.next keep the play and load PendingIntents
            // distinct, so creating one does not overwrite the other.
            int requestCode = RequestCodes.next();
            String title = saveItem.title;
            // Intent that plays the track once it is downloaded
            Intent playIntent = new Intent("com.mivorio.dev897117.app1027671.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev897117.app1027671.extra.TRACK_INDEX", position);
            playIntent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYER_TYPE", 0);
            playIntent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYLIST_ID", playlist.id);
            playIntent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYLIST_MANAGER_PREFIX", Audio588506_PlaylistManager.getPrefix());
            if (title != null && !title.isEmpty())
              playIntent.putExtra("com.mivorio.dev897117.app1027671.extra.TITLE", title);
            Intent loadIntent = Audio588506_PlaylistManager.createLoadIntent(this, "Audio588506_playlist.json");
            // The play intent carries the index, player type, playlist id, manager prefix, the
            // title when present, and a PendingIntent that starts a load of the saved playlist
            // file.
            playIntent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (autoplayIntent != null)
            {
              // A bound cache service takes the download directly; otherwise AudioCacheService is
              // started with the same URL and autoplay intent.
              if (cacheService != null)
                cacheService.downloadFile(saveItem.url, false, true, autoplayIntent);
              else
              {
                Intent downloadIntent = new Intent("com.mivorio.dev897117.app1027671.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.mivorio.dev897117.app1027671.extra.FROM_URI", saveItem.url);
                downloadIntent.putExtra("com.mivorio.dev897117.app1027671.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.mivorio.dev897117.app1027671.extra.AUTOPLAY_INTENT", autoplayIntent);
                startService(downloadIntent);
              }
              getAnalyticsEvent();
              getString(R.string.Audio588506_activity_title);
              Analytics.logEvent("Audio", "Play", "Audio588506");
            }
            else
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          }
        }
        break;

      case CONTEXT_MENU_DOWNLOAD:
        if (playlist != null)
        {
          AudioItem downloadItem = playlist.getItem(position);
          if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream())
          {
            // Same download split as above: start the service by intent when unbound, call it
            // directly when bound.
            if (cacheService == null)
              startService(new Intent("com.mivorio.dev897117.app1027671.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class)
                .putExtra("com.mivorio.dev897117.app1027671.extra.FROM_URI", downloadItem.url)
                .putExtra("com.mivorio.dev897117.app1027671.extra.AUTOPLAY", false)
                );
            else
              cacheService.download(downloadItem.url);
          }
        }
        break;

      case CONTEXT_MENU_CANCEL_DOWNLOAD:
        if (playlist != null && cacheService != null)
        {
          AudioItem cancelItem = playlist.getItem(position);
          if (cancelItem != null)
            cacheService.cancelDownload(cancelItem.url);
        }
        break;

      // Online and cached play both go through playTrack.
      case CONTEXT_MENU_PLAY_ONLINE:
      case CONTEXT_MENU_PLAY_CACHED:
        playTrack(position);
        getAnalyticsEvent();
        getString(R.string.Audio588506_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio588506");
        break;

      case CONTEXT_MENU_PAUSE:
        // Pause and stop act only when the selected row is the current track of the playlist the
        // service is playing.
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
        {
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        break;

      case CONTEXT_MENU_STOP:
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
        {
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;

      case CONTEXT_MENU_RESTART:
        // Move the track back to its beginning
        if (audioService != null && playlist != null)
        {
          boolean changed = false;
          // For the playing track the service seeks to 0 and the stored progress is reset; for any
          // other track only the cache's stored progress is reset, and without a cache service
          // nothing changes.
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
          {
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            audioService.seekTo(0);
            if (cacheService != null)
              cacheService.setItemProgress(playlist.getUri(position), 0);
            changed = true;
          }
          else if (cacheService != null)
          {
            cacheService.setItemProgress(playlist.getUri(position), 0);
            changed = true;
          }
          if (changed)
          {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
          }
        }
        break;

      // Deletion goes straight to a bound cache service, or through a DELETE intent when it is
      // unbound.
      case CONTEXT_MENU_DELETE_FROM_CACHE:
        if (playlist != null)
        {
          AudioItem deleteItem = playlist.getItem(position);
          if (deleteItem != null)
          {
            if (cacheService == null)
              startService(new Intent("com.mivorio.dev897117.app1027671.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class)
                .putExtra("com.mivorio.dev897117.app1027671.extra.FROM_URI", deleteItem.url)
                );
            else
              cacheService.deleteCachedFile(deleteItem.url);
          }
        }
        break;

      default:
        return super.onContextItemSelected(item);
    }
    return true;
  } // onContextItemSelected

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    } // onReceive

  } // AudioCacheServiceReceiver

  /**
   * Broadcasts are ignored unless the shown playlist is the one playing, so playback of any other
   * playlist never changes these controls.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!isPlayingThisPlaylist())
        return;

      if ("com.mivorio.dev897117.app1027671.broadcast.STATE_CHANGED".equals(action))
      {
        String stateName = intent.getStringExtra("com.mivorio.dev897117.app1027671.extra.STATE");
        intent.getIntExtra("com.mivorio.dev897117.app1027671.extra.PLAYER_TYPE", 0);
        // valueOf throws for a missing or unknown state name.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
        switch (state)
        {
          // Preparing shows pause ahead of playback and zeroes the bar, so the new track starts
          // from 0:00.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            resetBlink();
            if (seekBar != null)
              seekBar.setProgress(0);
            setCurrentTime("0:00");
            break;

          case Stopped:
            resetSeekBar();
            updatePlayPauseButtons(false);
            resetBlink();
            // Don't change the status text if it is already "No track"
            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
              setTrackTitle("");
            break;

          case Playing:
            updateMusicControls();
            updatePlayPauseButtons(true);
            resetBlink();
            break;

          case Paused:
            updatePlayPauseButtons(false);
            startBlink();
            break;

          default:
            break;
        } // switch state
        // Every state change redraws the list after the controls are updated.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.mivorio.dev897117.app1027671.broadcast.POSITION_CHANGED".equals(action))
      {
        // seekBar might be null at startup if the broadcast is sent before the activity has had time to create
        if (seekBar != null)
        {
          int position = intent.getIntExtra("com.mivorio.dev897117.app1027671.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }
      }
      else if ("com.mivorio.dev897117.app1027671.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String status = intent.getStringExtra("com.mivorio.dev897117.app1027671.extra.NOW_PLAYING_TEXT");
        // Empty text becomes no_track. While the service is stopped, any other text is replaced by
        // an empty title unless the title already reads no_track, matching the Stopped branch.
        if (status == null || status.length() == 0)
          status = getString(R.string.no_track);
        else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
          status = "";
        setTrackTitle(status);
      }
      else if ("com.mivorio.dev897117.app1027671.broadcast.TRACK_CHANGED".equals(action))
      {
        // The visual changes are handled on state change
      }
      else if ("com.mivorio.dev897117.app1027671.broadcast.ERROR".equals(action))
      {
        String status = intent.getStringExtra("com.mivorio.dev897117.app1027671.extra.ERROR_MESSAGE");
        if (status != null)
          setTrackTitle(status);
      }
    } // onReceive
  } // AudioServiceReceiver

  /**
   * Dialog ids for showDialog, handled by onCreateDialog and onPrepareDialog.
   */
  final static int DIALOG_TRACK_INFO = 2;
  final static int DIALOG_PROGRESS_WORKING = 3;

  /**
   * Context menu group ids. onContextItemSelected switches on the group and reads the track from
   * the item id; onCreateItemContextMenu adds only track info, the three sound types and share.
   */
  private static final int CONTEXT_MENU_SET_RINGTONE = 1;
  private static final int CONTEXT_MENU_SET_NOTIFICATION = 2;
  private static final int CONTEXT_MENU_SET_ALARM = 3;
  private static final int CONTEXT_MENU_SHARE = 4;
  private static final int CONTEXT_MENU_GET_TRACK_INFO = 6;

  private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
  private static final int CONTEXT_MENU_DOWNLOAD = 12;
  private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
  private static final int CONTEXT_MENU_PLAY_ONLINE = 14;
  private static final int CONTEXT_MENU_PLAY_CACHED = 15;
  private static final int CONTEXT_MENU_PAUSE = 16;
  private static final int CONTEXT_MENU_STOP = 17;
  private static final int CONTEXT_MENU_RESTART = 18;
  private static final int CONTEXT_MENU_DELETE_FROM_CACHE = 19;

  /**
   * Adds nothing for an invalid index. The ringtone item also needs hasTelephony, and each sound
   * item needs its feature switch.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int index)
  {
    if (playlist != null && playlist.isValidIndex(index))
    {
      AudioItem item = playlist.getItem(index);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(CONTEXT_MENU_GET_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
      }
      else
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      if (ringtoneEnabled && hasTelephony())
        menu.add(CONTEXT_MENU_SET_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
      if (notificationEnabled)
        menu.add(CONTEXT_MENU_SET_NOTIFICATION, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
      if (alarmEnabled)
        menu.add(CONTEXT_MENU_SET_ALARM, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
      if (shareEnabled)
      {
        menu.add(CONTEXT_MENU_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
      }
    }
  } // onTrackMenuCreate

  /**
   * Binds the cache service and, unless a bind is already under way, the audio service with a
   * START intent. It then registers each local receiver once and draws the controls from whatever
   * state is known.
   */
  @Override
  public void onStart() {
    super.onStart();
    if (!cacheServiceBound)
    {
      cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    playerType = PodcastPreferences.getPlayerType(this);

    if (!serviceBound && !bindPending)
    {
      bindPending = true;
      Intent intent = new Intent("com.mivorio.dev897117.app1027671.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYER_TYPE", 0);
      bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev897117.app1027671.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.mivorio.dev897117.app1027671.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.mivorio.dev897117.app1027671.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.mivorio.dev897117.app1027671.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.mivorio.dev897117.app1027671.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      // The null checks keep a receiver from being registered twice; onStop unregisters and nulls
      // each one, so the next onStart registers it again.
      if (audioServiceReceiver == null) {
        audioServiceReceiver = new AudioServiceReceiver();
        if (audioServiceReceiver != null) {
          broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }
      }

      intentFilter = new IntentFilter("com.mivorio.dev897117.app1027671.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.mivorio.dev897117.app1027671.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      if (setRingtoneReceiver == null) {
        setRingtoneReceiver = new SetRingtoneReceiver();
        if (setRingtoneReceiver != null) {
         broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }
      }
      intentFilter = new IntentFilter("com.mivorio.dev897117.app1027671.Audio588506.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.mivorio.dev897117.app1027671.Audio588506.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.mivorio.dev897117.app1027671.Audio588506.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.mivorio.dev897117.app1027671.Audio588506.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.mivorio.dev897117.app1027671.Audio588506.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      if (playlistManagerReceiver == null) {
        playlistManagerReceiver = new PlaylistManagerReceiver();
        if (playlistManagerReceiver != null) {
          broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }
      }

    // On a first start audioService is still null here, so the no-track state is shown until the
    // connection arrives.
    this.updateMusicControls();
  } // onStart

  /**
   * Undoes onStart: unbinds both services, unregisters the receivers and cancels the cache task.
   * An expandable playlist is saved unless the manager is already saving or expanding. Cached
   * views are dropped so the next lookups find fresh ones.
   */
  @Override
  public void onStop() {
    super.onStop();
    resetBlink();
    if (cacheServiceBound)
    {
      unbindService(cacheConnection);
      cacheServiceBound = false;
    }
    if (playlistExpandable && !Audio588506_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (cacheTask != null)
    {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    if (serviceBound)
    {
      unbindService(serviceConnection);
      serviceBound = false;
      bindPending = false;
    }
      if (audioServiceReceiver != null) {
        broadcastManager.unregisterReceiver(audioServiceReceiver);
        audioServiceReceiver = null;
      }
      if (setRingtoneReceiver != null) {
        broadcastManager.unregisterReceiver(setRingtoneReceiver);
        setRingtoneReceiver = null;
      }
      if (playlistManagerReceiver != null) {
        broadcastManager.unregisterReceiver(playlistManagerReceiver);
        playlistManagerReceiver = null;
      }
    trackTitleView = null;
    seekBar = null;
    stopRefreshProgress();
  } // onStop

  /**
   * Cancels any track info fetch and drops the service reference before the base class finishes
   * destruction.
   */
  @Override
  public void onDestroy()
  {
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackItem = null;
    audioService = null;
    super.onDestroy();
  } // onDestroy

  @Override
  public void onPause()
  {
    // The list position is saved whenever the activity leaves the foreground, so
    // restoreListPosition has a recent value.
    super.onPause();
    saveListPosition();
    configRetained = false;
  } // onPause

  @Override
  public void onResume()
  {
    super.onResume();
  }

  /**
   * Only expandable playlists are refreshed here: an EXPANDED status re-runs the expansion, a
   * SAVED status reloads a copy up to a day old, and any other status changes nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable)
    {
      AdManager.refresh();
      PlaylistStatus status = Audio588506_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED)
      {
        loadPlaylist(ONE_DAY_MILLIS);
      }
    }

  } // onRestart

  /**
   * Marks a configuration change in progress; onPause clears the flag again.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    configRetained = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onClick(View view)
  {
    if (view == null)
      return;
    switch (view.getId())
    {
      case R.id.play:
        if (audioService != null)
        {
          // Play hands the shown playlist to the service and starts from its current index, or
          // from 0 when there is no playlist.
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
          intent.putExtra("com.mivorio.dev897117.app1027671.extra.TRACK_INDEX", trackIndex);
          intent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYER_TYPE", 0);
          startService(intent);
          getAnalyticsEvent();
          getString(R.string.Audio588506_activity_title);
          Analytics.logEvent("Audio", "Play", "Audio588506");
        }
        break;

      case R.id.pause:
        if (audioService != null) {
          Intent service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          this.startService(service);
        }
        break;

      case R.id.stop:
        if (audioService != null) {
          Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          this.startService(service);
        }
        break;

      case R.id.prev:
        // With this playlist playing, previous and next go through the service; otherwise only the
        // shown playlist's cursor moves and the list is redrawn, without starting playback.
        if (isPlayingThisPlaylist())
        {
          Intent service = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          this.startService(service);
        }
        else if (playlist != null)
        {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        break;

      case R.id.next:
        if (isPlayingThisPlaylist())
        {
          Intent service = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          this.startService(service);
        }
        else if (playlist != null)
        {
          playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        break;

      // Shuffle toggles between SEQUENTIAL and SHUFFLE, showing a toast for the new state.
      case R.id.indicator_shuffle:
        Playlist.ShuffleMode mode = getShuffleMode();
        if (mode == Playlist.ShuffleMode.SEQUENTIAL)
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        else
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        break;

      case R.id.indicator_repeat:
        // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for
        // each step.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode)
        {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;

          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;

          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
        }
        break;
      }
  } // onClick

  @Override
  public final String[] getActivityClasses()
  {
      return this.getResources().getStringArray(R.array.activity_000_classes);
  } // getActivityClasses

  @Override
  protected final String getActivityType() {
      return "Audio";
  } // getAnalyticsCategory

  /**
   * Saves the track info dialog contents, the refresh flags and the title text for onCreate to
   * restore. The scroll offset is written only while the dialog is showing, so onCreate otherwise
   * reads the default of 0.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (pendingTrackItem != null)
      outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackItem);
    outState.putString(STATE_LAST_HTML, lastHtml);
    outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null)
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
      }
    }
    outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
    outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
    outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
    outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
    outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
    outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
    outState.putBoolean(STATE_NEED_REFRESH_ACTION, refreshActionNeeded);
    outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
    outState.putString(STATE_STATUS_TEXT, statusText);
  } // onSaveInstanceState

} // Audio588506
