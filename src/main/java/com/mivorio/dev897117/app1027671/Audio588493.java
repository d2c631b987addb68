/*
 * Shows one audio playlist and drives playback through a bound AudioService, downloads and cache
 * state through a bound AudioCacheService, and loading, expanding and saving of the list through
 * Audio588493_PlaylistManager, whose answers arrive as local broadcasts in the inner receivers.
 * onStart binds both services and registers the receivers, and onStop undoes that and may save the
 * playlist. Until a connection arrives, service calls sit behind null checks or
 * isPlayingCurrentPlaylist. The playlist field is shared with the list adapter and, once the
 * service holds the same list, with the service, while shuffle and repeat modes are kept in
 * SharedPreferences and copied onto whichever list is current. Row context menus lead to a
 * track-info lookup shown in managed dialogs, to cache downloads, and through a write-settings
 * then storage-permission chain to SetRingtoneService.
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
 * This activity is the click listener for the player buttons wired in onCreate, and refreshList
 * passes it as the first three PlaylistAdapter constructor arguments, covering both adapter
 * listener interfaces it implements.
 */
public class Audio588493 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackClickListener {
	private static boolean enabled = true;
	/**
	 * Static, so one gate is shared by every instance of this activity; shouldShowAds asks it
	 * whether ads are allowed for the key "none".
	 */
	private static MivorioActivity.AdGate adConfig = new MivorioActivity.AdGate();

	private int musicControlsColor;

	private AudioService audioService;
	private ServiceConnection audioConnection;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * True from a successful bindService in onStart until onStop unbinds or the connection drops;
	 * it keeps onStart from binding the cache service twice.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private ServiceConnection cacheConnection;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;

	private CacheSyncTask cacheTask;

	private View trackInfoView;
	/**
	 * Texts of the track-info dialog (id 2). fillTrackInfo writes them and onPrepareDialog shows
	 * each non-empty one. onSaveInstanceState and onCreate carry them across recreation together
	 * with the description scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info lookup is waiting or running; showing dialog 3 makes onPrepareDialog start
	 * the lookup for it. It is saved as a parcelable, and a restored non-null value makes onCreate
	 * treat track info as pending.
	 */
	AudioItem pendingItem;
	/**
	 * The running lookup task, kept so the progress dialog's cancel and onDestroy can cancel it;
	 * showTrackInfo clears it when a result arrives.
	 */
	TrackInfoTask pendingTask;
	/**
	 * URL of the last live source whose lookup returned no info. isNewHtml reports that URL as not
	 * new, so reopening its info skips the fetch and shows empty live info.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	/**
	 * When set, the next service connection or refreshList starts track 0; a pending autoPlayTrack
	 * takes precedence over it.
	 */
	private boolean playPending;
	private boolean retainedInstance;

	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Records that the refresh animation was requested while no refresh menu item existed yet;
	 * onCreateOptionsMenu starts it once the item exists, and the flag is saved across recreation.
	 */
	private boolean progressActive;
	/**
	 * Whether the options menu keeps the refresh item; onCreate sets it when the playlist is
	 * expandable.
	 */
	private boolean needRefresh;
	/**
	 * True while the track-info dialog is meant to be visible; showTrackInfo sets it, and the
	 * dialog's OK button and cancel clear it.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private AdHelper cacheInfoTask;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	int lastPlayedIndex = -1;
	protected RecyclerView recyclerView;
	private Toast toast = null;
	/**
	 * Both colours are overwritten by applyTheme, which onCreate calls; the indicator methods use
	 * accentColor for active modes and secondaryColor for inactive ones.
	 */
	private int accentColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * serviceBound is set only by onServiceConnected. bindingInProgress is set before each
	 * bindService call, so onStart does not bind again while a connection is pending. onStop
	 * clears both only when serviceBound is true.
	 */
	private boolean serviceBound = false;
	private boolean bindingInProgress = false;
	/**
	 * Switches for the context-menu actions; each gates both adding the menu entry and handling
	 * its selection. All start true here.
	 */
	private boolean shareEnabled = true;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean showShareAction = true;
	/**
	 * Visibility to apply on the next blink tick; the blinker flips it after each tick.
	 */
	private boolean labelVisible = false;
	/**
	 * A Handler made without a Looper argument posts to the looper of the thread that built the
	 * activity; the dialog code posts through it so dialog changes run after the current callback
	 * returns.
	 */
	private final Handler handler = new Handler();
	private int rotation = -1;
	/**
	 * Track index to start automatically, read from the launching intent's "AutoPlayTrack" extra;
	 * -1 means none. Whichever of the service connection and refreshList first has both a playlist
	 * and a service consumes it and resets it to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Text last put in the track title row by setTitle. It is saved across recreation and compared
	 * with the no_track string to decide whether to replace the title.
	 */
	private String statusText;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Sound request waiting on a permission step. pendingType is the context-menu group (1
	 * ringtone, 2 notification, 3 alarm) and pendingIndex is the list position; -1 in both means
	 * nothing is pending.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;

	/**
	 * Creates both service connections here, so they exist before onStart binds with them.
	 */
	public Audio588493() {
		audioConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// The binder hands over the service instance through serviceRef; the code below
				// checks audioService for null before using it.
				audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
				serviceBound = true;
				updateControls();
				if ((audioService != null)
				  && isPlayingCurrentPlaylist()
				  && audioService.getState() == AudioService.PlaybackState.Paused) {
					if (progressBlinker != null) {
						progressBlinker.start();
					}
				}
				// Reconciles the two lists. A service with no tracks gets this activity's list. A
				// service already holding the same list makes the activity adopt the service's
				// instance and give it to the adapter, so both sides share one current index and
				// state. A different non-empty list in the service is left alone.
				if ((playlist != null) && (audioService != null)) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
					} else {
						if (playlist.isSamePlaylist(servicePlaylist)) {
							playlist = servicePlaylist;
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(servicePlaylist);
							}
						}
					}
					// A pending auto-play index wins over playPending, which would start track 0;
					// each is cleared once used.
					if (autoPlayTrack >= 0) {
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						playPending = false;
					} else if (playPending) {
						playTrack(0);
						playPending = false;
					}
				}
				// Refreshes both indicator icons once the connection is set up, since the service
				// can now supply modes when no preferences are available.
				updateShuffleIndicator(getShuffleMode());
				updateRepeatIndicator(getRepeatMode());
			}
			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Only the bound flag is cleared; audioService keeps its last reference.
				serviceBound = false;
			}
		};
		cacheConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
				cacheBound = true;
				// Runs on every cache connection, with switchFile always called before
				// mergeAndDelete.
				audioCacheService.switchFile("audio_cache.dat");
				audioCacheService.mergeAndDelete("Audio588493_cache.dat");
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				cacheBound = false;
				cacheInfoTask = null;
			}
		};
	}

	/**
	 * Blinks the elapsed-time label: each run flips its visibility. It is started while the
	 * service is paused on this playlist and stopped by showTitle, which leaves the label visible.
	 */
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(labelVisible ? View.VISIBLE : View.INVISIBLE);
				labelVisible = !labelVisible;
			}
		}
	});

	/**
	 * Builds the long-press menu for a row. Each item's id is the row position, and its group id
	 * names the action onContextItemSelected runs: 6 track info (only when the row has an item), 1
	 * ringtone (also needs telephony), 2 notification sound, 3 alarm sound, 4 share. An invalid
	 * position or no playlist gives an empty menu.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem track = playlist.getItem(position);
				if (track != null) {
					menu.setHeaderTitle(track.title);
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneEnabled && hasTelephony()) {
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationEnabled) {
					menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled) {
					menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled) {
					menu.add(4, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions carry no row and are ignored.
		if (position < 0) { return; }

		playTrack(position);
		getEventName();
		getString(R.string.Audio588493_activity_title);
		Analytics.logEvent("Audio", "Play", "Audio588493");
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio588493_activity_title);
	}

	@Override
	protected final boolean shouldShowAds() {
		return adConfig.isAllowed(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public final void refreshAds() {
		super.refreshAds();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected final void applyColors(int primaryColor, int accentColor) {
		// A primaryColor of -1 leaves the controls' background untouched; the accent is passed on
		// to applyTheme unchanged, including -1.
		if (primaryColor != -1) {
			musicControlsColor = primaryColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(musicControlsColor);
			}
		}
		applyTheme(accentColor);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the player buttons by view id. Play, pause and stop go to the service as
	 * start-service intents; if the service is not connected yet, those taps do nothing.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			Intent serviceIntent = null;
			if (id == R.id.play) {
				// Play hands the local playlist to the service and asks it to play the current
				// index, or 0 when there is no playlist, with player type 0.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int extra = (playlist != null) ? playlist.getCurrentIndex() : 0;
					serviceIntent.putExtra("com.mivorio.dev897117.app1027671.extra.TRACK_INDEX", extra);
					serviceIntent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYER_TYPE", 0);
					startService(serviceIntent);
					getEventName();
					getString(R.string.Audio588493_activity_title);
					Analytics.logEvent("Audio", "Play", "Audio588493");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			} else if (id == R.id.prev) {
				// When the service is playing this list, previous and next go to the service.
				// Otherwise only the local index moves and the list is redrawn so its highlight
				// follows. With no playlist, a toast reports it.
				if (isPlayingCurrentPlaylist()) {
					serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles: SEQUENTIAL becomes SHUFFLE, any other mode becomes SEQUENTIAL,
				// and a toast names the result.
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; for example, a tap
				// while repeating one track switches to repeating all.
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
					default:
						break;
				}
			}
		}
	}

	/**
	 * Runs the action chosen in a row's context menu: the item id is the row position and the
	 * group id is the action. A known group returns true even when its feature flag is off; an id
	 * of -1 or an unknown group goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent = null;
		int position = item.getItemId();
		Intent serviceIntent = null;
		if (position != -1) {
			switch (item.getGroupId()) {
				case 1:
					// Sound groups 1 to 3 share one path. With settings write access (always
					// granted before Android 6.0) they go straight to the storage permission step;
					// otherwise the user is first asked to allow writing system settings.
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							requestWritePermission(1, position);
						} else {
							requestWriteSettings(1, position);
						}
					}
					break;
				case 2:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestWritePermission(2, position);
						} else {
							requestWriteSettings(2, position);
						}
					}
					break;
				case 3:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestWritePermission(3, position);
						} else {
							requestWriteSettings(3, position);
						}
					}
					break;
				case 4:
					if (shareEnabled) {
						if (playlist != null) {
							AudioItem shareItem = playlist.getItem(position);
							if (shareItem != null) {
								// Share text comes from describeTrack; an empty result falls back
								// to the listening_to string with the label for lastPlayedIndex.
								String shareTitle = describeTrack(shareItem);
								if (shareTitle.length() == 0) {
									String name = TrackLabels.getLabel(this, lastPlayedIndex);
									shareTitle = getString(R.string.listening_to, name);
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareTitle);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				case 6:
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(position);
						if (trackItem != null) {
							// Only records the item and shows the progress dialog; onPrepareDialog
							// for id 3 starts the lookup from pendingItem.
							pendingItem = trackItem;
							showDialog(3);
						}
					}
					break;
				case 11:
					if (playlist != null) {
						AudioItem podcast = playlist.getItem(position);
						// Download-then-play, only for downloadable items that are not live
						// streams. It builds an AudioService PLAY intent with the row position,
						// player type 0, the playlist id, the manager's action prefix, the title
						// when non-empty, and a PendingIntent that reloads the playlist file. It
						// then wraps that intent in a PendingIntent handed to the cache service as
						// the autoplay intent. Each PendingIntent gets its own request code from
						// RequestCodes.next().
						if ((podcast != null) && podcast.isDownloadable() && !podcast.type.isLiveStream()) {
							int playRequestCode = RequestCodes.next();
							Playlist currentPlaylist = playlist;
							String title = podcast.title;
							Intent playIntent = new Intent("com.mivorio.dev897117.app1027671.audio.action.PLAY", null, this,
							  AudioService.class);
							playIntent.putExtra("com.mivorio.dev897117.app1027671.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null) {
								playIntent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							playIntent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYLIST_MANAGER_PREFIX",
							  Audio588493_PlaylistManager.getActionPrefix());
							if ((title != null) && !title.isEmpty()) {
								playIntent.putExtra("com.mivorio.dev897117.app1027671.extra.TITLE", title);
							}
							Intent loadIntent = Audio588493_PlaylistManager.buildLoadIntent(this, "Audio588493_playlist.json");
							playIntent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYLIST_LOAD_INTENT",
							  PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							PendingIntent pendingPlay = PendingIntent.getService(this, playRequestCode, playIntent, 0);
							if (pendingPlay != null) {
								// A bound cache service is called directly. Without one, the same
								// request goes out as a DOWNLOAD intent that starts the service
								// with the URL, the autoplay flag set to true and the pending play
								// intent.
								if (audioCacheService != null) {
									audioCacheService.downloadFile(podcast.url, false, true, pendingPlay);
								} else {
									intent = new Intent("com.mivorio.dev897117.app1027671.AudioCache.action.DOWNLOAD", null,
									  getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev897117.app1027671.extra.FROM_URI", podcast.url);
									intent.putExtra("com.mivorio.dev897117.app1027671.extra.AUTOPLAY", true);
									intent.putExtra("com.mivorio.dev897117.app1027671.extra.AUTOPLAY_INTENT", pendingPlay);
									startService(intent);
								}
								getEventName();
								getString(R.string.Audio588493_activity_title);
								Analytics.logEvent("Audio", "Play", "Audio588493");
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case 12:
					if (playlist != null) {
						AudioItem cacheable = playlist.getItem(position);
						// Download only: the same item checks as above, but with autoplay false
						// and no play intent.
						if ((cacheable != null) && cacheable.isDownloadable() && !cacheable.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(cacheable.url);
							} else {
								intent = new Intent("com.mivorio.dev897117.app1027671.AudioCache.action.DOWNLOAD", null,
								  getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev897117.app1027671.extra.FROM_URI", cacheable.url);
								intent.putExtra("com.mivorio.dev897117.app1027671.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				case 13:
					// Cancelling needs the bound cache service; there is no intent fallback.
					if ((playlist != null) && (audioCacheService != null)) {
						AudioItem track = playlist.getItem(position);
						if (track != null) {
							audioCacheService.cancelDownload(track.url);
						}
					}
					break;
				// Groups 14 and 15 both play the row, as a list tap does.
				case 14:
				case 15:
					playTrack(position);
					getEventName();
					getString(R.string.Audio588493_activity_title);
					Analytics.logEvent("Audio", "Play", "Audio588493");
					break;
				case 16:
					// Pause (16) and stop (17) act only when the service is playing this list and
					// the row is its current track; both reset startPosition and auto-resume
					// before sending the action.
					if (audioService != null) {
						if (isPlayingCurrentPlaylist()) {
							if (playlist.isCurrentIndex(position)) {
								audioService.startPosition = 0;
								audioService.setAutoResume(false);
								serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
								startService(serviceIntent);
							}
						}
					}
					break;
				case 17:
					if (audioService != null) {
						if (isPlayingCurrentPlaylist()) {
							if (playlist.isCurrentIndex(position)) {
								audioService.startPosition = 0;
								audioService.setAutoResume(false);
								serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								startService(serviceIntent);
							}
						}
					}
					break;
				case 18:
					// Restart from the beginning. For the service's current track of this list it
					// seeks to 0 and, with a cache service, zeroes the stored progress. For any
					// other row it only zeroes the stored progress, which needs the cache service.
					// The list is redrawn only if one of these happened.
					if ((audioService != null) && (playlist != null)) {
						boolean changed = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setItemProgress(playlist.getUri(position), 0);
							}
							changed = true;
						} else if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(position), 0);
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
				case 19:
					// Deletes the cached copy, either directly through a bound cache service or
					// through a DELETE intent that starts it.
					if (playlist != null) {
						AudioItem track = playlist.getItem(position);
						if (track != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteFile(track.url);
							} else {
								intent = new Intent("com.mivorio.dev897117.app1027671.AudioCache.action.DELETE", null,
								  getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev897117.app1027671.extra.FROM_URI", track.url);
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
		return super.onContextItemSelected(item);
	}

	/**
	 * Sets up the screen in a fixed order: inflate the music-controls stub before looking up the
	 * buttons inside it, wire the click listeners, set up the list, restore saved state, then
	 * start the playlist or wait for it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio588493_activity_title);
		// The stub is replaced by the music_controls layout; NO_ID lets the inflated root keep its
		// own id. A null inflate result hides the stub.
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			if (musicControlsStub.inflate() == null) {
				musicControlsStub.setVisibility(View.GONE);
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
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Declares that adapter content changes do not change the RecyclerView's own size, so it
		// can skip a full relayout for them.
		recyclerView.setHasFixedSize(true);
		layoutManager= new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean trackInfoPending;
		// Restores what onSaveInstanceState wrote, using matching keys. trackInfoPending becomes
		// true when the info dialog was showing or a lookup was still pending.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// A saved status text is put back in the title row at once.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTitle(statusText);
			}
			progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			// -1 when the launching intent carried no auto-play index.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		playPending = false;

		// If the playlist manager is idle, an expandable playlist is loaded from its saved JSON
		// file, with a max age of 86400000, or 0 when track info was showing or pending; the
		// answer comes back through PlaylistManagerReceiver. A non-expandable playlist is built
		// here from the resource arrays and shown. If the manager is busy, no request is made: a
		// fresh start only recomputes expandability, and the refresh animation runs while the
		// manager expands.
		if (!Audio588493_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio588493_track_types, R.array.Audio588493_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio588493/playlist_80";
				Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio588493_track_files, R.array.Audio588493_track_titles, R.array.Audio588493_track_descriptions, R.array.Audio588493_track_types);
				loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
				loaded.shuffleMode = this.getShuffleMode();
				loaded.repeatMode = this.getRepeatMode();
				loaded.ownerClassName = getClass().getName();
				playlist = loaded.build();
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio588493_track_types, R.array.Audio588493_track_files);
				needRefresh = playlistExpandable;
			}
			if (Audio588493_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		applyTheme(-1);
	}

	/**
	 * Creates the managed dialogs: id 2 is the track-info dialog and id 3 is the progress dialog
	 * shown while info is fetched. Other ids go to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
			case 2:
				// The inflated view is kept in trackInfoView, so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
				  .setCancelable(true)
				  .setView(trackInfoView)
				  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					  @Override
					  public void onClick(DialogInterface dialogInterface, int which) {
						  showingTrackInfo = false;
					  }
				  })
				  .setOnCancelListener(new DialogInterface.OnCancelListener() {
					  @Override
					  public void onCancel(DialogInterface dialogInterface) {
						  showingTrackInfo = false;
					  }
				  })
				  .create();
				break;
			case 3:
				ProgressDialog waitDlg = new ProgressDialog(this);
				dialog = waitDlg;
				waitDlg.setMessage(getString(R.string.getting_track_info));
				waitDlg.setIndeterminate(true);
				// Cancelling aborts the lookup and removes the dialog, so the next showDialog(3)
				// builds and prepares it again. With no task running, a cancel does nothing here.
				waitDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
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
	 * Inflates the options menu. When showShareAction is set, share is forced onto the action bar
	 * with its icon; otherwise it is removed. The refresh item is kept only when needRefresh is
	 * set, and its animation starts now if it was requested earlier.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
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
		if (this.needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressActive) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Cancels any running lookup and drops the service reference; unbinding is done in onStop.
	 */
	@Override
	public void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Handles options-menu items. The repeat items count as handled only when a playlist exists.
	 * The shuffle items leave handled false, so the superclass also sees them. Unknown items go to
	 * the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				saveScroll();
				expandPlaylist();
				getEventName();
				getString(R.string.Audio588493_activity_title);
				Analytics.logEvent("Audio", "Refresh", "Audio588493");
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.share:
				String shareTitle = "";
				// With a prepared service, the share text is the listening_to string around the
				// now-playing text, unless that text is empty or equals no_track, followed by the
				// playing item's URL when that item is remote. Without a prepared service it is
				// describeTrack of the local current track. Empty text falls back to the label for
				// lastPlayedIndex.
				if ((audioService != null) && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
						shareTitle = getString(R.string.listening_to, title);
					}
					AudioItem nowPlayingItem = audioService.getCurrentItem();
					if ((nowPlayingItem != null) && nowPlayingItem.isRemote()) {
						if (shareTitle.length() > 0) {
							shareTitle += " ";
						}
						shareTitle += nowPlayingItem.url;
					}
				} else {
					if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
						shareTitle = describeTrack(playlist.getCurrentItem());
					}
				}
				if (shareTitle.length() == 0) {
					String name = TrackLabels.getLabel(this, lastPlayedIndex);
					shareTitle = getString(R.string.listening_to, name);
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareTitle);
				startActivity(intent);
				handled = true;
				break;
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
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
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
	 * Saves the list scroll position and current track. retainedInstance is reset here and set
	 * again by onRetainCustomNonConfigurationInstance.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveScroll();
		retainedInstance = false;
	}

	/**
	 * Refreshes a managed dialog each time it is shown. For id 2 it writes the stored track-info
	 * texts into the inflated view, but only while showingTrackInfo is set.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch(id) {
			case 2:
				if (showingTrackInfo && (trackInfoView != null)) {
					// An empty or missing title shows the track_has_no_title string instead.
					TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (title != null) {
						title.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
					}
					// Artist, album, year, live info and description share one pattern. A
					// non-empty value shows its heading, divider line and text; an empty or
					// missing value hides all three with GONE, so they take no space.
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView value = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (value != null) {
							value.setText(trackInfoArtist);
							value.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (value != null) {
							value.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					value = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (value != null) {
							value.setText(trackInfoAlbum);
							value.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (value != null) {
							value.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					value = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (value != null) {
							value.setText(trackInfoYear);
							value.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (value != null) {
							value.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					value = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (value != null) {
							value.setText(trackInfoShoutcast);
							value.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (value != null) {
							value.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					value = (TextView) trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (value != null) {
							value.setText(trackInfoDescription);
							value.setVisibility(View.VISIBLE);
							// The scroll is posted, so it runs after the new text is laid out. It
							// restores trackInfoScrollY, which showTrackInfo sets to 0 for a new
							// result and onCreate reads back after recreation.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (value != null) {
							value.setVisibility(View.GONE);
						}
					}
				}
				break;
			case 3:
				// Preparing dialog 3 starts the lookup for pendingItem. Live sources go to
				// HtmlFetchTask, assets to AssetInfoTask and everything else to
				// MetadataFetchTask.
				final AudioItem item = pendingItem;
				if (item != null) {
					// For a live source, a fetch runs only when isNewHtml reports the URL as new;
					// the URL that last returned nothing shows empty live info at once.
					if (item.type.isLiveStream()) {
						if (isNewHtml(item.url)) {
							pendingItem = item;
							HtmlFetchTask.LoadCallback infoListener = new HtmlFetchTask.LoadCallback() {
								@Override
								public void onLoaded(ShoutcastInfo info) {
									// A null or empty result stores this URL in lastBadHtml, so
									// the next request for it skips the fetch; the dialog still
									// opens.
									if ((info == null) || (info == ShoutcastInfo.empty())) {
										lastBadHtml = item.url;
									}
									showTrackInfo(item, info, null);
								}
							};
							HtmlFetchTask infoTask = new HtmlFetchTask(infoListener);
							pendingTask = infoTask;
							infoTask.execute(new String[]{item.url});
							// Each started lookup returns here, so the dialog removal at the end
							// of this case does not run.
							return;
						}
						showTrackInfo(item, ShoutcastInfo.empty(), null);
						return;
					}
					pendingItem = item;
					TrackInfoListener metadataListener = new TrackInfoListener() {
						@Override
						public void onTrackInfo(TrackInfo metadata) {
							// The dialog shows the playlist item's fields with the file's tags.
							showTrackInfo(item, null, metadata);
						}
					};
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
						pendingTask = assetTask;
						try {
							String url = item.url;
							String folderPath = (playlist != null) ? playlist.folder : null;
							// Assets are opened relative to the playlist's folder when it is
							// non-empty; for example, folder "songs" and URL "a.mp3" give
							// "songs/a.mp3". Otherwise the URL is used as is.
							String path = (folderPath != null) && !"".equals(folderPath) ? folderPath + "/" + url : url;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							return;
						} catch (IOException e) {
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(item, null, null);
									}
								});
							}
							return;
						}
					}
					MetadataFetchTask fetchTask = new MetadataFetchTask(metadataListener);
					pendingTask = fetchTask;
					fetchTask.execute(new String[]{item.url});
					return;
				}
				// With no pending item there is nothing to look up, so the progress dialog is
				// removed after this callback returns.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
				break;
		}
	}

	/**
	 * Checks the submenu entries that match the current shuffle and repeat modes, read through
	 * getShuffleMode and getRepeatMode; repeat modes other than ALL_TRACKS and ONE_TRACK check the
	 * off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		Playlist.ShuffleMode shuffleMode = null;
		Playlist.RepeatMode repeatMode = null;
		MenuItem repeat_item = menu.findItem(R.id.shuffle_mode);
		if (repeat_item != null) {
			SubMenu subMenu = repeat_item.getSubMenu();
			if (subMenu != null) {
				shuffleMode = this.getShuffleMode();
				int modeId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem shuffle_item = subMenu.findItem(modeId);
				if (shuffle_item != null) {
					shuffle_item.setChecked(true);
				}
			}
		}
		repeat_item = menu.findItem(R.id.repeat_mode);
		if (repeat_item != null) {
			SubMenu subMenu = repeat_item.getSubMenu();
			if (subMenu != null) {
				repeatMode = this.getRepeatMode();
				int modeId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ALL_TRACKS:
						modeId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						modeId = R.id.repeat_mode_single;
						break;
					default:
						break;
				}
				MenuItem repeat_item2 = subMenu.findItem(modeId);
				if (repeat_item2 != null) {
					repeat_item2.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the sound group (1, 2 or 3) that requestWritePermission passed on; a
	 * grant sets the row at pendingIndex as that kind of sound. Other codes go to the superclass.
	 * The pending pair is cleared afterwards whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
					}
				}
				break;
			case 2:
				if (grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
					}
				}
				break;
			case 3:
				if (grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
					}
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingType = -1;
		pendingIndex = -1;
	}

	/**
	 * For an expandable playlist, returning from the stopped state refreshes ads and re-syncs the
	 * list from the manager's status: EXPANDED starts a new expansion, SAVED reloads the saved
	 * file with max age 86400000, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio588493_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys onCreate reads back. The dialog's scroll offset is captured and written only
	 * while the info dialog is showing; otherwise onCreate reads its default 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outstate) {
		super.onSaveInstanceState(outstate);

		if (pendingItem != null) {
			outstate.putParcelable("GettingTrackInfo", pendingItem);
		}
		outstate.putString("LastBad7Html", lastBadHtml);
		outstate.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outstate.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outstate.putString("TrackInfoTitle", trackInfoTitle);
		outstate.putString("TrackInfoAlbum", trackInfoAlbum);
		outstate.putString("TrackInfoArtist", trackInfoArtist);
		outstate.putString("TrackInfoYear", trackInfoYear);
		outstate.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outstate.putString("TrackInfoDescription", trackInfoDescription);
		outstate.putBoolean("StartProgressWhenActionReady", progressActive);
		outstate.putBoolean("NeedRefreshAction", needRefresh);
		outstate.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outstate.putString("StatusText", statusText);
	}

	/**
	 * Connects to both services and registers the three local receivers. The cache binding flag
	 * takes bindService's return value. The audio service is bound with a START intent carrying
	 * player type 0, and serviceBound turns true only in onServiceConnected. Receivers are created
	 * only when null, which onStop restores, so each start registers them once. updateControls
	 * then shows whatever state is known so far.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if (!cacheBound) {
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindingInProgress) {
			bindingInProgress = true;
			Intent serviceStartIntent = new Intent("com.mivorio.dev897117.app1027671.audio.action.START", null, this, AudioService.class);
			serviceStartIntent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYER_TYPE", 0);
			bindService(serviceStartIntent, audioConnection, BIND_AUTO_CREATE);
		}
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
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev897117.app1027671.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev897117.app1027671.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev897117.app1027671.Audio588493.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev897117.app1027671.Audio588493.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev897117.app1027671.Audio588493.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev897117.app1027671.Audio588493.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev897117.app1027671.Audio588493.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}
		updateControls();
	}

	/**
	 * Undoes onStart: it stops the blinking, unbinds the cache service, saves an expandable
	 * playlist unless the manager is already saving or expanding, cancels the cache task, unbinds
	 * the audio service and unregisters the receivers. titleView and seekBar are cleared, so they
	 * are looked up again after a restart and progressUpdater stops rescheduling itself.
	 */
	@Override
	public void onStop() {
		super.onStop();
		showTitle();
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (playlistExpandable && !Audio588493_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			bindingInProgress = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * False for null and for the URL stored in lastBadHtml, true for anything else.
	 */
	private boolean isNewHtml(String html) {
		boolean isNew = (html != null) && !html.equals(lastBadHtml);
		return isNew;
	}

	/**
	 * True only when both the service and a local playlist exist and the service holds the same
	 * list. Most controls are gated on it, and so is every broadcast AudioServiceReceiver gets.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Takes a String, so calls with a String resolve here rather than to Activity.setTitle. It
	 * records the text in statusText before showing it in the track title row, which is looked up
	 * on first use.
	 */
	private void setTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Entry point for every lookup result. It clears the pending task and item at once, then posts
	 * the display: remove the progress dialog, fill the texts, reset the scroll to the top, mark
	 * the info dialog as showing and show it.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info, final TrackInfo tags) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			Runnable showInfoTask = new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					fillTrackInfo(item, info, tags);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.url);
				}
			};
			handler.post(showInfoTask);
		}
	}

	/**
	 * Fills the dialog texts. With non-empty live info, the title is the item title, a blank line,
	 * then the current song, for example "Station", "", "Song". The live text then has five lines:
	 * online or offline, current and unique listeners, peak, maximum and bitrate. Without live
	 * info, the title is the item title and the live text is empty.
	 */
	private void fillTrackInfo(AudioItem item, ShoutcastInfo info, TrackInfo tags) {
		String property = System.getProperty("line.separator");
		if ((info != null) && (info != ShoutcastInfo.empty())) {
			if (info.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + property + property + info.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			trackInfoShoutcast = getString(info.online == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online) + property
			  + getString(R.string.metadata_current_listeners,
			  info.currentListeners,
			  info.uniqueListeners) + property
			  + getString(R.string.metadata_peak_listeners, info.peakListeners) + property
			  + getString(R.string.metadata_max_listeners, info.maxListeners) + property
			  + getString(R.string.metadata_bitrate, info.bitrate);
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year come from the file's tags; without tags those rows stay hidden in
		// the info dialog.
		trackInfoArtist = tags != null ? tags.artist : "";
		trackInfoAlbum = tags != null ? tags.album : "";
		trackInfoYear = tags != null ? tags.year : "";
		trackInfoDescription = item.description;
	}

	/**
	 * If the refresh item does not exist yet, only progressActive is set, and onCreateOptionsMenu
	 * starts the animation later; otherwise the item's action view is expanded now.
	 */
	private void startRefreshAnimation() {
		progressActive = (refreshItem == null);
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressActive = false;
	}

	/**
	 * Asks the playlist manager to rebuild the list from the resource arrays. A playlist built
	 * with the path, the current modes and the owner class is published through setCurrentPlaylist
	 * before the EXPAND intent starts; the intent names the arrays and the JSON file and sets the
	 * save-after-expanding flag. The refresh animation runs until PlaylistManagerReceiver handles
	 * PLAYLIST_EXPANDED or an expanding error.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev897117.app1027671.Audio588493.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio588493_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio588493/playlist_80";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = this.getShuffleMode();
		expander.repeatMode = this.getRepeatMode();
		expander.ownerClassName = this.getClass().getName();
		Audio588493_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILES_RES_ID", R.array.Audio588493_track_files);
		intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio588493_track_titles);
		intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio588493_track_descriptions);
		intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio588493_track_types);
		intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME", "Audio588493_playlist.json");
		intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	// -1 takes the accent colour from the toolbar theme
	private void applyTheme(int barColor) {
		// When the toolbar theme cannot be resolved (id 0), a -1 request leaves accentColor as it
		// was. The secondary colour is derived from the accent through the theme, or else equals
		// the accent. Play, pause, previous, next, the title and both times take the accent;
		// shuffle and repeat take the secondary colour until their indicator methods recolour
		// them.
		if (barColor == -1) {
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				barColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeId));
				accentColor = barColor;
			}
		} else {
			accentColor = barColor;
		}
		secondaryColor = accentColor;
		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), accentColor);
		}
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
	}

	/**
	 * Brings the seek bar, times, title and buttons in line with the service. When the service
	 * plays this list, the bar is enabled. Once the service is prepared, the bar's maximum is the
	 * duration and positions of -1 show as 0:00. The title becomes the now-playing text when none
	 * is shown or it says no_track, and progressUpdater is scheduled for 1000 ms while playing.
	 * Otherwise everything resets to the no-track state and the list is redrawn. Without a seek
	 * bar in the layout nothing happens.
	 */
	private void updateControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					boolean showName = false;
					if (titleView == null) {
						showName = true;
					} else if (statusText == null) {
						showName = true;
					} else if (statusText.equals(getString(R.string.no_track))) {
						showName = true;
					}
					if (showName) {
						String name = audioService.getNowPlayingText();
						setTitle(name);
					}
					String currentTimeString;
					int currentTime = audioService.getCurrentPosition();
					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						currentTimeString = TimeFormatter.format(currentTime);
					} else {
						seekBar.setProgress(0);
						currentTimeString = "0:00";
					}
					setCurrentTime(currentTimeString);
					String totalTimeString;
					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						totalTimeString = TimeFormatter.format(totalTime);
					} else {
						totalTimeString = "0:00";
					}
					setTotalTime(totalTimeString);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// The listener seeks only for user drags, and only while the service plays this
				// list; for a user drag the time label follows even when no seek happens.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingCurrentPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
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
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTitle(getString(R.string.no_track));
				showTitle();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Stops the blinking and leaves the elapsed time visible; does nothing before the time view
	 * has been looked up.
	 */
	private void showTitle() {
		if (progressBlinker != null) {
			if (currentTimeView != null) {
				progressBlinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Builds share text from an item: the title, then whichever of album, artist and year are
	 * non-empty, comma-separated in parentheses. For example, title T with artist R and year Y
	 * gives "T (R, Y)", and album A alone gives "T (A)". Remote items add a space and the URL, and
	 * an item without a title uses its URL. The result always goes through the listening_to
	 * string, so a null item yields it with an empty description.
	 */
	private String describeTrack(AudioItem item) {
		String description = "";
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					String details = title + " (";
					if (hasAlbum) {
						details = details + album;
						if (hasArtist) {
							details = details + ", " + artist;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (!hasArtist) {
						if (hasYear) {
							details = details + year;
						}
					} else {
						details = details + artist;
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}
				if (item.isRemote()) {
					description = ((title.length() > 0) ? title + " " : title) + item.url;
				} else {
					description = title;
				}
			} else {
				String url = item.url;
				if ((url != null) && (url.length() > 0)) {
					description = item.url;
				}
			}
		}
		return getString(R.string.listening_to, description);
	}

	/**
	 * Reschedules itself every 1000 ms while the service is playing, moving the bar and the time
	 * label. It stops once playback stops or onStop clears seekBar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentTime = audioService.getCurrentPosition();
					String currentTimeString;
					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						currentTimeString = TimeFormatter.format(currentTime);
					} else {
						seekBar.setProgress(currentTime);
						currentTimeString = "0:00";
					}
					setCurrentTime(currentTimeString);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Points the list at the current playlist, creating the adapter on first use, and restores the
	 * saved scroll. With both a playlist and a service, it then consumes auto-play: the requested
	 * track starts only if the service is stopped, or paused on a different list, and the request
	 * is cleared either way.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
			  R.layout.audio_list_row_audio588493));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreScroll();
		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!playPending) {
					return;
				}
				boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
					playTrack(0);
				}
			}
			playPending = false;
		}
	}

	/**
	 * Sets the local current index first, so the selection moves even without a service. It
	 * returns unless the adapter has an item at that position and the service is connected. Then
	 * it hands the list to the service, sends PLAY with the index, and forgets titleView so it is
	 * looked up again. If not yet bound, it binds with the same intent; otherwise it refreshes the
	 * controls.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem track = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
		if ((track == null) || (audioService == null)) {
			return;
		}
		audioService.setPlaylist(playlist);
		audioService.startPosition = 0;
		audioService.setAutoResume(false);
		Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		serviceIntent.putExtra("com.mivorio.dev897117.app1027671.extra.TRACK_INDEX", position);
		startService(serviceIntent);
		titleView = null;
		if (!serviceBound) {
			bindingInProgress = true;
			bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
		} else {
			updateControls();
		}
	}

	// Hands the loaded playlist to the service, keeping the service's current track where possible.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Nothing happens without a service or a new list. A service holding another list object
		// that is not the same playlist keeps it. A service holding the same playlist in another
		// object has its current track located in the new list: the old index is kept if it still
		// points at the service's current item, otherwise the item is searched for, then its URL.
		// For example, old index 3 no longer matching, with the item found at 5, gives 5. A valid
		// index is applied, the service's state is copied and the new list is handed over.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				if (oldPlaylist != playlist) {
					if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = oldPlaylist.getCurrentIndex();
					if ((index == -1) || !AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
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
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * False without a cache service or with a null or empty name; otherwise it checks that the
	 * file at the service's path for that name exists.
	 */
	private boolean cachedFileExists(String fileName) {
		return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
		  && new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Shuffle and repeat modes live in this named preferences file; the scroll position uses the
	 * activity's own getPreferences file instead.
	 */
	private SharedPreferences getPrefs() {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev897117.app1027671.AudioActivity",
		  MODE_PRIVATE);
		return prefs;
	}

	/**
	 * Publishes the playlist through the manager's static setCurrentPlaylist before starting SAVE
	 * with the JSON file name; the SAVE intent itself carries no playlist.
	 */
	private void savePlaylist() {
		Intent serviceIntent = new Intent("com.mivorio.dev897117.app1027671.Audio588493.PlaylistManager.action.SAVE", null, this, Audio588493_PlaylistManager.class);
		serviceIntent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME", "Audio588493_playlist.json");
		Audio588493_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	/**
	 * Asks the manager to load the saved JSON file, passing the max age as an extra; callers pass
	 * 86400000 or 0. PlaylistManagerReceiver handles the LOADED and NOT_LOADED answers.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent serviceIntent = new Intent("com.mivorio.dev897117.app1027671.Audio588493.PlaylistManager.action.LOAD", null, this, Audio588493_PlaylistManager.class);
		serviceIntent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME", "Audio588493_playlist.json");
		serviceIntent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(serviceIntent);
	}

	/**
	 * Looks the view up once and caches it; before the layout has the view, calls do nothing.
	 */
	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Ignores null or empty messages. One Toast is created on first use and reused with new text
	 * for later messages.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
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
	 * Stores the first fully visible row, or 0 when none is fully visible, plus the player state
	 * name and current track index when a playlist exists; commit writes synchronously.
	 */
	private void saveScroll() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences listPrefs = getPreferences(MODE_PRIVATE);
			if (listPrefs != null) {
				SharedPreferences.Editor editor = listPrefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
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
	 * Scrolls back to the stored row, 0 when none was stored.
	 */
	private void restoreScroll() {
		SharedPreferences listPrefs = getPreferences(MODE_PRIVATE);
		if (listPrefs != null) {
			int index = listPrefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Background pass that reconciles cache entries with files and playback. A completed entry
	 * whose file is missing, or with caching disabled, is marked incomplete; a DOWNLOADED entry
	 * becomes completed if its file exists, else NONE. With the audio service present, queued
	 * entries start downloading when auto-download is on, PLAYING or STREAMING entries that are
	 * not current in this list become STOPPED, and the current track gets STREAMING, PLAYING or
	 * PAUSED. The pass returns whether anything changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio588493 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean updated = false;
			if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
				boolean storageAvailable = CachePrefs.isCacheEnabled();
				boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service is on another list, the current-track comparison is made
					// against an empty item.
					AudioItem now = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; (i < count) && !this.isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String key = track.url;
							boolean sameTrack = track.isSameAs(now);
							if (activity.audioCacheService.hasItem(key)) {
								CacheItem item = activity.audioCacheService.getCacheItem(key);
								if (item.completed) {
									if (!(storageAvailable && activity.cachedFileExists(item.fileName))) {
										activity.audioCacheService.setItemCompleted(key, false);
										updated = true;
									}
								} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && activity.cachedFileExists(item.fileName)) {
										activity.audioCacheService.setItemCompleted(key, true);
									} else {
										activity.audioCacheService.setItemState(key, CacheItem.CacheState.NONE);
									}
									updated = true;
								}
								CacheItem.CacheState state = item.state;
								if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
									if (track.isDownloadable() && !track.type.isLiveStream()) {
										activity.audioCacheService.download(track.url);
									}
								} else if (((state == CacheItem.CacheState.PLAYING)
								  || (state == CacheItem.CacheState.STREAMING)) && (!isPlaying || !sameTrack)) {
									activity.audioCacheService.setItemState(key, CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}
							if (isPlaying && sameTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemState(key, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemState(key, CacheItem.CacheState.PLAYING);
									}
									updated = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemState(key, CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				} else {
					// Without the audio service, only the file checks run.
					int count = activity.playlist.size();
					for (int i = 0; (i < count) && !this.isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String key = track.url;
							if (activity.audioCacheService.hasItem(key)) {
								CacheItem item = activity.audioCacheService.getCacheItem(key);
								if (item.completed) {
									if (!(storageAvailable && activity.cachedFileExists(item.fileName))) {
										activity.audioCacheService.setItemCompleted(key, false);
										updated = true;
									}
								} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && activity.cachedFileExists(item.fileName)) {
										activity.audioCacheService.setItemCompleted(key, true);
									} else {
										activity.audioCacheService.setItemState(key, CacheItem.CacheState.NONE);
									}
									updated = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return updated;
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Redraws the list only for an uncancelled pass that changed something.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean updated = (Boolean) result;
			if (!isCancelled() && updated && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Before Android 6.0 there is no separate permission for writing system settings, so this
	 * returns true; from 6.0 on, Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	/**
	 * Counts a missing TelephonyManager as telephony-capable; only a phone type of PHONE_TYPE_NONE
	 * means no phone.
	 */
	private boolean hasTelephony() {
		TelephonyManager phone = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		boolean device = (phone == null) || (phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		return device;
	}

	/**
	 * Second step of the sound chain. It records the request. With storage write permission
	 * already granted, it sets the sound now and clears the record. Without it, it shows a
	 * rationale dialog whose OK requests the permission, or requests it directly. The permission
	 * request code is the sound group, so onRequestPermissionsResult knows which kind of sound to
	 * set.
	 */
	private void requestWritePermission(int soundGroup, final int position) {
		pendingType = soundGroup;
		pendingIndex = position;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
		  != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingType = -1;
								pendingIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								// Uses pendingType, which still holds the group unless a negative
								// press or a cancel cleared it.
								ActivityCompat.requestPermissions(Audio588493.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
								break;
							default:
								pendingType = -1;
								pendingIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingIndex = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), okListener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundGroup);
			}
		} else {
			switch (soundGroup) {
				case 1:
					setAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(position, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingType = -1;
			pendingIndex = -1;
		}
	}

	/**
	 * First step of the sound chain when settings cannot be written. It records the request and
	 * asks for confirmation. OK opens the system write-settings screen for this package with
	 * request code 50, and onActivityResult continues from there. Negative and cancel clear the
	 * record.
	 */
	private void requestWriteSettings(int soundGroup, final int position) {
		pendingType = soundGroup;
		pendingIndex = position;
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingType = -1;
						pendingIndex = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE: {
						Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						settingsIntent.setData(Uri.parse("package:com.mivorio.dev897117.app1027671"));
						Audio588493.this.startActivityForResult(settingsIntent, 50);
						break;
					}
					default:
						pendingType = -1;
						pendingIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingIndex = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), okListener, cancelListener);
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
		  .setMessage(message)
		  .setPositiveButton(android.R.string.ok, listener)
		  .setNegativeButton(android.R.string.cancel, listener)
		  .setOnCancelListener(cancelListener)
		  .create().show();
	}

	/**
	 * Back from the write-settings screen (code 50): if writing is now allowed and a request is
	 * still recorded, the chain moves on to the storage permission step; if writing is still not
	 * allowed, the request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent result) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if ((pendingType != -1) && (pendingIndex != -1)) {
					requestWritePermission(pendingType, pendingIndex);
				}
			} else {
				pendingType = -1;
				pendingIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, result);
	}

	/**
	 * Shows pause only while playing and while the service holds this list, and play otherwise;
	 * exactly one of the two buttons is visible.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean shouldPause = playing && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (shouldPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (shouldPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one icon; ONE_TRACK and ALL_TRACKS are tinted with the accent,
	 * while OFF and any other value get the secondary colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView gfx = (ImageView) findViewById(R.id.indicator_repeat);
		if (gfx != null) {
			switch (repeatMode) {
				case OFF:
					gfx.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					gfx.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					gfx.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					gfx.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					gfx.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					gfx.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					gfx.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					gfx.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					gfx.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Reads the stored name, defaulting to OFF; Enum.valueOf throws IllegalArgumentException for a
	 * name that is not a RepeatMode constant. It returns null only when getPrefs does.
	 */
	private Playlist.RepeatMode readRepeatPref() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return repeatMode;
	}

	/**
	 * Applies the mode to the service and the local list, updates the icon, persists it under
	 * REPEAT_MODE, and toasts msg only when it is non-empty; the options menu passes null, so it
	 * shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefEditor = prefs.edit();
			if (prefEditor != null) {
				prefEditor.putString("REPEAT_MODE", repeatMode.name());
				prefEditor.commit();
			}
		}
		if ((msg != null) && (msg.length() > 0)) {
			showToast(msg);
		}
	}

	/**
	 * SHUFFLE only retints the current icon; the other modes also reset it to the shuffle icon
	 * with the secondary tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton gfx = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (gfx != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					gfx.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					gfx.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					gfx.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					gfx.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					gfx.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Defaults to SEQUENTIAL under the PLAYLIST_MODE key; returns null only when getPrefs does.
	 */
	private Playlist.ShuffleMode readShufflePref() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return shuffleMode;
	}

	/**
	 * Switching to SHUFFLE reshuffles the local list, and also the service's list unless
	 * hasSameOrder says it matches; SEQUENTIAL only sets the mode. The mode is persisted, and msg
	 * is toasted when non-empty.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioPlaylist = null;
		if (audioService != null) {
			audioPlaylist = audioService.getPlaylist();
		}
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean rearrange = true;
				if (playlist != null) {
					// The service's list keeps its order when hasSameOrder reports it matches the
					// local list.
					if (audioPlaylist.hasSameOrder(playlist)) {
						rearrange = false;
					}
				}
				if (rearrange) {
					audioPlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefEditor = prefs.edit();
			if (prefEditor != null) {
				prefEditor.putString("PLAYLIST_MODE", shuffleMode.name());
				prefEditor.commit();
			}
		}
		if ((msg != null) && (msg.length() > 0)) {
			showToast(msg);
		}
	}

	/**
	 * Preferences win: whenever preferences exist, the stored value is returned, or SEQUENTIAL
	 * when none is stored. The playlist, then the service, then SEQUENTIAL are consulted only if
	 * readShufflePref returns null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = this.readShufflePref();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					mode = audioService.getShuffleMode();
				} else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return mode;
	}

	/**
	 * Same order as getShuffleMode, with OFF as the default.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = this.readRepeatPref();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					mode = audioService.getRepeatMode();
				} else {
					mode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return mode;
	}

	/**
	 * Checks in order: external storage mounted, a playlist, an item at a valid position, not a
	 * live stream, and telephony for ringtones; each failure shows a toast. If all pass, it starts
	 * SetRingtoneService with the item, the playlist folder and the RingtoneManager type.
	 */
	private void setAsSound(int position, int soundType) {
		if (isStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev897117.app1027671.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.mivorio.dev897117.app1027671.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
					intent.putExtra("com.mivorio.dev897117.app1027671.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Throws for anything but the three RingtoneManager types used in this class.
	 */
	private String getSoundTypeName(int soundType) {
		String name = null;
		switch (soundType) {
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return name;
	}

	/**
	 * True only for the MEDIA_MOUNTED state, so read-only media counts as not mounted.
	 */
	private static boolean isStorageMounted() {
		String state =
		  Environment.getExternalStorageState();
		boolean mounted = Environment.MEDIA_MOUNTED.equals(state);
		return mounted;
	}

	/**
	 * Lowercases "Audio" and appends "_event", giving "audio_event".
	 */
	private static String getEventName() {
		String eventName = "Audio".toLowerCase() + "_event";
		return eventName;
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Reacts to the audio service's broadcasts, but only while the service plays this list;
	 * anything else is dropped at once.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) { return; }

			if ("com.mivorio.dev897117.app1027671.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev897117.app1027671.extra.STATE");
				intent.getIntExtra("com.mivorio.dev897117.app1027671.extra.PLAYER_TYPE", 0);
				// The state name must match a PlaybackState constant. Preparing shows the
				// now-playing text, the pause button and 0:00. Stopped resets the bar and time,
				// shows play, and clears the title unless it already says no_track. Playing reruns
				// updateControls, which restarts progress updates. Paused shows play and starts
				// the blinking. The list is redrawn for every state.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
				switch (playbackState) {
					case Preparing:
						if (audioService != null) {
							setTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						showTitle();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						showTitle();
						if (statusText != null) {
							// and if the status text isn't already "No track"
							if (!statusText.equals(getString(R.string.no_track))) {
								setTitle("");
							}
						}
						break;
					case Playing:
						updateControls();
						updatePlayPauseButtons(true);
						showTitle();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (progressBlinker != null) {
							progressBlinker.start();
						}
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev897117.app1027671.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates apply only once a seek bar has been looked up.
				if (seekBar != null) {
					int pos = intent.getIntExtra("com.mivorio.dev897117.app1027671.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				}
			} else if ("com.mivorio.dev897117.app1027671.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty or missing text becomes no_track. While the service is stopped, a
				// non-empty text is blanked when a title other than no_track is shown.
				String title = intent.getStringExtra("com.mivorio.dev897117.app1027671.extra.NOW_PLAYING_TEXT");
				if ((title != null) && (title.length() != 0)) {
					if (audioService != null) {
						if (audioService.getState() == AudioService.PlaybackState.Stopped) {
							// If the status text isn't already "No track"...
							if (statusText != null) {
								if (!statusText.equals(getString(R.string.no_track))) {
									title = "";
								}
							}
						}
					}
				} else {
					title = getString(R.string.no_track);
				}
				setTitle(title);
			} else if (!"com.mivorio.dev897117.app1027671.broadcast.TRACK_CHANGED".equals(action)
			  && "com.mivorio.dev897117.app1027671.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.mivorio.dev897117.app1027671.extra.ERROR_MESSAGE");
				if (error != null) {
					setTitle(error);
				}
			}
		}
	}

	/**
	 * Applies the playlist manager's answers to the local list, the service and the refresh
	 * animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Before replacing the local list, it decides from the old list whether the service
			// should take the new one: yes when the service has no list or holds the same list.
			// The manager's list then replaces the local one, takes the stored modes, is synced
			// with the service, shown and saved again. The controls are refreshed, and a service
			// paused on this list restarts the blinking.
			if ("com.mivorio.dev897117.app1027671.Audio588493.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean playing = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio588493_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateControls();
					if ((audioService != null)
					  && isPlayingCurrentPlaylist()
					  && (audioService.getState() == AudioService.PlaybackState.Paused)) {
						if (progressBlinker != null) {
							progressBlinker.start();
						}
					}
				}
			} else if ("com.mivorio.dev897117.app1027671.Audio588493.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file was loaded, so the list is rebuilt by expansion.
				expandPlaylist();
			} else if ("com.mivorio.dev897117.app1027671.Audio588493.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Follows the LOADED path without saving here and without the controls refresh,
				// and stops the refresh animation even when the manager has no list.
				boolean playing = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio588493_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshAnimation();
			} else if (!"com.mivorio.dev897117.app1027671.Audio588493.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
			  && "com.mivorio.dev897117.app1027671.Audio588493.PlaylistManager.broadcast.ERROR".equals(action)) {
				// SAVED gets no handling. For ERROR, only ERROR_EXPANDING stops the refresh
				// animation, and the status name must match a PlaylistStatus constant.
				String code = intent.getStringExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.STATUS");
				if (code != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(code);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}
}
