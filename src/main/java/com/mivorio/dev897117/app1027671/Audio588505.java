/*
 * Shows one fixed playlist of audio tracks and controls an AudioService that plays it, keeping the
 * seek bar, time labels, title, play/pause, previous/next, shuffle and repeat controls in step
 * with the service. The playlist is either built directly from resource arrays in onCreate or,
 * when it is expandable, loaded or expanded by Audio588505_PlaylistManager, which hands the result
 * back through a static slot and a local broadcast caught by PlaylistManagerReceiver. onStart
 * binds the audio and cache services and registers the local receivers, and onStop undoes all of
 * it, so the playlist field and the audioService reference are the shared state most handlers
 * check first. Service broadcasts reach AudioServiceReceiver, which reacts only while the service
 * plays this activity's playlist. A per-track context menu leads to track info dialogs filled by
 * background fetch tasks, to cache downloads, and to setting a track as a system sound after a
 * write-settings then storage permission chain.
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

public class Audio588505 extends MivorioActivity
		implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.TrackClickListener {

	private static boolean firstRunPending = true;
	/**
	 * Static, so every instance of this activity shares one gate; shouldShowAds asks it with the
	 * key "none".
	 */
	private static MivorioActivity.AdGate adGate = new MivorioActivity.AdGate();

	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing; it is compared
	 * with the no_track string to decide whether a new title may overwrite it, and it is saved and
	 * restored with the instance state.
	 */
	private String statusText;

	/**
	 * Last bar colour given to applyColors other than the -1 "keep current" value.
	 */
	private int barColor;

	/**
	 * Both service references come from the ServiceBinder in the connection callbacks and stay
	 * null until the first connection; onDestroy clears audioService.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;

	/**
	 * The three receivers are registered on the LocalBroadcastManager in onStart and unregistered
	 * and nulled in onStop, so a null field means "not registered" and keeps onStart from
	 * registering twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	
	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	/**
	 * Cancelled and cleared in onStop so a running cache pass stops once the activity is hidden.
	 */
	private CacheSyncTask cacheTask;

	// Used when showing track info dialog
	private View trackInfoView;
	/**
	 * Contents of the track info dialog (id 2): filled by showTrackInfo or by the
	 * TrackInfoListener in onPrepareDialog, read back in onPrepareDialog, and carried through
	 * onSaveInstanceState so the dialog shows the same text after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Track whose info the progress dialog (id 3) is fetching; set before showDialog(3), cleared
	 * when the fetch ends or is cancelled, and saved as a parcelable so a restored activity
	 * fetches it again.
	 */
	AudioItem pendingItem;
	/**
	 * Background task currently fetching track info; cancelled on destroy and when the progress
	 * dialog is cancelled.
	 */
	TrackInfoTask infoTask;
	/**
	 * Volatile because it is written from a fetch callback; holds the URL of the last live stream
	 * whose metadata fetch produced no info, so isNewHtml skips refetching that same URL.
	 */
	volatile String lastBadHtml;

	/**
	 * True while bindService for the cache service has succeeded and has not been undone in onStop
	 * or by a disconnect.
	 */
	private boolean cacheBound;
	/**
	 * True when the playlist comes from the playlist manager service; gates saving in onStop,
	 * reloading in onRestart and the refresh action.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, track 0 is started as soon as both the service and the playlist are available;
	 * cleared once that happens.
	 */
	private boolean autoPlayPending;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Refresh action; only non-null when the menu was built with needRefreshAction set, and its
	 * action view is expanded to show refresh progress.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a request to show refresh progress made before the options menu existed, so
	 * onCreateOptionsMenu can start it; also saved with the instance state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh action stays in the options menu; set when the playlist is expandable.
	 */
	private boolean needRefreshAction;

	/**
	 * True while the track info dialog should be showing; cleared by its OK button or by
	 * cancelling it.
	 */
	boolean showingTrackInfo;

	/**
	 * The activity's playlist; null until it is built in onCreate or arrives by a PLAYLIST_LOADED
	 * or PLAYLIST_EXPANDED broadcast.
	 */
	private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private AdHelper loadingCallback;
	/**
	 * These views are looked up lazily on first use; onStop nulls trackTitleView and seekBar so
	 * the next refresh looks them up again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Passed to TrackLabels.getLabel to build fallback share text when no other text is available;
	 * starts at -1.
	 */
	int lastTrackIndex = -1;

	/**
	 * Ringtone request kept across the permission dialogs: the type is 1 ringtone, 2 notification
	 * or 3 alarm, and -1 in either field means nothing is pending.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;
	
	/**
	 * Reloaded from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * One Toast is reused so a new message replaces the one on screen instead of queueing behind
	 * it.
	 */
	private Toast toast = null;
	
	/**
	 * Tints for the control icons and text, mostly opaque white until applyToolbarColors replaces
	 * them with colours from the toolbar theme; primary marks active controls, secondary inactive
	 * ones.
	 */
	private int primaryTint = 0xdfffffff;
	private int secondaryTint = 0xdfffffff;

	/**
	 * serviceBound is set by the connection callback; bindRequested is set as soon as bindService
	 * is called, so onStart does not issue a second bind while the first is still pending. onStop
	 * resets both.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * Switches that decide which entries the track context menu offers and whether their handlers
	 * act.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * Decides whether onCreateOptionsMenu keeps the share action and shows it as an icon.
	 */
	private boolean showShareAction = true;

	/**
	 * Visibility the blinker will set on its next tick; flipped on every tick.
	 */
	private boolean titleBlinkOn = false;
	/**
	 * Created with the activity, so work posted from fetch callbacks runs on the activity's main
	 * thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * Track index asked for by the launching intent's "AutoPlayTrack" extra; -1 means none, and it
	 * is reset to -1 once used so the track plays only once.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Reconciles the bound service with this activity: adopts or supplies a playlist, runs any
	 * pending auto-play, and refreshes the controls.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder carries a reference to the service; the value read from it may be null,
			// which is why the code below checks audioService again.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			// Runs first so the seek bar, times and buttons match the service before playlists are
			// reconciled.
			refreshPlaybackUi();

			// A service that is already paused on this playlist is shown by blinking the current
			// time label.
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (titleBlinker != null) {
					titleBlinker.start();
				}
			}

			// If the service holds a non-empty copy of the same playlist, that copy is adopted so
			// its current index and state survive; if the service has no or an empty playlist,
			// this activity's list is handed to it. A different non-empty playlist in the service
			// is left alone.
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null && serviceList.size() != 0) {
					if (playlist.isSamePlaylist(serviceList)) {
						playlist = serviceList;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}

				// An explicit autoPlayTrack wins over autoPlayPending; both are cleared so the
				// track starts only once.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}

			// Icons follow the stored modes, which may differ from what the service reports.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is reset; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// Selects the shared cache file first and only then passes the activity-specific file
			// to mergeAndDelete, so the merge happens with the shared file already selected.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio588505_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			loadingCallback = null;
		}
	};

	/**
	 * Blinks the current time label while playback is paused: each tick flips its visibility, and
	 * resetTitleBlink stops the timer and leaves the label visible.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {

		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (titleBlinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});

	/**
	 * Advances the seek bar and current time once a second; it reposts itself only while the
	 * service is playing, so it stops by itself on pause or stop and is restarted by
	 * refreshPlaybackUi.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null) {
				return;
			}

			if (seekBar != null) {
				int position = audioService.getCurrentPosition();
				// -1 means the service has no position yet; the label then shows 0:00.
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * If the refresh action exists its action view is expanded now; otherwise the request is
	 * stored in startProgressWhenReady and replayed by onCreateOptionsMenu.
	 */
	private void startRefreshProgress() {
		boolean mustStartProgress = true;
		if (refreshMenuItem != null) {
			mustStartProgress = false;
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
		startProgressWhenReady = mustStartProgress;
	}

	/**
	 * Also clears the deferred request so a later menu rebuild does not restart the progress.
	 */
	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Rebuilds the playback controls from the service: reset to "no track" when the service is
	 * absent or plays another playlist, otherwise filled from the service's duration, position and
	 * playing state.
	 */
	private void refreshPlaybackUi() {
		// Looked up again on each call because onStop nulls seekBar.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingThisPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				setPlayPauseVisible(false);

				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");

				setTrackTitle(getString(R.string.no_track));
				resetTitleBlink();
				// The list is redrawn so no row keeps showing a playing marker from another
				// playlist.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is only replaced when none is shown or it still reads "no track",
					// so a title already set by a broadcast is kept.
					if (trackTitleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					// A duration of -1 is unknown, so the total label shows 0:00. Example:
					// getDuration returns -1, so the max is also set to -1 and both labels read
					// 0:00.
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					// Starts the once-a-second updater only while sound is playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {
						// Not implemented
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {
						// Not implemented
					}

					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						// Only user drags seek the service, and only while it plays this playlist;
						// programmatic setProgress calls from the updater are ignored here.
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				});
				setPlayPauseVisible(audioService.isPlaying());
			}
		}
	}

	private void savePlaylist() {
		// The intent carries only the file name; the playlist itself reaches the manager through
		// its static setter, which is why that call comes before startService.
		Intent savePlaylistIntent = new Intent(
				"com.mivorio.dev897117.app1027671.Audio588505.PlaylistManager.action.SAVE",
				null /*uri*/,
				this,
				Audio588505_PlaylistManager.class);
		savePlaylistIntent.putExtra(
				"com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME",
				"Audio588505_playlist.json");
		Audio588505_PlaylistManager.setCurrentPlaylist(playlist);
		startService(savePlaylistIntent);
	}

	private void resetTitleBlink() {
		if (titleBlinker != null && currentTimeView != null) {
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Builds share text for a track. Example: title "Song", artist "A", no album, year "1999"
	 * gives "Song (A, 1999)"; with only an album "B" it gives "Song (B)". A remote track gets a
	 * space and its URL appended; a track with no title falls back to its URL alone or an empty
	 * string. The result is placed into the listening_to string resource.
	 */
	private String formatNowPlaying(AudioItem track) {
		String nowPlaying = "";
		if (track != null) {
			String title = track.title;
			if (title != null && title.length() > 0) {
				String artist = track.artist;
				String album = track.album;
				String year = track.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					nowPlaying = title + " (";
					if (hasArtist) {
						nowPlaying += artist;
						if (hasAlbum) {
							nowPlaying += ", " + album;
						}
						if (hasYear) {
							nowPlaying += ", " + year;
						}
					} else {
						if (hasAlbum) {
							nowPlaying += album;
							if (hasYear) {
								nowPlaying += ", " + year;
							}
						} else if (hasYear) {
							nowPlaying += year;
						}
					}
					title = nowPlaying + ")";
				}
				if (track.isRemote()) {
					if (title.length() > 0) {
						title = title + " ";
					}
					title = title + track.url;
				}
				nowPlaying = title;
			} else {
				String uri = track.url;
				if (uri != null && uri.length() > 0) {
					nowPlaying = track.url;
				}
			}
		}
		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Asks the playlist manager to read the saved playlist file unless it is older than
	 * maxAgeMillis; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
	 * and the latter triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent loadPlaylistIntent = new Intent(
				"com.mivorio.dev897117.app1027671.Audio588505.PlaylistManager.action.LOAD",
				null /*uri*/,
				this,
				Audio588505_PlaylistManager.class);
		loadPlaylistIntent.putExtra(
				"com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME",
				"Audio588505_playlist.json");
		loadPlaylistIntent.putExtra(
				"com.mivorio.dev897117.app1027671.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadPlaylistIntent);
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the track resource arrays and save it
	 * afterwards. The empty expander playlist placed in the static slot carries the path, current
	 * shuffle and repeat modes and this class as owner; the manager answers with PLAYLIST_EXPANDED
	 * or an ERROR broadcast, either of which stops the refresh progress started here.
	 */
	private void expandPlaylist() {
		Intent expandPlaylistIntent = new Intent(
				"com.mivorio.dev897117.app1027671.Audio588505.PlaylistManager.action.EXPAND",
				null /*uri*/,
				getApplicationContext(),
				Audio588505_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio588505/playlist_92";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();

		String fullClassName = getClass().getName();
		expander.ownerClassName = fullClassName;

		Audio588505_PlaylistManager.setCurrentPlaylist(expander.build());
		expandPlaylistIntent.putExtra(
				"com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio588505_track_files);
		expandPlaylistIntent.putExtra(
				"com.mivorio.dev897117.app1027671.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio588505_track_titles);
		expandPlaylistIntent.putExtra(
				"com.mivorio.dev897117.app1027671.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio588505_track_descriptions);
		expandPlaylistIntent.putExtra(
				"com.mivorio.dev897117.app1027671.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio588505_track_types);
		expandPlaylistIntent.putExtra(
				"com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME",
				"Audio588505_playlist.json");
		expandPlaylistIntent.putExtra(
				"com.mivorio.dev897117.app1027671.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandPlaylistIntent);
		startRefreshProgress();
	}

	/**
	 * Fills the info dialog for a track with no tag data (or a live stream). It may be called from
	 * fetch callbacks, so the dialog work is posted to the main-thread handler.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			Runnable runnable = new Runnable() {

				@Override
				public final void run() {
					// Dismisses the "getting track info" progress dialog before the info dialog is
					// shown.
					removeDialog(3);
					String lineSeparator = System.getProperty("line.separator");

					String shoutcast = "";
					// ShoutcastInfo.empty() is compared by identity and means "no stream
					// metadata", so only the item title is shown.
					if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
						trackInfoTitle = item.title;
					} else {
						if (shoutcastInfo.getSongTitle().length() > 0) {
							// A known song title is appended below the station title after a blank
							// line.
							trackInfoTitle = item.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						shoutcast = getString(shoutcastInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
								+ getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + lineSeparator
								+ getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + lineSeparator
								+ getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + lineSeparator
								+ getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
					}
					trackInfoShoutcast = shoutcast;

					// Streams have no tag data, so these sections are emptied and hidden by
					// onPrepareDialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.url);
				}
			};
			handler.post(runnable);
		}
	}
	
	/**
	 * Selects index in the local playlist, then, when the adapter has that item and the service is
	 * known, hands the playlist to the service and starts it with a play intent.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// recyclerView is set in onCreate, so only the adapter can be missing here.
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, Audio588505.this, audioService.getClass());
			intent.putExtra("com.mivorio.dev897117.app1027671.extra.TRACK_INDEX", index);
			// Started as well as bound, so playback can continue after the activity unbinds in
			// onStop.
			startService(intent);
			// Forces setTrackTitle to look the view up again.
			trackTitleView = null;
			if (!serviceBound) {
				bindRequested = true;
				// If not bound yet, binding delivers onServiceConnected, which refreshes the
				// controls; otherwise they are refreshed now.
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}
	
	/**
	 * Attaches the playlist to the list (creating the adapter once, swapping the playlist
	 * afterwards), restores the saved scroll position and runs a pending auto-play.
	 */
	private void setupTrackList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(Audio588505.this, Audio588505.this, Audio588505.this, playlist, R.layout.audio_list_row_audio588505));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean sameList = playlist.isSamePlaylist(servicePlaylist);
				// Auto-play only interrupts a service that is still preparing, or one that is
				// paused on a different playlist; && binds tighter than ||, so the test is
				// Preparing || (paused && !sameList).
				if (audioService.getState() == AudioService.PlaybackState.Preparing || audioService.isPaused() && !sameList) {
					playTrackAt(autoPlayTrack);
				}
				// The requested track is dropped whether or not it was played, so it is never
				// retried.
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean sameList = playlist.isSamePlaylist(servicePlaylist);
				if (audioService.getState() == AudioService.PlaybackState.Preparing || audioService.isPaused() && !sameList) {
					playTrackAt(0);
				}
			} else {
				// Nothing was pending, so autoPlayPending needs no reset.
				return;
			}
			autoPlayPending = false;
		}
	}

	// Hands the given playlist to the audio service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist newList) {
		// When the service already holds another instance of the same logical playlist, the
		// current track is found in newList so the selection survives a reload. Example: the
		// service's index 3 no longer points at its current item, but newList has that item at 5,
		// so indexOf gives 5 and it is selected; if indexOf fails, a URL match is tried.
		if (audioService != null && newList != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				if (servicePlaylist != playlist) {
					// A different playlist in the service is left untouched.
					if (!servicePlaylist.isSamePlaylist(newList)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newList.indexOf(currentItem);
							if (index == -1) {
								index = newList.indexOfUri(currentItem.url);
							}
						} else {
							index = -1;
						}
					}
					if (newList.isValidIndex(index)) {
						newList.setCurrentIndex(index);
					}
				}
				// The playback state is copied so the reloaded list reports what the service is
				// doing.
				newList.playerState = audioService.getState();
			}
			audioService.setPlaylist(newList);
			audioService.startPosition = 0;
		}
	}
	
	/**
	 * statusText is updated even if the view is missing, so later comparisons and saved state see
	 * the latest title.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Shared preference file holding the shuffle and repeat modes; the list scroll position uses
	 * the activity's own getPreferences file instead.
	 */
	private SharedPreferences getPlayerPreferences() {
		return getSharedPreferences("com.mivorio.dev897117.app1027671.AudioActivity", MODE_PRIVATE);
	}
	
	/**
	 * The stored preference wins; the playlist, then the service, then OFF are only reached when
	 * getPlayerPreferences returns null, because loadRepeatModePref falls back to OFF when nothing
	 * is stored.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadRepeatModePref();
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
	 * Same order as getRepeatMode, ending at SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = loadShuffleModePref();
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
	
	private Playlist.RepeatMode loadRepeatModePref() {
		Playlist.RepeatMode mode;
		SharedPreferences pref = getPlayerPreferences();
		if (pref != null) {
			// valueOf throws if the stored string is not a constant name; setRepeatMode writes it
			// with name(), which keeps the two in step.
			mode = Playlist.RepeatMode.valueOf(pref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		} else {
			mode = null;
		}
		return mode;
	}

	private Playlist.ShuffleMode loadShuffleModePref() {
		Playlist.ShuffleMode mode;
		SharedPreferences pref = getPlayerPreferences();
		if (pref != null) {
			// Stored under the key "PLAYLIST_MODE" by setShuffleMode.
			mode = Playlist.ShuffleMode.valueOf(pref.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		} else {
			mode = null;
		}
		return mode;
	}

	/**
	 * Scrolls to the first fully visible row saved by saveListPosition, or to row 0 when nothing
	 * was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listPosition = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listPosition);
			}
		}
	}
	
	private void saveListPosition() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, which is stored as 0.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					// Don't update saved playlist state
					// if playlist is null.
					if (playlist != null) {
						// Player state and current track are written along with the scroll
						// position; commit writes synchronously.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * Both buttons share one listener, which tells them apart by the button code it receives;
	 * dismissing with back goes to onCancel.
	 */
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClick,
			final DialogInterface.OnCancelListener onCancel) {
		android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
		dialogBuilder
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClick)
				.setNegativeButton(android.R.string.cancel, onClick)
				.setOnCancelListener(onCancel)
				.create()
				.show();
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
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
	 * Shuffle on keeps the current drawable with the primary tint; off and any other mode reset
	 * the drawable and use the secondary tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode newMode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			int tint;
			switch (newMode) {
			case SHUFFLE:
				tint = primaryTint;
				break;
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				tint = secondaryTint;
				break;
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
				return;
			}
			shuffleButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Applies the mode to the local playlist and to the service's playlist, persists it and
	 * optionally shows a toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode newMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's list is shuffled separately only when there is no local playlist
				// or it is a different playlist from the local one.
				boolean shuffle = playlist == null || !servicePlaylist.isSamePlaylist(playlist);
				if (shuffle) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(newMode);
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", newMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * OFF and unknown modes show the plain repeat icon with the secondary tint; ONE_TRACK shows
	 * the repeat-one icon and ALL_TRACKS the plain icon, both with the primary tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode newMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			int tint;
			switch (newMode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				tint = secondaryTint;
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				tint = primaryTint;
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				tint = primaryTint;
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
				return;
			}
			repeatIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Pushes the mode to the service and the local playlist, then updates the icon and the stored
	 * preference.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}
		if (playlist != null) {
			playlist.repeatMode = newMode;
		}
		updateRepeatIcon(newMode);
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Central gate for reacting to the service: true only when both exist and the service's
	 * playlist is the same playlist as this activity's.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * True for a non-null URL that differs from the last URL whose metadata fetch failed; a null
	 * URL gives false.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Asks the cache service for the full path of a cached file name and checks it on disk; false
	 * when the service is unbound or the name is empty.
	 */
	private boolean cachedFileExists(String path) {
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getFilePath(path)).exists();
	}

	private boolean canWriteSystemSettings() {
		boolean ok;
		// Before Android 6.0 the write-settings permission is granted at install time, so it is
		// treated as granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			ok = Settings.System.canWrite(this);
		} else {
			ok = true;
		}
		return ok;
	}

	/**
	 * Second step of the system-sound chain: remembers the request, then asks for storage write
	 * permission, with a rationale dialog when the system says one should be shown, or applies the
	 * sound at once when already granted.
	 */
	private void requestStoragePermission(int requestType, int trackIndex) {
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;
		// The request type (1, 2 or 3) doubles as the permission request code, so
		// onRequestPermissionsResult can map the answer back to the sound type.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Permission has not been granted previously. See if we should
			// show a rationale.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio588505.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestType);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							// Declining or any other button forgets the pending request.
							pendingRequestType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(message, onClick, onCancel);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestType);
			}
		} else {
			// Permission already granted: the request type picks the RingtoneManager sound type.
			switch (requestType) {
			case 1: setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE); break;
			case 2: setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
			case 3: setAsSound(trackIndex, RingtoneManager.TYPE_ALARM); break;
			}
			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
	}
	
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    // Permission denied
                } else {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    // Permission denied
                } else {
                	setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    // Permission denied
                } else {
                	setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

	/**
	 * Derives the control colours from tint, or from the toolbar theme's foreground colour when
	 * tint is -1, then paints play, pause, title, times and navigation with the primary colour and
	 * the shuffle and repeat indicators with the secondary one.
	 */
	private void applyToolbarColors(int tint) {
		if (tint == -1) {
			int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			// Without a toolbar theme the primary tint keeps its previous value and the secondary
			// tint equals it.
			if (toolbarThemeId != 0) {
				Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarThemeId);
				primaryTint = ThemeUtils.getForegroundColor(toolbarContext);
			}
		} else {
			primaryTint = tint;
		}

		secondaryTint = primaryTint;
		int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarThemeId);
			secondaryTint = ThemeUtils.getSecondaryColor(toolbarContext, primaryTint);
		}

		ImageView img;
		img = (ImageView) findViewById(R.id.play);
		if (img != null) {
			img.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}
		img = (ImageView) findViewById(R.id.pause);
		if (img != null) {
			img.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}
		TextView text;
		text = (TextView) findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(primaryTint);
		}
		text = (TextView) findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(primaryTint);
		}
		img = (ImageView) findViewById(R.id.prev);
		if (img != null) {
			img.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}
		img = (ImageView) findViewById(R.id.next);
		if (img != null) {
			img.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}
		img = (ImageView) findViewById(R.id.indicator_shuffle);
		if (img != null) {
			img.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
		}
		img = (ImageView) findViewById(R.id.indicator_repeat);
		if (img != null) {
			img.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
		}
		text = (TextView) findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(primaryTint);
		}
	}

	@Override
	protected final void applyColors(int barTextColor, final int controlsTextColor) {
		if (barTextColor != -1) {
			barColor = barTextColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(barColor);
			}
		}
		applyToolbarColors(controlsTextColor);
	}

	/**
	 * Yields "audio_event".
	 */
	private static String getEventName() {
		return ("Audio").toLowerCase() + "_event";
	}
	
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Offered only on devices with a phone radio.
			if (ringtoneEnabled && hasPhoneService()) {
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

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio588505_activity_title);
	}

	@Override
	protected final boolean shouldShowAds() {
		boolean adEnabled = adGate.isAllowed(this, "none");
		return adEnabled;
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onUserLeaveHint() {
		// Do nothing here
	}

	@Override
	public final void refreshAds() {
		super.refreshAds();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	private static boolean isExternalStorageMounted() {
	    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * A missing TelephonyManager is treated as a phone being present.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		boolean hasPhone;
		if (telephonyManager == null) {
			hasPhone = true;
		} else {
			hasPhone = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return hasPhone;
	}

	/**
	 * Last step of the system-sound chain: checks external storage, the playlist, the item, live
	 * streams and ringtone-without-phone in that order, showing a toast for the first that fails,
	 * then starts SetRingtoneService with the item, the playlist folder and the sound type.
	 */
	private void setAsSound(int trackIndex, int ringtoneType) {
		if (isExternalStorageMounted()) {
			AudioItem audioItem = null;
			if (playlist == null) {
				String message = getString(R.string.error_no_playlist);
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			} else {
				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				}
				if (audioItem == null) {
					String message = getString(R.string.error_could_not_get_selected_item);
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				} else if (audioItem.type.isLiveStream()) {
					String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
					Toast.makeText(Audio588505.this, message, Toast.LENGTH_LONG).show();
				} else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					// Wi-Fi only - the user cannot set the ringtone
					String message = getString(R.string.unable_to_set_ringtone_on_wifi);
					Toast.makeText(Audio588505.this, message, Toast.LENGTH_LONG).show();
				} else {
					Intent intent = new Intent(Audio588505.this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev897117.app1027671.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.mivorio.dev897117.app1027671.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev897117.app1027671.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
			}
		} else {
			String typeName = getRingtoneTypeName(ringtoneType);
			String message = getString(R.string.unable_to_set_no_external_storage, typeName);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * First step of the system-sound chain: explains the need, then opens the system
	 * write-settings screen with request code 50; onActivityResult continues with
	 * requestStoragePermission if access was granted.
	 */
	private void requestWriteSettingsPermission(int requestType, int trackIndex) {
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev897117.app1027671"));
					startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestType = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(message, onClick, onCancel);
	}
	
	/**
	 * Throws for any type other than ringtone, notification or alarm.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int stringId;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			stringId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			stringId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			stringId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(stringId);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio588505_activity_title);

		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated layout keeps the id it declares itself.
			musicControls.setInflatedId(-1);
			View inflated = musicControls.inflate();
			if (inflated == null) {
				musicControls.setVisibility(View.GONE);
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

		// The list is assumed to exist in audio_main; later code calls it without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// True while the track info dialog is shown or its info is still being fetched
		boolean trackInfoPending;
		// The info fetch counts as pending when the dialog was showing or an item was still being
		// fetched.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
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
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// When the manager is idle the playlist is started here; when it is already loading or
		// expanding (for example after recreation) the result arrives by broadcast instead.
		if (!Audio588505_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio588505_track_types,
					R.array.Audio588505_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAgeMillis;
				// A zero age makes the manager ignore the saved file while a track info dialog is
				// pending; otherwise a saved playlist up to one day old is accepted.
				if (showingTrackInfo || trackInfoPending) {
					maxAgeMillis = 0L;
				} else {
					maxAgeMillis = 86400000L; // One day = 24 * 60 * 60 * 1000
				}
				loadPlaylist(maxAgeMillis);
			} else {
				// A non-expandable playlist is built synchronously from the resource arrays and
				// shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio588505/playlist_92";
				expander = expander.fromResources(
						this,
						R.array.Audio588505_track_files,
						R.array.Audio588505_track_titles,
						R.array.Audio588505_track_descriptions,
						R.array.Audio588505_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();

				String fullClassName = getClass().getName();
				expander.ownerClassName = fullClassName;

				playlist = expander.build();
				setupTrackList();
			}
		} else {
			// On a restart with saved state these flags were already restored.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio588505_track_types,
						R.array.Audio588505_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio588505_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}

		// Volume keys adjust the music stream while this activity is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		applyToolbarColors(-1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Finishes through the base class's createOptionsMenu with the same inflater.
		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleModeMenu = shuffleItem.getSubMenu();
			if (shuffleModeMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int itemId;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					itemId = R.id.shuffle_mode_off;
				} else {
					itemId = R.id.shuffle_mode_on;
				}
				MenuItem modeItem = shuffleModeMenu.findItem(itemId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatModeMenu = repeatItem.getSubMenu();
			if (repeatModeMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemId;
				switch (repeatMode) {
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				default:
				case OFF:
					itemId = R.id.repeat_mode_off;
					break;
				}
				MenuItem modeItem = repeatModeMenu.findItem(itemId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean handled = false;
		Intent intent = null;
		switch (id) {
		case R.id.share:
			String nowPlaying = "";
			// Share text prefers the service's now-playing text (unless it is the no_track
			// string), with the URL appended for remote tracks, then the playlist's current track,
			// then a label from TrackLabels.
			if (audioService != null && audioService.isPrepared()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0
						&& !title.equals(getString(R.string.no_track))) {
					nowPlaying = getString(R.string.listening_to, title);
				}
				AudioItem track = audioService.getCurrentItem();
				if (track != null && track.isRemote()) {
					if (nowPlaying.length() > 0) {
						nowPlaying = nowPlaying + " ";
					}
					nowPlaying = nowPlaying + track.url;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				nowPlaying = formatNowPlaying(playlist.getCurrentItem());
			}
			if (nowPlaying.length() == 0) {
				nowPlaying = TrackLabels.getLabel(this, lastTrackIndex);
				nowPlaying = getString(R.string.listening_to, nowPlaying);
			}
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
			startActivity(intent);
			handled = true;
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.shuffle_mode_off:
			// handled stays false for the shuffle items, so the base class also receives them.
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.refresh:
			// The scroll position is saved first so setupTrackList can restore it when the
			// expanded playlist arrives.
			saveListPosition();
			expandPlaylist();
			getEventName();
			getString(R.string.Audio588505_activity_title);
			Analytics.logEvent("Audio", "Refresh", "Audio588505");
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		default:
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * ok means "playing": the pause button replaces the play button only when it is true and the
	 * service plays this playlist.
	 */
	private void setPlayPauseVisible(final boolean ok) {
		boolean showPlay = ok && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPlay) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPlay) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 2: // Show track info
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
			return dialogBuilder
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
		case 3:
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					// Cancelling stops the fetch and removes the dialog so the next showDialog(3)
					// creates a fresh one.
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
			return progress;
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		TextView tv;
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					String title;
					// Each section below follows the same rule: heading, divider and text are
					// shown only when the value is non-empty, otherwise all three are gone.
					if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
						title = getString(R.string.track_has_no_title);
					} else {
						title = trackInfoTitle;
					}
					tv.setText(title);
				}
				final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the dialog's layout, when the
							// restored offset can be applied.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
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
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			final AudioItem item = pendingItem;
			if (item != null) {
				// Live streams are queried for station metadata unless their URL failed last time,
				// in which case the dialog opens with the item's own data.
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.url)) {
						pendingItem = item;
						HtmlFetchTask.LoadCallback listener = new HtmlFetchTask.LoadCallback() {
							@Override
							public void onError(String url, int code) {
								onLoaded(null);
							}

							@Override
							public void onLoaded(ShoutcastInfo info) {
								// A null result records the URL as failed so later requests skip
								// the fetch.
								if (info == null) {
									lastBadHtml = item.url;
								}
								showTrackInfo(item, info);
							}
						};
						HtmlFetchTask htmlTask = new HtmlFetchTask(listener);
						infoTask = htmlTask;
						htmlTask.execute(item.url);
					} else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
					return;
				}
				pendingItem = item;
				TrackInfoListener listener = new TrackInfoListener() {
					@Override
					public void onTrackInfo(final TrackInfo info) {
						// The callback may arrive off the main thread, so dialog work is moved
						// onto it with runOnUiThread.
						infoTask = null;
						pendingItem = null;
						runOnUiThread(new Runnable() {
							@Override
							public final void run() {
								removeDialog(3);
								// Missing tag data falls back to the item title and empty artist,
								// album and year. Example: info with an empty title still supplies
								// artist and album, but the title comes from the item.
								trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : item.title;
								trackInfoArtist = info != null ? info.artist : "";
								trackInfoAlbum = info != null ? info.album : "";
								trackInfoYear = info != null ? info.year : "";
								trackInfoShoutcast = "";
								trackInfoDescription = item.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(2);
							}
						});
					}
				};
				// Bundled tracks are read from the app's assets, under the playlist folder when
				// one is set.
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					infoTask = assetTask;
					try {
						String path = item.url;
						String folder = playlist != null ? playlist.folder : null;
						if (folder != null && !"".equals(folder)) {
							path = folder + "/" + path;
						}
						AssetFileDescriptor fd = getAssets().openFd(path);
						assetTask.execute(fd);
					} catch (IOException e) {
						// If the asset cannot be opened, the dialog still opens with the item's
						// own data.
						e.printStackTrace();
						infoTask = null;
						pendingItem = null;
						if (handler != null) {
							Runnable runnable = new Runnable() {
								@Override
								public final void run() {
									showTrackInfo(item, ShoutcastInfo.empty());
								}
							};
							handler.post(runnable);
						}
					}
					return;
				}
				// Any other track has its metadata fetched from its URL.
				MetadataFetchTask metadataTask = new MetadataFetchTask(listener);
				infoTask = metadataTask;
				metadataTask.execute(item.url);
				return;
			}
			// No item to fetch for, so the progress dialog is removed; it is posted rather than
			// removed from inside onPrepareDialog.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 50:
			if (canWriteSystemSettings()) {
				if (pendingRequestType != -1 
						&& pendingTrackIndex != -1) {
					requestStoragePermission(pendingRequestType, pendingTrackIndex);
				}
			} else {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		Intent intent;
		int id = view.getId();
		switch (id) {
		case R.id.play:
			if (audioService != null) {
				// Play hands this activity's playlist to the service and starts it at the
				// playlist's current index, or 0 without a playlist.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				intent = new Intent(audioService.getPlayAction(), null, Audio588505.this, audioService.getClass());
				if (playlist != null) {
					intent.putExtra("com.mivorio.dev897117.app1027671.extra.TRACK_INDEX", playlist.getCurrentIndex());
				} else {
					intent.putExtra("com.mivorio.dev897117.app1027671.extra.TRACK_INDEX", 0);
				}
				intent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getString(R.string.Audio588505_activity_title);
				Analytics.logEvent("Audio", "Play", "Audio588505");
			}
			break;
		case R.id.pause:
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
		case R.id.prev:
			// While the service plays another playlist (or none), previous and next only move the
			// local selection and redraw the list.
			if (isPlayingThisPlaylist()) {
				intent = new Intent(audioService.getPreviousAction(), null, Audio588505.this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audio588505.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			break;
		case R.id.next:
			if (isPlayingThisPlaylist()) {
				intent = new Intent(audioService.getNextAction(), null, Audio588505.this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audio588505.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			break;
		case R.id.indicator_shuffle:
			// Any mode other than SEQUENTIAL counts as on, so a click turns shuffle off.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			break;
		case R.id.indicator_repeat:
			// Clicks cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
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
			break;
		default:
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}
		int group = item.getGroupId();
		Intent intent;
		switch (group) {
		case 1: // Ringtone
			if (ringtoneEnabled) {
				// System sounds need write-settings access before the storage permission, so the
				// chain starts at whichever step is still missing.
				if (canWriteSystemSettings()) {
					requestStoragePermission(1, trackIndex);
				} else {
					requestWriteSettingsPermission(1, trackIndex);
				}
			}
			break;
		case 2: // Notification sound
			if (notificationEnabled) {
				if (canWriteSystemSettings()) {
					requestStoragePermission(2, trackIndex);
				} else {
					requestWriteSettingsPermission(2, trackIndex);
				}
			}
			break;
		case 3: // Alarm sound
			if (alarmEnabled) {
				if (canWriteSystemSettings()) {
					requestStoragePermission(3, trackIndex);
				} else {
					requestWriteSettingsPermission(3, trackIndex);
				}
			}
			break;
		case 4: // Share
			intent = null;
			if (shareEnabled) {
				if (playlist == null) {
					Toast.makeText(Audio588505.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				} else {
					AudioItem track = playlist.getItem(trackIndex);
					if (track != null) {
						String nowPlaying = formatNowPlaying(track);
						if (nowPlaying.length() == 0) {
							nowPlaying = TrackLabels.getLabel(this, lastTrackIndex);
							nowPlaying = getString(R.string.listening_to, nowPlaying);
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
					} else {
						Toast.makeText(Audio588505.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
			break;
		case 6: // Track info
			if (playlist != null) {
				final AudioItem infoItem = playlist.getItem(trackIndex);
				if (infoItem != null) {
					// pendingItem must be set before showDialog(3), because onPrepareDialog reads
					// it to start the fetch.
					pendingItem = infoItem;
					showDialog(3);
				}
			}
			break;
		case 11: // Download and play
			if (playlist != null) {
				AudioItem playItem = playlist.getItem(trackIndex);
				if (playItem != null && playItem.isDownloadable()
						&& !playItem.type.isLiveStream()) {
					// Each PendingIntent gets its own request code from RequestCodes.next, so
					// earlier ones with equal intents are not reused for this track.
					int requestCode = RequestCodes.next();
					Playlist listToPlay = playlist;
					String selectedTrack = playItem.title;
					intent = new Intent("com.mivorio.dev897117.app1027671.audio.action.PLAY", null, this, AudioService.class);
					intent.putExtra("com.mivorio.dev897117.app1027671.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYER_TYPE", 0);
					if (listToPlay != null) {
						intent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYLIST_ID", listToPlay.id);
					}
					intent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYLIST_MANAGER_PREFIX", Audio588505_PlaylistManager.getPrefix());
					if (selectedTrack != null && !selectedTrack.isEmpty()) {
						intent.putExtra("com.mivorio.dev897117.app1027671.extra.TITLE", selectedTrack);
					}
					// The play intent also carries a PendingIntent that reloads the saved playlist
					// file, together with the playlist id and manager prefix.
					Intent loadIntent = Audio588505_PlaylistManager
							.createLoadIntent(this, "Audio588505_playlist.json");
					intent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

					PendingIntent pendingIntent = PendingIntent.getService(this,
							requestCode,
							intent,
							0 /* flags */);
					if (pendingIntent != null) {
						// The download is queued through the bound cache service when available,
						// otherwise by starting the cache service with a DOWNLOAD intent that
						// carries the play PendingIntent to fire afterwards.
						if (audioCacheService != null) {
							audioCacheService.downloadFile(playItem.url, false, true, pendingIntent);
						} else {
							Intent downloadIntent = new Intent("com.mivorio.dev897117.app1027671.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev897117.app1027671.extra.FROM_URI", playItem.url);
							downloadIntent.putExtra("com.mivorio.dev897117.app1027671.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev897117.app1027671.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(downloadIntent);
						}
						getEventName();
						getString(R.string.Audio588505_activity_title);
						Analytics.logEvent("Audio", "Play", "Audio588505");
					} else {
						Toast.makeText(Audio588505.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		case 12: // Download
			if (playlist != null) {
				AudioItem downloadItem = playlist.getItem(trackIndex);
				if (downloadItem != null && downloadItem.isDownloadable()
						&& !downloadItem.type.isLiveStream()) {
					// Uses the bound cache service when available, otherwise starts it with a
					// DOWNLOAD intent without auto-play.
					if (audioCacheService == null) {
						intent = new Intent("com.mivorio.dev897117.app1027671.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev897117.app1027671.extra.FROM_URI", downloadItem.url);
						intent.putExtra("com.mivorio.dev897117.app1027671.extra.AUTOPLAY", false);
						startService(intent);
					} else {
						audioCacheService.download(downloadItem.url);
					}
				}
			}
			break;
		case 13:
			if (playlist != null && audioCacheService != null) {
				AudioItem cancelItem = playlist.getItem(trackIndex);
				if (cancelItem != null) {
					audioCacheService.cancelDownload(cancelItem.url);
				}
			}
			break;
		case 14:
		case 15: // Play now
			playTrackAt(trackIndex);
			getEventName();
			getString(R.string.Audio588505_activity_title);
			Analytics.logEvent("Audio", "Play", "Audio588505");
			break;
		case 16: // Pause
			// Pause and stop are only sent when the service plays this playlist and the index is
			// valid.
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isValidIndex(trackIndex)) {
				audioService.startPosition = 0;
				audioService.setAutoResume(false);
				intent = new Intent(audioService.getPauseAction(), null, Audio588505.this, audioService.getClass());
				startService(intent);
			}
			break;
		case 17: // Stop
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isValidIndex(trackIndex)) {
				audioService.startPosition = 0;
				audioService.setAutoResume(false);
				intent = new Intent(audioService.getStopAction(), null, Audio588505.this, audioService.getClass());
				startService(intent);
			}
			break;
		case 18: // Restart
			if (audioService != null && playlist != null) {
				boolean changed = false;
				// When the service plays this playlist the playback position is reset as well as
				// the stored progress; otherwise only the cache's stored progress for that track
				// is reset. The list is redrawn after either.
				if (playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isValidIndex(trackIndex)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
					}
					changed = true;
				} else if (audioCacheService != null) {
					audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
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
		case 19: // Remove download
			if (playlist != null) {
				AudioItem removeItem = playlist.getItem(trackIndex);
				if (removeItem != null) {
					// Deletes through the bound cache service when available, otherwise by
					// starting it with a DELETE intent.
					if (audioCacheService == null) {
						intent = new Intent("com.mivorio.dev897117.app1027671.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev897117.app1027671.extra.FROM_URI", removeItem.url);
						startService(intent);
					} else {
						audioCacheService.deleteCachedFile(removeItem.url);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
		// The scroll position and player state are saved whenever the activity leaves the
		// foreground.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio588505_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAgeMillis = 86400000L; // One day = 24 * 60 * 60 * 1000
				loadPlaylist(maxAgeMillis);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	@Override
	public final void onItemClick(int trackIndex) {
		if (trackIndex < 0) {
			return;
		}
		playTrackAt(trackIndex);
		
		getEventName();
		getString(R.string.Audio588505_activity_title);
		Analytics.logEvent("Audio", "Play", "Audio588505");
	}
	
	@Override
	public void onStart() {
		super.onStart();
		if (!cacheBound) {
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			// The START action intent is used only for binding; with BIND_AUTO_CREATE the service
			// is created if needed.
			Intent serviceIntent = new Intent("com.mivorio.dev897117.app1027671.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			// Local broadcasts reach only receivers in this app process.
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev897117.app1027671.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev897117.app1027671.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev897117.app1027671.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev897117.app1027671.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev897117.app1027671.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev897117.app1027671.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev897117.app1027671.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev897117.app1027671.Audio588505.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev897117.app1027671.Audio588505.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev897117.app1027671.Audio588505.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev897117.app1027671.Audio588505.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev897117.app1027671.Audio588505.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		refreshPlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		resetTitleBlink();
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (playlistExpandable
				&& !Audio588505_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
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
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	/**
	 * Background pass that brings cache entries in line with the playlist and the service; the
	 * activity field must be set before execute because it is read without a check. It returns
	 * true when any entry changed, and onPostExecute then redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {

		Audio588505 activity;

		@Override
		protected final Boolean doInBackground(Object... params) {
			Playlist list = activity.playlist;
			boolean result = false;

			if (list != null
					&& activity.audioCacheService != null) {
				boolean cacheEnabled = CachePrefs.isCacheEnabled();
				boolean downloadEnabled = CachePrefs.isAutoDownloadEnabled();

				// With a service, each track's completion flag is checked against the file on
				// disk, queued downloads start when auto-download is on, PLAYING or STREAMING
				// marks move to STOPPED on tracks that are not current, and the current track's
				// state is copied from the service.
				if (activity.audioService != null) {
					boolean isThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, every item is compared against
					// AudioItem.empty() instead of a real current item.
					AudioItem currentItem = isThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					for (int index = 0; index < trackCount && !isCancelled(); ++index) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String trackUri = item.url;
							boolean isCurrentItem = item.isSameAs(currentItem);
							if (activity.audioCacheService.hasItem(trackUri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackUri);
								if (cacheItem.completed) {
									// A completed entry whose file is gone, or any completed entry
									// while caching is off, is marked incomplete.
									boolean validDownload = cacheEnabled && activity.cachedFileExists(cacheItem.fileName);
									if (!validDownload) {
										activity.audioCacheService.setItemCompleted(trackUri, false);
										result = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean validDownload = cacheEnabled && activity.cachedFileExists(cacheItem.fileName);
									if (validDownload) {
										activity.audioCacheService.setItemCompleted(trackUri, true);
									} else {
										activity.audioCacheService.setItemState(trackUri, CacheItem.CacheState.NONE);
									}
									result = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								if (downloadEnabled && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.url);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									if (!isThisPlaylist || !isCurrentItem) {
										activity.audioCacheService.setItemState(trackUri, CacheItem.CacheState.STOPPED);
										result = true;
									}
								}
							}
							if (isThisPlaylist && isCurrentItem) {
								// Check current item state
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemState(trackUri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemState(trackUri, CacheItem.CacheState.PLAYING);
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemState(trackUri, CacheItem.CacheState.PAUSED);
								} else {
									// Neither playing nor paused: the current track is left as it
									// is and does not count as a change.
									continue;
								}
								result = true;
							}
						}
					}
				} else {
					// Without a service only the completion and downloaded checks run; other
					// entries are skipped without counting as a change.
					int trackCount = activity.playlist.size();
					for (int index = 0; index < trackCount && !isCancelled(); ++index) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String trackUri = item.url;
							if (activity.audioCacheService.hasItem(trackUri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackUri);
								if (cacheItem.completed) {
									boolean validDownload = cacheEnabled && activity.cachedFileExists(cacheItem.fileName);
									if (!validDownload) {
										activity.audioCacheService.setItemCompleted(trackUri, false);
									} else {
										continue;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean validDownload = cacheEnabled && activity.cachedFileExists(cacheItem.fileName);
									if (validDownload) {
										activity.audioCacheService.setItemCompleted(trackUri, true);
									} else {
										activity.audioCacheService.setItemState(trackUri, CacheItem.CacheState.NONE);
									}
								} else {
									continue;
								}
								result = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return Boolean.valueOf(result);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean result) {
			// A cancelled pass or one with no changes does not redraw the list.
			if (!isCancelled() && result.booleanValue() && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Registered in onStart for the ringtone service's success and error broadcasts.
	 */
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
	 * Applies playlists delivered by the playlist manager and ends the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev897117.app1027671.Audio588505.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist field is replaced, so the comparison is against the
				// old list; the modes are read first for the same reason.
				boolean updateService = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newList = Audio588505_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					// The user's stored shuffle and repeat modes are reapplied to the freshly
					// loaded list.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupTrackList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The loaded list is written back through the manager's SAVE action.
					savePlaylist();

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					refreshPlaybackUi();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (titleBlinker != null) {
							titleBlinker.start();
						}
					}
				}
			} else if ("com.mivorio.dev897117.app1027671.Audio588505.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved playlist, so it is rebuilt from resources.
				expandPlaylist();
			} else if ("com.mivorio.dev897117.app1027671.Audio588505.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same as the loaded case, without saving, since expandPlaylist already asks the
				// manager to save after expanding.
				boolean updateService = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newList = Audio588505_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupTrackList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshProgress();
			} else if ("com.mivorio.dev897117.app1027671.Audio588505.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev897117.app1027671.Audio588505.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName
						= intent.getStringExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws for a name that is not a PlaylistStatus; only ERROR_EXPANDING
					// has an effect, stopping the refresh progress.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Mirrors the service's broadcasts in the controls, ignoring all of them while the service
	 * plays another playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.mivorio.dev897117.app1027671.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev897117.app1027671.extra.STATE");
				intent.getIntExtra("com.mivorio.dev897117.app1027671.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold a PlaybackState name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					// Preparing shows the pause button and resets the position so the new track
					// starts at 0:00.
					setPlayPauseVisible(true);
					resetTitleBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					setPlayPauseVisible(false);
					resetTitleBlink();
					// On stop the title is blanked, unless it already reads "no track".
					if (statusText != null && !statusText.equals(
							getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					// A full refresh reads the duration and restarts the once-a-second progress
					// updater.
					refreshPlaybackUi();
					setPlayPauseVisible(true);
					resetTitleBlink();
					break;
				case Paused:
					setPlayPauseVisible(false);
					if (titleBlinker != null) {
						titleBlinker.start();
					}
					break;
				default:
					break;
				}
				// Rows are redrawn after any state change so their playing markers follow the
				// service.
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
				String title = intent.getStringExtra("com.mivorio.dev897117.app1027671.extra.NOW_PLAYING_TEXT");
				// Empty text shows "no track"; a stopped service shows a blank title instead,
				// unless "no track" is already shown.
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				} else if (audioService != null) {
					if (audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						title = "";
					}
				}
				setTrackTitle(title);
			} else if ("com.mivorio.dev897117.app1027671.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev897117.app1027671.broadcast.ERROR".equals(action)) {
				// Error messages replace the title text.
				String message = intent.getStringExtra("com.mivorio.dev897117.app1027671.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}

	}

}
