/*
 * Shows one playlist of audio tracks in a RecyclerView above playback controls, and drives
 * playback through a bound AudioService and caching through a bound AudioCacheService. The
 * playlist is either built at once from resource arrays, or loaded, expanded and saved by
 * Audio588502_PlaylistManager, which passes playlists through its static current playlist and
 * reports back by local broadcast. Playback state arrives both by direct calls on the bound
 * service and by local broadcasts; onStart binds the services and registers the receivers, and
 * onStop undoes them. Shuffle and repeat modes persist in shared preferences and are copied into
 * both the local playlist and the service's playlist.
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
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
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
 * Receives clicks from the control buttons through onClick, and row taps and context-menu requests
 * from PlaylistAdapter through onItemClick and onCreateItemContextMenu. refreshPlaylistView
 * creates the adapter with this activity as both listeners.
 */
public class Audio588502 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackClickListener {

    /**
     * Prefix for this activity's file names: PLAYLIST_FILE becomes "Audio588502_playlist.json" and
     * CACHE_FILE becomes "Audio588502_cache.dat". The playlist file is what the manager service
     * loads and saves; the cache file is handed to mergeAndDelete when the cache service connects.
     */
    private static final String ACTION_PREFIX = "Audio588502";
    private static final String PLAYLIST_FILE = ACTION_PREFIX + "_playlist.json";
    private static final String CACHE_FILE = ACTION_PREFIX + "_cache.dat";

    /**
     * Shared-preferences file holding the "PLAYLIST_MODE" and "REPEAT_MODE" keys. Scroll position
     * and player state go to getPreferences instead, which is the activity's own private file.
     */
    private static final String PREFERENCES_NAME = "com.mivorio.dev897117.app1027671.AudioActivity";

    // Dialogs
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog. Asking for track info shows
     * DIALOG_PROGRESS first; its onPrepareDialog starts the fetch, and the fetch callback removes
     * it and shows DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_PROGRESS = 3;

    // Request codes: for permission requests
    final static int REQ_SET_RINGTONE_PERMISSION = 1;
    /**
     * Each code is passed as the requestCode to requestPermissions and kept in pendingRequestCode.
     * Both requestSoundPermission and onRequestPermissionsResult map it to a RingtoneManager type,
     * so these switches must stay in step.
     */
    final static int REQ_SET_NOTIFICATION_PERMISSION = 2;
    final static int REQ_SET_ALARM_PERMISSION = 3;

    // Context menu groups
    private static final int MENU_ITEM_UNKNOWN_ID = -1;
    /**
     * The group id of a context-menu item picks the action, and its item id carries the track
     * index. MENU_ITEM_UNKNOWN_ID is tested against the item id, not against the group.
     */
    private static final int MENU_ITEM_SET_RINGTONE_GROUP_ID = 1;
    private static final int MENU_ITEM_SET_NOTIFICATION_GROUP_ID = 2;
    private static final int MENU_ITEM_SET_ALARM_GROUP_ID = 3;
    private static final int MENU_ITEM_SHARE_GROUP_ID = 4;
    private static final int MENU_ITEM_TRACK_INFO_GROUP_ID = 6;

    // For track info dialog
    String trackInfoTitle;
    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO. onPrepareDialog reuses it to fill the
     * sections, and onSaveInstanceState uses it to read the scroll offset of the description.
     */
    private View trackInfoView;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the description. It is saved with the instance state and applied again by
     * a post in onPrepareDialog, and it is set back to 0 whenever freshly fetched info is shown.
     */
    int trackInfoScrollY;

    // Stored playlist
    private Playlist playlist;

    /**
     * Track whose info is being fetched. It is set before DIALOG_PROGRESS is shown and cleared
     * when a fetch ends or is cancelled. It is saved as a parcelable, so after recreation onCreate
     * treats the info dialog as still pending.
     */
    AudioItem trackInfoItem;
    /**
     * Background fetch that is running, if any. It is cancelled with interruption in onDestroy and
     * when the progress dialog is cancelled.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL that isNewHtml compares against: a live-stream item whose URL equals it skips the HTML
     * fetch and shows empty stream info. The value is carried across recreation under the
     * "LastBad7Html" key.
     */
    volatile String lastBadHtml;

    /**
     * Shared by every instance of the activity; shouldShowAds asks it with the tag "none".
     */
    private static AdGate activityHelper = new AdGate();

    private static boolean initialized = true;

    /**
     * Background of the bottom control bar, set by applyColors only when it receives a color other
     * than -1.
     */
    private int backgroundColor;
    /**
     * True when Playlist.isExpandable finds that the resource arrays need expanding by the manager
     * service. It keeps the refresh action in the menu, makes onRestart reload, and makes onStop
     * save the playlist file.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once both the service and the playlist are ready. It is cleared
     * after that attempt.
     */
    private boolean autoPlayFirst;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;
    /**
     * A single Toast reused by showToast, so quick repeated mode changes replace the shown text
     * instead of queuing new toasts.
     */
    private Toast toast = null;
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing. It is saved with the
     * instance state and compared with the "no track" string to decide whether a real title is
     * already shown.
     */
    private String statusText;
    /**
     * True while the track info dialog is up. Its OK button or cancelling it clears the flag, and
     * it is saved so the dialog comes back after recreation.
     */
    boolean showingTrackInfo;

    /**
     * Index passed to TrackLabels.getLabel for the fallback share text when no better text can be
     * built; it starts at -1.
     */
    int currentIndex = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, with -1 meaning none. It is
     * used once, by onServiceConnected or by refreshPlaylistView, whichever finds both the service
     * and the playlist ready, and then it is reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Holds the result of bindService, so it is false when binding the cache service failed, and
     * onStart then tries again.
     */
    private boolean cacheBound;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * While a permission dialog or the system settings screen is up, these keep the request code
     * and the track index to act on once the user returns. A value of -1 in either means nothing
     * is pending, and the outcome paths set both back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionCode = -1;

    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Dropped when the cache service disconnects.
     */
    private AdHelper trackInfoDialogTask;

    /**
     * Both tints start equal, and applyThemeColors replaces them. The active tint colors the
     * controls and any mode that is on; the inactive tint colors shuffle and repeat when they are
     * off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * refreshNeeded keeps the refresh action in the options menu. refreshAnimating records a
     * startRefreshing call made before the menu item existed, so that onCreateOptionsMenu can
     * replay it. Both survive recreation through the saved instance state.
     */
    private boolean refreshNeeded;
    private boolean refreshAnimating;
    private MenuItem refreshMenuItem;

    /**
     * Only the connection callback sets serviceBound. serviceBinding is set as soon as bindService
     * is called, so onStart does not bind again while a connection is still on its way. onStop
     * clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Gates for the context-menu entries and for the share action in the options menu; all start
     * true.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareActionAllowed = true;

    /**
     * Views looked up lazily and cached. onStop drops trackTitleView and seekBar so the next start
     * finds them again.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Flipped on each blink tick, so the current time alternates between shown and hidden.
     */
    private boolean titleVisible = false;

    // Receivers
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver is created and registered with localBroadcastManager in onStart when it is
     * null, and unregistered and set to null in onStop. Each one is therefore registered at most
     * once at a time.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted from fetch
     * callbacks on other threads run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Set when the player service connects and cleared only in onDestroy. It stays set after
     * onStop unbinds, so isPlayingThisPlaylist and the button handlers still see the service.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private int displayRotation = -1;

    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection playerConnection = new ServiceConnection() {
        // On connection, the service object is taken from the binder and the playback UI is
        // refreshed before the playlists are reconciled. If the service already holds a non-empty
        // playlist that isSamePlaylist matches, the activity adopts the service's object, so the
        // track position and state agree. If the service holds no playlist or an empty one, it
        // receives the local playlist. A different non-empty playlist in the service is left
        // playing untouched.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Reflect the change in UI
            updatePlaybackUi();

            // A paused session of this playlist makes the current time blink, the same way the
            // Paused broadcast does.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null)
                    blinkController.start();
            }

            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // As at every other place in this activity that hands over a playlist,
                        // startPosition is set to 0 and auto resume is turned off.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        // The adapter is switched to the adopted object so the rows reflect the
                        // service's current index.
                        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // An explicit track from the intent wins over autoPlayFirst. Both are cleared so
                // that a later reconnection does not replay them.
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

            // Tints shuffle and repeat again after the playlist may have been replaced above.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference.
            serviceBound = false;
        }
    };

    /**
     * On connection, the cache service is first switched to the "audio_cache.dat" file and then
     * asked to merge and delete this activity's CACHE_FILE, in that order. onStart binds this
     * connection and onStop unbinds it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDelete(CACHE_FILE);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // onStop also clears cacheBound after unbinding; this callback covers the case where
            // the service goes away on its own.
            cacheBound = false;
            trackInfoDialogTask = null;
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible. It is started when
     * playback of this playlist is paused, and showCurrentTime stops it and leaves the label
     * visible. Ticks that come before the label has been found do nothing.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (titleVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleVisible = !titleVisible;
            }
        }
    });

    // Updates the seek bar and current time once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        // Copies the service position into the seek bar and the time label. It posts itself again
        // 1000 ms later only while the service reports playing, so the updates stop on their own
        // after a pause or stop. A position of -1 shows "0:00".
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                final int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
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
     * When the refresh menu item exists, its action view is expanded now. Otherwise the request is
     * remembered in refreshAnimating and onCreateOptionsMenu replays it.
     */
    private void startRefreshing() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        }
        else {
            refreshAnimating = true;
        }
    }

    /**
     * Also clears any pending request, so a menu created later does not start the animation.
     */
    private void stopRefreshing() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Update the playback controls based on the current playlist and track info.
     */
    private void updatePlaybackUi() {
        // Looked up on every call because onStop drops the cached seek bar. If the layout has no
        // seek bar, nothing is updated.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        // With no service, or with the service playing a different playlist, the controls show an
        // idle "no track" state and the list is redrawn so that no row shows as playing.
        if (audioService == null || !isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            showCurrentTime();
            // Request the list view to be redrawn.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();

            return;
        }

        seekBar.setEnabled(true);

        // Duration and position are read only once the service reports prepared; until then the
        // seek bar stays at 0. For example, a duration of 185000 sets the maximum to 185000, and a
        // position of 65000 places the thumb at 65000 of 185000 while the label shows
        // TimeFormatter's form of 65000.
        if (audioService.isPrepared()) {
            seekBar.setMax(audioService.getDuration());

            // The service's text replaces the title only when no title is shown yet or the title
            // reads "no track". An error message or a title cleared by a broadcast is therefore
            // kept.
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            final int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            }
            else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }

            final int duration = audioService.getDuration();
            setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

            // Starts the once-a-second progress updater, but only while the service is playing.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
        else {
            seekBar.setProgress(0);
        }

        // The listener is attached again on every call. A drag by the user seeks the service only
        // while it still plays this playlist, but the time label follows the thumb either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    if (isPlayingThisPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormatter.format(progress));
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
    }

    /**
     * statusText is updated before the view lookup, so the saved instance state holds the title
     * even when the view is not present yet.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void updatePlayPauseButtons(final boolean isPlaying) {
        // Pause is shown only while the service plays this playlist, and play is shown otherwise.
        // When both buttons exist, exactly one of them is GONE.
        final boolean show = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(currentTime);
    }

    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(totalTime);
    }

    /**
     * Stops the blink and forces the time label visible. It does nothing until the label has been
     * looked up.
     */
    private void showCurrentTime() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Also finds the seek bar again if onStop dropped it, then sets both the progress and the time
     * label to zero.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * False whenever the service or the local playlist is missing. Otherwise isSamePlaylist
     * decides, so the service may hold a different object that still counts as this playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Asks the manager service to expand the playlist from the resource arrays and save the result
     * to PLAYLIST_FILE. The expander, carrying the current modes and this class's name, is handed
     * over through the static setCurrentPlaylist before the intent starts. The outcome arrives at
     * PlaylistManagerReceiver as a PLAYLIST_EXPANDED or ERROR broadcast, and either one stops the
     * refresh animation started here.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev897117.app1027671.Audio588502.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio588502_PlaylistManager.class);
        final Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.path = "Audio588502/playlist_89";
        pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = getRepeatMode();
        pe.ownerClassName = getClass().getName();
        Audio588502_PlaylistManager.setCurrentPlaylist(pe.build());

        intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILES_RES_ID", R.array.Audio588502_track_files);
        intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio588502_track_titles);
        intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio588502_track_descriptions);
        intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio588502_track_types);
        intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshing();
    }

    /**
     * Asks the manager service to load PLAYLIST_FILE; the answer arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED. maxAgeMillis is passed through unchanged; for example, 86400000 is one
     * day.
     */
    private void loadPlaylist(long maxAgeMillis) {
        final Intent intent = new Intent("com.mivorio.dev897117.app1027671.Audio588502.PlaylistManager.action.LOAD", null, this, Audio588502_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * The playlist is published through the static setCurrentPlaylist before the SAVE intent
     * starts, because the intent itself carries only the file name.
     */
    private void savePlaylist() {
        // Save to storage for next time.
        final Intent intent = new Intent("com.mivorio.dev897117.app1027671.Audio588502.PlaylistManager.action.SAVE", null, this, Audio588502_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Audio588502_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Falls back to the name of SEQUENTIAL when the key is absent. A stored string that names no
     * constant makes valueOf throw IllegalArgumentException. The method returns null only when no
     * preferences object comes back.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    /**
     * Same scheme as loadShuffleMode, with OFF as the default.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    /**
     * The stored preference wins. Because loadShuffleMode supplies a default whenever preferences
     * exist, the playlist, service and SEQUENTIAL fallbacks are reached only when preferences are
     * unavailable.
     */
    private Playlist.ShuffleMode getShuffleMode() {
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

    /**
     * Same order of sources as getShuffleMode, ending at OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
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

    /**
     * Reads "listIndex" from the activity-private preferences that saveScrollPosition writes,
     * defaulting to the top row.
     */
    private void restoreScrollPosition() {
        // Restore scroll position:
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row. When no row is fully visible, the layout manager reports
     * -1, which equals INVALID_POSITION, and 0 is stored instead. The name of the playlist's
     * player state and its current index go into the same commit, which writes synchronously.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == android.widget.ListView.INVALID_POSITION) {
                listIndex = 0;
            }
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor vd = prefs.edit();
                if (vd != null) {
                    vd.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        vd.putString("playerState", playlist.playerState.name());
                        vd.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    vd.commit();
                }
            }
        }
    }

    /**
     * Before API 23 no runtime grant is needed. From API 23 on, Settings.System.canWrite tells
     * whether the user has allowed this app to modify system settings.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        else {
            return android.provider.Settings.System.canWrite(this);
        }
    }

    /**
     * Keeps the request and the track in the pending fields, then asks for confirmation. OK opens
     * the system screen for this package under request code 50, and onActivityResult continues
     * from there. The negative button or cancelling clears the pending fields.
     */
    private void requestWriteSettingsPermission(int requestCode, int pendingTrack) {
        pendingRequestCode = requestCode;
        pendingPermissionCode = pendingTrack;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                /* OK was pressed: open the system settings to allow writing settings. */
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                final Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev897117.app1027671"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPermissionCode = -1;
                                break;
                        }
                    }
                },
                /* Cancelled: abort operation. */
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg) {
                        pendingRequestCode = -1;
                        pendingPermissionCode = -1;
                    }
                }
        );
    }

    /**
     * MediaStore work needs external storage in the MEDIA_MOUNTED state; read-only or removed
     * storage counts as unavailable.
     */
    private static boolean isExternalStorageMounted() {
        return android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState());
    }

    /**
     * Only a telephony manager that reports PHONE_TYPE_NONE counts as having no radio. A missing
     * TelephonyManager is treated as having one.
     */
    private boolean hasPhoneRadio() {
        final TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        final boolean hasRadio = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasRadio;
    }

    /**
     * Without WRITE_EXTERNAL_STORAGE, either a rationale dialog comes before the request or the
     * request goes out directly. The result returns to onRequestPermissionsResult, which reads the
     * track from pendingPermissionCode. With the permission held, the request code maps straight
     * to a sound type: for example, REQ_SET_NOTIFICATION_PERMISSION with track 5 calls
     * setAsSound(5, TYPE_NOTIFICATION).
     */
    private void requestSoundPermission(int requestCode, int pendingTrack) {
        pendingRequestCode = requestCode;
        pendingPermissionCode = pendingTrack;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Check if we need to display our own, custom explanation
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                /* OK was pressed: request external storage permission. */
                new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored pendingRequestCode equals requestCode here,
                                        // so the result is routed the same way as a direct
                                        // request.
                                        ActivityCompat.requestPermissions(Audio588502.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingPermissionCode = -1;
                                        break;
                                }
                            }
                        },
                /* Cancelled: abort operation. */
                new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface arg) {
                                pendingRequestCode = -1;
                                pendingPermissionCode = -1;
                            }
                        }
                );
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] {
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, requestCode);
            }
            // The request is completed later.
            return;
        }

        // Permission was granted, do the requested action.
        switch (requestCode) {
            case REQ_SET_RINGTONE_PERMISSION:
                setAsSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQ_SET_NOTIFICATION_PERMISSION:
                setAsSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQ_SET_ALARM_PERMISSION:
                setAsSound(pendingTrack, RingtoneManager.TYPE_ALARM);
                break;
        }

        // Cleared after acting. On the paths that still wait for the user, the fields stay set
        // until the permission result arrives.
        pendingRequestCode = -1;
        pendingPermissionCode = -1;
    }

    /**
     * Show a confirm dialog.
     * 
     * @param text
     * Dialog text
     * @param listener
     * Click listener for button presses
     * @param cancelListener
     * Cancel listener
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which must switch on the button value. Back or a touch
        // outside the dialog reaches cancelListener instead.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(text)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The checks run in this order, and each failure ends with a toast: storage mounted, playlist
     * present, valid index with an item, not a live stream, and for ringtones a phone radio.
     * SetRingtoneService does the work itself and receives the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setAsSound(final int position, final int type) {
        if (!isExternalStorageMounted()) {
            // If the external storage is not available we can't use MediaStore functions.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem trackItem = null;

        if (playlist.isValidIndex(position)) {
            trackItem = playlist.getItem(position);
        }
        if (trackItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (trackItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        final boolean isPhone = hasPhoneRadio();
        if (!isPhone && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev897117.app1027671.SetRingtoneService.AUDIO_ITEM", trackItem);
        intent.putExtra("com.mivorio.dev897117.app1027671.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev897117.app1027671.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * null counts as not new, so a live stream without a URL never starts an HTML fetch.
     */
    private boolean isNewHtml(String html) {
        if (html != null && !html.equals(lastBadHtml)) {
            return true;
        }
        return false;
    }

    /**
     * Needs the bound cache service to resolve the file path. With no service, or with a null or
     * empty name, the file counts as missing.
     */
    private boolean isCachedFileExisting(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * When stream info is present, the song title is appended after a blank line: for item "Radio
     * One" and song "Tune", the title becomes "Radio One", two line separators, then "Tune". The
     * stream block lists status, current and unique listeners, peak, maximum and bitrate on five
     * lines. Artist, album and year are emptied, so onPrepareDialog hides those sections.
     */
    private void fillTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        String shoutcastInfo;

        // ShoutcastInfo.empty() is compared by reference, so only that exact object is treated as
        // no info.
        if (info != null && info != ShoutcastInfo.empty()) {
            final String nl = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + nl + nl + info.getSongTitle() : item.title;

            shoutcastInfo = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl + getString(
                    R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl + getString(R.string.metadata_peak_listeners, info.peakListeners)
                    + nl + getString(R.string.metadata_max_listeners, info.maxListeners) + nl + getString(R.string.metadata_bitrate, info.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }

        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called from fetch callbacks and from onPrepareDialog. Posting to the handler runs the dialog
     * swap on the UI thread and, in the onPrepareDialog case, only after the progress dialog's
     * preparation has returned.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /*
     * Shuffle and Repeat UI callbacks
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // If the layout has no indicator, nothing is tinted.
        final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton == null) {
            return;
        }
        // SHUFFLE only changes the tint and keeps the current drawable. SEQUENTIAL and any other
        // mode reset the drawable and use the inactive tint. When applyThemeColors found no
        // toolbar theme, both tints are equal and the two states look alike.
        switch (shuffleMode) {
            default: {
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case SEQUENTIAL: {
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case SHUFFLE: {
                shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * The local playlist is reshuffled on every switch to SHUFFLE. The service's playlist takes
     * the mode too, and it is shuffled only when hasSameOrder reports an order different from the
     * local list, or when there is no local list. The mode is then shown, stored under
     * "PLAYLIST_MODE" with a synchronous commit, and toasted when a message is given; the options
     * menu passes null.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        final Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                final boolean needReshuffle = playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true;
                if (needReshuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable. ONE_TRACK and ALL_TRACKS both end up tinted with
     * activeColor, while OFF and any other mode use the plain drawable and inactiveColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        final ImageView btn = (ImageView)findViewById(R.id.indicator_repeat);
        if (btn == null) {
            return;
        }
        switch (repeatMode) {
            default: {
                btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case OFF: {
                btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case ONE_TRACK: {
                btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case ALL_TRACKS: {
                btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                btn.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * The service gets the mode first, then the local playlist, the indicator and the
     * "REPEAT_MODE" preference. Unlike shuffle, nothing here reorders tracks.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The toast is created once with empty text and then reused; empty or null messages are
     * ignored.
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
     * A color of -1 means the active tint comes from the toolbar theme's foreground color; if no
     * toolbar theme attribute is set, activeColor keeps its previous value. The inactive tint is
     * the theme's secondary color for that active tint, or the active tint itself when there is no
     * toolbar theme. Play, pause, the skip buttons and the texts take the active tint; shuffle and
     * repeat start inactive until updateModeIndicators tints them again.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                activeColor = color;
            }
        }
        else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        final ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        final TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeColor);
        }
        final ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    /**
     * Yields "audio_event".
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio588502_activity_title);
    }

    /**
     * A color of -1 leaves the control bar background as it is. The theme tints are recomputed
     * from cacheColor in either case.
     */
    @Override
    protected final void applyColors(int color, int cacheColor) {
        if (color != -1) {
            backgroundColor = color;
            final LinearLayout allBottomControls = (LinearLayout)findViewById(R.id.music_controls);
            if (allBottomControls != null) {
                allBottomControls.setBackgroundColor(backgroundColor);
            }
        }
        applyThemeColors(cacheColor);
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Delegates to the shared AdGate with the tag "none".
     */
    @Override
    protected final boolean shouldShowAds() {
        return activityHelper.isAllowed(this, "none");
    }

    /**
     * Sets up the views and the list, restores the dialog and refresh state, then picks where the
     * playlist comes from. Services are not bound here: onStart binds them and registers the
     * receivers, and those receivers get the broadcast answers to the requests started here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio588502_activity_title);

        // The stub is replaced by the music_controls layout. setInflatedId(-1), the value of
        // View.NO_ID, lets the inflated root keep its own id.
        final ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(-1);
            final View music_controls = musicControlsStub.inflate();
            if (music_controls == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Buttons found here are cached, so updatePlayPauseButtons does not need to look them up.
        playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Declares that changes in the adapter's content do not change the RecyclerView's own
        // size, so it can skip a full layout request.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean trackInfoPending;

        /*
         * Restore saved instance state.
         */
        if (savedInstanceState != null) {
            // The info dialog counts as pending if it was showing, or if a fetch was still running
            // when the activity was destroyed.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                // Will display track info dialog to fill.
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Applies the saved title again now; setTrackTitle also records it in statusText.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }

        /*
         * Handle intents and any requested play index.
         */
        final Intent intent = getIntent();
        if (intent != null) {
            // A value of -1 means no track to start. The value is consumed once the service and
            // the playlist are ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // The manager's loading flag decides whether to start a new request or to wait for one
        // that is already running.
        if (!Audio588502_PlaylistManager.isLoading(this)) {
            // No playlist manager is loading a playlist in the background ...

            playlistExpandable = Playlist.isExpandable(this, R.array.Audio588502_track_types, R.array.Audio588502_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // A saved playlist file may be up to 86400000 ms, one day, old. While a track info
                // dialog is showing or pending, 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else {
                // The playlist is embedded. Load it now into the activity.
                final Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                // An embedded playlist is built synchronously from the four resource arrays with
                // the stored modes and shown at once; no manager broadcast follows.
                pe.path = "Audio588502/playlist_89";
                final Playlist.PlaylistExpander loaded = pe.fromResources(this, R.array.Audio588502_track_files, R.array.Audio588502_track_titles, R.array.Audio588502_track_descriptions, R.array.Audio588502_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();

                refreshPlaylistView();
            }
        }
        else {
            // A playlist manager is loading a playlist in the background.
            if (savedInstanceState == null) {
                // Runs only on a fresh start, because after recreation playlistExpandable and
                // refreshNeeded were already restored from the bundle.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio588502_track_types, R.array.Audio588502_track_files);
            }

            // Check if it is currently expanding a playlist ...
            if (Audio588502_PlaylistManager.isExpanding(this)) {
                // An expansion that is already running restarts the refresh animation, which
                // PlaylistManagerReceiver stops on PLAYLIST_EXPANDED or ERROR_EXPANDING.
                startRefreshing();
            }
        }

        // Instruct media player to affect music volume/stream type.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Initialize and display the ads
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        final WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Called after the controls are inflated, so their views exist to be tinted; -1 asks for
        // the tint derived from the toolbar.
        applyThemeColors(-1);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels a running fetch with interruption and drops the fetched item and the service
        // reference; unbinding already happened in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    // ----------------------
    //  Activity life cycle
    // ----------------------

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause clears the flag.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The keys written here match the reads in onCreate. The description's scroll offset is read
     * from the live dialog only while it is showing; otherwise the key is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View svDesc = trackInfoView.findViewById(R.id.scrollview);
            if (svDesc != null) {
                trackInfoScrollY = svDesc.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Share is pinned to the action bar with an icon, or removed when it is not allowed. The
     * refresh item is kept only when refreshNeeded is set, and a startRefreshing call made before
     * the menu existed is replayed now that refreshMenuItem is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionAllowed) {
            final MenuItem mi_share = menu.findItem(R.id.share);
            if (mi_share != null) {
                mi_share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (mi_share != null) {
                    mi_share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    mi_share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshing();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Finishes through the base class's createOptionsMenu with the same inflater and menu.
        return super.createOptionsMenu(mi, menu);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showDialog, not only when the dialog is created, so each showing refreshes
        // its contents.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Each of the artist, album, year, stream and description sections shows its heading,
            // divider and text only when its text is non-empty, and hides all three otherwise. An
            // empty title falls back to the "no title" string.
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo && trackInfoView != null) {
                    final TextView tv;
                    tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    final TextView tvArtistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (tvArtistText != null) {
                            tvArtistText.setText(trackInfoArtist);
                            tvArtistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (tvArtistText != null) {
                            tvArtistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    final TextView tvAlbumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (tvAlbumText != null) {
                            tvAlbumText.setText(trackInfoAlbum);
                            tvAlbumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (tvAlbumText != null) {
                            tvAlbumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    final TextView tvYearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (tvYearText != null) {
                            tvYearText.setText(trackInfoYear);
                            tvYearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (tvYearText != null) {
                            tvYearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView tvShoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (tvShoutcastText != null) {
                            tvShoutcastText.setText(trackInfoShoutcast);
                            tvShoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (tvShoutcastText != null) {
                            tvShoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView tvDescText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descHeading != null) {
                            descHeading.setVisibility(View.VISIBLE);
                        }
                        if (descLine != null) {
                            descLine.setVisibility(View.VISIBLE);
                        }
                        if (tvDescText != null) {
                            tvDescText.setText(trackInfoDescription);
                            tvDescText.setVisibility(View.VISIBLE);

                            // The scroll is posted so that it runs after the new text has been
                            // laid out.
                            final ScrollView svDesc = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (svDesc != null) {
                                svDesc.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        svDesc.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descHeading != null) {
                            descHeading.setVisibility(View.GONE);
                        }
                        if (descLine != null) {
                            descLine.setVisibility(View.GONE);
                        }
                        if (tvDescText != null) {
                            tvDescText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            // Preparing the progress dialog starts the fetch for trackInfoItem. Live streams get
            // stream info from an HTML fetch, asset tracks are read through an asset file
            // descriptor, and other tracks go to MetadataFetchTask by URL. Each fetch path ends by
            // removing this dialog and showing the info dialog on the UI thread.
            case DIALOG_PROGRESS: {
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A URL that is null or equal to lastBadHtml skips the fetch and shows the
                        // item with empty stream info.
                        if (isNewHtml(item.url)) {
                            trackInfoItem = item;

                            final HtmlFetchTask.LoadCallback shoutcastCallback = new HtmlFetchTask.LoadCallback() {
                                @Override
                                public void onLoaded(ShoutcastInfo info) {
                                    showTrackInfo(item, info);
                                }
                            };

                            // The callback calls showTrackInfo, which clears the task and item
                            // fields before posting.
                            final HtmlFetchTask htmlTask = new HtmlFetchTask(shoutcastCallback);
                            trackInfoTask = htmlTask;
                            htmlTask.execute(new String[] {item.url});
                        }
                        else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    }
                    else {
                        trackInfoItem = item;

                        // Receives the metadata read from the track and shows it in the track info dialog.
                        final TrackInfoListener infoCallback = new TrackInfoListener() {
                            // Clears the fetch state at once, then posts the dialog swap to the UI
                            // thread. A null info fills in empty artist, album and year, which
                            // hides those sections.
                            @Override
                            public void onTrackInfo(final TrackInfo info) {
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_PROGRESS);
                                            trackInfoTitle = item.title;
                                            trackInfoArtist = info != null ? info.artist : "";
                                            trackInfoAlbum = info != null ? info.album : "";
                                            trackInfoYear = info != null ? info.year : "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };

                        // The file descriptor is opened here on the calling thread; only the
                        // metadata read runs in the task.
                        if (item.isAsset()) {
                            final AssetInfoTask assetTask = new AssetInfoTask(infoCallback);
                            trackInfoTask = assetTask;
                            try {
                                final String file = item.url;
                                final String folder = playlist != null ? playlist.folder : null;
                                // Folder "sounds" and file "a.mp3" give "sounds/a.mp3"; a null or
                                // empty folder, or no playlist yet, uses the file alone.
                                final String path = folder != null && !"".equals(folder) ? folder + "/" + file : file;
                                // When openFd throws IOException, the catch below shows the info
                                // dialog with the item's own title and description.
                                assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                            }
                            catch (final IOException e3) {
                                e3.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_PROGRESS);
                                            fillTrackInfo(item, null);
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            final MetadataFetchTask metadataTask = new MetadataFetchTask(infoCallback);
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[] {item.url});
                        }
                    }
                }
                else if (handler != null) {
                    // With no item to fetch, the progress dialog is only removed.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_PROGRESS);
                        }
                    });
                }
                break;
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // The fetch paths call removeDialog, so the next request creates this dialog again.
            // Cancelling it cancels a running fetch and clears the item; with no task running, the
            // dialog just closes.
            case DIALOG_PROGRESS: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                return progressDialog;
            }

            // The view is kept in trackInfoView, and since this dialog is not removed in this
            // class, onPrepareDialog fills the same view each time. OK and cancel clear
            // showingTrackInfo, so the dialog is not brought back after recreation.
            case DIALOG_TRACK_INFO: {
                LayoutInflater factory;
                factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                final Dialog trackInfoDialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int arg1) {
                        // The Okay button was pressed, dialog has been closed.
                        Audio588502.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio588502.this.showingTrackInfo = false;
                    }
                }).create();
                return trackInfoDialog;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * After the activity was stopped, an expandable playlist is refreshed according to the
     * manager's last status: EXPANDED triggers a new expansion and SAVED a load with a one-day
     * maximum age; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            final PlaylistStatus status = Audio588502_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Tried again on each start while the service is not bound; the result of bindService
        // becomes cacheBound.
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the service
        if (!serviceBound && !serviceBinding) {
            // Marks the binding as in progress before the call, so a second onStart before the
            // connection arrives does not bind again. The START intent with player type 0 serves
            // only to bind; the playlist and the track are set after the connection completes.
            serviceBinding = true;
            // Use this intent just to bind, playing information will be set after binding completes.
            final Intent serviceIntent = new Intent("com.mivorio.dev897117.app1027671.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        /*
         * Receiver registration
         */

        // Audio Service
        if (audioServiceReceiver == null) {
            // Five service actions share one receiver. It is registered with the local broadcast
            // manager, so it gets only broadcasts sent within this app's process.
            IntentFilter filterAudio = new IntentFilter("com.mivorio.dev897117.app1027671.broadcast.STATE_CHANGED");
            filterAudio.addAction("com.mivorio.dev897117.app1027671.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filterAudio.addAction("com.mivorio.dev897117.app1027671.broadcast.POSITION_CHANGED");
            filterAudio.addAction("com.mivorio.dev897117.app1027671.broadcast.TRACK_CHANGED");
            filterAudio.addAction("com.mivorio.dev897117.app1027671.broadcast.ERROR");
            filterAudio.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filterAudio);
            }
        }

        // Set ringtone
        if (setRingtoneReceiver == null) {
            IntentFilter filterSetRingtone = new IntentFilter("com.mivorio.dev897117.app1027671.SetRingtoneService.RINGTONE_SET");
            filterSetRingtone.addAction("com.mivorio.dev897117.app1027671.SetRingtoneService.ERROR");
            filterSetRingtone.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filterSetRingtone);
            }
        }

        // Playlist manager
        if (playlistManagerReceiver == null) {
            IntentFilter filterPlaylistManager = new IntentFilter("com.mivorio.dev897117.app1027671.Audio588502.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filterPlaylistManager.addAction("com.mivorio.dev897117.app1027671.Audio588502.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filterPlaylistManager.addAction("com.mivorio.dev897117.app1027671.Audio588502.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filterPlaylistManager.addAction("com.mivorio.dev897117.app1027671.Audio588502.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filterPlaylistManager.addAction("com.mivorio.dev897117.app1027671.Audio588502.PlaylistManager.broadcast.ERROR");

            filterPlaylistManager.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filterPlaylistManager);
            }
        }

        // Update the playback UI
        updatePlaybackUi();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stores the scroll position and the current track each time the activity leaves the
        // foreground.
        saveScrollPosition();

        configChanging = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            // The share text prefers the service's now-playing text while the service is prepared,
            // unless that text is the "no track" string, and adds the URL for remote items.
            // Otherwise it describes the current item of the local playlist. With neither, a label
            // from TrackLabels for currentIndex is used.
            case R.id.share: {
                final String text;
                StringBuilder sb = new StringBuilder();

                if (audioService != null && audioService.isPrepared()) {
                    final String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                        sb.append(getString(R.string.listening_to, trackName));
                    }

                    final AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null) {
                        if (item1.isRemote()) {
                            if (sb.length() > 0) {
                                sb.append(" ");
                            }
                            sb.append(item1.url);
                        }
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    sb.append(buildNowPlayingText(playlist.getCurrentItem()));
                }
                text = sb.length() > 0 ? sb.toString() : getString(R.string.listening_to, TrackLabels.getLabel(this, currentIndex));

                final Intent i = new Intent(android.content.Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(i);
                break;
            }
            // Saves the scroll position before expanding, so refreshPlaylistView can restore it
            // when the expanded list arrives.
            case R.id.refresh: {
                // Start refresh animation and call playlist expander service...
                saveScrollPosition();
                expandPlaylist();

                getAnalyticsEvent();
                getString(R.string.Audio588502_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio588502");
                break;
            }
            // These cases set result to false, so the base class also handles the item after the
            // mode changes.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            }
            // With no playlist the mode is not changed and the item goes to the base class.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    result = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    result = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    result = false;
                }
                break;
            }
            // The stop request reaches the service as a started-service intent carrying its stop
            // action.
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            default:
                result = false;
                break;
        }

        if (!result)
            result = super.onOptionsItemSelected(item);
        return result;
    }

    /**
     * Checks the submenu entry that matches the current mode. Any shuffle mode other than
     * SEQUENTIAL checks "on", and any repeat mode other than ONE_TRACK or ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mi = menu.findItem(R.id.shuffle_mode);
        if (mi != null) {
            final SubMenu sub = mi.getSubMenu();
            if (sub != null) {
                final Playlist.ShuffleMode mode = getShuffleMode();
                mi = sub.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }
        mi = menu.findItem(R.id.repeat_mode);
        if (mi != null) {
            final SubMenu sub = mi.getSubMenu();
            if (sub != null) {
                final Playlist.RepeatMode mode = getRepeatMode();
                mi = sub.findItem(mode == Playlist.RepeatMode.ONE_TRACK ? R.id.repeat_mode_single : mode == Playlist.RepeatMode.ALL_TRACKS ? R.id.repeat_mode_all
                        : R.id.repeat_mode_off);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Undoes onStart step by step: shows the time label, unbinds the cache service, saves an
     * expandable playlist unless the manager is already saving, cancels the cache sync, unbinds
     * the player, unregisters the three receivers, drops the cached views and stops the refresh
     * animation.
     */
    @Override
    public void onStop() {
        super.onStop();
        showCurrentTime();
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (playlistExpandable && !Audio588502_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            // Both binding flags are cleared so the next onStart binds again.
            serviceBinding = false;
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

        // Forces fresh view lookups on the next start.
        trackTitleView = null;
        seekBar = null;

        stopRefreshing();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Code 50 is the request sent by requestWriteSettingsPermission. If writing settings
            // is allowed now, the saved request continues into the storage permission step;
            // otherwise the pending request is dropped.
            case 50: {
                if (canWriteSettings()) {
                    // Now allowed to write settings. Resume request.
                    if (pendingRequestCode != -1 && pendingPermissionCode != -1) {
                        requestSoundPermission(pendingRequestCode, pendingPermissionCode);
                    }
                }
                else {
                    // Failed to get access, give up.
                    pendingRequestCode = -1;
                    pendingPermissionCode = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A granted result runs setAsSound with the track saved in pendingPermissionCode. A denial, or
     * the empty result arrays of an interrupted request, does nothing. Unknown codes go to the
     * base class, and the pending fields are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQ_SET_RINGTONE_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQ_SET_NOTIFICATION_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQ_SET_ALARM_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRequestCode = -1;
        pendingPermissionCode = -1;
    }

    /**
     * Only the three RingtoneManager types have names here; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int msgid;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                msgid = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                msgid = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                msgid = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(msgid);
    }

    /**
     * Once the service is known, play hands it the visible playlist and starts the playlist's
     * current track, or track 0 when there is no playlist. Pause and stop send the matching action
     * intents to the service.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.play: {
                /*
                 * The playlist currently visible is sent to the AudioService, which then controls the playback.
                 */
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    final int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev897117.app1027671.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEvent();
                    getString(R.string.Audio588502_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio588502");
                }
                break;
            }
            case R.id.pause: {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // Skipping goes through the service while it plays this list. Otherwise only the local
            // current index moves and the rows are redrawn, without starting playback.
            case R.id.prev: {
                if (isPlayingThisPlaylist()) {
                    final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.next: {
                if (isPlayingThisPlaylist()) {
                    final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
            case R.id.indicator_shuffle: {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
            case R.id.indicator_repeat: {
                final Playlist.RepeatMode repeat = getRepeatMode();
                switch (repeat) {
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
            }
        }
    }

    /**
     * Turns the service's broadcasts into UI updates; it is registered in onStart and unregistered
     * in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Broadcasts are ignored unless the service is playing this playlist, so a different
            // list playing in the service leaves these controls untouched.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev897117.app1027671.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev897117.app1027671.extra.STATE");
                intent.getIntExtra("com.mivorio.dev897117.app1027671.extra.PLAYER_TYPE", 0);
                // The state name must match a PlaybackState constant, or valueOf throws.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                // Preparing shows the new title and the pause button with zero progress. Stopped
                // resets the progress and blanks the title unless it is "no track". Playing runs a
                // full refresh, which also restarts the progress updater. Paused shows play and
                // makes the time blink.
                switch (state) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        // Show the current time immediately, if it's not shown.
                        showCurrentTime();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        // Show the current time immediately, if it's not shown.
                        showCurrentTime();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        // Show the current time immediately, if it's not shown.
                        showCurrentTime();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkController != null)
                            blinkController.start();
                        break;
                    }
                    default:
                        break;
                }

                // The rows are redrawn after any state change so their markers follow the service.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev897117.app1027671.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing position extra counts as 0.
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.mivorio.dev897117.app1027671.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev897117.app1027671.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows "no track". While the service is stopped and a real title is
                // already shown, the title is blanked instead.
                String text = intent.getStringExtra("com.mivorio.dev897117.app1027671.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    // Don't show anything if service is stopped and we already have a title ...
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if (!"com.mivorio.dev897117.app1027671.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev897117.app1027671.broadcast.ERROR".equals(action)) {
                // Only ERROR sets a title, taken from its message; TRACK_CHANGED needs no action
                // here.
                final String message = intent.getStringExtra("com.mivorio.dev897117.app1027671.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR actions, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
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
     * Hands newPlaylist to the service while keeping the service's current track. If the service
     * holds another object that isSamePlaylist does not match, the service keeps its own list and
     * nothing changes. Otherwise the service's index is kept while it still points at the playing
     * item; if not, the playing item is searched for in the new list, first as an item and then by
     * URI. For example, a track that moved from index 3 to 7 ends at 7. The service's state is
     * copied in and the new list is handed over.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Callers have already assigned newPlaylist to playlist, so this compares against
                // the new list; when the service holds that exact object, no index mapping is
                // needed.
                if (servicePlaylist != playlist) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keep the current track of the service in the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem trackItem = audioService.getCurrentItem();
                        if (trackItem != null) {
                            index = newPlaylist.indexOf(trackItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(trackItem.url);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1, which comes from having no playing item or from a track
                    // absent from the new list, leaves the new list's current index as it is.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state into the list, which saveScrollPosition
                // later stores by name.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Handles the manager's answers to load, expand and save requests.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev897117.app1027671.Audio588502.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Attach the new playlist unless the service plays another one.
                final boolean attachPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // attachPlaylist is computed against the old playlist, before it is replaced. The
                // stored modes are then written over those that came with the loaded list.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Audio588502_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Maps the service's playing track into the new list before the list view and
                    // the indicators are refreshed.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    // Update shuffle and repeat mode UI props
                    updateModeIndicators();

                    // Save it for next time
                    savePlaylist();

                    // Set only when, at the moment the broadcast arrived, the service had no
                    // playlist or was on the old version of this one.
                    if (attachPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();

                    // Update the play/pause button UI in case service state is Paused.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null)
                            blinkController.start();
                    }
                }
            }
            else if ("com.mivorio.dev897117.app1027671.Audio588502.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The playlist wasn't found. We must expand it and save it.
                expandPlaylist();
            }
            else if ("com.mivorio.dev897117.app1027671.Audio588502.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Attach the new playlist unless the service plays another one.
                final boolean attachPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Same steps as PLAYLIST_LOADED, except that no save is requested, since the
                // expand request asked the manager to save. The refresh animation is stopped even
                // if no playlist came back.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist expandedPlaylist = Audio588502_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    // Update shuffle and repeat mode UI props
                    updateModeIndicators();

                    if (attachPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Stop the refresh animation
                stopRefreshing();
            }
            else if (!"com.mivorio.dev897117.app1027671.Audio588502.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev897117.app1027671.Audio588502.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Playlist save failed or expand failed
                final String statusText = intent.getStringExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.STATUS");
                // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING stops
                // the animation; other failures are ignored here.
                if (statusText != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshing();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Builds the share text for one item inside the "listening to" string. Artist, album and year
     * go in parentheses, separated by commas in that order: title "Blue" with artist "Band" and
     * album "Live" gives "Blue (Band, Live)", and with the album alone "Blue (Live)". A remote
     * item adds a space and its URL. Without a title the URL alone is used, and with neither, the
     * format receives an empty string.
     */
    private String buildNowPlayingText(final AudioItem item) {
        String comments = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    final StringBuilder sb = new StringBuilder(title);
                    sb.append(" (");
                    if (hasArtist) {
                        sb.append(artist);
                        if (hasAlbum) {
                            sb.append(", ").append(album);
                        }
                        if (hasYear) {
                            sb.append(", ").append(year);
                        }
                    }
                    else if (!hasAlbum) {
                        if (hasYear) {
                            sb.append(year);
                        }
                    }
                    else {
                        sb.append(album);
                        if (hasYear) {
                            sb.append(", ").append(year);
                        }
                    }
                    sb.append(")");
                    title = sb.toString();
                }
                comments = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.url : title;
            }
            else {
                final String file = item.url;
                if (file != null && file.length() > 0) {
                    comments = item.url;
                }
            }
        }

        return getString(R.string.listening_to, comments);
    }

    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int trackListIndex) {
        // Entries appear only for a valid index. Each entry's item id is the track index, and its
        // group id chooses the action. Track info needs a non-null item, and the ringtone entry
        // also needs a phone radio.
        if (playlist != null && playlist.isValidIndex(trackListIndex)) {
            final AudioItem item = playlist.getItem(trackListIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_ITEM_TRACK_INFO_GROUP_ID, trackListIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhoneRadio()) {
                menu.add(MENU_ITEM_SET_RINGTONE_GROUP_ID, trackListIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(MENU_ITEM_SET_NOTIFICATION_GROUP_ID, trackListIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(MENU_ITEM_SET_ALARM_GROUP_ID, trackListIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(MENU_ITEM_SHARE_GROUP_ID, trackListIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set in onCreateItemContextMenu.
        final int id = item.getItemId();
        // Disallow any special handling when itemId == MENU_ITEM_UNKNOWN_ID (-1).
        if (id == MENU_ITEM_UNKNOWN_ID) {
            return super.onContextItemSelected(item);
        }
        final int groupId = item.getGroupId();

        // Only records the item and shows the progress dialog; that dialog's onPrepareDialog
        // starts the fetch.
        if (groupId == MENU_ITEM_TRACK_INFO_GROUP_ID) {
            if (playlist != null) {
                final AudioItem item1 = playlist.getItem(id);
                if (item1 != null) {
                    trackInfoItem = item1;
                    showDialog(DIALOG_PROGRESS);
                }
            }
            return true;
        }

        Intent intent = null;
        boolean trackPlay = false;

        // Sound entries go through the write-settings step first when that permission is still
        // missing, then through the storage permission; both routes end in setAsSound.
        switch (groupId) {
            case MENU_ITEM_SET_RINGTONE_GROUP_ID: {
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestSoundPermission(REQ_SET_RINGTONE_PERMISSION, id);
                    }
                    else {
                        requestWriteSettingsPermission(REQ_SET_RINGTONE_PERMISSION, id);
                    }
                }
                break;
            }
            case MENU_ITEM_SET_NOTIFICATION_GROUP_ID: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestSoundPermission(REQ_SET_NOTIFICATION_PERMISSION, id);
                    }
                    else {
                        requestWriteSettingsPermission(REQ_SET_NOTIFICATION_PERMISSION, id);
                    }
                }
                break;
            }
            case MENU_ITEM_SET_ALARM_GROUP_ID: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestSoundPermission(REQ_SET_ALARM_PERMISSION, id);
                    }
                    else {
                        requestWriteSettingsPermission(REQ_SET_ALARM_PERMISSION, id);
                    }
                }
                break;
            }
            // The text comes from buildNowPlayingText, which already wraps it in the "listening
            // to" string.
            case MENU_ITEM_SHARE_GROUP_ID: {
                if (shareAllowed) {
                    if (playlist != null) {
                        final AudioItem item1 = playlist.getItem(id);
                        if (item1 != null) {
                            String text = buildNowPlayingText(item1);
                            if (text.length() == 0) {
                                final String trackName = TrackLabels.getLabel(this, currentIndex);
                                text = getString(R.string.listening_to, trackName);
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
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
            }
            // Downloads a track and starts it when the download is done. The play intent names the
            // track, the playlist id, the manager prefix, the title and a pending LOAD intent for
            // PLAYLIST_FILE, and it is wrapped in a PendingIntent for the cache service. That goes
            // directly to the service when it is bound, or otherwise through a DOWNLOAD intent.
            // Fresh request codes from RequestCodes.next keep each PendingIntent distinct from
            // earlier ones.
            case 11: {
                // Download the track and play it when the download has finished.
                if (playlist != null) {
                    final AudioItem item1 = playlist.getItem(id);
                    if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                        final int requestCode = RequestCodes.next();
                        final Playlist currentPlaylist = playlist;
                        final String title = item1.title;
                        final Intent playIntent = new Intent("com.mivorio.dev897117.app1027671.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev897117.app1027671.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYLIST_MANAGER_PREFIX", Audio588502_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev897117.app1027671.extra.TITLE", title);
                        }
                        final Intent loadIntent = Audio588502_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
                        playIntent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        final PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(item1.url, false, true, service);
                            }
                            else {
                                final Intent downloadIntent = new Intent("com.mivorio.dev897117.app1027671.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev897117.app1027671.extra.FROM_URI", item1.url);
                                downloadIntent.putExtra("com.mivorio.dev897117.app1027671.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev897117.app1027671.extra.AUTOPLAY_INTENT", service);
                                startService(downloadIntent);
                            }
                            trackPlay = true;
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Plain download with no autoplay, by a direct call when the cache service is bound or
            // by a DOWNLOAD intent otherwise.
            case 12: {
                // Download the track.
                if (playlist != null) {
                    final AudioItem item1 = playlist.getItem(id);
                    if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            final Intent downloadIntent = new Intent("com.mivorio.dev897117.app1027671.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev897117.app1027671.extra.FROM_URI", item1.url);
                            downloadIntent.putExtra("com.mivorio.dev897117.app1027671.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        else {
                            audioCacheService.download(item1.url);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13: {
                // Cancel the download.
                if (playlist != null && audioCacheService != null) {
                    final AudioItem item1 = playlist.getItem(id);
                    if (item1 != null) {
                        audioCacheService.cancelDownload(item1.url);
                    }
                }
                break;
            }
            // Both groups play the chosen track and count as a play for analytics.
            case 14:
            case 15: {
                playTrack(id);
                trackPlay = true;
                break;
            }
            // Pause and stop act only when the chosen row is the current track of the playlist the
            // service holds.
            case 16: {
                // Pause the track if it is the current one.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case 17: {
                // Stop the track if it is the current one.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            // On the service's current track, the player seeks to 0 and the stored progress is
            // reset. On any other track only the stored progress is reset, which needs the bound
            // cache service. The rows are redrawn when either happened.
            case 18: {
                // Rewind the track to its start.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(id), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(id), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletion goes straight to a bound cache service, or through a DELETE intent that
            // starts the service.
            case 19: {
                // Delete the downloaded file.
                if (playlist != null) {
                    final AudioItem item1 = playlist.getItem(id);
                    if (item1 != null) {
                        if (audioCacheService == null) {
                            final Intent deleteIntent = new Intent("com.mivorio.dev897117.app1027671.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev897117.app1027671.extra.FROM_URI", item1.url);
                            startService(deleteIntent);
                        }
                        else {
                            audioCacheService.deleteCachedFile(item1.url);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }

        // Logged only when one of the cases above requested playback.
        if (trackPlay) {
            getAnalyticsEvent();
            getString(R.string.Audio588502_activity_title);
            Analytics.logEvent("Audio", "Play", "Audio588502");
        }
        return true;
    }

    @Override
    public final void onItemClick(final int trackListIndex) {
        // Negative indices from the adapter are ignored.
        if (trackListIndex < 0) {
            return;
        }
        playTrack(trackListIndex);

        getAnalyticsEvent();
        getString(R.string.Audio588502_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio588502");
    }

    /**
     * The local current index is set even when nothing can be played yet. Playback starts only
     * when the adapter has an item at that index and the service is known. The play intent also
     * binds the service when it is not bound; otherwise the UI is refreshed at once.
     * trackTitleView is dropped so the next title update looks it up again.
     */
    private void playTrack(int index) {
        // Unconditionally ensure the current track is set
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev897117.app1027671.extra.TRACK_INDEX", index);
            startService(intent);

            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Creates the adapter on first use, or swaps in the current playlist, and then restores the
     * scroll position. A pending autoplay runs only when the service is stopped, or paused on a
     * different playlist, so playback already in progress is not interrupted. The explicit index
     * is cleared even when it is not played. With no service yet, the pending autoplay waits for
     * onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, Audio588502.this, this, playlist, R.layout.audio_list_row_audio588502));
        }
        else {
            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean hasChanged = !playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && hasChanged)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayFirst) {
                boolean hasChanged = !playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && hasChanged)) {
                    playTrack(0);
                }
            }
            else {
                // Nothing is pending, so the method returns before the line that clears
                // autoPlayFirst, which is already false here.
                return;
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Reconciles the cache service's entries for this playlist with the files on disk and with
     * what the service is playing, off the UI thread. The activity field is read throughout, so it
     * must be set before execute. A true result makes onPostExecute redraw the rows.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {

        Audio588502 activity;

        @Override
        protected Object doInBackground(Object[] notUsed) {
            final Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Read once per run, so preference changes made during the loop take effect on the
                // next run.
                final boolean cacheAllowed = CachePrefs.isCacheEnabled();
                final boolean queueAllowed = CachePrefs.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // When the service plays another list, items are compared with
                    // AudioItem.empty() instead of the service's current item.
                    final boolean playingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // Only the service's item counts when it plays this playlist.
                    final AudioItem nextItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int n = activity.playlist.size();
                    // Cancellation is checked before each item, so the cancel in onStop can end
                    // the loop early.
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String path = item.url;
                            final boolean selected = item.isSameAs(nextItem);
                            if (activity.audioCacheService.hasItem(path)) {
                                final CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);
                                // A completed entry stays completed only while caching is enabled
                                // and its file exists. A DOWNLOADED entry becomes completed under
                                // the same test, or falls back to NONE.
                                if (cacheItem.completed) {
                                    // Completed but the file may no longer be stored.
                                    if (!(cacheAllowed && activity.isCachedFileExisting(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemCompleted(path, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAllowed && activity.isCachedFileExisting(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemCompleted(path, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemState(path, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // With auto download on, QUEUED items that are downloadable and
                                // not live start downloading. A PLAYING or STREAMING entry that is
                                // not the service's current item of this list is set to STOPPED.
                                if (queueAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.url);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThis || !selected)) {
                                    // No item plays if not selected, so make it STOPPED
                                    activity.audioCacheService.setItemState(path, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Override the state of the item the service is playing.
                            if (playingThis && selected) {
                                // The service's current item gets STREAMING or PLAYING while the
                                // service is playing and PAUSED while it is paused; in any other
                                // state the item is left as it is.
                                final CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemState(path, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // No audio service available. Do no playing operations.
                    final int n = activity.playlist.size();
                    // Without the player service only the file checks run; no playback states are
                    // touched.
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String path = item.url;
                            if (activity.audioCacheService.hasItem(path)) {
                                final CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);
                                if (cacheItem.completed) {
                                    if (cacheAllowed && activity.isCachedFileExisting(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemCompleted(path, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAllowed && activity.isCachedFileExisting(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemCompleted(path, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemState(path, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                final AudioCacheService s = activity.audioCacheService;
            }

            return Boolean.valueOf(changed);
        }

        /**
         * Runs on the UI thread and redraws only when the task was not cancelled and something
         * changed.
         */
        @Override
        protected void onPostExecute(Object success) {
            final Boolean changed = (Boolean)success;

            if (!isCancelled() && changed && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

}
