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
 * Acts as its own click listener for the control buttons, and as the row-click and context-menu
 * listener handed to PlaylistAdapter in refreshList. Row taps therefore arrive in onItemClick and
 * long presses in onCreateItemContextMenu, with the row position as argument.
 */
public class Audio588544 extends MivorioActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackClickListener {

    private static boolean sFlag = true;
    /**
     * Static, so one instance is shared by every instance of this activity; shouldShowAds asks it
     * whether ads are allowed for the current context.
     */
    private static MivorioActivity.AdGate checker = new MivorioActivity.AdGate();

    /**
     * Dialog ids for the managed-dialog calls showDialog, onCreateDialog, onPrepareDialog and
     * removeDialog. FETCH_INFO_DIALOG is the spinner shown while metadata is looked up, and
     * preparing it is what starts the lookup. TRACK_INFO_DIALOG then displays the fields the
     * lookup callbacks filled in.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int FETCH_INFO_DIALOG = 3;

    /**
     * Each tick flips the elapsed-time label between visible and invisible, which makes the time
     * flash while playback is paused. startBlinking runs it when the state becomes Paused, and
     * stopBlinking halts it and forces the label back to visible, so the label is not left hidden
     * between two ticks.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The label is looked up lazily by setCurrentTime, so early ticks may find it null;
            // those ticks are skipped without flipping blinkVisible.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Holds the last background color given to applyColors other than -1; the music controls strip
     * is painted with it.
     */
    private int layoutBackgroundColor;

    /**
     * Receives the audio service's local broadcasts. The whole body is guarded by
     * isPlayingThisPlaylist, so playback of some other playlist by the same service leaves this
     * screen's seek bar, times, title and buttons untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio588544.this.isPlayingThisPlaylist()) {
                if ("com.mivorio.dev897117.app1027671.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev897117.app1027671.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev897117.app1027671.extra.PLAYER_TYPE", 0);
                    // Enum valueOf throws if the extra is absent or names no PlaybackState
                    // constant, so the sender must put the exact constant name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // A new track is being prepared: the title comes from the service, the
                        // pause button shows because playback is about to start, and seek bar and
                        // elapsed time return to zero.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        // The title is blanked only when it shows something other than the
                        // no-track text, so the placeholder set by updateControls survives a stop.
                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // updateControls reads duration and position from the now prepared player
                        // and restarts the once-a-second progressUpdater chain.
                        case Playing:
                            updateControls();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        // Paused keeps the play button visible and makes the elapsed time flash
                        // until the next Preparing, Playing or Stopped state stops it.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after every state change so the per-row indicators drawn by
                    // the adapter follow the service. recyclerView is assumed set here, as
                    // onCreate assigns it before any receiver is registered in onStart.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev897117.app1027671.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position uses the same units as the seek bar's max, which
                        // updateControls sets from getDuration, so it goes straight into the
                        // progress and is formatted as elapsed time; 0 when the extra is absent.
                        int seekPosition = intent.getIntExtra("com.mivorio.dev897117.app1027671.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.mivorio.dev897117.app1027671.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev897117.app1027671.extra.NOW_PLAYING_TEXT");
                    // An empty or absent text shows the no-track placeholder. A non-empty text is
                    // replaced by an empty title while the service is Stopped and the title
                    // already differs from the placeholder, which matches what the Stopped branch
                    // above does.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                                (statusText != null && !statusText.equals(getString(R.string.no_track)))) {
                            text = "";
                        }
                    }
                    setTrackTitle(text);
                } else if (!"com.mivorio.dev897117.app1027671.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev897117.app1027671.broadcast.ERROR".equals(action)) {
                    // Error broadcasts put their message in the title line; without a message the
                    // title stays as it was.
                    String errorText = intent.getStringExtra("com.mivorio.dev897117.app1027671.extra.ERROR_MESSAGE");
                    if (errorText != null) {
                        setTrackTitle(errorText);
                    }
                }

            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev897117.app1027671.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }  else if ("com.mivorio.dev897117.app1027671.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED both take the new Playlist from
     * the manager's static slot, keep the current shuffle and repeat choices, hand it to the
     * service and refresh the list. NOT_LOADED falls back to expanding from resources, and an
     * expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev897117.app1027671.Audio588544.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service may adopt the new list only if it is bound and either holds no
                // playlist or holds this same playlist, so a load does not replace a different
                // playlist the service is playing. The test must run before playlist is reassigned
                // below, since it compares against the old object.
                boolean shouldSynchSaves = true;
                AudioService service = audioService;
                if (service == null) {
                    shouldSynchSaves = false;
                } else {
                    Playlist oldPlaylist = service.getPlaylist();
                    if (oldPlaylist != null && !oldPlaylist.isSamePlaylist(playlist)) {
                        shouldSynchSaves = false;
                    }
                }
                // Modes are read before the swap and written onto the loaded list, so the user's
                // stored choice wins over whatever the saved file held.
                Playlist.RepeatMode loadedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode loadedShuffleMode = getShuffleMode();
                // The loaded object is handed over through the manager's static slot, not through
                // the broadcast; a null slot leaves the current playlist and screen unchanged.
                Playlist newList = Audio588544_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;

                    playlist.repeatMode = loadedRepeatMode;
                    playlist.shuffleMode = loadedShuffleMode;

                    // syncPlaylist carries the service's current index and player state into the
                    // fresh object and gives it to the service, before the list view and
                    // indicators are refreshed.
                    syncPlaylist(playlist);
                    refreshList();
                    updateModeIndicators();

                    // Writes the merged list back through the manager at once, so the file holds
                    // the modes and index just applied.
                    savePlaylist();
                    if (shouldSynchSaves) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();
                    // After a reload the blink is restarted if this playlist is paused, because
                    // updateControls stops it.
                    if (audioService != null && Audio588544.this.isPlayingThisPlaylist()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.mivorio.dev897117.app1027671.Audio588544.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev897117.app1027671.Audio588544.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean shouldSynchSaves = true;
                AudioService service = audioService;
                if (service == null) {
                    shouldSynchSaves = false;
                } else {
                    Playlist oldPlaylist = service.getPlaylist();
                    if (oldPlaylist != null && !oldPlaylist.isSamePlaylist(playlist)) {
                        shouldSynchSaves = false;
                    }
                }
                Playlist.RepeatMode loadedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode loadedShuffleMode = getShuffleMode();
                Playlist newList = Audio588544_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;

                    playlist.repeatMode = loadedRepeatMode;
                    playlist.shuffleMode = loadedShuffleMode;
                    syncPlaylist(playlist);
                    refreshList();
                    updateModeIndicators();

                    if (shouldSynchSaves) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when the manager returned no playlist, so a failed
                // expansion does not leave it running.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev897117.app1027671.Audio588544.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev897117.app1027671.Audio588544.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws on a status name that is not a PlaylistStatus constant. Only
                    // ERROR_EXPANDING has a visible effect: it stops the refresh spinner started
                    // by expandPlaylist.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Pending set-as-sound request. permissionRequestCode holds the sound kind, 1 ringtone, 2
     * notification, 3 alarm, and permissionRequestType holds the playlist position. Both are -1
     * when nothing is pending, and each exit of the permission flow resets them, so a stale
     * request is not replayed by onActivityResult.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestType = -1;
    /**
     * The options menu's refresh entry; null before onCreateOptionsMenu runs and whenever the
     * entry is removed because needRefreshAction is false.
     */
    private MenuItem refreshItem;
    /**
     * True for playlists that can be expanded; decides whether onCreateOptionsMenu keeps the
     * refresh entry. Kept across recreation through the saved instance state.
     */
    private boolean needRefreshAction;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Last text passed to setTrackTitle, kept even when the view is absent. It is compared with
     * the no-track string to decide whether a title may be replaced, and restored from the saved
     * state in onCreate.
     */
    private String statusText;
    /**
     * Set when a refresh spinner is requested before the menu item exists; onCreateOptionsMenu
     * replays the request and stopRefreshAnimation clears it.
     */
    private boolean startProgressWhenReady;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;
    private AdHelper actionHandler;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainedInstance;
    /**
     * Fields shown by TRACK_INFO_DIALOG, filled by the lookup callbacks and saved in
     * onSaveInstanceState so the dialog can be rebuilt after recreation; trackInfoScrollY is the
     * description's scroll offset, restored after layout.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * True while the info dialog is up; its OK and cancel listeners clear it, and onCreate uses it
     * to pick a playlist max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched. A non-null value means a lookup is in progress; it
     * survives recreation as a Parcelable and is cleared when a callback finishes or the spinner
     * is cancelled.
     */
    AudioItem trackInfoItem;
    /**
     * Running lookup task, cancelled from the spinner's cancel listener and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last live stream whose status lookup failed; isNewUrl refuses that URL. volatile
     * makes a write on one thread visible to reads on another.
     */
    volatile String lastBadHtml;

    /**
     * Created in onCreate; many methods dereference it without a null check, so it must exist
     * before any list or receiver work.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Obtained from the binder in onServiceConnected and cleared in onDestroy; null while unbound,
     * so uses outside the connection callback check it first.
     */
    private AudioService audioService;
    /**
     * Bound separately from the audio service. When null, download and delete actions fall back to
     * starting AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private Playlist playlist;

    /**
     * Whether the track arrays need expansion by the playlist manager; decides between building
     * the list directly in onCreate and loading, saving and refreshing it through the manager.
     */
    private boolean playlistExpandable;

    /**
     * Control colors used until applyThemeColors replaces them with the toolbar theme's foreground
     * and secondary colors.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    /**
     * serviceBound is set in onServiceConnected; serviceBinding marks a bindService call still
     * waiting for it. onStart binds only when both are false, which avoids a second binding while
     * the first is pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches for the context and options menus; onContextItemSelected checks them again
     * before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Index given to TrackLabels.getLabel for the fallback share text when no title can be built.
     */
    int playingIndex = -1;
    /**
     * Track to start once both playlist and service are ready, taken from the launching intent's
     * AutoPlayTrack extra; -1 means none. refreshList or onServiceConnected consumes it and sets
     * it back to -1 so it plays only once.
     */
    private int autoPlayTrack = -1;
    /**
     * Requests playback of track 0 once the playlist and service are ready; onCreate clears it,
     * and whichever of refreshList or onServiceConnected runs it clears it again.
     */
    private boolean autoPlayPending;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One Toast reused by showToast, so repeated taps on the mode buttons replace the text instead
     * of queueing toasts.
     */
    private Toast toast = null;
    /**
     * Created with the activity on the main thread, so posting to it moves the lookup callbacks'
     * dialog and toast work onto the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service once a second while it is playing and moves the seek bar and elapsed time.
     * The chain ends by itself when playback stops or pauses, and also when onStop clears seekBar,
     * because each run checks it before rescheduling.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the player has none; the label reads 0:00 and the
                    // progress bar clamps the negative value to zero.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio588544.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    private boolean blinkVisible = false;

    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * True only for MEDIA_MOUNTED; read-only mounts and absent storage count as unavailable, and
     * setAsSound then refuses with a toast.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Private preferences file holding REPEAT_MODE and PLAYLIST_MODE, the latter being the shuffle
     * setting.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev897117.app1027671.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns OFF when nothing is stored; a stored value that names no RepeatMode constant makes
     * valueOf throw. The null branch is what lets getRepeatMode fall back to the playlist or
     * service.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    /**
     * Returns SEQUENTIAL when nothing is stored under PLAYLIST_MODE; an unknown stored name makes
     * valueOf throw.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    /**
     * Lookup order: stored preference, then the activity's playlist, then the service, then
     * SEQUENTIAL. Because loadShuffleMode already supplies a default when the key is absent, the
     * later fallbacks matter only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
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
    /**
     * Same order as getShuffleMode: stored preference, then playlist, then service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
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
     * Hands saved to the bound service while keeping what the service is doing. When the service
     * holds another object for the same playlist, its current index is carried over; if that index
     * no longer points at the service's current item, the item is searched in saved by equality,
     * then by URL. Example: the service's list says index 3 but its current item sits at index 5
     * of saved, so saved gets 5. A different playlist in the service is left alone.
     */
    private void syncPlaylist(Playlist saved) {
        AudioService service = this.audioService;
        if (service != null && saved != null) {
            Playlist current = service.getPlaylist();
            if (current != null) {
                // If the service already holds this activity's playlist object, no index needs
                // copying, only the player state.
                if (current != playlist) {
                    if (!current.isSamePlaylist(saved)) {
                        return;
                    }
                    int currentIndex = current.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(current.getItem(currentIndex), service.getCurrentItem())) {
                        AudioItem currentItem = service.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = saved.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = saved.indexOfUri(currentItem.url);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1, from no current item or no match, leaves saved's own current
                    // index.
                    if (saved.isValidIndex(currentIndex)) {
                        saved.setCurrentIndex(currentIndex);
                    }
                }
                // The player state is copied so saveListPosition and the adapter see the state the
                // service reports.
                saved.playerState = service.getState();
            }
            // startPosition is reset so the next play starts at the beginning of the track.
            service.setPlaylist(saved);
            service.startPosition = 0;
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The seek bar may not have been looked up yet, or may have been dropped by onStop, so it is
     * found again here.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Expanding the refresh item's action view shows the spinner. Before onCreateOptionsMenu has
     * run there is no item, so the request is remembered in startProgressWhenReady and replayed
     * there.
     */
    private void startRefreshAnimation() {
        if (refreshItem == null) {
            startProgressWhenReady = true;
        } else {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
    }

    /**
     * Also clears the remembered request, so a menu created later does not start a spinner for
     * work that has already ended.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * SHUFFLE tints the button with primaryColor; SEQUENTIAL restores the shuffle icon and tints
     * it secondaryColor; any other value restores the icon in secondaryColor and returns early. A
     * null mode makes the switch throw NullPointerException.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's playlist, then to the service's, stores it and shows the
     * optional message. SHUFFLE reorders the activity's list; the service's list is shuffled only
     * when hasSameOrder reports its order differs from the activity's list, or when the activity
     * has no list.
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
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the new mode is in the file before
                // loadShuffleMode reads it again.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in secondaryColor, ONE_TRACK the repeat-one icon in
     * primaryColor, ALL_TRACKS the plain icon in primaryColor. The SRC_IN filter set after the
     * switch replaces any filter set inside a case.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service first, then to the activity's playlist, then to the indicator
     * and preferences; an absent service or playlist is skipped without stopping the rest.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Empty or null messages are ignored; setRepeatMode and setShuffleMode receive null from the
     * options menu so those changes stay silent.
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
     * True only when the cache service is bound, the name is non-empty and the path the service
     * builds for it exists on disk; CacheSyncTask uses it to validate cache entries.
     */
    private boolean isCachedFilePresent(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Maps a RingtoneManager type to its label for error toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int typeId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeId = R.string.alarm_sound;
                break;
            default:
                // this is a programmer error, not a runtime issue
                throw new IllegalArgumentException("Invalid type: " +  Integer.toString(ringtoneType));
        }
        return getString(typeId);
    }

    /**
     * First step of the set-as-sound flow when settings cannot yet be written. After the user
     * confirms, the system write-settings screen for this package opens with request code 50, and
     * onActivityResult continues with requestStoragePermission using the stored kind and position.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int visibleIndex) {
        permissionRequestCode = ringtoneType;
        permissionRequestType = visibleIndex;

        DialogInterface.OnClickListener positiveButtonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // showConfirmDialog gives the same listener to OK and Cancel, so which tells them
                // apart; anything but OK drops the pending request.
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev897117.app1027671"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        permissionRequestType = -1;
                        break;
                }
            }
        };
        // Dismissing the dialog without pressing a button also drops the pending request.
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionRequestType = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), positiveButtonListener, cancelListener);
    }

    /**
     * Second step. ringtoneType here is the sound kind 1, 2 or 3, not a RingtoneManager constant,
     * and doubles as the permission request code so onRequestPermissionsResult can tell which
     * sound was asked for. With storage already granted the sound is set at once and the pending
     * request cleared.
     */
    private void requestStoragePermission(int ringtoneType, int visibleIndex) {
        permissionRequestCode = ringtoneType;
        permissionRequestType = visibleIndex;

        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE");
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            boolean shouldShowRequest = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE");
            // When the system says a rationale is due, the reason is shown first and the
            // permission is requested only after OK.
            if (shouldShowRequest) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener positiveButtonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio588544.this,
                                        new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionRequestType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRequestType = -1;
                    }
                };
                showConfirmDialog(message, positiveButtonListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
            }
        } else {
            // Translates kind codes into RingtoneManager types: 1 ringtone, 2 notification, 3
            // alarm; other codes do nothing.
            switch (ringtoneType) {
                case 1:
                    setAsSound(visibleIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(visibleIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(visibleIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            permissionRequestType = -1;
        }
    }
    /**
     * Request codes 1 to 3 come from requestStoragePermission and name the sound kind; the stored
     * position says which track. An empty result array, as when the request is interrupted, counts
     * as not granted. The pending request is cleared in every case, including codes passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        permissionRequestCode = -1;
        permissionRequestType = -1;
    }

    /**
     * False for null and for the URL whose lookup last failed, so a failing stream is not fetched
     * again and its dialog shows only the item's own fields.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid position, a non-live item
     * and, for ringtones, telephony support, toasting the first failure. On success the item,
     * playlist folder and RingtoneManager type go to SetRingtoneService, which does the work
     * outside this activity.
     */
    private void setAsSound(int visibleIndex, int ringtoneType) {
        boolean isMounted = isExternalStorageMounted();
        if (isMounted) {
            Playlist queue = playlist;
            if (queue != null) {
                AudioItem item = null;
                if (queue.isValidIndex(visibleIndex)) {
                    item = playlist.getItem(visibleIndex);
                }
                if (item != null) {
                    // A live stream has no finite file to store, so it is refused with the sound
                    // kind's label in the message.
                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev897117.app1027671.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev897117.app1027671.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev897117.app1027671.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * OK and Cancel share one listener, which reads the pressed button from its which argument;
     * the cancel listener covers back presses and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The playlist object reaches the manager through its static setCurrentPlaylist slot; the
     * intent carries only the file name. The slot is set before startService so the service finds
     * it when it handles the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev897117.app1027671.Audio588544.PlaylistManager.action.SAVE", null, this,
                Audio588544_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME", "Audio588544_playlist.json");
        Audio588544_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to read the saved file no older than maxAgeMilliseconds; the outcome
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev897117.app1027671.Audio588544.PlaylistManager.action.LOAD", null, this,
                Audio588544_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME", "Audio588544_playlist.json");
        intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Rebuilds the playlist from the resource arrays in the manager service. A Playlist carrying
     * path, modes and owner class goes into the static slot, the four array ids go in the intent,
     * and SAVE_AFTER_EXPANDING asks the manager to save the result. The spinner runs until
     * PLAYLIST_EXPANDED or an ERROR broadcast stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev897117.app1027671.Audio588544.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio588544_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio588544/playlist_129";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Playlist expandedList = expander.build();
        Audio588544_PlaylistManager.setCurrentPlaylist(expandedList);
        intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILES_RES_ID", R.array.Audio588544_track_files);
        intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio588544_track_titles);
        intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio588544_track_descriptions);
        intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio588544_track_types);
        intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME", "Audio588544_playlist.json");
        intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Builds the share text: the title followed by the non-empty artist, album and year in
     * parentheses, plus the URL for remote items. Example: title Song, artist A, year 1999, no
     * album gives Song (A, 1999). Without a title only the URL is used, and with neither the
     * listening_to string receives an empty argument.
     */
    private String getListeningToText(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                if (haveArtist || haveAlbum || haveYear) {
                    title =  title + " (";
                    if (haveArtist) {
                        title = title + artist;
                        if (haveAlbum) {
                            title = title + ", " + album;
                            if (haveYear) {
                                title = title + ", " + year;
                            }
                        } else if (haveYear) {
                            title = title + ", " + year;
                        }
                    } else if (haveAlbum) {
                        title = title + album;
                        if (haveYear) {
                            title = title + ", " + year;
                        }
                    } else if (haveYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.url;
                }
                result = title;
            } else {
                String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    result = item.url;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * A tap on a row plays it; negative positions are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getAnalyticsEventName();
            getString(R.string.Audio588544_activity_title);
            Analytics.logEvent("Audio", "Play", "Audio588544");
        }
    }

    /**
     * The group id encodes the action and the item id the row position, which
     * onContextItemSelected decodes: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. The
     * ringtone entry appears only with telephony support, and the header falls back to a generic
     * title when the row has no item.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, position, 0,
                            R.string.audio_context_menu_notification_sound);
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

    /**
     * The item id is the row position and the group id the action. Recognised groups return true;
     * unknown groups and an id of -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if (position != -1) {
            Intent intent = null;
            int group = menuItem.getGroupId();
            switch (group) {
                case 6:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            trackInfoItem = item;
                            // Showing the spinner dialog triggers onPrepareDialog, which starts
                            // the lookup for trackInfoItem.
                            showDialog(FETCH_INFO_DIALOG);
                        }
                    }
                    break;
                // When settings can already be written the flow goes straight to the storage
                // permission; otherwise the write-settings grant is asked for first. The same
                // pattern serves the notification and alarm groups below.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        String title = "";
                        AudioItem item = null;
                        if (playlist != null) {
                            item = playlist.getItem(position);
                            if (item != null) {
                                title = getListeningToText(item);
                                // Falls back to a label for playingIndex when the built text is
                                // empty.
                                if (title.length() == 0) {
                                    title = getString(R.string.listening_to, TrackLabels.getLabel(this, playingIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, title);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Download and play: a pending PLAY intent for AudioService, with a pending LOAD
                // intent so the service can reload this playlist, is handed to the cache service
                // to fire after the download. Each PendingIntent gets its own code from
                // RequestCodes.next, since PendingIntents that differ only in extras would
                // otherwise be treated as the same one.
                case 11:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = item.title;
                            Intent playIntent = new Intent("com.mivorio.dev897117.app1027671.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev897117.app1027671.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio588544_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev897117.app1027671.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio588544_PlaylistManager.createLoadIntent(this,
                                    "Audio588544_playlist.json");
                            playIntent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingPlay != null) {
                                // With a bound cache service the call is direct; otherwise a
                                // DOWNLOAD intent with AUTOPLAY set carries the pending play
                                // intent to the service.
                                if (cacheService != null) {
                                    cacheService.downloadFile(item.url, false, true, pendingPlay);
                                } else {
                                    Intent downloadIntent = new Intent(
                                            "com.mivorio.dev897117.app1027671.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev897117.app1027671.extra.FROM_URI", item.url);
                                    downloadIntent.putExtra("com.mivorio.dev897117.app1027671.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev897117.app1027671.extra.AUTOPLAY_INTENT",
                                            pendingPlay);
                                    startService(downloadIntent);
                                }
                                getAnalyticsEventName();
                                getString(R.string.Audio588544_activity_title);
                                Analytics.logEvent("Audio", "Play", "Audio588544");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Download only, for downloadable non-live items, either directly or through a
                // DOWNLOAD intent with AUTOPLAY false.
                case 12:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (cacheService == null) {
                                intent = new Intent("com.mivorio.dev897117.app1027671.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev897117.app1027671.extra.FROM_URI", item.url);
                                intent.putExtra("com.mivorio.dev897117.app1027671.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                cacheService.download(item.url);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            cacheService.cancelDownload(item.url);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(position);
                    getAnalyticsEventName();
                    getString(R.string.Audio588544_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio588544");
                    break;
                // Pause and stop act only when the row is the current track of the playlist the
                // service holds; auto-resume is turned off so playback stays paused or stopped.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (isCurrent) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            intent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (isCurrent) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            intent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Resets a track's stored progress to zero. For the current track the player also
                // seeks to 0; for other tracks only the cache entry is reset. Rows are redrawn
                // only when something was reset.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean completed = false;
                        boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (isCurrent) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(position), 0);
                            }
                            completed = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                            completed = true;
                        }
                        if (completed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file, directly or through a DELETE intent when the cache
                // service is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            if (cacheService == null) {
                                intent = new Intent("com.mivorio.dev897117.app1027671.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev897117.app1027671.extra.FROM_URI", item.url);
                                startService(intent);
                            } else {
                                cacheService.deleteCachedFile(item.url);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * An absent TelephonyManager counts as telephony present; only PHONE_TYPE_NONE, as on a
     * Wi-Fi-only tablet, returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Order matters: controls are inflated and wired, the RecyclerView prepared, saved state
     * restored and the autoplay request read, and only then is the playlist built or requested,
     * because refreshList and the later receivers rely on the earlier steps.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio588544_activity_title);
        // The music controls are inflated from a ViewStub; with NO_ID as inflated id the inflated
        // root keeps the id it has in its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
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
        ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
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

        // setHasFixedSize is called without a null check, so the layout must contain this view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean startedInBackground = false;

        // startedInBackground becomes true when the info dialog was open or a lookup was pending;
        // the playlist load below then uses a max age of 0 instead of 24 hours.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            startedInBackground = showingTrackInfo;
            // The key matches the one written in onSaveInstanceState; both must change together.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                startedInBackground = true;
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
            // -1 when the launching intent has no AutoPlayTrack extra.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is idle, a playlist that needs no expansion is built directly from the
        // resource arrays and shown at once, while an expandable one is loaded from its saved file
        // with the refresh entry enabled. When the manager is already busy no new request is made;
        // its result arrives through the receiver registered in onStart.
        if (!Audio588544_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio588544_track_types, R.array.Audio588544_track_files);
            if (!playlistExpandable) {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio588544/playlist_129";
                expander = expander.fromResources(this, R.array.Audio588544_track_files, R.array.Audio588544_track_titles,
                        R.array.Audio588544_track_descriptions, R.array.Audio588544_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            } else {
                needRefreshAction = true;
                long maxAgeMs = 0L;
                if (showingTrackInfo || startedInBackground) {
                    maxAgeMs = 0;
                } else {
                    maxAgeMs = 86400000L;    // 24 hours
                }
                loadPlaylist(maxAgeMs);
            }
        } else {
            // Without saved state the expandable flag is recomputed; with it, the restored flags
            // stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio588544_track_types, R.array.Audio588544_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expansion gets its spinner back, or has it remembered until the menu
            // exists.
            if (Audio588544_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive the colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * -1 for the background keeps the current one; the primary color is forwarded, where -1 again
     * means derive it from the theme.
     */
    @Override
    protected final void applyColors(int backgroundColor, int primaryThemeColor) {
        if (backgroundColor != -1) {
            layoutBackgroundColor = backgroundColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(layoutBackgroundColor);
            }
        }
        applyThemeColors(primaryThemeColor);
    }

    /**
     * primaryColor comes from the argument or, for -1, from the toolbar theme's foreground color,
     * and stays unchanged if there is no toolbar theme. secondaryColor is derived from it through
     * the same theme and otherwise equals primaryColor. Play, pause, previous, next and the time
     * and title texts take the primary color, the shuffle and repeat indicators the secondary one.
     */
    private void applyThemeColors(int primaryThemeColor) {
        if (primaryThemeColor == -1) {
            int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                primaryThemeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                primaryColor = primaryThemeColor;
            }
        } else {
            primaryColor = primaryThemeColor;
        }

        secondaryColor = primaryColor;
        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId), primaryColor);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView nowPlayingText = (TextView) findViewById(R.id.track_title);
        if (nowPlayingText != null) {
            nowPlayingText.setTextColor(primaryColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(primaryColor);
        }
        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(primaryColor);
        }
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * scroll position. Pending autoplay runs only when the service is stopped, or paused on a
     * different playlist, so ongoing playback is not interrupted; the request is dropped either
     * way once playlist and service are both present.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio588544);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            restoreListPosition();
            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && ! isPlaying)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && ! isPlaying)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * The scroll position lives in the activity's own getPreferences file under listIndex, default
     * 0.
     */
    private void restoreListPosition() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is, plus the playlist's player state name
     * and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * Time and title views are found lazily and cached; onStop drops trackTitleView and seekBar so
     * they are looked up afresh after a restart.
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
     * statusText is updated even without a view, so the text is saved and restored across
     * recreation.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Two outcomes. With no service, or another playlist playing, everything shows idle with the
     * no-track title. Otherwise the seek bar is enabled and, once the player is prepared, set to
     * duration and position with the update chain started. The seek listener is installed again on
     * each call.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    int max = audioService.getDuration();
                    seekBar.setMax(max);
                    // The title is taken from the service only when the current one is absent or
                    // is the placeholder, so an error message or text set by broadcasts stays.
                    boolean updateCurrentTitle = (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)));
                    if (updateCurrentTitle) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentProgress = audioService.getCurrentPosition();
                    String currentLabel;
                    if (currentProgress != -1) {
                        seekBar.setProgress(currentProgress);
                        currentLabel = TimeFormatter.format(currentProgress);
                    } else {
                        seekBar.setProgress(0);
                        currentLabel = "0:00";
                    }
                    setCurrentTime(currentLabel);
                    String totalLabel;
                    int totalDuration = audioService.getDuration();
                    // A duration of -1 shows 0:00.
                    if (totalDuration != -1) {
                        totalLabel = TimeFormatter.format(totalDuration);
                    } else {
                        totalLabel = "0:00";
                    }
                    setTotalTime(totalLabel);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int milliseconds, boolean fromUser)
                    {
                        // Only user drags seek; progress set by code arrives with fromUser false,
                        // so progressUpdater's updates do not cause seeks. The label follows the
                        // drag even when another playlist is playing, but the player seeks only
                        // for this playlist.
                        if (fromUser && audioService != null) {
                            if (Audio588544.this.isPlayingThisPlaylist()) {
                                audioService.seekTo(milliseconds);
                            }
                            String currentTime = TimeFormatter.format(milliseconds);
                            setCurrentTime(currentTime);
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

                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);

            }
        }
    }

    /**
     * Compares with isSamePlaylist rather than identity, so a freshly loaded object for the same
     * playlist still counts as the playing list.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = false;
        if (audioService != null && playlist != null) {
            result = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return result;
    }

    /**
     * When both buttons exist, exactly one is visible: pause only when playing and the service
     * holds this playlist, play otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingThis = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingThis) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingThis) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets the current index first so the service sees it, then needs both an adapter item at that
     * position and a service; otherwise only the index moves. The play intent is sent before
     * binding, and binding here covers a service not yet connected, with onServiceConnected then
     * updating the controls.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev897117.app1027671.extra.TRACK_INDEX", trackIndex);
            startService(serviceIntent);
            // Dropped so the next setTrackTitle looks the view up again.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Play restarts the current index of this playlist on the service. Previous and next go
     * through the service when it is playing this playlist, otherwise they only move the local
     * selection and redraw the rows. Shuffle toggles, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    // Index 0 is used when there is no playlist.
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.mivorio.dev897117.app1027671.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getAnalyticsEventName();
                    getString(R.string.Audio588544_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio588544");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent previousIntent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(previousIntent);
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
                    Intent nextIntent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(nextIntent);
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
                Playlist.ShuffleMode oldMode = getShuffleMode();
                if (oldMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    String message = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
                } else {
                    String message = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode oldMode = getRepeatMode();
                switch (oldMode) {
                    case OFF:
                        String message = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                        break;
                    case ONE_TRACK:
                        message = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                        break;
                    case ALL_TRACKS:
                        message = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, message);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference to the service object, read through serviceRef; the
            // cast assumes the service returns a ServiceBinder.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateControls();

            if (audioService != null && Audio588544.this.isPlayingThisPlaylist()) {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }

            // If the service already holds a non-empty list for this same playlist, the activity
            // adopts that object so both share current index and order; if it holds nothing or an
            // empty list, it is given the activity's list. A different non-empty playlist is left
            // alone. Pending autoplay then runs.
            if (playlist != null && audioService != null) {
                Playlist currentList = audioService.getPlaylist();

                boolean shouldSynchSaves = true;
                if (currentList != null && currentList.size() != 0) {
                    shouldSynchSaves = playlist.isSamePlaylist(currentList);
                    if (shouldSynchSaves) {
                        playlist = currentList;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // On connect the cache service switches to the shared data file and then merges in and
            // deletes this activity's own cache file.
            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio588544_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // actionHandler is dropped together with the cache link.
            actionHandler = null;
        }
    };

    /**
     * Binds the cache and audio services and registers three local receivers, each only if not
     * already done; onStop undoes all of it. The closing updateControls usually finds no service
     * yet and shows idle until onServiceConnected refreshes the controls.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (!cacheBound) {
            // bindService returns whether binding started, so a failed bind leaves cacheBound
            // false and is retried on the next onStart.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev897117.app1027671.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // LocalBroadcastManager delivers only within this process; the null check keeps a receiver
        // from being registered twice.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev897117.app1027671.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev897117.app1027671.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev897117.app1027671.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev897117.app1027671.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev897117.app1027671.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev897117.app1027671.Audio588544.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev897117.app1027671.Audio588544.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev897117.app1027671.Audio588544.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev897117.app1027671.Audio588544.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev897117.app1027671.Audio588544.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateControls();
    }

    /**
     * On return from stopped, an expandable playlist is refreshed according to the manager's
     * stored status: EXPANDED triggers a new expansion, SAVED a load of a file no older than 24
     * hours.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio588544_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Undoes onStart: stop blinking, unbind the cache, save the playlist unless the manager is
     * already saving or expanding, cancel the cache task, unbind audio, unregister receivers.
     * Clearing seekBar also ends the progressUpdater chain, which checks it before rescheduling.
     */
    @Override
    public void onStop() {
        super.onStop();
        stopBlinking();
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (playlistExpandable) {
            if (! Audio588544_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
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
        stopRefreshAnimation();
    }

    /**
     * Cancels a running lookup so its callback does not act on a destroyed activity.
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

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the scroll position on each pause, so restoreListPosition finds it later.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainedInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys must match those read in onCreate. The scroll offset is read from the live dialog view
     * only while it is showing; otherwise the last stored value is kept in the field but not
     * written.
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

    /**
     * Runs each time a managed dialog is shown. For the info dialog it fills the title, falling
     * back to a no-title string, and shows artist, album, year, stream status and description,
     * each with heading and line, only when non-empty. For the spinner it starts the lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        String title = ((trackInfoTitle == null || trackInfoTitle.length() == 0) ?
                                getString(R.string.track_has_no_title) : trackInfoTitle);
                        titleView.setText(title);
                    }
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View separatorView = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (separatorView != null) {
                            separatorView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (separatorView != null) {
                            separatorView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    separatorView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (separatorView != null) {
                            separatorView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (separatorView != null) {
                            separatorView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    separatorView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (separatorView != null) {
                            separatorView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (separatorView != null) {
                            separatorView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    separatorView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (separatorView != null) {
                            separatorView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (separatorView != null) {
                            separatorView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    separatorView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (separatorView != null) {
                            separatorView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                // Delay adjusting scroll position until the view has been laid out.
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (separatorView != null) {
                            separatorView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case FETCH_INFO_DIALOG:
                // Captured as final for the error runnables below, since trackInfoItem itself may
                // be cleared before they run.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Live Shoutcast-compatible stream
                        if (isNewUrl(item.url)) {
                            trackInfoItem = item;
                            ShoutcastLookupCallback callback = new ShoutcastLookupCallback(item);
                            HtmlFetchTask task = new HtmlFetchTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.url});
                        } else {
                            showShoutcastInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        AudioItemFetchCallback callback = new AudioItemFetchCallback(item);
                        // Bundled assets are read through a file descriptor from the app's assets,
                        // other items from their URL.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                String fileName = item.url;
                                // Assets are opened relative to the playlist folder when one is
                                // set. For example, folder "tracks" and uri "a.mp3" open
                                // "tracks/a.mp3". Without a playlist yet, the uri is used as is.
                                String playlistFolder = playlist != null ? playlist.folder : null;
                                if (playlistFolder != null && !"".equals(playlistFolder)) {
                                    fileName = playlistFolder + "/" + fileName;
                                }
                                // openFd throws IOException for an absent asset and also for an
                                // asset stored compressed, which leads to the error toast below.
                                AssetFileDescriptor descriptor = getAssets().openFd(fileName);
                                task.execute(new AssetFileDescriptor[]{descriptor});
                            } catch (IOException e) {
                                e.printStackTrace();
                                // Pending state is cleared so a later request starts fresh; the
                                // toast names the asset URL.
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            String errorMessage = getString(R.string.error_unable_to_fetch_metadata);
                                            errorMessage += "(" + item.url + ")";
                                            Toast.makeText(Audio588544.this, errorMessage, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            MetadataFetchTask task = new MetadataFetchTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.url});
                        }
                    }
                } else {
                    // With no item there is nothing to fetch, so only an error toast is posted.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                String errorMessage = getString(R.string.error_unable_to_fetch_metadata);
                                Toast.makeText(Audio588544.this, errorMessage, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Fills dialog fields for a live stream. shci is compared by identity with
     * ShoutcastInfo.empty(), so only that shared instance counts as empty. With data, the title is
     * the item title, a blank line and the song title, and the status text lists online state,
     * current and unique listeners, peak, max and bitrate, one per line. Artist, album and year
     * are blanked; the description comes from the item.
     */
    private void setShoutcastTrackInfo(AudioItem item, ShoutcastInfo shci) {
        String shoutcast;
        if (shci != null && shci != ShoutcastInfo.empty()) {
            String newLine = System.getProperty("line.separator");
            if (shci.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newLine + newLine + shci.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            shoutcast = new StringBuilder()
                    .append(getString(shci.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(newLine)
                    .append(getString(R.string.metadata_current_listeners, shci.currentListeners, shci.uniqueListeners))
                    .append(newLine)
                    .append(getString(R.string.metadata_peak_listeners, shci.peakListeners))
                    .append(newLine)
                    .append(getString(R.string.metadata_max_listeners, shci.maxListeners))
                    .append(newLine)
                    .append(getString(R.string.metadata_bitrate, shci.bitrate))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the pending lookup at once, then on the main thread swaps the spinner for the info
     * dialog with the scroll reset to the top. Serves successful, failed and skipped lookups
     * alike.
     */
    private void showShoutcastInfo(final AudioItem item, final ShoutcastInfo shci) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the spinner so onCreateDialog builds a fresh one next
                    // time.
                    removeDialog(FETCH_INFO_DIALOG);
                    setShoutcastTrackInfo(item, shci);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewUrl(item.url);
                }
            });
        }
    }

    /**
     * Passes a stream status fetch to showShoutcastInfo for the item it was created with.
     */
    class ShoutcastLookupCallback implements HtmlFetchTask.LoadCallback {
        private AudioItem item;

        ShoutcastLookupCallback(AudioItem item) {
            this.item = item;
        }

        @Override
        public void onLoaded(final ShoutcastInfo ci) {
            showShoutcastInfo(item, ci);
        }

        @Override
        public void onError(final String url, int code) {
            // A failed lookup stores the stream's URL in lastBadHtml, which isNewUrl compares
            // against.
            lastBadHtml = url;
            // null info makes setShoutcastTrackInfo show only the item's own title and
            // description.
            showShoutcastInfo(item, null);
        }
    }

    /**
     * Receives file or asset metadata for the item it was created with.
     */
    class AudioItemFetchCallback implements TrackInfoListener {
        private AudioItem item;

        AudioItemFetchCallback(AudioItem item) {
            this.item = item;
        }

        @Override
        public void onTrackInfo(final TrackInfo mr) {
            // Pending state is cleared immediately; dialog changes are posted to the main thread.
            trackInfoTask = null;
            trackInfoItem = null;
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(FETCH_INFO_DIALOG);
                        // A null result means no metadata; the URL appears in the error toast and
                        // no info dialog opens.
                        if (mr == null) {
                            String errorMessage = getString(R.string.error_unable_to_fetch_metadata) + "(" +
                                    item.url + ")";
                            Toast.makeText(Audio588544.this, errorMessage, Toast.LENGTH_LONG).show();
                            return;
                        }
                        trackInfoShoutcast = "";
                        trackInfoTitle = mr.title;
                        trackInfoArtist = mr.artist;
                        trackInfoAlbum = mr.album;
                        trackInfoYear = mr.year;
                        // The description comes from the playlist item, not from the metadata.
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(TRACK_INFO_DIALOG);
                    }
                });
            }
        }
    }

    /**
     * Called once per id until removeDialog. The info view inflated here is kept in trackInfoView
     * for onPrepareDialog and onSaveInstanceState. Cancelling the spinner cancels the running task
     * and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                DialogInterface.OnClickListener closeListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int button) {
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        showingTrackInfo = false;
                    }
                };
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder.setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, closeListener)
                        .setOnCancelListener(cancelListener).create();
                break;
            case FETCH_INFO_DIALOG:
                String message = getString(R.string.getting_track_info);
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                DialogInterface.OnCancelListener cancelListener1 = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        // If the task has already finished, trackInfoTask is null and nothing
                        // further is done.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(FETCH_INFO_DIALOG);
                        }
                    }
                };
                progressDialog.setOnCancelListener(cancelListener1);
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Keeps share as an action button when allowed. The refresh entry stays only when
     * needRefreshAction is set, and a spinner requested before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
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
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Checks the submenu entries matching the current shuffle and repeat modes each time the menu
     * opens, so changes made with the on-screen buttons show up there too.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode currentMode = getShuffleMode();
                int checkedItemId;
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    checkedItemId = R.id.shuffle_mode_off;
                } else {
                    checkedItemId = R.id.shuffle_mode_on;
                }
                menuItem = subMenu.findItem(checkedItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode currentMode = getRepeatMode();
                int checkedItemId = R.id.repeat_mode_off;
                switch (currentMode) {
                    case ONE_TRACK:
                        checkedItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                menuItem = subMenu.findItem(checkedItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Share text comes from the service's now-playing text when its player is prepared, with a
     * remote URL appended, otherwise from the playlist's current item; an empty result falls back
     * to a track label. Refresh saves the scroll position before re-expanding. Repeat entries need
     * a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.ShuffleMode playlistMode;
        Playlist.RepeatMode repeatMode;
        switch (item.getItemId()) {
            case R.id.share:
                String title = "";
                // With no service or an unprepared player, the playlist's current item, if any,
                // gives the text.
                if (audioService == null || !audioService.isPrepared()) {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        title = getListeningToText(playlist.getCurrentItem());
                    }
                } else {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            ! trackTitle.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        String url = currentItem.url;
                        if (title.length() > 0) {
                            title = title + " ";
                        }
                        title = title + url;
                    }
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, TrackLabels.getLabel(this, playingIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                playlistMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(playlistMode, null);
                break;
            case R.id.shuffle_mode_off:
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(playlistMode, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getString(R.string.Audio588544_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio588544");
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Class names of the app's activities, read from a string array resource.
     */
    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio588544_activity_title);
    }

    /**
     * Decided by the shared AdGate for this context.
     */
    @Override
    protected final boolean shouldShowAds() {
        return checker.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reloads the banner into the content ad layout after the superclass refresh.
     */
    @Override
    public final void refreshAds() {
        super.refreshAds();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private int lastRotation = -1;

    /**
     * Code 50 is the write-settings screen opened by requestWriteSettingsPermission. The result
     * code is not consulted; the grant is checked again, and with it the stored request moves on
     * to the storage permission step, while without it the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && permissionRequestType != -1) {
                        requestStoragePermission(permissionRequestCode, permissionRequestType);
                    }
                } else {
                    permissionRequestCode = -1;
                    permissionRequestType = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Background pass that makes cache entries match the files on disk and the service's playback
     * state, returning whether any entry changed; onPostExecute then redraws the rows. The audio
     * field must be set before execute, since doInBackground reads the activity's fields through
     * it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio588544 audio;

        @Override
        protected final Object doInBackground(Object[] param) {
            Playlist currentPlaylist = audio.playlist;
            boolean changed = false;
            if (currentPlaylist != null && audio.cacheService != null) {
                // Both settings are read once per pass.
                boolean useCache = CachePrefs.isCacheEnabled();
                boolean useQueue = CachePrefs.isAutoDownloadEnabled();
                if (audio.audioService != null) {
                    // activeItem is the service's current item only when this playlist is the one
                    // playing, otherwise the empty item.
                    boolean playingThisList = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
                    AudioItem activeItem = playingThisList ? audio.audioService.getCurrentItem() : AudioItem.empty();
                    int count = audio.playlist.size();
                    changed = false;
                    // isCancelled is checked on each row, so cancel(true) from onStop ends the
                    // pass early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = audio.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            boolean match = item.isSameAs(activeItem);
                            if (audio.cacheService.hasItem(uri)) {
                                CacheItem ci = audio.cacheService.getCacheItem(uri);
                                // A completed entry whose file is gone, or with caching disabled,
                                // is marked incomplete. A DOWNLOADED but not completed entry
                                // becomes completed when its file exists and caching is on, or
                                // drops back to NONE.
                                if (ci.completed) {
                                    if (!(useCache && audio.isCachedFilePresent(ci.fileName))) {
                                        audio.cacheService.setItemCompleted(uri, false);
                                        changed = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (useCache && audio.isCachedFilePresent(ci.fileName)) {
                                        audio.cacheService.setItemCompleted(uri, true);
                                    } else {
                                        audio.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState oldState = ci.state;
                                // With auto-download on, queued downloadable non-live items are
                                // started; otherwise an entry still marked PLAYING or STREAMING
                                // that is not the active item of this playlist becomes STOPPED.
                                if (useQueue && oldState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        audio.cacheService.download(item.url);
                                    }
                                } else if ((oldState == CacheItem.CacheState.PLAYING ||
                                        oldState == CacheItem.CacheState.STREAMING) && (!playingThisList || !match)) {
                                    audio.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The active item's state mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; in any other player state it is
                            // left as it is.
                            if (playingThisList && match) {
                                CacheItem.CacheState newState;
                                if (audio.audioService.isPlaying()) {
                                    if (audio.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audio.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                audio.cacheService.setItemState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the completion checks run, with the same rules as
                    // above.
                    int count = audio.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = audio.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            if (audio.cacheService.hasItem(uri)) {
                                CacheItem ci = audio.cacheService.getCacheItem(uri);
                                if (ci.completed) {
                                    if (useCache && audio.isCachedFilePresent(ci.fileName)) {
                                        continue;
                                    }
                                    audio.cacheService.setItemCompleted(uri, false);
                                } else {
                                    if (ci.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (useCache && audio.isCachedFilePresent(ci.fileName)) {
                                        audio.cacheService.setItemCompleted(uri, true);
                                    } else {
                                        audio.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (audio.playlist != null) {
                AudioCacheService cs = audio.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a boxed boolean; a cancelled task redraws nothing.
            Boolean changed = (Boolean) result;
            if (!isCancelled()) {
                if (changed) {
                    if (audio.recyclerView != null) {
                        RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
