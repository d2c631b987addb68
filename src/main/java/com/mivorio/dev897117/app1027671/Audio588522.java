/*
 * Shows a playlist of audio tracks in a RecyclerView, with play, pause, seek, previous, next,
 * shuffle and repeat controls, and a context menu for each track. It binds to AudioService for
 * playback and to AudioCacheService for download and cache state, and listens for local broadcasts
 * from the audio service, SetRingtoneService and Audio588522_PlaylistManager. The playlist is
 * either built at once from resource arrays or loaded or expanded by the playlist manager service,
 * whose result arrives through PlaylistManagerReceiver and is then synced with the audio service.
 * Most UI updates are gated by isPlayingThisPlaylist, so broadcasts about another playlist are
 * ignored. onStart binds and registers, and onStop unbinds, unregisters and saves an expandable
 * playlist. Track info uses the framework's managed dialogs, with its fields kept through instance
 * state across rotation.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Serves as the click listener for the control buttons and as both row listeners for
 * PlaylistAdapter, so list taps and button taps all come back into this activity.
 */
public class Audio588522 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
    PlaylistAdapter.ItemClickListener {
  /**
   * Dialog ids for showDialog and removeDialog; onCreateDialog and onPrepareDialog both switch on
   * these two values.
   */
  private static final int TRACK_INFO_DIALOG = 2;
  private static final int PROGRESS_GETTING_TRACK_INFO_DIALOG = 3;

  // R E C Y C L E R   V I E W
  protected RecyclerView recyclerView;
  /**
   * Used to scroll back to the saved first row and to read the first fully visible row when
   * saving.
   */
  protected LinearLayoutManager layoutManager;

  private static boolean firstRun = true;
  /**
   * Static, so one gate is shared by every instance of this activity; shouldShowAds asks it with
   * the key "none".
   */
  private static MivorioActivity.AdGate adPolicy = new MivorioActivity.AdGate();

  /**
   * Permission request code (1 ringtone, 2 notification, 3 alarm) held while a permission dialog
   * or the system settings screen is open; -1 means nothing is pending.
   */
  private int pendingPermissionRequest = -1;
  /**
   * Track index that goes with pendingPermissionRequest; each path that ends a request, by grant,
   * denial or cancel, resets both to -1.
   */
  private int pendingTrackIndex = -1;

  /**
   * Refreshed from PodcastPreferences in each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;

  private AudioService audioService;
  private AudioCacheService audioCacheService;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager broadcastManager;
  private CacheSyncTask cacheSyncTask;

  /**
   * Set true only in onServiceConnected, and cleared on disconnect or when onStop unbinds.
   */
  private boolean serviceBound = false;
  /**
   * Set when a bind is issued, so onStart does not bind a second time while the first connection
   * is still on its way; onStop clears it only when the service was actually bound.
   */
  private boolean serviceBindPending = false;
  /**
   * Holds the boolean that bindService returned, so onStop unbinds only after a bind that was
   * accepted.
   */
  private boolean cacheServiceBound;

  /**
   * Feature switches for the context menu entries and the share action; onCreateItemContextMenu,
   * onContextItemSelected and onCreateOptionsMenu each check these.
   */
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareActionEnabled = true;

  private ImageButton playButton;
  private ImageButton pauseButton;
  private SeekBar seekBar;
  private TextView trackTitleView;
  private TextView currentTimeView;
  private TextView totalTimeView;
  /**
   * Last background colour passed to applyColors, other than -1.
   */
  private int controlsBackgroundColor;
  /**
   * True when the playlist comes from the playlist manager (load or expand) rather than being
   * built in place; it drives saving in onStop and reloading in onRestart, and is kept in instance
   * state.
   */
  private boolean playlistExpandable;

  /**
   * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
   */
  private boolean configChanging;
  /**
   * Non-null only after onCreateOptionsMenu has kept the refresh item; the refresh spinner is
   * shown by expanding its action view.
   */
  private MenuItem refreshMenuItem;
  /**
   * Records a request to spin the refresh item before the menu exists; onCreateOptionsMenu starts
   * the animation once the item is found, and the flag is saved in instance state.
   */
  private boolean refreshAnimating;
  /**
   * Whether the options menu keeps the refresh item; true only for expandable playlists.
   */
  private boolean needRefreshAction;

  /**
   * Visibility the next blink tick will apply to the current-time label; it flips after each tick.
   */
  private boolean blinkVisible = false;
  private final Handler handler = new Handler();
  /**
   * Screen rotation read from the default display in onCreate, -1 until then.
   */
  private int displayRotation = -1;
  /**
   * Each tick of the blink timer toggles the current-time label between visible and invisible,
   * which makes the time flash while playback is paused; stopBlinking stops the timer and leaves
   * the label visible.
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (null != currentTimeView) {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Passed to TrackLabels.getLabel to build the share text when no track title can be produced.
   */
  int selectedIndex = -1;
  /**
   * Mirrors the last text given to setTrackTitle; compared with the no_track string to decide
   * whether the title may be overwritten, and saved in instance state.
   */
  private String statusText;

  /**
   * Refreshes the seek bar and current-time label from the service, then reposts itself one second
   * later for as long as the service reports playing, so the ticking stops by itself once playback
   * pauses or stops.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null && seekBar != null) {
        int playbackPosition = audioService.getCurrentPosition();
        // A position of -1 means the service has none, so the label shows 0:00 instead of a
        // formatted time.
        if (playbackPosition != -1) {
          seekBar.setProgress(playbackPosition);
          setCurrentTimeText(TimeFormatter.format(playbackPosition));
        } else {
          seekBar.setProgress(playbackPosition);
          setCurrentTimeText("0:00");
        }
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };

  /**
   * This activity's copy of the playlist; it may be swapped for the service's own instance in
   * onServiceConnected, or for a freshly loaded one in PlaylistManagerReceiver.
   */
  private Playlist playlist;
  /**
   * Tint defaults until applyThemeColors derives the real colours from the toolbar theme or from
   * applyColors.
   */
  private int primaryColor = 0xDFFFFFFF;
  private int secondaryColor = 0xDFFFFFFF;
  /**
   * One Toast is reused by showToast, so a new message replaces the one on screen instead of
   * queuing behind it.
   */
  private Toast toast = null;

  /**
   * View inflated for the track info dialog; onPrepareDialog looks up its fields and
   * onSaveInstanceState reads its scroll offset.
   */
  private View trackInfoView;
  private AdHelper infoLoader;
  /**
   * URL compared by isNewBadHtml; a live stream whose URL equals this value is shown with empty
   * Shoutcast info instead of fetching its HTML again. It is saved under the key LastBad7Html.
   */
  volatile String lastBadHtml;
  /**
   * When set, the first track is played once the service is bound or the playlist view refreshes;
   * an explicit autoPlayTrack takes precedence.
   */
  private boolean autoPlayPending;
  /**
   * Track index from the launching intent's AutoPlayTrack extra, -1 when none; it is cleared after
   * it has been acted on.
   */
  private int autoPlayTrack = -1;
  /**
   * Track info text filled in by showTrackInfo, saved across rotation and written into the dialog
   * by onPrepareDialog; empty values hide their section.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched; a non-null value when the progress dialog is prepared starts
   * the fetch, which is how a rotation mid-fetch restarts it.
   */
  AudioItem trackInfoItem;
  /**
   * True while the track info dialog is up; OK and cancel both clear it.
   */
  boolean showingTrackInfo;
  /**
   * Running info fetch, cancelled when the progress dialog is cancelled and in onDestroy.
   */
  TrackInfoTask trackInfoTask;

  /**
   * The refresh spinner can only be shown once the menu item exists, so before that this just
   * records the request for onCreateOptionsMenu to honour.
   */
  private void startRefreshAnimation() {
    if (refreshMenuItem == null) {
      // Start once the refresh menu item exists
      refreshAnimating = true;
    } else {
      MenuItemCompat.expandActionView(refreshMenuItem);
      refreshAnimating = false;
    }
  }

  /**
   * Collapsing the action view ends the spinner; the pending flag is cleared even when no menu
   * item exists yet.
   */
  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    refreshAnimating = false;
  }

  /**
   * Looks up the seek bar again on each call, because onStop drops the reference. With the service
   * bound and playing this playlist, it enables the bar and, once prepared, sets its range to the
   * duration and fills in title, position and total time. Otherwise it resets everything to the
   * no-track state and redraws the list.
   */
  private void updatePlaybackControls() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlayingThisPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.isPrepared()) {
          seekBar.setMax(audioService.getDuration());
          // Takes the service's now-playing text only when no title has been shown yet or the
          // title is the no_track placeholder, so an error message already on screen is not
          // overwritten.
          if ((trackTitleView == null) || (statusText == null) ||
              (statusText.equals(getString(R.string.no_track)))) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int currentPosition = audioService.getCurrentPosition();
          if (currentPosition != -1) {
            seekBar.setProgress(currentPosition);
            setCurrentTimeText(TimeFormatter.format(currentPosition));
          } else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          int totalTime = audioService.getDuration();
          if (totalTime != -1) {
            setTotalTimeText(TimeFormatter.format(totalTime));
          } else {
            setTotalTimeText("0:00");
          }
          // Starts the one-second progress ticks; progressUpdater keeps them going while playback
          // lasts.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          // Service bound but not prepared yet: the bar starts at the beginning and keeps its
          // previous maximum.
          seekBar.setProgress(0);
        }
        // A fresh listener is installed on every call; only user drags are acted on, so
        // setProgress calls from the code never cause a seek.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
              if (null != audioService) {
                // Seeks only when the service is playing this playlist, but the time label follows
                // the thumb in any case.
                if (isPlayingThisPlaylist()) {
                  audioService.seekTo(progress);
                }
                setCurrentTimeText(TimeFormatter.format(progress));
              }
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }
        });
        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlinking();
        // recyclerView is assigned in onCreate and is used here without a null check.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * The playlist object travels through the manager's static setter, and only the file name goes
   * in the intent, so setLoadedPlaylist must run before startService for the SAVE request to see
   * this playlist.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev897117.app1027671.Audio588522.PlaylistManager.action.SAVE",
        null, this, Audio588522_PlaylistManager.class);
    intent.putExtra(
        "com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME", "Audio588522_playlist.json");
    Audio588522_PlaylistManager.setLoadedPlaylist(playlist);
    startService(intent);
  }

  /**
   * Declared with an empty onReceive; nothing in this class registers it.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Applies service broadcasts to the controls, but only while the service's playlist is the one
   * this activity shows; broadcasts about another playlist are dropped entirely.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (isPlayingThisPlaylist()) {
        if ("com.mivorio.dev897117.app1027671.broadcast.STATE_CHANGED".equals(action)) {
          String state = intent.getStringExtra("com.mivorio.dev897117.app1027671.extra.STATE");
          intent.getIntExtra("com.mivorio.dev897117.app1027671.extra.PLAYER_TYPE", 0);
          // Enum.valueOf throws NullPointerException when the state extra is missing and
          // IllegalArgumentException for a name that is not a PlaybackState.
          AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
          switch (playbackState) {
            // A new track is about to load: show its title, switch to the pause button and reset
            // position and time before the real values arrive.
            case Preparing:
              if (audioService != null) {
                setTrackTitle(audioService.getNowPlayingText());
              }
              updatePlayPauseButtons(true);
              stopBlinking();
              // clear UI, prepare for new track info
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTimeText("0:00");
              break;
            case Playing:
              // A full refresh picks up the duration, which is only available once the track is
              // prepared.
              updatePlaybackControls();
              updatePlayPauseButtons(true);
              stopBlinking();
              break;
            case Paused:
              updatePlayPauseButtons(false);
              // Paused starts the blink timer so the frozen time flashes; Preparing, Playing and
              // Stopped all stop it.
              if (blinker != null) {
                blinker.start();
              }
              break;
            case Stopped:
              if (seekBar == null) {
                seekBar = (SeekBar) findViewById(R.id.seekbar);
              }
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTimeText("0:00");
              updatePlayPauseButtons(false);
              stopBlinking();
              // If not the "No Track" status, clear track title
              if (!((statusText == null) ||
                  statusText.equals(getString(R.string.no_track)))) {
                setTrackTitle("");
              }
              break;
            default:
              break;
          }
          // Every state change redraws the rows so each one can show the current play state.
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else if ("com.mivorio.dev897117.app1027671.broadcast.POSITION_CHANGED".equals(action)) {
          if (seekBar != null) {
            int seekPosition = intent.getIntExtra("com.mivorio.dev897117.app1027671.extra.SEEK_POSITION", 0);
            seekBar.setProgress(seekPosition);
            setCurrentTimeText(TimeFormatter.format(seekPosition));
          }
        } else if ("com.mivorio.dev897117.app1027671.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String trackTitle = intent.getStringExtra("com.mivorio.dev897117.app1027671.extra.NOW_PLAYING_TEXT");
          // An empty text becomes the no_track placeholder. If the service has stopped and a real
          // title is showing, the title is blanked instead, matching the Stopped case above.
          if ((trackTitle == null) || (trackTitle.length() == 0)) {
            trackTitle = getString(R.string.no_track);
          } else if (null != audioService &&
              audioService.getState() == AudioService.PlaybackState.Stopped) {
            if ((statusText != null) &&
                !statusText.equals(getString(R.string.no_track))) {
              trackTitle = "";
            }
          }
          setTrackTitle(trackTitle);
        } else if ("com.mivorio.dev897117.app1027671.broadcast.TRACK_CHANGED".equals(action)) {
        } else if ("com.mivorio.dev897117.app1027671.broadcast.ERROR".equals(action)) {
          // The error text takes the title slot and becomes statusText, so updatePlaybackControls
          // will not replace it with the now-playing text.
          String error = intent.getStringExtra("com.mivorio.dev897117.app1027671.extra.ERROR_MESSAGE");
          if (null != error) {
            setTrackTitle(error);
          }
        }
      }
    }
  }

  /**
   * On connect it takes the service from the binder's reference, which can be null, refreshes the
   * controls and resumes blinking if paused. It then reconciles playlists and handles any pending
   * auto-play. Shuffle and repeat indicators are redrawn last, whatever the outcome.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      ServiceBinder binder = (ServiceBinder) service;
      audioService = (AudioService) binder.serviceRef.get();
      serviceBound = true;
      updatePlaybackControls();
      if (audioService != null &&
          isPlayingThisPlaylist() &&
          audioService.getState() == AudioService.PlaybackState.Paused) {
        if (blinker != null) {
          blinker.start();
        }
      }
      if (playlist != null && audioService != null) {
        Playlist newPlaylist = audioService.getPlaylist();
        // Service has a non-empty playlist: it is adopted only when isSamePlaylist matches, and a
        // different playlist in the service is left alone.
        if (newPlaylist != null && newPlaylist.size() != 0) {
          if (playlist.isSamePlaylist(newPlaylist)) {
            // Adopting the service's instance keeps its current index and shuffle order, and the
            // adapter is pointed at that same object so the rows match playback.
            playlist = newPlaylist;
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(newPlaylist);
            }
          }
        } else {
          // Service holds no playlist, or an empty one: give it ours without starting playback.
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
        }
        // The explicit track from the launching intent wins; otherwise a pending request starts at
        // track 0. Both flags are cleared so it happens once.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      // Only the flag is cleared here; audioService keeps its reference until onDestroy.
      serviceBound = false;
    }
  };

  /**
   * On connect, the cache service is pointed at audio_cache.dat and then asked to merge and delete
   * this activity's own Audio588522_cache.dat, in that order.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      ServiceBinder binder = (ServiceBinder) service;
      audioCacheService = (AudioCacheService) binder.serviceRef.get();
      cacheServiceBound = true;
      audioCacheService.switchFile("audio_cache.dat");
      audioCacheService.mergeAndDelete("Audio588522_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      cacheServiceBound = false;
      // Losing the cache service also drops infoLoader.
      infoLoader = null;
    }
  };

  /**
   * Background pass that brings cache entries for every playlist item in line with the files on
   * disk and with what the audio service is playing. It returns whether any entry changed, so
   * onPostExecute redraws the list only when needed. The activity field must be assigned before
   * execute, because doInBackground dereferences it without a check.
   */
  final class CacheSyncTask
      extends AsyncTask<Void, Void, Boolean> {
    Audio588522 activity;

    @Override
    protected final Boolean doInBackground(Void... notUsed) {
      // Examine playlist and update cache info.
      boolean changed = false;
      // Needs both the playlist and a bound cache service; without them it reports no change.
      if ((activity.playlist != null) && (activity.audioCacheService != null)) {
        // Read once per run; with the disk cache disabled, every on-disk check below comes out
        // false.
        boolean diskCacheEnabled = CachePrefs.isCacheEnabled();
        boolean queueEnabled = CachePrefs.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          // Computed once; when the service plays another playlist, currentItem is
          // AudioItem.empty(), so no item counts as currently playing.
          boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          AudioItem currentItem = playingThisPlaylist ?
              activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          // isCancelled is checked for each item, so the cancel issued in onStop ends the pass
          // early.
          for (int i = 0; (i < count) && (!isCancelled()); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String fromUri = item.url;
              boolean currentlyPlaying = item.isSameAs(currentItem);
              if (activity.audioCacheService.hasItem(fromUri)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                // A completed entry loses its completed flag when its file is gone or the disk
                // cache is off. Example: diskCacheEnabled false gives diskFileExists false, so the
                // flag is cleared even if the file is still present.
                if (cacheItem.completed) {
                  // Saved stream
                  boolean diskFileExists = diskCacheEnabled && (null != activity.audioCacheService) &&
                      (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                      new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                  if (!diskFileExists) {
                    activity.audioCacheService.setItemCompleted(fromUri, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  // On disk
                  boolean diskFileExists = diskCacheEnabled && (null != activity.audioCacheService) &&
                      (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                      new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                  if (diskFileExists) {
                    activity.audioCacheService.setItemCompleted(fromUri, true);
                  } else {
                    activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // Entries still QUEUED are handed to the downloader again when auto-download is
                // on, but never live streams or items that are not downloadable.
                if (queueEnabled && (state == CacheItem.CacheState.QUEUED)) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    activity.audioCacheService.download(item.url);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING) ||
                    (state == CacheItem.CacheState.STREAMING)) {
                  // A PLAYING or STREAMING state left on an item the service is not actually
                  // playing is reset to STOPPED.
                  if (!playingThisPlaylist || !currentlyPlaying) {
                    activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.STOPPED);
                    changed = true;
                  }
                }
              }
              // Sits outside the hasItem check, so the playing item gets STREAMING, PLAYING or
              // PAUSED from the service even when it had no cache entry before.
              if (playingThisPlaylist && currentlyPlaying) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.STREAMING);
                  } else {
                    activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.PLAYING);
                  }
                  changed = true;
                } else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          // Without the audio service only the on-disk checks run; playback states are left as
          // they are.
          int count = activity.playlist.size();
          for (int i = 0; (i < count) && (!isCancelled()); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String fromUri = item.url;
              if (activity.audioCacheService.hasItem(fromUri)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                if (cacheItem.completed) {
                  // Saved stream
                  boolean diskFileExists = diskCacheEnabled && (null != activity.audioCacheService) &&
                      (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                      new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                  if (!diskFileExists) {
                    activity.audioCacheService.setItemCompleted(fromUri, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  // On disk
                  boolean diskFileExists = diskCacheEnabled && (null != activity.audioCacheService) &&
                      (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                      new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                  if (diskFileExists) {
                    activity.audioCacheService.setItemCompleted(fromUri, true);
                  } else {
                    activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService service = activity.audioCacheService;
      }
      return changed;
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Boolean changed) {
      // A cancelled task or an unchanged cache leaves the list alone.
      if (!isCancelled() && changed) {
        // Cache file list has changed, update visible list.
        if (activity.recyclerView != null) {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }

  /**
   * SHUFFLE keeps the current icon and takes primaryColor; SEQUENTIAL takes secondaryColor. The
   * default branch tints and returns directly, so the shared tint below runs only for the two
   * named modes.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      int color = secondaryColor;
      switch (mode) {
        case SEQUENTIAL: {
          shuffleButton.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = secondaryColor;
          break;
        }
        case SHUFFLE: {
          color = primaryColor;
          break;
        }
        default: {
          shuffleButton.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = secondaryColor;
          shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
          return;
        }
      }
      shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Sets the mode on this activity's playlist and shuffles it when turning shuffle on, then does
   * the same for the service's playlist, which is shuffled separately only when hasSameOrder
   * returns false. It also redraws the indicator, stores the mode name under PLAYLIST_MODE and
   * shows the optional toast.
   */
  private void setPlaylistMode(Playlist.ShuffleMode mode, String toast) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        boolean playingThisPlaylist = (playlist != null) ?
            servicePlaylist.hasSameOrder(playlist) : false;
        if (!playingThisPlaylist) {
          servicePlaylist.shuffle();
        }
      }
    }
    updateShuffleIndicator(mode);
    SharedPreferences preferences = getPlayerPreferences();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        // commit writes synchronously, so getShuffleMode reads the new value at once.
        editor.commit();
      }
    }
    // Menu callers pass null, so only button taps show a toast.
    if ((toast != null) && (toast.length() > 0)) {
      showToast(toast);
    }
  }

  /**
   * ONE_TRACK switches to the repeat-one icon; OFF and ALL_TRACKS use the plain repeat icon.
   * Active modes take primaryColor and OFF takes secondaryColor.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      int color = secondaryColor;
      switch (mode) {
        case OFF: {
          repeatButton.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = secondaryColor;
          break;
        }
        case ONE_TRACK: {
          repeatButton.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = primaryColor;
          break;
        }
        case ALL_TRACKS: {
          repeatButton.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
          repeatButton.setColorFilter(color);
          color = primaryColor;
          break;
        }
        default: {
          repeatButton.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = secondaryColor;
          repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
          return;
        }
      }
      repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies the mode to the service first, then to this activity's playlist, redraws the indicator
   * and stores the mode name under REPEAT_MODE, which getRepeatMode reads back ahead of any other
   * source.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIndicator(mode);
    SharedPreferences preferences = getPlayerPreferences();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if ((toast != null) && (toast.length() > 0)) {
      showToast(toast);
    }
  }

  /**
   * Both buttons share one listener, which tells them apart by the which argument; back or a touch
   * outside the dialog goes to cancelListener instead.
   */
  private void showConfirmDialog(String question,
                                 DialogInterface.OnClickListener listener,
                                 DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this)
        .setMessage(question)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * Exactly one of play and pause is visible. Pause shows only when the caller says playing and
   * the service is playing this playlist, so another playlist's playback still shows play here.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    boolean playing = isPlaying && isPlayingThisPlaylist();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (playing) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (playing) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Returns false for a null URL, and true for any other URL not equal to lastBadHtml.
   */
  private boolean isNewBadHtml(String url) {
    // If url is not null and doesn't match the lastBadHtml, we have a new bad html.
    return ((url != null) && !url.equals(lastBadHtml));
  }

  /**
   * Null or empty text is ignored. The Toast is created once with empty text and then reused.
   */
  private void showToast(String text) {
    if ((text != null) && (text.length() > 0)) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(text);
        toast.show();
      }
    }
  }

  /**
   * Looks the view up on first use and caches it; nothing is shown if the layout has no such view.
   */
  private void setTotalTimeText(String text) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  /**
   * A colour of -1 means take the foreground colour of the toolbar theme; if no toolbar theme is
   * set, primaryColor keeps its current value. secondaryColor is derived from primaryColor through
   * that theme, or equals it when there is none. Transport buttons and times are tinted primary,
   * while the shuffle and repeat indicators are tinted secondary.
   */
  private void applyThemeColors(int color) {
    if (color == -1) {
      int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (theme != 0) {
        color = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, theme));
        primaryColor = color;
      }
    } else {
      primaryColor = color;
    }
    secondaryColor = primaryColor;
    int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (theme != 0) {
      secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme),
          primaryColor);
    }
    ImageView playButton = (ImageView) findViewById(R.id.play);
    if (playButton != null) {
      playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseButton = (ImageView) findViewById(R.id.pause);
    if (pauseButton != null) {
      pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitle = (TextView) findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(primaryColor);
    }
    TextView currentTime = (TextView) findViewById(R.id.time_current);
    if (currentTime != null) {
      currentTime.setTextColor(primaryColor);
    }
    ImageView prevButton = (ImageView) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextButton = (ImageView) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalTime = (TextView) findViewById(R.id.time_total);
    if (totalTime != null) {
      totalTime.setTextColor(primaryColor);
    }
  }

  @Override
  protected final void applyColors(int backgroundColor, int color) {
    // A background of -1 leaves the controls bar as it is, but the foreground colours are still
    // applied.
    if (backgroundColor != -1) {
      controlsBackgroundColor = backgroundColor;
      LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(controlsBackgroundColor);
      }
    }
    applyThemeColors(color);
  }

  /**
   * Builds the row menu. The group id says which action (6 info, 1 ringtone, 2 notification, 3
   * alarm, 4 share) and the item id carries the track index, which onContextItemSelected decodes.
   * The ringtone entry appears only on devices with telephony, and an invalid index gives an empty
   * menu.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int index) {
    if (playlist != null && playlist.isValidIndex(index)) {
      AudioItem audioItem = playlist.getItem(index);
      if (audioItem != null) {
        menu.setHeaderTitle(audioItem.title);
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneMenuEnabled && hasTelephony()) {
        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationMenuEnabled) {
        menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmMenuEnabled) {
        menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareMenuEnabled) {
        menu.add(4, index, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public final String[] getActivityClasses() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected final String getActivityTitle() {
    return getString(R.string.Audio588522_activity_title);
  }

  @Override
  protected final String getActivityType() {
    return "Audio";
  }

  @Override
  public final void onItemClick(int index) {
    // Negative indexes are ignored.
    if (index < 0) {
      return;
    }
    playTrack(index);
    getAnalyticsEventName();
    getString(R.string.Audio588522_activity_title);
    Analytics.logEvent("Audio", "Play", "Audio588522");
  }

  @Override
  protected final void setContentLayout() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected final boolean shouldShowAds() {
    // The shared static gate decides whether ads are shown, using the key "none".
    return adPolicy.isAllowed(this, "none");
  }

  @Override
  public final void refreshAds() {
    super.refreshAds();
    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void onRestoreInstanceState(Bundle inState) {
    super.onRestoreInstanceState(inState);
  }

  /**
   * Request codes 1, 2 and 3 map to ringtone, notification and alarm sound. An empty results
   * array, as when the request is interrupted, counts as not granted. The pending request is
   * cleared after every outcome, including codes passed to super.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
    switch (requestCode) {
      case 1: {
        if ((results.length > 0) && (results[0] ==
            PackageManager.PERMISSION_GRANTED)) {
          setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case 2: {
        if ((results.length > 0) && (results[0] ==
            PackageManager.PERMISSION_GRANTED)) {
          setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case 3: {
        if ((results.length > 0) && (results[0] ==
            PackageManager.PERMISSION_GRANTED)) {
          setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        break;
      }
    }
    pendingPermissionRequest = -1;
    pendingTrackIndex = -1;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      // Code 50 is the return from the write-settings screen opened by
      // requestWriteSettingsPermission.
      case 50: {
        if (canWriteSettings()) {
          // Permission now given, continue with the pending request.
          if ((pendingPermissionRequest != -1) && (pendingTrackIndex != -1)) {
            requestStoragePermission(pendingPermissionRequest, pendingTrackIndex);
          }
        } else {
          pendingPermissionRequest = -1;
          pendingTrackIndex = -1;
        }
        break;
      }
      default: {
        break;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Stores the request before anything else, because the rationale dialog and the permission
   * result arrive later and read it from the fields. Full ringtone flow on API 23+ without
   * write-settings: requestWriteSettingsPermission(1, i), the settings screen, onActivityResult
   * code 50, this method, the permission prompt, onRequestPermissionsResult code 1, and finally
   * setItemAsSound.
   */
  private void requestStoragePermission(int permissionRequest, int index) {
    pendingPermissionRequest = permissionRequest;
    pendingTrackIndex = index;
    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    // The pending code doubles as the permission request code, so
                    // onRequestPermissionsResult can tell which sound type to set.
                    ActivityCompat.requestPermissions(Audio588522.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingPermissionRequest);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    // User declined to allow the permission
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
              }
            });
      } else {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(this,
            new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
            permissionRequest);
      }
    } else {
      // Permission already granted, go ahead with operation
      switch (permissionRequest) {
        case 1: {
          setItemAsSound(index, RingtoneManager.TYPE_RINGTONE);
          break;
        }
        case 2: {
          setItemAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
          break;
        }
        case 3: {
          setItemAsSound(index, RingtoneManager.TYPE_ALARM);
          break;
        }
      }
      pendingPermissionRequest = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Asks the user to allow changing system settings. The package URI opens this app's page on that
   * settings screen, whose result returns to onActivityResult as code 50.
   */
  private void requestWriteSettingsPermission(int permissionRequest, int index) {
    pendingPermissionRequest = permissionRequest;
    pendingTrackIndex = index;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE: {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.mivorio.dev897117.app1027671"));
                startActivityForResult(intent, 50);
                break;
              }
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
          }
        });
  }

  /**
   * Handles the bar buttons. Play hands this playlist to the service and starts the current index
   * (0 without a playlist); previous and next go through the service only when it is playing this
   * playlist, otherwise they just move this playlist's cursor and redraw the rows. Shuffle
   * toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
   */
  @Override
  public void onClick(View view) {
    if (view == null) {
      return;
    }
    int id = view.getId();
    if (id == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        // The intent is built from the service's own action and class, so the bound service
        // decides which play action it answers.
        Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        play.putExtra("com.mivorio.dev897117.app1027671.extra.TRACK_INDEX",
            playlist != null ? playlist.getCurrentIndex() : 0);
        play.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYER_TYPE", 0);
        startService(play);
        getAnalyticsEventName();
        getString(R.string.Audio588522_activity_title);
        // Logs a play event under the Audio category for this activity.
        Analytics.logEvent("Audio", "Play", "Audio588522");
      }
    } else if (id == R.id.pause) {
      if (audioService != null) {
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      }
    } else if (id == R.id.stop) {
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
    } else if (id == R.id.prev) {
      if (isPlayingThisPlaylist()) {
        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
      } else if (playlist != null) {
        // Not playing this playlist: only the highlighted track changes, and nothing starts
        // playing.
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.next) {
      if (isPlayingThisPlaylist()) {
        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
      } else if (playlist != null) {
        playlist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.indicator_shuffle) {
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    } else if (id == R.id.indicator_repeat) {
      switch (getRepeatMode()) {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
        default:
          break;
      }
    }
  }

  /**
   * The item id is the track index and the group id is the action, as set in
   * onCreateItemContextMenu; an id of -1 and unknown groups go to super. Groups 1 to 3 check the
   * write-settings permission first, then storage. Group 6 stores the item and shows the progress
   * dialog, whose onPrepareDialog starts the fetch. Groups 11 to 19 cover download, play, pause,
   * stop, reset and delete. Every handled group returns true, even when its checks skipped the
   * action.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    AudioItem playItem = null;
    int index = item.getItemId();
    if (index == -1) {
      return super.onContextItemSelected(item);
    }
    boolean trackPlayed = false;
    switch (item.getGroupId()) {
      case 1: {
        // Ringtone
        if (ringtoneMenuEnabled) {
          if (canWriteSettings()) {
            requestStoragePermission(1, index);
          } else {
            requestWriteSettingsPermission(1, index);
          }
        }
        break;
      }
      case 2: {
        // Notification sound
        if (notificationMenuEnabled) {
          if (canWriteSettings()) {
            requestStoragePermission(2, index);
          } else {
            requestWriteSettingsPermission(2, index);
          }
        }
        break;
      }
      case 3: {
        // Alarm sound
        if (alarmMenuEnabled) {
          if (canWriteSettings()) {
            requestStoragePermission(3, index);
          } else {
            requestWriteSettingsPermission(3, index);
          }
        }
        break;
      }
      case 4: {
        // Share
        if (shareMenuEnabled) {
          Intent shareIntent = null;
          if (playlist != null) {
            AudioItem shareItem = playlist.getItem(index);
            if (shareItem != null) {
              String listeningTo = buildNowPlayingText(shareItem);
              // buildNowPlayingText always wraps its title in listening_to, so an empty result is
              // not expected here; the label fallback covers it.
              if (listeningTo.length() == 0) {
                listeningTo = getString(R.string.listening_to, TrackLabels.getLabel(this, selectedIndex));
              }
              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
            } else {
              Toast.makeText(this,
                  R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this,
                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (shareIntent != null) {
            startActivity(shareIntent);
          }
        }
        break;
      }
      case 6: {
        // Track info
        if (playlist != null) {
          playItem = playlist.getItem(index);
          if (playItem != null) {
            trackInfoItem = playItem;
            // The fetch itself starts in onPrepareDialog, so it also restarts if the dialog is
            // recreated after rotation.
            showDialog(PROGRESS_GETTING_TRACK_INFO_DIALOG);
          }
        }
        break;
      }
      case 11: {
        // Download and play
        if (playlist != null) {
          playItem = playlist.getItem(index);
          // Only downloadable items that are not live streams can be downloaded; anything else is
          // ignored without a message.
          if (playItem != null && playItem.isDownloadable() && !playItem.type.isLiveStream()) {
            // A separate request code for each PendingIntent keeps the play intent and the
            // playlist-load intent from being merged by the platform with other pending intents
            // for the same service.
            int newItem = RequestCodes.next();
            Playlist currentPlaylist = playlist;
            String title = playItem.title;
            Intent autoplayIntent = new Intent(
                "com.mivorio.dev897117.app1027671.audio.action.PLAY", null, this, AudioService.class);
            autoplayIntent.putExtra("com.mivorio.dev897117.app1027671.extra.TRACK_INDEX", index);
            autoplayIntent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYER_TYPE", 0);
            if (currentPlaylist != null) {
              autoplayIntent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            autoplayIntent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYLIST_MANAGER_PREFIX",
                Audio588522_PlaylistManager.getActionPrefix());
            if ((title != null) && !title.isEmpty()) {
              autoplayIntent.putExtra("com.mivorio.dev897117.app1027671.extra.TITLE", title);
            }
            Intent loadIntent = Audio588522_PlaylistManager.createLoadIntent(this, "Audio588522_playlist.json");
            // The play request carries a pending intent that loads the saved playlist file,
            // together with the playlist id and the manager's action prefix.
            autoplayIntent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
            PendingIntent downloadPlay = PendingIntent.getService(this,
                newItem, autoplayIntent, 0);
            if (downloadPlay != null) {
              // A bound cache service is called directly; otherwise the same request goes through
              // a started-service intent with the URI, the autoplay flag and the play intent.
              if (audioCacheService != null) {
                audioCacheService.downloadFile(playItem.url, false, true, downloadPlay);
              } else {
                final Intent cacheService =
                    new Intent("com.mivorio.dev897117.app1027671.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(),
                        AudioCacheService.class);
                cacheService.putExtra("com.mivorio.dev897117.app1027671.extra.FROM_URI", playItem.url);
                cacheService.putExtra("com.mivorio.dev897117.app1027671.extra.AUTOPLAY", true);
                cacheService.putExtra("com.mivorio.dev897117.app1027671.extra.AUTOPLAY_INTENT", downloadPlay);
                startService(cacheService);
              }
              // Marks the choice as a play so the analytics event below is logged.
              trackPlayed = true;
            } else {
              Toast.makeText(this,
                  R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      }
      case 12: {
        // Download
        if (playlist != null) {
          playItem = playlist.getItem(index);
          if (playItem != null && playItem.isDownloadable() && !playItem.type.isLiveStream()) {
            // Without a bound cache service the download is requested through a started-service
            // intent with autoplay off.
            if (audioCacheService == null) {
              Intent downloadIntent = new Intent("com.mivorio.dev897117.app1027671.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.mivorio.dev897117.app1027671.extra.FROM_URI", playItem.url);
              downloadIntent.putExtra("com.mivorio.dev897117.app1027671.extra.AUTOPLAY", false);
              startService(downloadIntent);
            } else {
              audioCacheService.download(playItem.url);
            }
          }
        }
        break;
      }
      case 13: {
        // Cancelling needs the bound cache service; with none bound the choice does nothing.
        if ((playlist != null) && (audioCacheService != null)) {
          playItem = playlist.getItem(index);
          if (playItem != null) {
            audioCacheService.cancelDownload(playItem.url);
          }
        }
        break;
      }
      case 14:
      case 15: {
        playTrack(index);
        trackPlayed = true;
        break;
      }
      case 16: {
        // Pause
        if ((audioService != null) && (playlist != null) &&
            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        break;
      }
      case 17: {
        // Stop
        if ((audioService != null) && (playlist != null) &&
            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;
      }
      case 18: {
        // Reset playback progress
        if ((audioService != null) && (playlist != null)) {
          boolean changed = false;
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            audioService.seekTo(0);
            if (audioCacheService != null) {
              audioCacheService.setItemProgress(playlist.getUri(index), 0);
            }
            changed = true;
          } else if (audioCacheService != null) {
            audioCacheService.setItemProgress(playlist.getUri(index), 0);
            changed = true;
          }
          if (changed) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      }
      case 19: {
        // Delete from cache
        if (playlist != null) {
          playItem = playlist.getItem(index);
          if (playItem != null) {
            // Deleting goes through a started-service intent when the cache service is not bound.
            if (audioCacheService == null) {
              Intent deleteIntent = new Intent("com.mivorio.dev897117.app1027671.AudioCache.action.DELETE",
                  null, getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("com.mivorio.dev897117.app1027671.extra.FROM_URI", playItem.url);
              startService(deleteIntent);
            } else {
              audioCacheService.deleteCachedFile(playItem.url);
            }
          }
        }
        break;
      }
      default: {
        return super.onContextItemSelected(item);
      }
    }
    // Only the two play paths set trackPlayed, so only they log the play event.
    if (trackPlayed) {
      getAnalyticsEventName();
      getString(R.string.Audio588522_activity_title);
      Analytics.logEvent("Audio", "Play", "Audio588522");
    }
    return true;
  }

  /**
   * Checks in turn that external storage is mounted, that the index gives an item, that the item
   * is not a live stream, and that a ringtone is only set on a telephony device; each failure
   * shows a toast naming the sound type. On success the item, the playlist folder and the type go
   * to SetRingtoneService, which reports back through SetRingtoneReceiver.
   */
  private void setItemAsSound(int index, int soundType) {
    if (isExternalStorageMounted()) {
      if (playlist != null) {
        AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (audioItem != null) {
          if (audioItem.type.isLiveStream()) {
            String setSoundOnLiveStream = getString(R.string.unable_to_set_live_stream,
                getSoundTypeName(soundType));
            Toast.makeText(this, setSoundOnLiveStream, Toast.LENGTH_LONG).show();
          } else if (!hasTelephony() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
            String noRingtoneOnWifi = getString(R.string.unable_to_set_ringtone_on_wifi);
            Toast.makeText(this, noRingtoneOnWifi, Toast.LENGTH_LONG).show();
          } else {
            Intent setIntent = new Intent(this, SetRingtoneService.class);
            setIntent.putExtra("com.mivorio.dev897117.app1027671.SetRingtoneService.AUDIO_ITEM", audioItem);
            setIntent.putExtra("com.mivorio.dev897117.app1027671.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            setIntent.putExtra("com.mivorio.dev897117.app1027671.SetRingtoneService.RINGTONE_TYPE", soundType);
            startService(setIntent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist,
            Toast.LENGTH_LONG).show();
      }
    } else {
      String noExternalStorage = getString(R.string.unable_to_set_no_external_storage,
          getSoundTypeName(soundType));
      Toast.makeText(this, noExternalStorage, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for any
   * other value; every call in this class passes one of the three handled constants.
   */
  private String getSoundTypeName(int soundType) {
    int nameId;
    switch (soundType) {
      case RingtoneManager.TYPE_ALARM:
        nameId = R.string.alarm_sound;
        break;
      case RingtoneManager.TYPE_RINGTONE:
        nameId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        nameId = R.string.notification_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
    }
    return getString(nameId);
  }

  /**
   * Before API 23 changing system settings is an install-time permission, so it counts as allowed;
   * from API 23 the user's choice is asked for.
   */
  private boolean canWriteSettings() {
    boolean writeEnabled = true;
    if (Build.VERSION.SDK_INT >= 23) {
      writeEnabled = Settings.System.canWrite(this);
    }
    return writeEnabled;
  }

  /**
   * A missing TelephonyManager is treated as telephony present; only PHONE_TYPE_NONE, as on
   * devices without a phone radio, counts as none.
   */
  private boolean hasTelephony() {
    TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return (telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Looks the label up on first use; the blink timer and stopBlinking use the same cached view.
   */
  private void setCurrentTimeText(String timeText) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(timeText);
    }
  }

  /**
   * Moves this playlist's cursor first, then takes the item from the adapter. Playback starts only
   * when both the item and the service exist; the service gets this playlist, autoResume off, and
   * a play intent with the index. If the service is not yet bound, the same intent is used to
   * bind, and onServiceConnected finishes the update.
   */
  private void playTrack(final int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
    if ((audioItem != null) && (audioService != null)) {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setAutoResume(false);
      final Intent play =
          new Intent(audioService.getPlayAction(),
              null,
              this,
              audioService.getClass());
      play.putExtra("com.mivorio.dev897117.app1027671.extra.TRACK_INDEX", index);
      startService(play);
      // Dropping the cached title view makes the next setTrackTitle look it up again.
      trackTitleView = null;
      if (!serviceBound) {
        serviceBindPending = true;
        bindService(play, audioServiceConnection, Context.BIND_AUTO_CREATE);
      } else {
        updatePlaybackControls();
      }
    }
  }

  /**
   * Records the text as statusText even when the view cannot be found, so later checks against
   * no_track still work.
   */
  private void setTrackTitle(String newTitle) {
    statusText = newTitle;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(newTitle);
    }
  }

  /**
   * Inflates the controls, wires the buttons and list, restores track-info and menu state from a
   * saved bundle, and reads any auto-play track from the launching intent. Then it chooses where
   * the playlist comes from: wait for a load or expand already running in the manager, ask the
   * manager to load the saved file, or build it right away from resource arrays. It finishes with
   * volume routing, the banner, display rotation and theme colours.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setActivityTitle(R.string.Audio588522_activity_title);
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // With NO_ID the inflated root keeps the id from its own layout instead of taking the stub's
      // id.
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      // If inflation yields nothing, the stub is hidden so it takes no space.
      if (null == inflated) {
        stub.setVisibility(View.GONE);
      }
    }

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // The RecyclerView must exist in audio_main; it is used without null checks throughout.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // True while track info is shown or being fetched
    boolean gettingTrackInfo;
    // A track info dialog that was showing, or a fetch still pending, counts as getting track
    // info, which changes the playlist load below.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      gettingTrackInfo = showingTrackInfo;
      // The key matches the one used in onSaveInstanceState.
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (trackInfoItem != null) {
        gettingTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        // Restores the title text from before rotation, so the placeholder checks keep working.
        setTrackTitle(statusText);
      }
      refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      gettingTrackInfo = false;
    }

    Intent intent = getIntent();
    if (intent != null) {
      // AutoPlayTrack is -1 when the launching intent does not ask for a track.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;

    // The manager is already working, so no second request is sent. On a fresh start only
    // expandability and the refresh item are decided, and the spinner runs only while expanding.
    if (Audio588522_PlaylistManager.isLoadingOrExpanding(this)) {
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this,
            R.array.Audio588522_track_types,
            R.array.Audio588522_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Audio588522_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    } else {
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Audio588522_track_types,
          R.array.Audio588522_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // 86400000 ms is 24 hours (24 x 60 x 60 x 1000), the maximum age passed for the saved
        // playlist file; while track info is showing or pending, 0 is passed instead.
        long expiration = 0L;
        if (!showingTrackInfo && !gettingTrackInfo) {
          expiration = 86400000L;
        }
        loadPlaylist(expiration);
      } else {
        // A static playlist is built at once from the track resource arrays, with the saved
        // shuffle and repeat modes, and shown without a manager round trip.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio588522/playlist_108";
        Playlist.PlaylistExpander tracksBuilder = builder.fromResources(this,
            R.array.Audio588522_track_files,
            R.array.Audio588522_track_titles,
            R.array.Audio588522_track_descriptions,
            R.array.Audio588522_track_types);
        tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        tracksBuilder.shuffleMode = getShuffleMode();
        tracksBuilder.repeatMode = getRepeatMode();
        tracksBuilder.ownerClassName = getClass().getName();
        playlist = tracksBuilder.build();
        refreshPlaylistView();
      }
    }
    // Makes the hardware volume keys control the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    WindowManager windowManager =
        (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // -1 makes applyThemeColors derive the tint from the toolbar theme.
    applyThemeColors(-1);
  }

  /**
   * Clears the pending task and item at once, so a later rotation will not start another fetch,
   * then posts the UI work through handler. The posted step dismisses the progress dialog, stores
   * the title, Shoutcast summary and description, blanks artist, album and year, and opens the
   * info dialog at scroll 0.
   */
  void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
    final Audio588522 activity = this;
    trackInfoTask = null;
    trackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          activity.removeDialog(PROGRESS_GETTING_TRACK_INFO_DIALOG);
          String shoutcastSummary = "";
          // Compared by reference with ShoutcastInfo.empty(); anything else counts as real
          // Shoutcast data.
          if ((shoutcastInfo != null) && (shoutcastInfo != ShoutcastInfo.empty())) {
            String lineSep = System.getProperty("line.separator");
            // Example: item title "Radio" with song title "Tune" gives "Radio", a blank line, then
            // "Tune"; an empty song title leaves just "Radio".
            trackInfoTitle =
                (shoutcastInfo.getSongTitle().length() > 0) ? (item.title + lineSep + lineSep +
                    shoutcastInfo.getSongTitle()) : item.title;
            // One line each for online or offline status, current and unique listeners, peak
            // listeners, max listeners and bitrate.
            shoutcastSummary =
                getString(shoutcastInfo.online != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep +
                    getString(R.string.metadata_current_listeners,
                        shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + lineSep +
                    getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + lineSep +
                    getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + lineSep +
                    getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
          } else {
            trackInfoTitle = item.title;
          }
          trackInfoShoutcast = shoutcastSummary;
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          activity.showDialog(TRACK_INFO_DIALOG);
          activity.isNewBadHtml(item.url);
        }
      });
    }
  }

  /**
   * The framework calls this once per id and then reuses the dialog, calling onPrepareDialog
   * before each show, which is where the content and any fetch happen. Both ways of closing the
   * info dialog clear showingTrackInfo.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {
      case TRACK_INFO_DIALOG: {
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this)
            .setCancelable(true)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            })
            .create();
        break;
      }
      case PROGRESS_GETTING_TRACK_INFO_DIALOG: {
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling the progress dialog stops the fetch, forgets the item and removes the dialog,
        // so the next showDialog builds a fresh one.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Stop the running track info task.
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              trackInfoItem = null;
              removeDialog(PROGRESS_GETTING_TRACK_INFO_DIALOG);
            }
          }
        });
        break;
      }
      default: {
        dialog = super.onCreateDialog(id);
      }
    }
    return dialog;
  }

  /**
   * Always returns "audio_event".
   */
  private static String getAnalyticsEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Seeds the manager through its static setter with a playlist built from this activity's path,
   * modes and owner class, then asks it to expand the track resource arrays and save the result to
   * the playlist file afterwards. The spinner started here is stopped by the PLAYLIST_EXPANDED
   * broadcast or an ERROR_EXPANDING status.
   */
  private void expandPlaylist() {
    Intent expandIntent = new Intent("com.mivorio.dev897117.app1027671.Audio588522.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Audio588522_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Audio588522/playlist_108";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();
    Audio588522_PlaylistManager.setLoadedPlaylist(expander.build());
    expandIntent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio588522_track_files);
    expandIntent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio588522_track_titles);
    expandIntent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio588522_track_descriptions);
    expandIntent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio588522_track_types);
    expandIntent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME",
        "Audio588522_playlist.json");
    expandIntent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);
    startRefreshAnimation();
  }

  /**
   * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
   * back to the saved row. Auto-play runs only with both a playlist and a bound service. It starts
   * the requested track, or track 0 when autoPlayPending is set, and only if the service is
   * stopped or paused on a different playlist, so it never interrupts playback already running.
   */
  void refreshPlaylistView() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(
          this, this, this, playlist,
          R.layout.audio_list_row_audio588522));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    restoreListPosition();
    if (playlist != null && (audioService != null)) {
      if (autoPlayTrack >= 0) {
        boolean isCurrentlyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
        boolean playingOrPaused =
            audioService.isStopped() || (audioService.isPaused() && !isCurrentlyPlaying);
        if (playingOrPaused) {
          playTrack(autoPlayTrack);
        }
        // The explicit track is consumed even when playback was not started.
        autoPlayTrack = -1;
      } else {
        if (!autoPlayPending) {
          // Nothing was requested, so the pending flag is left as it is.
          return;
        }
        boolean isCurrentlyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
        boolean playingOrPaused =
            audioService.isStopped() || (audioService.isPaused() && !isCurrentlyPlaying);
        if (playingOrPaused) {
          playTrack(0);
        }
      }
      autoPlayPending = false;
    }
  }

  /**
   * Separate preferences file for shuffle and repeat modes, distinct from the activity-private
   * preferences that hold the list position.
   */
  private SharedPreferences getPlayerPreferences() {
    return getSharedPreferences(
        "com.mivorio.dev897117.app1027671.AudioActivity",
        MODE_PRIVATE);
  }

  /**
   * The saved value normally decides, because loadSavedRepeatMode falls back to OFF and returns
   * null only when there are no preferences; the playlist, then the service, then OFF are used
   * only in that case.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode mode = loadSavedRepeatMode();
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.repeatMode;
      } else if (audioService != null) {
        mode = audioService.getRepeatMode();
      } else {
        mode = Playlist.RepeatMode.OFF;
      }
    }
    return mode;
  }

  /**
   * Same order as getRepeatMode: saved preference, then playlist, then service, then SEQUENTIAL.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode = loadSavedShuffleMode();
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      } else if (audioService != null) {
        mode = audioService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  /**
   * Enum.valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
   */
  private Playlist.RepeatMode loadSavedRepeatMode() {
    SharedPreferences preferences = getPlayerPreferences();
    return preferences != null ?
        Playlist.RepeatMode.valueOf(
            preferences.getString(
                "REPEAT_MODE",
                Playlist.RepeatMode.OFF.name())) : null;
  }

  /**
   * Enum.valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode name.
   */
  private Playlist.ShuffleMode loadSavedShuffleMode() {
    SharedPreferences preferences = getPlayerPreferences();
    return preferences != null ?
        Playlist.ShuffleMode.valueOf(
            preferences.getString(
                "PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
  }

  /**
   * Reads the row saved by saveListPosition from the activity-private preferences, 0 if nothing
   * was saved.
   */
  private void restoreListPosition() {
    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    if (preferences != null) {
      int listIndex = preferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  private void saveListPosition() {
    if (layoutManager != null) {
      // -1 means no row is fully visible, for example an empty list, so the top is stored instead.
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1) {
        listIndex = 0;
      }
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);
          if (playlist != null) {
            // Alongside the row, the playlist's player state name and current track index are
            // stored.
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * False whenever the service is unbound or either playlist is missing; otherwise isSamePlaylist
   * decides.
   */
  private boolean isPlayingThisPlaylist() {
    return (audioService != null) &&
        (playlist != null) &&
        (playlist.isSamePlaylist(audioService.getPlaylist()));
  }

  /**
   * For the info dialog, it writes each stored field into its section and hides the heading,
   * divider and text of any empty section; the description's scroll offset is restored in a post
   * so it applies after layout. For the progress dialog, it starts the fetch for trackInfoItem,
   * choosing the HTML fetch, the asset reader or the metadata fetch by item type.
   */
  @Override
  protected void onPrepareDialog(int id, final Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case TRACK_INFO_DIALOG: {
        // Filled only while showingTrackInfo, so a dialog being dismissed keeps its last content.
        if (showingTrackInfo && (trackInfoView != null)) {
          TextView title_text = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (title_text != null) {
            // An empty title shows the track_has_no_title text instead of a blank line.
            title_text.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                trackInfoTitle : getString(R.string.track_has_no_title));
          }
          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = trackInfoView.findViewById(R.id.artist_line);
          TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.VISIBLE);
            }
            if (artistTextView != null) {
              artistTextView.setText(trackInfoArtist);
              artistTextView.setVisibility(View.VISIBLE);
            }
          } else {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.GONE);
            }
            if (artistTextView != null) {
              artistTextView.setVisibility(View.GONE);
            }
          }
          View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          View albumLine = trackInfoView.findViewById(R.id.album_line);
          TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
          if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.VISIBLE);
            }
            if (albumTextView != null) {
              albumTextView.setText(trackInfoAlbum);
              albumTextView.setVisibility(View.VISIBLE);
            }
          } else {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.GONE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.GONE);
            }
            if (albumTextView != null) {
              albumTextView.setVisibility(View.GONE);
            }
          }
          View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          View yearLine = trackInfoView.findViewById(R.id.year_line);
          TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
          if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.VISIBLE);
            }
            if (yearTextView != null) {
              yearTextView.setText(trackInfoYear);
              yearTextView.setVisibility(View.VISIBLE);
            }
          } else {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.GONE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.GONE);
            }
            if (yearTextView != null) {
              yearTextView.setVisibility(View.GONE);
            }
          }
          View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (shoutcastTextView != null) {
              shoutcastTextView.setText(trackInfoShoutcast);
              shoutcastTextView.setVisibility(View.VISIBLE);
            }
          } else {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.GONE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.GONE);
            }
            if (shoutcastTextView != null) {
              shoutcastTextView.setVisibility(View.GONE);
            }
          }
          View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLine = trackInfoView.findViewById(R.id.description_line);
          TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
          if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionTextView != null) {
              descriptionTextView.setText(trackInfoDescription);
              descriptionTextView.setVisibility(View.VISIBLE);
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // Posted so the scroll happens after the new text has been laid out; scrolling
                // right away could be clamped to the old height.
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.GONE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.GONE);
            }
            if (descriptionTextView != null) {
              descriptionTextView.setVisibility(View.GONE);
            }
          }
        }
        break;
      }
      case PROGRESS_GETTING_TRACK_INFO_DIALOG: {
        // After a screen rotation the pending item is restored here, so
        // reload track info if needed.
        if (trackInfoItem != null) {
          // Live streams get an HTML fetch, unless their URL is the one in lastBadHtml, in which
          // case the dialog opens with empty Shoutcast info.
          if (trackInfoItem.type.isLiveStream()) {
            if (isNewBadHtml(trackInfoItem.url)) {
              AudioItem httpStreamItem = trackInfoItem;
              trackInfoItem = httpStreamItem;
              HtmlTrackInfoCallback callback = new HtmlTrackInfoCallback(this, httpStreamItem);
              HtmlFetchTask fetchTask = new HtmlFetchTask(callback);
              trackInfoTask = fetchTask;
              fetchTask.execute(httpStreamItem.url);
            } else {
              showTrackInfo(trackInfoItem, ShoutcastInfo.empty());
            }
          } else {
            AudioItem streamItem = trackInfoItem;
            trackInfoItem = streamItem;
            MetadataTrackInfoCallback callback = new MetadataTrackInfoCallback(this, streamItem);
            // Bundled assets are read through an AssetFileDescriptor; any other item has its
            // metadata fetched from its URL.
            if (streamItem.isAsset()) {
              AssetInfoTask ait = new AssetInfoTask(callback);
              trackInfoTask = ait;
              try {
                String streamUri = streamItem.url;
                String dir = (playlist != null) ? playlist.folder : null;
                // Example: folder "music" and url "a.mp3" open "music/a.mp3"; a null or empty
                // folder opens "a.mp3" as is.
                String filePath = ((dir != null) && !"".equals(dir)) ? dir + "/" + streamUri : streamUri;
                AssetFileDescriptor assetFile = getAssets().openFd(filePath);
                ait.execute(assetFile);
              } catch (IOException ioe) {
                ioe.printStackTrace();
                trackInfoTask = null;
                trackInfoItem = null;
                if (handler != null) {
                  handler.post(new Audio588522_TrackInfoErrorRunnable(this, streamItem));
                }
              }
            } else {
              MetadataFetchTask mdTask = new MetadataFetchTask(callback);
              trackInfoTask = mdTask;
              mdTask.execute(streamItem.url);
            }
          }
        } else {
          // With no item to fetch, NoTrackInfoRunnable is posted.
          if (handler != null) {
            handler.post(new NoTrackInfoRunnable(this));
          }
        }
        break;
      }
    }
  }

  /**
   * Asks the manager to load the saved playlist file, passing the maximum age along; the reply
   * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
   */
  private void loadPlaylist(long expirationMillis) {
    Intent loadIntent = new Intent("com.mivorio.dev897117.app1027671.Audio588522.PlaylistManager.action.LOAD",
        null, this, Audio588522_PlaylistManager.class);
    loadIntent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME",
        "Audio588522_playlist.json");
    loadIntent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.MAX_AGE_MILLISECS",
        expirationMillis);
    startService(loadIntent);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // The pending item is saved only when a fetch is under way; its presence makes onCreate treat
    // track info as in progress.
    if (trackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", trackInfoItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live view only while the dialog is showing; otherwise the
    // stored value is not written.
    if (showingTrackInfo && (trackInfoView != null)) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  public void onPause() {
    super.onPause();
    // Saves the list position on every pause, so it survives rotation and process death.
    saveListPosition();
    configChanging = false;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Only manager-built playlists are reloaded: an EXPANDED status triggers a fresh expand, SAVED
    // reloads the file with the 24-hour maximum age, and other statuses do nothing.
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Audio588522_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that the activity is being recreated for a configuration change; onPause clears it.
    configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onStart() {
    super.onStart();
    // The bind result becomes the flag, so a refused bind is simply retried on the next start.
    if (!cacheServiceBound) {
      cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
    }

    playerType = PodcastPreferences.getPlayerType(this);

    // Binds through the service's START action only when not bound and no bind is on its way;
    // onServiceConnected does the rest.
    if ((!serviceBound) && (!serviceBindPending)) {
      serviceBindPending = true;
      Intent startIntent =
          new Intent("com.mivorio.dev897117.app1027671.audio.action.START",
              null,
              this,
              AudioService.class);
      startIntent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYER_TYPE", 0);
      bindService(startIntent,
          audioServiceConnection,
          Context.BIND_AUTO_CREATE);
    }

    // Each receiver is registered with the local broadcast manager only once; onStop unregisters
    // it and nulls the field, so the next start registers it again.
    if (audioServiceReceiver == null) {
      IntentFilter audioFilter = new IntentFilter("com.mivorio.dev897117.app1027671.broadcast.STATE_CHANGED");
      audioFilter.addAction("com.mivorio.dev897117.app1027671.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioFilter.addAction("com.mivorio.dev897117.app1027671.broadcast.POSITION_CHANGED");
      audioFilter.addAction("com.mivorio.dev897117.app1027671.broadcast.TRACK_CHANGED");
      audioFilter.addAction("com.mivorio.dev897117.app1027671.broadcast.ERROR");
      audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
      }
    }

    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev897117.app1027671.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev897117.app1027671.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        broadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }

    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.mivorio.dev897117.app1027671.Audio588522.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev897117.app1027671.Audio588522.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev897117.app1027671.Audio588522.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev897117.app1027671.Audio588522.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev897117.app1027671.Audio588522.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        broadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }
    // Runs before the service connects, so the controls first show the no-track state until
    // onServiceConnected refreshes them.
    updatePlaybackControls();
  }

  @Override
  public void onStop() {
    super.onStop();
    // Cache service first; its disconnect callback is not called for an unbind, so the flag is
    // cleared here.
    if (cacheServiceBound) {
      unbindService(cacheServiceConnection);
      cacheServiceBound = false;
    }

    // An expandable playlist is saved on every stop, unless the manager is already saving or
    // expanding.
    if (playlistExpandable && !Audio588522_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    // Cancels any running cache pass; its loop checks isCancelled for each item.
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Unbinds only an established connection and clears both flags so onStart binds again.
    if (serviceBound) {
      unbindService(audioServiceConnection);
      serviceBound = false;
      serviceBindPending = false;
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

    stopBlinking();

    // Drops the cached title view and seek bar, so both are looked up again after restart.
    trackTitleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }

  /**
   * Does nothing before the current-time label has been looked up; otherwise it stops the timer
   * and leaves the label visible.
   */
  private void stopBlinking() {
    if ((blinker != null) && (currentTimeView != null)) {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onDestroy() {
    // Cancels any info fetch and drops the item and service references before the activity is
    // destroyed.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    trackInfoItem = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * Builds the share line: the title, then album, artist and year in parentheses for whichever are
   * present, then the URL for remote items, all wrapped in listening_to. Example: title "Song", no
   * album, artist "Band", year "1999", a local item: "Song (Band, 1999)". Without a title the URL
   * alone is used, and with neither the text is empty.
   */
  private String buildNowPlayingText(AudioItem item) {
    String title = "";
    if (item != null) {
      if ((item.title != null) && (item.title.length() > 0)) {
        title = item.title;
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean has_album = (album != null) && (album.length() > 0);
        boolean has_artist = (artist != null) && (artist.length() > 0);
        boolean has_year = (year != null) && (year.length() > 0);
        if (has_album || has_artist || has_year) {
          title += " (";
          if (has_album) {
            title += album;
            if (has_artist) {
              title += ", " + artist;
            }
            if (has_year) {
              title += ", " + year;
            }
          } else if (has_artist) {
            title += artist;
            if (has_year) {
              title += ", " + year;
            }
          } else if (has_year) {
            title += year;
          }
          title += ")";
        }
        if (item.isRemote()) {
          if (title.length() > 0) {
            title += " ";
          }
          title += item.url;
        }
      } else if ((item.url != null) && (item.url.length() > 0)) {
        title = item.url;
      }
    }
    String text = getString(R.string.listening_to, title);
    return text;
  }

  /**
   * Share prefers the service's now-playing text when it is prepared, adding the URL for a remote
   * item, then this playlist's current item, then the label fallback. Refresh saves the list
   * position before expanding. The shuffle entries leave handled false, so they are also passed to
   * super. The repeat entries act only when a playlist exists.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      case R.id.share: {
        String trackTitle = "";
        if ((audioService != null) && audioService.isPrepared()) {
          String serviceTitle = audioService.getNowPlayingText();
          // The no_track placeholder is not shared as a title.
          if ((serviceTitle != null) && (serviceTitle.length() > 0) &&
              !serviceTitle.equals(getString(R.string.no_track))) {
            trackTitle = getString(R.string.listening_to, serviceTitle);
          }
          AudioItem playingItem = audioService.getCurrentItem();
          if ((playingItem != null) && playingItem.isRemote()) {
            if (trackTitle.length() > 0) {
              trackTitle += " ";
            }
            trackTitle += playingItem.url;
          }
        } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
          trackTitle = buildNowPlayingText(playlist.getCurrentItem());
        }
        if (trackTitle.length() == 0) {
          trackTitle = getString(R.string.listening_to, TrackLabels.getLabel(this, selectedIndex));
        }
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
        sendIntent.setType("text/plain");
        startActivity(sendIntent);
        handled = true;
        break;
      }
      case R.id.goto_current_track: {
        Toast.makeText(this, R.string.no_current_track,
            Toast.LENGTH_LONG).show();
        handled = true;
        break;
      }
      case R.id.refresh: {
        // Refresh the playlist
        saveListPosition();
        expandPlaylist();
        getAnalyticsEventName();
        getString(R.string.Audio588522_activity_title);
        Analytics.logEvent("Audio", "Refresh", "Audio588522");
        handled = true;
        break;
      }
      case R.id.stop: {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(),
              null,
              this,
              audioService.getClass()));
        }
        handled = true;
        break;
      }
      case R.id.shuffle_mode_on: {
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      }
      case R.id.shuffle_mode_off: {
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      }
      case R.id.repeat_mode_all: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_single: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_off: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      }
    }
    if (handled) {
      return true;
    } else {
      return super.onOptionsItemSelected(item);
    }
  }

  /**
   * Share is always shown as an action when enabled. The refresh item is kept only when
   * needRefreshAction is set, and a spinner requested before the menu existed is started now that
   * the item can be found.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareActionEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshAnimating) {
        startRefreshAnimation();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.createOptionsMenu(inflater, menu);
  }

  /**
   * Runs each time the menu opens, checking the sub-menu entries that match the current shuffle
   * and repeat modes, which come from the saved preferences first.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
    if (shuffleModeMenu != null) {
      SubMenu subMenu = shuffleModeMenu.getSubMenu();
      if (subMenu != null) {
        Playlist.ShuffleMode mode = getShuffleMode();
        int id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ?
            R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem menuItem = subMenu.findItem(id);
        if (menuItem != null) {
          menuItem.setChecked(true);
        }
      }
    }
    MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
    if (repeatModeMenu != null) {
      SubMenu subMenu = repeatModeMenu.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode mode = getRepeatMode();
        int id = R.id.repeat_mode_off;
        switch (mode) {
          case ONE_TRACK: {
            id = R.id.repeat_mode_single;
            break;
          }
          case ALL_TRACKS: {
            id = R.id.repeat_mode_all;
            break;
          }
          default: {
            break;
          }
        }
        MenuItem menuItem = subMenu.findItem(id);
        if (menuItem != null) {
          menuItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  // Hands the loaded playlist to the audio service, keeping its current track.
  private void syncServicePlaylist(Playlist newPlaylist) {
    // Does nothing when the service is unbound or the new playlist is null.
    if ((audioService != null) && (newPlaylist != null)) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        // When the service already holds this very object, the index and the service's state are
        // left untouched.
        if (servicePlaylist != newPlaylist) {
          // The service is playing a different playlist: return without handing this one over.
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // Keeps the service's index when it still points at the item being played. Otherwise the
          // current item is found in the new playlist by indexOf, then by URL. Example: tracks
          // reordered, current item now at 3, so the new playlist's current index becomes 3.
          int index = servicePlaylist.getCurrentIndex();
          if ((index == -1) ||
              !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.url);
              }
            } else {
              index = -1;
            }
          }
          // An index that was not found (-1) leaves the new playlist's current index as it was.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // Copies the live player state into the new playlist so its rows show the right state.
        newPlaylist.playerState = audioService.getState();
      }
      // Reached even when the service had no playlist, in which case the new one becomes the
      // service's playlist as is.
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

  /**
   * Registered in onStart for the ringtone-set and error broadcasts; neither action changes any
   * state here.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev897117.app1027671.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.mivorio.dev897117.app1027671.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Receives playlist manager results. LOADED and EXPANDED swap in the manager's playlist, apply
   * the saved modes, sync it to the service and redraw; LOADED also saves it back. NOT_LOADED
   * falls back to expanding from resources, and an ERROR with status ERROR_EXPANDING stops the
   * spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev897117.app1027671.Audio588522.PlaylistManager.broadcast.PLAYLIST_LOADED"
          .equals(action)) {
        // Computed before the playlist field is replaced, so it compares the service's playlist
        // with the previous one; it is true when the service has none or was playing that previous
        // playlist.
        boolean updateService =
            (audioService != null) &&
                ((audioService.getPlaylist() == null) ||
                    audioService.getPlaylist().isSamePlaylist(playlist));
        // Modes are read from preferences before the swap and applied to the new playlist, so
        // loading keeps the user's shuffle and repeat choice.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist newPlaylist = Audio588522_PlaylistManager.getLoadedPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          // Writes the freshly loaded playlist back to the file.
          savePlaylist();
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          // Refreshes the controls for the new playlist, and restarts blinking if the service is
          // paused on it.
          updatePlaybackControls();
          if ((audioService != null) &&
              isPlayingThisPlaylist() &&
              (audioService.getState() == AudioService.PlaybackState.Paused)) {
            if (blinker != null) {
              blinker.start();
            }
          }
        }
      } else if ("com.mivorio.dev897117.app1027671.Audio588522.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        // No saved playlist could be loaded, so it is rebuilt by expanding; the EXPANDED broadcast
        // delivers the result.
        expandPlaylist();
      } else if ("com.mivorio.dev897117.app1027671.Audio588522.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {
        // Same rule as for LOADED, computed against the previous playlist before it is replaced.
        boolean updateService =
            (audioService != null) &&
                ((audioService.getPlaylist() == null) ||
                    audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist newPlaylist = Audio588522_PlaylistManager.getLoadedPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        // Stops the spinner even when the manager returned no playlist.
        stopRefreshAnimation();
      } else if ("com.mivorio.dev897117.app1027671.Audio588522.PlaylistManager.broadcast.PLAYLIST_SAVED"
          .equals(action)) {
      } else if ("com.mivorio.dev897117.app1027671.Audio588522.PlaylistManager.broadcast.ERROR"
          .equals(action)) {
        String status = intent.getStringExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.STATUS");
        if (status != null) {
          // Enum.valueOf throws IllegalArgumentException if the status text is not a
          // PlaylistStatus name; statuses other than ERROR_EXPANDING are ignored.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus) {
            case ERROR_EXPANDING: {
              // Stop the spinning refresh indicator
              stopRefreshAnimation();
              break;
            }
            default: {
              break;
            }
          }
        }
      }
    }
  }
}
