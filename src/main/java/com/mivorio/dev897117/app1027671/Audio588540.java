/*
 * Shows a fixed audio playlist in a RecyclerView with play, pause, seek, previous, next, shuffle
 * and repeat controls, and drives playback by sending intents to a bound AudioService. The
 * playlist is either built straight from resource arrays or, when Playlist.isExpandable says so,
 * loaded, expanded and saved by Audio588540_PlaylistManager, which answers with local broadcasts
 * while the playlist object itself passes through that manager's shared static slot. onStart binds
 * AudioService and AudioCacheService and registers three receivers; onStop undoes all of that and
 * saves the playlist. Sound-setting actions pass through write-settings and storage permission
 * steps first.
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
import android.text.format.DateUtils;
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
 * The adapter receives this activity as all three of its callback arguments (see refreshList), so
 * row taps arrive in onItemClick and row context menus in onCreateItemContextMenu, while the
 * transport buttons use onClick.
 */
public class Audio588540 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackClickListener
{
	private static boolean isFirstLaunch = true;
	/**
	 * Static, so one gate is shared by every instance of this activity; shouldShowAds asks it with
	 * the key "none".
	 */
	private static MivorioActivity.AdGate adGate = new MivorioActivity.AdGate();
	/**
	 * Background colour last given to the music controls container by applyColors(int, int); it is
	 * stored only when a primary other than -1 arrives.
	 */
	private int controlsColor;
	/**
	 * Text last put in the track title view. It is compared with the no_track string to decide
	 * whether a new title may overwrite it, and it is saved under StatusText so a recreated
	 * activity shows the same title.
	 */
	private String statusText;
	/**
	 * Set in onServiceConnected and nulled only in onDestroy, so it can still hold a reference
	 * after onStop has unbound; nearly every use checks it for null first.
	 */
	private AudioService audioService;

	@Override
	protected final String getActivityTitle()
	{
		return getString(
		R.string.Audio588540_activity_title);
	}

	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public final void refreshAds()
	{
		super.refreshAds();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected final boolean shouldShowAds()
	{
		return adGate.isAllowed(this, "none");
	}

	@Override
	protected final String getActivityType()
	{
		return "Audio";
	}

	@Override
	public final String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Local broadcast manager through which all three receivers are registered in onStart and
	 * unregistered in onStop.
	 */
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Bound download cache, null until cacheConnection connects; while it is null the cache
	 * actions fall back to starting AudioCacheService with an intent instead.
	 */
	private AudioCacheService cacheService;
	/**
	 * Keeps bindService and unbindService paired for the cache: it takes bindService's return
	 * value in onStart and is cleared in onStop.
	 */
	private boolean cacheBound;
	/**
	 * Cache reconciliation task; onStop cancels it and drops the reference.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Content view of the track info dialog, inflated in onCreateDialog and read back by
	 * onPrepareDialog and onSaveInstanceState.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the track info dialog: captured in onSaveInstanceState, reapplied when
	 * the description section is shown, and reset to 0 for every fresh result.
	 */
	int trackInfoScrollY;
	/**
	 * Track info dialog contents, filled by setShoutcastTrackInfo and saved under the TrackInfo
	 * keys so a recreated activity can redraw the dialog; a null or empty field hides its section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched. It is set before DIALOG_GETTING_INFO is shown, saved
	 * as GettingTrackInfo, and cleared when the result arrives, the fetch is cancelled or the
	 * asset cannot be opened.
	 */
	AudioItem pendingItem;
	/**
	 * Running details fetch, kept so that cancelling the progress dialog or destroying the
	 * activity can cancel it.
	 */
	TrackInfoTask infoTask;
	/**
	 * Live-stream URL that isNewUrl rejects; a stream with this URL gets empty Shoutcast info at
	 * once instead of a fetch. Saved across recreation under LastBad7Html.
	 */
	volatile String lastBadUrl;

	/**
	 * True when the playlist comes through the manager service instead of being built directly; it
	 * decides loading in onCreate, reloading in onRestart and saving in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * When true and no autoPlayTrack is set, track 0 starts once both the playlist and the service
	 * are available; onCreate resets it to false.
	 */
	private boolean autoPlayPending;
	/**
	 * Set when the activity is retained across a configuration change and reset in onPause.
	 */
	private boolean retainedInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh action item whose expanded action view marks a running expansion; null before the
	 * menu exists or when the item was removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a request to show refresh progress that came before the menu existed;
	 * onCreateOptionsMenu applies it once the item is found.
	 */
	private boolean progressPending;
	/**
	 * Whether the options menu keeps the refresh item; onCreate sets it from playlistExpandable
	 * and it is saved across recreation.
	 */
	private boolean needsRefresh;

	/**
	 * True while the track info dialog is open; saved so that a recreated activity reloads the
	 * playlist with a maximum age of 0 and keeps the dialog contents.
	 */
	boolean showingTrackInfo;

	/**
	 * Playlist this screen lists. It can be replaced by the service's own instance when both
	 * describe the same playlist, after which the activity and the service share one object.
	 */
	private Playlist playlist;
	private AdHelper playbackLoader;

	/**
	 * Request types 1 to 3 double as permission request codes, so onRequestPermissionsResult can
	 * tell which sound to set from the code alone.
	 */
	private static final int REQUEST_RINGTONE_PERMISSIONS = 1;
	private static final int REQUEST_NOTIFICATION_SOUND_PERMISSIONS = 2;
	private static final int REQUEST_ALARM_SOUND_PERMISSIONS = 3;

	/**
	 * Request code for the system write-settings screen, matched in onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS_PERMISSIONS = 50;

	/**
	 * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_INFO = 3;

	/**
	 * Sound type and track position waiting on a permission step; -1 means nothing is waiting, and
	 * every outcome of a step resets both to -1.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Row number passed to TrackLabels.getLabel when share text would otherwise be empty; starts
	 * at -1.
	 */
	int lastClickedIndex = -1;

	/**
	 * Player type read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One reused Toast, created on first use, so successive messages update the same toast.
	 */
	private Toast toast = null;
	/**
	 * Tint for the controls; applyColors replaces this starting value with a theme or supplied
	 * colour, and accentColor falls back to it when no toolbar theme exists.
	 */
	private int primaryColor = -536870913;
	private int accentColor = -536870913;

	/**
	 * serviceBinding is set when bindService is called and serviceBound once the connection
	 * arrives; together they keep onStart from binding twice. onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * Feature switches for the row menu and the share action. All start enabled, and the row ones
	 * are checked both when building the menu and again when handling the choice.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Flips on every blinker tick, so successive ticks alternately show and hide the current time
	 * view.
	 */
	private boolean titleBlinkVisible = false;
	/**
	 * Created with the activity, so runnables posted to it run on the activity's looper thread
	 * even when the post comes from another thread.
	 */
	private final Handler handler = new Handler();
	private BlinkTimer blinker;
	private int lastRotation = -1;

	/**
	 * Track requested through the AutoPlayTrack intent extra, or -1. Whichever of refreshList and
	 * onServiceConnected first sees both the playlist and the service handles it and resets it to
	 * -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Builds the blinker whose tick alternates the current time view between visible and invisible
	 * while playback is paused; the tick rate belongs to BlinkTimer.
	 */
	public Audio588540()
	{
		super();
		blinker = new BlinkTimer(new Runnable()
		{
			@Override
			public void run()
			{
				if(currentTimeView != null)
				{
					currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
					titleBlinkVisible = !titleBlinkVisible;
				}
			}
		});
	}

	/**
	 * Updates the seek bar and time once, then reposts itself one second later only while the
	 * service reports playing, so the loop ends on its own after a pause or stop. A position of -1
	 * shows 0:00.
	 */
	private final Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if(audioService != null)
			{
				if(seekBar != null)
				{
					int pos = audioService.getCurrentPosition();

					if(pos != -1)
					{
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					}
					else
					{
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}

					if(audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * show true means playback is active: pause appears and play hides. The flag is forced false
	 * unless the service is on this screen's playlist, so playback started from another playlist
	 * still shows the play button here. Buttons are looked up if not cached yet.
	 */
	private void setPlayPauseVisibility(boolean show)
	{
		show = (show && isPlayingCurrentPlaylist());

		if(playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if(playButton != null)
		{
			if(show)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if(pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if(pauseButton != null)
		{
			if(show)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True when the URL is non-null and differs from lastBadUrl; a null lastBadUrl lets every
	 * non-null URL through.
	 */
	private boolean isNewUrl(String url)
	{
		return (url != null && !url.equals(lastBadUrl));
	}

	/**
	 * True only with a bound cache service, a non-empty file name and a file present at the path
	 * the service maps that name to.
	 */
	private boolean cachedFileExists(String fileName)
	{
		return (cacheService != null && fileName != null && fileName.length() > 0 &&
		new File(cacheService.getFilePath(fileName)).exists());
	}

	/**
	 * Uses isSamePlaylist rather than identity, so a reloaded copy of the same playlist still
	 * counts as current.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return (audioService != null && playlist != null &&
		playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * The same listener serves both buttons and tells them apart by its which argument; the cancel
	 * listener covers dismissal without a button.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
	DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Null or empty text shows nothing.
	 */
	private void showToast(String message)
	{
		if(message != null && message.length() > 0)
		{
			if(toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if(toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Storage step of setting a sound. The request is stored first; if write access is already
	 * held the sound is set at once, otherwise the system is asked, after an explanatory dialog
	 * when a rationale is suggested. The request type is the permission request code, and
	 * onRequestPermissionsResult finishes using the stored track index.
	 */
	private void requestWritePermission(int requestType, int trackIndex)
	{
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;

		if(android.support.v4.content.ContextCompat.checkSelfPermission(this,
		Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if(ActivityCompat.shouldShowRequestPermissionRationale(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
				new DialogInterface.OnClickListener()
				{
							@Override
							public void onClick(DialogInterface di, int which)
							{
								switch(which)
								{
									case Dialog.BUTTON_POSITIVE:
									{
										ActivityCompat.requestPermissions(Audio588540.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
										break;
									}

									case Dialog.BUTTON_NEGATIVE:
									default:
									{
										// cannot do task requested without this permission
										pendingRequestType = -1;
										pendingTrackIndex = -1;
										return;
									}
								}
							}
						},
				new DialogInterface.OnCancelListener()
				{
							@Override
							public void onCancel(DialogInterface di)
							{
								pendingRequestType = -1;
								pendingTrackIndex = -1;
							}
						});
				return;
			}
			else
			{
				ActivityCompat.requestPermissions(this,
				new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
			}
		}
		else
		{
			// Permission already held: no callback will come, so the action runs here and the
			// pending pair is cleared right after.
			switch(requestType)
			{
				case REQUEST_RINGTONE_PERMISSIONS:
				{
					setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case REQUEST_NOTIFICATION_SOUND_PERMISSIONS:
				{
					setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case REQUEST_ALARM_SOUND_PERMISSIONS:
				{
					setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}

				default:
					break;
			}

			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Settings step, used when canWriteSettings is false. After confirmation it opens the system
	 * write-settings screen for this app's package; onActivityResult then continues with the
	 * storage step if access was granted. Declining or cancelling clears the pending request.
	 */
	private void requestWriteSettingsPermission(int requestType, int trackIndex)
	{
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
		new DialogInterface.OnClickListener()
		{
					@Override
					public void onClick(DialogInterface di, int which)
					{
						switch(which)
						{
							case Dialog.BUTTON_POSITIVE:
							{
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev897117.app1027671"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSIONS);

								break;
							}

							case Dialog.BUTTON_NEGATIVE:
							default:
							{
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								return;
							}
						}
					}
				},
		new DialogInterface.OnCancelListener()
		{
					@Override
					public void onCancel(DialogInterface di)
					{
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The result code is ignored; the grant is rechecked with canWriteSettings. Example:
		// access enabled for a ringtone on row 5 leads to requestWritePermission(1, 5), while a
		// refusal clears the pending pair.
		if(requestCode == REQUEST_WRITE_SETTINGS_PERMISSIONS)
		{
			if(canWriteSettings())
			{
				if(pendingRequestType != -1 && pendingTrackIndex != -1)
				{
					requestWritePermission(pendingRequestType, pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Each code maps to its sound type and uses the track index stored before the request.
		// Only the first grant result is read because a single permission was requested.
		switch(requestCode)
		{
			case REQUEST_RINGTONE_PERMISSIONS:
			{
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}

			case REQUEST_NOTIFICATION_SOUND_PERMISSIONS:
			{
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}

			case REQUEST_ALARM_SOUND_PERMISSIONS:
			{
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}

				break;
			}

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		// Cleared for every code, including ones handed to super, so a stale index cannot be
		// reused by a later result.
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * The playlist does not travel in the intent; it is placed with setSharedPlaylist before the
	 * service starts, and only the JSON file name is sent as an extra.
	 */
	private void savePlaylist()
	{
		Intent saveIntent = new Intent("com.mivorio.dev897117.app1027671.Audio588540.PlaylistManager.action.SAVE",
		null, this, Audio588540_PlaylistManager.class);

		saveIntent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME",
		"Audio588540_playlist.json");

		Audio588540_PlaylistManager.setSharedPlaylist(playlist);

		startService(saveIntent);
	}

	/**
	 * maxAge is in milliseconds and is passed to the manager unchanged: onCreate sends 0 when
	 * restoring an open or pending info dialog and DateUtils.DAY_IN_MILLIS (86,400,000) otherwise,
	 * and onRestart sends a day.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent loadIntent = new Intent("com.mivorio.dev897117.app1027671.Audio588540.PlaylistManager.action.LOAD",
		null, this, Audio588540_PlaylistManager.class);

		loadIntent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME",
		"Audio588540_playlist.json");
		loadIntent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(loadIntent);
	}

	/**
	 * Builds an empty playlist carrying the path, the current shuffle and repeat modes and this
	 * class name, shares it with the manager, and sends the ids of the four track resource arrays
	 * for the service to fill it from. The result comes back as PLAYLIST_EXPANDED, and progress is
	 * shown until then.
	 */
	private void expandPlaylist()
	{
		final Intent expandIntent = new Intent("com.mivorio.dev897117.app1027671.Audio588540.PlaylistManager.action.EXPAND",
		null, getApplicationContext(), Audio588540_PlaylistManager.class);
		final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Audio588540/playlist_125";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();

		Audio588540_PlaylistManager.setSharedPlaylist(builder.build());

		expandIntent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILES_RES_ID",
		R.array.Audio588540_track_files);
		expandIntent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.TITLES_RES_ID",
		R.array.Audio588540_track_titles);
		expandIntent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		R.array.Audio588540_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		R.array.Audio588540_track_types);

		expandIntent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME",
		"Audio588540_playlist.json");
		expandIntent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);

		stopRefreshProgress();
	}

	/**
	 * Shows refresh progress by expanding the refresh item's action view. Without the menu item
	 * the request is kept in progressPending and onCreateOptionsMenu applies it later.
	 */
	private void stopRefreshProgress()
	{
		if(refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		}
		else
		{
			progressPending = true;
		}
	}

	/**
	 * Collapses the refresh action view and drops any deferred request, so a menu built later does
	 * not show progress.
	 */
	private void hideRefreshProgress()
	{
		if(refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		progressPending = false;
	}

	/**
	 * Creates the adapter on first use and otherwise swaps in the current playlist, then restores
	 * the saved scroll position. Auto-play only runs once both the playlist and the service exist;
	 * otherwise autoPlayTrack and autoPlayPending stay set for onServiceConnected.
	 */
	private void refreshList()
	{
		if(recyclerView == null)
		{
			return;
		}

		if(recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
			R.layout.audio_list_row_audio588540));
		}
		else
		{
			final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

			if(adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		restoreListScroll();

		if(playlist != null && audioService != null)
		{
			if(autoPlayTrack >= 0)
			{
				final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				// && binds tighter than ||, so this plays when the service is stopped, or when it
				// is paused on a different playlist. Example: autoPlayTrack 3 with the service
				// paused on this same playlist plays nothing, yet autoPlayTrack is still reset to
				// -1.
				if(audioService.isStopped() || audioService.isPaused() && !samePlaylist)
				{
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else
			{
				// Without a pending request the method returns here and leaves autoPlayPending
				// untouched.
				if(!autoPlayPending)
				{
					return;
				}

				final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if(audioService.isStopped() || audioService.isPaused() && !samePlaylist)
				{
					playTrack(0);
				}
			}

			autoPlayPending = false;
		}
	}

	/**
	 * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE; separate from the activity's
	 * own getPreferences file, which holds the list position and player state.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.mivorio.dev897117.app1027671.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Stores the first fully visible row (0 when none is fully visible) plus the playlist's player
	 * state and current index, synchronously through commit. Runs in onPause and before a manual
	 * refresh.
	 */
	private void saveListState()
	{
		if(layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();

			if(index == RecyclerView.NO_POSITION)
			{
				index = 0;
			}

			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if(prefs != null)
			{
				final SharedPreferences.Editor edit = prefs.edit();

				if(edit != null)
				{
					edit.putInt("listIndex", index);

					if(playlist != null)
					{
						edit.putString("playerState", playlist.playerState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}

					edit.commit();
				}
			}
		}
	}

	/**
	 * Scrolls to the saved row, or row 0 when nothing was saved.
	 */
	private void restoreListScroll()
	{
		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

		if(prefs != null)
		{
			final int index = prefs.getInt("listIndex", 0);

			if(layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name; with no
	 * stored value the default OFF is returned.
	 */
	private Playlist.RepeatMode getSavedRepeatMode()
	{
		final SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode repeatMode = null;

		if(prefs != null)
		{
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
						Playlist.RepeatMode.OFF.name()));
		}

		return repeatMode;
	}

	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		final SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode shuffleMode = null;

		if(prefs != null)
		{
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
						Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		return shuffleMode;
	}

	/**
	 * The saved preference wins; the playlist, service and OFF fallbacks run only when
	 * getSavedRepeatMode returns null, which happens only if getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();

		if(repeatMode == null)
		{
			if(playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if(audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Same order as getRepeatMode: saved preference, then playlist, then service, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

		if(shuffleMode == null)
		{
			if(playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if(audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Final step of setting a sound, reached only after both permission steps. It refuses when
	 * external storage is not mounted, there is no playlist, the row is invalid, the item is a
	 * live stream, or a ringtone is wanted on a device without phone; otherwise SetRingtoneService
	 * receives the item, the playlist folder and the sound type.
	 */
	private void setRingtoneOrSound(int trackIndex, int ringtoneType)
	{
		if(isExternalStorageMounted())
		{
			if(playlist != null)
			{
				AudioItem audioItem = null;

				if(playlist.isValidIndex(trackIndex))
				{
					audioItem = playlist.getItem(trackIndex);
				}

				if(audioItem != null)
				{
					if(audioItem.type.isLiveStream())
					{
						Toast.makeText(this,
						getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
						Toast.LENGTH_LONG).show();

						return;
					}

					if(!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
									.show();

						return;
					}

					Intent setRingtone = new Intent(this, SetRingtoneService.class);
					setRingtone.putExtra("com.mivorio.dev897117.app1027671.SetRingtoneService.AUDIO_ITEM", audioItem);
					setRingtone.putExtra("com.mivorio.dev897117.app1027671.SetRingtoneService.AUDIO_FOLDER",
					playlist.folder);
					setRingtone.putExtra("com.mivorio.dev897117.app1027671.SetRingtoneService.RINGTONE_TYPE",
					ringtoneType);

					startService(setRingtone);
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
								.show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
						getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Every entry uses the row position as its item id and a group number as its action: 6 track
	 * info, 1 ringtone (only where hasPhone is true), 2 notification, 3 alarm, 4 share.
	 * onContextItemSelected decodes them the same way. The info entry is added only when the item
	 * exists.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if(playlist != null && playlist.isValidIndex(position))
		{
			final AudioItem item = playlist.getItem(position);

			if(item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0,
				R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if(ringtoneEnabled && hasPhone())
			{
				menu.add(1, position, 0,
				R.string.audio_context_menu_ringtone);
			}

			if(notificationEnabled)
			{
				menu.add(2, position, 0,
				R.string.audio_context_menu_notification_sound);
			}

			if(alarmEnabled)
			{
				menu.add(3, position, 0,
				R.string.audio_context_menu_alarm_sound);
			}

			if(shareEnabled)
			{
				menu.add(4, position, 0,
				R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * A missing TelephonyManager counts as a phone, so only a reported PHONE_TYPE_NONE hides and
	 * refuses ringtone setting.
	 */
	private boolean hasPhone()
	{
		final TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Maps the three RingtoneManager types to their display names for messages; any other value
	 * throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType)
	{
		int typeId = 0;

		switch(soundType)
		{
			case RingtoneManager.TYPE_ALARM:
			{
				typeId = R.string.alarm_sound;
				break;
			}

			case RingtoneManager.TYPE_NOTIFICATION:
			{
				typeId = R.string.notification_sound;
				break;
			}

			case RingtoneManager.TYPE_RINGTONE:
			{
				typeId = R.string.ringtone;
				break;
			}

			default:
			{
				// incorrect type
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
			}
		}

		return getString(typeId);
	}

	/**
	 * Before API 23 there is no separate settings permission, so the check always passes there.
	 */
	private boolean canWriteSettings()
	{
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
		Settings.System.canWrite(this) : true);
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Syncs the seek bar, times, title and play/pause buttons with the service. The seek bar is
	 * looked up again on every call because onStop drops it. When the service is on another
	 * playlist or absent, the controls reset to 0:00 and the no_track title and the list is
	 * redrawn.
	 */
	private void updateControls()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if(seekBar != null)
		{
			if(audioService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);

				if(audioService.isPrepared())
				{
					int pos = -1;

					final int max = audioService.getDuration();
					seekBar.setMax(max);

					// The service's now-playing text replaces the title only when nothing
					// meaningful is shown yet, so an error message or an explicitly blanked title
					// survives a refresh.
					if(titleView == null || statusText == null ||
					statusText.equals(getString(R.string.no_track)))
					{
						final String title = audioService.getNowPlayingText();
						setTrackTitle(title);
					}

					pos = audioService.getCurrentPosition();

					if(pos != -1)
					{
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					pos = audioService.getDuration();

					if(pos != -1)
					{
						setTotalTime(TimeFormatter.format(pos));
					}
					else
					{
						setTotalTime("0:00");
					}

					// Starts the once-a-second progress loop; progressUpdater keeps itself going
					// only while playing.
					if(audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// A new listener is set on every call. Only user drags seek, and only while the
				// service plays this playlist; the time text follows the drag in any case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
							@Override
							public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
							{
								if(fromUser)
								{
									if(audioService != null)
									{
										if(isPlayingCurrentPlaylist())
										{
											audioService.seekTo(progress);
										}

										setCurrentTimeText(TimeFormatter.format(progress));
									}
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

				setPlayPauseVisibility(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				setPlayPauseVisibility(false);
				setCurrentTimeText("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetTitleBlink();

				// The layout must contain the list view: this and several other methods call
				// recyclerView.getAdapter() without a null check.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Stops blinking and leaves the current time visible, whatever phase the blinker was in.
	 */
	private void resetTitleBlink()
	{
		if(blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void setTotalTime(String time)
	{
		if(totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if(totalTimeView != null)
		{
			totalTimeView.setText(time);
		}
	}

	private void setCurrentTimeText(String time)
	{
		if(currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if(currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}

	/**
	 * Updates statusText even when the title view cannot be found, so later checks see the
	 * intended text.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;

		if(titleView == null)
		{
			titleView = (TextView)findViewById(R.id.track_title);
		}

		if(titleView != null)
		{
			titleView.setText(title);
		}
	}

	/**
	 * Applies the mode to both the screen's playlist and the service's playlist, persists it under
	 * PLAYLIST_MODE and optionally shows a message. Turning shuffle on reshuffles immediately.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if(playlist != null)
		{
			playlist.shuffleMode = mode;

			if(mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist audioPlaylist = null;

		if(audioService != null)
		{
			audioPlaylist = audioService.getPlaylist();
		}

		if(audioPlaylist != null)
		{
			audioPlaylist.shuffleMode = mode;

			// When the service holds the very same object as playlist, it was shuffled above
			// already, so it is not shuffled a second time.
			if(mode == Playlist.ShuffleMode.SHUFFLE &&
			(playlist != null ? audioPlaylist != playlist : true))
			{
				audioPlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		final SharedPreferences prefs = getPrefs();

		if(prefs != null)
		{
			final SharedPreferences.Editor edit = prefs.edit();

			if(edit != null)
			{
				edit.putString("PLAYLIST_MODE", mode.name());
				edit.commit();
			}
		}

		if(message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Applies the mode to the service and the playlist, redraws the indicator and persists it
	 * under REPEAT_MODE; the message is optional.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if(audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if(playlist != null)
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		final SharedPreferences prefs = getPrefs();

		if(prefs != null)
		{
			final SharedPreferences.Editor edit = prefs.edit();

			if(edit != null)
			{
				edit.putString("REPEAT_MODE", mode.name());
				edit.commit();
			}
		}

		if(message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * SEQUENTIAL shows the shuffle icon in the accent tint; SHUFFLE keeps whatever icon is set and
	 * uses the primary tint, so the colour alone shows the state.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		final ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);

		if(indicator != null)
		{
			int color;

			switch(mode)
			{
				case SEQUENTIAL:
				{
					indicator.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_shuffle_black_24dp));
					color = accentColor;
					break;
				}

				case SHUFFLE:
				{
					color = primaryColor;
					break;
				}

				default:
				{
					indicator.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}

			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * OFF uses the plain icon in the accent tint, ONE_TRACK the repeat-one icon and ALL_TRACKS the
	 * plain icon in the primary tint. For ALL_TRACKS the theme colour filter is replaced by the
	 * primary tint at the end of the method.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		final ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);

		if(indicator != null)
		{
			int color;

			switch(mode)
			{
				case OFF:
				{
					indicator.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_repeat_black_24dp));
					color = accentColor;
					break;
				}

				case ONE_TRACK:
				{
					indicator.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
					break;
				}

				case ALL_TRACKS:
				{
					indicator.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = primaryColor;
					break;
				}

				default:
				{
					indicator.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}

			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	public void onClick(View v)
	{
		if(v != null)
		{
			final int id = v.getId();

			if(id == R.id.play)
			{
				if(audioService != null)
				{
					// The service gets this playlist and is asked to play its current index, so
					// play starts at whichever row prev, next or a tap selected; row 0 when there
					// is no playlist.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					final Intent playIntent = new Intent(audioService.getPlayAction(), null,
								this, audioService.getClass());
					playIntent.putExtra("com.mivorio.dev897117.app1027671.extra.TRACK_INDEX",
					playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYER_TYPE", 0);

					startService(playIntent);

					getEventName();
					getString(R.string.Audio588540_activity_title);
					Analytics.logEvent("Audio", "Play", "Audio588540");
				}
			}
			else if(id == R.id.pause)
			{
				if(audioService != null)
				{
					final Intent pauseIntent = new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass());

					startService(pauseIntent);
				}
			}
			else if(id == R.id.stop)
			{
				if(audioService != null)
				{
					final Intent stopIntent = new Intent(audioService.getStopAction(),
								null, this, audioService.getClass());

					startService(stopIntent);
				}
			}
			else if(id == R.id.prev)
			{
				// When the service is on this playlist it changes track itself; otherwise only the
				// list's selection moves and the rows are redrawn, without starting playback.
				if(isPlayingCurrentPlaylist())
				{
					final Intent prevIntent = new Intent(audioService.getPreviousAction(),
								null, this, audioService.getClass());

					startService(prevIntent);
				}
				else
				{
					if(playlist != null)
					{
						playlist.previous();
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if(adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if(id == R.id.next)
			{
				if(isPlayingCurrentPlaylist())
				{
					final Intent nextIntent = new Intent(audioService.getNextAction(),
								null, this, audioService.getClass());

					startService(nextIntent);
				}
				else
				{
					if(playlist != null)
					{
						playlist.next(Playlist.AdvanceReason.MANUAL);
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if(adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if(id == R.id.indicator_shuffle)
			{
				// Any mode other than SEQUENTIAL counts as on, so a tap always toggles between
				// SEQUENTIAL and SHUFFLE.
				if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
					getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
					getString(R.string.audio_shuffle_is_off));
				}
			}
			else if(id == R.id.indicator_repeat)
			{
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a message for
				// each.
				final Playlist.RepeatMode repeat = getRepeatMode();

				switch(repeat)
				{
					case OFF:
					{
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
						break;
					}

					case ONE_TRACK:
					{
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
						break;
					}

					case ALL_TRACKS:
					{
						setRepeatMode(Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
						break;
					}
				}
			}
		}
	}

	/**
	 * The item id is the row position and the group picks the action. Groups 1 to 3 set sounds
	 * through the permission chain, 4 shares, 11 downloads then plays, 12 downloads, 13 cancels a
	 * download, 14 and 15 play, 16 pauses, 17 stops, 18 resets progress, 19 deletes the cached
	 * file, and 6 shows track info. Unknown groups go to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		final int id = item.getItemId();

		// -1 is no row, so such items go straight to super.
		if(id != -1)
		{
			final int groupId = item.getGroupId();

			if(groupId != 6)
			{
				switch(groupId)
				{
					case 1:
					{
						if(ringtoneEnabled)
						{
							// The settings step comes first where it is needed; its result later
							// starts the storage step with the same type and row.
							if(canWriteSettings())
							{
								requestWritePermission(REQUEST_RINGTONE_PERMISSIONS, id);
							}
							else
							{
								requestWriteSettingsPermission(REQUEST_RINGTONE_PERMISSIONS, id);
							}
						}
						break;
					}

					case 2:
					{
						if(notificationEnabled)
						{
							if(canWriteSettings())
							{
								requestWritePermission(REQUEST_NOTIFICATION_SOUND_PERMISSIONS, id);
							}
							else
							{
								requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND_PERMISSIONS, id);
							}
						}
						break;
					}

					case 3:
					{
						if(alarmEnabled)
						{
							if(canWriteSettings())
							{
								requestWritePermission(REQUEST_ALARM_SOUND_PERMISSIONS, id);
							}
							else
							{
								requestWriteSettingsPermission(REQUEST_ALARM_SOUND_PERMISSIONS, id);
							}
						}
						break;
					}

					case 4:
					{
						if(shareEnabled)
						{
							Intent shareIntent = null;

							if(playlist != null)
							{
								final AudioItem item1 = playlist.getItem(id);

								if(item1 != null)
								{
									String trackInfo = describeTrack(item1);

									// An empty description falls back to the label for
									// lastClickedIndex.
									if(trackInfo.length() == 0)
									{
										trackInfo = getString(R.string.listening_to, TrackLabels.getLabel(this,
										lastClickedIndex));
									}

									shareIntent = new Intent(Intent.ACTION_SEND);
									shareIntent.setType("text/plain");
									shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
								}
								else
								{
									Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
								}
							}
							else
							{
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}

							if(shareIntent != null)
							{
								startActivity(shareIntent);
							}
						}

						break;
					}

					// Download-then-play for a downloadable, non-live item. A play PendingIntent
					// naming the row, playlist id, manager preferences prefix, title and a
					// PendingIntent that reloads the saved playlist file is handed to the cache,
					// which can fire it once the file is ready.
					case 11:
					{
						if(playlist != null)
						{
							final AudioItem item1 = playlist.getItem(id);

							if(item1 != null && item1.isDownloadable() && !item1.type.isLiveStream())
							{
								// Separate request codes keep the play and load PendingIntents
								// from being matched as one PendingIntent by the system.
								final int requestCode = RequestCodes.next();
								final Playlist audioPlaylist = playlist;
								final String title = item1.title;

								final Intent playIntent = new Intent("com.mivorio.dev897117.app1027671.audio.action.PLAY",
								null, this, AudioService.class);
								playIntent.putExtra("com.mivorio.dev897117.app1027671.extra.TRACK_INDEX", id);
								playIntent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYER_TYPE", 0);

								if(audioPlaylist != null)
								{
									playIntent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYLIST_ID",
									audioPlaylist.id);
								}

								playIntent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYLIST_MANAGER_PREFIX",
								Audio588540_PlaylistManager.getPreferencesName());

								if(title != null && !title.isEmpty())
								{
									playIntent.putExtra("com.mivorio.dev897117.app1027671.extra.TITLE", title);
								}

								final Intent loadIntent = Audio588540_PlaylistManager.loadIntent(this,
								"Audio588540_playlist.json");
								playIntent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

								final PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode,
								playIntent, 0);

								if(playPendingIntent != null)
								{
									// A bound cache takes the request directly; otherwise the same
									// request goes to AudioCacheService as a DOWNLOAD intent with
									// AUTOPLAY set.
									if(cacheService != null)
									{
										cacheService.downloadFile(item1.url, false, true, playPendingIntent);
									}
									else
									{
										final Intent dlIntent = new Intent("com.mivorio.dev897117.app1027671.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);

										dlIntent.putExtra("com.mivorio.dev897117.app1027671.extra.FROM_URI", item1.url);
										dlIntent.putExtra("com.mivorio.dev897117.app1027671.extra.AUTOPLAY", true);
										dlIntent.putExtra("com.mivorio.dev897117.app1027671.extra.AUTOPLAY_INTENT",
										playPendingIntent);

										startService(dlIntent);
									}

									getEventName();
									getString(R.string.Audio588540_activity_title);
									Analytics.logEvent("Audio", "Play", "Audio588540");
								}
								else
								{
									Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
								}
							}
						}

						break;
					}

					// Same download as group 11 but without playing afterwards; live streams and
					// items that are not downloadable are ignored.
					case 12:
					{
						if(playlist != null)
						{
							final AudioItem item1 = playlist.getItem(id);

							if(item1 != null && item1.isDownloadable() && !item1.type.isLiveStream())
							{
								if(cacheService != null)
								{
									cacheService.download(item1.url);
								}
								else
								{
									final Intent dlIntent = new Intent("com.mivorio.dev897117.app1027671.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);

									dlIntent.putExtra("com.mivorio.dev897117.app1027671.extra.FROM_URI", item1.url);
									dlIntent.putExtra("com.mivorio.dev897117.app1027671.extra.AUTOPLAY", false);

									startService(dlIntent);
								}
							}
						}

						break;
					}

					case 13:
					{
						// Cancelling needs the bound cache service; without it the choice does
						// nothing.
						if(playlist != null && cacheService != null)
						{
							final AudioItem item1 = playlist.getItem(id);

							if(item1 != null)
							{
								cacheService.cancelDownload(item1.url);
							}
						}

						break;
					}

					case 14:
					case 15:
					{
						// Plays the row through playTrack, which also binds the service if it is
						// not bound yet.
						playTrack(id);

						getEventName();
						getString(R.string.Audio588540_activity_title);
						Analytics.logEvent("Audio", "Play", "Audio588540");
						break;
					}

					case 16:
					{
						// Acts only when the row is the service's current track on this playlist,
						// so pausing another row cannot pause unrelated playback.
						if(audioService != null && playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
						{
							audioService.startPosition = 0;
							audioService.setAutoResume(false);

							Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
										this, audioService.getClass());

							startService(pauseIntent);
						}

						break;
					}

					case 17:
					{
						// Same guard as pause: the row must be the track the service is playing
						// from this playlist.
						if(audioService != null && playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
						{
							audioService.startPosition = 0;
							audioService.setAutoResume(false);

							Intent stopIntent = new Intent(audioService.getStopAction(), null,
										this, audioService.getClass());

							startService(stopIntent);
						}

						break;
					}

					case 18:
					{
						// On the current track the service seeks to 0 and the cached progress is
						// zeroed; on any other row only the cached progress is zeroed, which needs
						// the bound cache. The list is redrawn only when something was reset.
						if(audioService != null && playlist != null)
						{
							boolean resetProgress = false;

							if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
							{
								audioService.startPosition = 0;
								audioService.setAutoResume(false);
								audioService.seekTo(0);

								if(cacheService != null)
								{
									cacheService.setItemProgress(playlist.getUri(id), 0);
								}

								resetProgress = true;
							}
							else if(cacheService != null)
							{
								cacheService.setItemProgress(playlist.getUri(id), 0);
								resetProgress = true;
							}

							if(resetProgress)
							{
								final RecyclerView.Adapter adapter = recyclerView.getAdapter();

								if(adapter != null)
								{
									adapter.notifyDataSetChanged();
								}
							}
						}

						break;
					}

					case 19:
					{
						if(playlist != null)
						{
							final AudioItem item1 = playlist.getItem(id);

							if(item1 != null)
							{
								// A bound cache deletes the file directly; otherwise a DELETE
								// intent goes to AudioCacheService.
								if(cacheService != null)
								{
									cacheService.deleteFile(item1.url);
								}
								else
								{
									final Intent deleteIntent = new Intent("com.mivorio.dev897117.app1027671.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);

									deleteIntent.putExtra("com.mivorio.dev897117.app1027671.extra.FROM_URI", item1.url);

									startService(deleteIntent);
								}
							}
						}

						break;
					}

					default:
					{
						return super.onContextItemSelected(item);
					}
				}
			}
			else if(playlist != null)
			{
				// Group 6: the item is kept in pendingItem and the progress dialog is shown;
				// onPrepareDialog starts the fetch from it.
				final AudioItem item1 = playlist.getItem(id);

				if(item1 != null)
				{
					pendingItem = item1;
					showDialog(DIALOG_GETTING_INFO);
				}
			}

			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Builds the screen in order: the controls stub is inflated before any control lookup,
	 * listeners are attached, the list is set up, saved state is restored, and only then is the
	 * playlist loaded or built, because refreshList needs recyclerView and layoutManager. Service
	 * binding waits for onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audio588540_activity_title);

		final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

		if(stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);

			// -1 is View.NO_ID, so the inflated controls keep the id set in their own layout
			// rather than taking a new one.
			stub.setInflatedId(-1);
			final View stubInflated = stub.inflate();

			if(stubInflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if(playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if(playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if(pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if(pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);

		if(prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);

		if(nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);

		if(shuffleIndicator != null)
		{
			shuffleIndicator.setOnClickListener(this);
		}

		ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);

		if(repeatIndicator != null)
		{
			repeatIndicator.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean haveSavedState = false;

		// Restores dialog and title state; a saved pendingItem means an info fetch was interrupted
		// and marks the state for a fresh playlist load.
		if(savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadUrl = savedInstanceState.getString("LastBad7Html");

			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

			if(pendingItem != null)
			{
				haveSavedState = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			if(statusText != null)
			{
				setTrackTitle(statusText);
			}

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		final Intent callingIntent = getIntent();

		if(callingIntent != null)
		{
			// -1 when the extra is missing, meaning no track should start by itself.
			autoPlayTrack = callingIntent.getIntExtra("AutoPlayTrack", -1);

			callingIntent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// Only when the manager is idle does this screen start its own load or build; otherwise
		// the manager's running work will report through PlaylistManagerReceiver.
		if(!Audio588540_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio588540_track_types,
			R.array.Audio588540_track_files);

			if(playlistExpandable)
			{
				needsRefresh = true;
				// Example: after recreation with the info dialog open this loads with maxAge 0, a
				// cold start with 86,400,000.
				loadPlaylist((showingTrackInfo || haveSavedState ? 0 : DateUtils
				.DAY_IN_MILLIS));
			}
			else
			{
				// Non-expandable case: the playlist is built synchronously from the four resource
				// arrays with the saved modes and shown at once.
				final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Audio588540/playlist_125";
				final Playlist.PlaylistExpander trackBuilder = builder.fromResources(this, R.array.Audio588540_track_files,
				R.array.Audio588540_track_titles,
				R.array.Audio588540_track_descriptions,
				R.array.Audio588540_track_types);
				trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.ownerClassName = getClass().getName();
				playlist = trackBuilder.build();

				refreshList();
			}
		}
		else
		{
			// On a cold start the expandable flag is worked out here, because no saved value
			// exists; after recreation the restored value is kept. An expansion in progress shows
			// the refresh progress.
			if(savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio588540_track_types,
				R.array.Audio588540_track_files);
				needsRefresh = playlistExpandable;
			}

			if(Audio588540_PlaylistManager.isExpanding(this))
			{
				stopRefreshProgress();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE))
		.getDefaultDisplay();

		if(display != null)
		{
			lastRotation = display.getRotation();
		}

		// Derives the control colours from the toolbar theme.
		applyColors(-1);
	}

	/**
	 * -1 means take the foreground colour of the toolbar theme. With a toolbar theme, accent is
	 * that theme's secondary colour for the primary; without one the primary keeps its previous
	 * value and the accent equals it. Then every control is tinted: buttons, title and times in
	 * primary, shuffle and repeat in accent.
	 */
	private void applyColors(int color)
	{
		if(color == -1)
		{
			int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

			if(theme != 0)
			{
				color = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, theme));
				primaryColor = color;
			}
		}
		else
		{
			primaryColor = color;
		}

		accentColor = primaryColor;

		int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

		if(theme != 0)
		{
			accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), primaryColor);
		}

		final ImageView play = (ImageView)findViewById(R.id.play);

		if(play != null)
		{
			play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView pause = (ImageView)findViewById(R.id.pause);

		if(pause != null)
		{
			pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView track = (TextView)findViewById(R.id.track_title);

		if(track != null)
		{
			track.setTextColor(primaryColor);
		}

		final TextView time = (TextView)findViewById(R.id.time_current);

		if(time != null)
		{
			time.setTextColor(primaryColor);
		}

		final ImageView prev = (ImageView)findViewById(R.id.prev);

		if(prev != null)
		{
			prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView next = (ImageView)findViewById(R.id.next);

		if(next != null)
		{
			next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);

		if(shuffle != null)
		{
			shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);

		if(repeat != null)
		{
			repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView total = (TextView)findViewById(R.id.time_total);

		if(total != null)
		{
			total.setTextColor(primaryColor);
		}
	}

	/**
	 * A primary other than -1 becomes the controls' background, and the accent is passed on as the
	 * colour the controls are tinted with; an accent of -1 falls back to the toolbar theme.
	 */
	@Override
	protected final void applyColors(int primary, int accent)
	{
		if(primary != -1)
		{
			controlsColor = primary;

			final LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);

			if(controls != null)
			{
				controls.setBackgroundColor(controlsColor);
			}
		}

		applyColors(accent);
	}

	/**
	 * Creates the two managed dialogs. The info dialog keeps its content view in trackInfoView for
	 * onPrepareDialog; both ways of closing it clear showingTrackInfo so the state is not restored
	 * later.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog retVal = null;

		switch(id)
		{
			case DIALOG_TRACK_INFO:
			{
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder =
				new android.support.v7.app.AlertDialog.Builder(this)
				.setCancelable(true)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						});

				retVal = builder.create();
				break;
			}

			case DIALOG_GETTING_INFO:
			{
				retVal = new ProgressDialog(this);
				((ProgressDialog)retVal).setMessage(getString(R.string.getting_track_info));
				((ProgressDialog)retVal).setIndeterminate(true);

				// Cancelling the progress dialog cancels the fetch, drops the pending item and
				// removes the dialog so the next request builds a fresh one. Nothing happens if no
				// task is running.
				retVal.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								if(infoTask != null)
								{
									infoTask.cancel(true);
									infoTask = null;
									pendingItem = null;
									removeDialog(DIALOG_GETTING_INFO);
								}
							}
						});

				break;
			}

			default:
			{
				retVal = super.onCreateDialog(id);
				break;
			}
		}

		return retVal;
	}

	/**
	 * With real Shoutcast info the title becomes the item title, a blank line and the current
	 * song, and the Shoutcast text lists online status, current and unique listeners, peak,
	 * maximum and bitrate on separate lines. Otherwise only the item title and no Shoutcast text
	 * are used; artist, album and year are always cleared.
	 */
	private void setShoutcastTrackInfo(AudioItem item, ShoutcastInfo info)
	{
		String shoutcastText;

		if(info != null && info != ShoutcastInfo.empty())
		{
			final String separator = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0 ?
			item.title + separator + separator + info.getSongTitle() : item.title;
			shoutcastText = new StringBuilder()
			.append(getString(info.online != 0 ? R.string.metadata_status_online
			: R.string.metadata_status_offline)).append(separator)
			.append(getString(R.string.metadata_current_listeners,
			Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
			.append(getString(R.string.metadata_peak_listeners,
			Integer.valueOf(info.peakListeners))).append(separator)
			.append(getString(R.string.metadata_max_listeners,
			Integer.valueOf(info.maxListeners))).append(separator)
			.append(getString(R.string.metadata_bitrate,
			Integer.valueOf(info.bitrate))).toString();
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcastText = "";
		}

		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the fetch state at once, then posts the dialog work to the handler so it runs on the
	 * activity's thread whichever thread delivered the result.
	 */
	void onTrackInfoReady(final AudioItem item, final ShoutcastInfo info)
	{
		infoTask = null;
		pendingItem = null;

		if(handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_INFO);
					setShoutcastTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewUrl(item.url);
				}
			});
		}
	}

	/**
	 * Runs before each showing. For the info dialog it fills each section from the stored fields
	 * and hides empty ones; for the progress dialog it starts the fetch that suits the pending
	 * item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if(id == DIALOG_TRACK_INFO)
		{
			if(showingTrackInfo && trackInfoView != null)
			{
				//--------------------------------------------------
				// Title
				TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);

				if(titleView != null)
				{
					String title = "";

					if(trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						title = trackInfoTitle;
					}
					else
					{
						title = getString(R.string.track_has_no_title);
					}

					titleView.setText(title);
				}

				//--------------------------------------------------
				// Artist
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);

				if(trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if(artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}

					if(artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}

					if(artistView != null)
					{
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}

					if(artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}

					if(artistView != null)
					{
						artistView.setVisibility(View.GONE);
					}
				}

				//--------------------------------------------------
				// Album
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);

				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if(albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}

					if(albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}

					if(albumView != null)
					{
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}

					if(albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}

					if(albumView != null)
					{
						albumView.setVisibility(View.GONE);
					}
				}

				//--------------------------------------------------
				// Release date
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);

				if(trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if(yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}

					if(yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}

					if(yearView != null)
					{
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}

					if(yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}

					if(yearView != null)
					{
						yearView.setVisibility(View.GONE);
					}
				}

				//--------------------------------------------------
				// Shoutcast info
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView)trackInfoView.findViewById(
				R.id.shoutcast_text);

				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if(shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}

					if(shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}

					if(shoutcastView != null)
					{
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}

					if(shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}

					if(shoutcastView != null)
					{
						shoutcastView.setVisibility(View.GONE);
					}
				}

				//--------------------------------------------------
				// Description
				View descHeading = trackInfoView.findViewById(R.id.description_heading);
				View descLine = trackInfoView.findViewById(R.id.description_line);
				TextView descView = (TextView)trackInfoView.findViewById(
				R.id.description_text);

				if(trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if(descHeading != null)
					{
						descHeading.setVisibility(View.VISIBLE);
					}

					if(descLine != null)
					{
						descLine.setVisibility(View.VISIBLE);
					}

					if(descView != null)
					{
						descView.setText(trackInfoDescription);
						descView.setVisibility(View.VISIBLE);
					}
					else
					{
						return;
					}

					// Scrolling is posted so it happens after the dialog is laid out; otherwise
					// the offset could exceed the not-yet-measured content.
					final ScrollView scrollView = (ScrollView)trackInfoView
					.findViewById(R.id.scrollview);

					if(scrollView != null)
					{
						scrollView.post(new Runnable()
						{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
					}
				}
				else
				{
					if(descHeading != null)
					{
						descHeading.setVisibility(View.GONE);
					}

					if(descLine != null)
					{
						descLine.setVisibility(View.GONE);
					}

					if(descView != null)
					{
						descView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if(id == DIALOG_GETTING_INFO)
		{
			// Live streams are fetched with HtmlFetchTask, assets with AssetInfoTask from an
			// opened file descriptor, anything else with MetadataFetchTask. Without a pending item
			// an error task is posted instead.
			final AudioItem item = pendingItem;

			if(item != null)
			{
				if(item.type.isLiveStream())
				{
					// A stream whose URL matches lastBadUrl skips the fetch and shows empty
					// Shoutcast info.
					if(isNewUrl(item.url))
					{
						pendingItem = item;
						final Audio588540_AudioItemListener trackInfoListener =
						new Audio588540_AudioItemListener(this, item);
						final HtmlFetchTask fetchTask = new HtmlFetchTask(trackInfoListener);
						infoTask = fetchTask;
						fetchTask.execute(new String[]{item.url});
					}
					else
					{
						onTrackInfoReady(item, ShoutcastInfo.empty());
					}
				}
				else
				{
					pendingItem = item;
					final AudioItemResultHandler trackInfoListener =
					new AudioItemResultHandler(this, item);

					if(item.isAsset())
					{
						final AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
						infoTask = assetTask;

						try
						{
							String filename = item.url;
							final Playlist audioPlaylist = playlist;
							String folder = audioPlaylist != null ? audioPlaylist.folder : null;

							// Asset paths are relative to the playlist folder. Example: folder
							// "audio" and url "a.mp3" open "audio/a.mp3"; a null or empty folder
							// opens "a.mp3".
							if(folder != null && !"".equals(folder))
							{
								filename = folder + "/" + filename;
							}

							final AssetFileDescriptor assetFd = getAssets().openFd(filename);
							assetTask.execute(new AssetFileDescriptor[]{assetFd});
						}
						catch(IOException e)
						{
							// When the asset cannot be opened the fetch state is cleared and
							// AudioItemResetTask is posted with the item.
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;

							if(handler != null)
							{
								handler.post(new AudioItemResetTask(this, item));
							}
						}
					}
					else
					{
						final MetadataFetchTask metadataTask = new MetadataFetchTask(trackInfoListener);
						infoTask = metadataTask;
						metadataTask.execute(new String[]{item.url});
					}
				}
			}
			else if(handler != null)
			{
				handler.post(new TrackInfoErrorTask(this));
			}
		}
	}

	/**
	 * Saves the dialog, title and refresh state under the keys onCreate reads back. The scroll
	 * offset is captured only while the info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if(pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if(showingTrackInfo && trackInfoView != null)
		{
			final View scrollView = trackInfoView
			.findViewById(R.id.scrollview);

			if(scrollView != null)
			{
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

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainedInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Back from the background, an expandable playlist is refreshed from the manager's last
	 * status: EXPANDED re-expands, SAVED reloads anything up to a day old, and other statuses do
	 * nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if(playlistExpandable)
		{
			AdManager.refresh();
			final PlaylistStatus status = Audio588540_PlaylistManager.readStatus(this);

			if(status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}

			if(status == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**
	 * Binds both services and registers the receivers, then syncs the controls with whatever the
	 * service already knows. The null checks keep a second onStart from registering a receiver
	 * twice.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		if(!cacheBound) {
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		playerType = PodcastPreferences.getPlayerType(this);

		// serviceBinding blocks a second bind while the first connection is still pending;
		// serviceConnection sets serviceBound when it arrives.
		if(!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			final Intent intent = new Intent("com.mivorio.dev897117.app1027671.audio.action.START",
						null, this, AudioService.class);

			intent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		if(audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev897117.app1027671.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev897117.app1027671.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev897117.app1027671.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev897117.app1027671.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev897117.app1027671.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if(audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if(setRingtoneReceiver == null)
		{
			final IntentFilter filter = new IntentFilter(
			"com.mivorio.dev897117.app1027671.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev897117.app1027671.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();

			if(setRingtoneReceiver != null)
			{
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if(playlistReceiver == null)
		{
			final IntentFilter filter = new IntentFilter(
			"com.mivorio.dev897117.app1027671.Audio588540.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction(
			"com.mivorio.dev897117.app1027671.Audio588540.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(
			"com.mivorio.dev897117.app1027671.Audio588540.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction(
			"com.mivorio.dev897117.app1027671.Audio588540.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev897117.app1027671.Audio588540.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();

			if(playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Runs before the service connects, so at first it usually shows the reset state;
		// onServiceConnected calls it again.
		updateControls();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Saves the list position on every pause so a later restore scrolls back to it.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		saveListState();
		retainedInstance = false;
	}

	/**
	 * Undoes onStart in reverse: unbinds the cache, saves an expandable playlist, cancels
	 * reconciliation, unbinds the service and unregisters all three receivers. Cached title and
	 * seek bar views are dropped so the next updateControls finds them again.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		if(cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if(playlistExpandable)
		{
			// Skipped while the manager is already saving or expanding, so two writes of the
			// playlist file do not overlap.
			if(!Audio588540_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}

		if(cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if(serviceBound)
		{
			unbindService(serviceConnection);

			serviceBound = false;
			serviceBinding = false;
		}

		if(audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if(setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if(playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		titleView = null;
		seekBar = null;

		// The blinker restarts from onServiceConnected when the service is bound again.
		resetTitleBlink();

		hideRefreshProgress();
	}

	/**
	 * Cancels any running info fetch so its result does not arrive after the activity is gone,
	 * then drops the service reference.
	 */
	@Override
	public void onDestroy()
	{
		if(infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * The share item is always shown as an action when enabled, and removed otherwise. The refresh
	 * item exists only when needsRefresh is set; a progress request that arrived before the menu
	 * existed is applied here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if(shareMenuEnabled)
		{
			final MenuItem shareMenuItem = menu.findItem(R.id.share);

			if(shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if(shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if(needsRefresh)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if(progressPending)
			{
				stopRefreshProgress();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Checks the shuffle and repeat submenu entries that match the current modes each time the
	 * menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		final MenuItem shuffle = menu.findItem(R.id.shuffle_mode);

		if(shuffle != null)
		{
			final SubMenu shuffleMenu = shuffle.getSubMenu();

			if(shuffleMenu != null)
			{
				final MenuItem checked = shuffleMenu.findItem(
				getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
				R.id.shuffle_mode_off : R.id.shuffle_mode_on);

				if(checked != null)
				{
					checked.setChecked(true);
				}
			}
		}

		final MenuItem repeat = menu.findItem(R.id.repeat_mode);

		if(repeat != null)
		{
			final SubMenu repeatMenu = repeat.getSubMenu();

			if(repeatMenu != null)
			{
				int checkedId = R.id.repeat_mode_off;
				final Playlist.RepeatMode repeatMode = getRepeatMode();

				switch(repeatMode)
				{
					case OFF:
					{
						checkedId = R.id.repeat_mode_off;
						break;
					}

					case ONE_TRACK:
					{
						checkedId = R.id.repeat_mode_single;
						break;
					}

					case ALL_TRACKS:
					{
						checkedId = R.id.repeat_mode_all;
						break;
					}
				}

				final MenuItem foundChecked = repeatMenu.findItem(checkedId);

				if(foundChecked != null)
				{
					foundChecked.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		final int id = item.getItemId();

		// Saves the scroll position first so the rebuilt list can return to it after expansion.
		if(id == R.id.refresh)
		{
			saveListState();
			expandPlaylist();

			getEventName();
			getString(R.string.Audio588540_activity_title);
			Analytics.logEvent("Audio", "Refresh", "Audio588540");
			handled = true;
		}
		else if(id == R.id.goto_current_track)
		{
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
						.show();
			handled = true;
		}
		else if(id == R.id.shuffle_mode_off)
		{
			// The shuffle entries leave handled false, so super also receives them after the mode
			// is set.
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		}
		else if(id == R.id.shuffle_mode_on)
		{
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		}
		else if(id == R.id.repeat_mode_off)
		{
			if(playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
		}
		else if(id == R.id.repeat_mode_single)
		{
			if(playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		}
		else if(id == R.id.repeat_mode_all)
		{
			if(playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		}
		else if(id == R.id.stop)
		{
			if(audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());

				startService(stopIntent);
			}

			handled = true;
		}
		else if(id == R.id.share)
		{
			// With a prepared service the text is the now-playing title plus the URL of a remote
			// item; without one it describes the playlist's current item. If both give nothing,
			// the label for lastClickedIndex is used.
			String trackInfo = "";

			if(audioService != null && audioService.isPrepared())
			{
				final String strTrack = audioService.getNowPlayingText();

				if(strTrack != null && strTrack.length() > 0 &&
				!strTrack.equals(getString(R.string.no_track)))
				{
					trackInfo = getString(R.string.listening_to,
								strTrack);
				}

				AudioItem audioItem = audioService.getCurrentItem();

				if(audioItem != null)
				{
					if(audioItem.isRemote())
					{
						if(trackInfo.length() > 0)
						{
							trackInfo = trackInfo + " ";
						}

						trackInfo = trackInfo + audioItem.url;
					}
				}
			}
			else if(playlist != null && playlist.getCurrentIndex() != -1)
			{
				AudioItem audioItem = playlist.getCurrentItem();
				trackInfo = describeTrack(audioItem);
			}

			if(trackInfo.length() == 0)
			{
				trackInfo = getString(R.string.listening_to, TrackLabels.getLabel(this,
				lastClickedIndex));
			}

			final Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
			startActivity(shareIntent);

			handled = true;
		}

		if(!handled)
		{
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	/**
	 * Builds "title (artist, album, year)", omitting missing parts, and appends the URL for remote
	 * items; an item without a title falls back to its URL. Example: title Song, artist A, year
	 * 1999, no album, local item gives "Song (A, 1999)", which is then wrapped in the listening_to
	 * string.
	 */
	private String describeTrack(AudioItem item)
	{
		String trackInfo = "";

		if(item != null)
		{
			final String trackTitle = item.title;

			if(trackTitle != null && trackTitle.length() > 0)
			{
				String trackInfoText = trackTitle;
				final String artist = item.artist;
				final String album = item.album;
				final String releaseDate = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasRelease = (releaseDate != null && releaseDate.length() > 0);

				if(hasArtist || hasAlbum || hasRelease)
				{
					trackInfoText += " (";

					if(hasArtist)
					{
						trackInfoText += artist;

						if(hasAlbum)
						{
							trackInfoText += ", " + album;
						}

						if(hasRelease)
						{
							trackInfoText += ", " + releaseDate;
						}
					}
					else if(hasAlbum)
					{
						trackInfoText += album;

						if(hasRelease)
						{
							trackInfoText += ", " + releaseDate;
						}
					}
					else if(hasRelease)
					{
						trackInfoText += releaseDate;
					}

					trackInfoText += ")";
				}

				if(item.isRemote())
				{
					if(trackInfoText.length() > 0)
					{
						trackInfoText += " ";
					}

					trackInfoText += item.url;
				}

				trackInfo = trackInfoText;
			}
			else if(item.url != null && item.url.length() > 0)
			{
				trackInfo = item.url;
			}
		}

		return getString(R.string.listening_to, trackInfo);
	}

	@Override
	public final void onItemClick(int index)
	{
		// Negative positions are ignored.
		if(index < 0)
		{
			return;
		}

		playTrack(index);

		getEventName();
		getString(R.string.Audio588540_activity_title);
		Analytics.logEvent("Audio", "Play", "Audio588540");
	}

	/**
	 * Selects the row in the playlist first, then reads the item through the adapter. Without a
	 * service only the selection changes; with one the service gets this playlist and a play
	 * request for the row.
	 */
	private void playTrack(int index)
	{
		if(playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;

		if(adapter != null)
		{
			item = (AudioItem)adapter.getItem(index);
		}

		if(item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);

			final Intent playIntent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev897117.app1027671.extra.TRACK_INDEX", index);
			startService(playIntent);
			// Dropped so the next updateControls finds the title view again.
			titleView = null;

			// Binding with the play intent both starts playback and connects; when already bound
			// the controls refresh now instead.
			if(!serviceBound)
			{
				serviceBinding = true;
				bindService(playIntent, serviceConnection,
				Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateControls();
			}
		}
	}

	/**
	 * Hands a newly loaded playlist to the service while keeping the track it is playing. When the
	 * service holds a different object for the same playlist, its current index is kept if it
	 * still points at the current item; otherwise the current item is searched for in the new
	 * playlist by item, then by URL, and an index not found leaves the selection alone.
	 */
	private void findTrackInfo(Playlist newPlaylist)
	{
		if(audioService != null && newPlaylist != null)
		{
			final Playlist servicePlaylist = audioService.getPlaylist();

			if(servicePlaylist != null)
			{

				if(servicePlaylist != playlist)
				{
					if(!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}

					int index = servicePlaylist.getCurrentIndex();

					if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
					audioService.getCurrentItem()))
					{
						final AudioItem current = audioService.getCurrentItem();

						if(current != null)
						{
							index = newPlaylist.indexOf(current);

							if(index == -1)
							{
								index = newPlaylist.indexOfUri(current.url);
							}
						}
						else
						{
							index = -1;
						}
					}

					if(newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The service's state is copied so rows show the right playing or paused marker.
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Returns "audio_event" from the fixed activity type.
	 */
	private static String getEventName()
	{
		final String activityName = "Audio";

		return (activityName.toLowerCase() + "_event");
	}

	/**
	 * Reconciles the cache records with the files on disk and with what the service is playing,
	 * then redraws the list if anything changed. The activity field must be set before execution;
	 * the loops check isCancelled each step so onStop can end them early.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio588540 activity;

		@Override
		protected final Object doInBackground(Object[] args)
		{
			final Playlist audioPlaylist = activity.playlist;
			boolean changed = false;

			if(audioPlaylist != null && activity.cacheService != null)
			{
				// With caching disabled every completed item is marked incomplete, because the
				// check below requires both the setting and the file.
				final boolean allowCache = CachePrefs.isCacheEnabled();
				final boolean resumeQueued = CachePrefs.isAutoDownloadEnabled();

				if(activity.audioService != null)
				{
					final boolean playingList = activity.playlist.isSamePlaylist(
					activity.audioService.getPlaylist());
					final AudioItem nowPlaying = playingList ? activity.audioService.getCurrentItem()
					: AudioItem.empty();
					final int count = activity.playlist.size();

					for(int i = 0; i < count && !isCancelled(); i++)
					{
						final AudioItem item = activity.playlist.getItem(i);

						if(item != null)
						{
							final String fromUri = item.url;
							final boolean isPlayingTrack = item.isSameAs(nowPlaying);

							if(activity.cacheService.hasItem(fromUri))
							{
								final CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);

								// A completed record without its file becomes incomplete; a
								// DOWNLOADED record becomes completed when its file exists and
								// goes back to NONE when it does not.
								if(cacheItem.completed)
								{
									if(!(allowCache && activity.cachedFileExists(cacheItem.fileName)))
									{
										activity.cacheService.setItemCompleted(fromUri, false);
										changed = true;
									}
								}
								else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if(allowCache && activity.cachedFileExists(cacheItem.fileName))
									{
										activity.cacheService.setItemCompleted(fromUri, true);
									}
									else
									{
										activity.cacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
									}

									changed = true;
								}

								final CacheItem.CacheState state = cacheItem.state;

								// With auto-download on, queued downloadable non-live items are
								// downloaded again; otherwise a PLAYING or STREAMING record that
								// is not the track now playing from this playlist is marked
								// STOPPED.
								if(resumeQueued && state == CacheItem.CacheState.QUEUED)
								{
									if(item.isDownloadable() && !item.type.isLiveStream())
									{
										activity.cacheService.download(item.url);
									}
								}
								else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								&& (!playingList || !isPlayingTrack))
								{
									activity.cacheService.setItemState(fromUri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The track now playing from this playlist gets STREAMING or PLAYING
							// while playing, PAUSED when paused, and keeps its state otherwise.
							if(playingList && isPlayingTrack)
							{
								if(activity.audioService.isPlaying())
								{
									if(activity.audioService.isStreaming())
									{
										activity.cacheService.setItemState(fromUri, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.cacheService.setItemState(fromUri, CacheItem.CacheState.PLAYING);
									}

									changed = true;
								}
								else if(activity.audioService.isPaused())
								{
									activity.cacheService.setItemState(fromUri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without the service only the completed and downloaded records are
					// reconciled; playback states are left unchanged.
					final int count = activity.playlist.size();

					for(int i = 0; i < count && !isCancelled(); i++)
					{
						final AudioItem item = activity.playlist.getItem(i);

						if(item != null)
						{
							final String fromUri = item.url;

							if(activity.cacheService.hasItem(fromUri))
							{
								final CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);

								if(cacheItem.completed)
								{
									if(allowCache && activity.cachedFileExists(cacheItem.fileName))
									{
										continue;
									}

									activity.cacheService.setItemCompleted(fromUri, false);
								}
								else
								{
									if(cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}

									if(allowCache && activity.cachedFileExists(cacheItem.fileName))
									{
										activity.cacheService.setItemCompleted(fromUri, true);
									}
									else
									{
										activity.cacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
									}
								}

								changed = true;
							}
						}
					}
				}
			}
			else if(activity.playlist != null)
			{
				final AudioCacheService unusedService = activity.cacheService;
			}

			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * Redraws the list only when the task was not cancelled and reported a change.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			final Boolean changed = (Boolean)result;

			if(!isCancelled() && changed && activity.recyclerView != null)
			{
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	//
	// Service connections
	//
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		// Takes the service from the binder, refreshes the controls and starts blinking if the
		// service is paused on this playlist. Then the playlists are reconciled, any pending
		// auto-play runs, and the shuffle and repeat indicators are redrawn.
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;

			updateControls();

			if(audioService != null && isPlayingCurrentPlaylist() &&
			audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if(blinker != null)
				{
					blinker.start();
				}
			}

			// If the service already holds a non-empty copy of the same playlist, this screen
			// adopts the service's object so both share one instance; if the service holds
			// nothing, it is given this playlist. A different non-empty playlist in the service is
			// left alone.
			if(playlist != null && audioService != null)
			{
				Playlist audioPlaylist = audioService.getPlaylist();

				if(audioPlaylist != null && audioPlaylist.size() != 0)
				{
					if(playlist.isSamePlaylist(audioPlaylist))
					{
						playlist = audioPlaylist;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);

						final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

						if(adapter != null)
						{
							adapter.setPlaylist(audioPlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}

				// An explicit track wins over the generic auto-play of track 0, and both flags are
				// cleared so it runs once.
				if(autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if(autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only serviceBound is cleared; the service reference stays until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		// Points the cache at the shared audio_cache.dat, then calls mergeAndDelete with this
		// activity's own cache file name; the shared file is selected before the merge.
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;

			cacheService.switchFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio588540_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			playbackLoader = null;
		}
	};

	/**
	 * Follows the service's broadcasts, but only while it is playing this playlist, so another
	 * playlist's playback does not change this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if(!isPlayingCurrentPlaylist())
			{
				return;
			}

			if("com.mivorio.dev897117.app1027671.broadcast.STATE_CHANGED".equals(action))
			{
				final String stateString = intent.getStringExtra("com.mivorio.dev897117.app1027671.extra.STATE");
				intent.getIntExtra("com.mivorio.dev897117.app1027671.extra.PLAYER_TYPE", 0);
				// The state text must be a PlaybackState name; valueOf throws for anything else.
				final AudioService.PlaybackState state = AudioService.PlaybackState
				.valueOf(stateString);
				int pos = -1;

				switch(state)
				{
					case Playing:
					{
						updateControls();
						setPlayPauseVisibility(true);
						resetTitleBlink();
						break;
					}

					case Paused:
					{
						setPlayPauseVisibility(false);

						if(blinker != null)
						{
							blinker.start();
						}

						break;
					}

					// Resets position and buttons; a real title is blanked, while the no_track
					// text is kept.
					case Stopped:
					{
						if(seekBar == null)
						{
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}

						if(seekBar != null)
						{
							pos = 0;
							seekBar.setProgress(pos);
						}

						setCurrentTimeText("0:00");
						setPlayPauseVisibility(false);
						resetTitleBlink();

						if(statusText != null &&
						!statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}

						break;
					}

					case Preparing:
					{
						if(audioService != null)
						{
							final String trackTitle = audioService.getNowPlayingText();
							setTrackTitle(trackTitle);
						}

						setPlayPauseVisibility(true);
						resetTitleBlink();

						if(seekBar != null)
						{
							pos = 0;
							seekBar.setProgress(pos);
						}

						setCurrentTimeText("0:00");
						break;
					}
				}

				// Rows are redrawn on every state change so their markers follow the service.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if("com.mivorio.dev897117.app1027671.broadcast.POSITION_CHANGED".equals(action))
			{
				// The seek bar is only updated when it has been looked up; after onStop it is null
				// until updateControls runs again.
				if(seekBar != null)
				{
					final int pos = intent.getIntExtra("com.mivorio.dev897117.app1027671.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
			}
			else if("com.mivorio.dev897117.app1027671.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String strTrack = intent.getStringExtra(
				"com.mivorio.dev897117.app1027671.extra.NOW_PLAYING_TEXT");

				// Empty text shows no_track. Non-empty text is blanked while the service is
				// stopped and a real title is showing, matching the Stopped handling above.
				if(strTrack != null && strTrack.length() != 0)
				{
					if(audioService != null && audioService.getState() == AudioService.PlaybackState
					.Stopped &&
					statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						strTrack = "";
					}
				}
				else
				{
					strTrack = getString(R.string.no_track);
				}

				setTrackTitle(strTrack);
			}
			else if("com.mivorio.dev897117.app1027671.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if("com.mivorio.dev897117.app1027671.broadcast.ERROR".equals(action))
			{
				// Errors replace the track title; a broadcast without a message changes nothing.
				final String errorMessage =
				intent.getStringExtra("com.mivorio.dev897117.app1027671.extra.ERROR_MESSAGE");

				if(errorMessage != null)
				{
					setTrackTitle(errorMessage);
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
			final String action = intent.getAction();

			if("com.mivorio.dev897117.app1027671.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if("com.mivorio.dev897117.app1027671.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Receives the manager's results. A loaded or expanded playlist is taken from the shared slot
	 * and replaces the current one; a missing saved file triggers an expansion; an expansion error
	 * ends the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if("com.mivorio.dev897117.app1027671.Audio588540.PlaylistManager.broadcast.PLAYLIST_LOADED"
			.equals(action))
			{
				boolean playlistChanged = false;

				// Decided before the playlist is replaced: the service is updated only when it
				// holds no playlist or the same one this screen showed.
				if(audioService != null)
				{
					Playlist audioPlaylist = audioService.getPlaylist();

					if(audioPlaylist == null || audioPlaylist.isSamePlaylist(playlist))
					{
						playlistChanged = true;
					}
				}

				// Modes are read before the swap so the user's saved settings override those
				// stored in the loaded file.
				final Playlist.RepeatMode repeat = getRepeatMode();
				final Playlist.ShuffleMode shuffle = getShuffleMode();
				final Playlist loadedPlaylist = Audio588540_PlaylistManager.getSharedPlaylist();

				if(loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					findTrackInfo(playlist);
					refreshList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Saved again straight away so the file matches the modes just applied.
					savePlaylist();

					// playlistChanged can be true only with a non-null audioService, so the calls
					// below are reached only with a service.
					if(playlistChanged)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updateControls();

					if(audioService != null && isPlayingCurrentPlaylist() &&
					audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if(blinker != null)
						{
							blinker.start();
						}
					}
				}
			}
			else if("com.mivorio.dev897117.app1027671.Audio588540.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
			.equals(action))
			{
				// No usable saved file, so the playlist is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if("com.mivorio.dev897117.app1027671.Audio588540.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
			.equals(action))
			{
				// Same handling as a load, minus the save and the control refresh; the refresh
				// progress ends either way, even when no playlist arrived.
				boolean playlistChanged = false;

				if(audioService != null)
				{
					Playlist audioPlaylist = audioService.getPlaylist();

					if(audioPlaylist == null || audioPlaylist.isSamePlaylist(playlist))
					{
						playlistChanged = true;
					}
				}

				final Playlist.RepeatMode repeat = getRepeatMode();
				final Playlist.ShuffleMode shuffle = getShuffleMode();
				final Playlist expandedPlaylist = Audio588540_PlaylistManager.getSharedPlaylist();

				if(expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					findTrackInfo(playlist);
					refreshList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if(playlistChanged)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				hideRefreshProgress();
			}
			else if("com.mivorio.dev897117.app1027671.Audio588540.PlaylistManager.broadcast.PLAYLIST_SAVED"
			.equals(action))
			{
			}
			else if("com.mivorio.dev897117.app1027671.Audio588540.PlaylistManager.broadcast.ERROR".equals(action))
			{
				PlaylistStatus status = null;
				final String statusString =
				intent.getStringExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.STATUS");

				if(statusString != null)
				{
					// The status text must be a PlaylistStatus name; only ERROR_EXPANDING has an
					// effect here, ending the refresh progress.
					status =
					PlaylistStatus.valueOf(statusString);

					switch(status)
					{
						case ERROR_EXPANDING:
						{
							hideRefreshProgress();
							break;
						}

						default:
							break;
					}
				}
			}
		}
	}
}
