/*
 * Runs a single-playlist audio screen. It builds a playlist from resource arrays, or gets one from
 * Audio588499_PlaylistManager, shows it in a RecyclerView, and forwards play, pause, stop, seek
 * and track changes to AudioService. Manager requests go out as started-service intents, and the
 * results come back as local broadcasts to PlaylistManagerReceiver, which swaps in the new
 * playlist and syncs it to the service. AudioServiceReceiver keeps the seek bar, time labels,
 * title and play/pause buttons in step with playback, but only while the service holds this
 * screen's playlist. Both services are bound in onStart and unbound in onStop, and the receivers
 * are registered and unregistered in the same two callbacks. Shuffle and repeat modes live in
 * shared preferences, which take precedence over the playlist's or service's own values.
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
import android.graphics.drawable.Drawable;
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
 * Registers itself in onCreate as the click listener for the music-control buttons. refreshList
 * also passes it as both adapter listeners, so row taps come back to onItemClick and long presses
 * to onCreateItemContextMenu.
 */
public class Audio588499 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackClickListener {
    private static boolean adsEnabled = true;
    /**
     * Shared by all instances; shouldShowAds asks it whether ads may appear on this screen.
     */
    private static MivorioActivity.AdGate adConfig = new MivorioActivity.AdGate();
    /**
     * Intent actions for Audio588499_PlaylistManager. loadPlaylist, savePlaylist and
     * expandPlaylist each start the manager with one of the ACTION_ values. The BROADCAST_ values
     * are the replies that onStart subscribes PlaylistManagerReceiver to.
     */
    private static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev897117.app1027671.Audio588499.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev897117.app1027671.Audio588499.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev897117.app1027671.Audio588499.PlaylistManager.action.EXPAND";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev897117.app1027671.Audio588499.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev897117.app1027671.Audio588499.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev897117.app1027671.Audio588499.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev897117.app1027671.Audio588499.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Name of the saved playlist file. It is passed with every load, save and expand request, and
     * with the load intent attached to download-then-play requests.
     */
    private static final String PLAYLIST_JSON_NAME = "Audio588499_playlist.json";

    /**
     * Error reply from the manager. Its STATUS extra is parsed as a PlaylistStatus, and only
     * ERROR_EXPANDING stops the refresh spinner.
     */
    private static final String BROADCAST_ERROR = "com.mivorio.dev897117.app1027671.Audio588499.PlaylistManager.broadcast.ERROR";

    /**
     * Status bar colour from applyColors, also painted as the background of the music-control
     * strip.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. Several paths compare it with the no_track string to
     * decide whether the title may be overwritten, and it is saved and restored across recreation.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Most playback actions do
     * nothing while it is null.
     */
    private AudioService audioService;
    /**
     * Receives messages from {@link AudioService}.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each branch below matches one broadcast action registered for this receiver in
            // onStart.
            String action = intent.getAction();

            AudioService.PlaybackState newState;
            // Broadcasts are ignored unless the bound service holds a playlist that isSamePlaylist
            // matches with ours. Playback of another playlist therefore leaves this screen's seek
            // bar, title and buttons untouched.
            if (!isPlayingThisPlaylist()) return;  // ignore messages for other playlist

            if ("com.mivorio.dev897117.app1027671.broadcast.STATE_CHANGED".equals(
                    action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev897117.app1027671.extra.STATE");
                intent.getIntExtra("com.mivorio.dev897117.app1027671.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException when the STATE extra is missing. The service must therefore
                // send a PlaybackState constant name.
                newState = AudioService.PlaybackState.valueOf(stateStr);
                switch (newState) {
                    case Stopped:
                        // onStop clears seekBar, so the view is looked up again here before being
                        // reset to 0.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(
                                    R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        showCurrentTime();
                        // After a stop the title is blanked, unless it already shows the no_track
                        // placeholder, which is left in place.
                        if (statusText != null && !statusText.equals(getString(
                                R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        // Preparing shows the new track's text and switches to the pause button at
                        // once, while the track is still loading. The duration is not known yet,
                        // so only the progress is reset.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showCurrentTime();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updateControls();  // have to set max for total time and seek bar.
                        // Playing goes through updateControls first, which sets the seek bar
                        // maximum and the total time from the service's duration and starts the
                        // one-second poll.
                        updatePlayPauseButtons(true);
                        showCurrentTime();

                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused starts the blink timer, which toggles the current-time label on
                        // each tick. showCurrentTime, called on other states and in onStop, stops
                        // it and makes the label visible again.
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change rebinds all rows so they can reflect the new playback state.
                // recyclerView is set in onCreate, before onStart registers this receiver.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev897117.app1027671.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Pushed positions and the progressUpdater poll write the same seek bar and
                    // label. Whichever arrives last wins.
                    int position = intent.getIntExtra("com.mivorio.dev897117.app1027671.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String timeStr = TimeFormatter.format(position);
                    setCurrentTimeText(timeStr);
                }
            } else if ("com.mivorio.dev897117.app1027671.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(
                    action)) {
                String nowPlaying = intent.getStringExtra(
                        "com.mivorio.dev897117.app1027671.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no_track placeholder. A non-empty text is
                // blanked instead when the service is stopped and the title isn't the placeholder,
                // matching the Stopped branch above.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if (!"com.mivorio.dev897117.app1027671.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev897117.app1027671.broadcast.ERROR".equals(
                    action)) {
                // Only a non-null error message replaces the title; a missing extra leaves the
                // current title unchanged.
                String errorMessage = intent.getStringExtra(
                        "com.mivorio.dev897117.app1027671.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
    /**
     * Created and registered in onStart, then unregistered and nulled in onStop. The null check in
     * onStart keeps it from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Receives messages from {@link AudioCacheService}.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * All three receivers are registered on this process-local manager. Only broadcasts sent
     * through LocalBroadcastManager in this process reach them.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Set from bindService's return value in onStart and again in onServiceConnected. onStop
     * unbinds only while it is true.
     */
    private boolean cacheBound;
    /**
     * Null until the cache service connects. While it is null, the download and delete menu
     * actions fall back to started-service intents, and cancel does nothing.
     */
    private AudioCacheService audioCacheService;
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev897117.app1027671.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev897117.app1027671.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and cleared in onStop, so it never outlives the visible screen.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated when onCreateDialog builds dialog 2, and filled by onPrepareDialog.
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold what the track info dialog shows. The metadata callbacks fill
     * them, onSaveInstanceState stores them, and onCreate reads them back so an open dialog
     * survives recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. Context action 6 sets it before showDialog(3),
     * onPrepareDialog(3) reads it, and it is saved in the bundle so a recreated activity can
     * resume the fetch.
     */
    AudioItem pendingAudioItem;
    /**
     * The running metadata task. Cancelling the progress dialog or destroying the activity cancels
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last item whose metadata lookup failed. isNewHtml compares a live stream's URL
     * against it, and a match skips the network fetch and shows the item's own fields.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that the manager expands, rather than one
     * built in place. It gates loading in onCreate, reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Request to play track 0 once both the playlist and the service are ready. onServiceConnected
     * or refreshList consumes it and resets it to false.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu finds the refresh item. While it is null, spinner requests
     * are remembered in startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Deferred spinner request. onCreateOptionsMenu replays it, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh action; it is set true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is up. The dialog's OK button or a cancel clears it, and it
     * is saved across recreation.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AdHelper pendingLoad;
    /**
     * Passed to TrackLabels.getLabel for the share text when no title or URL text is available.
     */
    int playingIndex = -1;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Sound type being set, held across the settings screen and permission round trips: 1 for
     * ringtone, 2 for notification, 3 for alarm, matching the context-menu group ids. It is -1
     * when nothing is pending.
     */
    private int pendingRingtoneType = -1;
    /**
     * Track position paired with pendingRingtoneType; it is reset to -1 wherever the type is.
     */
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Reused by showToast, so quick shuffle or repeat toggles update one toast rather than
     * creating a new one each time.
     */
    private Toast toast = null;
    /**
     * Tint for the active controls. inactiveTint below is for the resting shuffle and repeat
     * indicators. applyThemeColor recomputes both from the given colour or the toolbar theme.
     */
    private int activeTint = 0xDFFFFFFF;
    private int inactiveTint = 0xDFFFFFFF;

    /**
     * Tracks the AudioService connection. bindRequested keeps onStart from binding again while a
     * bind from onStart or playTrack is still pending. onStop resets both flags.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Switches for the context-menu entries. They start true and are not reassigned in this class.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * When true, the share action is pinned to the toolbar with an icon; when false, the share
     * item is removed from the menu.
     */
    private boolean shareInActionBar = true;
    /**
     * This is used to determine whether to blink the display.
     */
    private boolean timeVisible = false;
    /**
     * Created during construction on the main thread, so runnables posted from task callbacks run
     * there and may touch views and dialogs.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is played
     * once, when the service connects or the list is refreshed, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService. On connect it takes the service from the binder, refreshes the
     * controls, reconciles the two playlists and starts any pending auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder baBinder) {
            // The service comes from the binder's serviceRef holder. Every use below is guarded by
            // a null check on audioService.
            audioService = (AudioService) ((ServiceBinder) baBinder).serviceRef.get();
            serviceBound = true;

            // updateControls runs before the playlists are reconciled. It therefore judges
            // isPlayingThisPlaylist against the service's playlist as it was at connection time.
            updateControls();  // enable seek bar if service reconnecting
            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    // A session that was paused before reconnection resumes blinking the
                    // current-time label.
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            if (playlist != null && audioService != null) {
                // adopt the service's playlist if it matches ours, otherwise hand ours to the service
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service has no playlist or an empty one, it takes ours, with the start
                // position reset and auto-resume off. A different non-empty service playlist is
                // left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // An explicit AutoPlayTrack index wins over autoPlayPending. Each is consumed
                // once, so a reconnect does not replay the track.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The indicators are refreshed last. They read the preferences first, so they are
            // right even before a playlist is loaded.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder baBinder) {
            // Both cache calls below run on every connection, in this order: first the shared
            // cache file name, then this screen's own cache file name.
            audioCacheService = (AudioCacheService) ((ServiceBinder) baBinder).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio588499_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // The next onStart binds again, because this flag is false.
            cacheBound = false;
            pendingLoad = null;
        }
    };

    /**
     * Each tick swaps the current-time label between visible and invisible, which makes it blink
     * while paused. timeVisible holds the state for the next tick.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Polls the service about once a second. It reposts itself on the seek bar only while
     * isPlaying is true, so the loop ends by itself after a pause or stop, and updateControls
     * restarts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) return;
            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    String timeStr = TimeFormatter.format(position);
                    setCurrentTimeText(timeStr);
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * When the refresh item exists, its action view is expanded as the spinner and the deferred
     * flag ends up false. Otherwise startProgressWhenReady is set, so onCreateOptionsMenu calls
     * back here once it has found the item.
     */
    private void toggleRefreshAnimation() {
        boolean displaySpinner = (refreshMenuItem == null);
        if (! displaySpinner) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        startProgressWhenReady = displaySpinner;
    }

    /**
     * Collapses the spinner and drops any deferred request. It runs when expansion finishes or
     * fails, and in onStop.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    public final void onItemClick(final int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored. Any other
        // position plays the tapped row and logs a Play analytics event.
        if (position < 0) return;
        playTrack(position);
        String event = buildEventName();
        String label = getString(R.string.Audio588499_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio588499");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item id carries the track position and the group id names the action.
        // onCreateItemContextMenu adds groups 1, 2, 3, 4 and 6. An id of -1 or an unmatched group
        // goes to the superclass.
        final int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                // Groups 1 to 3 share one flow. Without the write-settings grant, the user is
                // first sent to the system settings screen, and onActivityResult resumes the
                // request. With it, the storage-permission step runs next.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, position);
                        } else {
                            requestWriteSettings(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, position);
                        } else {
                            requestWriteSettings(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, position);
                        } else {
                            requestWriteSettings(3, position);
                        }
                    }
                    break;
                case 4:
                    // The share text comes from buildListeningText. The playingIndex label is used
                    // only if that text is empty.
                    if (shareAllowed) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem item1 = playlist.getItem(position);
                            if (item1 != null) {
                                String text = buildListeningText(item1);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, TrackLabels.getLabel(this, playingIndex));
                                }
                                sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                case 6:
                    // Stores the item and opens the progress dialog; onPrepareDialog(3) starts the
                    // metadata fetch for pendingAudioItem.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            pendingAudioItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    // Download-then-play for downloadable, non-live items. An AudioService play
                    // intent for this track is wrapped in a PendingIntent and handed over with the
                    // download request: directly when the cache service is bound, or as the
                    // AUTOPLAY_INTENT extra of a started DOWNLOAD intent when it isn't.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent takes a fresh code from RequestCodes.next(). With
                            // flags 0, a PendingIntent with an equal intent and the same request
                            // code would return the existing one with its old extras.
                            int pendingIntentId = RequestCodes.next();
                            Playlist intentPlaylist = playlist;
                            String title = audioItem.title;

                            Intent svcIntent = new Intent("com.mivorio.dev897117.app1027671.audio.action.PLAY", null, this, AudioService.class);
                            svcIntent.putExtra("com.mivorio.dev897117.app1027671.extra.TRACK_INDEX", position);
                            svcIntent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYER_TYPE", 0);
                            if (intentPlaylist != null) {
                                svcIntent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYLIST_ID", intentPlaylist.id);
                            }
                            svcIntent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio588499_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                svcIntent.putExtra("com.mivorio.dev897117.app1027671.extra.TITLE", title);
                            }

                            // Attaches a second PendingIntent, under its own request code, that
                            // starts the manager's load request for PLAYLIST_JSON_NAME.
                            Intent playlLoadIntent = Audio588499_PlaylistManager.createLoadIntent(this, PLAYLIST_JSON_NAME);
                            svcIntent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(),
                                    playlLoadIntent, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(this,
                                    pendingIntentId,
                                    svcIntent,
                                    0);
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(audioItem.url, false, true, pendingIntent);
                                } else {
                                    Intent cacheItemIntent = new Intent(
                                            "com.mivorio.dev897117.app1027671.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheItemIntent.putExtra("com.mivorio.dev897117.app1027671.extra.FROM_URI",
                                            audioItem.url);
                                    cacheItemIntent.putExtra("com.mivorio.dev897117.app1027671.extra.AUTOPLAY", true);
                                    cacheItemIntent.putExtra("com.mivorio.dev897117.app1027671.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(cacheItemIntent);
                                }
                                String event = buildEventName();
                                String label = getString(R.string.Audio588499_activity_title);
                                Analytics.logEvent("Audio", "Play", "Audio588499");
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Groups 14 and 15 play the track, the same way a row tap does.
                case 14: case 15:
                    playTrack(position);
                    String event = buildEventName();
                    String label = getString(R.string.Audio588499_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio588499");
                    break;
                case 16:
                    // Pause (16) and stop (17) act only when the long-pressed row is the service's
                    // current track within the same playlist. Either way they send the service's
                    // own action intent.
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent svc = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(svc);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent svc = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(svc);
                        }
                    }
                    break;
                case 18:
                    // Rewinds the item. If it is the service's current track, the player also
                    // seeks to 0. In both cases the cached progress for its URI is zeroed when the
                    // cache service is bound, and the list is redrawn only if something changed.
                    if (audioService != null && playlist != null) {
                        boolean needNotify = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            }
                            needNotify = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            needNotify = true;
                        }
                        if (needNotify) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 12:
                    // Queues a download without autoplay, through the bound cache service or,
                    // while it is unbound, a started DOWNLOAD intent. Live streams and
                    // non-downloadable items are skipped.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                // cache service not bound: hand the download to a started service
                                Intent cacheItemIntent = new Intent(
                                        "com.mivorio.dev897117.app1027671.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheItemIntent.putExtra("com.mivorio.dev897117.app1027671.extra.FROM_URI",
                                        audioItem.url);
                                cacheItemIntent.putExtra("com.mivorio.dev897117.app1027671.extra.AUTOPLAY", false);
                                startService(cacheItemIntent);
                            } else {
                                audioCacheService.download(audioItem.url);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; while it is unbound, the request
                    // does nothing.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                case 19:
                    // Deletes the cached copy of the item, directly or through a started DELETE
                    // intent, whichever is available.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                // cache service not bound: hand the removal to a started service
                                Intent removeItemIntent = new Intent(
                                        "com.mivorio.dev897117.app1027671.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                removeItemIntent.putExtra("com.mivorio.dev897117.app1027671.extra.FROM_URI",
                                        audioItem.url);
                                startService(removeItemIntent);
                            } else {
                                audioCacheService.deleteCachedFile(audioItem.url);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        // Every matched group reaches this line and returns true, including those whose
        // preconditions failed and that did nothing.
        return true;
    }

    @Override
    protected final void applyColors(int statusBarColor, int actionnBarColor) {
        int color = statusBarColor;
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(actionnBarColor);
    }

    private void applyThemeColor(int color) {
        // activeTint comes from the given colour, or from the toolbar theme's foreground when -1
        // is passed and the attribute resolves. For example, -1 with no toolbar_theme keeps the
        // previous 0xDFFFFFFF for both tints.
        int theme = 0;

        if (color == -1) {
            theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, theme));
                activeTint = color;
            }
        } else {
            activeTint = color;
        }

        // inactiveTint starts equal to activeTint and is replaced by the theme's secondary colour
        // when the attribute resolves.
        inactiveTint = activeTint;

        // The theme is looked up again here because the explicit-colour branch above skips the
        // first lookup.
        theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), activeTint);
        }

        // Play, pause, prev, next, the title and both time labels take activeTint. The shuffle and
        // repeat indicators take inactiveTint as their resting look, and their update methods
        // change it later.
        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(activeTint);
        }

        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(activeTint);
        }

        img = (ImageView) findViewById(R.id.prev);
        if (img != null) {
            img.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.next);
        if (img != null) {
            img.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.indicator_shuffle);
        if (img != null) {
            img.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) {
            img.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(activeTint);
        }

    }
    private void showTrackInfo(AudioItem item, final ShoutcastInfo info) {
        // Completion path for live-stream info. It clears the task and the pending item, then, on
        // the handler's thread, builds the title and the stream status block and opens dialog 2.
        trackInfoTask = null;
        pendingAudioItem = null;
        final AudioItem fItem = item;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // An info equal by reference to ShoutcastInfo.empty(), or null, is treated as
                    // having no stream data: the title is the item's and the status block is
                    // empty.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String lf = System.getProperty("line.separator");
                        // A non-empty song title goes under the station title after a blank line.
                        // For example, 'Jazz FM' with song 'So What' gives 'Jazz FM', an empty
                        // line, then 'So What'.
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = fItem.title + lf + lf + info.getSongTitle();
                        } else {
                            trackInfoTitle = fItem.title;
                        }
                        StringBuilder scast = new StringBuilder();
                        // online is read as a flag: any non-zero value shows the online status
                        // string.
                        scast.append(getString((info.online != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline)));
                        scast.append(lf);
                        scast.append(getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners));
                        scast.append(lf);
                        scast.append(getString(R.string.metadata_peak_listeners,
                                info.peakListeners));
                        scast.append(lf);
                        scast.append(getString(R.string.metadata_max_listeners,
                                info.maxListeners));
                        scast.append(lf);
                        scast.append(getString(R.string.metadata_bitrate,
                                info.bitrate));
                        trackInfoShoutcast = scast.toString();
                    } else {
                        trackInfoTitle = fItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream info carries no artist, album or year, so those fields are blanked
                    // and onPrepareDialog hides their rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = fItem.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(fItem.url);
                }
            });
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // SEQUENTIAL sets the shuffle icon in inactiveTint. SHUFFLE keeps the current icon and
        // tints it activeTint. Any other mode falls back to the inactive look and returns early.
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveTint;
                    break;
                case SHUFFLE:
                    color = activeTint;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;

            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        // Applies the mode to our playlist and then to the service's. In SHUFFLE the service's
        // copy is reshuffled only when its order differs from ours, so one shared object is not
        // shuffled twice. The mode is then saved as PLAYLIST_MODE, and a toast shows for non-empty
        // text.
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || ! servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a getShuffleMode call right after this reads the
                // new value.
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // OFF shows the repeat icon in inactiveTint, ONE_TRACK the repeat-one icon in activeTint,
        // and ALL_TRACKS the repeat icon in activeTint. Any other mode falls back to the inactive
        // look and returns early.
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            Drawable iconDrawable;
            int color;
            switch (mode) {
                case OFF:
                    iconDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    color = inactiveTint;
                    break;
                case ONE_TRACK:
                    iconDrawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    color = activeTint;
                    break;
                case ALL_TRACKS:
                    iconDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(iconDrawable);
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeTint;
                    break;
                default:
                    iconDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(iconDrawable);
                    repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;

            }
            repeatIndicator.setImageDrawable(iconDrawable);
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons report to the same listener, which tells them apart by its which argument.
        // Back or an outside touch goes to cancelListener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // When both buttons exist, exactly one is visible. Pause shows only while playing and the
        // service holds this playlist; play shows otherwise.
        boolean hide = (isPlaying && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (hide) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (hide) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean hasCachedFile(String fileName) {
        // True only with a bound cache service, a non-empty name, and a file present at the path
        // the service gives for that name.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private boolean isNewHtml(String html) {
        // True for a non-null URL that differs from the last failed one; a null URL never counts
        // as new.
        return (html != null
                && !html.equals(lastBadHtml));
    }

    /**
     * Shows the given text in a reused toast.
     */
    private void showToast(String text) {
        // Null or empty text is ignored. Otherwise the single toast is created once and its text
        // replaced on each call.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void requestRingtonePermission(int type, int position) {
        // Records the request first. If storage permission is missing, it either explains why in a
        // dialog (when the system wants a rationale) or asks directly. The sound type 1 to 3 is
        // used as the request code, so onRequestPermissionsResult can branch on it.
        pendingRingtoneType = type;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission to write external storage has NOT been granted.
            // Check if the Activity provides rationale for the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an informative dialog
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio588499.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                // Permission has not been granted yet. Request it directly.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            switch (type) {
                case 1:
                    // pendingTrackIndex was set to position at the top of this method, so it
                    // equals the argument here.
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Clears the request after acting on it, so a later permission result cannot replay
            // it.
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    private void requestWriteSettings(int type, int position) {
        // Asks before sending the user to the system write-settings screen for this package. The
        // return lands in onActivityResult, which resumes the pending request. The negative button
        // or a cancel drops it.
        pendingRingtoneType = type;
        pendingTrackIndex = position;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Must match the request code that onActivityResult checks.
                        final int WRITE_SETTINGS_REQUEST_CODE = 50;
                        Intent showSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        showSettingsIntent.setData(Uri.parse("package:com.mivorio.dev897117.app1027671"));
                        startActivityForResult(showSettingsIntent, WRITE_SETTINGS_REQUEST_CODE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }
    private void setTrackTitle(String title) {
        // Stores the text in statusText even when the view is missing, so onSaveInstanceState can
        // still save it.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void loadPlaylist(long maxAgeMilliseconds) {
        // Asks the manager to load the saved file and passes maxAgeMilliseconds for it to judge
        // the file's age. onCreate passes one day normally and 0 when a track info dialog is being
        // restored. The reply is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent playlistLoadIntent = new Intent(ACTION_LOAD_PLAYLIST, null, this, Audio588499_PlaylistManager.class);
        playlistLoadIntent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME", PLAYLIST_JSON_NAME);
        playlistLoadIntent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(playlistLoadIntent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInActionBar) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                toggleRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Saves the scroll position before expanding, so refreshList can restore it when
                // the PLAYLIST_EXPANDED reply arrives.
                saveScrollPosition();
                expandPlaylist();
                String event = buildEventName();
                String label = getString(R.string.Audio588499_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio588499");
                handled = true;
                break;
            // The shuffle entries leave handled false, so the superclass also receives them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Repeat changes need a loaded playlist. Without one nothing changes and the item
            // passes on to the superclass.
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
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.share:
                // Prefers the prepared service's now-playing text, followed by the URL when the
                // current item is remote. Without a prepared service it uses the playlist's
                // current item, and last the playingIndex label. For example, title 'Intro' on a
                // remote item gives listening_to('Intro'), a space, then the item's url.
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    String no_track_text = getString(R.string.no_track);
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(no_track_text)) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += audioItem.url;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildListeningText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, TrackLabels.getLabel(this, playingIndex));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                handled = true;
                break;
            default:
                break;
        }

        return (handled || super.onOptionsItemSelected(item));
    }

    private String buildListeningText(AudioItem audioItem) {
        // Appends whichever of album, artist and year are present, in that order, in parentheses
        // and separated by commas. It then adds the URL for remote items and wraps the result in
        // listening_to. For example, title 'Song', artist 'Band', year '1999' and no album gives
        // 'Song (Band, 1999)'.
        String text = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                boolean hasAlbum = false;
                boolean hasArtist = false;
                boolean hasYear = false;
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }
                if (hasAlbum || hasArtist || hasYear) {
                    title = title + " (";
                    if (hasAlbum) {
                        title = title + album;
                        if (hasArtist) {
                            title = title + ", " + artist;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasArtist) {
                        title = title + artist;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title += ")";
                }
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.url;
                }
                text = title;

            } else {
                // With no title, only the URL is used. A null item still yields listening_to with
                // an empty argument.
                String url = audioItem.url;
                if (url != null && url.length() > 0) {
                    text = audioItem.url;
                }
            }
        }
        text = getString(R.string.listening_to, text);
        return text;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the current modes. Any repeat mode other than
        // ONE_TRACK or ALL_TRACKS checks the off entry.
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu shuffleModeMenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleModeMenu != null) {
                int shuffleItemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = shuffleModeMenu.findItem(shuffleItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu repeatModeMenu = repeatModeMenuItem.getSubMenu();
            if (repeatModeMenu != null) {
                int repeatModeItemId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        repeatModeItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem menuItem = repeatModeMenu.findItem(repeatModeItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    private void setAsSound(int position, int type) {
        // Hands the work to SetRingtoneService after several checks: storage is mounted, the index
        // is valid, and the item is not a live stream. Each failure shows a toast naming the sound
        // type.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(
                    R.string.unable_to_set_no_external_storage,
                    soundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(position)) {
                audioItem = playlist.getItem(position);
            }
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            soundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                } else {
                    // Only ringtones need telephony; notification and alarm sounds are allowed on
                    // devices without a phone radio.
                    if (hasPhone() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent setRingtone = new Intent(this, SetRingtoneService.class);
                        setRingtone.putExtra("com.mivorio.dev897117.app1027671.SetRingtoneService.AUDIO_ITEM", audioItem);
                        setRingtone.putExtra("com.mivorio.dev897117.app1027671.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtone.putExtra("com.mivorio.dev897117.app1027671.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setRingtone);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private SharedPreferences getPlayerPrefs() {
        // Named preferences file holding the shuffle and repeat modes. The scroll position is kept
        // separately, in getPreferences.
        return getSharedPreferences("com.mivorio.dev897117.app1027671.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The preference wins. loadRepeatMode returns OFF when nothing is stored, so the playlist,
        // service and OFF fallbacks apply only if it returns null.
        Playlist.RepeatMode mode = loadRepeatMode();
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

    private Playlist.ShuffleMode getShuffleMode() {
        // Same precedence as getRepeatMode: the stored PLAYLIST_MODE first, then the playlist, the
        // service, and finally SEQUENTIAL.
        Playlist.ShuffleMode mode = loadShuffleMode();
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

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPlayerPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf throws if the stored name no longer matches a RepeatMode constant.
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        return mode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPlayerPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            // valueOf throws if the stored name no longer matches a ShuffleMode constant.
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return mode;
    }

    private void restoreScrollPosition() {
        // Scrolls to the row saved by saveScrollPosition, or to row 0 when none was saved.
        int position = 0;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }
    private void saveScrollPosition() {
        if (layoutManager != null) {
            // Saves the first fully visible row, or 0 when there is none, such as with an empty
            // list or a row taller than the screen. When a playlist exists, it also saves the
            // player state and current index.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private static String buildEventName() {
        // Always yields 'audio_event'.
        return "Audio".toLowerCase() + "_event";
    }

    private void savePlaylist() {
        // The intent carries only the file name. The playlist itself is handed over through
        // setCurrentPlaylist before the service is started.
        Intent playlistSaveIntent = new Intent(ACTION_SAVE_PLAYLIST, null, this, Audio588499_PlaylistManager.class);
        playlistSaveIntent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME", PLAYLIST_JSON_NAME);
        Audio588499_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistSaveIntent);
    }

    private void expandPlaylist() {
        // Stores an expander description, with the current modes and owner class, in the manager.
        // It then asks the manager to expand it from the four resource arrays and save the result.
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        Intent playlistExpandIntent = new Intent(ACTION_EXPAND_PLAYLIST, null, getApplicationContext(), Audio588499_PlaylistManager.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.path = "Audio588499/playlist_86";
        pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = getRepeatMode();
        pe.ownerClassName = getClass().getName();
        Audio588499_PlaylistManager.setCurrentPlaylist(pe.build());
        playlistExpandIntent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILES_RES_ID", R.array.Audio588499_track_files);
        playlistExpandIntent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio588499_track_titles);
        playlistExpandIntent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio588499_track_descriptions);
        playlistExpandIntent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio588499_track_types);
        playlistExpandIntent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME", PLAYLIST_JSON_NAME);
        playlistExpandIntent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistExpandIntent);
        toggleRefreshAnimation();
    }

    private void refreshList() {

        // Creates the adapter on first use or swaps its playlist, restores the scroll position,
        // then runs any pending auto-play.
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,        // context
                    this,        // item click listener
                    this,
                    playlist,
                    R.layout.audio_list_row_audio588499));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }

        }
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            boolean samePlaylist;
            // A pending track plays only when the service is stopped, or paused on a different
            // playlist, so a paused session of this same playlist is not restarted. autoPlayTrack
            // is consumed either way.
            if (autoPlayTrack >= 0) {
                samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) return;
                samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }

    }

    /**
     * Hands a freshly loaded playlist to the service, keeping the track the service is on selected.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // A service playlist that is a different object describing another playlist stops the
        // hand-over. For the same playlist the service's current index is carried over. If that
        // index doesn't point at the item actually playing, the item is looked up in the new list,
        // first with indexOf and then by URL.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (servicePlaylist != playlist) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                // The new list also takes the service's playback state. The service then adopts it
                // with its start position reset.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }


    private void updateControls() {
        // Re-finds the seek bar on each call. Without a service playing this playlist, it resets
        // everything to the idle look with the no_track title. Otherwise it enables seeking,
        // copies duration and position from a prepared service, starts the poll while playing, and
        // installs the drag listener.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                showCurrentTime();
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the view isn't cached yet or the text is
                    // empty or the placeholder, so a broadcast title or error message is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String timeStr = TimeFormatter.format(position);
                        setCurrentTimeText(timeStr);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    String totalTimeStr;
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        totalTimeStr = TimeFormatter.format(duration);
                    } else {
                        totalTimeStr = "0:00";
                    }
                    setTotalTimeText(totalTimeStr);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service holds this playlist.
                        // The label follows the drag in both cases.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String timeStr = TimeFormatter.format(progress);
                            setCurrentTimeText(timeStr);
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void playTrack(int position) {
        // Sets the current index first, so the selection moves even without a service. Playback
        // starts only when the adapter has an item at that position and the service is known. It
        // then sends the play intent with the index, binding if not yet bound and refreshing the
        // controls otherwise.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent svc = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            svc.putExtra("com.mivorio.dev897117.app1027671.extra.TRACK_INDEX", position);
            startService(svc);
            trackTitleView =  null;  // need to update if track changes
            if (!serviceBound) {
                bindRequested = true;
                bindService(svc, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    private String soundTypeName(int ringtoneType) {
        // Accepts only the three RingtoneManager types and throws for anything else. Every caller
        // here passes one of those constants.
        int resId;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(resId);
    }

    private boolean isPlayingThisPlaylist() {
        // False while either side is missing; otherwise isSamePlaylist decides.
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private boolean canWriteSettings() {
        // Before API 23 the write-settings grant doesn't exist at runtime, so it counts as
        // granted.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(this)
                : true);
    }

    private boolean hasPhone() {
        // A missing TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE, as on
        // Wi-Fi-only tablets, returns false.
        TelephonyManager t = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (t == null || t.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(state));
    }

    private void showCurrentTime() {
        // Stops the blinking and forces the label visible. It does nothing before
        // setCurrentTimeText has looked the label up.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Background pass over the playlist that reconciles the cache service's records with the files
     * on disk and with what the service is playing. onPostExecute redraws the list if any record
     * changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio588499 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean cacheChanged = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CachePrefs.isCacheEnabled();
                boolean downloadQueued = CachePrefs.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isPlaylistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem trackItem = (isPlaylistPlaying) ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int playlistSize = activity.playlist.size();
                    for (int index = 0; index < playlistSize && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null) continue;
                        String uri = item.url;
                        boolean isCurrentItem = item.isSameAs(trackItem);
                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            // A completed record whose file is gone, or whose caching is disabled,
                            // is marked incomplete.
                            if (cacheItem.completed) {
                                boolean hasFile = cacheEnabled && activity.hasCachedFile(cacheItem.fileName);
                                if (!hasFile) {
                                    activity.audioCacheService.setItemCompleted(uri, false);
                                    cacheChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean hasFile = cacheEnabled && activity.hasCachedFile(cacheItem.fileName);
                                if (hasFile) {  // mark completed for future use
                                    activity.audioCacheService.setItemCompleted(uri, true);
                                } else {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                                cacheChanged = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued items start downloading when auto-download is enabled. A
                            // PLAYING or STREAMING record for anything other than the current
                            // track of this playlist is set to STOPPED.
                            if (downloadQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.url);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!isPlaylistPlaying || !isCurrentItem)) {
                                activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                cacheChanged = true;
                            }
                        }
                        // The current track's record then takes the live state: STREAMING or
                        // PLAYING while playing, PAUSED while paused, and unchanged otherwise.
                        if (isPlaylistPlaying && isCurrentItem) {
                            CacheItem.CacheState cacheState = null;
                            if (activity.audioService.isPlaying()) {
                                cacheState = (activity.audioService.isStreaming()) ?
                                        CacheItem.CacheState.STREAMING :
                                        CacheItem.CacheState.PLAYING;
                            } else if (activity.audioService.isPaused()) {
                                cacheState = CacheItem.CacheState.PAUSED;
                            }
                            if (cacheState != null) {
                                activity.audioCacheService.setItemState(uri, cacheState);
                                cacheChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the disk checks run, and play states are left as they
                    // are.
                    int playlistSize = activity.playlist.size();
                    for (int index = 0; index < playlistSize && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null) continue;
                        String uri = item.url;
                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.completed) {
                                boolean hasFile = cacheEnabled && activity.hasCachedFile(cacheItem.fileName);
                                if (!hasFile) {
                                    activity.audioCacheService.setItemCompleted(uri, false);
                                    cacheChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean hasFile = cacheEnabled && activity.hasCachedFile(cacheItem.fileName);
                                if (hasFile) {  // mark completed for future use
                                    activity.audioCacheService.setItemCompleted(uri, true);
                                } else {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                                cacheChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return cacheChanged;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updateList = (Boolean) result;
            // Redraws only when the task wasn't cancelled and some record changed.
            if (!isCancelled() && updateList && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
                // Decided before playlist is replaced. It is true when the service exists and has
                // either no playlist or one matching the old list.
                boolean reloadService = true;
                if (audioService == null || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    reloadService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio588499_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The stored modes override whatever the loaded file held.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();

                    if (reloadService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();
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
            } else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // Wasn't able to load playlist so we'll need to re-expand
                expandPlaylist();
            } else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                boolean reloadService = true;
                // Same rule as in the LOADED branch, judged against the list that was current
                // before expansion.
                if (audioService == null || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    reloadService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio588499_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (reloadService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
            } else if (!BROADCAST_PLAYLIST_SAVED.equals(action) && BROADCAST_ERROR.equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status name that matches no PlaylistStatus constant.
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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Return from the write-settings screen. If the grant now holds and a request is pending,
        // the storage-permission step runs; otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) { // Check again
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
                // user rejected permission
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the sound types from requestRingtonePermission. An empty result
        // array, as when the request is interrupted, counts as denied. The pending state is
        // cleared whatever the outcome.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Null views are ignored. Prev and next go through the service only while it plays this
        // playlist; otherwise they move the list's selection and redraw.
        if (v == null) return;
        switch (v.getId()) {
            case R.id.play:
                // With a service, play hands over our playlist and plays its current index, or
                // index 0 when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev897117.app1027671.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    String event = buildEventName();
                    String label = getString(R.string.Audio588499_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio588499");
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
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
                break;
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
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
                break;
            // Shuffle flips between SEQUENTIAL and SHUFFLE. Repeat cycles OFF, ONE_TRACK,
            // ALL_TRACKS and back to OFF. Each change shows a toast naming the new mode.
            case R.id.indicator_shuffle:
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

                break;
            case R.id.indicator_repeat:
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
                break;
            default:
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 is the track info view; its OK button and a cancel both clear showingTrackInfo.
        // Dialog 3 is the indeterminate progress shown while info loads, and cancelling it cancels
        // a running task.
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                final ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingAudioItem = null;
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each optional field's heading, divider line and text are shown only when the field is
        // non-empty, and hidden otherwise.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView text = null;
                text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    text.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View heading = null;
                View line = null;
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text is laid out; scrolling
                            // earlier would be limited by the old content height.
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
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Starts the fetch for pendingAudioItem. Live streams go to HtmlFetchTask unless their
            // URL failed last time, assets to AssetInfoTask on an opened file descriptor, and
            // other items to MetadataFetchTask. Every path ends by opening dialog 2.
            AudioItem audioItem = pendingAudioItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (isNewHtml(audioItem.url)) {
                        final AudioItem fItem = audioItem;
                        pendingAudioItem = audioItem;
                        HtmlFetchTask.LoadCallback callback = new HtmlFetchTask.LoadCallback() {
                            @Override
                            public void onError(String url, int code) {
                                showTrackInfo(fItem, ShoutcastInfo.empty());
                            }
                            @Override
                            public void onLoaded(ShoutcastInfo info) {
                                showTrackInfo(fItem, info);
                            }
                        };
                        HtmlFetchTask task = new HtmlFetchTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.url});
                    } else {
                        // A stream whose URL failed last time shows the item's own fields at once,
                        // without a network fetch.
                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                    }
                } else {
                    final AudioItem fItem = audioItem;
                    pendingAudioItem = audioItem;
                    TrackInfoListener callback = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            if (info == null) {
                                onFailed();
                            } else {
                                onLoaded(info);
                            }
                        }

                        // Falls back to the item's own fields and records its URL as failed.
                        void onFailed() {
                            lastBadHtml = fItem.url;
                            trackInfoTitle = fItem.title;
                            trackInfoAlbum = fItem.album;
                            trackInfoArtist = fItem.artist;
                            trackInfoYear = fItem.year;
                            trackInfoDescription = fItem.description;

                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            removeDialog(3);
                            showDialog(2);
                        }

                        // Album, artist and year come from the fetched info, while the title and
                        // description stay the item's own.
                        void onLoaded(TrackInfo info) {
                            lastBadHtml = null;
                            trackInfoTitle = fItem.title;
                            trackInfoAlbum = info.album;
                            trackInfoArtist = info.artist;
                            trackInfoYear = info.year;
                            trackInfoDescription = fItem.description;

                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            removeDialog(3);
                            showDialog(2);
                        }
                    };
                    if (audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String path = audioItem.url;
                            String audioFolder = (playlist != null) ? playlist.folder : null;
                            // Asset paths are relative to the playlist folder when one is set. For
                            // example, folder 'tracks' and url 'a.mp3' open 'tracks/a.mp3'.
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                path = audioFolder + "/" + path;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingAudioItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        lastBadHtml = null;
                                        removeDialog(3);
                                        trackInfoTitle = fItem.title;
                                        trackInfoAlbum = "";
                                        trackInfoArtist = fItem.artist;
                                        trackInfoYear = "";
                                        trackInfoDescription = fItem.description;

                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.url});
                    }
                }
            } else {
                // With nothing pending, the progress dialog is removed through the handler, after
                // the current prepare call has returned.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Wires the controls and the list, restores the dialog and title state, and reads
        // AutoPlayTrack. It then gets the playlist: an expandable one is loaded from its saved
        // file, and a plain one is built from resources at once. If the manager is already busy,
        // only the flags are set and the spinner shows while it expands.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio588499_activity_title);

        // The stub is replaced by the music_controls layout before the buttons inside it are
        // looked up.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View savedMusicControls = stub.inflate();
            if (savedMusicControls == null) {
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

        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean showingInfo;
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            // Keys here must match those written in onSaveInstanceState.
            String html = savedInstanceState.getString("LastBad7Html");
            lastBadHtml = html;
            AudioItem audioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            pendingAudioItem = audioItem;
            // A fetch that was still pending counts as showing info, so the load below passes a
            // zero age instead of one day.
            if (pendingAudioItem != null) {
                showingInfo = true;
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
            showingInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        if (! Audio588499_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio588499_track_types, R.array.Audio588499_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 0 ms while a track info dialog is being restored, otherwise one day: 86400000 =
                // 24 × 60 × 60 × 1000.
                long timeoutMilliseconds = ((!showingTrackInfo && !showingInfo) ? 86400000L : 0L);
                loadPlaylist(timeoutMilliseconds);
            } else {
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.path = "Audio588499/playlist_86";
                Playlist.PlaylistExpander expander = pe.fromResources(this,
                        R.array.Audio588499_track_files,
                        R.array.Audio588499_track_titles,
                        R.array.Audio588499_track_descriptions,
                        R.array.Audio588499_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // Only on a fresh start; a restored bundle already supplied these flags.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio588499_track_types, R.array.Audio588499_track_files);
            }
            if (Audio588499_PlaylistManager.isExpanding(this)) {
                toggleRefreshAnimation();
            }
        }

        // Lets the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyThemeColor(-1);
    }

    @Override
    public void onDestroy() {
        // Cancels any metadata task and drops references. Both services were already unbound in
        // onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingAudioItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestart() {
        // Back from the background with an expandable playlist, the manager's last status decides:
        // EXPANDED expands again, SAVED reloads with a one-day age, and any other status does
        // nothing.
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio588499_PlaylistManager.readStatus(this);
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored value is not written.
        super.onSaveInstanceState(outState);
        if (pendingAudioItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingAudioItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        // Binds the cache service, and the playback service unless a bind is pending, then
        // registers the three receivers and updates the controls. onStop undoes each of these.
        super.onStart();
        if (!cacheBound) {
            // bindService returns false when binding fails, which leaves cacheBound false so the
            // next onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev897117.app1027671.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYER_TYPE", 0);
            // The START action binds without asking for playback; onServiceConnected takes over
            // once the binding completes.
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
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
            IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_SAVED);
            filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
            filter.addAction(BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateControls();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position each time the screen leaves the foreground, so a later refresh
        // can restore it.
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    public void onStop() {
        // Unbinds both services and saves an expandable playlist unless a save is already running.
        // It also cancels cache sync, unregisters the receivers, and drops the cached views so the
        // setters look them up again after a restart.
        super.onStop();
        showCurrentTime();
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        // Skipped while a save is already in progress, so two saves do not overlap.
        if (playlistExpandable && !Audio588499_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(serviceConnection);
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
        this.trackTitleView = null;
        this.seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemId) {
        if (playlist != null && playlist.isValidIndex(itemId)) {
            AudioItem item = playlist.getItem(itemId);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, itemId, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhone()) {
                menu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, itemId, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, itemId, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, itemId, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio588499_activity_title);
    }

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
        return adConfig.isAllowed(this, "none");
    }


    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
}
