/*
 * Shows a list of audio tracks with playback controls and plays them through a bound AudioService,
 * which it drives with start intents and follows through local broadcasts. It also binds
 * AudioCacheService for per-track caching actions. The playlist is built from resource arrays
 * right away when it is not expandable; otherwise Audio588513_PlaylistManager loads or expands it
 * in the background and announces the result to PlaylistManagerReceiver, which swaps it in, syncs
 * it to the service and rebinds the adapter. Binding and receiver registration happen in onStart
 * and are undone in onStop, while shuffle and repeat modes persist in shared preferences. Setting
 * a ringtone, notification or alarm sound passes through write-settings and storage permission
 * steps before SetRingtoneService is started.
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
 * Acts as click listener for the control buttons and receives row clicks and context-menu creation
 * from PlaylistAdapter.
 */
public class Audio588513 extends MivorioActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackClickListener {
  private static boolean isFirstLaunch = true;
  /**
   * Static, so one gate is shared by every instance of this activity; shouldShowAds asks it with
   * the key "none".
   */
  private static MivorioActivity.AdGate dialogState = new MivorioActivity.AdGate();

  /**
   * Lowercases "Audio" and appends a suffix, giving "audio_event".
   */
  private static String eventName() {
    return "Audio".toLowerCase() + "_event";
  }
  
  /**
   * Values 1 to 3 serve three roles at once: the pending request type, the permission request code
   * passed to requestPermissions, and the switch key that picks the RingtoneManager type once
   * permission is granted.
   */
  private static final int RINGTONE_REQUEST_CODE = 1;
  private static final int NOTIFICATION_REQUEST_CODE = 2;
  private static final int ALARM_REQUEST_CODE = 3;
  /**
   * Must differ from the permission codes above, because onActivityResult uses it alone to
   * recognise the return from the system write-settings screen.
   */
  private static final int SYSTEM_SETTINGS_REQUEST_CODE = 50;

  /**
   * The activity's own copy of the playlist; after a load or expand broadcast it is replaced by
   * the manager's instance, and after binding it may be replaced by the service's instance when
   * both describe the same playlist.
   */
  private Playlist playlist;
  /**
   * Set to null when the cache service disconnects.
   */
  private AdHelper cacheObserver;
  private PlayerType playerType = PlayerType.STREAM;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private SeekBar seekBar;
  private ImageButton playButton;
  private ImageButton pauseButton;
  protected LinearLayoutManager layoutManager;
  protected RecyclerView recyclerView;
  private SetRingtoneReceiver setRingtoneReceiver;
  private AudioServiceReceiver audioServiceReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * True between onRetainCustomNonConfigurationInstance and the next onPause.
   */
  private boolean retainedInstance;
  /**
   * Whether the track list must be loaded or expanded through the playlist manager; it decides
   * whether onStop saves the playlist and whether onRestart reloads it.
   */
  private boolean playlistExpandable;
  /**
   * Consumed once by onServiceConnected or setupList, which then reset it to false.
   */
  private boolean autoPlayFirst;
  private boolean titleBlinkVisible = false;
  private LocalBroadcastManager broadcastManager;
  private final Handler handler = new Handler();
  /**
   * serviceBound is set by the connection callback, while serviceBinding is set as soon as
   * bindService is called, so onStart does not issue a second bind while the first is still
   * connecting.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  private AudioService audioService;
  private AudioCacheService cacheService;
  private boolean cacheBound;
  /**
   * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none, and it is
   * cleared once used.
   */
  private int autoPlayTrack = -1;
  private int lastRotation = -1;
  /**
   * Remembers which sound type (1 to 3) and which track a permission flow started for, so the flow
   * can resume after a dialog, a permission prompt or the settings screen; both return to -1 when
   * the flow ends or is cancelled.
   */
  private int pendingRequestType = -1;
  private int pendingTrackIndex = -1;  
  /**
   * One Toast is reused so a new message replaces the previous one instead of queueing behind it.
   */
  private Toast toast = null;
  
  /**
   * These flags decide which context-menu entries appear and whether the context actions for
   * ringtone, notification, alarm and share run.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;
  private int controlsColor;
  /**
   * Starting colour values; applyThemeColors replaces them from the toolbar theme during onCreate
   * when a theme attribute is found.
   */
  private int primaryColor = -536870913;
  private int accentColor = -536870913;
  /**
   * Passed to TrackLabels.getLabel as a fallback when no share text can be built.
   */
  int lastClickedIndex = -1;
  
  /**
   * Cancelled and cleared in onStop.
   */
  private CacheSyncTask cacheSyncTask;

  // Toggles the current time view while playback is paused.
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      // Each tick flips the visibility, so two ticks make one blink; stopBlinking restores VISIBLE
      // so the label is not left hidden.
      if (currentTimeView != null) {
        currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
        titleBlinkVisible = !titleBlinkVisible;
      }
    }
  });

  /**
   * Polls the bound service for the playback position and reposts itself every 1000 ms while the
   * service reports playing, so the loop ends by itself once playback stops or pauses.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getCurrentPosition();
          // A position of -1 means the service has no position, so the label shows 0:00.
          if (position != -1) {
            seekBar.setProgress(position);              
            setCurrentTime(TimeFormatter.format(position));
          }
          else {
	          seekBar.setProgress(position);
            setCurrentTime("0:00");
          }
          // Check again later for an updated position.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  /**
   * On connect: refresh the UI, restart blinking if our playlist is paused, reconcile playlists,
   * run any pending auto-play, then sync the shuffle and repeat icons.
   */
  private ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
      // The binder carries a reference to the service instance; the result is null-checked before
      // the playlist steps below.
      audioService = (AudioService)((ServiceBinder)iBinder).serviceRef.get();
      serviceBound = true;
      // Runs before the playlist reconciliation, so the controls first reflect whatever the
      // service is already doing.
      refreshPlayerState();
      if (audioService != null && isPlayingCurrentPlaylist() &&
          audioService.getState() == AudioService.PlaybackState.Paused) {
        if (blinker != null) blinker.start();
      }
      if (playlist != null && audioService != null) {
        // When the service already holds a non-empty copy of the same playlist, the activity
        // adopts the service's instance so both share one current index and state; when the
        // service holds nothing, it receives ours; when it holds a different non-empty playlist,
        // neither is changed.
        Playlist p = audioService.getPlaylist();
        if (p != null && p.size() != 0) {
          if (playlist.isSamePlaylist(p)) {
            playlist = p;
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(p);
          }
        }
        else {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
        }
        // An explicit track from the launching intent wins over autoPlayFirst; both flags are
        // cleared so auto-play happens at most once per launch.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayFirst = false;
        }
        else if (autoPlayFirst) {
          playTrack(0);
          autoPlayFirst = false;
        }
      }
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
      serviceBound = false;
    }
  };
  
  /**
   * Points the cache service at the shared cache file first, then merges this activity's own cache
   * file into it.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {			
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
      cacheService.switchFile("audio_cache.dat");
      cacheService.mergeAndDelete("Audio588513_cache.dat");
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
      cacheObserver = null;
		}
	};
  
  /**
   * Shows progress by expanding the refresh item's action view; if the options menu does not exist
   * yet, progressPending records the request and onCreateOptionsMenu replays it.
   */
  private void startProgress() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      progressPending = false;
    }
    else {
      progressPending = true;
    }
  }
  
  /**
   * Clears progressPending even when there is no menu item, so a later menu creation does not show
   * a stale spinner.
   */
  private void stopProgress() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }    
    progressPending = false;
  }
    
  /**
   * Looks up the seek bar on each call, because onStop drops the cached view. If the service is
   * absent or plays another playlist, every control resets to an idle state and the method
   * returns. Otherwise the seek range becomes the track duration, position and time labels are
   * filled, the once-a-second poller starts while playing, and a drag listener is attached.
   */
  private void refreshPlayerState() {
    seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
        return;
			}
			seekBar.setEnabled(true);
			if (audioService.isPrepared()) {
				seekBar.setMax(audioService.getDuration());
				// The service's title is copied only when no title view is cached or the title
				// still shows the "no track" placeholder, so a title already set by a broadcast is
				// kept.
				if (titleView == null || statusText == null ||
						statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int currentPosition = audioService.getCurrentPosition();
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.format(currentPosition));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int duration = audioService.getDuration();
				// A duration of -1 means it is unknown and is shown as 0:00.
				if (duration != -1) {
					setTotalTime(TimeFormatter.format(duration));
				}
				else {
					setTotalTime("0:00");
				}
				// update position each second if playing
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				seekBar.setProgress(0);
			}
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags are sent; progress set by code also fires this callback and
					// would otherwise seek in a loop. The seek itself is skipped when the service
					// plays another playlist, while the time label still follows the thumb.
					if (fromUser && audioService != null) {
						if (isPlayingCurrentPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.format(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
      updatePlayButtons(audioService.isPlaying());
		}
  }

  /**
   * The intent carries only the file name, so the playlist itself is handed over through the
   * manager's static setter, which must happen before startService so the manager sees it. The
   * result arrives as a PLAYLIST_SAVED broadcast.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev897117.app1027671.Audio588513.PlaylistManager.action.SAVE", null,
        this, Audio588513_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME", "Audio588513_playlist.json");
    Audio588513_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * True when the service is bound and its playlist is the same playlist as the one shown, by
   * isSamePlaylist rather than by reference.
   */
  private boolean isPlayingCurrentPlaylist() {
    return audioService != null && playlist != null &&
        playlist.isSamePlaylist(audioService.getPlaylist());
  }

  private void stopBlinking() {
    if (blinker == null || currentTimeView == null) return;
    blinker.stop();
    currentTimeView.setVisibility(View.VISIBLE);
  }
  
  /**
   * Builds "title (album, artist, year)", leaving out empty parts, and appends the URL for remote
   * items. For example, title "Song", no album, artist "Band", year "1999" gives "Song (Band,
   * 1999)". With no title the URL alone is used, and with no item an empty string is used. The
   * result is wrapped in the listening_to string.
   */
  private String describeItem(AudioItem item) {
    String result = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasYear = year != null && year.length() > 0;

        if (hasAlbum || hasArtist || hasYear) {
          title += " (";
          if (hasAlbum) {
            title += album;
            if (hasArtist) {
              title += ", " + artist;
            }
            if (hasYear) {
              title += ", " + year;
            }
          }
          else {
            if (hasArtist) {
              title += artist;
              if (hasYear) {
                title += ", " + year;
              }
            }
            else if (hasYear) {
              title += year;
            }
          }
          title += ")";
        }

        if (item.isRemote()) {
          if (title.length() > 0) title += " ";
          title += item.url;
        }
        result = title;
      }
      else {
        String url = item.url;
        if (url != null && url.length() > 0) {
          result = item.url;
        }
      }
    }

    return getString(R.string.listening_to, result);
  }

  /**
   * Asks the manager to load the saved playlist file if it is no older than the given age; a
   * PLAYLIST_NOT_LOADED reply leads to expandPlaylist in the receiver.
   */
  private void loadPlaylist(long maxAgeMilliSecs) {
    Intent intent = new Intent("com.mivorio.dev897117.app1027671.Audio588513.PlaylistManager.action.LOAD", null,
        this, Audio588513_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME", "Audio588513_playlist.json");
    intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
    startService(intent);
  }

  /**
   * Inflated in onCreateDialog for dialog 2 and read by onPrepareDialog and onSaveInstanceState.
   */
  private View trackInfoView;
  /**
   * The text of the track info dialog; these fields are written to the saved state and read back
   * in onCreate, so the dialog can be rebuilt after recreation.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The item whose info is being fetched while progress dialog 3 is up; it is saved as a
   * parcelable so a recreated activity resumes the fetch.
   */
  AudioItem pendingItem;
  TrackInfoTask infoTask;
  /**
   * Compared against stream URLs by isNewBadUrl; it is read and written from more than one
   * callback, hence volatile.
   */
  volatile String lastBadUrl;
  /**
   * True while dialog 2 is showing; its OK and cancel handlers reset it.
   */
  boolean showingTrackInfo;

  /**
   * Called from the info tasks' callbacks; the UI work is posted to the main handler. The progress
   * dialog is removed, the title gains the stream's current song after a blank line, listener and
   * bitrate lines are built from the Shoutcast info, and dialog 2 is shown.
   */
  private void showTrackInfo(final AudioItem item, final ShoutcastInfo info, final TrackInfo tags) {
    infoTask = null;
    pendingItem = null;
    if (handler == null) return;

    handler.post(new Runnable() {
      @Override
      public void run() {
        removeDialog(3);
        String shoutcastInfo = "";
        String newline = System.getProperty("line.separator");
        // The info is compared by reference with ShoutcastInfo.empty(); the empty result that
        // non-stream items pass in takes the plain-title branch.
        if (info != null && info != ShoutcastInfo.empty()) {
          trackInfoTitle = item.title;
          if (info.getSongTitle().length() > 0) {
            trackInfoTitle += newline + newline + info.getSongTitle();
          }
          // A non-zero online field selects the online status string.
          shoutcastInfo += getString(info.online != 0 ? R.string.metadata_status_online :
              R.string.metadata_status_offline) + newline;
          shoutcastInfo += getString(R.string.metadata_current_listeners,
              info.currentListeners, info.uniqueListeners) + newline;
          shoutcastInfo += getString(R.string.metadata_peak_listeners,
              info.peakListeners) + newline;
          shoutcastInfo += getString(R.string.metadata_max_listeners, info.maxListeners) + newline;
          shoutcastInfo += getString(R.string.metadata_bitrate, info.bitrate);
        }
        else {
          trackInfoTitle = item.title;
        }
        trackInfoShoutcast = shoutcastInfo;
        // Artist, album and year come from the file's tags, and the dialog hides empty sections.
        trackInfoArtist = tags != null ? tags.artist : "";
        trackInfoAlbum = tags != null ? tags.album : "";
        trackInfoYear = tags != null ? tags.year : "";
        trackInfoDescription = item.description;
        trackInfoScrollY = 0;
        showingTrackInfo = true;
        showDialog(2);
        isNewBadUrl(item.url);
      }
    });
  }
  
  /**
   * Null when the menu has no refresh item or has not been created yet; startProgress checks for
   * this.
   */
  private MenuItem refreshMenuItem;
  private boolean progressPending;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
   * expandable and survives recreation through the saved state.
   */
  private boolean needsRefresh;
  
  /**
   * True for any non-null URL that differs from lastBadUrl; with lastBadUrl null, every non-null
   * URL counts as new.
   */
  private boolean isNewBadUrl(String url) {
    return url != null && !url.equals(lastBadUrl);
  }

  /**
   * Records the pending request first, since the permission result arrives later and reads it.
   * Without the storage permission, a rationale dialog or the system prompt is shown, using the
   * type as request code. With the permission already granted, setRingtone runs at once and the
   * pending state is cleared.
   */
  private void requestStoragePermission(int type, int trackIndex) {
    pendingRequestType = type;
    pendingTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
        PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case Dialog.BUTTON_POSITIVE:
                    // The request code is the pending type, which onRequestPermissionsResult maps
                    // back to a RingtoneManager type.
                    ActivityCompat.requestPermissions(Audio588513.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRequestType);
                    break;

                  case Dialog.BUTTON_NEGATIVE:
                  default:
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
              }
            });
      }
      else {
        ActivityCompat.requestPermissions(this,
            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
            type);
      }
    }
    else {
      // Types 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM; any other value
      // does nothing but still clears the pending state.
      switch (type) {
        case RINGTONE_REQUEST_CODE:
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
          break;

        case NOTIFICATION_REQUEST_CODE:
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;

        case ALARM_REQUEST_CODE:
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingRequestType = -1;
      pendingTrackIndex = -1;
    }
  }

  // Brings the service's playlist in line with a newly loaded or expanded playlist.
  private void syncServicePlaylist(Playlist newPlaylist) {
    // When the service has no playlist, the new one is handed over as is. When the service holds a
    // different instance of another playlist, nothing changes and the service keeps its own.
    if (audioService == null || newPlaylist == null) return;
    Playlist loaded = audioService.getPlaylist();
    if (loaded != null) {

      // Determine current track
      if (loaded != newPlaylist) {
        if (!loaded.isSamePlaylist(newPlaylist)) return;
        // The service's current index is trusted only if the item at that index matches the
        // service's current item; otherwise the current item is looked up in the new list, first
        // by item and then by URL. For example, if the service sits at index 3 on the matching
        // item, the new playlist's current index also becomes 3.
        int index = loaded.getCurrentIndex();
        if (index == -1 || !AudioItem.areSame(loaded.getItem(index),
            audioService.getCurrentItem())) {
          AudioItem current = audioService.getCurrentItem();
          if (current != null) {
            index = newPlaylist.indexOf(current);
            if (index == -1) index = newPlaylist.indexOfUri(current.url);
          }
          else {
            index = -1;
          }
        }
        // An index of -1 or out of range leaves the new playlist's current index unchanged.
        if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
      }
      // Copies the player state even when both references are the same instance.
      newPlaylist.playerState = audioService.getState();
    }
    audioService.setPlaylist(newPlaylist);
    // Resets the start position so the next play begins at the start of the track.
    audioService.startPosition = 0;
  }

  private static boolean isExternalStorageMounted() {
    String state = Environment.getExternalStorageState();
    return Environment.MEDIA_MOUNTED.equals(state);
  }

  /**
   * Records the pending request, then offers to open the system screen that grants write-settings
   * access to this package. The result comes back through onActivityResult with
   * SYSTEM_SETTINGS_REQUEST_CODE, which continues to the storage permission step.
   */
  private void requestWriteSettings(int type, int trackIndex) {
    pendingRequestType = type;
    pendingTrackIndex = trackIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case Dialog.BUTTON_POSITIVE:
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.mivorio.dev897117.app1027671"));
                startActivityForResult(intent, SYSTEM_SETTINGS_REQUEST_CODE);
                break;

              case Dialog.BUTTON_NEGATIVE:
              default:
                pendingRequestType = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestType = -1;
            pendingTrackIndex = -1;
          }
        });
  }

  /**
   * Below API 23 the write-settings permission is granted at install time, so the check returns
   * true there.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * Active shuffle is tinted with the primary colour and keeps its current drawable; sequential
   * and any other mode reset the drawable and use the accent colour.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode mode) {
    ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      switch (mode) {
        case SEQUENTIAL:
          shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;

        case SHUFFLE:
          shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;

        default:
          shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * The activity playlist takes the mode and is shuffled. The service playlist takes the mode too
   * but is reshuffled only when hasSameOrder reports a different order from ours, or when we have
   * no playlist. The mode name is stored under PLAYLIST_MODE with a synchronous commit, to be read
   * back by getSavedShuffleMode.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, final String toastMessage) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
    }
    Playlist p = audioService != null ? audioService.getPlaylist() : null;
    if (p != null) {
      p.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ?
          !p.hasSameOrder(playlist) : true)) p.shuffle();
    }
    updateShuffleIcon(mode);

    SharedPreferences preferences = getPrefs();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
  }

  /**
   * ONE_TRACK uses the repeat-one drawable; both active modes use the primary colour, while OFF
   * and unknown values use the accent colour.
   */
  private void updateRepeatIcon(Playlist.RepeatMode mode) {
    ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      switch (mode) {
        case OFF:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;

        case ONE_TRACK:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;

        case ALL_TRACKS:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
          repeatIndicator.setColorFilter(color);
          // This second filter call, with the primary colour and SRC_IN, is the one that stays in
          // effect.
          repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;

        default:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * The service gets the mode through setRepeatMode instead of a direct write to its playlist
   * field; the name is stored under REPEAT_MODE with a synchronous commit.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIcon(mode);

    SharedPreferences preferences = getPrefs();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }
  
  /**
   * One listener serves both buttons and tells them apart by the which argument; the cancel
   * listener covers back presses and outside taps, which reach neither button.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                 DialogInterface.OnCancelListener cancelListener) {
    android.support.v7.app.AlertDialog.Builder dlg = new android.support.v7.app.AlertDialog.Builder(this).
        setMessage(message);
    dlg.setPositiveButton(android.R.string.ok, listener);
    dlg.setNegativeButton(android.R.string.cancel, listener);
    dlg.setOnCancelListener(cancelListener);
    dlg.create().show();
  }

  /**
   * The pause button shows only when the service plays our playlist and playing is true; otherwise
   * the play button shows. Exactly one of the two stays visible.
   */
  private void updatePlayButtons(boolean playing) {
    boolean showPause = playing && isPlayingCurrentPlaylist();
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
  }

  /**
   * The view is looked up lazily, and the cache is cleared in onStop.
   */
  private void setCurrentTime(String time) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) currentTimeView.setText(time);
  }

  private void setTotalTime(String time) {
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }
    if (totalTimeView != null) totalTimeView.setText(time);
  }
  
  /**
   * Sets the current index, then gets the item from the adapter and stops if there is none, for
   * example for an index outside the list. With a service, the playlist is handed over, a play
   * intent with the track index is started, and the player state is refreshed, or the service is
   * bound first and the refresh happens in onServiceConnected. Nothing is sent while audioService
   * is null.
   */
  private void playTrack(int trackIndex) {
    if (playlist != null) playlist.setCurrentIndex(trackIndex);
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
    if (item == null) return;
    
    if (audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setAutoResume(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev897117.app1027671.extra.TRACK_INDEX", trackIndex);
      startService(intent);
      // Clearing the cached title view lets refreshPlayerState treat the title as unset and copy
      // the service's now-playing text.
      titleView = null;
      if (!serviceBound) {
        serviceBinding = true;
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
      }
      else {
        refreshPlayerState();
      }
    }
  }

  /**
   * Mirrors the last text passed to setTrackTitle; it is compared against the "no track"
   * placeholder and kept in the saved state.
   */
  private String statusText;

  private void setTrackTitle(String title) {
    statusText = title;
    if (titleView == null) {
      titleView = (TextView)findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(title);
    }
  }

  /**
   * Any value other than the three RingtoneManager types throws IllegalArgumentException.
   */
  private String getTypeName(int ringtoneType) {
    switch (ringtoneType) {
      case RingtoneManager.TYPE_ALARM:
        return getString(R.string.alarm_sound);

      case RingtoneManager.TYPE_NOTIFICATION:
        return getString(R.string.notification_sound);

      case RingtoneManager.TYPE_RINGTONE:
        return getString(R.string.ringtone);

      default:
        throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
    }
  }

  /**
   * Checks run in order: storage mounted, playlist present, item at a valid index, not a live
   * stream, and telephony present when the type is ringtone. Each failure shows its own long toast
   * and stops. On success SetRingtoneService receives the item, the playlist folder and the type,
   * and reports back through broadcasts.
   */
  private void setRingtone(int trackIndex, int ringtoneType) {
    if (!isExternalStorageMounted()) {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
      return;
    }

    if (playlist != null) {
      AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
      if (item != null) {
        if (item.type.isLiveStream()) {
          Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
          return;
        }
        // Notification and alarm sounds are still allowed on devices without telephony; only the
        // ringtone type is refused.
        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
          Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev897117.app1027671.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev897117.app1027671.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev897117.app1027671.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
      }
      else {
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
    }
    else {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Hands the manager a playlist template built from the fixed path, the current modes and the
   * owner class name, and passes the resource arrays by id. The manager saves the result after
   * expanding and announces PLAYLIST_EXPANDED or an ERROR, and both stop the progress started
   * here.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.mivorio.dev897117.app1027671.Audio588513.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio588513_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Audio588513/playlist_99";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();
    Audio588513_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio588513_track_files);
    intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio588513_track_titles);
    intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio588513_track_descriptions);
    intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio588513_track_types);
    intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME", "Audio588513_playlist.json");
    intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startProgress();
  }

  /**
   * Creates the adapter on the first call and swaps in the new playlist on later calls, then
   * restores the scroll position. With a service bound, a pending auto-play track, or the first
   * track when autoPlayFirst is set, starts when the service is prepared, or when it is paused on
   * a different playlist.
   */
  private void setupList() {
    PlaylistAdapter adapter;
    if (recyclerView == null) return;
    
    if (recyclerView.getAdapter() == null) {
      adapter = new PlaylistAdapter(this, this, this,
          playlist, R.layout.audio_list_row_audio588513);
      recyclerView.setAdapter(adapter);
    }
    else {
      adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) adapter.setPlaylist(playlist);
    }
    
    restoreListPosition();
    
    if (playlist != null && audioService != null) {
      boolean sameAsService;
      if (autoPlayTrack >= 0) {
        sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isPrepared() || (audioService.isPaused() && !sameAsService)) {
          playTrack(autoPlayTrack);
        }
        // Cleared even when no play happened, so an auto-play request is tried once.
        autoPlayTrack = -1;
      }
      else {
        if (!autoPlayFirst) return;
        sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isPrepared() || (audioService.isPaused() && !sameAsService)) {
          playTrack(0);
        }
      }
      autoPlayFirst = false;
    }
  }

  /**
   * A named preferences file for the modes, separate from the activity's own getPreferences file
   * that holds the list position.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.mivorio.dev897117.app1027671.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Returns SEQUENTIAL when nothing is stored and null only when no preferences object is
   * returned; a stored value that is not an enum name makes valueOf throw
   * IllegalArgumentException.
   */
  private Playlist.ShuffleMode getSavedShuffleMode() {
    SharedPreferences preferences = getPrefs();
    if (preferences == null) return null;
    String mode = preferences.getString("PLAYLIST_MODE",
        Playlist.ShuffleMode.SEQUENTIAL.name());
    return Playlist.ShuffleMode.valueOf(mode);
  }

  private Playlist.RepeatMode getSavedRepeatMode() {
    SharedPreferences preferences = getPrefs();
    if (preferences == null) return null;
    String mode = preferences.getString("REPEAT_MODE",
        Playlist.RepeatMode.OFF.name());
    return Playlist.RepeatMode.valueOf(mode);
  }

  /**
   * The stored value wins; the fallbacks (activity playlist, then service, then SEQUENTIAL) are
   * reached only when getSavedShuffleMode returns null.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      }
      else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      }
      else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  /**
   * Same order as getShuffleMode: stored value, then playlist, then service, then OFF.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = getSavedRepeatMode();
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      }
      else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      }
      else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }
  
  /**
   * Defaults to the top of the list when no index was saved.
   */
  private void restoreListPosition() {
    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
    if (preferences != null) {
      int lastIndex = preferences.getInt("listIndex", 0);
      if (layoutManager != null) layoutManager.scrollToPosition(lastIndex);
    }
  }
  
  /**
   * Saves the first fully visible row, storing 0 when none is fully visible and the layout manager
   * returns -1. The playlist's state and current index are written alongside.
   */
  private void saveListPosition() {
    if (layoutManager != null) {
      int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (currentIndex == -1) currentIndex = 0;
      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", currentIndex);
          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * A missing TelephonyManager is treated as having a phone; only PHONE_TYPE_NONE counts as no
   * phone service.
   */
  private boolean hasPhoneService() {
    TelephonyManager manager = (TelephonyManager)
        this.getSystemService(Context.TELEPHONY_SERVICE);
    if (manager == null) return true;

    return manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }
  
  @Override
  public void onClick(View view) {
    if (view == null) return;
    int id = view.getId();
    // Play hands the activity playlist to the service and starts its current index, or 0 when
    // there is no playlist.
    if (id == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        Intent intent = new Intent(audioService.getPlayAction(), null,
            this, audioService.getClass());
        intent.putExtra("com.mivorio.dev897117.app1027671.extra.TRACK_INDEX",
            playlist != null ? playlist.getCurrentIndex() : 0);
        intent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYER_TYPE", 0);
        startService(intent);

        eventName();

        getString(R.string.Audio588513_activity_title);

        Analytics.logEvent("Audio", "Play", "Audio588513");
      }
    }
    else if (id == R.id.pause) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getPauseAction(), null,
            this, audioService.getClass());
        startService(intent);
      }
    }
    else if (id == R.id.stop) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getStopAction(), null,
            this, audioService.getClass());
        startService(intent);
      }
    }
    else if (id == R.id.prev) {
      // When the service plays our playlist, previous and next go to the service; otherwise only
      // the selection in the local playlist moves and the list redraws, without starting playback.
      if (isPlayingCurrentPlaylist()) {
        Intent intent = new Intent(audioService.getPreviousAction(), null,
            this, audioService.getClass());
        startService(intent);
      }
      else {
        if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) adapter.notifyDataSetChanged();
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
    }
    else if (id == R.id.next) {
      if (isPlayingCurrentPlaylist()) {
        Intent intent = new Intent(audioService.getNextAction(), null,
            this, audioService.getClass());
        startService(intent);
      }
      else {
        if (playlist != null) {
          playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) adapter.notifyDataSetChanged();
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
    }
    else if (id == R.id.indicator_shuffle) {
      // Toggles between sequential and shuffle, and any mode other than SEQUENTIAL switches back
      // to SEQUENTIAL.
      Playlist.ShuffleMode shuffleMode = getShuffleMode();
      if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      }
      else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    }
    else if (id == R.id.indicator_repeat) {
      // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast at each step.
      Playlist.RepeatMode repeatMode = getRepeatMode();
      switch (repeatMode) {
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
    }
  }

  /**
   * The group id encodes the action and the item id carries the track index, which
   * onContextItemSelected reads back. Track info is offered only when the item exists, and the
   * ringtone entry also needs telephony.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int index) {
    if (playlist == null || !playlist.isValidIndex(index)) return;
    AudioItem item = playlist.getItem(index);
    if (item != null) {
      menu.setHeaderTitle(item.title);
      menu.add(6, index, 0, R.string.audio_context_menu_track_info);
    }
    else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    if (ringtoneEnabled && hasPhoneService()) {
      menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
    }
    if (notificationEnabled) {
      menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
    }
    if (alarmEnabled) {
      menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
    }
    if (shareEnabled) {
      menu.add(4, index, 0, R.string.audio_context_menu_share);
    } 
  }

  @Override
  public final void onItemClick(int index) {
    // Negative indexes, such as a position a row no longer has, are ignored.
    if (index < 0) return;
    playTrack(index);
    eventName();
    getString(R.string.Audio588513_activity_title);
    Analytics.logEvent("Audio", "Play", "Audio588513");
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean success = false;
    int itemId = item.getItemId();
    // Items that set success are consumed here; the shuffle cases leave it false, so they also
    // reach the superclass handler after changing the mode.
    switch (itemId) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        success = true;
        break;

      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;

      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
        
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          success = true;
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          success = true;
        }
        break;

      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          success = true;
        }
        break;
        
      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null,
              this, audioService.getClass());
          startService(intent);
        }
        success = true;
        break;

      case R.id.refresh:
        saveListPosition();
        expandPlaylist();
        eventName();
        getString(R.string.Audio588513_activity_title);
        Analytics.logEvent("Audio", "Refresh", "Audio588513");
        success = true;
        break;

      // Share text prefers the service's now-playing text when a track is prepared, adding the URL
      // for remote items; otherwise it describes the playlist's current item, and otherwise it
      // falls back to TrackLabels.
      case R.id.share: {
          String shareText = "";
          if (audioService != null && audioService.isPrepared()) {
            String title = audioService.getNowPlayingText();
            // The "no track" placeholder is not worth sharing, so it is skipped.
            if (title != null && title.length() > 0 &&
                !title.equals(getString(R.string.no_track))) {
              shareText = getString(R.string.listening_to, title);
            }

            AudioItem item2 = audioService.getCurrentItem();
            if (item2 != null && item2.isRemote()) {
              if (shareText.length() > 0) shareText += " ";
              shareText += item2.url;
            }
          }
          else if (playlist != null && playlist.getCurrentIndex() != -1) {
            shareText = describeItem(playlist.getCurrentItem());
          }

          if (shareText.length() == 0) {
            shareText = getString(R.string.listening_to,
                TrackLabels.getLabel(this, lastClickedIndex));
          }

          Intent intent = new Intent(Intent.ACTION_SEND);
          intent.setType("text/plain");
          intent.putExtra(Intent.EXTRA_TEXT, shareText);
          startActivity(intent);
          success = true;
        }
        break;
    }

    if (success) return true;

    boolean result = super.onOptionsItemSelected(item);

    return result;
  }
  
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    // A menu item with id -1 carries no track index, so the superclass handles it.
    if (itemId == -1) {
      return super.onContextItemSelected(item);
    }
    int contextGroup = item.getGroupId();
    int trackIndex = itemId;
    AudioItem audioItem;
    Intent intent = null;
    switch (contextGroup) {
      // Groups 1 to 3 get write-settings access first when needed; onActivityResult then continues
      // to the storage permission step.
      case 1:
        if (ringtoneEnabled) {
          if (canWriteSettings()) {
            requestStoragePermission(RINGTONE_REQUEST_CODE, trackIndex);
          } else {
            requestWriteSettings(RINGTONE_REQUEST_CODE, trackIndex);
          }
        }
        break;

      case 2:
        if (notificationEnabled) {
          if (canWriteSettings()) {
            requestStoragePermission(NOTIFICATION_REQUEST_CODE, trackIndex);
          } else {
            requestWriteSettings(NOTIFICATION_REQUEST_CODE, trackIndex);
          }
        }
        break;

      case 3:
        if (alarmEnabled) {
          if (canWriteSettings()) {
            requestStoragePermission(ALARM_REQUEST_CODE, trackIndex);
          } else {
            requestWriteSettings(ALARM_REQUEST_CODE, trackIndex);
          }
        }
        break;

      case 4:
        if (shareEnabled) {
          String shareText = "";
          if (playlist != null) {
            audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
              shareText = describeItem(audioItem);
              if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to,
                    TrackLabels.getLabel(this, lastClickedIndex));
              }
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, shareText);
            }
            else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (intent != null) {
            startActivity(intent);
          }
        }
        break;
        
     case 6:
       if (playlist != null) {
         audioItem = playlist.getItem(trackIndex);
         if (audioItem != null) {
           // Progress dialog 3 is shown, and its onPrepareDialog starts the fetch for pendingItem.
           pendingItem = audioItem;
           showDialog(3);
         }
       }
       break;
     
     // Caches the track and then plays it: the play intent is wrapped in a PendingIntent that the
     // cache service fires after the download. Without a bound cache service, a DOWNLOAD intent
     // with AUTOPLAY carries that PendingIntent instead.
     case 11: // Play
       if (playlist != null) {
         AudioItem item2 = playlist.getItem(trackIndex);
         if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
           // Send command to cache service
           int requestCode = RequestCodes.next();
           Playlist p = playlist;
           String title = item2.title;
           intent = new Intent("com.mivorio.dev897117.app1027671.audio.action.PLAY", null, this, AudioService.class);
           intent.putExtra("com.mivorio.dev897117.app1027671.extra.TRACK_INDEX", trackIndex);
           intent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYER_TYPE", 0);
           if (p != null) {
            intent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYLIST_ID", p.id);
          }
          intent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYLIST_MANAGER_PREFIX",
              Audio588513_PlaylistManager.getActionPrefix());
          if (title != null && !title.isEmpty()) {
          	intent.putExtra("com.mivorio.dev897117.app1027671.extra.TITLE", title);
          }
          Intent loadIntent = Audio588513_PlaylistManager.createLoadIntent(this,
              "Audio588513_playlist.json");
          PendingIntent pendingLoadIntent = PendingIntent.getService(this,
              RequestCodes.next(), loadIntent, 0);
          intent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
          PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, intent, 0);
          if (pendingPlayIntent != null) {
            if (cacheService != null) {
              cacheService.downloadFile(item2.url, false, true, pendingPlayIntent);
            }
            else {
              intent = new Intent("com.mivorio.dev897117.app1027671.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev897117.app1027671.extra.FROM_URI", item2.url);
              intent.putExtra("com.mivorio.dev897117.app1027671.extra.AUTOPLAY", true);
              intent.putExtra("com.mivorio.dev897117.app1027671.extra.AUTOPLAY_INTENT", pendingPlayIntent);
              startService(intent);
            }
            eventName();
            getString(R.string.Audio588513_activity_title);
            Analytics.logEvent("Audio", "Play", "Audio588513");
          }
          else {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          }
        }
      }
      break;

      // Caches without playing; when the cache service is not bound, a DOWNLOAD intent with
      // AUTOPLAY false is sent instead.
      case 12: // Cache
        if (playlist != null) {
          AudioItem item2 = playlist.getItem(trackIndex);
          if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
            if (cacheService != null) {
              cacheService.download(item2.url);
            }
            else {
              intent = new Intent("com.mivorio.dev897117.app1027671.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev897117.app1027671.extra.FROM_URI", item2.url);
              intent.putExtra("com.mivorio.dev897117.app1027671.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
        }
        break;

      case 13: // Cancel download
        if (playlist != null && cacheService != null) {
          AudioItem item2 = playlist.getItem(trackIndex);
          if (item2 != null) {
            cacheService.cancelDownload(item2.url);
          }
        }
        break;

      case 14:
      case 15: // Play track
        playTrack(trackIndex);
        eventName();
        getString(R.string.Audio588513_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio588513");
        break;

      // Pause and stop apply only when the service plays our playlist and the index is valid;
      // otherwise the item is still reported as handled.
      case 16: // Pause
        if (audioService == null || playlist == null ||
            !playlist.isSamePlaylist(audioService.getPlaylist()) ||
            !playlist.isValidIndex(trackIndex)) return true;

        audioService.startPosition = 0;
        audioService.setAutoResume(false);
        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(intent);
        break;

      case 17: // Stop
        if (audioService == null || playlist == null ||
            !playlist.isSamePlaylist(audioService.getPlaylist()) ||
            !playlist.isValidIndex(trackIndex)) return true;

        audioService.startPosition = 0;
        audioService.setAutoResume(false);
        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
        break;

      // Resets the saved progress of the track to 0. When the service plays our playlist and the
      // index is valid, it also seeks to 0; the list redraws only if something changed.
      case 18: { // Reset progress
        if (audioService == null || playlist == null) return true;
        boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&
            playlist.isValidIndex(trackIndex);
        boolean update = false;
        if (isCurrentTrack) {
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
          audioService.seekTo(0);
          if (cacheService != null) {
            cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
          }
          update = true;
        }
        else if (cacheService != null) {
          cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
          update = true;
        }
        if (update) {
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) adapter.notifyDataSetChanged();
        }
      }
      break;

      // Deletes the cached file, directly through the bound service or through a DELETE intent
      // when it is not bound.
      case 19: // Delete
        if (playlist != null) {
          AudioItem item2 = playlist.getItem(trackIndex);
          if (item2 != null) {
            if (cacheService != null) {
              cacheService.deleteCachedFile(item2.url);
            }
            else {
              intent = new Intent("com.mivorio.dev897117.app1027671.AudioCache.action.DELETE", null,
                  getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev897117.app1027671.extra.FROM_URI", item2.url);
              startService(intent);
            }
          }
        }
        break;

      default:
        return super.onContextItemSelected(item);
    }
    return true;
  }

  /**
   * Sets up the controls and list, restores the dialog and menu state from the saved bundle, reads
   * any auto-play track, then obtains the playlist. If the manager is not already busy, an
   * expandable playlist is loaded in the background and any other is built at once from resource
   * arrays; if the manager is busy, the result comes later by broadcast, and progress is shown
   * while it expands.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setActivityTitle(R.string.Audio588513_activity_title);
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // View.NO_ID (-1) lets the inflated root keep the id from its own layout.
      stub.setInflatedId(-1);
      View v = stub.inflate();
      if (v == null) {
        stub.setVisibility(View.GONE);
      }
    }
    
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }    
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    
    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }    
    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }

    ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      shuffleIndicator.setOnClickListener(this);
    }
    ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      repeatIndicator.setOnClickListener(this);
    }

    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    // The recycler view is used below and by later methods without null checks, so the layout must
    // contain it.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    
    boolean trackInfoPending;
    if (savedInstanceState != null) {
      trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = trackInfoPending;
      lastBadUrl = savedInstanceState.getString("LastBad7Html");
      pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
      // A saved pending item counts as a track-info request even if the dialog was not yet
      // showing.
      if (pendingItem != null) trackInfoPending = true;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) setTrackTitle(statusText);
      progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else {
      trackInfoPending = false;
    }

    Intent intent = getIntent();
    if (intent != null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    // Not taken from the intent, so the first track is not started automatically.
    autoPlayFirst = false;

    if (!Audio588513_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Audio588513_track_types, R.array.Audio588513_track_files);
      if (playlistExpandable) {
        needsRefresh = true;
        // One day is 24 * 60 * 60 * 1000 = 86,400,000 ms; with a track info dialog showing or
        // pending, a max age of 0 is passed instead.
        long age = !showingTrackInfo && !trackInfoPending ? 24 * 60 * 60 * 1000 : 0;
        loadPlaylist(age);
      } else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio588513/playlist_99";
        expander = expander.
            fromResources(this, R.array.Audio588513_track_files, R.array.Audio588513_track_titles,
                R.array.Audio588513_track_descriptions, R.array.Audio588513_track_types);
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        playlist = expander.build();
        setupList();
      }
    }
    else {
      // On a fresh start the expandable flag is recomputed; after recreation it comes from the
      // saved state.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this,
            R.array.Audio588513_track_types, R.array.Audio588513_track_files);
        needsRefresh = playlistExpandable;
      }
      if (Audio588513_PlaylistManager.isExpanding(this)) {
        startProgress();
      }
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    
    // Content ad
    AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    // Stores the current display rotation at creation.
    Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }

    // -1 asks applyThemeColors to take the colour from the toolbar theme.
    applyThemeColors(-1);
  }

  /**
   * A value of -1 leaves the controls background unchanged; the content colour is passed on, where
   * -1 means derive it from the theme.
   */
  @Override
  protected final void applyColors(int controls, int content) {
    // Controls
    if (controls != -1) {
      controlsColor = controls;
      LinearLayout v = (LinearLayout)findViewById(R.id.music_controls);
      if (v != null) v.setBackgroundColor(controlsColor);
    }

    applyThemeColors(content);
  }

  /**
   * With -1 and no toolbar theme attribute, primaryColor keeps its previous value. The accent is
   * derived from the primary through the themed context, or equals the primary when there is no
   * theme. Controls that show active modes use the accent here, and updateShuffleIcon and
   * updateRepeatIcon switch them to the primary when a mode is on.
   */
  private void applyThemeColors(int themeColor) {
    // Content
    if (themeColor == -1) {
      int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (resId != 0) {
        themeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, resId));
        primaryColor = themeColor;
      }
    } else {
      primaryColor = themeColor;
    }

    accentColor = primaryColor;
    int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (resId != 0) {
      accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resId), primaryColor);
    }

    ImageView playIcon = (ImageView)findViewById(R.id.play);
    if (playIcon != null) {
      playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    
    ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
    if (pauseIcon != null) {
      pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    
    TextView title = (TextView)findViewById(R.id.track_title);
    if (title != null) title.setTextColor(primaryColor);

    // A local lookup, leaving the cached field untouched.
    TextView currentTimeView = (TextView)findViewById(R.id.time_current);
    if (currentTimeView != null) currentTimeView.setTextColor(primaryColor);

    ImageView prevIcon = (ImageView)findViewById(R.id.prev);
    if (prevIcon != null) {
      prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    
    ImageView nextIcon = (ImageView)findViewById(R.id.next);
    if (nextIcon != null) nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

    ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

    ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

    TextView totalTimeView = (TextView)findViewById(R.id.time_total);
    if (totalTimeView != null) totalTimeView.setTextColor(primaryColor);
  }

  @Override
  protected final void setContentLayout() {
    setContentView(R.layout.audio_main);
  }

  @Override
  public final String[] getActivityClasses() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected final String getActivityTitle() {
    return getString(R.string.Audio588513_activity_title);
  }

  @Override
  protected final String getActivityType() {
    return "Audio";
  }

  /**
   * Delegates the decision to the shared static gate.
   */
  @Override
  protected final boolean shouldShowAds() {
    return dialogState.isAllowed(this, "none");
  }

  @Override
  public final void refreshAds() {
    super.refreshAds();
    AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  /**
   * Handles the playlist manager's results.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev897117.app1027671.Audio588513.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the playlist is replaced, against the old playlist; it is also true when
        // the service holds no playlist.
        boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null ||
            audioService.getPlaylist().isSamePlaylist(playlist));

        // Stored modes override whatever the loaded file contained.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist p = Audio588513_PlaylistManager.getCurrentPlaylist();
        if (p != null) {
          playlist = p;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);

          setupList();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());

          // Save the updated playlist
          savePlaylist();
          // Hands the loaded instance to the service again when the service was on the old
          // playlist or had none, resetting the start position.
          if (samePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          refreshPlayerState();
          // A paused track on our playlist resumes blinking, since the controls were just rebuilt.
          if (audioService != null && isPlayingCurrentPlaylist() &&
              audioService.getState() == AudioService.PlaybackState.Paused) {
            if (blinker != null) blinker.start();
          }
        }
      }
      else if ("com.mivorio.dev897117.app1027671.Audio588513.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // A missing or too old saved playlist falls back to a full expansion from resources.
        expandPlaylist();
      }
      else if ("com.mivorio.dev897117.app1027671.Audio588513.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same sequence as PLAYLIST_LOADED, minus the save, because the expand request already
        // asked the manager to save; progress stops even if the manager returned no playlist.
        boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null ||
            audioService.getPlaylist().isSamePlaylist(playlist));

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist p = Audio588513_PlaylistManager.getCurrentPlaylist();
        if (p != null) {
          playlist = p;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);

          setupList();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());

          if (samePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        stopProgress();
      }
      else if ("com.mivorio.dev897117.app1027671.Audio588513.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // Do nothing
      }
      else if ("com.mivorio.dev897117.app1027671.Audio588513.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusStr = intent.getStringExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.STATUS");
        if (statusStr != null) {
          // An unknown status string makes valueOf throw IllegalArgumentException; only
          // ERROR_EXPANDING has an effect.
          PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
          switch (status) {
            case ERROR_EXPANDING:
              stopProgress();
              break;
          }
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev897117.app1027671.SetRingtoneService.RINGTONE_SET".equals(action)) {
      }
      else if ("com.mivorio.dev897117.app1027671.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Mirrors the service's broadcasts onto the controls; it ignores all of them while the service
   * plays another playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlayingCurrentPlaylist()) return;
      if ("com.mivorio.dev897117.app1027671.broadcast.STATE_CHANGED".equals(action)) {
        String stateStr = intent.getStringExtra("com.mivorio.dev897117.app1027671.extra.STATE");
        intent.getIntExtra("com.mivorio.dev897117.app1027671.extra.PLAYER_TYPE", 0);
        AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(stateStr);
        switch (playerState) {
          // Playing refreshes the whole player view, which also restarts the position poller.
          case Playing:
            refreshPlayerState();
            updatePlayButtons(true);
            stopBlinking();
            break;
            
          case Paused:
            updatePlayButtons(false);
            if (blinker != null) blinker.start();
            break;
            
          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar)findViewById(R.id.seekbar);
            }
            if (seekBar != null) seekBar.setProgress(0);
            setCurrentTime("0:00");
            updatePlayButtons(false);
            stopBlinking();
            // A stopped track blanks the title unless it already shows the placeholder.
            if (statusText != null &&
                !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;

          // While preparing, the pause button shows so the user can stop the load, and the
          // position resets.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayButtons(true);
            stopBlinking();
            if (seekBar != null) seekBar.setProgress(0);
            setCurrentTime("0:00");
            break;
        }
        // Row states depend on the player state, so the list redraws after every state change.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      }
      else if ("com.mivorio.dev897117.app1027671.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int position = intent.getIntExtra("com.mivorio.dev897117.app1027671.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }
      }
      else if ("com.mivorio.dev897117.app1027671.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String currentTack = intent.getStringExtra("com.mivorio.dev897117.app1027671.extra.NOW_PLAYING_TEXT");
        // Empty text shows the placeholder; non-empty text is blanked while the service is stopped
        // and the title is not the placeholder, matching the Stopped case above.
        if (currentTack == null || currentTack.length() == 0) {
          currentTack = getString(R.string.no_track);
        } else {
          if (audioService != null &&
              audioService.getState() == AudioService.PlaybackState.Stopped &&
              statusText != null &&
              !statusText.equals(getString(R.string.no_track))) {
            currentTack = "";
          }
        }
        setTrackTitle(currentTack);
      }
      else if ("com.mivorio.dev897117.app1027671.broadcast.TRACK_CHANGED".equals(action)) {
        // Do nothing
      }
      else if ("com.mivorio.dev897117.app1027671.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.mivorio.dev897117.app1027671.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }
  
  /**
   * On return from the write-settings screen, the flow continues to the storage permission if
   * access is now granted and a request is still pending; otherwise the pending state is dropped.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == SYSTEM_SETTINGS_REQUEST_CODE) {
      if (canWriteSettings()) {
        if (pendingRequestType != -1 && pendingTrackIndex != -1)
          requestStoragePermission(pendingRequestType, pendingTrackIndex);
      } else {
        pendingRequestType = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * setRingtone reads pendingTrackIndex before it is cleared below; a denied or cancelled request
   * only clears the pending state.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                         int[] grantResults) {
    switch (requestCode) {
      case RINGTONE_REQUEST_CODE:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        } // else permission denied
        break;

      case NOTIFICATION_REQUEST_CODE:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        } // else permission denied
        break;

      case ALARM_REQUEST_CODE:
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        } // else permission denied
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    // Clear pending info
    pendingRequestType = -1;
    pendingTrackIndex = -1;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }
  
  // Reconciles cache states of the playlist's items with the files on disk and the player.
  final class CacheSyncTask extends AsyncTask {
    /**
     * Must be set before execute, because doInBackground reads the activity's playlist and
     * services through it on a worker thread.
     */
    Audio588513 owner;
    
    /**
     * Returns true when any cache state changed, so onPostExecute knows to redraw the list. A
     * completed item whose file is missing, or any completed item while the cache is disabled,
     * loses its completed flag. A DOWNLOADED item becomes completed if its file exists and
     * otherwise returns to NONE. With a service bound, queued items download when auto-download is
     * on, stale PLAYING or STREAMING marks on other tracks become STOPPED, and the current track
     * takes the service's state.
     */
    @Override
    protected final Object doInBackground(Object[] objects) {
      boolean result = false;
      if (owner.playlist != null && owner.cacheService != null) {
        boolean keepFiles = CachePrefs.isCacheEnabled();
        boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
        if (owner.audioService != null) {
          boolean samePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
          AudioItem currentItem;
          if (samePlaylist) {
            currentItem = owner.audioService.getCurrentItem();
          }
          else {
            // Another playlist is playing, so the current item is an empty item instead of null.
            currentItem = AudioItem.empty();
          }
          int size = owner.playlist.size();
          for (int i = 0; i < size; ++i) {
            // Checked on every track, so cancelling in onStop ends the scan between items.
            if (isCancelled()) return result;
            AudioItem item = owner.playlist.getItem(i);
            if (item == null) continue;
            String uri = item.url;
            boolean isCurrentTrack = item.isSameAs(currentItem);
            if (owner.cacheService.hasItem(uri)) {
              CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
              boolean exists;

              if (cacheItem.completed) {
                // See if the file still exists
                exists = false;
                // With keepFiles false, exists stays false, so a completed item is marked
                // incomplete even when its file is still there.
                if (keepFiles && owner.cacheService != null &&
                    cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                  String path = owner.cacheService.getFilePath(cacheItem.fileName);
                  File f = new File(path);
                  if (f.exists()) exists = true;
                }
                if (!exists) {
                  owner.cacheService.setItemCompleted(uri, false);
                  result = true;
                }
              }
              else {
                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  // See if the file still exists
                  exists = false;
                  if (keepFiles && owner.cacheService != null &&
                      cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                    String path = owner.cacheService.getFilePath(cacheItem.fileName);
                    File f = new File(path);
                    if (f.exists()) exists = true;
                  }
                  if (exists) {
                    owner.cacheService.setItemCompleted(uri, true);
                  }
                  else {
                    owner.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                  }
                  result = true;
                }
              }
              CacheItem.CacheState state = cacheItem.state;
              if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                if (item.isDownloadable() && !item.type.isLiveStream()) {
                  owner.cacheService.download(item.url);
                }
              }
              else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                  !(samePlaylist && isCurrentTrack)) {
                owner.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                result = true;
              }
            }
            // Playing sets STREAMING or PLAYING, depending on whether the service streams; paused
            // sets PAUSED; any other state leaves the mark untouched.
            if (samePlaylist && isCurrentTrack) {
              if (owner.audioService.isPlaying()) {
                if (owner.audioService.isStreaming()) {
                  owner.cacheService.setItemState(uri,
                      CacheItem.CacheState.STREAMING);
                }
                else {
                  owner.cacheService.setItemState(uri,
                      CacheItem.CacheState.PLAYING);                 
                }
                result = true;
              }
              else if (owner.audioService.isPaused()) {
                owner.cacheService.setItemState(uri,
                    CacheItem.CacheState.PAUSED);
                result = true;
              }
            }
          }
        }
        else {
          int size = owner.playlist.size();
          for (int i = 0; i < size; ++i) {
            if (isCancelled()) return result;
            AudioItem item = owner.playlist.getItem(i);
            if (item == null) continue;
            String uri = item.url;
            if (owner.cacheService.hasItem(uri)) {
              CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
              if (cacheItem.completed) {
                // See if the file still exists
                boolean exists = false;
                if (keepFiles && owner.cacheService != null &&
                    cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                  String path = owner.cacheService.getFilePath(cacheItem.fileName);
                  File f = new File(path);
                  if (f.exists()) exists = true;
                }
                if (!exists) {
                  owner.cacheService.setItemCompleted(uri, false);
                  result = true;
                }
              }
              else {
                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  // See if the file still exists
                  boolean exists = false;
                  if (keepFiles && owner.cacheService != null &&
                      cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                    String path = owner.cacheService.getFilePath(cacheItem.fileName);
                    File f = new File(path);
                    if (f.exists()) exists = true;
                  }
                  if (exists) {
                    owner.cacheService.setItemCompleted(uri, true);
                  }
                  else {
                    owner.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                  }
                  result = true;
                }
              }
            }
          }
        }
      }
      else if (owner.playlist != null) {
        AudioCacheService service = owner.cacheService;
      }
      return result;
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object o) {
      Boolean result = (Boolean)o;
      // Nothing is redrawn after cancellation or when nothing changed.
      if (isCancelled() || !result) return;
      if (owner.recyclerView != null) {
        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      }
    }
  }
  
  /**
   * Empty text is ignored.
   */
  private void showToast(String text) {
    if (text == null || text.length() == 0) return;
    if (toast == null) {
      toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    }
    if (toast != null) {
      toast.setText(text);
      toast.show();
    }
  }

  /**
   * Managed dialogs: id 2 is the track info dialog, whose inflated view is kept for
   * onPrepareDialog, and id 3 is the indeterminate progress dialog shown while info is fetched.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {
      case 2:
        trackInfoView = LayoutInflater.from(this).
            inflate(R.layout.audio_track_info, null);
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).
            setCancelable(true).
            setView(trackInfoView);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            showingTrackInfo = false;
          }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        });
        dialog = builder.create();
        break;
        
      case 3:
        ProgressDialog pd = new ProgressDialog(this);
        dialog = pd;
        pd.setMessage(getString(R.string.getting_track_info));
        pd.setIndeterminate(true);
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Cancelling the progress dialog stops the fetch and removes the dialog, so a later
            // showDialog(3) builds it again.
            if (infoTask != null) {
              infoTask.cancel(true);
              infoTask = null;
              pendingItem = null;
              removeDialog(3);
            }
          }
        });
        break;
        
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  /**
   * The share item is either removed or pinned to the action bar with an icon. The refresh item is
   * kept only when needsRefresh is set, and any progress requested before the menu existed is
   * replayed now that the item exists.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (!shareMenuEnabled) {
      menu.removeItem(R.id.share);
    }
    else {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    if (needsRefresh) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressPending) startProgress();
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    // Returns through the superclass's createOptionsMenu helper rather than onCreateOptionsMenu.
    return super.createOptionsMenu(inflater, menu);
  }
  
  @Override
  public void onDestroy() {
    // Cancels a running info fetch so its callback does not post dialogs to a destroyed activity.
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }
  
  /**
   * Checks the submenu entries that match the current modes each time the menu opens; an
   * unexpected repeat mode falls to OFF through the default label.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Shuffle mode
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu sub = shuffleItem.getSubMenu();
      if (sub != null) {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        MenuItem menuItem = sub.findItem(
            shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
            R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (menuItem != null) {
          menuItem.setChecked(true);
        }
      }
    }

    // Repeat mode
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu sub = repeatItem.getSubMenu();
      if (sub != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int id;

        switch (repeatMode) {
          default:
          case OFF:
            id = R.id.repeat_mode_off;
            break;

          case ONE_TRACK:
            id = R.id.repeat_mode_single;
            break;

          case ALL_TRACKS:
            id = R.id.repeat_mode_all;
            break;
        }

        MenuItem menuItem = sub.findItem(id);
        if (menuItem != null) {
          menuItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }
  
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case 2:
        TextView tv;

        // Fills the info dialog from the stored fields; each section (artist, album, year, stream,
        // description) hides its heading, line and text when empty.
        if (showingTrackInfo && trackInfoView != null) {
          // Title
          tv = (TextView)trackInfoView.findViewById(R.id.title_text);
          if (tv != null) {
            tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                    trackInfoTitle : getString(R.string.track_has_no_title));
          }

          // Fill in artist
          View heading = trackInfoView.findViewById(R.id.artist_heading);
          View line = trackInfoView.findViewById(R.id.artist_line);
          tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (tv != null) {
              tv.setText(trackInfoArtist);
              tv.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) heading.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (tv != null) tv.setVisibility(View.GONE);
          }

          // Fill in album
          heading = trackInfoView.findViewById(R.id.album_heading);
          line = trackInfoView.findViewById(R.id.album_line);
          tv = (TextView)trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (tv != null) {
              tv.setText(trackInfoAlbum);
              tv.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) heading.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (tv != null) tv.setVisibility(View.GONE);
          }

          // Fill in release date
          heading = trackInfoView.findViewById(R.id.year_heading);
          line = trackInfoView.findViewById(R.id.year_line);
          tv = (TextView)trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (tv != null) {
              tv.setText(trackInfoYear);
              tv.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) heading.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (tv != null) tv.setVisibility(View.GONE);
          }

          // Fill in ICY metadata (shoutcast)
          heading = trackInfoView.findViewById(R.id.shoutcast_heading);
          line = trackInfoView.findViewById(R.id.shoutcast_line);
          tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (tv != null) {
              tv.setText(trackInfoShoutcast);
              tv.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) heading.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (tv != null) tv.setVisibility(View.GONE);
          }

          // Fill in description
          heading = trackInfoView.findViewById(R.id.description_heading);
          line = trackInfoView.findViewById(R.id.description_line);
          tv = (TextView)trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (line != null) line.setVisibility(View.VISIBLE);
            if (tv != null) {
              tv.setText(trackInfoDescription);
              tv.setVisibility(View.VISIBLE);

              // Restore scroll position.
              final ScrollView scrollView = (ScrollView)trackInfoView.
                      findViewById(R.id.scrollview);
              if (scrollView != null) {
                // Posted so the scroll runs after the view is laid out with its new text.
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (heading != null) heading.setVisibility(View.GONE);
            if (line != null) line.setVisibility(View.GONE);
            if (tv != null) tv.setVisibility(View.GONE);
          }
        }
        break;
          
      // Starts the info fetch for pendingItem: HTML Shoutcast info for live streams, tags from the
      // asset file for assets, and metadata by URL otherwise. Each path ends in showTrackInfo.
      case 3: // Progress dialog for retrieving track metadata
        if (pendingItem != null) {
          if (pendingItem.type.isLiveStream()) {
            // A stream URL equal to lastBadUrl skips the network fetch and shows the dialog with
            // empty stream info.
            if (isNewBadUrl(pendingItem.url)) {
              final AudioItem item = pendingItem;
              pendingItem = item;
              HtmlFetchTask.LoadCallback callback = new HtmlFetchTask.LoadCallback() {
                @Override
                public void onLoaded(ShoutcastInfo info) {
                  showTrackInfo(item, info, null);
                }
              };
              HtmlFetchTask task = new HtmlFetchTask(callback);
              infoTask = task;
              task.execute(item.url);
            }
            else {
              showTrackInfo(pendingItem, ShoutcastInfo.empty(), null);
            }
          }
          else {
            final AudioItem item = pendingItem;
            pendingItem = item;
            TrackInfoListener callback = new TrackInfoListener() {
              @Override
              public void onTrackInfo(TrackInfo info) {
                showTrackInfo(item, ShoutcastInfo.empty(), info);
              }
            };
            // Asset paths are prefixed with the playlist folder when one is set, for example
            // folder "music" and URL "a.mp3" give "music/a.mp3".
            if (item.isAsset()) {
              AssetInfoTask task = new AssetInfoTask(callback);
              infoTask = task;
              try {
                String path = item.url;
                String folder = playlist != null ? playlist.folder : null;
                if (folder != null && !"".equals(folder)) path = folder + "/" + path;
                task.execute(getAssets().openFd(path));
              } catch (IOException e) {
                e.printStackTrace();
                infoTask = null;
                pendingItem = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      removeDialog(3);
                      trackInfoTitle = item.title;
                      trackInfoAlbum = "";
                      trackInfoArtist = "";
                      trackInfoYear = "";
                      trackInfoShoutcast = "";
                      String description = item.description;
                      trackInfoDescription = description;
                      trackInfoScrollY = 0;
                      showingTrackInfo = true;
                      showDialog(2);
                    }
                  });
                }
              }
            }
            else {
              MetadataFetchTask task = new MetadataFetchTask(callback);
              infoTask = task;
              task.execute(item.url);
            }
          }
        }
        else {
          // Hide dialog on next iteration of the message loop
          if (handler != null) {
            handler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(3);
              }
            });
          }
        }
        break;
    }
  }
  
  /**
   * Saves the scroll position on every pause so restoreListPosition can return to it.
   */
  @Override
  public void onPause() {
    super.onPause();
    saveListPosition();
    retainedInstance = false;
  }
  
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainedInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Only expandable playlists reload here: an EXPANDED status expands again and a SAVED status
   * loads the file if it is under one day old.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Audio588513_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(24 * 60 * 60 * 1000);
      }
    }
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }
  
  /**
   * Keys must match the ones read in onCreate. The dialog's scroll offset is read from the live
   * view, since the field is updated only here.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastBadUrl);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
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
    outState.putBoolean("StartProgressWhenActionReady", progressPending);
    outState.putBoolean("NeedRefreshAction", needsRefresh);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }
  
  /**
   * Binds the cache service, recording the bind result in cacheBound, then binds the playback
   * service with a START intent unless a bind is already pending. It registers the three local
   * receivers, guarded by null checks so none is registered twice, then refreshes the controls.
   */
  @Override
  public void onStart() {
    super.onStart();
    if (!cacheBound) {
      cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    // Bind to the playback service to monitor activity
    playerType = PodcastPreferences.getPlayerType(this);
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent intent = new Intent("com.mivorio.dev897117.app1027671.audio.action.START", null,
          this, AudioService.class);
      intent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYER_TYPE", 0);
      bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }
    
    // Register intent receivers
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev897117.app1027671.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev897117.app1027671.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev897117.app1027671.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev897117.app1027671.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev897117.app1027671.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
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
    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev897117.app1027671.Audio588513.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev897117.app1027671.Audio588513.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev897117.app1027671.Audio588513.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev897117.app1027671.Audio588513.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev897117.app1027671.Audio588513.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    refreshPlayerState();
  }
  
  /**
   * Reverses onStart: stops blinking, unbinds both services, saves an expandable playlist unless a
   * save is already running, cancels the cache sync, unregisters the receivers and drops cached
   * views so the next refresh finds them again.
   */
  @Override
  public void onStop() {
    super.onStop();
    stopBlinking();
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }

    if (playlistExpandable) {
      if (!Audio588513_PlaylistManager.isSaving(this)) {
        savePlaylist();
      }
    }
    
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    
    if (serviceBound) {
      unbindService(serviceConnection);
      serviceBound = false;
      serviceBinding = false;
    }

    // Stop receiving intent broadcasts
    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      broadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    titleView = null;
    seekBar = null;
    // Collapses the refresh spinner and clears any pending request for it.
    stopProgress();
  }
  
}
