/*
 * Shows one playlist of audio tracks in a RecyclerView with a control bar, and drives playback
 * through a bound AudioService and downloads through a bound AudioCacheService. The playlist is
 * either built at once from resource arrays or loaded or expanded in the background by
 * Audio588541_PlaylistManager, whose results come back as local broadcasts handled by
 * PlaylistManagerReceiver. Playback state reaches the screen in three ways: onServiceConnected,
 * AudioServiceReceiver broadcasts, and a one-second progressUpdater loop. Context and options
 * menus lead to ringtone setting (after permission steps), sharing, track-info dialogs filled by
 * background tasks, and cache actions. onStart binds the services and registers the receivers, and
 * onStop undoes each of these and saves the playlist, so the two methods must stay paired.
 */
package com.mivorio.dev897117.app1027671;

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

public class Audio588541 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackClickListener {
    private static boolean sFirstRun = true;
    /**
     * Static gate shared by all instances; shouldShowAds asks it with the key "none" whether
     * banners may be shown.
     */
    private static MivorioActivity.AdGate sMivorio = new MivorioActivity.AdGate();

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. It is the maximum-age extra sent with LOAD in
     * onRestart, and in onCreate unless track info was showing or being fetched, in which case 0
     * is sent instead.
     */
    private static final long MIN_UPDATE_INTERVAL_MILLISECS = 24 * 60 * 60 * 1000L;

    // Request codes
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    // Dialog ids
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids passed to showDialog and removeDialog. onCreateDialog builds each dialog once, and
     * onPrepareDialog fills it in every time it is shown.
     */
    private static final int DIALOG_PROGRESS = 3;

    /**
     * Set to null when the cache service disconnects.
     */
    private AdHelper adapterHolder;

    // Controls state tracking
    private String statusText;

    /**
     * Each tick flips the current-time view between visible and invisible, which makes the time
     * blink while playback is paused. titleBlinkOn holds the visibility the next tick will apply,
     * and the tick does nothing until the view has been looked up.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run()
        {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Forces the view visible after stopping, because a stop during the invisible phase would
     * otherwise leave the time hidden until the next blink.
     */
    private void stopTitleBlink()
    {
        if (titleBlinker != null && timeCurrentView != null) {
            // Stop the blinker and make sure the text is visible
            titleBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called when the service reports Paused for this activity's playlist; stopTitleBlink is the
     * only way the blinking ends.
     */
    private void startTitleBlink()
    {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * The three request codes double as selectors: requestRingtonePermission and
     * onRequestPermissionsResult map code 1 to ringtone type 1, code 2 to type 2 and code 3 to
     * type 4.
     */
    private final int permission_request_fileOp = 1;

    private final int permission_request_notification = 2;

    private final int permission_request_alarm = 3;

    // Copy of last requested code saved off to track while waiting for permission result
    private int pendingRequestCode = -1;

    /**
     * Playlist position the pending ringtone request applies to. It is kept here because the
     * permission answer arrives in a later callback that carries only the request code.
     */
    private int pendingRequestValue = -1;

    // Used to animate the refresh option menu button
    private boolean refreshIconSpinning;

    // Set to true if the refresh action is shown
    private boolean needRefresh;

    // Set to true if the playlist can be refreshed
    private boolean playlistExpandable;

    // Services
    private AudioService audioService;
    /**
     * Set from the return value of bindService in onStart and again in onServiceConnected, so it
     * is already true while the connection is still pending.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * True only between onServiceConnected and an unbind or disconnect. Checking it before using
     * audioService is not enough on its own, because onDestroy nulls audioService directly.
     */
    private boolean serviceBound = false;

    /**
     * Prevents a second bindService while a bind is in flight. Only onStop clears it, so after an
     * unexpected disconnect the service is not rebound until the activity stops and starts again.
     */
    private boolean bindRequested = false;

    /**
     * Cancelled and cleared in onStop so that a running sync does not report into a stopped
     * activity.
     */
    private CacheSyncTask cacheSyncTask;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Every receiver is registered with this local manager in onStart and unregistered in onStop,
     * so only in-process broadcasts reach them.
     */
    private LocalBroadcastManager localBroadcastManager;

    // Controls
    private TextView trackTitleView;
    /**
     * Inflated each time the track-info dialog is created. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    // Stuff for track info dialog
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the description, captured on save and reapplied by a post in
     * onPrepareDialog once the layout is done.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched. Metadata callbacks compare their item with this field and
     * drop a result whose request has been replaced or cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running fetch task, whichever kind onPrepareDialog started. Cancelling the progress
     * dialog or destroying the activity cancels it.
     */
    TrackInfoTask metadataTask;
    /**
     * Stream URL whose last metadata fetch failed; isNewStatus refuses to fetch it again. volatile
     * makes a write made in a fetch callback visible to the UI thread that reads it.
     */
    volatile String lastBadHtml;

    // Playlist management
    private Playlist playlist;

    // RecyclerView
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    // State tracking
    int currentTrackIndex = -1;

    /**
     * When true, track 0 is played as soon as both the playlist and the service are available;
     * onServiceConnected and refreshList both consume it. onCreate resets it to false.
     */
    private boolean pendingRefresh;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false in onPause.
     */
    private boolean activityPaused;

    // Refresh action menu
    private MenuItem refreshMenuItem;

    private TextView timeCurrentView;
    private TextView timeTotalView;
    private SeekBar seekBar;

    /**
     * Read from PodcastPreferences each time the activity starts.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is reused so that a new message replaces the one on screen instead of queueing
     * behind it.
     */
    private Toast toast = null;

    // Colors
    private int layoutBackgroundColor;
    /**
     * Default icon colors until applyThemeColors, called at the end of onCreate, replaces them
     * with theme-derived values.
     */
    private int activeIconColor = 0xdfffffff;
    private int inactiveIconColor = 0xdfffffff;

    /**
     * Menu feature switches: the context menu adds an entry only when its flag is true, and
     * onContextItemSelected checks the same flag again before acting.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    // General purpose handler
    private final Handler handler = new Handler();

    private boolean titleBlinkOn = false;

    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;

    // This can be set to allow autoplay when the service is bound
    private int autoPlayTrack = -1;

    /**
     * Reconciles the activity's playlist with the service's when the bind completes: adopts the
     * service's copy if both describe the same playlist, or gives the service ours if it has none,
     * then handles pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder and the service is read from its reference. If
            // that yields null, the null checks below skip the playlist steps, but updateModeIcons
            // still runs.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Always update controls here
            updateControls();

            // Set title to paused status if needed
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Taking the service's object means the shuffle order and current index the
                    // activity shows are the ones actually playing, and later changes to either
                    // side reach both.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // This is the same playlist, use the service's copy
                        playlist = servicePlaylist;

                        // Playback started from the activity begins at the start of the track and
                        // does not resume automatically.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        // Update adapter
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Service has an empty list, give it ours
                    audioService.setPlaylist(playlist);

                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // Check for auto-play
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingRefresh = false;
                } else {
                    if (pendingRefresh) {
                        playTrack(0);
                        pendingRefresh = false;
                    }
                }
            }
            // Runs last because getShuffleMode and getRepeatMode may fall back on the playlist,
            // which may have just been replaced.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // This is not an unbind, we've lost the service somehow.  In this case,
            // we will leave bindRequested true so it is not rebound unless the activity
            // stops then starts again.
            serviceBound = false;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * SEQUENTIAL resets the drawable and dims the button. SHUFFLE keeps the current drawable and
     * uses the active color. Any other value takes the sequential look and returns early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveIconColor;
                    break;
                case SHUFFLE:
                    color = activeIconColor;
                    break;
                default:
                    // Default to sequential
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to both the activity's and the service's playlist, then updates the icon,
     * saves the mode under "PLAYLIST_MODE" and shows the message when it is not empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // When the service holds the same object as the activity, that object was shuffled just
        // above and hasSameOrder matches it, so it is not shuffled a second time. A separate
        // service copy with a different order, or a service list with no activity list, is
        // shuffled here.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getSavedShuffleMode reads the new value at once.
                editor.commit();
            }
        }

        // The options-menu paths pass null and get no toast; the shuffle button passes a message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF and ALL_TRACKS share the plain repeat drawable, and ONE_TRACK uses the repeat-one
     * drawable. Only OFF uses the inactive color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveIconColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeIconColor;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeIconColor;
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Tells the service first, then the activity's playlist, then updates the icon and saves the
     * mode under "REPEAT_MODE", which getRepeatMode reads back before anything else.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both icons show the effective mode, which comes from the saved preference first and from the
     * playlist or service only when no preferences file is available.
     */
    private void updateModeIcons()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Expanding the refresh item's action view shows its animation. Without a menu item yet, the
     * flag defers the start to onCreateOptionsMenu.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshIconSpinning = false;
        } else {
            // The animation has not started yet but the spinning icon will be shown when the
            // option menu is created (via onCreateOptionsMenu)
            refreshIconSpinning = true;
        }
    }

    /**
     * Clearing the flag even when no item exists stops a later onCreateOptionsMenu from restarting
     * an animation that has already ended.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // Need to set this false so it does not start the animation later in onCreateOptionsMenu
        refreshIconSpinning = false;
    }

    /**
     * On connect, audio_cache.dat is selected first and Audio588541_cache.dat is then passed to
     * mergeAndDelete, in that order.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio588541_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the flag lets the next onStart bind again.
            cacheBound = false;
            adapterHolder = null;
        }
    };

    /**
     * The time views are found lazily and kept in fields; a missing view makes the call a no-op.
     */
    private void setCurrentTimeText(String text)
    {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setTotalTimeText(String text)
    {
        if (timeTotalView == null) {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    /**
     * Resets both the knob and the current-time label; the total time is left as it is.
     */
    private void resetSeekBar()
    {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Rebuilds the control bar from the service. It enables seeking and shows real times only when
     * the service plays this activity's playlist; otherwise it resets everything to zero, shows
     * the no-track title and refreshes the list.
     */
    private void updateControls()
    {
        // Always looked up again, since onStop drops the cached seek bar.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            boolean currentPlaylistPlaying = audioService != null && isCurrentPlaylistPlaying();
            if (currentPlaylistPlaying) {
                seekBar.setEnabled(true);
                // Only read positions once the service has a media player
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when it has not been set or still shows the
                    // no-track placeholder, so an error message or a newer broadcast text is kept.
                    // playTrack nulls trackTitleView to force this branch.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    String s;
                    // -1 means the service has no position; the bar and label then show zero.
                    // Times are taken as milliseconds by TimeFormatter.format.
                    if (position != -1) {
                        seekBar.setProgress(position);

                        // Assume millisecond
                        s = TimeFormatter.format(position);
                    } else {
                        // Set progress to 0
                        seekBar.setProgress(0);
                        s = "0:00";
                    }
                    setCurrentTimeText(s);

                    position = audioService.getDuration();
                    if (position != -1) {
                        // Assume millisecond
                        s = TimeFormatter.format(position);
                    } else {
                        s = "0:00";
                    }
                    setTotalTimeText(s);

                    // Update the countdown timer
                    if (audioService.isPlaying()) {
                        // Starts the one-second progressUpdater loop, which reposts itself while
                        // playing. Each call here adds one more post to the queue.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is set again on every call. It reacts only to user drags, and it
                // seeks only when this activity's playlist is the one playing, though the label
                // follows the knob either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only update if the user moved the knob
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                // Only seek if we are the current playlist
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar p1)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar p1)
                    {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Disable the seek bar when no player
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                // Update adapter so controls get hidden/shown as needed
                RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds "title (album, artist, year)" from whichever parts are present, adds the URL for
     * remote items, falls back to the bare URL when there is no title, and wraps the result in the
     * listening_to string.
     */
    private String getNowPlayingText(AudioItem item)
    {
        String s = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                s = title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // For example, title "Song", no album, artist "Ann" and year "1999" give "Song
                // (Ann, 1999)"; with none of the three the result is just "Song".
                if (hasAlbum || hasArtist || hasYear) {
                    s = s + " (";
                    if (hasAlbum) {
                        s = s + album;
                        if (hasArtist) {
                            s = s + ", " + artist;
                        }
                        if (hasYear) {
                            s = s + ", " + year;
                        }
                    } else if (hasArtist) {
                        s = s + artist;
                        if (hasYear) {
                            s = s + ", " + year;
                        }
                    } else if (hasYear){
                        s = s + year;
                    }
                    s = s + ")";
                }
                // Remote items always have their URL appended after a space, even when the title
                // already gives some text.
                if (item.isRemote()) {
                    s = s + (s.length() > 0 ? " " : "") + item.url;
                }
            } else {
                String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    s = item.url;
                }
            }
        }
        // A null item, or one with neither title nor URL, still yields the formatted string with
        // an empty argument.
        return getString(R.string.listening_to, s);
    }

    /**
     * statusText is saved even when the view cannot be found, so onSaveInstanceState and the
     * placeholder checks in updateControls and the receiver still see the latest text.
     */
    private void setTrackTitle(String text)
    {
        // Save this text
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Exactly one of the two buttons is visible at a time. Pause shows only when the service is
     * playing and holds this activity's playlist; in every other case play shows.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean enable = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (enable) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (enable) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                // Refresh the toast message
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * True for any non-null URL other than the last one whose fetch failed. Example: after a fetch
     * of stream A fails, opening info for A shows empty stream info, while stream B is still
     * fetched.
     */
    private boolean isNewStatus(String status)
    {
        return status != null && !status.equals(lastBadHtml);
    }

    /**
     * The playlist is handed over through a static field that must be set before the SAVE intent
     * starts the service, since the intent carries only the file name.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev897117.app1027671.Audio588541.PlaylistManager.action.SAVE", null, this, Audio588541_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME", "Audio588541_playlist.json");
        Audio588541_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The manager replies with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the receiver
     * expands the playlist in the latter case.
     */
    private void loadPlaylist(long maxAgeMilliSecs)
    {
        Intent intent = new Intent("com.mivorio.dev897117.app1027671.Audio588541.PlaylistManager.action.LOAD", null, this, Audio588541_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME", "Audio588541_playlist.json");
        intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Builds an empty playlist with the current modes and this class as owner, hands it to the
     * manager, and sends the resource array ids to fill it from. SAVE_AFTER_EXPANDING asks the
     * manager to save the result. The animation started here stops on PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev897117.app1027671.Audio588541.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio588541_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio588541/playlist_126";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio588541_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILES_RES_ID", R.array.Audio588541_track_files);
        intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio588541_track_titles);
        intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio588541_track_descriptions);
        intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio588541_track_types);
        intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME", "Audio588541_playlist.json");
        intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The first call creates the adapter and later calls only swap its playlist. It then restores
     * the saved scroll and starts any pending auto-play or pending refresh playback.
     */
    private void refreshList()
    {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio588541));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so play starts when the service is stopped, or when it
                // is paused on a different playlist. Example: paused on this same playlist,
                // nothing plays, yet autoPlayTrack is still cleared.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending refresh the method returns here, before pendingRefresh is
                // cleared on the last line.
                if (!pendingRefresh) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            // Cleared only when both the playlist and the service exist, so a refresh requested
            // before the bind stays pending for onServiceConnected.
            pendingRefresh = false;
        }
    }

    // Brings the service playlist in line with a newly loaded playlist
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // When the service plays a different playlist the method returns and the service keeps its
        // own list. When the service has no list, newPlaylist is installed as it is.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // A service holding this very object needs no index matching, only the player
                // state copy below.
                if (servicePlaylist != playlist) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // See if the same track is in the list
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem requiredItem = audioService.getCurrentItem();
                        if (requiredItem != null) {
                            index = newPlaylist.indexOf(requiredItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(requiredItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // At this point index is either the current track, or -1
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state into the new list before the service
                // receives it, so rows shown from it match the player.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * The task and pending item are cleared at once, and everything that touches dialogs and the
     * track-info fields is posted to the handler so it runs on the UI thread.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                    @Override
                    public void run()
                    {
                        removeDialog(DIALOG_PROGRESS);
                        String shoutcastInfo = "";
                        // ShoutcastInfo.empty() is compared by identity, so only that exact
                        // object, or null, skips the stream details.
                        if (info != null && info != ShoutcastInfo.empty()) {
                            String lineSep = System.getProperty("line.separator");
                            if (info.getSongTitle().length() > 0) {
                                // When the server reports a song title it is shown under the track
                                // title after a blank line, using the platform's line separator.
                                trackInfoTitle = item.title + lineSep + lineSep + info.getSongTitle();
                            } else {
                                trackInfoTitle = item.title;
                            }
                            shoutcastInfo =
                                getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSep +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSep +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + lineSep +
                                getString(R.string.metadata_bitrate, info.bitrate);
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = shoutcastInfo;
                        // Artist, album and year are cleared so values from an earlier file-based
                        // dialog do not show for a stream.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        // Show the dialog
                        showDialog(DIALOG_TRACK_INFO);
                        isNewStatus(item.url);
                    }
                });
        }
    }

    /**
     * Brings cache states in line with the files on disk and with what the service is playing, and
     * returns true if any state was changed. The activity field must be assigned before execute,
     * since doInBackground uses it without a check.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        Audio588541 activity;

        @Override
        protected Boolean doInBackground(Void[] p1)
        {
            boolean retVal = false;
            // Needs both a playlist and a bound cache service; otherwise nothing is changed and
            // false is returned.
            if (activity.playlist != null && activity.audioCacheService != null) {
                int count;
                boolean keepCached = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // If we are not playing the current playlist, then don't match items
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem trackItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    count = activity.playlist.size();
                    // Cancellation is checked before each item, so a cancel in onStop stops the
                    // loop between items.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            boolean isPlayingItem = item.isSameAs(trackItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.completed) {
                                    // keepCached is part of the test, so with caching disabled
                                    // every completed entry counts as missing and loses its
                                    // completed flag.
                                    final boolean exists = keepCached && activity.audioCacheService != null && cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!exists) {
                                        // File no longer exists, delete the reference
                                        activity.audioCacheService.setItemCompleted(uri, false);
                                        retVal = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    final boolean exists = keepCached && activity.audioCacheService != null && cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (exists) {
                                        // File exists, make sure it is declared as complete
                                        activity.audioCacheService.setItemCompleted(uri, true);
                                    } else {
                                        // File doesn't exist, remove the cache state
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    retVal = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued items start downloading unless
                                // they are live streams or cannot be downloaded.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.url);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                           cacheState == CacheItem.CacheState.STREAMING) {
                                    // Only the item the service is currently playing may stay
                                    // PLAYING or STREAMING; any other such entry is reset to
                                    // STOPPED.
                                    if (!samePlaylist || !isPlayingItem) {
                                        // Only the current item can be playing or streaming
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                        retVal = true;
                                    }
                                }
                            }
                            // The playing item is marked STREAMING or PLAYING while audio runs and
                            // PAUSED while paused; it is not touched when stopped.
                            if (samePlaylist && isPlayingItem) {
                                // Make sure item shows fact that it is playing or streaming
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    retVal = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    retVal = true;
                                }
                            }
                        }
                    }
                } else {
                    // No audio service, only check the cached files
                    count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.completed) {
                                    final boolean exists = keepCached && activity.audioCacheService != null && cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!exists) {
                                        // File no longer exists, delete the reference
                                        activity.audioCacheService.setItemCompleted(uri, false);
                                        retVal = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    final boolean exists = keepCached && activity.audioCacheService != null && cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (exists) {
                                        // File exists, make sure it is declared as complete
                                        activity.audioCacheService.setItemCompleted(uri, true);
                                    } else {
                                        // File doesn't exist, remove the cache state
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    retVal = true;
                                }
                            }
                        }
                    }
                }
            }
            return retVal;
        }

        @Override
        protected void onCancelled()
        {
        }

        /**
         * Runs on the UI thread and refreshes the list only when something changed and the task
         * was not cancelled.
         */
        @Override
        protected void onPostExecute(Boolean result)
        {
            if (!isCancelled()) {
                if (result && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Moves the seek bar once a second. It reposts itself only while the service is playing, so
     * the loop ends on its own when playback stops and updateControls starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A -1 position is passed to setProgress as it is and the label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);

                        // Assume millisecond
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Makes the index current, hands the playlist to the service and sends a play intent carrying
     * the index; when not yet bound, the same intent is used to bind. The row must exist in the
     * adapter, since nothing is sent for a missing item.
     */
    private void playTrack(int index)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // recyclerView is set in onCreate, so this must not run earlier.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if(item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev897117.app1027671.extra.TRACK_INDEX", index);
                startService(intent);
                // Set this so text gets reset to playing in updateControls below
                trackTitleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    /**
     * A private preferences file for the repeat and shuffle modes, separate from the activity
     * preferences used for scroll and state.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev897117.app1027671.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved preference wins. getSavedRepeatMode returns OFF when the key is missing and null
     * only when no preferences object is returned, so the playlist and service fallbacks apply
     * only in that case.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scroll position comes from the activity's own preferences under "listIndex", 0 by default.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible, and, when there is a
     * playlist, its player state and current track. Nothing is written before the layout manager
     * exists.
     */
    private void saveScrollAndState()
    {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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
     * "Playing" here means the service holds the same playlist as the activity, whatever the
     * player's state; most controls act only when this is true.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * From API 23 changing system sounds needs a separate write-settings grant; earlier versions
     * need none.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Phone type 0 is PHONE_TYPE_NONE. A missing TelephonyManager counts as having telephony, so
     * the ringtone entry stays available.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    private static boolean isExternalStorageMounted()
    {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument;
     * dismissing by back goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Stores the pending request, then either shows a rationale dialog, asks for storage
     * permission directly, or, when it is already granted, sets the sound at once. When asking,
     * the answer arrives in onRequestPermissionsResult under the same request code.
     */
    private void requestRingtonePermission(int requestCode, int index)
    {
        pendingRequestCode = requestCode;
        pendingRequestValue = index;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    ActivityCompat.requestPermissions(Audio588541.this,
                                            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                } else {
                                    pendingRequestCode = -1;
                                    pendingRequestValue = -1;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestValue = -1;
                            }
                        });
                // The rationale path returns without clearing the pending values; the dialog's
                // buttons or the permission result clear them.
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Request code 3 (alarm) maps to ringtone type 4; codes 1 and 2 map to types of the same
        // number.
        switch (requestCode) {
            case 1:
                setRingtone(index, 1);
                break;
            case 2:
                setRingtone(index, 2);
                break;
            case 3:
                setRingtone(index, 4);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingRequestValue = -1;
    }

    /**
     * Shows an explanation, then opens the system screen where the user can allow this package to
     * change settings. onActivityResult checks the grant and continues with
     * requestRingtonePermission.
     */
    private void requestWriteSettingsPermission(int requestCode, int index)
    {
        pendingRequestCode = requestCode;
        pendingRequestValue = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.mivorio.dev897117.app1027671"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                        } else {
                            pendingRequestCode = -1;
                            pendingRequestValue = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestValue = -1;
                    }
                });
    }

    /**
     * Checks storage, playlist, item, that the item is not a live stream and, for type 1,
     * telephony; each failure shows a toast and returns. Otherwise SetRingtoneService receives the
     * item, the playlist folder and the type.
     */
    private void setRingtone(int index, int ringtoneType)
    {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasTelephony() && ringtoneType == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev897117.app1027671.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev897117.app1027671.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev897117.app1027671.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Type 1 gives the ringtone name, 2 the notification-sound name and 4 the alarm-sound name;
     * any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int resId;
        if (ringtoneType != 4) {
            switch (ringtoneType) {
                case 1:
                    resId = R.string.ringtone;
                    break;
                case 2:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    @Override
    protected final void applyColors(int background, int color)
    {
        // -1 means keep the current background.
        if (background != -1) {
            layoutBackgroundColor = background;
            LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(layoutBackgroundColor);
            }
        }
        applyThemeColors(color);
    }

    /**
     * -1 takes the active color from the toolbar theme's foreground. The inactive color is the
     * theme's secondary color for that active color, or equals the active color when no toolbar
     * theme is found.
     */
    private void applyThemeColors(int color)
    {
        if (color == -1) {
            // This will get the current theme
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                // If found then get the color associated with the current theme
                activeIconColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            activeIconColor = color;
        }
        inactiveIconColor = activeIconColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), activeIconColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeIconColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeIconColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeIconColor);
        }
    }

    /**
     * The menu group id encodes the action and the item id encodes the row position;
     * onContextItemSelected reads both back. Nothing is added for an invalid position.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Create the context menu
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                // Use title of item
                menu.setHeaderTitle(item.title);
                // Group 6 (track info) is offered only when the row has an item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Group 1 (ringtone) also needs telephony, matching the check in setRingtone.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        // Play the selected item
        playTrack(position);
        getEventName();
        getString(R.string.Audio588541_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio588541");
    }

    /**
     * Dispatches on the group id set when the menu was built, with the item id as playlist index.
     * An id of -1 and unknown groups go to the superclass; every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int index = menuItem.getItemId();

        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();

        switch (groupId) {
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(permission_request_fileOp, index);
                    } else {
                        requestWriteSettingsPermission(permission_request_fileOp, index);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(permission_request_notification, index);
                    } else {
                        requestWriteSettingsPermission(permission_request_notification, index);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(permission_request_alarm, index);
                    } else {
                        requestWriteSettingsPermission(permission_request_alarm, index);
                    }
                }
                break;
            case 4: {
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            // get posting text
                            String postingText = getNowPlayingText(item);
                            // if empty, make up a sentence
                            if (postingText.length() == 0) {
                                // Fallback share text built from TrackLabels and
                                // currentTrackIndex.
                                postingText = getString(R.string.listening_to, TrackLabels.getLabel(this, currentTrackIndex));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, postingText);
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
            }
            // Group 6 only stores the item and opens the progress dialog; onPrepareDialog then
            // starts the matching metadata fetch.
            case 6: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        pendingItem = item;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;
            }
            case 11: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    // If the item can be cached, download it and play it afterwards
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Two separate codes from RequestCodes.next keep the play and load
                        // PendingIntents distinct, since PendingIntents that share a request code
                        // and an equal intent are reused by the system.
                        int requestCode = RequestCodes.next();
                        Playlist localPlaylist = playlist;
                        String trackTitle = item.title;

                        // Create an intent to play the currently selected track
                        Intent playIntent = new Intent("com.mivorio.dev897117.app1027671.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev897117.app1027671.extra.TRACK_INDEX", index);
                        // The play intent is built for AudioService itself rather than the bound
                        // instance, because it is fired later by the cache service, after the
                        // download completes.
                        playIntent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYER_TYPE", 0);

                        if (localPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYLIST_ID", localPlaylist.id);
                        }

                        // Pass the prefix for the correct playlist manager
                        playIntent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYLIST_MANAGER_PREFIX", Audio588541_PlaylistManager.getActionPrefix());

                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev897117.app1027671.extra.TITLE", trackTitle);
                        }

                        // Intent to reload the playlist in case the service needs it
                        Intent loadIntent = Audio588541_PlaylistManager.createLoadIntent(this, "Audio588541_playlist.json");
                        playIntent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        // And an intent (launcher) to start it after the file is downloaded
                        PendingIntent launcher = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (launcher != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // is sent as a DOWNLOAD intent with AUTOPLAY set and the launcher
                            // attached.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(item.url, false, true, launcher);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev897117.app1027671.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev897117.app1027671.extra.FROM_URI", item.url);
                                intent.putExtra("com.mivorio.dev897117.app1027671.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev897117.app1027671.extra.AUTOPLAY_INTENT", launcher);
                                startService(intent);
                            }

                            getEventName();
                            getString(R.string.Audio588541_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio588541");
                        } else {
                            // tell the user
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } break;
            // Group 12 downloads without playing; live streams and items that cannot be downloaded
            // are skipped.
            case 12: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    // If the item can be cached, then do it
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item.url);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev897117.app1027671.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev897117.app1027671.extra.FROM_URI", item.url);
                            intent.putExtra("com.mivorio.dev897117.app1027671.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
            } break;
            case 13: {
                // Cancel a download in progress
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.url);
                    }
                }
            } break;
            case 14:
            case 15: {
                // Play the selected item
                playTrack(index);
                getEventName();
                getString(R.string.Audio588541_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio588541");
            } break;
            // Group 16 pauses only when the service plays this playlist and the row is its current
            // track.
            case 16: {
                // Pause if this is the current item of the service playlist
                boolean inServicePlaylist = false;
                if (audioService != null && playlist != null) {
                    inServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (inServicePlaylist) {
                        inServicePlaylist = playlist.isCurrentIndex(index);
                    }
                }
                if (inServicePlaylist) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } break;
            case 17: {
                // Stop if this is the current item of the service playlist
                boolean inServicePlaylist = false;
                if (audioService != null && playlist != null) {
                    inServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (inServicePlaylist) {
                        inServicePlaylist = playlist.isCurrentIndex(index);
                    }
                }
                if (inServicePlaylist) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } break;
            // Group 18 seeks the current track to 0 and clears its saved progress; for other rows
            // it only clears the saved progress, which needs the cache service.
            case 18: {
                // Reset the play position to 0
                boolean handled = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        }
                        handled = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        handled = true;
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } break;
            // Group 19 deletes the cached file, directly or through a DELETE intent when the cache
            // service is not bound.
            case 19: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        // Delete the item
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(item.url);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev897117.app1027671.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev897117.app1027671.extra.FROM_URI", item.url);
                            startService(intent);
                        }
                    }
                }
            } break;
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        return true;
    }

    /**
     * Play sends the playlist's current index, or 0 without a playlist. Previous and next go
     * through the service when it plays this playlist and otherwise only move the local index.
     * Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null) {
            // The seek bar has a different listener
            int id = view.getId();
            Intent intent;
            if (id == R.id.play) {
                if (audioService != null) {
                    // The play button always hands the activity's playlist to the service first,
                    // so pressing play switches the service to this playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev897117.app1027671.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getString(R.string.Audio588541_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio588541");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // Without playback of this playlist, previous only moves the highlighted
                    // current track and redraws the list.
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
                if (isCurrentPlaylistPlaying()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
                // The current mode comes from getShuffleMode, so the toggle starts from the saved
                // preference.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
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

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio588541_activity_title);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final boolean shouldShowAds() {
        // "none" is the key the static gate is asked with.
        return sMivorio.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void refreshAds()
    {
        // After the superclass refresh, the banner in contentAdLayout is loaded again.
        super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS_PERMISSION: {
                // Without the grant, the pending request is dropped; with it, the stored code and
                // index resume the storage-permission step.
                if (!canWriteSettings()) {
                    pendingRequestCode = -1;
                    pendingRequestValue = -1;
                } else if (pendingRequestCode != -1 && pendingRequestValue != -1) {
                    // Request file access now
                    requestRingtonePermission(pendingRequestCode, pendingRequestValue);
                }
            } break;
        }
        super.onActivityResult(requestCode, resultCode, resultIntent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Wires the control bar and list, restores saved state, picks up auto-play, then obtains the
     * playlist either from the manager in the background or by building it directly from the
     * resource arrays, and finally applies theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio588541_activity_title);

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
            musicControls.setInflatedId(-1);
            View view = musicControls.inflate();
            if (view == null) {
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
        ImageButton next = (ImageButton) findViewById(R.id.prev);
        if (next != null) {
            next.setOnClickListener(this);
        }
        next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        next = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (next != null) {
            next.setOnClickListener(this);
        }
        next = (ImageButton) findViewById(R.id.indicator_repeat);
        if (next != null) {
            next.setOnClickListener(this);
        }

        // Create the RecyclerView and its layout manager
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // recyclerView is used without null checks in several methods, so the layout must contain
        // R.id.recycler.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean refreshPlaylist = false;

        // Restore the state saved on a config change
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch still in progress at recreation forces a fresh playlist load below by making
            // the maximum age 0.
            if (pendingItem != null) {
                refreshPlaylist = true;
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
            refreshIconSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            // The "fromNotification" extra is read and discarded.
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingRefresh = false;

        // When the manager is already loading, its reply will arrive through the receiver, so only
        // the refresh flags are set and the animation resumed.
        if (!Audio588541_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio588541_track_types, R.array.Audio588541_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // If the track info is showing, then allow reloading even if not stale
                long maxAge = showingTrackInfo || refreshPlaylist ? 0 : MIN_UPDATE_INTERVAL_MILLISECS;
                loadPlaylist(maxAge);
            } else {
                // A playlist that cannot be expanded is built right away from the same resource
                // arrays and shown without involving the manager.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio588541/playlist_126";
                Playlist.PlaylistExpander expander = builder.fromResources(this, R.array.Audio588541_track_files, R.array.Audio588541_track_titles, R.array.Audio588541_track_descriptions, R.array.Audio588541_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // After recreation the flags already came from the saved state, so they are recomputed
            // only on a first creation.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio588541_track_types, R.array.Audio588541_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio588541_PlaylistManager.isExpanding(this)) {
                // Expanding message pending, make sure we animate
                startRefreshAnimation();
            }
        }

        // Volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display d = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (d != null) {
            lastRotation = d.getRotation();
        }
        applyThemeColors(-1);
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The info dialog clears showingTrackInfo on OK and on cancel, so it is not shown again after
     * recreation. The progress dialog's cancel stops the running fetch and forgets the pending
     * item.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).
                    setCancelable(true).
                    setView(trackInfoView).
                    setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface p1, int p2)
                            {
                                showingTrackInfo = false;
                            }
                        }).
                    setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface p1)
                            {
                                showingTrackInfo = false;
                            }
                        }).
                    create();
                break;
            case DIALOG_PROGRESS:
                // Dialog is for showing progress when we fetch track info
                ProgressDialog d = new ProgressDialog(this);
                dialog = d;
                d.setMessage(getString(R.string.getting_track_info));
                d.setIndeterminate(true);
                d.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface p1)
                    {
                        // Only a running task is cancelled and the dialog removed; with no task
                        // the cancel just closes the dialog.
                        if (metadataTask != null)
                        {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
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

    @Override
    public void onDestroy()
    {
        // Cancelling the fetch and clearing the item here keeps callbacks that arrive later from
        // showing a dialog for a destroyed activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Inflates the menu, shows share as an always-visible action when enabled and keeps refresh
     * only when needRefresh is set, starting any animation requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // Should the share menu icon be shown?
        if (shareActionEnabled) {
            MenuItem mi = menu.findItem(R.id.share);
            if (mi != null) {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (mi != null) {
                    mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    mi.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Set the refresh icon if we need to show it
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // If we were in the middle of refreshing, then restart refresh after action bar is ready
            if (refreshIconSpinning) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(menuInflater, menu);
    }

    /**
     * Share text comes from the prepared service, then from the playlist's current item, then from
     * a fallback. Refresh saves the scroll and state before expanding. Items left with handled
     * false are also passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = true;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.share: {
                String postingText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    // The service's text is used unless it is empty or the no-track placeholder; a
                    // remote item adds its URL.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        postingText = getString(R.string.listening_to, title);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.isRemote()) {
                        postingText += (postingText.length() > 0 ? " " : "") + item.url;
                    }
                } else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item = playlist.getCurrentItem();
                    postingText = getNowPlayingText(item);
                }
                // If empty, make up a sentence
                if (postingText.length() == 0) {
                    postingText = getString(R.string.listening_to, TrackLabels.getLabel(this, currentTrackIndex));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, postingText);
                startActivity(intent);
                break;
            }
            case R.id.refresh:
                // Expand the playlist
                saveScrollAndState();
                expandPlaylist();

                getEventName();
                getString(R.string.Audio588541_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio588541");
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // handled is set to false after changing the mode, so the superclass also receives the
            // selection.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_all:
                // Repeat changes from the menu are ignored without a playlist and go on to the
                // superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            default:
                handled = false;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on every pause keeps the scroll position and current track current for
        // restoreScrollPosition.
        saveScrollAndState();
        activityPaused = false;
    }

    /**
     * For the info dialog, shows each section only when its text is not empty. For the progress
     * dialog, starts the fetch for pendingItem: HtmlFetchTask for live streams, AssetInfoTask for
     * assets, MetadataFetchTask otherwise; with no item the dialog is closed.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or null title shows the track_has_no_title text instead.
                    String titleText = getString(R.string.track_has_no_title);
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText = trackInfoTitle;
                    }
                    textView.setText(titleText);
                }
                // ARTIST
                View headerText = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headerText != null) {
                        headerText.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerText != null) {
                        headerText.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // ALBUM
                headerText = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headerText != null) {
                        headerText.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerText != null) {
                        headerText.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // YEAR
                headerText = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headerText != null) {
                        headerText.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerText != null) {
                        headerText.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // SHOUTCAST
                headerText = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headerText != null) {
                        headerText.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerText != null) {
                        headerText.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // DESCRIPTION
                headerText = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headerText != null) {
                        headerText.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll is applied after the new text has been laid
                            // out; an immediate scrollTo would be limited by the old height.
                            scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    }
                } else {
                    if (headerText != null) {
                        headerText.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_PROGRESS) {
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream whose last fetch failed skips the network and shows empty
                    // stream info at once.
                    if (isNewStatus(item.url)) {
                        pendingItem = item;
                        HtmlFetchTask.LoadCallback callback = new HtmlFetchTask.LoadCallback()
                            {
                                @Override
                                public void onLoaded(final ShoutcastInfo info)
                                {
                                    metadataTask = null;
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public void onError(final String url, int code)
                                {
                                    metadataTask = null;
                                    // A failed fetch stores the stream URL in lastBadHtml and only
                                    // closes the progress dialog; no info dialog is shown.
                                    lastBadHtml = url;
                                    if(handler != null) {
                                        handler.post(new Runnable() {
                                                @Override
                                                public void run()
                                                {
                                                    removeDialog(DIALOG_PROGRESS);
                                                }
                                            });
                                    }
                                }
                            };
                        HtmlFetchTask fetchTask = new HtmlFetchTask(callback);
                        metadataTask = fetchTask;
                        // The task gets the stream URL; onLoaded passes the result to
                        // showTrackInfo, which posts to the UI thread itself.
                        fetchTask.execute(new String[]{item.url});
                        return;
                    }
                    // No new status to fetch, just show what we have
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                pendingItem = item;
                TrackInfoListener callback = new TrackInfoListener()
                {
                    @Override
                    public void onTrackInfo(TrackInfo info)
                    {
                        metadataTask = null;
                        if (handler != null) {
                            final AudioItem iItem = item;
                            final String iArtist = info != null ? info.artist : null;
                            final String iAlbum = info != null ? info.album : null;
                            final String iYear = info != null ? info.year : null;
                            handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // A result for an item that is no longer pending, because
                                        // of a cancel or a newer request, is dropped.
                                        if (iItem.equals(pendingItem)) {
                                            pendingItem = null;
                                            removeDialog(DIALOG_PROGRESS);
                                            trackInfoTitle = iItem.title;
                                            // Missing artist, album or year become empty strings,
                                            // which hides those sections.
                                            trackInfoArtist = iArtist != null ? iArtist : "";
                                            trackInfoAlbum = iAlbum != null ? iAlbum : "";
                                            trackInfoYear = iYear != null ? iYear : "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = iItem.description;
                                            // Show the dialog
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    }
                                }
                            );
                        }
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    metadataTask = assetTask;
                    try {
                        String uri = item.url;
                        // If the playlist has a local folder, then use it
                        String localFolder = playlist != null ? playlist.folder : null;
                        // Example: folder "music" and URL "a.mp3" open "music/a.mp3"; a null or
                        // empty folder opens "a.mp3".
                        String path = localFolder != null && !"".equals(localFolder) ? localFolder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        metadataTask = null;
                        pendingItem = null;
                        // Show what the item itself knows
                        if (handler != null) {
                            handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(DIALOG_PROGRESS);
                                        trackInfoTitle = item.title;
                                        trackInfoArtist = item.artist;
                                        trackInfoAlbum = item.album;
                                        trackInfoYear = item.year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        // Show the dialog
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                        }
                        return;
                    }
                }
                MetadataFetchTask fetchTask = new MetadataFetchTask(callback);
                metadataTask = fetchTask;
                fetchTask.execute(new String[]{item.url});
                return;
            }
            // With no pending item, for example after the request was cleared, the progress dialog
            // is closed on the next UI pass.
            if (handler != null) {
                handler.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            removeDialog(DIALOG_PROGRESS);
                        }
                    });
            }
        }
    }

    /**
     * Checks the submenu entry matching the effective shuffle and repeat modes each time the menu
     * opens; anything other than ALL_TRACKS or ONE_TRACK checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int playlistSubMenu = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = submenu.findItem(playlistSubMenu);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int playlistSubMenu = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        playlistSubMenu = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        playlistSubMenu = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                item = submenu.findItem(playlistSubMenu);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 set ringtone type 1, 2 or 4 when the first result is PERMISSION_GRANTED
     * (0). The pending request is cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(pendingRequestValue, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(pendingRequestValue, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(pendingRequestValue, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestValue = -1;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Saved instance state is processed in the onCreate method
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * For an expandable playlist, refreshes ads and acts on the manager's stored status: EXPANDED
     * starts a new expansion, and SAVED reloads with the one-day maximum age.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio588541_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(MIN_UPDATE_INTERVAL_MILLISECS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Every key written here is read back in onCreate under the same name, including the
     * "LastBad7Html" spelling; a renamed key silently loses that value.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is captured only while the info dialog is showing, since
        // trackInfoView holds the live dialog's layout.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View sv = trackInfoView.findViewById(R.id.scrollview);
                if (sv != null) {
                    trackInfoScrollY = sv.getScrollY();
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshIconSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the cache and audio services, registers the three receivers each once, guarded by
     * null, and refreshes the controls. onStop undoes each step and nulls the receivers, so the
     * next start registers them again.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        if (!cacheBound) {
            // The return value of bindService marks the cache as bound before the connection
            // callback arrives.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }
        playerType = PodcastPreferences.getPlayerType(this);

        // The START intent only binds here; playback begins from playTrack or the play button.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev897117.app1027671.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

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
            IntentFilter filter = new IntentFilter("com.mivorio.dev897117.app1027671.Audio588541.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev897117.app1027671.Audio588541.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev897117.app1027671.Audio588541.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev897117.app1027671.Audio588541.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev897117.app1027671.Audio588541.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateControls();
    }

    /**
     * Order: unbind the cache service, save an expandable playlist unless a save is already
     * running, cancel the cache sync, unbind the audio service, unregister the receivers, drop
     * cached views and stop the refresh animation.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        stopTitleBlink();
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (playlistExpandable) {
            if (!Audio588541_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            // Clearing bindRequested here lets the next onStart bind again.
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
        // These views are found again on the next start, since the layout can change across a stop
        // and start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        activityPaused = true;
        return super.onRetainCustomNonConfigurationInstance();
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
     * Every broadcast is ignored unless the service plays this activity's playlist. State changes
     * update the title, buttons, seek bar and blinking, then redraw the list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isCurrentPlaylistPlaying()) {
                if ("com.mivorio.dev897117.app1027671.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev897117.app1027671.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev897117.app1027671.extra.PLAYER_TYPE", 0);
                    // valueOf throws when the STATE extra is missing or is not a PlaybackState
                    // name.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

                    switch (playbackState) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopTitleBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopTitleBlink();
                            // A track title shown in the stopped state is stale
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // updateControls restarts the progress loop and reads the new duration
                        // when playback resumes.
                        case Playing: {
                            updateControls();
                            updatePlayPauseButtons(true);
                            stopTitleBlink();
                            break;
                        }
                        case Paused:
                            updatePlayPauseButtons(false);
                            startTitleBlink();
                            break;
                        default:
                            break;
                    }

                    RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev897117.app1027671.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position extra defaults to 0 and is taken as milliseconds for the
                        // label.
                        int currentTime = intent.getIntExtra("com.mivorio.dev897117.app1027671.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText(TimeFormatter.format(currentTime));
                    }
                } else if ("com.mivorio.dev897117.app1027671.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev897117.app1027671.extra.NOW_PLAYING_TEXT");
                    // An empty text shows the placeholder; a text that arrives while stopped
                    // blanks the title unless it is already the placeholder.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        // Check for stopped state and no track
                        if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.mivorio.dev897117.app1027671.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev897117.app1027671.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev897117.app1027671.extra.ERROR_MESSAGE");
                    // A reported error replaces the title and stays until the next state or text
                    // broadcast.
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Applies playlists produced by the manager. LOADED and EXPANDED replace the activity's
     * playlist, keep the saved modes and sync the service; NOT_LOADED starts an expansion; an
     * ERROR_EXPANDING status stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev897117.app1027671.Audio588541.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares the service's list with
                // the old activity playlist: the service follows the new list only when it had
                // none or held the same playlist.
                boolean updateMediaIds = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist managerPlaylist = Audio588541_PlaylistManager.getCurrentPlaylist();
                // We loaded a new playlist, so update the list
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    // Keep the service's current track when it plays this playlist
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();

                    // A playlist freshly loaded from file is saved back through the manager; the
                    // EXPANDED branch relies on SAVE_AFTER_EXPANDING instead.
                    savePlaylist();
                    if (updateMediaIds) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();

                    // Set title to paused if needed
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
            } else if ("com.mivorio.dev897117.app1027671.Audio588541.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev897117.app1027671.Audio588541.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateMediaIds = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist managerPlaylist = Audio588541_PlaylistManager.getCurrentPlaylist();
                // We expanded a new playlist, so update the list
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    // Keep the service's current track when it plays this playlist
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    if (updateMediaIds) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Stopped whether or not a playlist arrived, so a failed expansion does not leave
                // the icon spinning.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev897117.app1027671.Audio588541.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev897117.app1027671.Audio588541.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws if the STATUS extra is not a PlaylistStatus name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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
