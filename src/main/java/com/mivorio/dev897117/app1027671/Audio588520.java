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
 * The activity is its own click listener for the control buttons and both PlaylistAdapter
 * listeners, which is why updateTrackList passes this three times when it builds the adapter.
 */
public class Audio588520 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackClickListener {
    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final boolean shouldShowAds() {
        return adPolicy.isAllowed(this, "none");
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio588520_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Called by the base activity with the theme colours; -1 for either argument means no explicit
     * colour was supplied.
     */
    @Override
    protected final void applyColors(final int toolbarColor, final int accentColor) {
        // With no toolbar colour, backgroundColor and the controls bar keep what they had; the
        // accent step below still runs, and an accent of -1 makes applyThemeColors resolve the
        // colour from the toolbar theme.
        if (toolbarColor != -1) {
            backgroundColor = toolbarColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(backgroundColor);
            }
        }
        applyThemeColors(accentColor);
    }

    /**
     * Each receiver is created and registered in onStart only while its field is null and is
     * unregistered and set back to null in onStop, so a non-null field means the receiver is
     * currently registered.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Passed to TrackLabels.getLabel to label the shared text when no now-playing text is
     * available.
     */
    int lastIndex = -1;

    /**
     * Row tap from PlaylistAdapter: starts the tapped track through playTrack and then records a
     * Play analytics event.
     */
    @Override
    public final void onItemClick(int index) {
        // A negative index, such as the -1 a RecyclerView reports for a row with no adapter
        // position, is dropped before any playlist or service state is touched.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventPrefix();
        getString(R.string.Audio588520_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio588520");
    }

    /**
     * Builds the long-press menu for one row. The group id names the action and the item id
     * carries the track index, so onContextItemSelected can dispatch on getGroupId and reach the
     * track through getItemId: group 6 is track info, 1 ringtone, 2 notification sound, 3 alarm
     * sound and 4 share.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackId) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(trackId)) {
            return;
        }
        // Without an item only a generic header is shown and the track info entry is left out,
        // because the info fetch needs the item's url and type.
        AudioItem item = playlist.getItem(trackId);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, trackId, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry needs the allow flag and a phone radio; setAsRingtone repeats the
        // telephony check for requests that reach it another way.
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(1, trackId, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, trackId, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, trackId, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, trackId, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Yields "audio_event", the activity type lower-cased plus a suffix.
     */
    private static String getEventPrefix() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Static, so every instance of this activity consults the same ad gate in shouldShowAds.
     */
    private static MivorioActivity.AdGate adPolicy = new MivorioActivity.AdGate();

    private static boolean sEnabled = true;

    /**
     * Last text handed to setTrackTitle, kept even when the title view is missing. Several paths
     * compare it with the no-track string to decide whether a new title may replace it, and it is
     * saved as "StatusText" so onCreate can put it back.
     */
    private String statusText;

    /**
     * These view references are looked up lazily by the setters; onStop clears trackTitleView and
     * seekBar, and playTrack clears trackTitleView, so the next use looks them up again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private View trackInfoView;
    /**
     * Set when the audio service connects and cleared only in onDestroy, so after onStop unbinds
     * it can still point at the last service instance.
     */
    private AudioService audioService;
    /**
     * True between onServiceConnected and either onServiceDisconnected or the unbind in onStop.
     */
    private boolean serviceBound = false;
    /**
     * Marks that a bind to the audio service has been issued but may not have connected yet;
     * onStart skips binding while it is true, and onStop resets it after unbinding so the next
     * start binds again.
     */
    private boolean bindRequested = false;
    /**
     * Set when the cache service connects; cacheBound first takes the return value of bindService
     * in onStart and is set again on connection.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. Whichever of
	 * onServiceConnected or updateTrackList first runs with both a playlist and a service consumes
	 * it and resets it to -1, so it plays at most once.
	 */
	private int autoPlayTrack = -1;
	/**
	 * When set and no explicit track is pending, track 0 is started once the service and playlist
	 * are both available; onCreate clears it.
	 */
	private boolean autoPlayPending;

		/**
		 * State of the track info dialog, held in fields so onPrepareDialog can refill a recreated
		 * dialog and onSaveInstanceState can carry it across recreation. trackInfoScrollY is the
		 * description scroll offset restored after layout.
		 */
		int trackInfoScrollY;
		String trackInfoTitle;
		String trackInfoAlbum;
		String trackInfoArtist;
		String trackInfoYear;
		String trackInfoShoutcast;
		String trackInfoDescription;
		boolean showingTrackInfo;
        /**
         * Item whose details are being fetched for the progress dialog; non-null means a fetch is
         * pending, and it is saved as "GettingTrackInfo" so onCreate knows to treat the playlist
         * load as a track-info restore.
         */
        AudioItem pendingTrackInfoItem;
        /**
         * The running fetch for the progress dialog; cancelled when that dialog is cancelled and
         * in onDestroy, and set back to null when a result arrives.
         */
        TrackInfoTask trackInfoTask;
        /**
         * Compared against a live stream's url in isDifferentFromLastBad7Html; when they match,
         * the dialog shows empty stream info at once instead of fetching. Saved and restored with
         * the instance state.
         */
        volatile String lastBad7Html;

	/**
	 * The activity's playlist. It may be swapped for the service's own instance when both describe
	 * the same playlist, or for the manager's current playlist when a load or expand broadcast
	 * arrives.
	 */
	private Playlist playlist;
	/**
	 * Background cache reconciliation; onStop cancels it and drops the reference.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * True when the track list has to go through Audio588520_PlaylistManager; it decides whether
	 * onStop saves the playlist and whether onRestart reloads or re-expands it, and survives
	 * recreation through the saved state.
	 */
	private boolean playlistExpandable;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when startProgress runs before the options menu has created the refresh item;
     * onCreateOptionsMenu starts the spinner once the item exists. Saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh action stays in the options menu; it is set only for playlists that go
     * through the playlist manager.
     */
    private boolean needRefreshAction;
    /**
     * Cleared when the cache service disconnects.
     */
    private AdHelper pendingLoader;
    /**
     * These flags gate both which long-press entries are added and whether the chosen action runs.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuAllowed = true;
    /**
     * Remember which action (1 ringtone, 2 notification, 3 alarm) and which track are waiting on a
     * permission, because the grant arrives later in onRequestPermissionsResult or
     * onActivityResult. Both go back to -1 once the request is answered or cancelled.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionIndex = -1;
    private int backgroundColor;
    /**
     * Starting value until applyThemeColors replaces it during onCreate.
     */
    private int accentColor = -536870913;
    private int toolbarColor = -536870913;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused, so a quick series of mode changes replaces the shown text instead of
     * queueing several toasts.
     */
    private Toast toast = null;
	private boolean titleVisible = false;
	/**
	 * Created with the activity, so runnables posted from fetch callbacks run on the UI thread
	 * that owns it.
	 */
	private final Handler handler = new Handler();
    private int lastRotation = -1;
    
    /** Defines callbacks for service binding, passed to bindService() */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder service) {
			// ServiceBinder hands the service out through serviceRef; a null from get() leaves
			// audioService null, which the checks below allow for.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			// The controls are refreshed first so they reflect the service's state before any
			// playlist reconciliation or auto-play.
			refreshPlaybackUi();
            if (audioService != null) {
                // A service that is paused on this playlist restarts the blinking current time,
                // matching what the Paused broadcast does.
                if (isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
            }
            // Playlist reconciliation. If the service already holds a non-empty playlist that
            // isSamePlaylist matches, the activity adopts the service's instance so both share one
            // current index and state, and the adapter is pointed at it. If the service holds a
            // different non-empty playlist, nothing changes and the service keeps playing it.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no tracks, so the activity's playlist is handed over,
                    // starting at position 0 with auto-resume off.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                // An explicit auto-play track wins over the generic pending flag; both are cleared
                // so the auto-play fires only once per launch.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else {
                    if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
            // The indicators are redrawn now because getShuffleMode and getRepeatMode can fall
            // back on the service once it is connected.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			// Only the flag changes; the audioService reference stays until onDestroy.
			serviceBound = false;
		}
		
	};

	
	/** Callbacks for binding to the audio cache service. */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder service) {
			// The cache service is taken from the binder and the flag set before its methods are
			// called.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			
			// The service is switched to "audio_cache.dat" first and then asked to merge and
			// delete this activity's own cache file, so the merge runs after the switch.
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio588520_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
            // The pending ad loader is dropped together with the cache binding.
            pendingLoader = null;
		}
		
	};

	/**
	 * Each tick flips the visibility of the current-time view, so the time flashes while paused.
	 * stopTitleBlink calls stop and forces the view visible again.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
				titleVisible = !titleVisible;
			}
		}
	});

    /**
     * Expands the refresh item's action view as a busy indicator. If the options menu has not been
     * created yet the request is only remembered, and onCreateOptionsMenu starts it later.
     */
    private void startProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }
    
    /**
     * Clears the deferred-start flag even without a menu item, so a spinner requested before the
     * menu existed does not appear once it is built.
     */
    private void stopProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }
    
	/**
	 * Redraws all playback controls from the service. The seek bar is looked up again on each call
	 * because onStop drops the cached reference.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
			if (seekBar != null) {
				// With no service, or a service holding another playlist, every control returns to
				// its idle look: disabled seek bar, 0:00 times, the no-track title, play button,
				// no blinking, and a redrawn list.
				if ((audioService == null) || (!isPlayingPlaylist())) {
					seekBar.setEnabled(false);
					seekBar.setProgress(0);
					updatePlayPauseButtons(false);
					setCurrentTime("0:00");
					setTotalTime("0:00");
					setTrackTitle(getString(R.string.no_track));
					stopTitleBlink();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
				} else {
					seekBar.setEnabled(true);
					if (audioService.isPrepared()) {
						seekBar.setMax(audioService.getDuration());
						// The service's now-playing text replaces the title only when no title has
						// been set or the title reads as no track, so error or stream texts set by
						// broadcasts are kept.
						if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						int progress = audioService.getCurrentPosition();
						// getCurrentPosition gives -1 when the position is unknown; that is shown
						// as progress 0 and 0:00.
						if (progress != -1) {
							seekBar.setProgress(progress);
							setCurrentTime(TimeFormatter.format(progress));
						} else {
							progress = 0;
							seekBar.setProgress(progress);
							setCurrentTime("0:00");
						}
						int duration = audioService.getDuration();
						if (duration != -1) {
							setTotalTime(TimeFormatter.format(duration));
						} else {
							setTotalTime("0:00");
						}
						// Polling starts only while audio is actually playing; progressUpdater
						// then reposts itself every 1000 ms until playback stops.
						if (audioService.isPlaying()) {
							seekBar.postDelayed(progressUpdater, 1000);
						}
					} else {
						// A service that is not yet prepared leaves the bar enabled at 0 with no
						// maximum set.
						seekBar.setProgress(0);
					}
					// A new listener is installed on every refresh. Only changes made by the user
					// move playback, and only while the service holds this playlist; the time
					// label follows the drag either way.
					seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
						
						@Override
						public final void onStopTrackingTouch(SeekBar arg0) {
						}
						
						@Override
						public final void onStartTrackingTouch(SeekBar arg0) {
						}
						
						@Override
						public final void onProgressChanged(SeekBar arg0, int progress,
								boolean fromUser) {
							if (fromUser && audioService != null) {
								if (isPlayingPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					});
					updatePlayPauseButtons(audioService.isPlaying());
				}
			}
		}
	/**
	 * Each run copies the service position into the seek bar and time label and schedules itself
	 * again after 1000 ms while the service reports playing, so the loop ends on its own once
	 * playback stops or the service or seek bar is gone.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if ((audioService != null) && seekBar != null) {
				int position = audioService.getCurrentPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					// An unknown position shows 0:00 in the time label.
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
    	}
    };

	/**
	 * Asks the playlist manager service to write the playlist to "Audio588520_playlist.json". The
	 * intent carries only the file name; the playlist itself is placed in the manager's static
	 * slot, which must happen before startService.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev897117.app1027671.Audio588520.PlaylistManager.action.SAVE", null,
				this, Audio588520_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME", "Audio588520_playlist.json");
		// Set before the service is started so the save request finds this playlist in the
		// manager's slot.
		Audio588520_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void stopTitleBlink() {
		if (titleBlinker != null && currentTimeView != null) {
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Builds the share or now-playing line for one item from its title, album, artist and year,
	 * then wraps it in the listening_to string. A null item, or one with neither title nor url,
	 * gives the format with an empty argument.
	 */
	private String getNowPlayingText(AudioItem item) {
		String nowPlayingTitle = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				nowPlayingTitle = item.title;
				// Album, artist and year that are present are joined by ", " inside brackets. For
				// title "Song", album "A", no artist and year "1999" the text is "Song (A, 1999)";
				// with only artist "B" and year "2001" it is "Song (B, 2001)".
				if (hasAlbum || hasArtist || hasYear) {
					nowPlayingTitle += " (";
					if (hasAlbum) {
						nowPlayingTitle += album;
						if (hasArtist) {
							nowPlayingTitle += ", " + artist;
						}
						if (hasYear) {
							nowPlayingTitle += ", " + year;
						}
					} else {
						if (hasArtist) {
							nowPlayingTitle += artist;
							if (hasYear) {
								nowPlayingTitle += ", " + year;
							}
						} else if (hasYear) {
							nowPlayingTitle += year;
						}
					}
					nowPlayingTitle += ")";
				}
				// Remote items also carry their url after a space, for example "Song (A) "
				// followed by the url.
				if (item.isRemote()) {
					if (nowPlayingTitle.length() > 0) {
						nowPlayingTitle += " ";
					}
					nowPlayingTitle += item.url;
				}
			} else {
				// Without a title the url alone is used and no bracket part is added.
				if (item.url != null && item.url.length() > 0) {
					nowPlayingTitle = item.url;
				}
			}
		}
		return getString(R.string.listening_to, nowPlayingTitle);
	}

	/**
	 * Asks the playlist manager service to read "Audio588520_playlist.json", passing maxAgeMillis
	 * with the request; the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev897117.app1027671.Audio588520.PlaylistManager.action.LOAD", null,
				this, Audio588520_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME", "Audio588520_playlist.json");
		intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Fills the track info fields for a live stream. Artist, album and year are cleared and the
	 * description comes from the item, so onPrepareDialog hides the artist, album and year
	 * sections.
	 */
	private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
		String shoutcastText;
		// The comparison is by reference, so only the exact instance returned by
		// ShoutcastInfo.empty() counts as no info.
		if (info != null && info != ShoutcastInfo.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			// A non-empty song title is put below the item title after two line breaks, for
			// example "Radio", blank line, "Current Song".
			trackInfoTitle = info.getSongTitle().length() > 0
					? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
			// Five lines: online or offline status, current and unique listeners, peak listeners,
			// maximum listeners and bitrate, each from its own string resource.
			shoutcastText = new StringBuilder()
					.append(getString(info.online != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							info.currentListeners, info.uniqueListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, info.bitrate)).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		// With no stream info this is empty, so the stream section of the dialog is hidden.
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Result path for stream info, called from the fetch callback or directly when no fetch is
	 * made.
	 */
	private void showShoutcastInfo(final AudioItem item, final ShoutcastInfo info) {
		// The task and pending item are cleared at once, before the posted UI work, so a
		// configuration change in between does not save a finished fetch as still pending.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			// The dialog switch is posted to the UI handler: the progress dialog is removed and
			// discarded, the fields are filled, the scroll offset reset, and the info dialog
			// shown.
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isDifferentFromLastBad7Html(item.url);
				}
			});
		}
	}
	
	/**
	 * Settings.System.canWrite exists from API 23; earlier versions need no runtime grant, so true
	 * is returned.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * Receives playback broadcasts from the audio service through the local broadcast manager.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	String action = intent.getAction();
	    	// Broadcasts are ignored unless the service is playing this activity's playlist, so
	    	// another playlist's playback never changes these controls.
	    	if (isPlayingPlaylist()) {
		        if ("com.mivorio.dev897117.app1027671.broadcast.STATE_CHANGED".equals(action)) {
                    String playbackStateName = intent.getStringExtra("com.mivorio.dev897117.app1027671.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev897117.app1027671.extra.PLAYER_TYPE", 0);
                    // valueOf needs an exact AudioService.PlaybackState name; a null or unknown extra
                    // throws.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateName);
                    switch (playbackState) {
                        // Preparing shows the pause button and resets progress and time before
                        // playback actually starts.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopTitleBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

                        // Re-looked up because onStop clears the cached seek bar reference.
                        case Stopped:
                            // onStop also unregisters this receiver, so this lookup covers a
                            // broadcast arriving while the cached reference is still null.
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            stopTitleBlink();
                            // A stopped player blanks the title unless it already shows the
                            // no-track text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        // Playing runs a full refresh, which also restarts the once-per-second
                        // progress polling.
                        case Playing:
                            refreshPlaybackUi();
                            updatePlayPauseButtons(true);
                            stopTitleBlink();
                            break;

                        // Paused keeps the position and starts the blinking current time.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                            break;

                        default:
                            break;
                    }
                    // After any state change the list is redrawn so rows can show the new playback
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev897117.app1027671.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev897117.app1027671.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev897117.app1027671.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev897117.app1027671.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text becomes the no-track text; a non-empty text
                    // received while the service is stopped is blanked instead, unless the title
                    // already reads as no track.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.mivorio.dev897117.app1027671.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title only when the broadcast carries one.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev897117.app1027671.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
	    	}
	    }
	}

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev897117.app1027671.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev897117.app1027671.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the playlist manager's results. Loaded and expanded playlists are fetched from the
     * manager's static slot and become the activity's playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev897117.app1027671.Audio588520.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // True when a service exists and either has no playlist or holds one
                // isSamePlaylist matches against the current playlist. It is computed before the
                // field is replaced, so it compares with the previous playlist: no service gives
                // false, a service with no playlist gives true.
                boolean samePlaylist = !(audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are read before the swap because getRepeatMode and getShuffleMode can
                // fall back on the current playlist; the new playlist then inherits the user's
                // modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio588520_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Order: the service playlist is synced with the current track kept, the list
                    // and indicators redraw, and only after a load the playlist is saved back.
                    syncServicePlaylist(playlist);
                    updateTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    // When the service was on the previous playlist or had none, it is given the
                    // new instance and restarts from position 0.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null) {
                        if (isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev897117.app1027671.Audio588520.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be read, so a fresh one is expanded from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev897117.app1027671.Audio588520.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as for a loaded playlist, without a save here because expandPlaylist
                // asks the manager to save after expanding.
                boolean samePlaylist = !(audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio588520_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The busy indicator stops even when the manager's slot held no playlist.
                stopProgress();
            } else if ("com.mivorio.dev897117.app1027671.Audio588520.PlaylistManager.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.STATUS");
                if (message != null) {
                    // valueOf needs an exact PlaylistStatus name and throws otherwise; only an
                    // expansion error stops the busy indicator.
                    PlaylistStatus status = PlaylistStatus.valueOf(message);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

	/**
	 * Hands the newly loaded playlist to the audio service, keeping the track that is currently playing selected.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Nothing happens without a service or new playlist. When the service has no playlist, the
		// new one is set directly without index syncing.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// The index is synced only when the service holds a separate instance; a different
				// playlist makes the method return and leaves the service untouched.
				if (servicePlaylist != playlist) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is trusted only if the item there is the service's
					// current item. Otherwise the current item is looked up in the new playlist by
					// indexOf and then by indexOfUri; for example a track at 4 in the old list and
					// 2 in the new one makes 2 current.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.url);
							}
						} else {
							index = -1;
						}
					}
					// A lookup that found nothing, -1, leaves the new playlist's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist copies the service's player state so rows draw the right
				// playing or paused look.
				newPlaylist.playerState = audioService.getState();
			}
			// The new playlist is handed to the service even when the service had none, and starts
			// from position 0.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	
	    }
	}

    /**
     * Records the text as statusText first, so the state is kept even while the view has not been
     * found yet.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Tints the shuffle button: sequential and unknown modes use toolbarColor with the plain
     * shuffle icon, shuffle uses accentColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int shuffleColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleColor = toolbarColor;
                    break;
                // The shuffle case keeps whatever icon is shown and only changes the tint.
                case SHUFFLE:
                    shuffleColor = accentColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleColor = toolbarColor;
                    shuffleIndicator.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat icon and tint: OFF and unknown modes use the plain repeat icon with
     * toolbarColor; ALL_TRACKS and ONE_TRACK use accentColor, ONE_TRACK with the repeat-one icon.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int repeatColor;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatColor = toolbarColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatColor = accentColor;
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    break;
                // After this switch the accent tint is applied with SRC_IN, replacing any filter
                // set inside a case.
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatColor = accentColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatColor = toolbarColor;
                    repeatIndicator.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the activity playlist and on the service's playlist, shuffling each when
     * the mode is SHUFFLE, then redraws the indicator and stores the mode under "PLAYLIST_MODE".
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // When the service holds the same instance as the activity, the playlist was
                // already shuffled above and is not shuffled a second time.
                if (playlist == null || servicePlaylist != playlist) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so getShuffleMode sees the new value straight away.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // The toolbar button passes a message; the options menu passes null and shows no toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Pushes the repeat mode to the service and the playlist, redraws the indicator and stores the
     * mode under "REPEAT_MODE" for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Empty or null messages are skipped.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Created once with empty text, then only its text is replaced.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The same listener handles both buttons and tells them apart by the which argument; tapping
     * outside the dialog goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

	/**
	 * Exactly one of the play and pause buttons is visible; each is looked up lazily if the field
	 * is still null.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// Pause is shown only when playing and the service holds this playlist, so another
		// playlist's playback leaves the play button shown.
		if (playing && isPlayingPlaylist()) {
			// hide play button and show pause button.
			if (playButton == null) {
	    		playButton = (ImageButton)findViewById(R.id.play);
			}
			if (playButton != null) {
				playButton.setVisibility(View.GONE);
			}
			if (pauseButton == null) {
				pauseButton = (ImageButton)findViewById(R.id.pause);
			}
			if (pauseButton != null) {
				pauseButton.setVisibility(View.VISIBLE);
			}
		} else {
			// hide pause button and show play button.
			if (playButton == null) {
	    		playButton = (ImageButton)findViewById(R.id.play);
			}
			if (playButton != null) {
				playButton.setVisibility(View.VISIBLE);
			}
			if (pauseButton == null) {
				pauseButton = (ImageButton)findViewById(R.id.pause);
			}
			if (pauseButton != null) {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns whether or not the audio service is currently set to this activity's playlist.
	 */
	private boolean isPlayingPlaylist() {
		boolean isPlaying = false;
		// False when either the service or the playlist is null; otherwise the service's playlist
		// must match according to isSamePlaylist.
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			isPlaying = playlist.isSamePlaylist(servicePlaylist);
		}
		return isPlaying;
	}

	/**
	 * True only for a non-null path that differs from lastBad7Html; null and a matching path both
	 * give false.
	 */
	private boolean isDifferentFromLastBad7Html(String path) {
		if (path == null) {
			return false;
		}
		if (path.equals(lastBad7Html)) {
			return false;
		}
		return true;
	}

    /**
     * Step two of setting a ringtone, notification or alarm sound, after write-settings access:
     * checks storage write permission and performs the setting at once when it is granted.
     */
    private void checkStoragePermissionAndSet(final int type, final int index) {
        // Stored before any request because the grant comes back later in
        // onRequestPermissionsResult, which uses the index; the type also serves as the request
        // code.
        pendingPermissionType = type;
        pendingPermissionIndex = index;
        // Not yet granted: either a rationale dialog or a direct request, both using the type (1,
        // 2 or 3) as request code.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // The rationale path asks first; only the positive button issues the permission
            // request, and negative or cancel forget the pending action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio588520.this,
                                                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingPermissionType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionType = -1;
                                        pendingPermissionIndex = -1;
                                        break;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                            }
                        });
            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission has already been granted
            switch (type) {
                // Permission already granted: types 1, 2 and 3 map to the ringtone, notification
                // and alarm types, then the pending action is cleared.
                case 1:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionIndex = -1;
        }
    }

    /**
     * Step one when write-settings access is missing: after the confirmation, the system screen
     * for this package opens with request code 50, and onActivityResult resumes with the stored
     * type and index.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {
        pendingPermissionType = type;
        pendingPermissionIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // startActivityForResult brings the user back through
                                // onActivityResult with code 50 when the screen closes.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev897117.app1027671"));
                                startActivityForResult(intent, 50);

                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                });
    }

	/**
	 * Looks the total-time view up lazily and ignores a layout without it.
	 */
	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

    /**
     * Works out accentColor and toolbarColor and tints the controls. The accent tints play, pause,
     * previous, next and the three text views; toolbarColor tints the shuffle and repeat buttons.
     */
    private void applyThemeColors(int accentColor) {
        TextView text;
        ImageView image;
        // -1 means use the toolbar theme's foreground colour; without a toolbar_theme attribute
        // the accent keeps its previous value.
        if (accentColor == -1) {
            int toolbarThemeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeRes != 0) {
                Context themeContext = ThemeUtils.getThemedContext(this, toolbarThemeRes);
                this.accentColor = ThemeUtils.getForegroundColor(themeContext);
            }
        } else {
            this.accentColor = accentColor;
        }
        // toolbarColor starts as the accent and becomes the theme's secondary colour derived from
        // that accent when a toolbar theme exists.
        toolbarColor = this.accentColor;

        int toolbarThemeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            Context themeContext = ThemeUtils.getThemedContext(this, toolbarThemeRes);
            toolbarColor = ThemeUtils.getSecondaryColor(themeContext, this.accentColor);
        }
        // Each view is optional; a missing id is skipped.
        image = (ImageView)findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView)findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(this.accentColor);
        }
        text = (TextView)findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(this.accentColor);
        }
        image = (ImageView)findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView)findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(this.accentColor);
        }
    }

    /**
     * Names the sound kind for error toasts; only the three RingtoneManager types have a name.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            // Any other type throws, so callers must pass one of the three RingtoneManager
            // constants.
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resId);
    }

	/**
	 * Sends a track to SetRingtoneService after a chain of checks; each failed check shows a long
	 * toast and stops.
	 */
	private void setAsRingtone(int trackNum, int type) {
		// Order: external storage mounted, a playlist exists, the index gives an item, the item is
		// not a live stream, and a phone radio exists when the type is a ringtone.
		boolean isExternalStorageMounted = isExternalStorageMounted();
		if (!isExternalStorageMounted) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = null;
		if (playlist.isValidIndex(trackNum)) {
			item = playlist.getItem(trackNum);
		}
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		// A live stream has no fixed file to use as a sound.
		if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		// Only ringtones need telephony; notification and alarm sounds may be set without it.
		if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		// The item, the playlist folder and the type travel as extras; the service answers with
		// RINGTONE_SET or ERROR broadcasts.
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev897117.app1027671.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.mivorio.dev897117.app1027671.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.mivorio.dev897117.app1027671.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}

	/**
	 * Looks the current-time view up lazily; the same view is the one titleBlinker flashes.
	 */
	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Starts a track through the service, binding first if needed.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			// The current index is set even when nothing can be played, so the list can still
			// highlight the chosen row.
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// Playback starts only when the adapter has an item at that index and a service reference
		// exists; otherwise only the index above changes.
		if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev897117.app1027671.extra.TRACK_INDEX", index);
			startService(intent);
			// Cleared so the next title update looks the view up again.
			trackTitleView = null;
			// Without a live binding the same play intent is used to bind, and the refresh is left
			// to onServiceConnected.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	/**
	 * Reloads the banner into the content ad area after the base class refresh.
	 */
	@Override
	public final void refreshAds() {
		super.refreshAds();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Sets up the controls, the list and the playlist. The playlist comes straight from resource
	 * arrays or, for expandable playlists, from the playlist manager, whose answer arrives once
	 * onStart has registered the receiver.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audio588520_activity_title);
		// Inflates the controls bar from its stub.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated root's own id instead of giving it the stub's id.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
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
		// The list uses a vertical LinearLayoutManager; saveListPosition and restoreListPosition
		// work through the same manager.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// True when the info dialog was showing or a fetch was pending before recreation; it makes
		// the playlist load pass a maximum age of 0.
		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A pending fetch counts as restoring track info even when the dialog was not yet
			// visible.
			if (pendingTrackInfoItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// The restored title is shown at once so the screen does not flash the default title.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}
		// The launching intent can name a track to start once playback is possible.
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// Generic auto-play is off for every fresh create.
		autoPlayPending = false;
		// Only when the manager is not already loading or expanding: an expandable playlist is
		// requested from the manager, otherwise it is built here.
		if (!Audio588520_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio588520_track_types,
					R.array.Audio588520_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The maximum age is 86400000 ms, that is 24 hours, on a normal start and 0 when
				// restoring track info.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				// A non-expandable playlist is built synchronously from the files, titles,
				// descriptions and types arrays with the stored shuffle and repeat modes, then
				// shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio588520/playlist_106";
				Playlist.PlaylistExpander loadedExpander = expander.fromResources(this, R.array.Audio588520_track_files,
						R.array.Audio588520_track_titles,
						R.array.Audio588520_track_descriptions,
						R.array.Audio588520_track_types);
				loadedExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				loadedExpander.shuffleMode = getShuffleMode();
				loadedExpander.repeatMode = getRepeatMode();
				loadedExpander.ownerClassName = getClass().getName();
				playlist = loadedExpander.build();
				updateTrackList();
			}
		} else {
			// The manager is already busy, so no new request is made. On a fresh start the flags
			// are recomputed; after recreation they came from the saved state.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio588520_track_types,
						R.array.Audio588520_track_files);
			}
			// An expansion in progress shows the busy indicator, deferred until the menu exists.
			if (Audio588520_PlaylistManager.isExpanding(this)) {
				startProgress();
			}
		}
		setVolumeControlStream(3);
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// The rotation at creation time is recorded.
		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			lastRotation = defaultDisplay.getRotation();
		}
		// Run last so the inflated controls exist to be tinted.
		applyThemeColors(-1);
	}

	/**
	 * Code 50 is the return from the write-settings screen.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			// If write access is now allowed and an action is pending, the flow continues with the
			// storage permission step; if not, the pending action is dropped.
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingPermissionIndex != -1) {
					checkStoragePermissionAndSet(pendingPermissionType, pendingPermissionIndex);
				}
			} else {
				pendingPermissionType = -1;
				pendingPermissionIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Control bar clicks; the buttons are matched by view id.
	 */
	@Override
	public void onClick(View view) {
		// A null view is ignored.
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// Play hands the activity playlist to the service and plays its current index, or
				// 0 without a playlist.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev897117.app1027671.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventPrefix();
				getString(R.string.Audio588520_activity_title);
				Analytics.logEvent("Audio", "Play", "Audio588520");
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
			// While the service holds this playlist, previous goes to the service; otherwise only
			// the playlist's current index moves and the list redraws, and without a playlist a
			// toast appears.
			if (isPlayingPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				return;
			}
			if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (id == R.id.next) {
			// Same split as previous: the service advances its own playlist, otherwise the
			// playlist moves with a manual advance reason.
			if (isPlayingPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				return;
			}
			if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (id == R.id.indicator_shuffle) {
			// Toggles between sequential and shuffle based on the stored mode.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				return;
			}
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
			// toast.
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
	 * Handles long-press choices by group id, with the track index in the item id. Groups 1 to 4
	 * and 6 come from onCreateItemContextMenu; other groups handle cache and playback actions.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// Item id -1 carries no track index and is left to the base class.
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// Track info: the item is remembered and the progress dialog shown; onPrepareDialog for
		// that dialog starts the fetch.
		if (groupId == 6) {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					pendingTrackInfoItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		}
		// set when a track was started, so the play event gets logged
		boolean played = false;
		switch (groupId) {
			// Ringtone, notification and alarm sounds need write-settings access first and storage
			// access second; each step resumes the next through the stored pending type and index.
			case 1:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						checkStoragePermissionAndSet(1, itemId);
					} else {
						requestWriteSettingsPermission(1, itemId);
					}
				}
				break;
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						checkStoragePermissionAndSet(2, itemId);
					} else {
						requestWriteSettingsPermission(2, itemId);
					}
				}
				break;
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						checkStoragePermissionAndSet(3, itemId);
					} else {
						requestWriteSettingsPermission(3, itemId);
					}
				}
				break;
			case 4:
				// Share sends plain text built from the item, falling back to a TrackLabels label
				// when the built text is empty.
				if (shareAllowed) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							String nowPlaying = getNowPlayingText(audioItem);
							String shareText = nowPlaying.length() == 0
									? getString(R.string.listening_to, TrackLabels.getLabel(this, lastIndex)) : nowPlaying;
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			// Download then play: the cache service gets a PendingIntent that will start
			// AudioService with this track, the playlist id, the manager prefix, the title and a
			// nested PendingIntent that reloads the playlist file.
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Two request codes are taken from RequestCodes.next, one for each
						// PendingIntent built below.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.mivorio.dev897117.app1027671.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev897117.app1027671.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYLIST_MANAGER_PREFIX",
								Audio588520_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev897117.app1027671.extra.TITLE", title);
						}
						// The nested load intent lets the play request reload the playlist file.
						Intent loadIntent = Audio588520_PlaylistManager.createLoadIntent(this, "Audio588520_playlist.json");
						playIntent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pendingPlay != null) {
							// A bound cache service takes the download call directly; otherwise a
							// DOWNLOAD intent with AUTOPLAY true carries the PendingIntent.
							if (audioCacheService != null) {
								audioCacheService.downloadFile(audioItem.url, false, true, pendingPlay);
							} else {
								Intent downloadIntent = new Intent("com.mivorio.dev897117.app1027671.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev897117.app1027671.extra.FROM_URI", audioItem.url);
								downloadIntent.putExtra("com.mivorio.dev897117.app1027671.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev897117.app1027671.extra.AUTOPLAY_INTENT", pendingPlay);
								startService(downloadIntent);
							}
							played = true;
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Plain download with no auto-play, through the bound service or a DOWNLOAD intent.
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService == null) {
							Intent downloadIntent = new Intent("com.mivorio.dev897117.app1027671.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev897117.app1027671.extra.FROM_URI", audioItem.url);
							downloadIntent.putExtra("com.mivorio.dev897117.app1027671.extra.AUTOPLAY", false);
							startService(downloadIntent);
						} else {
							audioCacheService.download(audioItem.url);
						}
					}
				}
				break;
			// Cancelling needs a bound cache service; without one nothing happens.
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.url);
					}
				}
				break;
			// Both groups play the track and count as a play for analytics.
			case 14:
			case 15:
				playTrack(itemId);
				played = true;
				break;
			// Pause and stop act only when the service holds this playlist and the chosen row is
			// its current track.
			case 16:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			// Restart from the beginning: the current track is also seeked to 0 in the service,
			// while other tracks only have their cached progress reset to 0; the list redraws only
			// if something changed.
			case 18:
				if (audioService != null && playlist != null) {
					boolean updated = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
						}
						updated = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
						updated = true;
					}
					if (updated) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes the cached file, directly or through a DELETE intent to the cache service.
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						if (audioCacheService == null) {
							Intent deleteIntent = new Intent("com.mivorio.dev897117.app1027671.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev897117.app1027671.extra.FROM_URI", audioItem.url);
							startService(deleteIntent);
						} else {
							audioCacheService.deleteCachedFile(audioItem.url);
						}
					}
				}
				break;
			// Unknown groups go to the base class and are not logged.
			default:
				return super.onContextItemSelected(item);
		}
		// Only the download-and-play and play groups set this, so other actions log no play event.
		if (played) {
			getEventPrefix();
			getString(R.string.Audio588520_activity_title);
			Analytics.logEvent("Audio", "Play", "Audio588520");
		}
		return true;
	}

	/**
	 * Builds the two managed dialogs: id 2 shows track info, id 3 is the busy dialog shown while
	 * info is fetched.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				// The inflated view is kept in trackInfoView because onPrepareDialog fills it each
				// time the dialog is shown.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			// Indeterminate progress dialog; cancelling it stops the running fetch.
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						// Cancelling with a task running cancels the task, clears the pending item
						// and removes the dialog, so a later fetch gets a new one.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Inflates the options menu and decides which optional items stay.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// Share is either forced into the action bar with its icon or removed.
		if (shareMenuAllowed) {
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
		// The refresh item is kept only when needRefreshAction is set; a spinner requested before
		// the menu existed starts here.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(menuInflater, menu);
	}

	/**
	 * Stops any running fetch; the binding itself is released in onStop.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		// Only the reference is dropped, so late callbacks see no service.
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Handles option menu picks; unhandled items go to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// The list position is saved before expanding, so updateTrackList can scroll back
			// after the new playlist arrives.
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getEventPrefix();
				getString(R.string.Audio588520_activity_title);
				Analytics.logEvent("Audio", "Refresh", "Audio588520");
				handled = true;
				break;
			// The repeat items need a playlist; without one they fall through to the base class.
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			// Builds share text from the service when it is prepared, otherwise from the
			// playlist's current item.
			case R.id.share: {
				String nowPlaying = "";
				// The service text is used only when it is real, neither empty nor the no-track
				// text; a remote current item adds its url after a space.
				if (audioService != null && audioService.isPrepared()) {
					String serviceText = audioService.getNowPlayingText();
					if (serviceText != null && serviceText.length() > 0
							&& !serviceText.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, serviceText);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (nowPlaying.length() > 0) {
							nowPlaying = nowPlaying + " ";
						}
						nowPlaying = nowPlaying + currentItem.url;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Without a prepared service the current playlist item is formatted by
					// getNowPlayingText.
					nowPlaying = getNowPlayingText(playlist.getCurrentItem());
				}
				// Empty text falls back to a label from TrackLabels.getLabel for lastIndex.
				String shareText = nowPlaying.length() == 0
						? getString(R.string.listening_to, TrackLabels.getLabel(this, lastIndex)) : nowPlaying;
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				handled = true;
				break;
			}
			// The shuffle items report unhandled, so the base class also sees them after the mode
			// is set.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Fills the two managed dialogs each time they are shown.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Each section, made of a heading, a divider line and a text, is shown only when its value
		// is non-empty and hidden otherwise; the title falls back to the no-title string.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll is restored after the description is set.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so scrollTo runs after layout has measured the new text.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						// The posted scroll is the last step.
						return;
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
				return;
			}
		} else if (id == 3) {
			// Dialog 3 starts the fetch for pendingTrackInfoItem. Live streams use
			// HtmlFetchTask unless the uri equals lastBad7Html, in which case empty info shows
			// at once. Assets use AssetInfoTask; anything else uses MetadataFetchTask.
			final AudioItem item = pendingTrackInfoItem;
			// A null item closes the busy dialog with a toast at the end of this branch.
			if (item != null) {
				// Live streams are fetched as stream info through HtmlFetchTask unless their url
				// matches lastBad7Html.
				if (item.type.isLiveStream()) {
					if (isDifferentFromLastBad7Html(item.url)) {
						pendingTrackInfoItem = item;
						HtmlFetchTask.LoadCallback shoutcastCallback = new HtmlFetchTask.LoadCallback() {
							@Override
							public void onLoaded(ShoutcastInfo info) {
								showShoutcastInfo(item, info);
							}
						};
						HtmlFetchTask shoutcastTask = new HtmlFetchTask(shoutcastCallback);
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[]{item.url});
						return;
					}
					// No fetch needed, so empty stream info is shown right away.
					showShoutcastInfo(item, ShoutcastInfo.empty());
					return;
				}
				pendingTrackInfoItem = item;
				// Shared callback for asset and url metadata: it clears the task fields at once
				// and posts the switch from the busy dialog to the info dialog.
				TrackInfoListener metadataCallback = new TrackInfoListener() {
					@Override
					public void onTrackInfo(final TrackInfo info) {
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						// Posted through the handler so the dialog calls run on the UI thread.
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(3);
									// Missing metadata falls back to the item title and empty
									// album, artist and year, which hides those sections.
									trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : item.title;
									trackInfoAlbum = info != null ? info.album : "";
									trackInfoArtist = info != null ? info.artist : "";
									trackInfoYear = info != null ? info.year : "";
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
					}
				};
				// Assets are read through an AssetFileDescriptor from the app's assets.
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(metadataCallback);
					trackInfoTask = assetTask;
					try {
						String uri = item.url;
						String folder = playlist != null ? playlist.folder : null;
						// The playlist folder is prefixed when present: folder "tracks" and url
						// "a.mp3" give "tracks/a.mp3".
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						// An asset that cannot be opened clears the fetch state, closes the busy
						// dialog and shows a toast.
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(3);
									Toast.makeText(Audio588520.this, R.string.error_could_not_get_selected_item,
											Toast.LENGTH_LONG).show();
								}
							});
						}
						return;
					}
				}
				// Other items are fetched from their url.
				MetadataFetchTask urlTask = new MetadataFetchTask(metadataCallback);
				trackInfoTask = urlTask;
				urlTask.execute(new String[]{item.url});
				return;
			}
			// No pending item: the busy dialog is removed and an error toast shown.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(3);
						Toast.makeText(Audio588520.this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}

	/**
	 * Checks the submenu entries that match the current shuffle and repeat modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				// Anything but sequential checks the shuffle-on entry.
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				// OFF and unknown modes leave the off entry checked.
				switch (repeatMode) {
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1, 2 and 3 are the pending types from checkStoragePermissionAndSet; a grant
	 * sets the stored track for the matching sound kind.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Empty grant arrays, as from a cancelled request, count as denied.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending action is dropped after every answer, granted or not, including codes passed
		// to the base class.
		pendingPermissionType = -1;
		pendingPermissionIndex = -1;
	}

	/**
	 * Binds both services and registers the three local receivers, then redraws the controls.
	 */
	@Override
	public void onStart() {
		super.onStart();
		// cacheBound takes bindService's return value, so a failed bind is retried on the next
		// start.
		if (!cacheBound) {
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
		}
        // The player type is read again on each start.
        playerType = PodcastPreferences.getPlayerType(this);
        // A pending bind, such as one issued from playTrack, is not repeated.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev897117.app1027671.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
		// Receivers are registered only when not already registered; onStop unregisters them and
		// nulls the fields.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev897117.app1027671.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev897117.app1027671.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev897117.app1027671.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev897117.app1027671.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev897117.app1027671.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev897117.app1027671.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev897117.app1027671.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev897117.app1027671.Audio588520.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev897117.app1027671.Audio588520.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev897117.app1027671.Audio588520.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev897117.app1027671.Audio588520.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev897117.app1027671.Audio588520.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
		// Runs before the service connects, so it may draw the idle look or use a service
		// reference kept from before onStop.
		refreshPlaybackUi();
	}
    
    /**
     * Starts a fresh expansion of the track list in the playlist manager service.
     */
    private void expandPlaylist() {
    	Intent intent = new Intent("com.mivorio.dev897117.app1027671.Audio588520.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio588520_PlaylistManager.class);
    	// An empty playlist shell with path, modes and owner goes into the manager's static slot;
    	// the resource ids in the extras tell the manager what to fill it with.
    	Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio588520/playlist_106";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
    	expander.ownerClassName = getClass().getName();
        // Set before startService so the manager finds the shell when it handles the request.
        Audio588520_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILES_RES_ID", R.array.Audio588520_track_files);
		intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio588520_track_titles);
		intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio588520_track_descriptions);
        intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio588520_track_types);
        intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME", "Audio588520_playlist.json");
        // The manager saves after expanding, which is why the EXPANDED handler does not save.
        intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    	startService(intent);
    	// The busy indicator stops when PLAYLIST_EXPANDED or an expansion error arrives.
    	startProgress();
    }
    
    
    /**
     * Shows the current playlist in the list and runs any pending auto-play.
     */
    private void updateTrackList() {
        if (recyclerView == null) {
            return;
        }
    	// The adapter is created once and afterwards only receives the new playlist.
    	if (recyclerView.getAdapter() == null) {
    		recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio588520));
    	} else {
    		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
    	}
    	// Scrolls to the stored first-visible row.
    	restoreListPosition();
    	// Auto-play needs both a playlist and a service; otherwise it waits for
    	// onServiceConnected.
    	if (playlist == null || audioService == null) {
    		return;
    	}
		// The requested track plays when the service is stopped, or paused on another playlist;
		// the condition groups as stopped or (paused and not same). Paused on this playlist plays
		// nothing, yet the request is still cleared.
		if (autoPlayTrack >= 0) {
			boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
		} else {
			// Generic auto-play plays track 0 under the same condition.
			if (!autoPlayPending) {
				return;
			}
			boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
				playTrack(0);
			}
		}
		// Cleared so auto-play fires at most once.
		autoPlayPending = false;
	}
	
	/**
	 * Reads the row index saved by saveListPosition from this activity's private preferences; 0
	 * when none is stored.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(0);
		if (prefs == null) {
			return;
		}
		int index = prefs.getInt("listIndex", 0);
		if (layoutManager != null) {
			layoutManager.scrollToPosition(index);
		}
	}
	
    /**
     * Saves the first fully visible row along with the playlist's player state and current track.
     */
    private void saveListPosition() {
    	if (layoutManager == null) {
    		return;
    	}
        // NO_POSITION, when no row is fully visible, is stored as 0.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION) {
            index = 0;
        }
        SharedPreferences prefs = getPreferences(0);
        if (prefs == null) {
        	return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
        	return;
        }
        editor.putInt("listIndex", index);
        // Player state and current track are stored only when a playlist exists.
        if (playlist != null) {
        	editor.putString("playerState", playlist.playerState.name());
        	editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
    }
    
	/**
	 * Named preferences holding the shuffle and repeat modes.
	 */
	private SharedPreferences getPrefs() {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev897117.app1027671.AudioActivity", Context.MODE_PRIVATE);
		return prefs;
	}

	/**
	 * The stored mode wins. loadRepeatMode supplies OFF as its default name, so the playlist,
	 * service and OFF fallbacks apply only when no preferences are returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
		if (mode == null) { // note both playlist and audioService might be null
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

	private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
		if (mode == null) { // note both playlist and audioService might be null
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

	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences prefs = getPrefs();
		if (prefs == null) {
			return null;
		}
        String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
        // valueOf throws if the stored string is not a RepeatMode constant name.
        return Playlist.RepeatMode.valueOf(modeName);
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences prefs = getPrefs();
		if (prefs == null) {
			return null;
		}
        String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
        return Playlist.ShuffleMode.valueOf(modeName);
	}


    /**
     * True when the device reports any phone type other than none.
     */
    private boolean hasTelephony() {
        boolean phoneEnabled = false;
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int radioType = telephonyManager.getPhoneType();
            if (radioType != TelephonyManager.PHONE_TYPE_NONE) {
                phoneEnabled = true;
            }
        } else {
            // A missing TelephonyManager counts as having telephony, so the ringtone option is not
            // hidden.
            phoneEnabled = true;
        }
        return phoneEnabled;
    }
    
	/**
	 * On return to a stopped activity an expandable playlist is refreshed according to the
	 * manager's saved status.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio588520_PlaylistManager.readStatus(this);
			// EXPANDED triggers a new expansion; SAVED reloads the file with the 24-hour maximum
			// age; other states do nothing.
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
    }
	
	// ** Override of onSaveInstanceState to save what we were doing.
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// The keys written here are the ones onCreate reads back.
		super.onSaveInstanceState(savedInstanceState);
                // A pending fetch is saved so onCreate treats the playlist load as a track-info
                // restore.
                if (pendingTrackInfoItem != null) {
                    savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
                }
            				savedInstanceState.putString("LastBad7Html", lastBad7Html);
			
			savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
			// The scroll offset is captured only while the dialog is showing and its view exists.
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					View scrollView = trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						trackInfoScrollY = scrollView.getScrollY();
						savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
					}
				}
			}
			savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
			savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
			savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
			savedInstanceState.putString("TrackInfoYear", trackInfoYear);
			savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
			savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		
		// The busy-indicator state and playlist flags are kept so onCreate can skip re-detecting
		// them after recreation.
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onUserLeaveHint() {
	}
	
	/**
	 * Releases what onStart set up: stops blinking, unbinds the cache service, saves an expandable
	 * playlist unless the manager is already saving or expanding, cancels the cache task, unbinds
	 * the audio service, unregisters receivers and drops cached views.
	 */
	@Override
	public void onStop() {
		super.onStop();
		stopTitleBlink();
		// cacheBound is reset so onStart binds again.
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}
		// Skipped while the manager is saving or expanding.
		if (playlistExpandable) {
            if (!Audio588520_PlaylistManager.isSavingOrExpanding(this)) {
            	savePlaylist();
            }
		}
    	if (cacheTask != null) {
    		cacheTask.cancel(true);
    		cacheTask = null;
    	}

		// bindRequested is also reset so the next onStart issues a new bind.
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
		// These views are looked up again after restart.
		trackTitleView = null;
		seekBar = null;
		stopProgress();
	}
	
	/**
	 * Records that a configuration change is in progress until onPause clears it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * The list position is saved on every pause.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainingConfig = false;
	}

    /**
     * True only when the external storage state is MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

	/**
	 * Reconciles cache entries for every playlist item off the UI thread and reports whether any
	 * entry changed; the activity field must be assigned before execute.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		/**
		 * Read throughout doInBackground.
		 */
		Audio588520 activity;
		
		@Override
		protected final Boolean doInBackground(Void... arg0) {
            boolean itemUpdated = false;
			// The playlist is read once into a local, so a swap during the run does not change
			// which list is walked.
			final Playlist playlist = activity.playlist;
			if (playlist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
				return itemUpdated;
            }

            // Cache use and auto-download flags are read once per run.
            boolean allowCacheUse = CachePrefs.isCacheEnabled();
            boolean allowDownloads = CachePrefs.isAutoDownloadEnabled();
			// With a service, playback states are also reconciled; without one only the file
			// checks run.
			if (activity.audioService != null) {
				boolean playingPlaylist = playlist.isSamePlaylist(activity.audioService.getPlaylist());
				int count = playlist.size();
                // When another playlist plays, the placeholder from AudioItem.empty() is compared
                // instead of a real current item.
                AudioItem currentItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
				for (int i = 0; i < count; i++) {
					if (isCancelled()) {
						break;
					}
					AudioItem item = playlist.getItem(i);
					if (item == null) {
						continue;
                    }
                    String uri = item.url;
                    boolean currentPodcast = false;
                    if (item.isSameAs(currentItem)) {
                        currentPodcast = true;
                    }

					// Only items the cache service knows are checked.
					if (activity.audioCacheService.hasItem(uri)) {
						CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
						String cacheFile = cacheItem.fileName;
						// A completed entry loses its completed flag when cache use is off, the
						// file name is empty or the file is missing.
						if (cacheItem.completed) {
                            boolean resetState = false;
							if (!allowCacheUse
									|| activity.audioCacheService == null
									|| cacheFile == null || cacheFile.length() == 0
									|| !(new File(activity.audioCacheService.getFilePath(cacheFile))).exists()) {
                                resetState = true;
                            }
                            if (resetState) {
                                activity.audioCacheService.setItemCompleted(uri, false);
                                itemUpdated = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							// check existence of file if allowed to use cache
                            boolean resetState = false;
							// A downloaded but not yet completed entry becomes completed when its
							// file exists and cache use is on, otherwise it falls back to NONE;
							// either way it counts as a change.
							if (!allowCacheUse
									|| activity.audioCacheService == null
									|| cacheFile == null || cacheFile.length() == 0
									|| !(new File(activity.audioCacheService.getFilePath(cacheFile))).exists()) {
                                resetState = true;
                            }
                            if (resetState) {
                                activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                            } else {
                                activity.audioCacheService.setItemCompleted(uri, true);
                            }
                            itemUpdated = true;
                        }
                        // The state read at the start of this item; the updates above are not
                        // reflected in it.
                        CacheItem.CacheState itemState = cacheItem.state;
                        // Queued items are downloaded when auto-download is on and the item is
                        // downloadable and not a live stream.
                        if (allowDownloads && itemState == CacheItem.CacheState.QUEUED) {
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                activity.audioCacheService.download(item.url);
                            }
                        } else if (itemState == CacheItem.CacheState.PLAYING
                                || itemState == CacheItem.CacheState.STREAMING) {
                            // A playing or streaming mark on a track the service is not playing
                            // from this playlist is reset to STOPPED.
                            if (!playingPlaylist || !currentPodcast) {
                                activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                itemUpdated = true;
                            }
                        }
                    }
                    // The current track of this playlist gets STREAMING, PLAYING or PAUSED from
                    // the service's live state.
                    if (playingPlaylist && currentPodcast) {
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                itemUpdated = true;
                            } else {
                                activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                itemUpdated = true;
                            }
                        } else if (activity.audioService.isPaused()) {
                            activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                            itemUpdated = true;
                        }
                    }
                }
            } else {
				// Without a service only the completion and downloaded-file checks run; playback
				// states are left as they are.
				int count = playlist.size();
				for (int i = 0; i < count; i++) {
					if (isCancelled()) {
						break;
					}
					AudioItem item = playlist.getItem(i);
					if (item == null) {
						continue;
                    }
                    String uri = item.url;
					// Unknown items are skipped.
					if (activity.audioCacheService.hasItem(uri)) {
						CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
						String cacheFile = cacheItem.fileName;
						if (cacheItem.completed) {
                            boolean resetState = false;
							if (!allowCacheUse
									|| activity.audioCacheService == null
									|| cacheFile == null || cacheFile.length() == 0
									|| !(new File(activity.audioCacheService.getFilePath(cacheFile))).exists()) {
                                resetState = true;
                            }
                            if (resetState) {
                                activity.audioCacheService.setItemCompleted(uri, false);
                                itemUpdated = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							// check existence of file if allowed to use cache
                            boolean resetState = false;
							if (!allowCacheUse
									|| activity.audioCacheService == null
									|| cacheFile == null || cacheFile.length() == 0
									|| !(new File(activity.audioCacheService.getFilePath(cacheFile))).exists()) {
                                resetState = true;
                            }
                            if (resetState) {
                                activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                            } else {
                                activity.audioCacheService.setItemCompleted(uri, true);
                            }
                            itemUpdated = true;
                        }
                    }
                }
            }
			return itemUpdated;
		}
		
		@Override
		protected final void onPostExecute(Boolean result) {
			// A cancelled task or a run with no changes leaves the list alone.
			if (isCancelled()) {
				return;
			}
			// A change redraws the list so rows show the new cache states.
			if (!result) {
				return;
            }
			RecyclerView recyclerView = activity.recyclerView;
			if (recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
	            	adapter.notifyDataSetChanged();
	            }
			}
		}

		@Override
		protected final void onCancelled() {
		}
		
	}


}
