/*
 * An Android activity that lists a bundled audio playlist with play, pause, seek, previous, next,
 * shuffle and repeat controls, and drives playback through a bound AudioService. The playlist is
 * either built straight from resource arrays or loaded and expanded by
 * Audio588536_PlaylistManager, which is started with intents; its results come back as local
 * broadcasts to PlaylistManagerReceiver, and the playlist itself is handed over through the
 * manager's static current-playlist slot. onStart binds the audio and cache services and registers
 * three receivers, and onStop saves the playlist, unbinds and unregisters them. Shuffle and repeat
 * modes live in shared preferences and are re-applied to every playlist that arrives. Track info
 * uses a pair of managed dialogs: a progress dialog whose preparation starts a background fetch,
 * then an info dialog filled from fields that the saved-instance bundle carries across rotation.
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

public class Audio588536 extends MivorioActivity
							implements View.OnClickListener,
	   						PlaylistAdapter.ItemClickListener,
	   						PlaylistAdapter.TrackClickListener
{
	/**
	 * showDialog and removeDialog take TRACK_INFO and GETTING_TRACK_INFO as managed-dialog IDs.
	 * onActivityResult matches REQUEST_WRITE_SETTINGS after the system write-settings screen
	 * returns.
	 */
	private static final int TRACK_INFO = 2;
	private static final int GETTING_TRACK_INFO = 3;
	private static final int REQUEST_WRITE_SETTINGS = 50;
	
	private static boolean firstLaunch = true;
	/**
	 * Static, so every instance of this screen asks the same gate from shouldShowAds.
	 */
	private static MivorioActivity.AdGate modeChecker = new MivorioActivity.AdGate();
	private int controlsBackgroundColor;
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set from the return value of bindService in onStart and cleared in onStop, so the cache
	 * binding is requested at most once per start.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. It is saved as a parcelable so that, after a rotation,
	 * the restored progress dialog's onPrepareDialog can start the fetch again. onCreate also uses
	 * it to choose the playlist load age.
	 */
	AudioItem pendingItem;
	/**
	 * The running info task. It is cancelled when the progress dialog is cancelled or the activity
	 * is destroyed, and cleared as soon as a result arrives.
	 */
	TrackInfoTask infoTask2;
	/**
	 * isDifferentFromLast compares a live-stream URL with this value. When they are equal,
	 * onPrepareDialog skips the HTML fetch and shows the info dialog with no stream stats. The
	 * value travels through the instance-state bundle.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist goes through the playlist manager (load, expand, save) rather than
	 * being built directly from resources. onStop saves only in that case, and onRestart reloads
	 * only in that case.
	 */
	private boolean playlistExpandable;
	/**
	 * When set and no explicit autoPlayTrack is given, track 0 is played once both the playlist
	 * and the service are available.
	 */
	private boolean autoPlayPending;
	private boolean retainedInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Records a spinner request made before the options menu existed. onCreateOptionsMenu replays
	 * it once the refresh item is found.
	 */
	private boolean progressPending;
	/**
	 * Decides whether the refresh action stays in the options menu. It is true for playlists built
	 * by the manager.
	 */
	private boolean needsRefresh;
	boolean showingTrackInfo;
	private Playlist playlist;
	private AdHelper adService;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Used only as the label index for the fallback share text when no title can be built.
	 */
	int lastClickedIndex = -1;
	/**
	 * Ringtone request state held across permission prompts. The type uses 1 for ringtone, 2 for
	 * notification and 3 for alarm, the same numbers as the context-menu groups and the permission
	 * request codes. Both fields are -1 when nothing is pending.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Replaced by applyThemeColors once an explicit color or a toolbar theme is available.
	 * activeColor tints playing controls and inactiveColor tints idle mode indicators.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * serviceBinding stops onStart from issuing a second bindService while one is still in flight.
	 * onStop clears both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These flags decide which entries onCreateItemContextMenu adds and which groups
	 * onContextItemSelected acts on.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	private boolean titleBlinkVisible = false;
	/**
	 * Created together with the activity on the main thread. Info-task callbacks post their UI
	 * work here.
	 */
	private final Handler uiHandler = new Handler();
	private int lastRotation = -1;
	/**
	 * Read from the "AutoPlayTrack" launch extra. It is consumed and reset to -1 by whichever of
	 * onServiceConnected or refreshList first runs with both a playlist and a service.
	 */
	private int autoPlayTrack = -1;
	
	/**
	 * On connect, adopts the service's playlist when it is the same list, so both sides share one
	 * object with one current index and player state. If the service holds no playlist, this
	 * activity's playlist is pushed into it instead.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName component, IBinder binder)
		{
			// The binder is expected to be a ServiceBinder. serviceRef.get() may yield null, and
			// the checks below allow for that.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			// Runs before the playlist is adopted, so the controls first reflect whatever the
			// service is doing.
			updateControls();
			
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}
			
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// A different playlist already loaded in the service is left alone. Only an
					// equivalent one replaces the local object, and the adapter is pointed at it.
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						// The start position is reset and auto-resume turned off every time this
						// screen hands the service a playlist or shares one with it; the same pair
						// recurs throughout the file.
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}
				
				// An explicit track from the launch intent wins over autoPlayPending. Each is
				// cleared after use so a reconnect does not replay it.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}
			updateModeIndicators();
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName component)
		{
			// Only the bound flag is cleared. audioService keeps its last reference until
			// onDestroy.
			serviceBound = false;
		}
	};
	
	private ServiceConnection audioCacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName component, IBinder binder)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			// Runs on every connect in this order: the service is pointed at "audio_cache.dat"
			// first, then "Audio588536_cache.dat" is passed to mergeAndDelete.
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio588536_cache.dat");
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			adService = null;
		}
	};
	
	/**
	 * Toggles the current-time text on each tick. startBlinking runs it while paused, and
	 * showStatusView stops it and leaves the text visible. titleBlinkVisible starts false, so the
	 * first tick hides the text and the second shows it again.
	 */
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (timeCurrentView != null)
			{
				timeCurrentView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});
	
	/**
	 * Polls the service position once a second. It reschedules itself only while isPlaying is
	 * true, so the loop ends on its own after pause or stop. A position of -1 shows as 0:00.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getCurrentPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setTimeCurrent(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setTimeCurrent("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	
	/**
	 * Uses the refresh item's expanded action view as a busy indicator. If the menu has not been
	 * created yet, progressPending records the request for onCreateOptionsMenu.
	 */
	private void startRefreshing()
	{
		boolean needsDelay = false;
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		else
			needsDelay = true;
		progressPending = needsDelay;
	}
	
	private void stopRefreshing()
	{
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		progressPending = false;
	}
	
	/**
	 * The seek bar is looked up again on each call because onStop clears the cached reference. The
	 * first branch applies only when the service is on this playlist; otherwise every control is
	 * reset to idle.
	 */
	private void updateControls()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);
				// Duration and position are read only once the service reports it is prepared.
				// Before that the bar stays at 0.
				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());
					
					// The title is replaced only when no title view is cached or nothing but the
					// "no track" text is shown. This keeps a now-playing or error text that
					// broadcasts already set.
					if (trackTitleView == null || statusText == null ||
						statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
						
					int position = audioService.getCurrentPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setTimeCurrent(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setTimeCurrent("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1)
					{
						setTimeTotal(TimeFormatter.format(duration));
					}
					else
					{
						setTimeTotal("0:00");
					}
					// Starts the once-a-second poll. It is posted on every call while playing,
					// including calls from the Playing state broadcast.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				// Seeks only on user drags and only while the service is still on this playlist.
				// The time label still follows the thumb otherwise.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser)
						{
							if (audioService != null)
							{
								if (isPlayingThisPlaylist())
									audioService.seekTo(progress);
								setTimeCurrent(TimeFormatter.format(progress));
							}
						}
					}
					@Override public void onStartTrackingTouch(SeekBar seekBar) {}
					@Override public void onStopTrackingTouch(SeekBar seekBar) {}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// Idle state: the bar is disabled, both times show 0:00, the title shows "no
				// track", any pause blink stops, and the rows are redrawn. recyclerView must
				// already be set by onCreate.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setTimeCurrent("0:00");
				setTimeTotal("0:00");
				setTrackTitle(getString(R.string.no_track));
				showStatusView();
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * The playlist travels through the manager's static slot, which must be set before
	 * startService. The intent itself carries only the file name.
	 */
	private void savePlaylist()
	{
		Intent saveIntent = new Intent("com.mivorio.dev897117.app1027671.Audio588536.PlaylistManager.action.SAVE", null,
				this, Audio588536_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME", "Audio588536_playlist.json");
		Audio588536_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}
	
	private void showStatusView()
	{
		if (progressBlinker != null && timeCurrentView != null)
		{
			progressBlinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Builds the share text. A title is followed by the album, artist and year it has, in
	 * brackets. Remote items add their URL, and items without a title fall back to their URL. For
	 * example, title "Song", album "A", artist "B", no year, local item gives "Song (A, B)". The
	 * result always goes through the listening_to string.
	 */
	private String formatTrackTitle(AudioItem item)
	{
		String trackTitle = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				boolean hasAlbum = item.album != null && item.album.length() > 0;
				boolean hasArtist = item.artist != null && item.artist.length() > 0;
				boolean hasYear = item.year != null && item.year.length() > 0;
				
				if (hasAlbum || hasArtist || hasYear)
				{
					title += " (";
					if (hasAlbum)
					{
						title += item.album;
						if (hasArtist)
							title += ", " + item.artist;
						if (hasYear)
							title += ", " + item.year;
					}
					else if (hasArtist)
					{
						title += item.artist;
						if (hasYear)
							title += ", " + item.year;
					}
					else if (hasYear)
					{
						title += item.year;
					}
					
					title += ")";
				}
				
				if (item.isRemote())
				{
					if (title.length() > 0)
						title += " ";
					title += item.url;
				}
				trackTitle = title;
			}
			else
			{
				String uri = item.url;
				if (uri != null && uri.length() > 0)
				{
					trackTitle = item.url;
				}
			}
		}
		return getString(R.string.listening_to, trackTitle);
	}
	
	/**
	 * Asks the manager to load the saved JSON file. maxAgeMillis limits how old the saved file may
	 * be. The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent loadIntent = new Intent("com.mivorio.dev897117.app1027671.Audio588536.PlaylistManager.action.LOAD", null,
				this, Audio588536_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME", "Audio588536_playlist.json");
		loadIntent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}
	
	/**
	 * Fills the info-dialog fields for a live stream. Stats are shown only when shoutcastInfo is a
	 * real result: it is compared by reference, so only the exact ShoutcastInfo.empty() instance
	 * counts as none. With a song title the heading becomes the item title, two line separators,
	 * then the song. Artist, album and year are blanked because stream stats carry none.
	 */
	private void setTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo)
	{
		String shoutcastText;
		if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty())
		{
			String lineSep = System.getProperty("line.separator");
			trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0
					? item.title + lineSep + lineSep + shoutcastInfo.getSongTitle()
					: item.title;
			
			StringBuilder sb = new StringBuilder();
			// A non-zero online field selects the online text.
			sb.append(getString(shoutcastInfo.online != 0 ?
					R.string.metadata_status_online :
					R.string.metadata_status_offline));
			sb.append(lineSep);
			sb.append(getString(R.string.metadata_current_listeners,
					Integer.valueOf(shoutcastInfo.currentListeners), Integer.valueOf(shoutcastInfo.uniqueListeners)));
			sb.append(lineSep);
			sb.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(shoutcastInfo.peakListeners)));
			sb.append(lineSep);
			sb.append(getString(R.string.metadata_max_listeners, Integer.valueOf(shoutcastInfo.maxListeners)));
			sb.append(lineSep);
			sb.append(getString(R.string.metadata_bitrate, Integer.valueOf(shoutcastInfo.bitrate)));
			shoutcastText = sb.toString();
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
	 * The task fields are cleared immediately on the calling thread. The dialog swap is posted to
	 * the UI thread so the progress dialog is removed before the info dialog is shown.
	 */
	private void onTrackInfoReady(final AudioItem item, final ShoutcastInfo shoutcastInfo)
	{
		infoTask2 = null;
		pendingItem = null;
		if (uiHandler != null)
		{
			uiHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(GETTING_TRACK_INFO);
					setTrackInfo(item, shoutcastInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO);
					isDifferentFromLast(item.url);
				}
			});
		}
	}
	
	/**
	 * SHUFFLE keeps whatever drawable is present and tints it active. SEQUENTIAL restores the
	 * shuffle drawable and tints it inactive.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null)
		{
			int color;
			
			switch (mode)
			{
			case SEQUENTIAL:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
				break;
			case SHUFFLE:
				color = activeColor;
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Applies the mode to the local playlist and to the service's playlist. When both are the same
	 * object, the first shuffle already reordered it, hasSameOrder holds, and it is not shuffled a
	 * second time. The mode is written with commit, which returns only after the preference file
	 * is saved.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE &&
				(playlist == null || !servicePlaylist.hasSameOrder(playlist)))
			{
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}
	
	/**
	 * Every branch except default falls through to the shared tint below, which sets the final
	 * color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null)
		{
			int color;
			
			switch (mode)
			{
			case OFF:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = inactiveColor;
				break;
			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = activeColor;
				break;
			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = activeColor;
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * The service is updated first so playback follows the new mode, then the local playlist, then
	 * the indicator and the stored preference.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}
	
	/**
	 * One listener serves both buttons and tells them apart by the which argument. Cancelling the
	 * dialog goes to cancelListener.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}
	
	/**
	 * Exactly one of the play and pause buttons is visible. Playing counts only while the service
	 * is on this playlist, so another screen's playback shows the play button here.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		playing = playing && isPlayingThisPlaylist();
		
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Returns false when no cache service is bound or the name is null or empty; otherwise it
	 * checks the file on disk.
	 */
	private boolean cacheFileExists(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}
	
	private boolean isDifferentFromLast(String uri)
	{
		return uri != null && !uri.equals(lastBadHtml);
	}
	
	/**
	 * Stores the request before checking the permission so that onRequestPermissionsResult can
	 * find the track index. The type doubles as the permission request code. When permission is
	 * already granted the sound is set at once and the pending state is cleared.
	 */
	private void setRingtoneWithPermission(final int type, final int index)
	{
		pendingRequestType = type;
		pendingTrackIndex = index;
		
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
															PackageManager.PERMISSION_GRANTED)
		{
			// Explain first if the user has already denied the permission
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Shown when the user has denied the permission before. OK re-requests the
				// permission with the stored type. Cancel or dismissal clears the pending request.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio588536.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingRequestType);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestType = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingRequestType = -1;
								pendingTrackIndex = -1;
							}
						});
				return;
			}
			
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			return;
		}
		
		// Permission has already been granted
		switch (type)
		{
		// These cases cover the three context-menu types. Other values only clear the pending
		// state.
		case 1:
			setAsSound(index, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			setAsSound(index, RingtoneManager.TYPE_ALARM);
			break;
		}
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}
	
	/**
	 * Hands the new playlist to the service. If the service already holds a different, unrelated
	 * list, nothing changes. For the same list held in another object, the current track carries
	 * over: the service list's index is kept if that item is the one playing; otherwise the
	 * playing item is looked up in the new list, first by identity and then by URI.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				if (servicePlaylist != newPlaylist)
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					// keep the track the service is on selected in the new playlist
					int index = servicePlaylist.getCurrentIndex();
					// Example: the service list's index is -1 but item X is playing and sits at
					// position 5 of the new list. indexOf finds 5, which is then selected.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem current = audioService.getCurrentItem();
						if (current != null)
						{
							index = newPlaylist.indexOf(current);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(current.url);
							}
						}
						else
						{
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the player state so rows drawn from the new list show the service's live
				// state.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}
	
	/**
	 * A single Toast is reused, so a quick second message replaces the text of the first instead
	 * of queueing behind it.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}
	
	/**
	 * OK opens the system write-settings screen for this package. On return, onActivityResult
	 * retries through setRingtoneWithPermission, which then checks the storage permission.
	 */
	private void requestWriteSettingsPermission(final int type, final int index)
	{
		pendingRequestType = type;
		pendingTrackIndex = index;
		
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							{
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev897117.app1027671"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
							}
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				});
	}
	
	private void setTimeTotal(String timeString)
	{
		if (timeTotalView == null) timeTotalView = ((TextView) findViewById(R.id.time_total));
		if (timeTotalView != null) timeTotalView.setText(timeString);
	}
	
	/**
	 * A color of -1 means the active color is derived from the toolbar theme's foreground. The
	 * inactive color is the theme's secondary color for that active color, or the active color
	 * itself when no toolbar theme attribute is set.
	 */
	private void applyThemeColors(int color)
	{
		if (color == -1)
		{
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				color = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeId));
				activeColor = color;
			}
		}
		else
		{
			activeColor = color;
		}
		
		inactiveColor = activeColor;
		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
		}

		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null)
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		view = (ImageView) findViewById(R.id.pause);
		if (view != null)
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setTextColor(activeColor);
		titleView = (TextView) findViewById(R.id.time_current);
		if (titleView != null)
			titleView.setTextColor(activeColor);
		
		ImageView button = (ImageView) findViewById(R.id.prev);
		if (button != null)
		{
			button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.next);
		if (button != null)
		{
			button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.indicator_repeat);
		if (button != null)
		{
			button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		
		titleView = (TextView) findViewById(R.id.time_total);
		if (titleView != null)
			titleView.setTextColor(activeColor);
	}
	
	/**
	 * Checks in order: external storage mounted, playlist present, index valid, not a live stream,
	 * and telephony present for ringtones. Each failure shows a long toast. On success
	 * SetRingtoneService gets the item, the playlist folder and the RingtoneManager type.
	 */
	private void setAsSound(int index, int type)
	{
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(index))
					item = playlist.getItem(index);
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast toast = Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
								Toast.LENGTH_LONG);
						toast.show();
						return;
					}
					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast toast = Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG);
						toast.show();
						return;
					}
					
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev897117.app1027671.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev897117.app1027671.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev897117.app1027671.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
				else
				{
					Toast toast = Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG);
					toast.show();
				}
			}
			else
			{
				Toast toast = Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG);
				toast.show();
			}
		}
		else
		{
			Toast toast = Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
					Toast.LENGTH_LONG);
			toast.show();
		}
	}
	
	private void setTimeCurrent(String timeString)
	{
		if (timeCurrentView == null) timeCurrentView = ((TextView) findViewById(R.id.time_current));
		if (timeCurrentView != null) timeCurrentView.setText(timeString);
	}
	
	/**
	 * The index is set on the local playlist before the item is read from the adapter. If the
	 * service is not bound, the play intent is also used to bind, and onServiceConnected refreshes
	 * the controls. Without a service reference only the selection changes.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);
		
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		
		AudioItem item = adapter != null ?
				(AudioItem) adapter.getItem(trackIndex) :
				null;
		
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev897117.app1027671.extra.TRACK_INDEX", trackIndex);
			startService(playIntent);
			
			// Clearing the cached title view makes updateControls rewrite the title with the new
			// now-playing text.
			trackTitleView = null;
			
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateControls();
		}
	}
	
	/**
	 * statusText is kept even when the view is missing, because onSaveInstanceState stores it and
	 * onCreate reapplies it.
	 */
	private void setTrackTitle(String s)
	{
		statusText = s;
		if (trackTitleView == null)
			trackTitleView = ((TextView) findViewById(R.id.track_title));
		if (trackTitleView != null)
			trackTitleView.setText(s);
	}
	
	/**
	 * Accepts only the three RingtoneManager types that setAsSound receives. Any other value
	 * throws.
	 */
	private String getSoundTypeName(int type)
	{
		int id;
		switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			id = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			id = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			id = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return getString(id);
	}
	
	/**
	 * Returns "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * Builds a skeleton playlist with the current modes and owner class, places it in the
	 * manager's static slot, then starts expansion from the four resource arrays. The manager
	 * saves after expanding. PLAYLIST_EXPANDED, or an ERROR_EXPANDING status, stops the spinner
	 * started here.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev897117.app1027671.Audio588536.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio588536_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio588536/playlist_121";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio588536_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio588536_track_files);
		intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio588536_track_titles);
		intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio588536_track_descriptions);
		intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio588536_track_types);
		intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME", "Audio588536_playlist.json");
		intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		
		startRefreshing();
	}
	
	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist. The saved scroll
	 * position is then restored. Auto-play runs only when the service is stopped, or paused on
	 * another playlist, so coming back to this screen while its own track is paused does not
	 * restart it.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
			return;
		
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio588536));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		
		restoreListPosition();
		
		if (playlist != null && audioService != null)
		{
			// Example: autoPlayTrack is 2 and the service is paused on this same list, so nothing
			// plays, but autoPlayTrack still becomes -1 and the request is spent.
			if (autoPlayTrack >= 0)
			{
				boolean playlistIsSame = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistIsSame))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else if (autoPlayPending)
			{
				boolean playlistIsSame = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistIsSame))
					playTrack(0);
			}
			else
			{
				return;
			}
			autoPlayPending = false;
		}
	}
	
	private void resetProgress()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setTimeCurrent("0:00");
	}
	
	/**
	 * The preference file name is fixed, so every screen that uses this name shares the stored
	 * shuffle and repeat modes.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.mivorio.dev897117.app1027671.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * loadRepeatMode supplies OFF as the default, so the fallbacks below apply only if no
	 * preference object is returned. An unknown stored name makes valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = loadRepeatMode();
		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}
	
	/**
	 * Same lookup order as getRepeatMode, with SEQUENTIAL as the stored default.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode shuffleMode = loadPlaylistMode();
		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}
	
	private void startBlinking()
	{
		if (progressBlinker != null)
		{
			progressBlinker.start();
		}
	}
	
	private Playlist.RepeatMode loadRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String mode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(mode);
		}
		return repeatMode;
	}
	
	private Playlist.ShuffleMode loadPlaylistMode()
	{
		Playlist.ShuffleMode playlistMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String mode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			playlistMode = Playlist.ShuffleMode.valueOf(mode);
		}
		return playlistMode;
	}

	/**
	 * Uses the activity-private preferences from getPreferences, separate from the shared mode
	 * file.
	 */
	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}
	
	/**
	 * Stores the first fully visible row, using 0 when none is fully visible. It also stores the
	 * playlist's player state and current track. Nothing is written before the layout manager
	 * exists.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
				listIndex = 0;
			
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	private void updateModeIndicators()
	{
		updateShuffleIndicator(getPlaylistMode());
		updateRepeatIndicator(getRepeatMode());
	}
	
	/**
	 * Most UI updates are gated on this check. It is true only when the service holds a playlist
	 * equivalent to this screen's.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * Before API 23 the WRITE_SETTINGS permission is granted at install, so true is returned.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		else
		{
			return true;
		}
	}
	
	/**
	 * A missing TelephonyManager counts as telephony. Only an explicit PHONE_TYPE_NONE hides the
	 * ringtone option.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephony = (TelephonyManager)
			getSystemService(Context.TELEPHONY_SERVICE);
		return telephony == null ||
			telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	/**
	 * A background of -1 leaves the controls strip as it is. The foreground goes to
	 * applyThemeColors, where -1 means theme-derived.
	 */
	@Override
	protected final void applyColors(int backgroundColor, int foregroundColor)
	{
		if (backgroundColor != -1)
		{
			controlsBackgroundColor = backgroundColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(controlsBackgroundColor);
		}
		applyThemeColors(foregroundColor);
	}
	
	/**
	 * Each entry's group ID encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6
	 * info) and its item ID is the row position. onContextItemSelected decodes both.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
	public final String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected final String getActivityType()
	{
		return "Audio";
	}
	
	/**
	 * Negative positions, such as a row no longer bound, are ignored.
	 */
	@Override
	public final void onItemClick(int position)
	{
		if (position < 0)
		{
			return;
		}
		playTrack(position);
		getEventName();
		getString(R.string.Audio588536_activity_title);
		Analytics.logEvent("Audio", "Play", "Audio588536");
	}
	
	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Audio588536_activity_title);
	}
	
	@Override
	protected final boolean shouldShowAds()
	{
		return modeChecker.isAllowed(this, "none");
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
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if (pendingRequestType != -1 && pendingTrackIndex != -1)
				{
					setRingtoneWithPermission(pendingRequestType, pendingTrackIndex);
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
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	/**
	 * Play sends the service a play intent for the playlist's current index, or 0 without a
	 * playlist. Previous and next go to the service only when it is on this playlist. Otherwise
	 * they move the local selection and redraw the rows.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			switch (v.getId())
			{
			case R.id.play:
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.mivorio.dev897117.app1027671.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					
					getEventName();
					getString(R.string.Audio588536_activity_title);
					Analytics.logEvent("Audio", "Play", "Audio588536");
				}
				break;
			case R.id.pause:
				if (audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case R.id.stop:
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case R.id.prev:
				if (isPlayingThisPlaylist())
				{
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast toast = Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG);
						toast.show();
					}
				}
				break;
			case R.id.next:
				if (isPlayingThisPlaylist())
				{
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else
				{
					if (playlist != null)
					{
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
						toast.show();
					}
				}
				break;
			// Shuffle toggles between the two modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS,
			// then back to OFF. Each change shows a toast.
			case R.id.indicator_shuffle:
				{
					Playlist.ShuffleMode mode = getPlaylistMode();
					if (mode == Playlist.ShuffleMode.SEQUENTIAL)
						setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					else
						setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat:
				{
					Playlist.RepeatMode mode = getRepeatMode();
					switch (mode)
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
						default:
							break;
					}
				}
				break;
			}
		}
	}
	
	/**
	 * The item ID carries the track index and the group ID the action. An ID of -1, or an unknown
	 * group, goes to the superclass. Cache actions call the bound cache service directly and
	 * otherwise start AudioCacheService with an equivalent intent.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		int index = menuItem.getItemId();
		if (index == -1)
			return super.onContextItemSelected(menuItem);
		
		switch (menuItem.getGroupId())
		{
		case 1:
			if (ringtoneEnabled)
			{
				if (canWriteSettings())
					setRingtoneWithPermission(1, index);
				else
					requestWriteSettingsPermission(1, index);
			}
			break;
		case 2:
			if (notificationEnabled)
			{
				if (canWriteSettings())
					setRingtoneWithPermission(2, index);
				else
					requestWriteSettingsPermission(2, index);
			}
			break;
		case 3:
			if (alarmEnabled)
			{
				if (canWriteSettings())
					setRingtoneWithPermission(3, index);
				else
					requestWriteSettingsPermission(3, index);
			}
			break;
		case 4:
			if (shareEnabled)
			{
				// share track title and/or link
				Intent shareIntent = null;
				// When the formatted title comes back empty, the share text falls back to the
				// label for lastClickedIndex.
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(index);
					if (item != null)
					{
						String trackTitle = formatTrackTitle(item);
						if (trackTitle.length() == 0)
						{
							trackTitle = getString(R.string.listening_to, TrackLabels.getLabel(this, lastClickedIndex));
						}
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
					}
					else
					{
						Toast toast = Toast.makeText(this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG);
						toast.show();
					}
				}
				else
				{
					Toast toast = Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG);
					toast.show();
				}
				if (shareIntent != null)
				{
					startActivity(shareIntent);
				}
			}
			break;
		case 6:
			if (playlist != null)
			{
				AudioItem item = playlist.getItem(index);
				if (item != null)
				{
					pendingItem = item;
					showDialog(GETTING_TRACK_INFO);
				}
			}
			break;
		case 11:
			if (playlist != null)
			{
				AudioItem currentItem = playlist.getItem(index);
				if (currentItem != null && currentItem.isRemote() && !currentItem.type.isLiveStream())
				{
					// Each PendingIntent gets its own request code from RequestCodes.next. The
					// system treats PendingIntents with equal intents and the same code as one, so
					// shared codes would merge them. The play intent carries the playlist ID, the
					// manager's key prefix and a PendingIntent for a playlist load, as well as the
					// track index.
					int pendingIntentRequestCode = RequestCodes.next();
					String title = currentItem.title;
					
					Intent playItemIntent = new Intent(
							"com.mivorio.dev897117.app1027671.audio.action.PLAY", null, this,
							AudioService.class);
					playItemIntent.putExtra("com.mivorio.dev897117.app1027671.extra.TRACK_INDEX", index);
					playItemIntent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYER_TYPE", 0);
					if (playlist != null)
						playItemIntent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYLIST_ID", playlist.id);
					playItemIntent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYLIST_MANAGER_PREFIX",
							Audio588536_PlaylistManager.getPreferenceKeyPrefix());
					if (title != null && !title.isEmpty())
					{
						playItemIntent.putExtra("com.mivorio.dev897117.app1027671.extra.TITLE", title);
					}
					
					Intent loadIntent = Audio588536_PlaylistManager.createLoadIntent(this, "Audio588536_playlist.json");
					PendingIntent playlistLoadIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
					playItemIntent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYLIST_LOAD_INTENT",
							playlistLoadIntent);

					PendingIntent playItemPendingIntent =
							PendingIntent.getService(this, pendingIntentRequestCode, playItemIntent, 0);
					if (playItemPendingIntent != null)
					{
						if (audioCacheService != null)
						{
							// Downloads the remote, non-live item and hands over the play
							// PendingIntent for when it is done. The unbound path asks for the
							// same thing with AUTOPLAY true.
							audioCacheService.downloadFile(currentItem.url, false, true, playItemPendingIntent);
						}
						else
						{
							Intent downloadIntent = new Intent(
									"com.mivorio.dev897117.app1027671.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(),
									AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev897117.app1027671.extra.FROM_URI",
									currentItem.url);
							downloadIntent.putExtra("com.mivorio.dev897117.app1027671.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev897117.app1027671.extra.AUTOPLAY_INTENT",
									playItemPendingIntent);
							startService(downloadIntent);
						}
						getEventName();
						getString(R.string.Audio588536_activity_title);
						Analytics.logEvent("Audio", "Play", "Audio588536");
					}
					else
					{
						Toast toast = Toast.makeText(this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG);
						toast.show();
					}
				}
			}
			break;
		case 12:
			if (playlist != null)
			{
				AudioItem currentItem = playlist.getItem(index);
				if (currentItem != null && currentItem.isRemote() && !currentItem.type.isLiveStream())
				{
					if (audioCacheService != null)
					{
						// Queues a download only. The unbound path sends AUTOPLAY false.
						audioCacheService.download(currentItem.url);
					}
					else
					{
						Intent enqueueCacheIntent = new Intent(
								"com.mivorio.dev897117.app1027671.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(),
								AudioCacheService.class);
						enqueueCacheIntent.putExtra("com.mivorio.dev897117.app1027671.extra.FROM_URI",
								currentItem.url);
						enqueueCacheIntent.putExtra("com.mivorio.dev897117.app1027671.extra.AUTOPLAY", false);
						startService(enqueueCacheIntent);
					}
				}
			}
			break;
		case 13:
			if (playlist != null && audioCacheService != null)
			{
				AudioItem item = playlist.getItem(index);
				if (item != null)
				{
					audioCacheService.cancelDownload(item.url);
				}
			}
			break;
		case 14:
		case 15:
			playTrack(index);
			getEventName();
			getString(R.string.Audio588536_activity_title);
			Analytics.logEvent("Audio", "Play", "Audio588536");
			break;
		case 16:
			if (audioService != null && playlist != null)
			{
				boolean b;
				// Pause and stop act only when the chosen row is the current track of the playlist
				// the service holds. A row from another list does nothing.
				boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (isPlayingThisPlaylist)
				{
					b = playlist.isCurrentIndex(index);
				}
				else
					b = false;
				if (isPlayingThisPlaylist && b)
				{
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;
		case 17:
			if (audioService != null && playlist != null)
			{
				boolean b;
				boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (isPlayingThisPlaylist)
				{
					b = playlist.isCurrentIndex(index);
				}
				else
					b = false;
				if (isPlayingThisPlaylist && b)
				{
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;
		case 18:
			if (audioService != null && playlist != null)
			{
				boolean b;
				boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (isPlayingThisPlaylist)
					b = playlist.isCurrentIndex(index);
				else
					b = false;
				
				// Rewinds the playing track to 0 when it is this row. The stored progress for the
				// row is reset whenever the cache service is bound, and the rows are redrawn only
				// if something changed.
				boolean dataChanged = false;
				if (isPlayingThisPlaylist && b)
				{
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					audioService.seekTo(0);
					if (audioCacheService != null)
						audioCacheService.setItemProgress(playlist.getUri(index), 0);
					dataChanged = true;
				}
				else if (audioCacheService != null)
				{
					audioCacheService.setItemProgress(playlist.getUri(index), 0);
					dataChanged = true;
				}
				
				if (dataChanged)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			break;
		case 19:
			if (playlist != null)
			{
				AudioItem currentItem = playlist.getItem(index);
				if (currentItem != null)
				{
					if (audioCacheService != null)
					{
						audioCacheService.deleteCachedFile(currentItem.url);
					}
					else
					{
						Intent deleteIntent = new Intent(
								"com.mivorio.dev897117.app1027671.AudioCache.action.DELETE", null,
								getApplicationContext(),
								AudioCacheService.class);
						deleteIntent.putExtra("com.mivorio.dev897117.app1027671.extra.FROM_URI",
								currentItem.url);
						startService(deleteIntent);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(menuItem);
		}
		return true;
	}
	
	/**
	 * Setup order matters: controls are inflated and wired, the list is created, saved state is
	 * restored, and then the playlist is either requested from the manager or built directly.
	 * recyclerView is used without a null check, so the layout must contain it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audio588536_activity_title);
		
		ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlStub != null)
		{
			controlStub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated root keeps the ID from its own layout instead of
			// taking a new one.
			controlStub.setInflatedId(-1);
			View controls = controlStub.inflate();
			if (controls == null)
			{
				controlStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setOnClickListener(this);
		
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		boolean gettingInfo = false;
		
		// Restores the info-dialog fields, title and menu flags that onSaveInstanceState wrote,
		// under the same keys.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			gettingInfo = pendingItem != null;
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		
		autoPlayPending = false;
		
		// A manager job still running, for example across a rotation, is not started again. Only
		// the flags and spinner are restored, and its result arrives through the receiver
		// registered in onStart.
		if (!Audio588536_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio588536_track_types,
					R.array.Audio588536_track_files);
			if (playlistExpandable)
			{
				// With a track info fetch or dialog pending, a max age of 0 is passed instead of a
				// day.
				needsRefresh = true;
				// reload a saved playlist only if it is less than a day old, unless track info is pending
				loadPlaylist(!showingTrackInfo && !gettingInfo ? 86400000L : 0L);
			}
			else
			{
				// A non-expandable playlist is built synchronously from the resource arrays and
				// shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio588536/playlist_121";
				Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio588536_track_files,
						R.array.Audio588536_track_titles,
						R.array.Audio588536_track_descriptions,
						R.array.Audio588536_track_types);
				loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
				loaded.shuffleMode = getPlaylistMode();
				loaded.repeatMode = getRepeatMode();
				loaded.ownerClassName = getClass().getName();
				playlist = loaded.build();
				
				refreshList();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio588536_track_types,
						R.array.Audio588536_track_files);
				needsRefresh = playlistExpandable;
			}
			
			if (Audio588536_PlaylistManager.isExpanding(this))
				startRefreshing();
		}
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();
		
		applyThemeColors(-1);
	}
	
	/**
	 * The info dialog's view is kept in trackInfoView so that onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll offset. Cancelling the progress dialog cancels the
	 * task and removes the dialog, so the next showDialog builds a new one.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogID)
	{
		Dialog dialog;
		switch (dialogID)
		{
		case TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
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
			})
			.create();
			break;
		case GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					if (infoTask2 != null)
					{
						infoTask2.cancel(true);
						infoTask2 = null;
						pendingItem = null;
						
						removeDialog(GETTING_TRACK_INFO);
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(dialogID);
			break;
		}
		return dialog;
	}
	
	/**
	 * The share action is pinned as an icon or removed. The refresh item is kept only when
	 * needsRefresh is set, and a spinner request that came before the menu is replayed here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		if (needsRefresh)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending)
			{
				startRefreshing();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(menuInflater, menu);
	}
	
	/**
	 * Cancels any running info task and drops the service reference. The binding itself was
	 * released in onStop.
	 */
	@Override
	public void onDestroy()
	{
		if (infoTask2 != null)
		{
			infoTask2.cancel(true);
			infoTask2 = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}
	
	/**
	 * Refresh saves the scroll position before expanding, so refreshList can restore it. The
	 * shuffle items return not handled, so the superclass also sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;
		switch (item.getItemId())
		{
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			getEventName();
			getString(R.string.Audio588536_activity_title);
			Analytics.logEvent("Audio", "Refresh", "Audio588536");
			handled = true;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			else
				handled = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			else
				handled = false;
			break;
		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			else
				handled = false;
			break;
		case R.id.share:
			{
				// Share text comes from the service's now-playing text plus the URL of a remote
				// current item. Without a prepared service it comes from the playlist's current
				// item. When both are empty it uses the label for lastClickedIndex.
				String shareText = "";
				if (audioService != null && audioService.isPrepared())
				{
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0
							&& !nowPlaying.equals(getString(R.string.no_track)))
					{
						shareText = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem current = audioService.getCurrentItem();
					if (current != null && current.isRemote())
					{
						if (shareText.length() > 0)
						{
							shareText = shareText + " ";
						}
						shareText = shareText + current.url;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					shareText = formatTrackTitle(playlist.getCurrentItem());
				}
				if (shareText.length() == 0)
				{
					shareText = getString(R.string.listening_to, TrackLabels.getLabel(this, lastClickedIndex));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				handled = true;
			}
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.stop:
			if (audioService != null)
			{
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
	
	@Override
	public void onPause()
	{
		super.onPause();
		saveListPosition();
		retainedInstance = false;
	}
	
	/**
	 * Runs on every showDialog and when a managed dialog is restored. For TRACK_INFO it fills five
	 * sections, each hidden with its heading and rule when empty. For GETTING_TRACK_INFO it starts
	 * a new fetch each time: stream stats for live streams, asset metadata for bundled files, URL
	 * metadata otherwise.
	 */
	@Override
	protected void onPrepareDialog(int dialogID, Dialog dialog)
	{
		super.onPrepareDialog(dialogID, dialog);
		
		if (dialogID == TRACK_INFO)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				View view = trackInfoView;
				TextView textView = (TextView) view.findViewById(R.id.title_text);
				if (textView != null)
					textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
							? trackInfoTitle : getString(R.string.track_has_no_title));
				
				View heading = view.findViewById(R.id.artist_heading);
				View line = view.findViewById(R.id.artist_line);
				textView = (TextView) view.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				
				heading = view.findViewById(R.id.album_heading);
				line = view.findViewById(R.id.album_line);
				textView = (TextView) view.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				
				heading = view.findViewById(R.id.year_heading);
				line = view.findViewById(R.id.year_line);
				textView = (TextView) view.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				
				heading = view.findViewById(R.id.shoutcast_heading);
				line = view.findViewById(R.id.shoutcast_line);
				textView = (TextView) view.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				
				heading = view.findViewById(R.id.description_heading);
				line = view.findViewById(R.id.description_line);
				textView = (TextView) view.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						
						final ScrollView scrollView = (ScrollView) view.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Posted so the scroll is applied after layout gives the ScrollView
							// its content height. Scrolling earlier would be clamped to 0.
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
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
			}
		}
		else if (dialogID == GETTING_TRACK_INFO)
		{
			final AudioItem item = pendingItem;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					// The lastBadHtml URL skips the fetch and shows the dialog straight away with
					// no stats.
					if (isDifferentFromLast(item.url))
					{
						pendingItem = item;
						HtmlFetchTask shoutcastTask = new HtmlFetchTask(new HtmlFetchTask.LoadCallback()
						{
							@Override
							public void onLoaded(ShoutcastInfo shoutcastInfo)
							{
								onTrackInfoReady(item, shoutcastInfo);
							}
						});
						infoTask2 = shoutcastTask;
						shoutcastTask.execute(new String[]{item.url});
						return;
					}
					onTrackInfoReady(item, ShoutcastInfo.empty());
					return;
				}
				
				pendingItem = item;
				// Shared by the asset and URL tasks. It may be called off the UI thread, so it
				// clears the task fields at once and posts the dialog swap. An empty metadata
				// title falls back to the item title.
				TrackInfoListener metadataListener = new TrackInfoListener()
				{
					@Override
					public void onTrackInfo(final TrackInfo metadata)
					{
						infoTask2 = null;
						pendingItem = null;
						if (uiHandler != null)
						{
							uiHandler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(GETTING_TRACK_INFO);
									trackInfoTitle = metadata != null && metadata.title != null
											&& metadata.title.length() > 0 ? metadata.title : item.title;
									trackInfoAlbum = metadata != null ? metadata.album : "";
									trackInfoArtist = metadata != null ? metadata.artist : "";
									trackInfoYear = metadata != null ? metadata.year : "";
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(TRACK_INFO);
								}
							});
						}
					}
				};
				
				if (item.isAsset())
				{
					AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
					infoTask2 = assetTask;
					try
					{
						String filename = item.url;
						String folder = playlist != null ? playlist.folder : null;
						// Example: folder "sounds" and file "a.mp3" give "sounds/a.mp3". A null or
						// empty folder uses the file name alone.
						String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					}
					catch (IOException e)
					{
						e.printStackTrace();
						infoTask2 = null;
						pendingItem = null;
						if (uiHandler != null)
						{
							uiHandler.post(new Runnable()
							{
								@Override
								public void run()
								{
									onTrackInfoReady(item, ShoutcastInfo.empty());
								}
							});
						}
						return;
					}
				}
				
				MetadataFetchTask metadataTask = new MetadataFetchTask(metadataListener);
				infoTask2 = metadataTask;
				metadataTask.execute(new String[]{item.url});
				return;
			}
			
			// With no pending item, the progress dialog is removed on the next loop pass instead
			// of being left spinning.
			if (uiHandler != null)
			{
				uiHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(GETTING_TRACK_INFO);
					}
				});
			}
		}
	}
	
	/**
	 * Checks the submenu entries that match the stored modes each time the menu is shown. Repeat
	 * falls back to "off" for any mode other than ONE_TRACK or ALL_TRACKS.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null)
			{
				MenuItem checkedItem = subMenu.findItem(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (mode)
				{
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkedItem = subMenu.findItem(id);
				if (checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Request codes 1 to 3 are the sound types stored by setRingtoneWithPermission. A denial sets
	 * nothing. The pending state is cleared for every code, including codes passed to the
	 * superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults)
	{
	    switch (requestCode)
	    {
	        case 1:
		    	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
		    	{
		    		setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
		    	}
		    	break;
	        case 2:
		    	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
		    	{
		    		setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
		    	}
		    	break;
	        case 3:
		    	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
		    	{
		    		setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
		    	}
		    	break;
	        default:
	        	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	        	break;
	    }
	    pendingRequestType = -1;
	    pendingTrackIndex = -1;
	}
	
	/**
	 * For manager-built playlists, the manager's stored status decides the next step. EXPANDED
	 * re-runs expansion, SAVED reloads the file if it is under a day old, and other statuses do
	 * nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio588536_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle bundle)
	{
		super.onRestoreInstanceState(bundle);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Writes the keys that onCreate reads back, including the odd "LastBad7Html". The info
	 * dialog's scroll offset is captured only while that dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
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
	
	/**
	 * Binds the cache service, then binds the audio service with the START action unless it is
	 * already bound or binding. Each receiver is registered only when its field is null, and
	 * onStop nulls them. updateControls runs last so the controls reflect the service if it is
	 * already connected.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		if (!cacheBound)
		{
			cacheBound = bindService(new Intent(this, AudioCacheService.class), audioCacheConnection, BIND_AUTO_CREATE);
		}
		
		playerType = PodcastPreferences.getPlayerType(this);
		
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev897117.app1027671.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev897117.app1027671.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev897117.app1027671.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev897117.app1027671.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev897117.app1027671.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev897117.app1027671.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev897117.app1027671.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev897117.app1027671.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev897117.app1027671.Audio588536.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev897117.app1027671.Audio588536.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev897117.app1027671.Audio588536.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev897117.app1027671.Audio588536.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev897117.app1027671.Audio588536.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		updateControls();
	}
	
	/**
	 * Stops the pause blink, releases the cache binding and saves a manager-built playlist unless
	 * the manager is already saving or expanding. It then cancels the sync task, unbinds the audio
	 * service and unregisters all three receivers. Cached views are cleared so they are looked up
	 * again, and the spinner is collapsed.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		showStatusView();
		if (cacheBound)
		{
			unbindService(audioCacheConnection);
			cacheBound = false;
		}
		
		if (playlistExpandable && !Audio588536_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		if (serviceBound)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		trackTitleView = null;
		seekBar = null;
		stopRefreshing();
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}
	
	/**
	 * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev897117.app1027671.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev897117.app1027671.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}
	
	/**
	 * Handles playlist manager results. After a load or expansion the stored modes are re-applied
	 * to the incoming playlist, which is then synced into the service and shown. A missing saved
	 * file leads straight to expansion, and an ERROR_EXPANDING status stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev897117.app1027671.Audio588536.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist is replaced. It is true when a service exists and
				// either holds no playlist or holds one equivalent to the old local list. A null
				// service or another list gives false.
				boolean reloadService = !(audioService == null ||
						(audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
				
				// The modes are read from preferences before the swap because the incoming
				// playlist may carry other modes.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				
				Playlist newPlaylist = Audio588536_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					
					// Restore playlist settings
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					
					// re-save playlist to create current item ids
					savePlaylist();
					
					if (reloadService)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					
					// Because a load can finish after the service connected, the controls are
					// refreshed here and the blink is restarted if that playback is paused.
					updateControls();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
				}
			}
			else if ("com.mivorio.dev897117.app1027671.Audio588536.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action))
			{
				expandPlaylist();
			}
			else if ("com.mivorio.dev897117.app1027671.Audio588536.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action))
			{
				boolean reloadService = !(audioService == null ||
						(audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
				
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				
				Playlist newPlaylist = Audio588536_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					
					// Restore playlist settings
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					
					if (reloadService)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				
				// Stops the spinner even when the manager returned no playlist.
				stopRefreshing();
			}
			else if ("com.mivorio.dev897117.app1027671.Audio588536.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action))
			{
			}
			else if ("com.mivorio.dev897117.app1027671.Audio588536.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String s = intent.getStringExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.STATUS");
				if (s != null)
				{
					// An unknown status name makes valueOf throw. Only ERROR_EXPANDING has an
					// effect.
					PlaylistStatus status = PlaylistStatus.valueOf(s);
					switch (status)
					{
						case ERROR_EXPANDING:
							stopRefreshing();
							break;
						default:
							break;
					}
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
	
	/**
	 * Every broadcast is ignored while the service is on another playlist. State changes update
	 * the buttons, title, progress and blink, and then redraw the rows.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if (!isPlayingThisPlaylist())
			{
				return;
			}
			
			if ("com.mivorio.dev897117.app1027671.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.mivorio.dev897117.app1027671.extra.STATE");
				intent.getIntExtra("com.mivorio.dev897117.app1027671.extra.PLAYER_TYPE", 0);
				// A missing or unknown state name makes valueOf throw.
				switch (AudioService.PlaybackState.valueOf(stateName))
				{
				case Preparing:
					if (audioService != null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					showStatusView();
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					setTimeCurrent("0:00");
					break;
				case Stopped:
					resetProgress();
					updatePlayPauseButtons(false);
					showStatusView();
					// A stopped track's title is blanked unless "no track" is already shown, so
					// the idle text is not wiped.
					if (statusText != null &&
						!statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle("");
					}
					break;
				case Playing:
					// A full refresh here restarts the once-a-second progress poll.
					updateControls();
					updatePlayPauseButtons(true);
					showStatusView();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;
				default:
					break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev897117.app1027671.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.mivorio.dev897117.app1027671.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeCurrent(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev897117.app1027671.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.mivorio.dev897117.app1027671.extra.NOW_PLAYING_TEXT");
				// Empty text becomes "no track". New text that arrives after a stop, while a title
				// is shown, is blanked so it does not look like something is playing.
				if (text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else if (audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null &&
						!statusText.equals(getString(R.string.no_track)))
				{
					text = "";
				}
				setTrackTitle(text);
			}
			else if ("com.mivorio.dev897117.app1027671.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev897117.app1027671.broadcast.ERROR".equals(action))
			{
				// Errors replace the title text. They stay there until a new state or text
				// broadcast arrives.
				String error = intent.getStringExtra("com.mivorio.dev897117.app1027671.extra.ERROR_MESSAGE");
				if (error != null)
				{
					setTrackTitle(error);
				}
			}
		}
	}
	
	/**
	 * Reconciles the cache service's per-track records with the playlist on a worker thread. The
	 * activity field must be set before execute. When the service is bound, it also marks the
	 * playing track as streaming, playing or paused, and stops stale playing marks on other rows.
	 * onStop cancels it.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object>
	{
		Audio588536 activity;
		
		@Override
		protected Object doInBackground(Object... params)
		{
			Playlist playlist = activity.playlist;
			boolean changed = false;
			if (playlist != null && activity.audioCacheService != null)
			{
				boolean cacheEnabled = CachePrefs.isCacheEnabled();
				boolean queueEnabled = CachePrefs.isAutoDownloadEnabled();
				if (activity.audioService != null)
				{
					boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When another playlist is playing, AudioItem.empty() stands for the current
					// item, so no row matches isCurrent.
					AudioItem current = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.url;
							boolean isCurrent = item.isSameAs(current);
							
							if (activity.audioCacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								
								// A completed record without cache enabled or without its file on
								// disk is reset to not completed. A DOWNLOADED record becomes
								// completed if the file exists and NONE otherwise.
								if (cacheItem.completed)
								{
									if (!(cacheEnabled && activity.cacheFileExists(cacheItem.fileName)))
									{
										activity.audioCacheService.setItemCompleted(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName))
									{
										activity.audioCacheService.setItemCompleted(uri, true);
									}
									else
									{
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								
								CacheItem.CacheState state = cacheItem.state;
								
								// With auto-download on, queued remote non-live items are
								// downloaded again. Rows still marked playing or streaming that
								// are not the current track become STOPPED.
								if (queueEnabled && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isRemote() && !item.type.isLiveStream())
									{
										activity.audioCacheService.download(item.url);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!isPlaying || !isCurrent))
								{
									activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							if (isPlaying && isCurrent)
							{
								if (activity.audioService.isPlaying())
								{
									activity.audioCacheService.setItemState(uri, activity.audioService.isStreaming()
											? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
								}
								else
								{
									// The current track in any state other than playing or paused
									// is skipped, leaving its record and the changed flag
									// unchanged.
									if (!activity.audioService.isPaused())
									{
										continue;
									}
									activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
								}
								changed = true;
							}
						}
					}
				}
				else
				{
					// With no service bound, only download completion is reconciled. Records that
					// already agree with the file on disk are skipped by the continue statements.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.url;
							
							if (activity.audioCacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								
								if (cacheItem.completed)
								{
									if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName))
										continue;
									
									activity.audioCacheService.setItemCompleted(uri, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									
									if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName))
									{
										activity.audioCacheService.setItemCompleted(uri, true);
									}
									else
									{
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			
			return changed;
		}
		
		@Override
		protected void onCancelled()
		{
		}
		
		/**
		 * Runs on the UI thread. The rows are redrawn only when the task finished uncancelled and
		 * changed at least one record.
		 */
		@Override
		protected void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;
			
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
