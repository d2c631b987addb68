/*
 * Runs an audio playlist screen: a RecyclerView of tracks above play, pause, seek, shuffle and
 * repeat controls, with playback carried out by AudioService through a bound connection and start
 * intents. The playlist is built from resource arrays, or, when expandable, is loaded and expanded
 * by Audio588521_PlaylistManager, which answers through local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds the audio and cache services and registers three
 * receivers, and onStop unbinds, unregisters and saves the playlist. The audio connection callback
 * then reconciles the activity's playlist with the service's, and the receivers keep the controls
 * in step with the service's state. Shuffle and repeat modes persist in shared preferences, and
 * context menu items show track details through dialogs 3 and 2 or save a track as a system sound
 * after permission checks.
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
 * Serves as the click listener for its own control buttons and as the item and track click
 * listener for the PlaylistAdapter it creates in refreshPlaylistView.
 */
public class Audio588521 extends MivorioActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackClickListener
{
	static private boolean initialized = true;

	/**
	 * Static, so one gate is shared by every instance of this activity; shouldShowAds asks it
	 * whether ads are allowed, passing the key "none".
	 */
	static private MivorioActivity.AdGate startupCheck = new MivorioActivity.AdGate();

	/**
	 * Holds the list the screen shows. It is replaced by the service's instance when the
	 * connection finds the same playlist, and by the manager's result after a load or expand
	 * broadcast.
	 */
	private Playlist playlist;

	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy; stays null until the
	 * connection callback has run, so every use checks it first.
	 */
	private AudioService audioService;

	/**
	 * Set true by the connection callback and false by onStop or onServiceDisconnected; playTrack
	 * binds again when it is false.
	 */
	private boolean serviceBound = false;

	/**
	 * Stops onStart from issuing a second bindService while an earlier request has not yet
	 * connected; onStop clears it together with serviceBound.
	 */
	private boolean bindRequested = false;

	private final Handler handler = new Handler();

	private TextView trackTitleView;

	private SeekBar seekBar;

	private TextView timeCurrentView;

	private TextView timeTotalView;

	private ImageButton playButton;

	private ImageButton pauseButton;

	/**
	 * Initial tint colors, replaced by applyThemeColors when onCreate finishes and again through
	 * applyColors.
	 */
	private int accentColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;

	/**
	 * Background color of the music controls row, stored by applyColors when it is given a value
	 * other than -1.
	 */
	private int backgroundColor;

	/**
	 * Last text passed to updateTrackTitle. It is saved across configuration changes and compared
	 * with the no_track string to decide whether the title may be overwritten.
	 */
	private String statusText;

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	/**
	 * Set true in onRetainCustomNonConfigurationInstance and reset in onPause.
	 */
	private boolean configChanging;

	/**
	 * Menu item whose action view is expanded and collapsed as the refresh animation; null before
	 * the menu exists or when the refresh entry was removed.
	 */
	private MenuItem refreshItem;

	/**
	 * Remembers a refresh animation request made before refreshItem existed; onCreateOptionsMenu
	 * replays it, and it is saved in the instance state bundle.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh entry; it is set when the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;

	private AdHelper interstitialAd;

	/**
	 * Read from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;

	/**
	 * Switches for the context menu: each one decides whether its entry is added in
	 * onCreateItemContextMenu and whether the matching selection is acted on.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Rotation of the default display captured in onCreate, -1 until then.
	 */
	private int displayRotation = -1;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private LocalBroadcastManager broadcastManager;

	// Track info
	private View trackInfoView;
	/**
	 * Track info dialog state. These fields are filled by showTrackInfo, shown by onPrepareDialog
	 * for dialog 2, and written to and read back from the saved instance state.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched while progress dialog 3 is up; non-null means a fetch
	 * is pending, and it is parcelled across configuration changes.
	 */
	AudioItem pendingItem;
	TrackInfoTask trackInfoTask;
	/**
	 * URL compared by isDifferentFromLastBad: a live stream whose URL equals it is shown with
	 * empty stream info instead of being fetched. Declared volatile so a write from another thread
	 * becomes visible to the main thread.
	 */
	volatile String lastBadUrl;

	/**
	 * True when the resource arrays describe a playlist that needs expanding; it selects the load,
	 * expand and save paths in onCreate, onRestart and onStop.
	 */
	private boolean playlistExpandable;

	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * Passed to TrackLabels.getLabel to build the fallback share text when no other text was
	 * produced.
	 */
	int currentIndex = -1;
	/**
	 * Save-as-sound request remembered across permission prompts (type 1 ringtone, 2 notification,
	 * 3 alarm, plus the item index); -1 in both means nothing is pending.
	 */
	private int pendingRequestType = -1;
	private int pendingRequestItem = -1;

	/**
	 * Connection to AudioService. When it connects, it takes the service instance, refreshes the
	 * controls, aligns the pause blink and the playlist with the service, runs any pending auto
	 * play and redraws the mode indicators.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is expected to be a ServiceBinder, and its serviceRef yields the service
			// object.
			ServiceBinder b = (ServiceBinder)binder;
			audioService = (AudioService)b.serviceRef.get();
			serviceBound = true;

			// Runs before the playlist is synchronized, so the controls reflect whatever playlist
			// the service already holds.
			updatePlayerUi();

			// Synchronize to service's blinking state
			if ((audioService != null) && isPlayingThisPlaylist()) {
				// Only Paused needs handling here: the activity restarts its own blink timer so
				// the time display blinks just as it would after a Paused broadcast.
				switch (audioService.getState()) {
				case Paused:
					if (blinkTimer != null) {
						blinkTimer.start();
					}
					break;
				}
			}

			// Synchronize to service's playlist if possible
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();

				// A service holding a non-empty playlist is the source of truth when it is the
				// same list. Otherwise (null or empty), the activity's list is handed to the
				// service.
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
					if (playlist.isSamePlaylist(servicePlaylist)) {

						// Update playlist with service's info
						playlist = servicePlaylist;
						// Starting position 0 and auto resume off mean a later play request starts
						// the track from its beginning instead of resuming.
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {

					// Synchronize activity's playlist to service
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}
				// A track index from the launching intent takes priority and is played once, then
				// cleared. autoPlayPending, when set, plays the first track. Example:
				// AutoPlayTrack=4 plays index 4 and resets both flags.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);

					autoPlayTrack = -1;
					autoPlayPending = false;

				} else if (autoPlayPending) {
					playTrack(0);

					autoPlayPending = false;
				}
			}

			// Synchronize shuffle & repeat modes
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * Connection to AudioCacheService; on connect it switches the cache to audio_cache.dat and
	 * then merges the per-activity file Audio588521_cache.dat into it, in that order so the merge
	 * lands in the shared file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			ServiceBinder b = (ServiceBinder)binder;
			audioCacheService = (AudioCacheService)b.serviceRef.get();
			cacheBound = true;

			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio588521_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			interstitialAd = null;
		}
	};

	/**
	 * Track index requested by the launching intent's AutoPlayTrack extra; -1 means none. Consumed
	 * by the service connection or by refreshPlaylistView, whichever sees both a playlist and the
	 * service first.
	 */
	int autoPlayTrack = -1;
	private boolean autoPlayPending;

	/**
	 * Ticks while playback is paused. Each tick flips the current time text between visible and
	 * invisible; resetTitleBlink stops it and leaves the text visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		public void run() {

			// Blink the current time
			if (timeCurrentView != null) {
				int vis = (titleBlinkVisible)? View.VISIBLE : View.INVISIBLE;

				timeCurrentView.setVisibility(vis);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	private boolean titleBlinkVisible = false;

	/**
	 * Polls the service for the playback position and shows it on the seek bar and time label. It
	 * reposts itself every 1000 ms only while the service reports playing, so it stops on pause or
	 * stop. A position of -1 is shown as "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {

			if (audioService != null) {
				if (seekBar != null) {
					int seekPos = audioService.getCurrentPosition();
					if (seekPos != -1) {
						seekBar.setProgress(seekPos);
						String currentTime = TimeFormatter.format(seekPos);
						updateCurrentTime(currentTime);
					} else {
						seekBar.setProgress(seekPos);
						String currentTime = "0:00";
						updateCurrentTime(currentTime);
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Background task that reconciles each playlist item's cache record with reality: completed
	 * and downloaded flags against files on disk, queued items against the auto download setting,
	 * and playing states against the service's current item. Its activity field must be set before
	 * it runs. It returns whether any record changed, so onPostExecute can redraw the list.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio588521 activity;

		@Override
		protected Object doInBackground(Object[] params)
		{
			Playlist playlist = activity.playlist;
			boolean changedUi = false;

			if ((playlist != null) && (activity.audioCacheService != null)) {
				// Two cache settings steer the sync: one decides whether finished downloads may
				// stay marked completed or downloaded, the other whether queued items are
				// downloaded now.
				boolean autoDeleteOnAdvance = CachePrefs.isCacheEnabled();
				boolean autoDownloadOnLoad = CachePrefs.isAutoDownloadEnabled();

				if (activity.audioService != null) {

					// Get current info
					boolean playlistIsCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When this playlist is not the one in the service, AudioItem.empty() is used
					// as the current item, so the per-item match in the loop is made against an
					// empty item.
					AudioItem currentItem = (playlistIsCurrent)? activity.audioService.getCurrentItem() : AudioItem.empty();

					// Go through all audio items and sync state to cache
					int count = activity.playlist.size();
					// isCancelled is checked on every iteration so cancel(true) from onStop ends
					// the loop between items. Null items are skipped.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem aItem = activity.playlist.getItem(i);
						if (aItem == null) {
							continue;
						}

						String key = aItem.url;
						boolean itemIsCurrent = aItem.isSameAs(currentItem);

						if (activity.audioCacheService.hasItem(key)) {
							CacheItem cItem = activity.audioCacheService.getCacheItem(key);

							// Sync stopped or downloaded state
							if (cItem.completed) {
								if (!(autoDeleteOnAdvance && activity.isCachedFilePresent(cItem.fileName))) {
									activity.audioCacheService.setItemCompleted(key, false);
									changedUi = true;
								}

							} else if (cItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (autoDeleteOnAdvance && activity.isCachedFilePresent(cItem.fileName)) {
									activity.audioCacheService.setItemCompleted(key, true);
								} else {
									activity.audioCacheService.setItemState(key, CacheItem.CacheState.NONE);
								}
								changedUi = true;
							}

							// Sync queued state
							CacheItem.CacheState state = cItem.state;
							// Queued items are re-requested only for downloadable, non-live
							// tracks. Playing or streaming records that do not belong to the
							// service's current item are marked STOPPED.
							if (autoDownloadOnLoad && (state == CacheItem.CacheState.QUEUED)) {
								if (aItem.isDownloadable() && !aItem.type.isLiveStream()) {
									activity.audioCacheService.download(aItem.url);
								}

							// Sync playing or streaming state
							} else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
									&& (!playlistIsCurrent || !itemIsCurrent)) {
								activity.audioCacheService.setItemState(key, CacheItem.CacheState.STOPPED);
								changedUi = true;
							}
						}

						// Sync current item
						if (playlistIsCurrent && itemIsCurrent) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setItemState(key, CacheItem.CacheState.STREAMING);
								} else {
									activity.audioCacheService.setItemState(key, CacheItem.CacheState.PLAYING);
								}
								changedUi = true;

							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setItemState(key, CacheItem.CacheState.PAUSED);
								changedUi = true;
							}
						}
					}

				} else {

					// Go through all audio item and sync state to cache
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem aItem = activity.playlist.getItem(i);
						if (aItem == null) {
							continue;
						}

						String key = aItem.url;

						if (activity.audioCacheService.hasItem(key)) {
							CacheItem cItem = activity.audioCacheService.getCacheItem(key);
							if (cItem.completed) {
								if (!(autoDeleteOnAdvance && activity.isCachedFilePresent(cItem.fileName))) {
									activity.audioCacheService.setItemCompleted(key, false);
									changedUi = true;
								}

							} else if (cItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (autoDeleteOnAdvance && activity.isCachedFilePresent(cItem.fileName)) {
									activity.audioCacheService.setItemCompleted(key, true);
								} else {
									activity.audioCacheService.setItemState(key, CacheItem.CacheState.NONE);
								}
								changedUi = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}

			return changedUi;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			if (isCancelled()) {
				return;
			}

			// The Boolean built by doInBackground. The adapter is redrawn only when something
			// changed and the task was not cancelled.
			Boolean sync = (Boolean)result;
			if (sync && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		
		@Override
		protected void onCancelled()
		{
		}
	}

	@Override
	public String[] getActivityClasses()
	{
		// Returns the class names listed in the activity_000_classes string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityType()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitle()
	{
		return getString(R.string.Audio588521_activity_title);
	}

	@Override
	protected boolean shouldShowAds()
	{
		// Ads are allowed when the shared startupCheck gate permits this activity.
		return startupCheck.isAllowed(this, "none");
	}

	@Override
	protected void setContentLayout()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public void refreshAds()
	{
		super.refreshAds();

		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, layout);
	}

	/**
	 * A background of -1 leaves the controls row unchanged. The foreground color always goes to
	 * applyThemeColors, where -1 means "derive from the toolbar theme".
	 */
	@Override
	protected void applyColors(int background, int color)
	{
		if (background != -1) {
			backgroundColor = background;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(backgroundColor);
			}
		}
		applyThemeColors(color);
	}

	static private String getAnalyticsEvent()
	{
		// Lowercases the literal "Audio" and appends "_event", giving "audio_event".
		return ("Audio").toLowerCase()+"_event";
	}

	/**
	 * Sets up the screen in dependency order: inflate the controls, wire the buttons and the list,
	 * restore saved dialog and menu state, then obtain the playlist. An expandable playlist is
	 * loaded through the manager service, and a fixed one is built here. It then sets up audio,
	 * ads and theme.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio588521_activity_title);


		// Inflates music_controls into the stub. Passing -1 (View.NO_ID) keeps the inflated root's
		// own id instead of giving it a new one.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Buttons are cached in fields because updatePlayPauseButtons toggles their visibility
		// later. Prev, next and the indicators only need listeners.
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

		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// The list's size does not depend on its contents. The adapter is attached later by
		// refreshPlaylistView.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Handle orientation change
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadUrl = savedInstanceState.getString("LastBad7Html");

			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				updateTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Handle intent
		final Intent intent = getIntent();

		// Handle AutoPlayTrack from notification extras
		if (intent != null) {
			// Notification launches can carry a track index to start. autoPlayPending is cleared
			// so only that explicit index, if any, triggers playback.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// Check for active loading or expanding
		if (!Audio588521_PlaylistManager.isLoadingOrExpanding(this)) {

			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio588521_track_types, R.array.Audio588521_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;

				// Check for cached playlist and orientation change, load/save data as needed
				long maxSaveAge = 0;
				// The load age limit is 0 when a track info dialog or info fetch is being
				// restored, and 86400000 ms (24 hours) otherwise; the manager uses it as the
				// maximum age of the saved playlist file.
				if (!showingTrackInfo && (pendingItem == null)) {
					maxSaveAge = 86400000L;
				}

				loadPlaylist(maxSaveAge);

			} else {

				// A fixed playlist is built synchronously from the four resource arrays, using the
				// saved shuffle and repeat modes, and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio588521/playlist_107";
				Playlist.PlaylistExpander resources = expander.fromResources(this,
						R.array.Audio588521_track_files,
						R.array.Audio588521_track_titles,
						R.array.Audio588521_track_descriptions,
						R.array.Audio588521_track_types);
				resources.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resources.shuffleMode = getShuffleMode();
				resources.repeatMode = getRepeatMode();
				resources.ownerClassName = getClass().getName();
				playlist = resources.build();

				refreshPlaylistView();
			}

		} else {
			// On a fresh launch while the manager is busy, expandability is recomputed and drives
			// the refresh entry. After rotation the restored flags are kept.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio588521_track_types, R.array.Audio588521_track_files);
			}

			// Requests the refresh animation. Since the menu usually does not exist yet, this sets
			// startProgressWhenReady for onCreateOptionsMenu.
			if (Audio588521_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, layout);

		// Get display rotation for screen rotation detection
		final WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		final Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 makes applyThemeColors take the accent color from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Builds the action bar menu. Share is pinned to the bar with an icon when enabled. The
	 * refresh entry is kept and remembered only for expandable playlists, and an animation
	 * requested earlier is started now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				// Add icon for overflow menus
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Hands the inflated menu to the base activity's helper, which supplies the return value.
		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Checks the submenu entries matching the current shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
		if (submenuItem != null) {
			SubMenu submenu = submenuItem.getSubMenu();
			if (submenu != null) {

				// Check current shuffle mode
				int shuffleId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;

				submenuItem = submenu.findItem(shuffleId);
				if (submenuItem != null) {
					submenuItem.setChecked(true);
				}
			}
		}

		submenuItem = menu.findItem(R.id.repeat_mode);
		if (submenuItem != null) {
			SubMenu submenu = submenuItem.getSubMenu();
			if (submenu != null) {

				// Check current repeat mode
				int repeatId = R.id.repeat_mode_off;
				Playlist.RepeatMode curMode = getRepeatMode();
				// OFF keeps the default repeat_mode_off; the other two modes map to their own
				// entries.
				switch (curMode) {
				case ONE_TRACK:
					repeatId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					repeatId = R.id.repeat_mode_all;
					break;
				}

				submenuItem = submenu.findItem(repeatId);
				if (submenuItem != null) {
					submenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Saved preference first, then the playlist, then the service, then SEQUENTIAL.
	 * readSavedShuffleMode returns a value whenever preferences exist, because the stored string
	 * defaults to SEQUENTIAL, so the later fallbacks only apply when getPrefs returns null.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode value = Playlist.ShuffleMode.SEQUENTIAL;

		Playlist.ShuffleMode pref = readSavedShuffleMode();
		if (pref != null) {
			value = pref;
		} else {

			if (playlist != null) {
				value = playlist.shuffleMode;
			} else {

				if (audioService != null) {
					value = audioService.getShuffleMode();
				}
			}
		}

		return value;
	}

	/**
	 * Same precedence as getShuffleMode: saved preference (defaulting to OFF), then playlist, then
	 * service, then OFF.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode value = Playlist.RepeatMode.OFF;

		Playlist.RepeatMode pref = readSavedRepeatMode();
		if (pref != null) {
			value = pref;
		} else {

			if (playlist != null) {
				value = playlist.repeatMode;
			} else {

				if (audioService != null) {
					value = audioService.getRepeatMode();
				}
			}
		}

		return value;
	}

	/**
	 * Scrolls to the first item index stored by saveListState, or 0 when none was saved.
	 */
	private void restoreListScroll()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int firstItem = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstItem);
			}
		}
	}

	/**
	 * Stores the first fully visible row (-1, meaning none fully visible, becomes 0), plus the
	 * playlist's player state name and current index, in this activity's private preferences.
	 * commit writes synchronously.
	 */
	private void saveListState()
	{
		if (layoutManager != null) {
			int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstItem == -1) {
				firstItem = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstItem);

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
	 * Request code 50 is the system write-settings screen started by requestSettingsPermission. If
	 * permission was granted and a request is pending, the save resumes; otherwise the pending
	 * request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if ((pendingRequestType != -1) && (pendingRequestItem != -1)) {
					requestSaveAudio(pendingRequestType, pendingRequestItem);
				}
			} else {
				pendingRequestType = -1;
				pendingRequestItem = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Saves the list position each time the screen leaves the foreground, so restoreListScroll can
	 * return to it.
	 */
	@Override
	public void onPause()
	{
		super.onPause();

		saveListState();

		configChanging = false;
	}

	/**
	 * Fills dialog 2 from the trackInfo fields, and starts the info fetch for progress dialog 3.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			// For each of artist, album, year, stream info and description, a null or empty value
			// hides the heading, divider line and text together. A missing title shows
			// track_has_no_title instead.
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView text;
				View heading;
				View line;

				text = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (text != null) {
					text.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0))?
							trackInfoTitle : getString(R.string.track_has_no_title));
				}

				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView)trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView)trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView)trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the dialog lays out its text.
							// Otherwise the restored offset could exceed the content height at
							// that moment.
							scrollView.post(new Runnable() {
								@Override
								public void run()
								{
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
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
			}

		} else if (id == 3) {
			// Picks the fetch for the pending item. Live streams fetch HTML unless the URL matches
			// lastBadUrl, in which case info is shown empty at once. Assets are read through a
			// file descriptor, and other tracks through a metadata fetch. The result arrives later
			// through the listener.
			if (pendingItem != null) {
				final AudioItem pending = pendingItem;
				if (pending.type.isLiveStream()) {
					if (isDifferentFromLastBad(pending.url)) {
						pendingItem = pending;

						Audio588521_AudioItemListener listener = new Audio588521_AudioItemListener(this, pending);
						HtmlFetchTask task = new HtmlFetchTask(listener);
						trackInfoTask = task;
						task.execute(new String[] { pending.url });
					} else {
						showTrackInfo(pending, ShoutcastInfo.empty());
					}

				} else {
					pendingItem = pending;
					AudioInfoListener listener = new AudioInfoListener(this, pending);
					if (pending.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;

						try {
							String path = pending.url;
							// Asset paths are relative to the playlist's folder when it is set.
							// Example: folder "music" and url "a.mp3" give "music/a.mp3".
							if ((playlist != null) && (playlist.folder != null) && !"".equals(playlist.folder)) {
								path = playlist.folder+"/"+path;
							}

							task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });

						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new AudioResetRunnable(this, pending));
							}
						}

					} else {
						MetadataFetchTask task = new MetadataFetchTask(listener);
						trackInfoTask = task;
						task.execute(new String[] { pending.url });
					}
				}
			} else {
				if (handler != null) {
					handler.post(new Audio588521_TrackInfoErrorRunnable(this));
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id) {
		case 2: {
			// The inflated view is kept in trackInfoView, because onPrepareDialog fills it and
			// onSaveInstanceState reads its scroll offset.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

			dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// Closing the dialog by OK or cancel clears showingTrackInfo so it is not
					// reshown after rotation.
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog)
				{
					showingTrackInfo = false;
				}
			}).create();
			break;
		}

		case 3: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;

			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog)
				{
					// Cancelling the progress dialog cancels the running fetch and clears
					// pendingItem. removeDialog discards dialog 3 so the next showDialog builds it
					// anew.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingItem = null;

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

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId()) {
		// Always shows the no_current_track message.
		case R.id.goto_current_track:
			handled = true;

			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;

		// Stores the list position before the manager replaces the playlist, then starts expansion
		// and the refresh animation.
		case R.id.refresh:
			handled = true;

			saveListState();

			expandPlaylist();

			getAnalyticsEvent();
			getString(R.string.Audio588521_activity_title);
			Analytics.logEvent("Audio", "Refresh", "Audio588521");
			break;

		// The shuffle entries leave handled false, so super.onOptionsItemSelected also runs for
		// them.
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		// Repeat changes are applied only when a playlist exists.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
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

		case R.id.share:
			// Share text comes from the service when it has a prepared track: its now-playing text
			// (unless empty or no_track) followed by the URL of a remote item. Otherwise it is
			// built from the playlist's current item. When both yield nothing, the current index
			// label is used.
			String shareText = "";

			if ((audioService != null) && audioService.isPrepared()) {
				String titleText = audioService.getNowPlayingText();
				if ((titleText != null) && (titleText.length() > 0)
						&& !titleText.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, titleText);
				}

				AudioItem current = audioService.getCurrentItem();
				if ((current != null) && current.isRemote()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}

					shareText += current.url;
				}

			} else {

				if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					AudioItem aItem = playlist.getCurrentItem();
					shareText = buildNowPlayingText(aItem);
				}
			}

			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to, TrackLabels.getLabel(this, currentIndex));
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(shareIntent);
			handled = true;
			break;

		case R.id.stop:
			if (audioService != null) {
				// Sends the service's own stop action as a start command.
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// the flag.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}


	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Coming back from the background, an expandable playlist is refreshed from the manager's
		// status: EXPANDED re-expands, SAVED reloads the saved file with the 86400000 ms age
		// limit, and other statuses do nothing.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio588521_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Saves the pending fetch item, dialog visibility, track info text, dialog scroll offset
		// and refresh flags, which onCreate reads back under the same keys.
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				// The scroll offset is read from the live dialog only while it is shown. Otherwise
				// the field's last value is not written.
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
	public void onStart()
	{
		// Binds the cache service if needed. It then binds the audio service with its START action
		// intent, registers the three local receivers, and refreshes the controls. Each step is
		// guarded so that repeated onStart calls without onStop do not bind or register twice.
		super.onStart();
		if (!cacheBound) {
			// cacheBound records whether the bind request was accepted, before the connection
			// callback runs.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service, creating it as needed
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev897117.app1027671.audio.action.START", null,
					Audio588521.this, AudioService.class);
			// PLAYER_TYPE 0 is passed as in the other play intents sent by this activity.
			intent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			// Service broadcasts this activity reacts to: state, now playing text, position, track
			// change and error. They arrive through LocalBroadcastManager, so only in-process
			// senders reach it.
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

		if (playlistManagerReceiver == null) {
			// Playlist manager results; PLAYLIST_LOADED and PLAYLIST_EXPANDED replace the
			// playlist, and NOT_LOADED triggers an expansion.
			IntentFilter filter = new IntentFilter("com.mivorio.dev897117.app1027671.Audio588521.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev897117.app1027671.Audio588521.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev897117.app1027671.Audio588521.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev897117.app1027671.Audio588521.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev897117.app1027671.Audio588521.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updatePlayerUi();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// Stops the pause blink before teardown so the time text stays visible.
		resetTitleBlink();
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// Save playlist if necessary
		if (playlistExpandable) {
			// Skips saving while the manager is itself saving or expanding, so the two writes do
			// not overlap.
			if (!Audio588521_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		// Stop cache task if running
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbind the audio service if bound
		if (serviceBound) {
			// bindRequested is reset as well, so the next onStart binds again.
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}

		// Unregister receivers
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

		// The cached title view and seek bar are dropped so they are looked up again on the next
		// start.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	public void onDestroy()
	{
		// Cancels an outstanding info fetch so its listener finds no pending item, and drops the
		// service reference.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onItemClick(int position)
	{
		// Negative positions are ignored. Otherwise the row plays immediately and the play is
		// logged.
		if (position < 0) {
			return;
		}

		playTrack(position);

		getAnalyticsEvent();
		getString(R.string.Audio588521_activity_title);
		Analytics.logEvent("Audio", "Play", "Audio588521");
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Builds the long-press menu for a valid row. The menu item id is the row position and the
		// group id selects the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share).
		// Ringtone also requires a phone radio, per hasTelephony.
		if ((playlist != null) && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled) {
				if (hasTelephony()) {
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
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
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean result = true;

		// Item id carries the playlist index set in onCreateItemContextMenu; -1 goes to the base
		// class.
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		switch (groupId) {
		// Info: marks the item as pending and shows progress dialog 3, whose onPrepareDialog
		// starts the fetch.
		case 6:
			if (playlist != null) {
				AudioItem aItem = playlist.getItem(index);
				if (aItem != null) {
					pendingItem = aItem;
					showDialog(3);
				}
			}
			break;

		// Sound saves need the system write-settings permission. With it, the save proceeds (after
		// the storage permission check). Without it, the user is first sent to the settings
		// screen.
		case 1:
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					requestSaveAudio(1, index);
				} else {
					requestSettingsPermission(1, index);
				}
			}
			break;

		case 2:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					requestSaveAudio(2, index);
				} else {
					requestSettingsPermission(2, index);
				}
			}
			break;

		case 3:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					requestSaveAudio(3, index);
				} else {
					requestSettingsPermission(3, index);
				}
			}
			break;

		case 4:
			if (shareEnabled) {
				Intent intent = null;

				if (playlist != null) {
					AudioItem aItem = playlist.getItem(index);
					if (aItem != null) {
						// Share text for the selected row comes from buildNowPlayingText, with the
						// index label as fallback.
						String shareText = buildNowPlayingText(aItem);

						if (shareText.length() == 0) {
							shareText = getString(R.string.listening_to, TrackLabels.getLabel(this, currentIndex));
						}

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, shareText);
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

		case 11:
			if (playlist != null) {
				AudioItem aItem = playlist.getItem(index);
				if ((aItem != null) && aItem.isDownloadable() && !aItem.type.isLiveStream()) {
					// Downloads the track and has the cache service fire a PendingIntent to the
					// audio service's PLAY action when done. That intent carries the index,
					// playlist id, manager prefix, title and a PendingIntent that reloads
					// Audio588521_playlist.json. A bound cache service is called directly;
					// otherwise a DOWNLOAD intent starts it.
					int requestCode = RequestCodes.next();

					Playlist p = playlist;
					String itemTitle = aItem.title;

					Intent intent = new Intent("com.mivorio.dev897117.app1027671.audio.action.PLAY", null,
							Audio588521.this, AudioService.class);
					intent.putExtra("com.mivorio.dev897117.app1027671.extra.TRACK_INDEX", index);
					intent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYER_TYPE", 0);
					if (p != null) {
						intent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYLIST_ID", p.id);
					}

					intent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYLIST_MANAGER_PREFIX",
							Audio588521_PlaylistManager.getActionPrefix());
					if ((itemTitle != null) && !itemTitle.isEmpty()) {
						intent.putExtra("com.mivorio.dev897117.app1027671.extra.TITLE", itemTitle);
					}

					Intent loadIntent = Audio588521_PlaylistManager.createLoadIntent(this, "Audio588521_playlist.json");
					// Each PendingIntent gets a fresh request code from RequestCodes.next, so it
					// is not merged with an earlier one for a different track.
					PendingIntent loadService = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
					intent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYLIST_LOAD_INTENT", loadService);

					PendingIntent statusIntent = PendingIntent.getService(this, requestCode, intent, 0);
					if (statusIntent != null) {
						if (audioCacheService != null) {
							audioCacheService.downloadFile(aItem.url, false, true, statusIntent);
						} else {
							intent = new Intent("com.mivorio.dev897117.app1027671.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev897117.app1027671.extra.FROM_URI", aItem.url);
							intent.putExtra("com.mivorio.dev897117.app1027671.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev897117.app1027671.extra.AUTOPLAY_INTENT", statusIntent);
							startService(intent);
						}

						getAnalyticsEvent();
						getString(R.string.Audio588521_activity_title);
						Analytics.logEvent("Audio", "Play", "Audio588521");
					} else {
						Toast.makeText(this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			break;

		case 12:
			if (playlist != null) {
				AudioItem aItem = playlist.getItem(index);
				if ((aItem != null) && aItem.isDownloadable() && !aItem.type.isLiveStream()) {
					// Download without autoplay, through the bound cache service or, when unbound,
					// through a DOWNLOAD start intent with AUTOPLAY false.
					if (audioCacheService == null) {
						Intent intent = new Intent("com.mivorio.dev897117.app1027671.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev897117.app1027671.extra.FROM_URI", aItem.url);
						intent.putExtra("com.mivorio.dev897117.app1027671.extra.AUTOPLAY", false);
						startService(intent);
					} else {
						audioCacheService.download(aItem.url);
					}
				}
			}
			break;

		case 13:
			// Cancelling needs the bound cache service; without it nothing happens.
			if ((playlist != null) && (audioCacheService != null)) {
				AudioItem aItem = playlist.getItem(index);
				if (aItem != null) {
					audioCacheService.cancelDownload(aItem.url);
				}
			}
			break;

		case 14:
		case 15:
			playTrack(index);

			getAnalyticsEvent();
			getString(R.string.Audio588521_activity_title);
			Analytics.logEvent("Audio", "Play", "Audio588521");
			break;

		case 16:
			// Pause and stop are sent only when this playlist is the service's and the index is
			// its current track, so a long-press on another row cannot stop unrelated playback.
			if ((audioService != null)
					&& (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(index)) {
				audioService.startPosition = 0;
				audioService.setAutoResume(false);

				Intent intent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
			break;

		case 17:
			if ((audioService != null)
					&& (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(index)) {
				audioService.startPosition = 0;
				audioService.setAutoResume(false);

				Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
			break;

		case 18:
			if ((audioService != null) && (playlist != null)) {
				boolean needRefresh = false;
				// Resets listening progress to 0. For the service's current track it also seeks
				// the player to 0. For other tracks only the cache record changes, and that needs
				// the cache service.
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {

					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(index), 0);
					}
					needRefresh = true;

				} else if (audioCacheService != null) {
					audioCacheService.setItemProgress(playlist.getUri(index), 0);
					needRefresh = true;
				}
				if (needRefresh) {

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;

		case 19:
			if (playlist != null) {
				AudioItem aItem = playlist.getItem(index);
				if (aItem != null) {
					// Deletes the cached file, through the bound cache service or, when unbound,
					// through a DELETE start intent.
					if (audioCacheService == null) {
						Intent intent = new Intent("com.mivorio.dev897117.app1027671.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev897117.app1027671.extra.FROM_URI", aItem.url);
						startService(intent);
					} else {

						// Delete item from cache
						audioCacheService.deleteCachedFile(aItem.url);
					}
				}
			}
			break;

		default:
			result = super.onContextItemSelected(item);
			break;
		}

		return result;
	}



	/*
	 * Button/Slider listeners
	 */
	@Override
	public void onClick(View v)
	{
		if (v == null) {
			return;
		}

		// Dispatches control button taps by view id. Play and pause go to the service as start
		// intents. Prev and next go to the service only when it is playing this playlist;
		// otherwise they move the local current index and redraw the list.
		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// The service is given this playlist before playing, and the track index defaults
				// to 0 when there is no playlist.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = (playlist != null)? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.mivorio.dev897117.app1027671.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYER_TYPE", 0);
				startService(intent);

				getAnalyticsEvent();
				getString(R.string.Audio588521_activity_title);
				Analytics.logEvent("Audio", "Play", "Audio588521");
			}

		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}

		} else if (id == R.id.stop) {
			if (audioService != null) {

				Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(intent);
			}

		} else if (id == R.id.prev) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(),
						null, this, audioService.getClass());
				startService(intent);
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
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(),
						null, this, audioService.getClass());
				startService(intent);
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
			// The indicator toggles between SEQUENTIAL and SHUFFLE and reports the new state in a
			// toast.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}

		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
			// step.
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				break;

			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				break;

			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
				break;

			}
		}
	}

	/**
	 * Applies the mode to the local playlist and to the service's playlist, updates the indicator,
	 * persists the mode under PLAYLIST_MODE, and shows an optional toast. A null or empty message
	 * shows nothing.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		// Set playlist's shuffle mode
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// Set service's shuffle mode
		Playlist p = (audioService != null)? audioService.getPlaylist() : null;
		if (p != null) {
			p.shuffleMode = shuffleMode;
			// The service's list is reshuffled only when its order differs from the freshly
			// shuffled local list, or when there is no local list. When it is the same object, the
			// local shuffle already applies.
			if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE)
					&& ((playlist != null)? !p.hasSameOrder(playlist) : true)) {

				p.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);

		// Save the new shuffle mode
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		// Show toast message
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Same pattern as setShuffleMode: service, playlist, indicator, then the REPEAT_MODE
	 * preference and an optional toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		// Set service's repeat mode
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		// Set playlist's repeat mode
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		// Save the new repeat mode
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		// Show toast message
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	private void showToast(String message)
	{
		if ((message != null) && (message.length() > 0)) {

			// One Toast is reused and only its text changes, so quick repeated taps replace the
			// message instead of queueing several.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private SharedPreferences getPrefs()
	{
		final String PREFS_NAME = "com.mivorio.dev897117.app1027671.AudioActivity";
		// The preferences file holding the shuffle and repeat modes, separate from the
		// per-activity preferences used for the list position.
		return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode readSavedShuffleMode()
	{
		SharedPreferences prefs = getPrefs();
		// valueOf throws IllegalArgumentException if the stored string is not a ShuffleMode
		// constant name.
		return (prefs != null)?
				Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	private Playlist.RepeatMode readSavedRepeatMode()
	{
		SharedPreferences prefs = getPrefs();
		return (prefs != null)?
				Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}


	/*
	 * Audio service management
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Updates the controls from service broadcasts. Everything is ignored unless the
			// service is playing this activity's playlist, so another screen's playback does not
			// change these controls.
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.mivorio.dev897117.app1027671.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("com.mivorio.dev897117.app1027671.extra.STATE");
				intent.getIntExtra("com.mivorio.dev897117.app1027671.extra.PLAYER_TYPE", 0);

				// valueOf needs the STATE extra to name a PlaybackState constant; a missing extra
				// makes it throw.
				switch (AudioService.PlaybackState.valueOf(stateStr)) {
				// Preparing shows the new title, switches to the pause button, stops blinking and
				// resets the time to 0:00. Playing rereads the full player state. Paused starts
				// the blink.
				case Preparing:
					if (audioService != null) {
						updateTrackTitle(audioService.getNowPlayingText());
					}

					updatePlayPauseButtons(true);
					resetTitleBlink();

					if (seekBar != null) {
						seekBar.setProgress(0);
					}

					String currentTime = "0:00";
					updateCurrentTime(currentTime);

					break;

				case Playing:
					updatePlayerUi();

					updatePlayPauseButtons(true);
					resetTitleBlink();

					break;

				case Paused:
					updatePlayPauseButtons(false);

					if (blinkTimer != null) {
						blinkTimer.start();
					}

					break;

				case Stopped:
					resetSeekBar();

					updatePlayPauseButtons(false);
					resetTitleBlink();

					// On stop, a real title is replaced with an empty string, while a null status
					// or the no_track text is left as is.
					if ((statusText == null) || statusText.equals(getString(R.string.no_track))) {
						;
					} else {
						updateTrackTitle("");
					}
					break;
				}

				// Update the view if available
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.mivorio.dev897117.app1027671.broadcast.POSITION_CHANGED".equals(action)) {

				if (seekBar != null) {
					int time = intent.getIntExtra("com.mivorio.dev897117.app1027671.extra.SEEK_POSITION", 0);
					seekBar.setProgress(time);

					String timeStr = TimeFormatter.format(time);
					updateCurrentTime(timeStr);
				}

			} else if ("com.mivorio.dev897117.app1027671.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String titleStr = intent.getStringExtra("com.mivorio.dev897117.app1027671.extra.NOW_PLAYING_TEXT");

				// An empty title becomes no_track. A non-empty one is blanked if the service is
				// stopped while the display shows something other than no_track, so a stopped
				// player does not show stale text.
				if ((titleStr == null) || (titleStr.length() == 0)) {
					titleStr = getString(R.string.no_track);
				} else {
					if (audioService != null) {
						if ((audioService.getState() == AudioService.PlaybackState.Stopped)
								&& (statusText != null)
								&& !statusText.equals(getString(R.string.no_track))) {
							titleStr = "";
						}
					}
				}
				updateTrackTitle(titleStr);

			} else if ("com.mivorio.dev897117.app1027671.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.mivorio.dev897117.app1027671.broadcast.ERROR".equals(action)) {
				String msg = intent.getStringExtra("com.mivorio.dev897117.app1027671.extra.ERROR_MESSAGE");
				if (msg != null) {
					updateTrackTitle(msg);

				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev897117.app1027671.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev897117.app1027671.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Applies the results of the playlist manager. Loaded and expanded playlists replace the
	 * current one, keeping the user's modes and syncing the service. A playlist that was not
	 * loaded is expanded instead, and an expansion error stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev897117.app1027671.Audio588521.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced: the service counts as using this screen
				// when it has no playlist or the same one.
				boolean playing = (audioService != null)
						&& ((audioService.getPlaylist() == null)
						|| audioService.getPlaylist().isSamePlaylist(playlist));

				// Modes are captured from the current state before the swap so the new list keeps
				// them.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Copy new playlist
				Playlist newPlaylist = Audio588521_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Synchronize detached playlist to service's
					syncServicePlaylist(playlist);

					// Update list before capturing new position
					refreshPlaylistView();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Save the new playlist
					savePlaylist();

					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updatePlayerUi();

					if (audioService != null) {
						if (isPlayingThisPlaylist()) {
							if (audioService.getState() == AudioService.PlaybackState.Paused) {
								if (blinkTimer != null) {
									blinkTimer.start();
								}
							}
						}
					}
				}

			} else if ("com.mivorio.dev897117.app1027671.Audio588521.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				// Expand playlist and save if expandable
				expandPlaylist();

			} else if ("com.mivorio.dev897117.app1027671.Audio588521.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				boolean playing = (audioService != null)
						&& ((audioService.getPlaylist() == null)
						|| audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Copy new playlist
				Playlist newPlaylist = Audio588521_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Synchronize detached playlist to service's
					syncServicePlaylist(playlist);

					// Update list before capturing new position
					refreshPlaylistView();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// The refresh animation stops whether or not a new playlist came back.
				stopRefreshAnimation();

			} else if ("com.mivorio.dev897117.app1027671.Audio588521.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.mivorio.dev897117.app1027671.Audio588521.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra must name a PlaylistStatus constant for valueOf; only
				// ERROR_EXPANDING needs handling, since it ends the refresh animation.
				String status = intent.getStringExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus pStatus = PlaylistStatus.valueOf(status);
					switch (pStatus) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					}
				}
			}
		}
	}

	/**
	 * Hands a new playlist to the service while carrying over what is playing. When the service
	 * holds a different object describing the same list, the new list takes the index of the
	 * service's current track and the service's playback state. A different list leaves the
	 * service untouched.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// This is a reference check: when the service already holds this very object there
				// is no index to transfer, and only the state is copied.
				if (servicePlaylist != playlist) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					// Keep previous track if possible
					int index = servicePlaylist.getCurrentIndex();
					if ((index == -1)
							|| !AudioItem.areSame(servicePlaylist.getItem(index),
									audioService.getCurrentItem())) {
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
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// Use previous playback state
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	private void savePlaylist()
	{
		// The manager reads the playlist from its static slot, so it is set before the SAVE
		// service is started.
		Intent intent = new Intent("com.mivorio.dev897117.app1027671.Audio588521.PlaylistManager.action.SAVE",
				null, this, Audio588521_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME", "Audio588521_playlist.json");
		Audio588521_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	private void loadPlaylist(long maxSaveAgeInMilliseconds)
	{
		// The manager loads Audio588521_playlist.json if it is younger than the age limit, then
		// broadcasts PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		Intent intent = new Intent("com.mivorio.dev897117.app1027671.Audio588521.PlaylistManager.action.LOAD",
				null, this, Audio588521_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME", "Audio588521_playlist.json");
		intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.MAX_AGE_MILLISECS", maxSaveAgeInMilliseconds);
		startService(intent);
	}

	private void expandPlaylist()
	{
		// Puts a base playlist with the current modes into the manager's static slot, passes the
		// four resource array ids and the file name, asks for a save afterwards, and starts the
		// refresh animation until PLAYLIST_EXPANDED or an error arrives.
		Intent intent = new Intent("com.mivorio.dev897117.app1027671.Audio588521.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio588521_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio588521/playlist_107";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();

		Audio588521_PlaylistManager.setLoadedPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILES_RES_ID", R.array.Audio588521_track_files);
		intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio588521_track_titles);
		intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio588521_track_descriptions);
		intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio588521_track_types);
		intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME", "Audio588521_playlist.json");
		intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshAnimation();
	}


	/*
	 * Playlist management
	 */
	private void refreshPlaylistView()
	{
		// Attaches the adapter the first time, or gives the existing adapter the current playlist,
		// then restores the saved scroll position and runs any pending auto play.
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio588521));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListScroll();

		// Start any pending auto play once the list is ready
		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}
				boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	private boolean isPlayingThisPlaylist()
	{
		// True only when both the service and a playlist exist and the service's playlist is the
		// same list as ours.
		return (audioService != null)
				&& (playlist != null)
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean isCachedFilePresent(String fileName)
	{
		// True when the cache service is bound, the name is non-empty, and the resolved path
		// exists on disk.
		return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Remembers the request, then checks storage permission. Without it, the permission is
	 * requested with the sound type as request code, after a rationale dialog when the system asks
	 * for one. With it, the save runs at once and the request is cleared.
	 */
	private void requestSaveAudio(int type, int itemIndex)
	{
		pendingRequestType = type;
		pendingRequestItem = itemIndex;

		// Request permission
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestType = -1;
							pendingRequestItem = -1;
							break;

						case DialogInterface.BUTTON_POSITIVE:
							// The request code is the pending type (1, 2 or 3), matched by
							// onRequestPermissionsResult.
							ActivityCompat.requestPermissions(Audio588521.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingRequestType);
							break;

						default:
							pendingRequestType = -1;
							pendingRequestItem = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestType = -1;
						pendingRequestItem = -1;
					}
				});

			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						type);
			}

		} else {

			switch (type) {
			case 1:
				saveAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				saveAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				saveAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
			}

			pendingRequestType = -1;
			pendingRequestItem = -1;
		}
	}

	/**
	 * Explains the need in a dialog; OK opens the system write-settings screen for this package
	 * with request code 50, handled in onActivityResult. Any other answer drops the pending
	 * request.
	 */
	private void requestSettingsPermission(final int type, final int itemIndex)
	{
		pendingRequestType = type;
		pendingRequestItem = itemIndex;

		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which) {
				case DialogInterface.BUTTON_NEGATIVE:
					pendingRequestType = -1;
					pendingRequestItem = -1;
					break;

				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev897117.app1027671"));
					startActivityForResult(intent, 50);
					break;

				default:
					pendingRequestType = -1;
					pendingRequestItem = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestType = -1;
				pendingRequestItem = -1;
			}
		});
	}

	private boolean isDifferentFromLastBad(String uriStr)
	{
		// A null URL counts as not different, so it is never fetched.
		return (uriStr != null) && !uriStr.equals(lastBadUrl);
	}

	@Override
	public void onRequestPermissionsResult(int request, String[] permissions, int[] grantResults)
	{
		// Request codes 1 to 3 are the sound types from requestSaveAudio. A grant performs the
		// remembered save, and the pending request is cleared after any result.
		switch (request) {
		case 1:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

				// Permission was granted, carry out pending request now
				saveAsSound(pendingRequestItem, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

				// Permission was granted, carry out pending request now
				saveAsSound(pendingRequestItem, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

				// Permission was granted, carry out pending request now
				saveAsSound(pendingRequestItem, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(request, permissions, grantResults);
			break;
		}

		pendingRequestType = -1;
		pendingRequestItem = -1;
	}

	/**
	 * Sets the current index, takes the item from the adapter, and when both the item and the
	 * service exist, hands the playlist to the service and starts its PLAY action at that index. A
	 * missing binding is re-requested with the same intent, otherwise the controls refresh.
	 */
	private void playTrack(int index)
	{
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null)? (AudioItem)adapter.getItem(index) : null;

		if ((item != null) && (audioService != null)) {

			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);

			// Start service to maybe start notification and start owning
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev897117.app1027671.extra.TRACK_INDEX", index);
			startService(intent);

			// The title view is dropped so updateTrackTitle finds it again.
			trackTitleView = null;

			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlayerUi();
			}
		}
	}

	/**
	 * Receives fetched track details. The fetch state is cleared at once, and the UI work is
	 * posted to the handler, which was created on the activity's main looper. There it closes the
	 * progress dialog, fills the track info fields and shows dialog 2.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		trackInfoTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run()
				{
					removeDialog(3);

					if (info != null) {
						// Only stream info other than the empty() instance extends the dialog: the
						// song title after a blank line, and an online or offline line followed by
						// listener counts and bitrate, one per line.
						if (info != ShoutcastInfo.empty()) {
							String lineSep = System.getProperty("line.separator");

							String titleStr = item.title;
							String infoTitleStr = info.getSongTitle();
							if (infoTitleStr.length() > 0) {
								titleStr += lineSep+lineSep+infoTitleStr;
							}
							trackInfoTitle = titleStr;

							String shoutcastStr = "";
							shoutcastStr +=
									getString((info.online != 0)?
											R.string.metadata_status_online : R.string.metadata_status_offline);
							shoutcastStr +=
									lineSep+getString(R.string.metadata_current_listeners,
											info.currentListeners, info.uniqueListeners);
							shoutcastStr +=
									lineSep+getString(R.string.metadata_peak_listeners,
											info.peakListeners);
							shoutcastStr +=
									lineSep+getString(R.string.metadata_max_listeners,
											info.maxListeners);
							shoutcastStr +=
									lineSep+getString(R.string.metadata_bitrate,
											info.bitrate);
							trackInfoShoutcast = shoutcastStr;

						} else {

							trackInfoTitle = item.title;
							trackInfoShoutcast = "";
						}
					} else {

						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year are cleared, so onPrepareDialog hides those sections;
					// the description comes from the item.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					isDifferentFromLastBad(item.url);
				}
			});
		}
	}


	/*
	 * UI updating
	 */
	private void updatePlayerUi()
	{
		// Refreshes the seek bar, times, title and buttons from the service when it plays this
		// playlist. Otherwise everything is reset to an idle no_track display. The seek bar is
		// looked up again each time because onStop clears it.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {

			if ((audioService != null)
					&& isPlayingThisPlaylist()) {

				seekBar.setEnabled(true);

				if (audioService.isPrepared()) {
					// The seek bar's range is the track duration, and a duration of -1 shows as
					// 0:00.
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when the view is not cached yet, nothing is
					// shown, or it shows no_track, so an error message in the title is not
					// overwritten.
					if ((trackTitleView == null) || (statusText == null)
							|| statusText.equals(getString(R.string.no_track))) {
						String titleStr = audioService.getNowPlayingText();
						updateTrackTitle(titleStr);
					}

					int seekPos = audioService.getCurrentPosition();
					if (seekPos != -1) {
						seekBar.setProgress(seekPos);
						String currentTime = TimeFormatter.format(seekPos);
						updateCurrentTime(currentTime);
					} else {
						seekBar.setProgress(0);
						String currentTime = "0:00";
						updateCurrentTime(currentTime);
					}

					int totalTimeMillis = audioService.getDuration();
					String totalTime = "0:00";
					if (totalTimeMillis != -1) {
						totalTime = TimeFormatter.format(totalTimeMillis);
					}
					updateTotalTime(totalTime);

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// User drags seek the service only while it plays this playlist; the time label
				// follows the drag regardless.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && (audioService != null)) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}

							String currentTime = TimeFormatter.format(progress);
							updateCurrentTime(currentTime);
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());

			} else {

				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);

				updateCurrentTime("0:00");
				updateTotalTime("0:00");

				updateTrackTitle(getString(R.string.no_track));
				resetTitleBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void resetSeekBar()
	{
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		updateCurrentTime("0:00");
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		// SEQUENTIAL shows the plain shuffle icon in the secondary color. SHUFFLE keeps the
		// current drawable and tints it with the accent color.
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			int color;
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = secondaryColor;
				break;

			case SHUFFLE:
				color = accentColor;
				break;

			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		// OFF shows the repeat icon in the secondary color. ONE_TRACK shows the repeat-one icon,
		// and ALL_TRACKS the repeat icon, both tinted with the accent color.
		ImageView imageButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			int color;
			switch (repeatMode) {
			case OFF:
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = secondaryColor;
				break;

			case ONE_TRACK:
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = accentColor;
				break;

			case ALL_TRACKS:
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = accentColor;
				break;

			default:
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// The pause button shows only when playing and the service is on this playlist; the play
		// button shows otherwise.
		boolean isThisPlaylist = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(isThisPlaylist? View.GONE : View.VISIBLE);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isThisPlaylist? View.VISIBLE : View.GONE);
		}
	}

	private void updateCurrentTime(String text)
	{
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	private void updateTotalTime(String text)
	{
		if (timeTotalView == null) {
			timeTotalView = (TextView)findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(text);
		}
	}

	private void resetTitleBlink()
	{
		// Needs the time view already cached; if it is not, the timer is left running.
		if ((blinkTimer != null) && (timeCurrentView != null)) {
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void updateTrackTitle(String title)
	{
		// statusText is updated even when the title view is missing, so it can be saved and
		// restored later.
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Formats a share line. A title gets artist, album and year in parentheses, comma separated
	 * and skipping empty parts; a remote item's URL is appended. Without a title, the URL alone is
	 * used. The result is wrapped in the listening_to string. Example: title "T", artist "A",
	 * album "B" gives "T (A, B)".
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String titleStr = "";

		if (item != null) {
			String itemTitle = item.title;
			if ((itemTitle != null) && (itemTitle.length() > 0)) {

					String itemArtist = item.artist;
					String itemAlbum = item.album;
					String itemYear = item.year;

					boolean hasArtist = (itemArtist != null) && (itemArtist.length() > 0);
					boolean hasAlbum = (itemAlbum != null) && (itemAlbum.length() > 0);
					boolean hasYear = (itemYear != null) && (itemYear.length() > 0);
					if (hasArtist || hasAlbum || hasYear) {

						itemTitle += " (";
						if (hasArtist) {
							itemTitle += itemArtist;

							if (hasAlbum) {
								itemTitle += ", "+itemAlbum;
							}

							if (hasYear) {
								itemTitle += ", "+itemYear;
							}
						} else {

							if (hasAlbum) {
								itemTitle += itemAlbum;

								if (hasYear) {
									itemTitle += ", "+itemYear;
								}
							} else {

								if (hasYear) {
									itemTitle += itemYear;
								}
							}
						}
						itemTitle += ")";
					}

					if (item.isRemote()) {
						if (itemTitle.length() > 0) {
							itemTitle += " ";
						}
						itemTitle += item.url;
					}
					titleStr = itemTitle;

			} else {

				String uriStr = item.url;
				if ((uriStr != null) && (uriStr.length() > 0)) {
					titleStr = item.url;
				}
			}
		}

		return getString(R.string.listening_to, titleStr);
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener)
	{
		// The same listener serves both buttons; callers tell them apart by the which argument.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private void startRefreshAnimation()
	{
		// Expands the refresh item's action view when it exists. Otherwise the request is
		// remembered for onCreateOptionsMenu.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation()
	{
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	private void applyThemeColors(int color)
	{
		// -1 takes the accent color from the toolbar theme's foreground when that theme attribute
		// is set; any other value is used directly.
		if (color == -1) {
			int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				accentColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
			}
		} else {
			accentColor = color;
		}

		// Secondary defaults to the accent color and is derived from the toolbar theme when one
		// exists. Indicators use it, and buttons and time labels use the accent color.
		secondaryColor = accentColor;

		int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

		if (toolbarThemeId != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId), accentColor);
		}

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private void saveAsSound(int position, int type)
	{
		// Saving a sound requires mounted external storage, a valid non-live item, and, for
		// ringtones, a phone radio. Each failure shows a toast naming the sound type. The copy
		// itself is done by SetRingtoneService.
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(type)), Toast.LENGTH_LONG)
					.show();
			return;
		}

		if (playlist != null) {

			AudioItem item = null;
			if (playlist.isValidIndex(position)) {
				item = playlist.getItem(position);
			}
			if (item != null) {

				if (item.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							getSoundTypeName(type)), Toast.LENGTH_LONG)
							.show();
					return;
				}

				if (!hasTelephony()) {
					if (type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
								.show();
						return;
					}
				}

				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.mivorio.dev897117.app1027671.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.mivorio.dev897117.app1027671.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.mivorio.dev897117.app1027671.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
						.show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
					.show();
		}
	}

	private String getSoundTypeName(int type)
	{
		int resId = 0;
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

		default:
			// Only the three RingtoneManager types are accepted; any other value throws.
			throw new IllegalArgumentException("Invalid type: "+type);
		}
		return getString(resId);
	}

	private boolean canWriteSettings()
	{
		boolean result = true;

		// Before Android 6.0 (API 23) there is no runtime write-settings permission, so the result
		// stays true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}

		return result;
	}

	private boolean hasTelephony()
	{
		boolean hasTelephony = true;

		// Treats the device as a phone unless the telephony manager reports PHONE_TYPE_NONE; a
		// missing manager counts as a phone.
		TelephonyManager tManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (tManager != null) {
			hasTelephony = (tManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}

		return hasTelephony;
	}
}
