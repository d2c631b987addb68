/*
 * Runs an Android screen that lists a playlist built from string-array resources. It binds to a
 * playback service and a download-cache service, and keeps the play/pause buttons, seek bar, time
 * labels and track title in step with playback. When the resource arrays are expandable, the
 * playlist is loaded, expanded and saved through Audio588494_PlaylistManager, and the results come
 * back as local broadcasts to PlaylistManagerReceiver; otherwise the playlist is built directly in
 * onCreate. Once audioConnection connects, the activity and the service share one Playlist, and
 * AudioServiceReceiver then mirrors state and position broadcasts, but only while the service
 * holds this same playlist. Bindings and receivers are set up in onStart and removed in onStop,
 * and shuffle and repeat choices persist in a named preferences file.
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
 * Implements View.OnClickListener for the control strip and the adapter's item and track click
 * callbacks, so button presses and list rows all come back to this activity, and context-menu
 * choices arrive through onContextItemSelected.
 */
public class Audio588494 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackClickListener {

    /**
     * Dialog ids for the managed showDialog/onCreateDialog/onPrepareDialog calls. Showing 3 starts
     * a metadata fetch from onPrepareDialog, and the fetch result replaces it with dialog 2, which
     * displays the gathered fields.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean firstRun = true;
    /**
     * Static, so every instance of this activity shares the one gate that shouldShowAds consults.
     */
    private static MivorioActivity.AdGate adGate = new MivorioActivity.AdGate();

    /**
     * Holds the last text passed to setTrackTitle, even when no title view was found. Comparing it
     * with the no_track string decides whether updatePlayerUi and the Stopped handler overwrite
     * the title, and it is saved and restored under StatusText.
     */
    private String statusText;

    private AudioService audioService;
    /**
     * serviceBound turns true only in onServiceConnected. bindRequested is set as soon as a bind
     * is issued, so onStart and playTrackAt do not issue a second bind while one is pending;
     * onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Each receiver is created and registered in onStart and unregistered and nulled in onStop, so
     * the null test in onStart is what recreates them on the next start.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Phase flag for the blink runnable; it is flipped after each tick has used it, so the
     * current-time label alternates between hidden and visible.
     */
    private boolean timeBlinkOn = false;
    private final Handler handler = new Handler();
    /**
     * Cancelled and cleared in onStop; its background pass reads this activity through the task's
     * owner field.
     */
    private CacheSyncTask cacheTask;
    protected RecyclerView recyclerView;
    private LocalBroadcastManager broadcastManager;

    protected LinearLayoutManager layoutManager;
    /**
     * refreshItem exists only after onCreateOptionsMenu kept the refresh entry.
     * startProgressWhenReady records a spinner request made before that, so the menu callback can
     * start the spinner once the item exists; it is also saved across recreation.
     */
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;
    /**
     * True when the playlist comes from the playlist manager. Only then does the options menu keep
     * the refresh entry.
     */
    private boolean needRefreshAction;

    /**
     * Feature switches that decide which context-menu entries and options-menu share action are
     * offered. All start true, and the context-item handler checks them again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean optionsShareEnabled = true;
    /**
     * Result of Playlist.isExpandable for the resource arrays. When true, the playlist is loaded
     * through the manager in onCreate, reloaded or re-expanded in onRestart, and saved in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once both the service and the playlist are available; whichever
     * of refreshTrackList and onServiceConnected sees that first consumes it and clears the flag.
     */
    private boolean autoPlayPending;
    private boolean retainingConfig;
    /**
     * Track-info dialog state. The text fields feed onPrepareDialog, and all of them are saved and
     * restored across recreation. trackInfoItem is non-null only while a metadata fetch is
     * pending, so its presence in saved state marks an interrupted fetch.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * The stream URL that isNewHtml compares against; volatile, so a write made on one thread is
     * seen by the others. It is restored from the LastBad7Html key.
     */
    volatile String lastBadHtml;

    private Playlist playlist;
    /**
     * Passed to TrackLabels.getLabel when share text comes out empty.
     */
    int currentIndex = -1;
    /**
     * Remember the chosen menu kind (1 ringtone, 2 notification sound, 3 alarm sound) and the row,
     * while a permission prompt or the system settings screen is open. -1 in both means nothing is
     * pending, and every exit path resets the two together.
     */
    private int pendingRingtoneIndex = -1;
    private int pendingRingtoneType = -1;
    private AdHelper pendingLoader;
    private SeekBar seekBar;
    private ImageButton pauseButton;
    private ImageButton playButton;
    private int musicControlsColor;
    private TextView totalTimeView;
    private TextView titleView;
    private TextView currentTimeView;
    /**
     * Re-read from PodcastPreferences at each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Made once and then reused, so each showToast call updates the same Toast's text.
     */
    private Toast toast = null;
    /**
     * tintColor colours the transport buttons and time labels. dimTintColor colours inactive
     * shuffle and repeat indicators. applyColorTheme replaces both.
     */
    private int tintColor = 0xDFFFFFFF;
    private int dimTintColor = 0xDFFFFFFF;
    private int lastRotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, or -1 for none. It is played once,
     * by whichever of refreshTrackList and onServiceConnected runs with both service and playlist
     * ready, and is then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Adopts the bound playback service: it refreshes the controls, reconciles the service's
     * playlist with this activity's playlist, and then runs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder hands the service over through serviceRef; every later use of
            // audioService below tests it for null first.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // The controls are refreshed before the playlist reconciliation below, so they show
            // whatever the service was already doing when the activity reattached.
            updatePlayerUi();
            // Reattaching to a paused playback of this playlist restarts the time-label blink that
            // the Paused broadcast would otherwise have started.
            if (audioService != null && isPlayingThisPlaylist()) {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // An empty service gets this activity's playlist. If the service already holds the
            // same playlist, the activity adopts the service's instance and gives it to the
            // adapter, so both sides share one object and its current index. A service playing a
            // different playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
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
                // This branch handles a service that connects after the playlist was built.
                // refreshTrackList handles the opposite order, and each clears the flags so the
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

            // Indicators are set from getShuffleMode and getRepeatMode, where the saved
            // preferences take priority over the playlist and the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared here; audioService keeps its last value until onDestroy
            // nulls it.
            serviceBound = false;
        }
    };

    /**
     * On connect, it points the cache service at the file audio_cache.dat and passes this
     * activity's own cache file name to mergeAndDelete. On disconnect, it clears the bound flag
     * and pendingLoader.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio588494_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingLoader = null;
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible; blinker.start() is
     * called when playback pauses, and showTimeBlink() stops it and shows the label.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                // Starting from timeBlinkOn false, the first tick hides the label, the second
                // shows it, the third hides it again, and so on.
                currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /**
     * Polls the service once a second while it plays, moving the seek bar and the current-time
     * label. It re-posts itself only while isPlaying is true, so polling stops on pause or stop,
     * and updatePlayerUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int currentPosition = audioService.getCurrentPosition();
                // A position of -1 means the service has no position yet, and the label then reads
                // 0:00.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    String currentText = TimeFormatter.format(currentPosition);
                    setCurrentTimeText(currentText);
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Expands the refresh item's action view. If the options menu has not been built yet, it only
     * sets startProgressWhenReady, and onCreateOptionsMenu calls back here once refreshItem
     * exists.
     */
    private void startRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view and also clears the deferred flag, so a spinner requested before
     * the menu existed is not started afterwards.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Rebuilds the player controls from the service's current state. The seek bar is looked up
     * again on every call because onStop nulls it. When the service plays this playlist, the
     * controls get its duration, position and title. Otherwise everything resets to 0:00 and
     * no_track, and the seek bar is disabled.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        boolean playing = audioService != null && isPlayingThisPlaylist();
        if (playing) {
            seekBar.setEnabled(true);
            // Duration, position and title are read only after the service reports itself
            // prepared; before that the bar simply sits at 0.
            if (audioService.isPrepared()) {
                int duration = audioService.getDuration();
                seekBar.setMax(duration);

                // The title is replaced only when no title view is cached yet, nothing has been
                // shown, or no_track is shown. This keeps an error message or other custom status
                // text. playTrackAt and onStop null titleView, which forces a refresh here.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    String title = audioService.getNowPlayingText();
                    setTrackTitle(title);
                }

                int currentPosition = audioService.getCurrentPosition();
                String currentText = "0:00";
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    currentText = TimeFormatter.format(currentPosition);
                } else {
                    seekBar.setProgress(0);
                }
                setCurrentTimeText(currentText);

                String totalText = "0:00";
                int totalTime = audioService.getDuration();
                if (totalTime != -1) {
                    totalText = TimeFormatter.format(totalTime);
                }
                setTotalTimeText(totalText);

                // Polling starts only while audio is actually playing, so a paused track keeps a
                // still position.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // The listener is attached again on each call. Only user drags seek, and only while
            // the service still plays this playlist, but the time label follows the drag either
            // way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar s, int progressValue, boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progressValue);
                            }
                            setCurrentTimeText(TimeFormatter.format(progressValue));
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar s) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar s) {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            showTimeBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The Playlist object travels to the manager through the static setCurrentPlaylist call, not
     * inside the intent. The SAVE intent carries only the file name, so the setter has to run
     * before startService.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev897117.app1027671.Audio588494.PlaylistManager.action.SAVE", null, this, Audio588494_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME", "Audio588494_playlist.json");
        Audio588494_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(saveIntent);
    }

    /**
     * Stops the blinker and forces the label visible, because stopping mid-cycle could otherwise
     * leave it hidden.
     */
    private void showTimeBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds share text in the form "title (artist, album, year)" from whichever of the three are
     * non-empty, appends the URL for remote items, and falls back to the bare URL when there is no
     * title. The result is wrapped in the listening_to string. For example, title Song, artist A,
     * no album and year 1999 gives "Song (A, 1999)"; if the item is remote with URL u, it becomes
     * "Song (A, 1999) u".
     */
    private String getNowPlayingText(AudioItem item) {
        String itemSpec = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String itemArtist = item.artist;
                String itemAlbum = item.album;
                String itemYear = item.year;
                boolean haveArtist = itemArtist != null && itemArtist.length() > 0;
                boolean haveAlbum = itemAlbum != null && itemAlbum.length() > 0;
                boolean haveYear = itemYear != null && itemYear.length() > 0;

                if (haveArtist || haveAlbum || haveYear) {
                    itemSpec = title + " (";

                    // Commas go only between parts that are present. With only album B and year
                    // 1999, the result is "Song (B, 1999)"; with only the year, "Song (1999)".
                    if (haveArtist) {
                        itemSpec = itemSpec + itemArtist;
                        if (haveAlbum) {
                            itemSpec = itemSpec + ", " + itemAlbum;
                        }
                        if (haveYear) {
                            itemSpec = itemSpec + ", " + itemYear;
                        }
                    } else if (haveAlbum) {
                        itemSpec = itemSpec + itemAlbum;
                        if (haveYear) {
                            itemSpec = itemSpec + ", " + itemYear;
                        }
                    } else if (haveYear) {
                        itemSpec = itemSpec + itemYear;
                    }
                    itemSpec = itemSpec + ")";
                } else {
                    itemSpec = title;
                }

                // For remote items the URL follows the title block, separated by one space.
                if (item.isRemote()) {
                    String itemUrl = item.url;
                    if (itemSpec.length() > 0) {
                        itemSpec = itemSpec + " ";
                    }
                    itemSpec = itemSpec + itemUrl;
                }
            } else {
                // With no title, the spec is the URL alone. If the URL is empty too, the spec
                // stays empty and only the listening_to wrapper is formatted.
                String itemUrl = item.url;
                if (itemUrl != null && itemUrl.length() > 0) {
                    itemSpec = item.url;
                }
            }
        }
        return getString(R.string.listening_to, itemSpec);
    }

    /**
     * Asks the manager to load the saved playlist file, passing maxAge in milliseconds. Callers
     * pass 0 after recreation with a track-info dialog or a pending fetch, and 86400000 (one day)
     * otherwise.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.mivorio.dev897117.app1027671.Audio588494.PlaylistManager.action.LOAD", null, this, Audio588494_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME", "Audio588494_playlist.json");
        loadIntent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(loadIntent);
    }

    /**
     * Final step for stream metadata. It clears the pending-fetch fields at once, so a state save
     * from now on no longer records a fetch. The dialog work is posted to handler, which was
     * created with the activity and so runs on the main thread even when the fetch callback
     * arrives from elsewhere.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String newShoutcast = "";
                    // ShoutcastInfo.empty() is compared by reference; that shared value means
                    // there is no station data, so only the item title is shown. With data, title
                    // "Radio" and song "X" give "Radio", a blank line, then "X".
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String separator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero online field selects the online status text. The five station
                        // lines are joined with the platform line separator into one block for the
                        // shoutcast section.
                        String statusString = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String currentListeners = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, info.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, info.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, info.bitrate);
                        newShoutcast = statusString + separator + currentListeners + separator
                                + peakListeners + separator + maxListeners + separator + bitrate;
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = newShoutcast;
                    // Streams have no artist, album or year here, so those sections are emptied
                    // and onPrepareDialog hides them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * SEQUENTIAL resets the plain shuffle icon and dims it, and SHUFFLE tints the existing icon
     * fully. The default branch dims any other enum value and returns early, because it has
     * already set its filter.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button == null) {
            return;
        }
        int color;
        switch (mode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = dimTintColor;
                break;
            case SHUFFLE:
                color = tintColor;
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(dimTintColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Sets the mode on this activity's playlist and, if different, on the service's playlist, then
     * updates the indicator and the saved preference. The service copy is reshuffled only when its
     * order differs from this playlist's, or when the activity has none. When both are the same
     * object, the shuffle above is therefore not applied twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences sp = getPlayerPrefs();
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                // Stored under PLAYLIST_MODE as the enum name, which readSavedShuffleMode turns
                // back into the constant with valueOf. commit writes synchronously before
                // returning.
                spe.putString("PLAYLIST_MODE", mode.name());
                spe.commit();
            }
        }
        // Options-menu choices pass null, so they change the mode without a toast; the indicator
        // button passes a message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon dimmed, ONE_TRACK shows the repeat-one icon at full tint,
     * and ALL_TRACKS shows the plain icon at full tint. The shared setColorFilter after the switch
     * applies the chosen colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view == null) {
            return;
        }
        int color;
        switch (mode) {
            case OFF:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = dimTintColor;
                break;
            case ONE_TRACK:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = tintColor;
                break;
            case ALL_TRACKS:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = tintColor;
                break;
            default:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(dimTintColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Pushes the mode to the service, to this activity's playlist, to the indicator and to the
     * saved REPEAT_MODE preference, in that order. A toast appears only for a non-empty message,
     * so options-menu choices are silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences sp = getPlayerPrefs();
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString("REPEAT_MODE", mode.name());
                spe.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The same listener receives both OK and Cancel and tells them apart by the which argument.
     * Back or a touch outside goes to cancelListener instead, and callers reset the pending
     * request there.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button is shown only when playback is running and the service holds this playlist;
     * otherwise the play button is shown. Exactly one of the two is visible after each call. The
     * buttons are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when no cache service is bound or the path is empty; otherwise the cache service maps
     * the stored file name to a file path, and the file's existence is checked.
     */
    private boolean isCachedFileOnDisk(String path) {
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * True for any non-null URL other than lastBadHtml, so a stream whose URL matches it, or whose
     * URL is null, gets the empty-info dialog without a fetch.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Storage step of the ringtone flow. The pending type and index are stored first, because the
     * grant may come back later through onRequestPermissionsResult. If permission is already
     * granted, it acts at once and clears the pending values. If a rationale is due, an
     * explanation dialog comes first; otherwise the request is made directly.
     */
    private void requestStoragePermission(int type, int index) {
        this.pendingRingtoneType = type;
        this.pendingRingtoneIndex = index;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio588494.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRingtoneType);
                                return;
                            default:
                                pendingRingtoneType = -1;
                                pendingRingtoneIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingRingtoneIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        // Maps menu kinds 1, 2 and 3 to the values 1, 2 and 4 that setRingtoneFromItem and
        // getTypeLabel use, labelled ringtone, notification sound and alarm sound.
        switch (type) {
            case 1:
                setRingtoneFromItem(index, 1);
                break;
            case 2:
                setRingtoneFromItem(index, 2);
                break;
            case 3:
                setRingtoneFromItem(index, 4);
                break;
            default:
                break;
        }
        this.pendingRingtoneType = -1;
        this.pendingRingtoneIndex = -1;
    }

    /**
     * Gives a freshly loaded or expanded playlist to the service, carrying over the service's
     * current track. If the service holds a playlist that is not the same playlist, the method
     * returns without changing anything.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service already holds this activity's own instance, no index mapping is
                // needed; only the playback state is copied.
                if (servicePlaylist != playlist) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int servicePlayIndex = servicePlaylist.getCurrentIndex();
                    // The service playlist's index is trusted only if the item at that index is
                    // still the service's current item. Otherwise the new playlist is searched for
                    // that item, first by identity and then by URL. For example, if the current
                    // item sits at index 3 in the old list but at 5 in the new one, indexOf
                    // returns 5.
                    if (servicePlayIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(servicePlayIndex), audioService.getCurrentItem())) {
                        // get from current service item
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            servicePlayIndex = newPlaylist.indexOf(item);
                            if (servicePlayIndex == -1) {
                                servicePlayIndex = newPlaylist.indexOfUri(item.url);
                            }
                        } else {
                            servicePlayIndex = -1;
                        }
                    }
                    // A -1 or out-of-range result leaves the new playlist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(servicePlayIndex)) {
                        newPlaylist.setCurrentIndex(servicePlayIndex);
                    }
                }
                // Copies the service's playback state onto the new playlist before the service is
                // given it.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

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
     * Settings step of the ringtone flow, used when canWriteSettings is false. OK opens the system
     * write-settings screen for this package with request code 50, and onActivityResult then
     * continues to the storage step. Cancel or back clears the pending request.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        this.pendingRingtoneType = type;
        this.pendingRingtoneIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev897117.app1027671"));
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        pendingRingtoneType = -1;
                        pendingRingtoneIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingRingtoneIndex = -1;
            }
        });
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
     * A colour of -1 means the tint is taken from the foreground colour of the toolbar theme; if
     * that theme attribute is missing, tintColor keeps its previous value. The dim colour is then
     * derived from the tint through the theme's secondary colour, or equals the tint when there is
     * no theme. Transport buttons and texts get the tint, and the shuffle and repeat indicators
     * get the dim colour.
     */
    private void applyColorTheme(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                tintColor = color;
            }
        } else {
            tintColor = color;
        }
        dimTintColor = tintColor;
        int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            dimTintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeRes), tintColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(tintColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(tintColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(dimTintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(dimTintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(tintColor);
        }
    }

    /**
     * Runs these checks in order: external storage is mounted, a playlist exists, the index is
     * valid, the item is not a live stream, and ringtones (type 1) need telephony. Any failure
     * shows a long toast. On success, SetRingtoneService is started with the item, the playlist
     * folder and the type.
     */
    private void setRingtoneFromItem(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type requires a phone radio; notification and alarm sounds
                    // go ahead without one.
                    if (!hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev897117.app1027671.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev897117.app1027671.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev897117.app1027671.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Marks the row as current in this activity's playlist, then sends the service a play intent
     * carrying the index. The index is set before the adapter lookup, so it changes even when no
     * adapter item is found. Nothing is sent while audioService is null.
     */
    private void playTrackAt(int myIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(myIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(myIndex) : null;
        if (item == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev897117.app1027671.extra.TRACK_INDEX", myIndex);
            this.startService(playIntent);
            // Nulling titleView makes the next updatePlayerUi replace the title with the new
            // track's now-playing text.
            titleView = null;
            // When the service is not bound, the play intent is also used to bind. The UI update
            // is left to onServiceConnected, and bindRequested blocks a duplicate bind from
            // onStart.
            if (!serviceBound) {
                bindRequested = true;
                this.bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so saved state and the no_track
     * comparisons still see the latest text.
     */
    private void setTrackTitle(String messageText) {
        statusText = messageText;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(messageText);
        }
    }

    /**
     * Accepts only 1, 2 and 4, which are the only values this activity passes to
     * setRingtoneFromItem; anything else throws IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
        int resId;
        switch (type) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resId);
    }

    /**
     * Returns "audio_event".
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds a playlist shell with the current shuffle and repeat modes and the owner class, and
     * stores it in the manager. It then sends EXPAND with the resource-array ids, the file name
     * and a save-after-expanding flag. The refresh spinner starts here and stops on
     * PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev897117.app1027671.Audio588494.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio588494_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio588494/playlist_81";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio588494_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILES_RES_ID", R.array.Audio588494_track_files);
        expandIntent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio588494_track_titles);
        expandIntent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio588494_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio588494_track_types);
        expandIntent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME", "Audio588494_playlist.json");
        expandIntent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expandIntent);
        startRefreshSpinner();
    }

    /**
     * Creates the adapter on first use or gives the existing adapter the current playlist, then
     * restores the saved scroll position. If the service is already connected, the pending
     * auto-play also runs here.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio588494));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            // An explicit AutoPlayTrack takes priority over autoPlayPending. Each flag is cleared
            // after one check whether or not playback started, so a later refresh does not replay
            // it.
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                // Auto-play starts when the service is stopped, or paused on a different playlist;
                // a paused service on this same playlist is not restarted.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * A named preferences file is app-wide, unlike the getPreferences file that
     * restoreListPosition uses, which belongs to this activity class only.
     */
    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences("com.mivorio.dev897117.app1027671.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved preference wins. Because readSavedRepeatMode supplies OFF for a missing key, the
     * playlist and service values are consulted only when no preferences object is available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = readSavedRepeatMode();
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

    /**
     * Same priority as getRepeatMode: the saved PLAYLIST_MODE value, which defaults to SEQUENTIAL,
     * then the playlist, then the service.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();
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

    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sp = getPlayerPrefs();
        if (sp != null) {
            // valueOf needs the stored text to be an exact constant name; setRepeatMode writes
            // mode.name(), so values written there read back unchanged.
            repeatMode = Playlist.RepeatMode.valueOf(sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sp = getPlayerPrefs();
        if (sp != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the row saved under listIndex in this activity's private preferences, or to row 0
     * when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
        if (sp != null) {
            int listIndex = sp.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row. -1, meaning no row is fully visible, is stored as 0. The
     * playlist's player state and current track are stored too when a playlist exists. Runs from
     * onPause and before a manual refresh.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor spe = sp.edit();
                if (spe != null) {
                    spe.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        spe.putString("playerState", playlist.playerState.name());
                        spe.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    spe.commit();
                }
            }
        }
    }

    /**
     * Uses isSamePlaylist rather than identity, so a reloaded copy of the same playlist still
     * counts as the one playing.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Below API 23 there is no runtime write-settings check, so the answer is always true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? true : Settings.System.canWrite(this);
    }

    /**
     * A missing TelephonyManager counts as telephony present; only a reported PHONE_TYPE_NONE
     * rules ringtones out.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    protected final void applyColors(int tintColor, int titleBarColor) {
        if (tintColor != -1) {
            musicControlsColor = tintColor;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(musicControlsColor);
            }
        }
        applyColorTheme(titleBarColor);
    }

    /**
     * Each entry uses its group id for the action and its item id for the row, and
     * onContextItemSelected reads both back. Track info is offered only for a non-null item, and
     * ringtone only on devices with telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int listIndex) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(listIndex)) {
            return;
        }

        AudioItem item = playlist.getItem(listIndex);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, listIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, listIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, listIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, listIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, listIndex, 0, R.string.audio_context_menu_share);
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

    /**
     * Negative row indices are ignored.
     */
    @Override
    public final void onItemClick(int which) {
        if (which < 0) {
            return;
        }
        playTrackAt(which);
        String event = getAnalyticsEvent();
        String label = getString(R.string.Audio588494_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio588494");
    }

    @Override
    protected final String getActivityTitle() {
        String titleTextOut = getString(R.string.Audio588494_activity_title);
        return titleTextOut;
    }

    @Override
    protected final boolean shouldShowAds() {
        return adGate.isAllowed(this, "none");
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

    /**
     * Request code 50 comes back from the write-settings screen. resultCode is not used;
     * canWriteSettings is checked again instead. If it is now allowed, the flow goes on to the
     * storage-permission step; if not, the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingRingtoneIndex != -1) {
                        requestStoragePermission(pendingRingtoneType, pendingRingtoneIndex);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingRingtoneIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play gives the service this activity's playlist again and starts the current index, or index
     * 0 when there is no playlist. Pause and stop only send the service action.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.mivorio.dev897117.app1027671.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYER_TYPE", 0);
                this.startService(playIntent);
                String event = getAnalyticsEvent();
                String label = getString(R.string.Audio588494_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio588494");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                this.startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // Previous and next go through the service only while it plays this playlist.
            // Otherwise the selection moves inside the activity's playlist and the list redraws,
            // with no playback.
            if (isPlayingThisPlaylist()) {
                this.startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                this.startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL switches back to SEQUENTIAL, so the button toggles
            // between the two.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each press cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
            // toast naming the new mode.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * The item id carries the row index and the group id selects the action; an id of -1 goes to
     * the base class. Every handled group returns true at the end, whether or not anything
     * changed.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        boolean used = false;
        switch (item.getGroupId()) {
            // This only stores the item and shows the progress dialog; onPrepareDialog for that
            // dialog reads trackInfoItem and starts the fetch.
            case 6:
                {
                    if (this.playlist == null) {
                        break;
                    }
                    AudioItem trackInfoItem = playlist.getItem(trackIndex);
                    if (trackInfoItem != null) {
                        this.trackInfoItem = trackInfoItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Groups 1 to 3 start the permission chain: the storage step directly when settings
            // can be written, otherwise the write-settings step first.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            // Downloads without auto-play. If the cache service is not bound, an intent starts the
            // service with the request; if it is bound, the request is a direct call.
            case 12:
                if (this.playlist == null) {
                    break;
                }
                AudioItem currentItem = playlist.getItem(trackIndex);
                if (currentItem != null && currentItem.isDownloadable()) {
                    if (!currentItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent dlIntent = new Intent("com.mivorio.dev897117.app1027671.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            dlIntent.putExtra("com.mivorio.dev897117.app1027671.extra.FROM_URI", currentItem.url);
                            dlIntent.putExtra("com.mivorio.dev897117.app1027671.extra.AUTOPLAY", false);
                            this.startService(dlIntent);
                        } else {
                            cacheService.download(currentItem.url);
                        }
                    }
                }
                break;
            // Deletes the cached file for the row, by intent or by direct call depending on
            // whether the cache service is bound.
            case 19:
                if (this.playlist == null) {
                    break;
                }
                AudioItem deleteItem = playlist.getItem(trackIndex);
                if (deleteItem != null) {
                    if (cacheService == null) {
                        Intent delIntent = new Intent("com.mivorio.dev897117.app1027671.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        delIntent.putExtra("com.mivorio.dev897117.app1027671.extra.FROM_URI", deleteItem.url);
                        this.startService(delIntent);
                    } else {
                        cacheService.deleteFile(deleteItem.url);
                    }
                }
                break;
            // Cancelling a download needs a bound cache service; without one, nothing happens.
            case 13:
                if (cacheService != null && this.playlist != null) {
                    AudioItem cancelItem = playlist.getItem(trackIndex);
                    if (cancelItem != null) {
                        cacheService.cancelDownload(cancelItem.url);
                    }
                }
                break;
            // Downloads the track and gives the cache service a PendingIntent for a play request.
            // The play request carries the row index, playlist id, manager prefix, title, and a
            // PendingIntent that loads this playlist file.
            case 11:
                if (this.playlist == null) {
                    break;
                }

                currentItem = playlist.getItem(trackIndex);
                if (currentItem != null && currentItem.isDownloadable()) {
                    if (!currentItem.type.isLiveStream()) {
                        Intent playIntent = null;
                        // Each PendingIntent gets a fresh request code. With flags 0, an existing
                        // PendingIntent matching the same intent and code would otherwise be
                        // returned, keeping its old extras.
                        int requestCode = RequestCodes.next();
                        Playlist tempList = playlist;
                        String title = currentItem.title;
                        playIntent = new Intent("com.mivorio.dev897117.app1027671.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev897117.app1027671.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYER_TYPE", 0);
                        if (tempList != null) {
                            playIntent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYLIST_ID", tempList.id);
                        }
                        playIntent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYLIST_MANAGER_PREFIX", Audio588494_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev897117.app1027671.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio588494_PlaylistManager.createLoadIntent(this, "Audio588494_playlist.json");
                        playIntent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent autoplayPending = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayPending != null) {
                            if (cacheService != null) {
                                cacheService.downloadFile(currentItem.url, false, true, autoplayPending);
                            } else {
                                Intent dlIntent = new Intent("com.mivorio.dev897117.app1027671.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                dlIntent.putExtra("com.mivorio.dev897117.app1027671.extra.FROM_URI", currentItem.url);
                                dlIntent.putExtra("com.mivorio.dev897117.app1027671.extra.AUTOPLAY", true);
                                dlIntent.putExtra("com.mivorio.dev897117.app1027671.extra.AUTOPLAY_INTENT", autoplayPending);
                                this.startService(dlIntent);
                            }
                            String event = getAnalyticsEvent();
                            String label = getString(R.string.Audio588494_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio588494");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 14:
            case 15:
                playTrackAt(trackIndex);
                String event = getAnalyticsEvent();
                String label = getString(R.string.Audio588494_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio588494");
                break;
            // Stop and pause act only when the service plays this playlist and the chosen row is
            // its current track; for any other row the choice does nothing.
            case 17:
                if (audioService != null && playlist != null) {
                    boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isPlayingThisPlaylist && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        used = true;
                        this.startService(stopIntent);
                    }
                }
                break;
            case 16:
                if (audioService != null && playlist != null) {
                    boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isPlayingThisPlaylist && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        used = true;
                        this.startService(pauseIntent);
                    }
                }
                break;
            // For the playing row, this seeks to 0 and also clears the cache's stored progress.
            // For any other row, only the stored progress is cleared, and that needs a bound cache
            // service. The list redraws only when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isPlayingThisPlaylist && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        }
                        used = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                            used = true;
                        }
                    }
                    if (used) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // default appears before case 4 only in source order; matching is by value, so group 4
            // still reaches the share branch.
            default:
                return super.onContextItemSelected(item);
            case 4:
                if (!shareEnabled) {
                    break;
                }
                Intent shareIntent = null;
                if (this.playlist != null) {
                    AudioItem shareItem = this.playlist.getItem(trackIndex);
                    if (shareItem != null) {
                        String itemSpec = getNowPlayingText(shareItem);
                        // The text from getNowPlayingText is already wrapped in listening_to, so
                        // this fallback applies only when that formatted string comes out empty.
                        if (itemSpec.length() == 0) {
                            itemSpec = getString(R.string.listening_to, TrackLabels.getLabel(this, currentIndex));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, itemSpec);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    this.startActivity(shareIntent);
                }
        }

        return true;
    }

    /**
     * Order matters here. The control strip is inflated before its buttons are looked up and
     * wired, and the recycler is set up before any playlist refresh. Saved state is restored
     * before the load age is chosen. The local showingTrackInfo shadows the field and only steers
     * that choice.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean showingTrackInfo = false;

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio588494_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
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
        ImageButton btnPrev = (ImageButton) findViewById(R.id.prev);
        if (btnPrev != null) {
            btnPrev.setOnClickListener(this);
        }
        ImageButton btnNext = (ImageButton) findViewById(R.id.next);
        if (btnNext != null) {
            btnNext.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean rotated = false;
        // A saved trackInfoItem means a fetch was interrupted by recreation, so rotated is set.
        // That, or a showing dialog, makes the playlist load with max age 0 below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                rotated = true;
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
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play index is read once here and then consumed by refreshTrackList or
            // onServiceConnected.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If the manager is not already loading, an expandable playlist is requested from it, and
        // the result arrives by broadcast. A non-expandable playlist is built right here from the
        // resource arrays and shown at once. If a load is already running, only the flags are
        // restored, and the spinner starts if an expansion is in progress.
        if (!Audio588494_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio588494_track_types, R.array.Audio588494_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(showingTrackInfo || rotated ? 0L : 86400000L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio588494/playlist_81";
                expander = expander.fromResources(this, R.array.Audio588494_track_files, R.array.Audio588494_track_titles, R.array.Audio588494_track_descriptions, R.array.Audio588494_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                refreshTrackList();
            }
        } else {
            // After recreation these flags were already restored from the bundle, so they are
            // recomputed only on a fresh start.
            if (savedInstanceState == null) {
                boolean hasResourceTracks = Playlist.isExpandable(this, R.array.Audio588494_track_types, R.array.Audio588494_track_files);
                playlistExpandable = hasResourceTracks;
                needRefreshAction = hasResourceTracks;
            }
            if (Audio588494_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes applyColorTheme take the tint from the toolbar theme.
        applyColorTheme(-1);
    }

    /**
     * The progress dialog's cancel listener stops the running fetch and clears the pending item.
     * The info dialog keeps its inflated view in trackInfoView, so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position. OK and cancel both clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog prog = new ProgressDialog(this);
                prog.setMessage(getString(R.string.getting_track_info));
                prog.setIndeterminate(true);
                DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling before any task exists leaves trackInfoItem set and the
                        // dialog in place.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                };
                prog.setOnCancelListener(listener);
                dialog = prog;
                break;
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share action is always pinned to the action bar with its icon when enabled. The refresh
     * entry is kept only for manager-loaded playlists, and a spinner requested before the menu
     * existed starts now that refreshItem is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (optionsShareEnabled) {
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
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Cancels any metadata fetch with interruption and drops the service reference; unbinding
     * already happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The shuffle choices leave handled false, so the base class also receives them; the repeat
     * choices count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        if (id == R.id.goto_current_track) {
            handled = true;
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (id == R.id.refresh) {
            handled = true;
            // The scroll position is saved before expanding, so refreshTrackList can restore it
            // when the expanded playlist arrives.
            saveListPosition();
            expandPlaylist();
            String event = getAnalyticsEvent();
            String label = getString(R.string.Audio588494_activity_title);
            Analytics.logEvent("Audio", "Refresh", "Audio588494");
        } else if (id == R.id.stop) {
            handled = true;
            if (audioService != null) {
                this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
        } else if (id == R.id.share) {
            {
                handled = true;
                String itemSpec = "";
                // Share text prefers the service's now-playing text once the service is prepared,
                // adding the URL for remote items. Failing that, it uses the playlist's current
                // item. If both are empty, it uses the TrackLabels fallback.
                if (audioService != null && audioService.isPrepared()) {
                    String itemTitle = audioService.getNowPlayingText();
                    if (itemTitle != null && itemTitle.length() > 0 && !itemTitle.equals(getString(R.string.no_track))) {
                        itemSpec = getString(R.string.listening_to, itemTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (itemSpec.length() > 0) {
                            itemSpec = itemSpec + " ";
                        }
                        itemSpec = itemSpec + currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    itemSpec = getNowPlayingText(currentItem);
                }
                if (itemSpec.length() == 0) {
                    itemSpec = getString(R.string.listening_to, TrackLabels.getLabel(this, currentIndex));
                }
                Intent sendMsgIntent = new Intent(Intent.ACTION_SEND);
                sendMsgIntent.setType("text/plain");
                sendMsgIntent.putExtra(Intent.EXTRA_TEXT, itemSpec);
                this.startActivity(sendMsgIntent);
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position every time the activity leaves the foreground, and ends the
     * retaining-config window.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * For the info dialog, it fills five sections; each one shows its heading, divider and text
     * only when the text is non-empty. For the progress dialog, it starts the fetch that fits the
     * item: stream page, asset file, or metadata by URL.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // A dialog re-created after the user closed it is left unfilled.
                if (!showingTrackInfo) {
                    return;
                }
                if (trackInfoView == null) {
                    return;
                }
                final TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    // An empty or null title shows the track_has_no_title text instead.
                    title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }

                View descHeading = trackInfoView.findViewById(R.id.description_heading);
                View descLine = trackInfoView.findViewById(R.id.description_line);
                TextView desc = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.VISIBLE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.VISIBLE);
                    }
                    if (desc != null) {
                        desc.setText(trackInfoDescription);
                        desc.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the saved scroll offset applies after the dialog has laid
                            // out its text. It is reset to 0 for each new track and restored from
                            // saved state after recreation.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.GONE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.GONE);
                    }
                    if (desc != null) {
                        desc.setVisibility(View.GONE);
                    }
                }

                break;
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem item = trackInfoItem;
                // No pending item, for example after the fetch finished before recreation, so the
                // progress dialog is removed. The removal is posted so it runs after the current
                // show completes.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                    return;
                }
                // Streams fetch their station page unless the URL matches lastBadHtml, in which
                // case the empty-info dialog is shown at once.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.url)) {
                        trackInfoItem = item;
                        HtmlFetchTask htmlTask = new HtmlFetchTask(new HtmlFetchTask.LoadCallback() {

                            @Override
                            public void onLoaded(ShoutcastInfo info) {
                                showTrackInfo(item, info);
                            }
                        });
                        trackInfoTask = htmlTask;
                        htmlTask.execute(new String[]{item.url});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    trackInfoItem = item;
                    TrackInfoListener listener = new TrackInfoListener() {

                        @Override
                        public void onTrackInfo(final TrackInfo newTrack) {
                            // Pending state is cleared before the result is posted, so a state
                            // save during the handoff does not restart the fetch.
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        trackInfoTitle = item.title;
                                        // A null result falls back to the item's own artist, album
                                        // and year.
                                        trackInfoArtist = newTrack != null ? newTrack.artist : item.artist;
                                        trackInfoAlbum = newTrack != null ? newTrack.album : item.album;
                                        trackInfoYear = newTrack != null ? newTrack.year : item.year;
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
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String assetUrl = item.url;
                            // The asset path is the playlist folder joined to the item URL. For
                            // example, folder "music" and URL "a.mp3" give "music/a.mp3"; with no
                            // folder, the path is "a.mp3".
                            String assetName = playlist != null ? playlist.folder : null;
                            if (assetName == null || "".equals(assetName)) {
                                assetName = assetUrl;
                            } else {
                                assetName = assetName + "/" + assetUrl;
                            }
                            AssetFileDescriptor afd = this.getAssets().openFd(assetName);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        trackInfoTitle = item.title;
                                        trackInfoArtist = item.artist;
                                        trackInfoAlbum = item.album;
                                        trackInfoYear = item.year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }

                            return;
                        }
                    } else {
                        MetadataFetchTask metadataTask = new MetadataFetchTask(listener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.url});
                    }
                }
                break;
        }
    }

    /**
     * Each time the menu opens, it checks the radio entry that matches the current modes. Any
     * shuffle mode other than SEQUENTIAL checks "on", and any repeat mode other than ONE_TRACK or
     * ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int current = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(current);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeat = getRepeatMode();
                int current = R.id.repeat_mode_off;
                switch (repeat) {
                    case ONE_TRACK:
                        current = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        current = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(current);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the menu kind that requestStoragePermission used. A grant in cases 1 to
     * 3 sets the sound type 1, 2 or 4 for the pending row. The pending values are cleared after
     * every result, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtoneIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtoneIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtoneIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingRingtoneIndex = -1;
    }

    /**
     * Only manager-loaded playlists act here. A saved EXPANDED status re-runs the expansion, a
     * SAVED status reloads with a one-day max age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio588494_PlaylistManager.readSavedStatus(this);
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

    /**
     * retainingConfig is true only between this call and the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The dialog scroll offset is captured only while the info dialog is showing; otherwise no
     * offset is written, and the restore defaults to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        View scrollView;
        if (showingTrackInfo && trackInfoView != null && (scrollView = trackInfoView.findViewById(R.id.scrollview)) != null) {
            trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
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

    /**
     * The cacheBound flag takes bindService's return value, so a failed bind is retried at the
     * next start. The audio service is bound with a START intent unless it is already bound or a
     * bind is pending. The three local receivers are registered, and the controls are refreshed
     * from whatever the service currently shows.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startServiceIntent = new Intent("com.mivorio.dev897117.app1027671.audio.action.START", null, this, AudioService.class);
            startServiceIntent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYER_TYPE", 0);
            this.bindService(startServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter msgFilter = new IntentFilter("com.mivorio.dev897117.app1027671.broadcast.STATE_CHANGED");
            msgFilter.addAction("com.mivorio.dev897117.app1027671.broadcast.NOW_PLAYING_TEXT_CHANGED");
            msgFilter.addAction("com.mivorio.dev897117.app1027671.broadcast.POSITION_CHANGED");
            msgFilter.addAction("com.mivorio.dev897117.app1027671.broadcast.TRACK_CHANGED");
            msgFilter.addAction("com.mivorio.dev897117.app1027671.broadcast.ERROR");
            msgFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, msgFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev897117.app1027671.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev897117.app1027671.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter plFilter = new IntentFilter("com.mivorio.dev897117.app1027671.Audio588494.PlaylistManager.broadcast.PLAYLIST_LOADED");
            plFilter.addAction("com.mivorio.dev897117.app1027671.Audio588494.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            plFilter.addAction("com.mivorio.dev897117.app1027671.Audio588494.PlaylistManager.broadcast.PLAYLIST_SAVED");
            plFilter.addAction("com.mivorio.dev897117.app1027671.Audio588494.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            plFilter.addAction("com.mivorio.dev897117.app1027671.Audio588494.PlaylistManager.broadcast.ERROR");
            plFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, plFilter);
            }
        }

        updatePlayerUi();
    }

    /**
     * Undoes onStart. It leaves the time label visible, saves a manager-loaded playlist unless the
     * manager is already saving or expanding, cancels the cache pass, unbinds both services and
     * unregisters the receivers. It also drops cached views and stops the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();
        showTimeBlink();
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (playlistExpandable && !Audio588494_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            this.unbindService(audioConnection);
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

        // Nulling these forces updatePlayerUi and setTrackTitle to look the views up again after
        // the next start.
        titleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Background pass that reconciles the cache service's records for each playlist track with the
     * files on disk and with live playback. It returns true when any record changed, so
     * onPostExecute redraws the list. It reads everything through owner.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio588494 owner;

        @Override
        protected Object doInBackground(Object[] objects) {
            boolean result = false;
            if (owner.playlist != null && owner.cacheService != null) {
                boolean cacheEnabled = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    boolean isCurrentPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service plays another playlist, currentItem is AudioItem.empty(),
                    // and isCurrentItem is further gated by isCurrentPlaylist below.
                    AudioItem currentItem = isCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.url;
                        boolean isCurrentItem = item.isSameAs(currentItem);
                        if (owner.cacheService.hasItem(url)) {
                            CacheItem cacheItem = owner.cacheService.getCacheItem(url);
                            // A completed record whose file is gone, or whose caching is disabled,
                            // is marked incomplete. A DOWNLOADED record that is not yet completed
                            // becomes completed when its file exists, and is reset to NONE
                            // otherwise.
                            if (cacheItem.completed) {
                                if (!(cacheEnabled && owner.isCachedFileOnDisk(cacheItem.fileName))) {
                                    owner.cacheService.setItemCompleted(url, false);
                                    result = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && owner.isCachedFileOnDisk(cacheItem.fileName)) {
                                    owner.cacheService.setItemCompleted(url, true);
                                } else {
                                    owner.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued items start downloading only when auto-download is on and the
                            // item is downloadable and not a live stream. An item marked PLAYING
                            // or STREAMING that is not the service's current item is set to
                            // STOPPED.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    owner.cacheService.download(item.url);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                // marked as playing but not the service's current item
                                owner.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                result = true;
                            }
                        }

                        // The service's current item is marked STREAMING or PLAYING while audio
                        // runs, or PAUSED while paused. In any other state it is skipped with no
                        // change recorded.
                        if (isCurrentPlaylist && isCurrentItem) {
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    owner.cacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    owner.cacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                                }
                            } else {
                                if (!owner.audioService.isPaused()) {
                                    continue;
                                }
                                owner.cacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                            }
                            result = true;
                        }
                    }
                } else {
                    // Without a bound playback service, only the file-on-disk reconciliation runs;
                    // playback states are left as they are.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.url;
                        if (owner.cacheService.hasItem(url)) {
                            CacheItem cacheItem = owner.cacheService.getCacheItem(url);
                            if (cacheItem.completed) {
                                if (cacheEnabled && owner.isCachedFileOnDisk(cacheItem.fileName)) {
                                    continue;
                                }
                                owner.cacheService.setItemCompleted(url, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheEnabled && owner.isCachedFileOnDisk(cacheItem.fileName)) {
                                    owner.cacheService.setItemCompleted(url, true);
                                } else {
                                    owner.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                }
                            }
                            result = true;
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.cacheService;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground returns a boxed Boolean, so this cast matches it.
            Boolean refresh = (Boolean) result;
            if (!isCancelled() && refresh) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Mirrors playback broadcasts onto the controls, but returns early unless the service holds
     * this playlist, so broadcasts about another screen's playlist leave this one untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context receiverContext, Intent receivedIntent) {
            String action = receivedIntent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev897117.app1027671.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = receivedIntent.getStringExtra("com.mivorio.dev897117.app1027671.extra.STATE");
                int playerTypeOrd = receivedIntent.getIntExtra("com.mivorio.dev897117.app1027671.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                RecyclerView.Adapter adapter;
                // Every state change ends with a list redraw, so rows can show the new state.
                switch (state) {
                    // While preparing, the pause button is shown already and the time stands at
                    // 0:00 until a position is known.
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updatePlayPauseButtons(true);
                        showTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        showTimeBlink();
                        break;
                    // On stop the position resets to 0:00, and the title is blanked unless it
                    // already shows no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        showTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Paused starts the time-label blink; the Preparing, Playing and Stopped
                    // branches call showTimeBlink, which ends it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev897117.app1027671.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = receivedIntent.getIntExtra("com.mivorio.dev897117.app1027671.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            } else if ("com.mivorio.dev897117.app1027671.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String titleText = receivedIntent.getStringExtra("com.mivorio.dev897117.app1027671.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track.
                if (titleText == null || titleText.length() == 0) {
                    titleText = getString(R.string.no_track);
                } else {
                    // no title if stopped and prior status text is not no_track
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            titleText = "";
                        }
                    }
                }
                setTrackTitle(titleText);
                return;
            } else if ("com.mivorio.dev897117.app1027671.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            } else if ("com.mivorio.dev897117.app1027671.broadcast.ERROR".equals(action)) {
                String msg = receivedIntent.getStringExtra("com.mivorio.dev897117.app1027671.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
                return;
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent receivedIntent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context receiverContext, Intent receivedIntent) {
            String action = receivedIntent.getAction();
            if ("com.mivorio.dev897117.app1027671.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev897117.app1027671.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the manager's results. LOADED and EXPANDED both adopt the manager's playlist,
     * reapply the saved shuffle and repeat modes, sync it with the service, and refresh the list
     * and indicators. NOT_LOADED falls back to expanding from resources. ERROR stops the spinner
     * only for an ERROR_EXPANDING status.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context receiverContext, Intent receivedIntent) {
            String action = receivedIntent.getAction();
            if ("com.mivorio.dev897117.app1027671.Audio588494.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares against the old playlist. A
                // service with no playlist also counts as current, and in that case it receives
                // the new playlist below.
                boolean isCurrentPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist tempPlaylist = Audio588494_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshTrackList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Writes the loaded playlist back through the manager, now carrying the
                    // current modes and the index synced from the service.
                    savePlaylist();
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlayerUi();
                    // As in onServiceConnected, a paused playback of this playlist restarts the
                    // blink after the reload.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev897117.app1027671.Audio588494.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev897117.app1027671.Audio588494.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrentPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist tempPlaylist = Audio588494_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshTrackList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops after any EXPANDED broadcast, even when the manager had no
                // playlist to hand over.
                stopRefreshSpinner();
            } else if ("com.mivorio.dev897117.app1027671.Audio588494.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev897117.app1027671.Audio588494.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = receivedIntent.getStringExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

}
