/*
 * Runs a playlist screen on top of a bound audio playback service and a bound download-cache
 * service. The playlist is either built straight from resource arrays or loaded and expanded by a
 * separate playlist manager service, and shown in a RecyclerView. Commands leave as intents
 * started on those services (play, pause, seek, load, expand, save, download). Results come back
 * as local broadcasts to the inner receivers, which refresh the seek bar, time labels, title,
 * play/pause buttons and list rows. Whenever either playlist changes, the screen's playlist and
 * the service's are reconciled so that the service keeps its current track when both describe the
 * same list. Shuffle and repeat modes persist in shared preferences, and per-track context menus
 * lead to sound assignment, sharing, downloads and a track-info dialog filled by background
 * lookups.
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

public class Audio588548 extends MivorioActivity
implements View.OnClickListener,PlaylistAdapter.ItemClickListener,PlaylistAdapter.TrackClickListener {

	private static boolean initialized=true;
	/**
	 * Static, so it is shared by every instance of this screen; shouldShowAds asks it whether ads
	 * may be shown.
	 */
	private static MivorioActivity.AdGate helper = new MivorioActivity.AdGate();
	/**
	 * Set only by applyColors, and only when the dark color passed in is not -1; it is then used
	 * as the background of the music controls container.
	 */
	private int controlsBackgroundColor;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. The receivers
	 * compare it with the no_track string to decide whether a stop should blank the title, and it
	 * is saved in and restored from the instance state bundle.
	 */
	private String statusText;
	/**
	 * Registered with the local broadcast manager in onStart and unregistered in onStop. It
	 * therefore updates the controls only while the screen is visible.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action=intent.getAction();
			// Drops every broadcast unless the service currently holds the same playlist as this
			// screen. Without this check, playback started from another playlist would drive this
			// screen's seek bar and title.
			if(!isPlayingThisPlaylist())return;
			if("com.mivorio.dev897117.app1027671.broadcast.STATE_CHANGED".equals(action)) {
				// Get the new state
				String stateName=intent.getStringExtra("com.mivorio.dev897117.app1027671.extra.STATE");
				intent.getIntExtra("com.mivorio.dev897117.app1027671.extra.PLAYER_TYPE", 0);
				// The state arrives as an enum constant name. A missing extra or a name that
				// matches no constant makes valueOf throw, so the sender has to put a valid
				// PlaybackState name in this extra.
				AudioService.PlaybackState state=AudioService.PlaybackState.valueOf(stateName);
				switch(state) {
				// Playing: updateControls resyncs the duration, position and title and starts the
				// one-second progress loop. The pause button is shown and any pause blinking
				// stops.
				case Playing:
					updateControls();
					updatePlayPauseButtons(true);
					showTitleBlink();
					break;
				// Paused: the pause button gives way to the play button, and the current time
				// label starts blinking through titleBlinker until the next state change calls
				// showTitleBlink.
				case Paused:
					updatePlayPauseButtons(false);
					if(titleBlinker!=null)titleBlinker.start();
					break;
				// Stopped: the seek bar and current time are reset to zero. The seek bar is looked
				// up again here because onStop clears the cached field.
				case Stopped:
					if(seekBar==null)seekBar=(SeekBar)findViewById(R.id.seekbar);
					if(seekBar!=null)seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					showTitleBlink();
					// Keeps the "no track" message on screen but blanks any other title, such as
					// the name of the track that just ended.
					if(statusText!=null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				// Preparing: the title is taken from the service at once and the pause button is
				// shown before playback actually starts. A loading track can therefore be paused
				// immediately.
				case Preparing:
					if(audioService!=null)setTrackTitle(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					showTitleBlink();
					if(seekBar!=null)seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					break;
				default:
					break;
				}
				// Every state change refreshes all rows so that per-row playing indicators follow
				// the service. The code assumes recyclerView was set in onCreate.
				RecyclerView.Adapter adapter=recyclerView.getAdapter();
				if(adapter!=null)adapter.notifyDataSetChanged();
			} else if("com.mivorio.dev897117.app1027671.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are ignored until updateControls or the Stopped branch has
				// looked up the seek bar. The value is used both as progress and, formatted, as
				// the time label.
				if(seekBar!=null) {
					int position=intent.getIntExtra("com.mivorio.dev897117.app1027671.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if("com.mivorio.dev897117.app1027671.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text=intent.getStringExtra("com.mivorio.dev897117.app1027671.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes the no_track string. When the service is
				// stopped and the title already shows something else, the title is blanked
				// instead, matching the Stopped branch above.
				if(text==null || text.length()==0) {
					text=getString(R.string.no_track);
				} else if(audioService!=null &&
						  audioService.getState()==AudioService.PlaybackState.Stopped &&
						  statusText!=null &&
						  !statusText.equals(getString(R.string.no_track))) {
					text="";
				}
				setTrackTitle(text);
			} else if("com.mivorio.dev897117.app1027671.broadcast.TRACK_CHANGED".equals(action)) {
			} else if("com.mivorio.dev897117.app1027671.broadcast.ERROR".equals(action)) {
				String msg=intent.getStringExtra("com.mivorio.dev897117.app1027671.extra.ERROR_MESSAGE");
				// Error messages replace the title. updateControls later leaves such a title in
				// place, because it only overwrites empty or no_track titles.
				if(msg!=null)setTrackTitle(msg);
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action=intent.getAction();
			if("com.mivorio.dev897117.app1027671.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if("com.mivorio.dev897117.app1027671.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	
	/**
	 * Handles the playlist manager's results for load, expand and error. Both load and expand hand
	 * the new playlist over through a static holder on the manager class rather than in the
	 * intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action=intent.getAction();
			if("com.mivorio.dev897117.app1027671.Audio588548.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, so it compares the service
				// against the old playlist. It is true when the service has no playlist or holds
				// the same list this screen showed.
				boolean switchPlaylist=audioService!=null &&
									   (audioService.getPlaylist()==null ||
									    audioService.getPlaylist().isSamePlaylist(playlist));
				// Modes are read before the swap. getRepeatMode and getShuffleMode prefer the
				// stored preferences, so the user's current modes override whatever the loaded
				// playlist carries.
				Playlist.RepeatMode repeatMode=getRepeatMode();
				Playlist.ShuffleMode shuffleMode=getShuffleMode();
				Playlist loadedPlaylist=Audio588548_PlaylistManager.getCurrentPlaylist();
				if(loadedPlaylist!=null) {
					playlist=loadedPlaylist;
					playlist.repeatMode=repeatMode;
					playlist.shuffleMode=shuffleMode;
					// The playlist field already points at loadedPlaylist here, so
					// adoptPlaylistIntoService skips its index-matching branch whenever the
					// service holds this very instance.
					adoptPlaylistIntoService(playlist);
					updateAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Save the updated playlist state.
					savePlaylist();
					if(switchPlaylist) {
						// If the background service was already playing
						// and the playlist is the same, set the current
						// playing item.
						audioService.setPlaylist(playlist);
						audioService.startPosition=0;
					}
					// Runs after the service may have received the new playlist, so the controls
					// reflect it. A paused service restarts the blinking time, as
					// onServiceConnected also does.
					updateControls();
					if(audioService!=null &&
					   isPlayingThisPlaylist() &&
					   audioService.getState()==AudioService.PlaybackState.Paused) {
						if(titleBlinker!=null)titleBlinker.start();
					}
				}
			} else if("com.mivorio.dev897117.app1027671.Audio588548.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When the manager reports that no playlist was loaded, the screen falls back to
				// expanding the playlist from its resource arrays. expandPlaylist also starts the
				// refresh spinner.
				expandPlaylist();
			} else if("com.mivorio.dev897117.app1027671.Audio588548.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same swap as the loaded branch, but without savePlaylist. expandPlaylist already
				// asked the manager to save after expanding.
				boolean switchPlaylist=audioService!=null &&
									   (audioService.getPlaylist()==null ||
									    audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode=getRepeatMode();
				Playlist.ShuffleMode shuffleMode=getShuffleMode();
				Playlist loadedPlaylist=Audio588548_PlaylistManager.getCurrentPlaylist();
				if(loadedPlaylist!=null) {
					playlist=loadedPlaylist;
					playlist.repeatMode=repeatMode;
					playlist.shuffleMode=shuffleMode;
					adoptPlaylistIntoService(playlist);
					updateAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if(switchPlaylist) {
						// If the background service was already playing
						// and the playlist is the same, set the current
						// playing item.
						audioService.setPlaylist(playlist);
						audioService.startPosition=0;
					}
				}
				// The spinner started by expandPlaylist stops even when no playlist came back.
				stopRefreshAnimation();
			} else if("com.mivorio.dev897117.app1027671.Audio588548.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if("com.mivorio.dev897117.app1027671.Audio588548.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra names a PlaylistStatus constant, and valueOf throws on any
				// other text. Only ERROR_EXPANDING changes the screen, by stopping the spinner.
				String msgout=intent.getStringExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.STATUS");
				if(msgout!=null) {
					PlaylistStatus status=PlaylistStatus.valueOf(msgout);
					switch(status) {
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
	
	/**
	 * Null until onServiceConnected; every use outside the connection callback checks it first.
	 * onServiceDisconnected leaves it set.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Holds the result of bindService from onStart and is cleared when onStop unbinds, so a later
	 * onStart binds again.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private MetadataCacheTask cacheTask;
	/**
	 * Inflated in onCreateDialog for the result dialog. onPrepareDialog fills it, and
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * The track-info fields hold what the result dialog shows. They are filled by showTrackInfo or
	 * AssetFailureRunnable and saved and restored with the instance state, so the dialog survives
	 * recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose information is being looked up. It is set before the waiting dialog is shown,
	 * read in onPrepareDialog and cleared once results arrive, the lookup fails or the dialog is
	 * cancelled.
	 */
	AudioItem pendingInfoItem;
	/**
	 * The running lookup task. It is cancelled when the waiting dialog is cancelled or the
	 * activity is destroyed, and cleared by showTrackInfo.
	 */
	TrackInfoTask infoTask;
	/**
	 * URL of the last live stream whose Shoutcast query returned nothing. It is volatile so that a
	 * write made on another thread is seen when onPrepareDialog reads it.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays describe a playlist that the manager must expand. It decides
	 * whether onStop saves and onRestart reloads or re-expands.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or adapter update plays track 0; both paths clear it.
	 * onCreate always sets it false.
	 */
	private boolean autoPlayFirst;
	private boolean retainingInstance;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	int activityIndex=-1;
	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType=PlayerType.STREAM;
	/**
	 * Replaced by applyThemeColor during onCreate. It tints the active controls and the active
	 * shuffle and repeat indicators.
	 */
	private int accentColor=-536870913;
	private int inactiveColor=-536870913;
	/**
	 * serviceBound is true only between onServiceConnected and onStop or a disconnect.
	 * serviceBinding stops onStart and playTrack from issuing a second bindService while one is
	 * pending; onStop resets both flags after unbinding.
	 */
	private boolean serviceBound=false;
	private boolean serviceBinding=false;
	/**
	 * These flags gate the per-track context menu entries for sounds and sharing, and the share
	 * action in the options menu.
	 */
	private boolean ringtoneEnabled=true;
	private boolean notificationEnabled=true;
	private boolean alarmEnabled=true;
	private boolean shareEnabled=true;
	private boolean shareActionEnabled=true;
	/**
	 * Non-null only after onCreateOptionsMenu kept the refresh action. Null means spinner requests
	 * are deferred through startProgressWhenReady.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a spinner request made before the menu existed. It is saved in the bundle so a
	 * recreated screen can still show it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the refresh action stays in the options menu. It is set when the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	/**
	 * The playlist this screen shows. When the service holds the same list, onServiceConnected
	 * replaces this with the service's own instance, so the current index and state are shared.
	 */
	private Playlist playlist;
	private AdHelper cacheEntry;
	/**
	 * The view fields are looked up lazily on first use. onStop clears trackTitleView and seekBar
	 * so they are found again after a restart.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Created on the thread that constructs the activity, so runnables posted through it from
	 * lookup callbacks touch views on that thread.
	 */
	private final Handler handler=new Handler();


	/**
	 * If the refresh item exists, its action view is expanded as the spinner now. Otherwise the
	 * request is stored and onCreateOptionsMenu replays it.
	 */
	private void startRefreshAnimation() {
		if(refreshMenuItem!=null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady=false;
		} else {
			startProgressWhenReady=true;
		}
	}

	/**
	 * Clears the deferred request in every case, so a stop issued before the menu exists also
	 * cancels a pending start.
	 */
	private void stopRefreshAnimation() {
		if(refreshMenuItem!=null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady=false;
	}
	
	
	/**
	 * Resyncs all playback controls with the service and finds the seek bar again on each call. If
	 * the service is missing or holds another playlist, the controls go inert: the seek bar is
	 * disabled and the times read 0:00. Otherwise the duration, position, title and buttons are
	 * copied from the service.
	 */
	private void updateControls() {
		seekBar=(SeekBar)findViewById(R.id.seekbar);
		if(seekBar!=null) {
			if(audioService==null ||
			   !isPlayingThisPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				showTitleBlink();
				RecyclerView.Adapter adapter=recyclerView.getAdapter();
				if(adapter!=null)adapter.notifyDataSetChanged();
			} else {
				seekBar.setEnabled(true);
				if(audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is rewritten only when it is empty, shows no_track, or the view is
					// not cached. This keeps an error message in place, and playTrack clears
					// trackTitleView to force a fresh title after a new track starts.
					if(trackTitleView==null ||
					   statusText==null ||
					   statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					String timeText;
					int seek=audioService.getCurrentPosition();
					// A position of -1 means the service has none, and it is shown as 0:00.
					if(seek!=-1) {
						// Update the progress immediately so the time remaining
						// and progress bar is updated immediately rather than
						// waiting until the Handler posts a notification.
						seekBar.setProgress(seek);
						timeText=TimeFormatter.format(seek);
					} else {
						seekBar.setProgress(0);
						timeText="0:00";
					}
					setCurrentTimeText(timeText);
					
					String totalTimeText=null;
					int duration=audioService.getDuration();
					// Duration -1 is treated the same way; for example, a duration of 215000 ms is
					// formatted by TimeFormatter for the total label.
					if(duration!=-1) {
						totalTimeText=TimeFormatter.format(duration);
					} else {
						totalTimeText="0:00";
					}
					setTotalTimeText(totalTimeText);
					if(audioService.isPlaying()) {
						// Starts the one-second polling loop in progressUpdater, which reposts
						// itself only while the service keeps playing.
						seekBar.postDelayed(progressUpdater,1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// The listener is replaced on every call. Only user drags are acted on, and
				// seeking reaches the service only when it is playing this playlist; the label
				// moves either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
					
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
					
					@Override
					public void onProgressChanged(SeekBar seekBar,
												  int progress,
												  boolean fromTouch) {
						if(fromTouch && audioService!=null) {
							if(isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				});
				// Final button state comes from the service's playing flag. updatePlayPauseButtons
				// also checks that this playlist is the service's.
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}
	
	/**
	 * The playlist goes to the manager through its static setter before the service starts, so the
	 * manager has it when the SAVE action arrives. It is written under the fixed JSON file name
	 * that loadPlaylist and expandPlaylist also use.
	 */
	private void savePlaylist() {
		Intent intent=new Intent("com.mivorio.dev897117.app1027671.Audio588548.PlaylistManager.action.SAVE",
								 null,
								 this,
								 Audio588548_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME", 
						"Audio588548_playlist.json");
		Audio588548_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Blinks the current time while playback is paused.
	private BlinkTimer titleBlinker=new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick of titleBlinker flips the current-time label between visible and
			// invisible. The label's visibility therefore alternates while playback stays paused.
			if(currentTimeView!=null) {
				currentTimeView.setVisibility(titleBlinkOn?View.VISIBLE:View.INVISIBLE);
				titleBlinkOn=!titleBlinkOn;
			}
		}
	});
	/**
	 * Visibility applied on the next blink tick, then inverted.
	 */
	private boolean titleBlinkOn=false;
	/**
	 * Stops the blinking and forces the time label visible. Every state other than Paused calls
	 * this, as does onStop.
	 */
	private void showTitleBlink() {
		if(titleBlinker!=null && currentTimeView!=null) {
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Builds the share text for an item. A missing or empty title falls back to the URL alone,
	 * without metadata. Otherwise available artist, album and year are added in brackets: title
	 * "Song", artist "Ann", no album, year "1999" gives "Song (Ann, 1999)". Remote items then get
	 * a space and the URL. The result is wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String trackTitle;
		if(item!=null) {
			trackTitle=item.title;
			if(trackTitle==null || trackTitle.length()==0) {
				trackTitle=item.url;
				if(trackTitle!=null && trackTitle.length()>0) {
					trackTitle=item.url;
				} else {
					trackTitle="";
				}
			} else {
				String artist=item.artist;
				String album=item.album;
				String year=item.year;
				boolean hasArtist=artist!=null && artist.length()>0;
				boolean hasAlbum=album!=null && album.length()>0;
				boolean hasYear=year!=null && year.length()>0;
				if(hasArtist || hasAlbum || hasYear) {
					trackTitle+=" (";
					if(hasArtist) {
						trackTitle+=artist;
						if(hasAlbum) {
							trackTitle+=", "+album;
						}
						if(hasYear) {
							trackTitle+=", "+year;
						}
					} else if(hasAlbum) {
						trackTitle+=album;
						if(hasYear) {
							trackTitle+=", "+year;
						}
					} else if(hasYear) {
						trackTitle+=year;
					}
					trackTitle+=")";
				}
				if(item.isRemote()) {
					if(trackTitle.length()>0)trackTitle+=" ";
					trackTitle+=item.url;
				}
			}
		} else {
			trackTitle="";
		}
		return getString(R.string.listening_to,trackTitle);
	}

	/**
	 * Asks the manager service to load the saved JSON playlist, giving it the maximum age in
	 * milliseconds. The outcome is handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent=new Intent("com.mivorio.dev897117.app1027671.Audio588548.PlaylistManager.action.LOAD",
								 null,
								 this,
								 Audio588548_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME", 
						"Audio588548_playlist.json");
		intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.MAX_AGE_MILLISECS",
						maxAgeMillis);
		startService(intent);
	}

    /**
     * Can be called from a lookup callback. The pending item and task are cleared at once, and all
     * view and dialog work is posted through the handler: the waiting dialog is removed, the
     * track-info fields are filled and the result dialog is shown.
     */
    private void showTrackInfo(final AudioItem item,final ShoutcastInfo info,final TrackInfo tags) {
 		pendingInfoItem=null;
		infoTask=null;
		if(handler!=null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(Audio_DLG_WAITING_FOR_TRACK_INFO);
					String shoutcastStatus;
					// ShoutcastInfo.empty() is compared by identity, so only real stream data adds
					// the song title after a blank line and the status lines built from listener
					// counts and bitrate.
					if(info!=null && info!=ShoutcastInfo.empty()) {
						String sep=System.getProperty("line.separator");
						trackInfoTitle=item.title;
						if(info.getSongTitle().length()>0) {
							trackInfoTitle+=sep+sep+info.getSongTitle();
						}
						shoutcastStatus=
							getString(info.online!=0
											?R.string.metadata_status_online
											:R.string.metadata_status_offline);
						shoutcastStatus+=sep +
									getString(R.string.metadata_current_listeners,
											  info.currentListeners,info.uniqueListeners)+
									sep + 
									getString(R.string.metadata_peak_listeners,
											  info.peakListeners)+
									sep +
									getString(R.string.metadata_max_listeners,
											  info.maxListeners)+
									sep +
									getString(R.string.metadata_bitrate,
											  info.bitrate);
					} else {
						trackInfoTitle=item.title;
						shoutcastStatus="";
					}
					trackInfoShoutcast=shoutcastStatus;
					// Tags are null for stream lookups, so artist, album and year become empty and
					// onPrepareDialog hides their sections.
					trackInfoArtist=tags!=null?tags.artist:"";
					trackInfoAlbum=tags!=null?tags.album:"";
					trackInfoYear=tags!=null?tags.year:"";
					trackInfoDescription=item.description;
					trackInfoScrollY=0;
					showingTrackInfo=true;
					showDialog(Audio_DLG_TRACK_INFO_RESULT);
					isDifferentFromLastBad(item.url);
				}
			});
		}
	}
	
	/**
	 * Reconciles the cache service's records with the files on disk and with the current playback.
	 * The activity field has to be assigned before execute, since every step reads the playlist
	 * and services through it.
	 */
	final class MetadataCacheTask extends AsyncTask<Void,Void,Boolean> {

		Audio588548 activity;

		@Override
		protected void onPostExecute(Boolean success) {
			// Runs on the UI thread and refreshes the list only when the background pass changed a
			// record and the task was not cancelled.
			if(!isCancelled() && success) {
				if(activity.recyclerView!=null) {
					// Refresh the list when cache states changed.
					RecyclerView.Adapter adapter=activity.recyclerView.getAdapter();
					if(adapter!=null)adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	
		@Override
		protected Boolean doInBackground(Void... nothing) {
			boolean updated=false;
			
			// Both the playlist and a bound cache service are needed; otherwise nothing is checked
			// and false is returned.
			if(activity.playlist==null || activity.cacheService==null) {
				if(activity.playlist!=null) {
					AudioCacheService cacheService=activity.cacheService;
				}
				return false;
			}
			
			boolean cacheEnabled=CachePrefs.isCacheEnabled();
			boolean autoDownload=CachePrefs.isAutoDownloadEnabled();

			if(activity.audioService!=null) {
				// With the audio service present, the loop also mirrors the playing item's state
				// into its cache record. The loop stops early on cancellation.
				boolean playingPlaylist=activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
				AudioItem playingItem=playingPlaylist?activity.audioService.getCurrentItem():AudioItem.empty();
				int itemCount=activity.playlist.size();
				for(int i=0;i<itemCount && !isCancelled();++i) {
					AudioItem item=activity.playlist.getItem(i);
					if(item==null)continue;
					String url=item.url;
					boolean isPlayingItem=item.isSameAs(playingItem);
					if(activity.cacheService.hasItem(url)) {
						CacheItem cacheItem=activity.cacheService.getCacheItem(url);
						// If the item is marked as completed, check to see
						// if the file exists or not. If it doesn't exist,
						// mark the item as not completed.
						if(cacheItem.completed) {
							boolean fileExists=false;
							// A completed record counts as present only while caching is enabled
							// and the file resolves through the cache service. Disabling the cache
							// therefore marks every completed item incomplete.
							if(cacheEnabled && activity.isCachedFile(cacheItem.fileName)) {
								fileExists=true;
							}
							if(!fileExists) {
								activity.cacheService.setItemCompleted(url,false);
								updated=true;
							}
						} else if(cacheItem.state==CacheItem.CacheState.DOWNLOADED) {
							// If the music file was downloaded but did not
							// complete, check the file to see if it exists. If
							// it exists, mark the item as completely downloaded.
							// If it doesn't exist, consider it not downloaded.
							boolean fileExists=false;
							if(cacheEnabled && activity.isCachedFile(cacheItem.fileName)) {
								fileExists=true;
							}
							if(fileExists) {
								activity.cacheService.setItemCompleted(url,true);
							} else {
								activity.cacheService.setItemState(url,CacheItem.CacheState.NONE);
							}
							updated=true;
						}
						CacheItem.CacheState cacheState=cacheItem.state;
						// With auto-download on, queued items start downloading unless they are
						// live streams or not downloadable.
						if(autoDownload &&
						   cacheState==CacheItem.CacheState.QUEUED) {
							if(item.isDownloadable() && !item.type.isLiveStream()) {
								activity.cacheService.download(item.url);
							}
						} else if((cacheState==CacheItem.CacheState.PLAYING || 
								   cacheState==CacheItem.CacheState.STREAMING) &&
								  (!playingPlaylist || !isPlayingItem)) {
							activity.cacheService.setItemState(url,CacheItem.CacheState.STOPPED);
							updated=true;
						}
					}
					// The playing item's record is set to STREAMING or PLAYING by the service's
					// mode, or to PAUSED. A stopped item is left as it is.
					if(playingPlaylist && isPlayingItem) {
						if(activity.audioService.isPlaying()) {
							CacheItem.CacheState playingState=null;
							if(activity.audioService.isStreaming()) {
								playingState=CacheItem.CacheState.STREAMING;
							} else {
								playingState=CacheItem.CacheState.PLAYING;
							}
							activity.cacheService.setItemState(url,playingState);
							updated=true;
						} else if(activity.audioService.isPaused()) {
							activity.cacheService.setItemState(url,CacheItem.CacheState.PAUSED);
							updated=true;
						}
					}
				}
			} else {
				// Without the audio service only the file checks run; playback marks are not
				// touched.
				int itemCount=activity.playlist.size();
				for(int i=0;i<itemCount && !isCancelled();++i) {
					AudioItem item=activity.playlist.getItem(i);
					if(item==null)continue;
					String url=item.url;
					if(activity.cacheService.hasItem(url)) {
						CacheItem cacheItem=activity.cacheService.getCacheItem(url);
						// If the item is marked as completed, check to see
						// if the file exists or not. If it doesn't exist,
						// mark the item as not completed.
						if(cacheItem.completed) {
							boolean fileExists=false;
							if(cacheEnabled && activity.isCachedFile(cacheItem.fileName)) {
								fileExists=true;
							}
							if(!fileExists) {
								activity.cacheService.setItemCompleted(url,false);
								updated=true;
							}
						} else if(cacheItem.state==CacheItem.CacheState.DOWNLOADED) {
							// If the music file was downloaded but did not
							// complete, check the file to see if it exists. If
							// it exists, mark the item as completely downloaded.
							// If it doesn't exist, consider it not downloaded.
							boolean fileExists=false;
							if(cacheEnabled && activity.isCachedFile(cacheItem.fileName)) {
								fileExists=true;
							}
							if(fileExists) {
								activity.cacheService.setItemCompleted(url,true);
							} else {
								activity.cacheService.setItemState(url,CacheItem.CacheState.NONE);
							}
							updated=true;
						}
					}
				}
			}
			return updated;
		}
	}
	
	/**
	 * SHUFFLE keeps the current icon and tints it with the accent color. SEQUENTIAL and any other
	 * mode reset the icon and use the inactive tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton=(ImageButton)findViewById(R.id.indicator_shuffle);
		if(shuffleButton!=null) {
			switch(shuffleMode) {
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	/**
	 * Applies a shuffle mode to both playlists, the indicator and the preferences, then optionally
	 * shows a toast. This playlist is reshuffled on every SHUFFLE call, so choosing shuffle again
	 * gives a new order.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
								String message) {
		if(playlist!=null) {
			playlist.shuffleMode=shuffleMode;
			if(shuffleMode==Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist=null;
		if(audioService!=null) {
			servicePlaylist=audioService.getPlaylist();
		}
		if(servicePlaylist!=null) {
			servicePlaylist.shuffleMode=shuffleMode;
			if(shuffleMode==Playlist.ShuffleMode.SHUFFLE) {
				// Only reshuffle the service playlist when it doesn't match
				// this one.
				if(playlist==null || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences settings=getAppPreferences();
		if(settings!=null) {
			SharedPreferences.Editor editor=settings.edit();
			if(editor!=null) {
				// loadShuffleMode reads this name back with valueOf, so it must stay an exact
				// constant name.
				editor.putString("PLAYLIST_MODE",shuffleMode.name());
				editor.commit();
			}
		}
		if(message!=null && message.length()>0)showToast(message);
	}
	
	/**
	 * ONE_TRACK uses the repeat-one icon, and ONE_TRACK and ALL_TRACKS both end with the accent
	 * tint. OFF and any other mode show the plain icon in the inactive tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatButton=(ImageView)findViewById(R.id.indicator_repeat);
		if(repeatButton!=null) {
			switch(repeatMode) {
			default:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case OFF:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(ThemeUtils.resolveColor(this,R.attr.colorPrimary));
				repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	/**
	 * The service takes the mode through its setter, while the playlist field is set directly. The
	 * mode name is stored under REPEAT_MODE for loadRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode,
							   String message) {
		if(audioService!=null) {
			audioService.setRepeatMode(mode);
		}
		if(playlist!=null) {
			playlist.repeatMode=mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences settings=getAppPreferences();
		if(settings!=null) {
			SharedPreferences.Editor editor=settings.edit();
			if(editor!=null) {
				editor.putString("REPEAT_MODE",mode.name());
				editor.commit();
			}
		}
		if(message!=null && message.length()>0)showToast(message);
	}
	
	/**
	 * Both buttons share one listener, which tells them apart by the which argument. Back or a tap
	 * outside goes to onCancel instead.
	 */
	private void showConfirmDialog(String messageText,
			final DialogInterface.OnClickListener onClick,
			final DialogInterface.OnCancelListener onCancel) {
		new android.support.v7.app.AlertDialog.Builder(this)
		.setMessage(messageText)
		.setPositiveButton(android.R.string.ok, onClick)
		.setNegativeButton(android.R.string.cancel, onClick)
		.setOnCancelListener(onCancel)
		.create()
		.show();
	}
	
	/**
	 * Exactly one of play and pause is visible. Pause shows only when true is passed and the
	 * service holds this playlist; for example, Preparing passes true, but if another list is
	 * playing the play button stays.
	 */
	private void updatePlayPauseButtons(boolean buttonsNeedUpdate) {
		boolean showPauseButton=buttonsNeedUpdate && isPlayingThisPlaylist();
		ImageButton button=null;
		if(playButton==null) {
			playButton=(ImageButton)findViewById(R.id.play);
		}
		button=playButton;
		if(button!=null) {
			if(showPauseButton) {
				button.setVisibility(View.GONE);
			} else {
				button.setVisibility(View.VISIBLE);
			}
		}
		if(pauseButton==null) {
			pauseButton=(ImageButton)findViewById(R.id.pause);
		}
		button=pauseButton;
		if(button!=null) {
			if(showPauseButton) {
				button.setVisibility(View.VISIBLE);
			} else {
				button.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * Resolves a cached file name through the cache service and tests whether the file exists. It
	 * returns false when the service is missing or the name is null or empty, and it runs on the
	 * background task's thread.
	 */
	private boolean isCachedFile(String filePath) {
		boolean fileExists=false;
		if(cacheService!=null && filePath!=null && filePath.length()>0) {
			if(new File(cacheService.getFilePath(filePath)).exists()) {
				fileExists=true;
			}
		}
		return fileExists;
	}


	/**
	 * True for any non-null URL other than the last failed stream. With no failure recorded, every
	 * non-null URL differs.
	 */
	private boolean isDifferentFromLastBad(String testHtml) {
		return testHtml!=null && !testHtml.equals(lastBadHtml);
	}

	/**
	 * A color of -1 means the accent comes from the toolbar theme's foreground color. If no
	 * toolbar theme exists, accentColor keeps its previous value. The inactive color is the
	 * theme's secondary color derived from the accent, or the accent itself, and it tints only the
	 * shuffle and repeat indicators.
	 */
	private void applyThemeColor(int color) {
		if(color==-1) {
			int toolbarTheme=ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if(toolbarTheme!=0) {
				color=ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this,toolbarTheme));
				this.accentColor=color;
			}
		} else {
			this.accentColor=color;
		}
		this.inactiveColor=this.accentColor;
		int toolbarTheme=ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if(toolbarTheme!=0) {
			this.inactiveColor=ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this,toolbarTheme), accentColor);
		}
		ImageView b=(ImageView)findViewById(R.id.play);
		if(b!=null)b.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		b=(ImageView)findViewById(R.id.pause);
		if(b!=null)b.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		TextView t=(TextView)findViewById(R.id.track_title);
		if(t!=null)t.setTextColor(accentColor);
		t=(TextView)findViewById(R.id.time_current);
		if(t!=null)t.setTextColor(accentColor);
		b=(ImageView)findViewById(R.id.prev);
		if(b!=null)b.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		b=(ImageView)findViewById(R.id.next);
		if(b!=null)b.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		b=(ImageView)findViewById(R.id.indicator_shuffle);
		if(b!=null)b.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		b=(ImageView)findViewById(R.id.indicator_repeat);
		if(b!=null)b.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		t=(TextView)findViewById(R.id.time_total);
		if(t!=null)t.setTextColor(accentColor);
	}

	/**
	 * The sound request waiting on a dialog, settings page or permission prompt; -1 means none.
	 * They are consumed by onActivityResult and onRequestPermissionsResult and cleared on every
	 * refusal or completion.
	 */
	private int pendingRequestType=-1;
	private int pendingTrackPosition=-1;

	/**
	 * Needs storage write permission before setAsSound. When a rationale is due, a confirm dialog
	 * comes first; otherwise the system prompt shows directly. The request type doubles as the
	 * permission request code so the result handler can map it back to a sound type. If the
	 * permission is already granted, the sound is set at once and the pending fields are cleared.
	 */
	private void checkPermissionAndSetSound(final int requestType,final int position) {
		pendingRequestType=requestType;
		pendingTrackPosition=position;
		if(ContextCompat.checkSelfPermission(Audio588548.this,
											 Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!=PackageManager.PERMISSION_GRANTED) {
			if(ActivityCompat.shouldShowRequestPermissionRationale(Audio588548.this,
																   Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int which) {
								switch(which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio588548.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingRequestType);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestType=-1;
									pendingTrackPosition=-1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								pendingRequestType=-1;
								pendingTrackPosition=-1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(Audio588548.this,
												  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												  requestType);
			}
		} else {
			// Request types other than the three constants do nothing, but the pending fields are
			// still cleared.
			switch(requestType) {
			default:break;
			case REQUESTING_RINGTONE:
				setAsSound(position,RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUESTING_NOTIFICATION_SOUND:
				setAsSound(position,RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUESTING_ALARM_SOUND:
				setAsSound(position,RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingRequestType=-1;
			pendingTrackPosition=-1;
		}
	}

	/**
	 * Installs a freshly loaded playlist into the service when it is safe to do so. An unrelated
	 * list in the service is left alone. For the same list in a different instance, the service's
	 * current track is carried over: first the service's index, else a search by item, then by
	 * URI. For example, a track at index 4 that moved to 6 after a refresh becomes index 6. The
	 * service's player state is copied before the new list is installed.
	 */
	private void adoptPlaylistIntoService(Playlist newPlaylist) {
		if(audioService!=null && newPlaylist!=null) {
			Playlist servicePlaylist=audioService.getPlaylist();
			if(servicePlaylist!=null) {
				if(servicePlaylist!=playlist) {
					// The service playlist is different; keep its current
					// track when it is the same list.
					if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
						// Returns before setPlaylist, so loading this screen never replaces
						// another list the service is playing.
						return;
					}
					int trackIndex=servicePlaylist.getCurrentIndex();
					// The service's index is trusted only if it still points at the item the
					// service reports as current.
					if(trackIndex==-1 ||
					   !AudioItem.areSame(servicePlaylist.getItem(trackIndex),audioService.getCurrentItem())) {
						// Find the playing item in the new playlist.
						AudioItem servicePlaylistItem=audioService.getCurrentItem();
						if(servicePlaylistItem!=null) {
							trackIndex=newPlaylist.indexOf(servicePlaylistItem);
							if(trackIndex==-1) {
								trackIndex=newPlaylist.indexOfUri(servicePlaylistItem.url);
							}
						} else {
							trackIndex=-1;
						}
					}
					// An index of -1, or one outside the new list, leaves the new playlist's own
					// current index unchanged.
					if(newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				newPlaylist.playerState=audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition=0;
		}
	}

	/**
	 * These values are also used as the permission request codes checked in
	 * onRequestPermissionsResult.
	 */
	private static final int REQUESTING_RINGTONE=1;
	private static final int REQUESTING_NOTIFICATION_SOUND=2;
	private static final int REQUESTING_ALARM_SOUND=3;

	private Toast toast=null;

	/**
	 * A single Toast is created once and reused, so a new message replaces the text of the one
	 * already showing. Null or empty messages are ignored.
	 */
	private void showToast(String msg) {
		if(msg!=null && msg.length()>0) {
			if(toast==null) {
				toast=Toast.makeText(this,"",Toast.LENGTH_SHORT);
			}
			if(toast!=null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * Explains why the app needs to change system settings, and on OK opens the system
	 * write-settings page for this package. The pending fields stay set so onActivityResult can
	 * resume the sound request on return; refusal clears them.
	 */
	private void requestWriteSettings(final int requestType,final int position) {
		pendingRequestType=requestType;
		pendingTrackPosition=position;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int which) {
						switch(which) {
						case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev897117.app1027671"));
								// The literal 50 has to equal REQUEST_CODE_WRITE_SETTINGS, or
								// onActivityResult will not recognise the return.
								startActivityForResult(intent, 50);
							}
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestType=-1;
							pendingTrackPosition=-1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingRequestType=-1;
						pendingTrackPosition=-1;
					}
				});
	}

	private void setTotalTimeText(String text) {
		if(totalTimeView==null) {
			totalTimeView=(TextView)findViewById(R.id.time_total);
		}
		if(totalTimeView!=null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Checks, in order: external storage mounted, a playlist, a valid item, not a live stream, and
	 * telephony for ringtones. Each failure shows its own toast. On success the item, the playlist
	 * folder and the RingtoneManager type go to SetRingtoneService.
	 */
	private void setAsSound(int position,int soundType) {
		if(isExternalStorageMounted()) {
			if(playlist!=null) {
				AudioItem item=null;
				if(playlist.isValidIndex(position)) {
					item=playlist.getItem(position);
				}
				if(item!=null) {
					if(item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(soundType)),
								Toast.LENGTH_LONG).show();
					} else {
						boolean hasPhoneService=hasPhoneService();
						// Only ringtones need a phone radio; notification and alarm sounds go
						// ahead on devices without one.
						if(!hasPhoneService && soundType==RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							Intent ringtoneIntent=new Intent(this,SetRingtoneService.class);
							ringtoneIntent.putExtra("com.mivorio.dev897117.app1027671.SetRingtoneService.AUDIO_ITEM",item);
							ringtoneIntent.putExtra("com.mivorio.dev897117.app1027671.SetRingtoneService.AUDIO_FOLDER",playlist.folder);
							ringtoneIntent.putExtra("com.mivorio.dev897117.app1027671.SetRingtoneService.RINGTONE_TYPE", soundType);
							startService(ringtoneIntent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(soundType)),
					Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTimeText(String text) {
		if(currentTimeView==null) {
			currentTimeView=(TextView)findViewById(R.id.time_current);
		}
		if(currentTimeView!=null) {
			currentTimeView.setText(text);
		}
	}
	
	/**
	 * On connect, the service instance is taken from the binder's serviceRef and the screen is
	 * synced to it. An empty service adopts this playlist. For the same list, this screen switches
	 * to the service's instance, so both share one current index. A service playing another list
	 * is left alone.
	 */
	private ServiceConnection audioConnection=new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder internalBinder) {
			audioService=(AudioService)((ServiceBinder)internalBinder).serviceRef.get();
			serviceBound=true;
			updateControls();
			if(audioService!=null &&
			   isPlayingThisPlaylist() &&
			   audioService.getState()==AudioService.PlaybackState.Paused) {
				if(titleBlinker!=null)titleBlinker.start();
			}
			if(playlist!=null && audioService!=null) {
				Playlist servicePlaylist=audioService.getPlaylist();
				if(servicePlaylist==null || servicePlaylist.size()==0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition=0;
					// Auto-resume is switched off whenever the playlist is handed over or shared
					// here.
					audioService.setAutoResume(false);
				} else {
					if(playlist.isSamePlaylist(servicePlaylist)) {
						playlist=servicePlaylist;
						audioService.startPosition=0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter=(PlaylistAdapter)recyclerView.getAdapter();
						if(adapter!=null)adapter.setPlaylist(servicePlaylist);
					}
				}
				// A track requested by the launching intent's AutoPlayTrack extra wins over
				// autoPlayFirst. Both are cleared so a later reconnect does not start playback
				// again.
				if(autoPlayTrack>=0) {
					playTrack(autoPlayTrack);
					autoPlayTrack=-1;
					autoPlayFirst=false;
				} else if(autoPlayFirst) {
					playTrack(0);
					autoPlayFirst=false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}
	
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound=false;
		}
	};
	
	/**
	 * On connect, the cache service is told to switch to the shared audio_cache.dat and is then
	 * given this screen's own cache file to mergeAndDelete. The switch comes before the merge.
	 */
	private ServiceConnection cacheConnection=new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder internalBinder) {
			cacheService=(AudioCacheService)((ServiceBinder)internalBinder).serviceRef.get();
			cacheServiceBound=true;
			cacheService.switchFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio588548_cache.dat");
		}
	
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound=false;
			cacheEntry=null;
		}
	};
	
	/**
	 * Handles the control buttons. Play hands this playlist to the service even if the service was
	 * playing another list, and starts it at the playlist's current index, or index 0 when there
	 * is no playlist.
	 */
	@Override
	public void onClick(View v) {
		if(v!=null) {
			int id=v.getId();
			if(id==R.id.play) {
				if(audioService!=null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition=0;
					Intent playIntent=new Intent(audioService.getPlayAction(),
												 null,
												 this,
												 audioService.getClass());
					int index=0;
					if(playlist!=null)index=playlist.getCurrentIndex();
					playIntent.putExtra("com.mivorio.dev897117.app1027671.extra.TRACK_INDEX",index);
					playIntent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYER_TYPE",
										0);
					startService(playIntent);
					getEventPrefix();
					getString(R.string.Audio588548_activity_title);
					Analytics.logEvent("Audio",
									   "Play",
									   "Audio588548");
				}
			} else if(id==R.id.pause) {
				if(audioService!=null) {
					Intent pauseIntent=new Intent(audioService.getPauseAction(),
												  null,
												  this,
												  audioService.getClass());
					startService(pauseIntent);
				}
			} else if(id==R.id.stop) {
				if(audioService!=null) {
					Intent stopIntent=new Intent(audioService.getStopAction(),
												 null,
												 this,
												 audioService.getClass());
					startService(stopIntent);
				}
			} else if(id==R.id.prev) {
				// When the service holds this playlist, previous and next go to the service.
				// Otherwise only this playlist's cursor moves and the rows refresh, without
				// starting playback.
				if(isPlayingThisPlaylist()) {
					Intent prevIntent=new Intent(audioService.getPreviousAction(),
												 null,
												 this,
												 audioService.getClass());
					startService(prevIntent);
				} else if(playlist!=null) {
					playlist.previous();
					RecyclerView.Adapter adapter=recyclerView.getAdapter();
					if(adapter!=null)adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
				}
			} else if(id==R.id.next) {
				if(isPlayingThisPlaylist()) {
					Intent nextIntent=new Intent(audioService.getNextAction(),
												 null,
												 this,
												 audioService.getClass());
					startService(nextIntent);
				} else if(playlist!=null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter=recyclerView.getAdapter();
					if(adapter!=null)adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
				}
			} else if(id==R.id.indicator_shuffle) {
				// Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
				// SEQUENTIAL.
				Playlist.ShuffleMode shuffleMode=getShuffleMode();
				if(shuffleMode==Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
								   getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
																 getString(R.string.audio_shuffle_is_off));
				}
			} else if(id==R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode=getRepeatMode();
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
				// step.
				switch(repeatMode) {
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
				default:
					break;
				}
			}
		}
	}

	/**
	 * Needs the adapter attached, since the item is fetched from it. If there is no item or no
	 * service, only the playlist index changes. Otherwise the service gets this playlist and a
	 * play intent for the position. It is bound with that same intent if not yet bound, else the
	 * controls refresh at once.
	 */
	private void playTrack(int position) {
		if(playlist!=null)playlist.setCurrentIndex(position);
		AudioItem item=null;
		PlaylistAdapter adapter=(PlaylistAdapter)recyclerView.getAdapter();
		if(adapter!=null) {
			item=(AudioItem)adapter.getItem(position);
		}
		if(item!=null && audioService!=null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition=0;
			audioService.setAutoResume(false);
			Intent playIntent=new Intent(audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());
			playIntent.putExtra("com.mivorio.dev897117.app1027671.extra.TRACK_INDEX",position);
			startService(playIntent);
			// Clearing the cached title view makes updateControls rewrite the title for the new
			// track.
			trackTitleView=null;
			if(!serviceBound) {
				serviceBinding=true;
				bindService(	playIntent,
						audioConnection,
						Context.BIND_AUTO_CREATE);
			} else {
				updateControls();
			}
		}
	}

	/**
	 * Stores the text first so it is saved and compared even when the title view does not exist
	 * yet.
	 */
	private void setTrackTitle(String title) {
		statusText=title;
		if(trackTitleView==null) {
			trackTitleView=(TextView)findViewById(R.id.track_title);
		}
		if(trackTitleView!=null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * A dark color of -1 leaves the controls background unchanged. The normal color goes to
	 * applyThemeColor, where -1 means taking the color from the theme.
	 */
	@Override
	protected final void applyColors(int dark,int normal) {
		if(dark!=-1) {
			controlsBackgroundColor=dark;
			LinearLayout container=(LinearLayout)findViewById(R.id.music_controls);
			if(container!=null) {
				container.setBackgroundColor(controlsBackgroundColor);
			}
		}
		applyThemeColor(normal);
    }

    @Override
	public final String[] getActivityClasses() {
		return Audio588548.this.getResources().getStringArray(R.array.activity_000_classes);
	}

    /**
     * Only the three RingtoneManager types map to a label; any other value throws
     * IllegalArgumentException. Every caller here passes one of the three.
     */
    private String getSoundTypeName(int soundType) {
    	int stringid;
    	switch(soundType) {
		default:
			throw new IllegalArgumentException("Invalid type: "+soundType);
    	case RingtoneManager.TYPE_RINGTONE:stringid=R.string.ringtone;break;
    	case RingtoneManager.TYPE_NOTIFICATION:stringid=R.string.notification_sound;break;
    	case RingtoneManager.TYPE_ALARM:stringid=R.string.alarm_sound;break;
    	}
    	return getString(stringid);
    }

	/**
	 * Returns "audio_event".
	 */
	private static String getEventPrefix() {
		return "Audio".toLowerCase()+"_event";
	}

	/**
	 * Builds the playlist header (path, modes, owner class) and hands it to the manager through
	 * its static holder. The resource ids of the four track arrays travel in the intent.
	 * SAVE_AFTER_EXPANDING asks the manager to save the result under the shared file name. The
	 * spinner starts here and stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
		Intent intent=new Intent("com.mivorio.dev897117.app1027671.Audio588548.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio588548_PlaylistManager.class);

		Playlist.PlaylistExpander exp=new Playlist.PlaylistExpander(this);
		exp.path="Audio588548/playlist_133";
		exp.expandMode=Playlist.ExpandMode.AUTOMATIC;
		exp.shuffleMode=getShuffleMode();
		exp.repeatMode=getRepeatMode();
		exp.ownerClassName=this.getClass().getName();
		Audio588548_PlaylistManager.setCurrentPlaylist(exp.build());
		intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILES_RES_ID",
						R.array.Audio588548_track_files);
		intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.TITLES_RES_ID",
						R.array.Audio588548_track_titles);
		intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						R.array.Audio588548_track_descriptions);
		intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						R.array.Audio588548_track_types);
		intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME", 
						"Audio588548_playlist.json");
		intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter the first time, and later only swaps its playlist. The scroll position
	 * is restored next. Auto-play then happens only when the service is stopped, or paused on a
	 * different list, so ongoing playback of this list is never interrupted.
	 */
	private void updateAdapter() {
		if(recyclerView==null)return;
		if(recyclerView.getAdapter()==null) {
			recyclerView.setAdapter(new PlaylistAdapter(this,
						this,
						this,
						playlist,
						R.layout.audio_list_row_audio588548));
		} else {
			PlaylistAdapter adapter=(PlaylistAdapter)recyclerView.getAdapter();
			if(adapter!=null)adapter.setPlaylist(playlist);
		}
		restoreListPosition();
		if(playlist!=null) {
			if(audioService!=null) {
				if(autoPlayTrack>=0) {
					boolean playListsEqual=playlist.isSamePlaylist(audioService.getPlaylist());
					if(audioService.isStopped() ||
					   (audioService.isPaused() && !playListsEqual)) {
						playTrack(autoPlayTrack);
					}
					// autoPlayTrack is cleared even when the service was busy, so the request is
					// dropped rather than retried. Without a service, both flags survive until
					// onServiceConnected.
					autoPlayTrack=-1;
				} else if(autoPlayFirst) {
					boolean playListsEqual=playlist.isSamePlaylist(audioService.getPlaylist());
					if(audioService.isStopped() ||
					   (audioService.isPaused() && !playListsEqual)) {
						playTrack(0);
					}
				}
				autoPlayFirst=false;
			}
		}
	}

	/**
	 * Shuffle and repeat modes live in this named preferences file. The list position and player
	 * state use getPreferences, which is private to the activity.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("com.mivorio.dev897117.app1027671.AudioActivity",Context.MODE_PRIVATE);
	}

	/**
	 * loadRepeatMode falls back to OFF whenever preferences exist, so the playlist and service
	 * fallbacks apply only when getSharedPreferences returns null. getShuffleMode below follows
	 * the same pattern with SEQUENTIAL.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode=loadRepeatMode();
		if(mode==null) {
			if(playlist!=null) {
				mode=playlist.repeatMode;
			} else if(audioService!=null) {
				mode=audioService.getRepeatMode();
			} else {
				Playlist.RepeatMode defaultMode=Playlist.RepeatMode.OFF;
				mode=defaultMode;
			}
		}
		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode=loadShuffleMode();
		if(mode==null) {
			if(playlist!=null) {
				mode=playlist.shuffleMode;
			} else if(audioService!=null) {
				mode=audioService.getShuffleMode();
			} else {
				Playlist.ShuffleMode defaultMode=Playlist.ShuffleMode.SEQUENTIAL;
				mode=defaultMode;
			}
		}
		return mode;
	}

	/**
	 * valueOf throws if the stored string is not an exact RepeatMode name. setRepeatMode writes
	 * only name() values.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode mode=null;
		SharedPreferences settings=getAppPreferences();
		if(settings!=null) {
			Playlist.RepeatMode defaultMode=Playlist.RepeatMode.OFF;
			String defaultName=defaultMode.name();
			String setting=settings.getString("REPEAT_MODE",defaultName);
			mode=Playlist.RepeatMode.valueOf(setting);
		}
		return mode;
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode mode=null;
		SharedPreferences settings=getAppPreferences();
		if(settings!=null) {
			Playlist.ShuffleMode defaultMode=Playlist.ShuffleMode.SEQUENTIAL;
			String defaultName=defaultMode.name();
			String setting=settings.getString("PLAYLIST_MODE",defaultName);
			mode=Playlist.ShuffleMode.valueOf(setting);
		}
		return mode;
	}

	/**
	 * Scrolls to the index stored by saveListState, or to row 0 if nothing has been stored.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs=getPreferences(Context.MODE_PRIVATE);
		if(prefs!=null) {
			int index=prefs.getInt("listIndex",0);
			if(layoutManager!=null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Stores the first fully visible row, using 0 when none is fully visible. It also records the
	 * playlist's player state and current index, and commits synchronously.
	 */
	private void saveListState() {
		if(layoutManager!=null) {
			int index=layoutManager.findFirstCompletelyVisibleItemPosition();
			if(index==RecyclerView.NO_POSITION)index=0;
			SharedPreferences prefs=getPreferences(Context.MODE_PRIVATE);
			if(prefs!=null) {
				SharedPreferences.Editor editor=prefs.edit();
				if(editor!=null) {
					editor.putInt("listIndex",index);
					if(playlist!=null) {
						editor.putString("playerState",playlist.playerState.name());
						editor.putInt("currentTrack",playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Row taps play that track; negative ids are ignored.
	 */
	@Override
	public final void onItemClick(int id) {
		if(id<0) {
			return;
		}
		playTrack(id);
		getEventPrefix();
		String contextTitle=getString(R.string.Audio588548_activity_title);
		Analytics.logEvent("Audio",
						   "Play",
						   "Audio588548");
	}

	private static boolean isExternalStorageMounted() {
		String state=Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Means only that the service holds the same list, whatever the playback state.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService!=null &&
			   playlist!=null &&
			   playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private int autoPlayTrack=-1;
	
	/**
	 * Posted when an asset file cannot be opened. It fills the dialog from the item's own fields,
	 * uses the URL when the title is blank, and leaves the Shoutcast section empty.
	 */
	final class AssetFailureRunnable implements Runnable {
		private AudioItem item;
		private Audio588548 activity;
		public AssetFailureRunnable(Audio588548 activity,
								AudioItem item) {
			this.activity=activity;
			this.item=item;
		}
		public void run() {
			activity.removeDialog(Audio_DLG_WAITING_FOR_TRACK_INFO);
			String trackTitle;
			String artist="";
			String album="";
			String year="";
			String description="";
			String url="";
			if(item!=null) {
				trackTitle=item.title;
				artist=item.artist;
				album=item.album;
				year=item.year;
				description=item.description;
				url=item.url;
				if(trackTitle==null || trackTitle.trim().length()==0) {
					trackTitle=url;
				}
			} else {
				trackTitle="Unable to get title";
			}
			activity.trackInfoTitle=trackTitle;
			activity.trackInfoArtist=artist;
			activity.trackInfoAlbum=album;
			activity.trackInfoYear=year;
			activity.trackInfoShoutcast="";
			activity.trackInfoDescription=description;
			activity.trackInfoScrollY=0;
			activity.showingTrackInfo=true;
			activity.showDialog(Audio_DLG_TRACK_INFO_RESULT);
		}
	}
	
	/**
	 * Receives tags read from the audio file and shows them without Shoutcast data.
	 */
	public final class TrackInfoCallback implements TrackInfoListener {
		private AudioItem item;
		private Audio588548 activity;
		public TrackInfoCallback(Audio588548 activity,
								AudioItem item) {
			this.activity=activity;
			this.item=item;
		}
		public void onTrackInfo(TrackInfo info) {
			activity.showTrackInfo(item,ShoutcastInfo.empty(),info);
		}
	}
	
	/**
	 * Posted when the waiting dialog is prepared with no pending item; it removes the dialog and
	 * reports the missing item.
	 */
	final class MissingItemRunnable implements Runnable {
		Audio588548 activity;
		public MissingItemRunnable(Audio588548 activity) {
			this.activity=activity;
		}
		public void run() {
			activity.removeDialog(Audio_DLG_WAITING_FOR_TRACK_INFO);
			Toast.makeText(activity,
					R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Receives Shoutcast data for a live stream. Any result is shown. A null result, or an error,
	 * which is routed to onLoaded(null), records the URL and shows the dialog without stream
	 * status.
	 */
	final class ShoutcastCallback implements HtmlFetchTask.LoadCallback {

		private Audio588548 activity;
		private AudioItem item;
		
		public ShoutcastCallback(Audio588548 activity,
								 AudioItem item) {
			this.activity=activity;
			this.item=item;
		}

		public void onLoaded(ShoutcastInfo result) {
			if(result!=null) {
				activity.showTrackInfo(item,result,null);
			} else {
				// Remember the failed stream so it isn't queried again.
				activity.lastBadHtml=item.url;
				activity.showTrackInfo(item,ShoutcastInfo.empty(),null);
			}
		}

		public void onError(String url, int code) {
			onLoaded(null);
		}
	}

	/**
	 * Below API 23 writing system settings needs no runtime grant, so this returns true; from 23
	 * on, Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings() {
		boolean enabled = true;
		if (Build.VERSION.SDK_INT >= 23) {
			enabled = Settings.System.canWrite(this);
		}
		return enabled;
	}

	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * On return from the write-settings page, the pending sound request resumes through the
	 * storage permission check if writing is now allowed, and is dropped otherwise.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_CODE_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if(pendingRequestType!=-1 && pendingTrackPosition!=-1) {
						checkPermissionAndSetSound(pendingRequestType,pendingTrackPosition);
					}
				}
				else {
					pendingRequestType=-1;
					pendingTrackPosition=-1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The request code equals the sound request type. An empty result array, such as from a
	 * cancelled prompt, counts as denied. The pending fields are cleared in every case, including
	 * codes passed on to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,String permissions[],int[] grantResults) {
		switch (requestCode) {
		case REQUESTING_RINGTONE: {
			// If request is cancelled, the result arrays are empty.
			    if (grantResults.length > 0
			       && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackPosition,RingtoneManager.TYPE_RINGTONE);
			    }
			    break;
			}

		case REQUESTING_NOTIFICATION_SOUND:
		    {
		    if (grantResults.length > 0
		       && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackPosition,RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;

		case REQUESTING_ALARM_SOUND: {
			if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackPosition,RingtoneManager.TYPE_ALARM);
				}
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode,permissions,grantResults);
			break;
		}
		pendingRequestType=-1;
		pendingTrackPosition=-1;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The group ID selects the action; the item ID is the track index.
		int id=item.getItemId();
		// A context item id of -1 is passed to super.
		if(id==-1)return super.onContextItemSelected(item);
		int groupId=item.getGroupId();
		Intent intent=null;
		boolean handled=false;
		boolean launchService=false;
	    switch (groupId) {
	    // Sound entries need permission to write system settings first. When that is missing,
	    // requestWriteSettings asks for it and the sound request resumes in onActivityResult. A
	    // disabled entry still reports the event as handled.
	    case 1: // Ringtone
			if(ringtoneEnabled) {
				if(canWriteSettings()) {
					checkPermissionAndSetSound(REQUESTING_RINGTONE,id);
				} else {
					requestWriteSettings(REQUESTING_RINGTONE,id);
				}
			}
	    	handled=true;
	    	break;
	    case 2: // Notification
			if(notificationEnabled) {
				if(canWriteSettings()) {
					checkPermissionAndSetSound(REQUESTING_NOTIFICATION_SOUND,id);
				} else {
					requestWriteSettings(REQUESTING_NOTIFICATION_SOUND,id);
				}
			}
	    	handled=true;
	    	break;
	    case 3: // Alarm
			if(alarmEnabled) {
				if(canWriteSettings()) {
					checkPermissionAndSetSound(REQUESTING_ALARM_SOUND,id);
				} else {
					requestWriteSettings(REQUESTING_ALARM_SOUND,id);
				}
			}
	    	handled=true;
	    	break;
	    // Shares the chosen row's text rather than the now-playing track. Toasts cover a missing
	    // playlist or item.
	    case 4:
			if(shareEnabled) {
				boolean error=false;
				int errorid=0;
				if(playlist!=null) {
					AudioItem playingItem=null;
					playingItem=playlist.getItem(id);
					if(playingItem!=null) {
						String text=buildNowPlayingText(playingItem);
						if(text.length()==0) {
							text=getString(R.string.listening_to,TrackLabels.getLabel(Audio588548.this,activityIndex));
						}
						intent=new Intent(android.content.Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
					} else {
						error=true;
						errorid=R.string.error_could_not_get_selected_item;
					}
				} else {
					error=true;
					errorid=R.string.error_no_playlist;
				}
				if(error)Toast.makeText(Audio588548.this, errorid , Toast.LENGTH_LONG).show();
				if(intent!=null)startActivity(intent);
			}
	    	handled=true;
	    	break;
	    // Only records the item and opens the waiting dialog; onPrepareDialog starts the actual
	    // lookup.
	    case 6:
			if(playlist!=null) {
				AudioItem item2 = playlist.getItem(id);
				if (item2 != null) {
					pendingInfoItem = item2;
					showDialog(Audio_DLG_WAITING_FOR_TRACK_INFO);
				}
			}
	    	handled=true;
	    	break;

		// Download and play. A PendingIntent is built for AudioService to play this track index,
		// carrying the playlist id, manager prefix, title and a nested PendingIntent that reloads
		// the saved playlist. It goes to the bound cache service, or to the cache service through
		// a DOWNLOAD intent with autoplay set.
		case 11: { // Download and play
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(id);
				if (audioItem != null &&
						audioItem.isDownloadable() &&
						!audioItem.type.isLiveStream()) {
					PendingIntent autoplayIntent=null;
					int autoplayRequestCode=RequestCodes.next();
					Playlist autoplayPlaylist=playlist;
					if(autoplayPlaylist!=null) {
						String title=audioItem.title;
						Intent playIntent = new Intent("com.mivorio.dev897117.app1027671.audio.action.PLAY",
								null,
								Audio588548.this,
								AudioService.class);
						playIntent.putExtra("com.mivorio.dev897117.app1027671.extra.TRACK_INDEX",id);
						playIntent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYER_TYPE",0);
						if(autoplayPlaylist!=null) {
							playIntent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYLIST_ID",
												autoplayPlaylist.id);
						}
						playIntent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYLIST_MANAGER_PREFIX",
											Audio588548_PlaylistManager.getPackagePrefix());
						if(title!=null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev897117.app1027671.extra.TITLE", title);
						}
						Intent loadIntent=Audio588548_PlaylistManager.createLoadIntent(Audio588548.this,"Audio588548_playlist.json");
						playIntent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYLIST_LOAD_INTENT",PendingIntent.getService(Audio588548.this,RequestCodes.next(),loadIntent,0));
						autoplayIntent=PendingIntent.getService(Audio588548.this,
											autoplayRequestCode,
											playIntent,
											0);
					}
					if(autoplayIntent!=null) {
						if(cacheService!=null) {
							cacheService.downloadFile(audioItem.url,false,true,autoplayIntent);
						} else {
							Intent intent2 = new Intent("com.mivorio.dev897117.app1027671.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent2.putExtra("com.mivorio.dev897117.app1027671.extra.FROM_URI", audioItem.url);
							intent2.putExtra("com.mivorio.dev897117.app1027671.extra.AUTOPLAY", true);
							intent2.putExtra("com.mivorio.dev897117.app1027671.extra.AUTOPLAY_INTENT",autoplayIntent);
							startService(intent2);
						}
						getEventPrefix();
						getString(R.string.Audio588548_activity_title);
						Analytics.logEvent("Audio",
										   "Play",
										   "Audio588548");
					} else {
						Toast.makeText(Audio588548.this,R.string.error_unable_to_start_audio_service,Toast.LENGTH_LONG).show();
					}
				}
			}
		} handled=true;
	    	break;
		// Download only: with the cache service bound, the download starts directly. Otherwise the
		// DOWNLOAD intent is stored and started after the switch through launchService.
		case 12: { // Download
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(id);
				if (audioItem != null &&
						audioItem.isDownloadable() &&
						!audioItem.type.isLiveStream()) {
					if(cacheService==null) {
						Intent intent2 = new Intent("com.mivorio.dev897117.app1027671.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class);
						intent2.putExtra("com.mivorio.dev897117.app1027671.extra.FROM_URI", audioItem.url);
						intent2.putExtra("com.mivorio.dev897117.app1027671.extra.AUTOPLAY", false);
						launchService=true;
						intent=intent2;
					} else {
						cacheService.download(audioItem.url);
					}
				}
			}
		} handled=true;
	    	break;
		case 13: { // Cancel Download
			if (playlist != null && cacheService != null) {
				AudioItem audioItem = playlist.getItem(id);
				if (audioItem != null) {
					cacheService.cancelDownload(audioItem.url);
				}
			}
		} handled=true;
	    	break;
		case 14: // Play
		case 15: // Play
			playTrack(id);
			getEventPrefix();
			String contextTitle=getString(R.string.Audio588548_activity_title);
			Analytics.logEvent("Audio",
							   "Play",
							   "Audio588548");
			handled=true;
			break;
		// Pause and stop act only when the row is the current item of the list the service holds.
		// Otherwise handled stays false, which only skips the launchService step; the method still
		// returns true.
		case 16: // Pause
			if (audioService != null && playlist != null) {
				boolean playingItemMatchesPlaylist = playlist.isCurrentIndex(id);
				if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
						(playingItemMatchesPlaylist)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(),
							null,
							Audio588548.this,
							audioService.getClass());
					startService(pauseIntent);
					handled = true;
				}
			}
			break;
		case 17: // Stop
			if (audioService != null && playlist != null) {
				boolean playingItemMatchesPlaylist = playlist.isCurrentIndex(id);
				if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playingItemMatchesPlaylist) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					Intent stopIntent = new Intent(audioService.getStopAction(),
							null,
							Audio588548.this,
							audioService.getClass());
					startService(stopIntent);
					handled = true;
				}
			}
			break;
		// Resets the stored cache progress for the row to 0. If it is the service's current item,
		// playback is also sought back to the start.
		case 18: { // Delete Cache (Stop first if currently playing item)
			if (audioService != null && playlist != null) {
				boolean playingItemMatchesPlaylist = playlist.isCurrentIndex(id);
				boolean itemIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) &&
										playingItemMatchesPlaylist;
				if (itemIsPlaying) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setItemProgress(playlist.getUri(id),0);
					}
					handled = true;
				} else {
					if (cacheService != null) {
						cacheService.setItemProgress(playlist.getUri(id),0);
						handled = true;
					}
				}
				if(handled) {
					RecyclerView.Adapter adapter=recyclerView.getAdapter();
					if(adapter!=null)adapter.notifyDataSetChanged();
				}
			}
		}
			break;
		// Deletes the cached file through the bound cache service, or through a DELETE intent
		// started after the switch.
		case 19: { // Delete Cache
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(id);
				if (audioItem != null) {
					if (cacheService == null) {
						Intent intent2 = new Intent("com.mivorio.dev897117.app1027671.AudioCache.action.DELETE",
								null,
								getApplicationContext(),
								AudioCacheService.class);
						intent2.putExtra("com.mivorio.dev897117.app1027671.extra.FROM_URI", audioItem.url);
						launchService=true;
						intent=intent2;
					} else {
						cacheService.deleteFile(audioItem.url);
					}
				}
			}
		}
			handled=true;
	    	break;
	    default:
			return super.onContextItemSelected(item);
	    }
		// Only groups 12 and 19 set launchService, for a cache service that is not bound.
		if(handled) {
			if(launchService) {
				if (intent != null) {
					startService(intent);
				}
			}
		}
		return true;
	}

	/**
	 * Returns false only when the telephony manager reports PHONE_TYPE_NONE; a missing manager
	 * counts as a phone.
	 */
	private boolean hasPhoneService() {
		boolean hasPhoneService=true;
		TelephonyManager telMgr=(TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if(telMgr!=null) {
			if(telMgr.getPhoneType()==TelephonyManager.PHONE_TYPE_NONE) {
				hasPhoneService=false;
			}
		}
		return hasPhoneService;
	}
	
	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio588548_activity_title);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set when the instance is retained across a configuration change, and cleared in onPause.
		retainingInstance=true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	private int lastRotation=-1;

	/**
	 * Sets up views, restores saved state and chooses where the playlist comes from. The controls
	 * stub must be inflated before the buttons are looked up, and recyclerView must exist before
	 * updateAdapter. Service binding waits for onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Obtain handle to broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);

		{
			int activityTitleId=R.string.Audio588548_activity_title;
			setActivityTitle(activityTitleId);
		}

		// Inflates the music controls into the stub. With NO_ID the inflated view keeps the id
		// from its own layout.
		ViewStub stub=(ViewStub)findViewById(R.id.music_controls);
		if(stub!=null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View view=stub.inflate();
			if(view==null) {
				stub.setVisibility(View.GONE);
			}
		}
		if(playButton==null)playButton=(ImageButton)findViewById(R.id.play);
		if(playButton!=null)playButton.setOnClickListener(this);
		if(pauseButton==null)pauseButton=(ImageButton)findViewById(R.id.pause);
		if(pauseButton!=null)pauseButton.setOnClickListener(this);
		ImageButton button=(ImageButton)findViewById(R.id.prev);
		if(button!=null)button.setOnClickListener(this);
		button=(ImageButton)findViewById(R.id.next);
		if(button!=null)button.setOnClickListener(this);
		button=(ImageButton)findViewById(R.id.indicator_shuffle);
		if(button!=null)button.setOnClickListener(this);
		button=(ImageButton)findViewById(R.id.indicator_repeat);
		if(button!=null)button.setOnClickListener(this);

		// The layout must provide this RecyclerView; later code calls it without null checks.
		recyclerView=(RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager=new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean trackInfoShowing=false;
		if(savedInstanceState!=null) {
			showingTrackInfo=savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoShowing=showingTrackInfo;
			// The bundle keys here must match those written in onSaveInstanceState, including the
			// spelling of LastBad7Html.
			lastBadHtml=savedInstanceState.getString("LastBad7Html");
			pendingInfoItem=(AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A lookup still in progress counts as showing track info when the playlist's maximum
			// age is chosen.
			if(pendingInfoItem!=null)trackInfoShowing=true;
			trackInfoTitle=savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum=savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist=savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear=savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast=savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription=savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY=savedInstanceState.getInt("TrackInfoScrollY",0);
			statusText=savedInstanceState.getString("StatusText");
			if(statusText!=null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady=savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction=savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable=savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent=getIntent();
		if(intent!=null) {
			// AutoPlayTrack defaults to -1, meaning no track; updateAdapter or onServiceConnected
			// consume it.
			autoPlayTrack=intent.getIntExtra("AutoPlayTrack",-1);
			intent.getBooleanExtra("fromNotification",false);
		}
		autoPlayFirst=false;

		// If the manager is not already busy, an expandable playlist is loaded from its saved
		// copy. Otherwise the playlist is built at once from the four resource arrays.
		if(!Audio588548_PlaylistManager.isLoading(this)) {
			playlistExpandable=Playlist.isExpandable(this,
										  R.array.Audio588548_track_types,
										  R.array.Audio588548_track_files);
			if(playlistExpandable) {
				needRefreshAction=true;
				// 24*60*60*1000 = 86,400,000 ms, one day; onRestart uses the same value as a
				// literal.
				long maxAgeInMillis=24*60*60*1000;
				// Pass 0 when track info is being restored.
				if(showingTrackInfo || trackInfoShowing) {
					maxAgeInMillis=0;
				}
				loadPlaylist(maxAgeInMillis);
			} else {
				// Build the playlist directly from the resource arrays.
				Playlist.PlaylistExpander exp=
					new Playlist.PlaylistExpander(this);
				exp.path="Audio588548/playlist_133";
				exp=exp.fromResources(	this,
							R.array.Audio588548_track_files,
							R.array.Audio588548_track_titles,
							R.array.Audio588548_track_descriptions,
							R.array.Audio588548_track_types);
				exp.expandMode=Playlist.ExpandMode.AUTOMATIC;
				exp.shuffleMode=getShuffleMode();
				exp.repeatMode=getRepeatMode();
				exp.ownerClassName=this.getClass().getName();
				playlist=exp.build();
				updateAdapter();
			}
		} else {
			// The manager is already busy, so its broadcast will deliver the playlist.
			// Expandability is recomputed only on a fresh start; a recreated screen keeps its
			// saved value. An ongoing expansion resumes the spinner.
			if(savedInstanceState==null) {
				playlistExpandable=Playlist.isExpandable(this,
											  R.array.Audio588548_track_types,
											  R.array.Audio588548_track_files);
				needRefreshAction=playlistExpandable;
			}
			if(Audio588548_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this,(LinearLayout)findViewById(R.id.contentAdLayout));
		
		{
			Display display=((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
			if(display!=null) {
				lastRotation=display.getRotation();
			}
		}
		
		// Runs after the controls are inflated, so the theme tint reaches them.
		applyThemeColor(-1);
	}

    /**
     * Checks the submenu entries that match the current modes. Any shuffle mode other than
     * SEQUENTIAL checks the "on" entry, and any repeat mode other than the two named ones checks
     * "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int menuItemId = R.id.shuffle_mode_off;
				if (getShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL) {
					menuItemId = R.id.shuffle_mode_on;
				}
				MenuItem realItem = subMenu.findItem(menuItemId);
				if (realItem != null) {
					realItem.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int menuItemId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeat = getRepeatMode();
				switch (repeat) {
					case ONE_TRACK:
						menuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuItemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem realItem = subMenu.findItem(menuItemId);
				if (realItem != null) {
					realItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// This entry only shows the no_current_track toast.
			case R.id.goto_current_track: {
				boolean handled = false;
				handled = true;
				Toast.makeText(Audio588548.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				return handled;
			}

			// Shuffle entries fall through to super's result after changing the mode. Repeat
			// entries return true only when a playlist exists, and otherwise fall through.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					return true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					return true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					return true;
				}
				break;
			// Prefers the service's now-playing text when it is prepared and the text is neither
			// empty nor no_track, and appends the URL for remote items. Otherwise the text comes
			// from this playlist's current item. The track label is the last fallback.
			case R.id.share: {
				AudioItem playingItem = null;
				String text = "";
				if (audioService != null && audioService.isPrepared()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, trackTitle);
					}
					playingItem = audioService.getCurrentItem();
					if (playingItem != null && playingItem.isRemote()) {
						if (text.length() > 0) text += " ";
						text += playingItem.url;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (text.length() == 0)
					text = getString(R.string.listening_to, TrackLabels.getLabel(Audio588548.this, activityIndex));
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
				startActivity(intent);
				return true;
			}
			// The list position is saved first so restoreListPosition returns to the same row once
			// the expanded playlist arrives.
			case R.id.refresh:
				saveListState();
				expandPlaylist();
				getEventPrefix();
				String contextTitle = getString(R.string.Audio588548_activity_title);
				Analytics.logEvent("Audio",
								   "Refresh",
								   "Audio588548");
				return true;
			case R.id.stop: {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(stopIntent);
				}
				return true;
			}

		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The refresh action is kept only when needRefreshAction is set. A spinner request that
	 * arrived before the menu existed is replayed now that the item is available.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (!shareActionEnabled) {
			menu.removeItem(R.id.share);
		} else {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		if(needRefreshAction) {
			refreshMenuItem=menu.findItem(R.id.refresh);
			if(startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem=null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Dialog ids for showDialog and removeDialog. onCreateDialog and onPrepareDialog switch on
	 * them.
	 */
	private static final int Audio_DLG_WAITING_FOR_TRACK_INFO=3;
	private static final int Audio_DLG_TRACK_INFO_RESULT=2;


	/**
	 * The group ids added here (6, 1, 2, 3 and 4) select the branches of onContextItemSelected,
	 * and each item id is the track index. The ringtone entry is left out on devices without
	 * telephony.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu,int id) {
		if(playlist!=null && playlist.isValidIndex(id)) {
			AudioItem item=playlist.getItem(id);
			if(item!=null) {
				menu.setHeaderTitle(item.title);
				menu.add(6,
						id,
						0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if(ringtoneEnabled &&
			   hasPhoneService()) {
				menu.add(1,
						 id,
						 0,
						 R.string.audio_context_menu_ringtone);
			}
			if(notificationEnabled) {
				menu.add(2,
						 id,
						 0,
						 R.string.audio_context_menu_notification_sound);
			}
			if(alarmEnabled) {
				menu.add(3,
						 id,
						 0,
						 R.string.audio_context_menu_alarm_sound);
			}
			if(shareEnabled) {
				menu.add(4,
						 id,
						 0,
						 R.string.audio_context_menu_share);
			}
		}
	}
	/**
	 * Binds the cache service and the audio service with the START action, unless a bind is done
	 * or pending. The receivers are registered only when null, and onStop nulls them, so nothing
	 * is registered twice. The final updateControls shows the inert state until the connection
	 * arrives.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		if (!cacheServiceBound) {
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
		
		playerType=PodcastPreferences.getPlayerType(this);
		if( !serviceBound && !serviceBinding) {
			serviceBinding=true;
			Intent audioServiceIntent=new Intent("com.mivorio.dev897117.app1027671.audio.action.START",
												 null,
												 this,
												 AudioService.class);
			audioServiceIntent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYER_TYPE",
										0);
			bindService(audioServiceIntent,
						audioConnection,
						Context.BIND_AUTO_CREATE);
		}
		if(audioServiceReceiver==null) {
			IntentFilter filter=new IntentFilter("com.mivorio.dev897117.app1027671.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev897117.app1027671.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev897117.app1027671.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev897117.app1027671.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev897117.app1027671.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver=new AudioServiceReceiver();
			if(audioServiceReceiver!=null)broadcastManager.registerReceiver(audioServiceReceiver,filter);
		}
		if(setRingtoneReceiver==null) {
			IntentFilter filter=new IntentFilter("com.mivorio.dev897117.app1027671.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev897117.app1027671.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver=new SetRingtoneReceiver();
			if(setRingtoneReceiver!=null)broadcastManager.registerReceiver(setRingtoneReceiver,filter);
		}
		if(playlistManagerReceiver==null) {
			IntentFilter filter=new IntentFilter("com.mivorio.dev897117.app1027671.Audio588548.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev897117.app1027671.Audio588548.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev897117.app1027671.Audio588548.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev897117.app1027671.Audio588548.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev897117.app1027671.Audio588548.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver=new PlaylistManagerReceiver();
			if(playlistManagerReceiver!=null)broadcastManager.registerReceiver(playlistManagerReceiver,filter);
		}
		updateControls();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For expandable playlists, the manager's stored status decides: EXPANDED runs expansion
		// again, and SAVED reloads the saved copy with a one-day maximum age.
		if(playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status=Audio588548_PlaylistManager.readStatus(this);
			if(status==PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if(status==PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * Undoes onStart: unbinds both services and unregisters the receivers, so no broadcast touches
	 * views while the screen is stopped. The cached title view and seek bar are cleared, which
	 * also ends the progress loop on its next run.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		showTitleBlink();
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}
		
		// Save state of the currently playing track
		if(playlistExpandable &&
		   !Audio588548_PlaylistManager.isSaving(Audio588548.this)) {
			// Skipped while the manager is already saving, so two saves of the same file are never
			// queued together.
			savePlaylist();
		}
		
		if(cacheTask!=null) {
			cacheTask.cancel(true);
			cacheTask=null;
		}

		if(serviceBound) {
			unbindService(audioConnection);
			serviceBound=false;
			serviceBinding=false;
		}
		if(audioServiceReceiver!=null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver=null;
		}
		if(setRingtoneReceiver!=null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver=null;
		}
		if(playlistManagerReceiver!=null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver=null;
		}
		trackTitleView=null;
		seekBar=null;
		stopRefreshAnimation();
	}

	/**
	 * Cancels a running lookup and drops the pending item before the activity is destroyed.
	 */
	@Override
	public void onDestroy() {
		// A lookup still running would show its dialog on this destroyed page.
		if(infoTask!=null) {
			infoTask.cancel(true);
			infoTask=null;
		}
		pendingInfoItem=null;
		super.onDestroy();
	}

	/**
	 * The dialog's scroll offset is read live from its view only while the result dialog is
	 * showing; otherwise the last stored offset is not written. The keys must match those read in
	 * onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if(pendingInfoItem!=null) {
			outState.putParcelable("GettingTrackInfo",pendingInfoItem);
		}
		outState.putString("LastBad7Html",lastBadHtml);
		outState.putBoolean("ShowingTrackInfo",showingTrackInfo);
		if(showingTrackInfo && trackInfoView!=null) {
			View view=trackInfoView.findViewById(R.id.scrollview);
			if(view!=null) {
				trackInfoScrollY=view.getScrollY();
				outState.putInt("TrackInfoScrollY",trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle",trackInfoTitle);
		outState.putString("TrackInfoAlbum",trackInfoAlbum);
		outState.putString("TrackInfoArtist",trackInfoArtist);
		outState.putString("TrackInfoYear",trackInfoYear);
		outState.putString("TrackInfoShoutcast",trackInfoShoutcast);
		outState.putString("TrackInfoDescription",trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady",startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction",needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable",playlistExpandable);
		outState.putString("StatusText",statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	    super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onPrepareDialog(int id,Dialog dialog) {
		super.onPrepareDialog(id,dialog);
		if(id==Audio_DLG_TRACK_INFO_RESULT) {
			// Does nothing when the dialog is not marked as showing or its view has not been
			// created.
			if(!showingTrackInfo || trackInfoView==null) return;
			TextView titleText=(TextView)trackInfoView.findViewById(R.id.title_text);
			if(titleText!=null) {
				titleText.setText(trackInfoTitle!=null && trackInfoTitle.length()>0 ?
										trackInfoTitle:
										getString(R.string.track_has_no_title));
			}
			View heading=trackInfoView.findViewById(R.id.artist_heading);
			View line=trackInfoView.findViewById(R.id.artist_line);
			TextView info=(TextView)trackInfoView.findViewById(R.id.artist_text);
			// Each section (artist, album, year, Shoutcast, description) shows its heading,
			// divider and text only when its value is non-empty; otherwise all three are hidden.
			if(trackInfoArtist!=null && trackInfoArtist.length()>0) {
				if(heading!=null)heading.setVisibility(View.VISIBLE);
				if(line!=null)line.setVisibility(View.VISIBLE);
				if(info!=null) {
					info.setText(trackInfoArtist);
					info.setVisibility(View.VISIBLE);
				}
			} else {
				if(heading!=null)heading.setVisibility(View.GONE);
				if(line!=null)line.setVisibility(View.GONE);
				if(info!=null)info.setVisibility(View.GONE);
			}
			heading=trackInfoView.findViewById(R.id.album_heading);
			line=trackInfoView.findViewById(R.id.album_line);
			info=(TextView)trackInfoView.findViewById(R.id.album_text);
			if(trackInfoAlbum!=null && trackInfoAlbum.length()>0) {
				if(heading!=null)heading.setVisibility(View.VISIBLE);
				if(line!=null)line.setVisibility(View.VISIBLE);
				if(info!=null) {
					info.setText(trackInfoAlbum);
					info.setVisibility(View.VISIBLE);
				}
			} else {
				if(heading!=null)heading.setVisibility(View.GONE);
				if(line!=null)line.setVisibility(View.GONE);
				if(info!=null)info.setVisibility(View.GONE);
			}
			heading=trackInfoView.findViewById(R.id.year_heading);
			line=trackInfoView.findViewById(R.id.year_line);
			info=(TextView)trackInfoView.findViewById(R.id.year_text);
			if(trackInfoYear!=null && trackInfoYear.length()>0) {
				if(heading!=null)heading.setVisibility(View.VISIBLE);
				if(line!=null)line.setVisibility(View.VISIBLE);
				if(info!=null) {
					info.setText(trackInfoYear);
					info.setVisibility(View.VISIBLE);
				}
			} else {
				if(heading!=null)heading.setVisibility(View.GONE);
				if(line!=null)line.setVisibility(View.GONE);
				if(info!=null)info.setVisibility(View.GONE);
			}
			heading=trackInfoView.findViewById(R.id.shoutcast_heading);
			line=trackInfoView.findViewById(R.id.shoutcast_line);
			info=(TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if(trackInfoShoutcast!=null && trackInfoShoutcast.length()>0) {
				if(heading!=null)heading.setVisibility(View.VISIBLE);
				if(line!=null)line.setVisibility(View.VISIBLE);
				if(info!=null) {
					info.setText(trackInfoShoutcast);
					info.setVisibility(View.VISIBLE);
				}
			} else {
				if(heading!=null)heading.setVisibility(View.GONE);
				if(line!=null)line.setVisibility(View.GONE);
				if(info!=null)info.setVisibility(View.GONE);
			}
			heading=trackInfoView.findViewById(R.id.description_heading);
			line=trackInfoView.findViewById(R.id.description_line);
			info=(TextView)trackInfoView.findViewById(R.id.description_text);
			if(trackInfoDescription!=null && trackInfoDescription.length()>0) {
				if(heading!=null)heading.setVisibility(View.VISIBLE);
				if(line!=null)line.setVisibility(View.VISIBLE);
				if(info!=null) {
					info.setText(trackInfoDescription);
					info.setVisibility(View.VISIBLE);
					// The saved scroll offset is restored only when a description is shown. It is
					// posted so it applies after the dialog has been laid out.
					final ScrollView scroller=(ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if(scroller!=null) {
						Runnable r=new Runnable() {
							public void run() {
								scroller.scrollTo(0,trackInfoScrollY);
							}
						};
						scroller.post(r);
					}
				}
			} else {
				if(heading!=null)heading.setVisibility(View.GONE);
				if(line!=null)line.setVisibility(View.GONE);
				if(info!=null)info.setVisibility(View.GONE);
			}
		} else if(id==Audio_DLG_WAITING_FOR_TRACK_INFO) {
			// Preparing the waiting dialog starts the lookup. A missing item posts the error. Live
			// streams use a Shoutcast fetch, assets are read through a file descriptor, and
			// anything else goes to MetadataFetchTask by URL.
			AudioItem item=pendingInfoItem;
			if(item==null) {
				if(handler!=null) {
					handler.post(new MissingItemRunnable(Audio588548.this));
				}
        		return;
        	} else if(item.type.isLiveStream()) {
				// A stream that failed last time skips the network query and shows its dialog at
				// once without stream status.
				if(isDifferentFromLastBad(item.url)) {
					pendingInfoItem=item;
					HtmlFetchTask task=new HtmlFetchTask(new ShoutcastCallback(Audio588548.this, item));
					infoTask=task;
					task.execute(item.url);
					return;
				}
				showTrackInfo(item,ShoutcastInfo.empty(),null);
				return;
			}
			pendingInfoItem=item;
			TrackInfoCallback callback=new TrackInfoCallback(this,item);
			if(item.isAsset()) {
				AssetInfoTask task=new AssetInfoTask(callback);
				infoTask=task;
				try {
					String url=item.url;
					// Asset paths are relative to the playlist folder: folder "music" and URL
					// "a.mp3" open "music/a.mp3". Without a folder the URL is used as it is.
					String assetPath=playlist!=null ? playlist.folder : null;
					if(assetPath!=null && !"".equals(assetPath)) {
						url=assetPath+"/"+url;
					}
					AssetFileDescriptor fd=getAssets().openFd(url);
					task.execute(fd);
				} catch(IOException e) {
					e.printStackTrace();
					infoTask=null;
					pendingInfoItem=null;
					if(handler!=null) {
						handler.post(new AssetFailureRunnable(Audio588548.this,item));
					}
					return;
				}
				return;
			}
			MetadataFetchTask task=new MetadataFetchTask(callback);
			infoTask=task;
			task.execute(item.url);
    	}
    }

	/**
	 * The result dialog keeps its inflated view in trackInfoView. OK or cancel clears
	 * showingTrackInfo, so the dialog is not restored after recreation.
	 */
	@Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog=null;
    	switch(id) {
    	case Audio_DLG_TRACK_INFO_RESULT:
			LayoutInflater inflater=LayoutInflater.from(Audio588548.this);
			trackInfoView = inflater.inflate( R.layout.audio_track_info, null);
			android.support.v7.app.AlertDialog.Builder builder=new android.support.v7.app.AlertDialog.Builder(this);
			builder.setCancelable(true);
			builder.setView(trackInfoView);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) {
					showingTrackInfo=false;
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo=false;
				}
			});
			dialog=builder.create();
    		break;
    	case Audio_DLG_WAITING_FOR_TRACK_INFO:
			ProgressDialog progressDialog=new ProgressDialog(this);
			dialog=progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the waiting dialog stops the lookup and drops the pending item, so no
			// result dialog appears later.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if(infoTask!=null) {
						infoTask.cancel(true);
						infoTask=null;
						pendingInfoItem=null;
						removeDialog(Audio_DLG_WAITING_FOR_TRACK_INFO);
					}
				}
			});
    		break;
    	default:
    		dialog=super.onCreateDialog(id);
    		break;
    	}
    	return dialog;
    }

	@Override
	public void onPause() {
		super.onPause();
		// The list position is saved on every pause, so restoreListPosition finds it after a
		// restart.
		saveListState();
		retainingInstance=false;
	}
	
	/**
	 * Each run copies the service position into the seek bar and label. It reposts itself one
	 * second later only while the service is playing and a seek bar is cached, so pausing,
	 * stopping or onStop ends the loop.
	 */
	private Runnable progressUpdater=new Runnable() {
		@Override
		public void run() {
			if(audioService!=null) {
				if(seekBar!=null) {
					String timeText;
					int seek=audioService.getCurrentPosition();
					if(seek!=-1) {
						seekBar.setProgress(seek);
						timeText=TimeFormatter.format(seek);
					} else {
						seekBar.setProgress(seek);
						timeText="0:00";
					}
					setCurrentTimeText(timeText);
					if(audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater,1000);
					}
				}
			}
		}
	};
	
	@Override
	protected final boolean shouldShowAds() {
		// Ad visibility is decided by the shared gate, passing this activity and "none".
		return helper.isAllowed( this, "none" ); 
	}

	@Override
	protected final void setContentLayout() {
		// The audio_main layout must hold the views onCreate looks up, including the recycler and
		// the controls stub.
		setContentView(R.layout.audio_main);
	}

	@Override
	public final void refreshAds() {
		super.refreshAds();
		// Reloads the content banner after the base refresh.
		AdManager.loadBanner(this,(LinearLayout)findViewById(R.id.contentAdLayout));
	}

}
