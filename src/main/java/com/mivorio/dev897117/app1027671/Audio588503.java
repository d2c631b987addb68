/*
 * Shows an audio playlist in a RecyclerView with transport, shuffle, repeat and seek controls, and
 * plays it through a bound AudioService while a bound AudioCacheService tracks downloads. The
 * playlist is either built at once from resource arrays or loaded and expanded by
 * Audio588503_PlaylistManager, whose local broadcasts replace the playlist field and hand it to
 * the service via syncPlaylist. onStart binds both services and registers the receivers; onStop
 * undoes both. Most controls first check isPlaylistActive, which is true only while the service
 * holds this same playlist. Context menu actions set a track as a system sound after a permission
 * chain, share it, or show its fetched track info.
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

public class Audio588503 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackClickListener
{
    private static boolean firstStart = true;
    /**
     * Static, so every instance of this activity shares one gate; shouldShowAds asks it whether
     * ads may appear.
     */
    private static MivorioActivity.AdGate adGate = new MivorioActivity.AdGate();

    /**
     * Background color from the last applyColors call whose value was not -1, painted onto the
     * music_controls bar.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
     * the instance state and reapplied in onCreate. The Stopped paths compare it to the no_track
     * string, so they blank a track name but leave the placeholder in place.
     */
    private String statusText;

    /**
     * Registered in onStart and unregistered in onStop for the RINGTONE_SET and ERROR actions that
     * SetRingtoneService broadcasts after setSystemSound starts it.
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
	{

        @Override
        public void onReceive(Context context, Intent intent)
		{
        }
    }

    /**
     * Applies the audio service's local broadcasts to the controls: state changes, seek position
     * ticks, now-playing text and errors. Registered in onStart, unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
	{
        @Override
        public void onReceive(Context context, Intent intent)
		{
            String action = intent.getAction();
            // Broadcasts about a playlist other than this activity's are ignored, so playback
            // started from another screen does not move these controls.
            if (isPlaylistActive() == false) return;

            if ("com.mivorio.dev897117.app1027671.broadcast.STATE_CHANGED".equals(action))
			{
                String state = intent.getStringExtra("com.mivorio.dev897117.app1027671.extra.STATE");
                intent.getIntExtra("com.mivorio.dev897117.app1027671.extra.PLAYER_TYPE", 0);

                // valueOf throws when the STATE extra is null or is not a PlaybackState name, so
                // the sender must put the enum's name here.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // A new track is loading: show the pause button and reset the seek bar and
                    // time to 0:00 so the previous track's position is not left on screen.
                    case Preparing:
                        if ((audioService != null))
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if ((seekBar != null)) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    // seekBar is nulled in onStop, so it is looked up again before it is reset.
                    case Stopped:
                        if ((seekBar == null))
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if ((seekBar != null)) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // Clears a track name but keeps the no_track placeholder; a null
                        // statusText also skips the clearing.
                        if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)
                            setTrackTitle("");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    // Paused makes the current time flash through titleBlinker until a Preparing,
                    // Stopped or Playing state, or stopTitleBlink in onStop, ends it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if ((titleBlinker != null)) titleBlinker.start();
                        break;
                    default:
                        break;
                }

                // All rows are rebound after any state change, not only the row of the track whose
                // state changed.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev897117.app1027671.broadcast.POSITION_CHANGED".equals(action)) {
                // Ticks are dropped while the seek bar is unbound. The position uses the same
                // units as the seek bar's max, which updatePlaybackUi takes from getDuration.
                if ((seekBar != null)) {
                    int position = intent.getIntExtra("com.mivorio.dev897117.app1027671.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev897117.app1027671.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev897117.app1027671.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track placeholder. A real text is blanked instead
                // when the service is stopped and the title is not already the placeholder,
                // matching the Stopped case above, so a stopped service shows no old track name.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) &&
                        (statusText.equals(getString(R.string.no_track)) == false)) {
                    text = "";
                }
                setTrackTitle(text);
            } else if (!"com.mivorio.dev897117.app1027671.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev897117.app1027671.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED is registered in onStart but has no branch that acts on it; only
                // ERROR gets here, and its message, when present, replaces the title.
                String error = intent.getStringExtra("com.mivorio.dev897117.app1027671.extra.ERROR_MESSAGE");
                if ((error != null)) setTrackTitle(error);
            }
        }
    }

    /**
     * True when the track arrays call for the playlist manager to build the list. The list is then
     * loaded or expanded asynchronously, saved in onStop and reloaded in onRestart. Saved across
     * recreation.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the service and the playlist exist; onServiceConnected or
     * refreshList, whichever sees both first, acts on it and clears it.
     */
    private boolean autoPlayPending;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Set when startRefreshAnimation runs before the refresh menu item exists; onCreateOptionsMenu
     * then starts the animation. Saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; onCreate sets it whenever the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    private boolean retainedInstance;
    /**
     * True while the track info dialog is up; its OK button and cancel clear it. It is saved
     * across recreation, and while it is set onCreate loads the playlist with max age 0.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the track info description, read from the scroll view in
     * onSaveInstanceState and reapplied in onPrepareDialog; showTrackInfo resets it to 0 for each
     * new dialog.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * The track info fields are written by showTrackInfo on the main thread and read by
     * onPrepareDialog; a null or empty field hides its heading, divider and text together.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose info is being fetched. It is saved as a Parcelable, and onPrepareDialog starts a
     * fetch for it whenever the progress dialog is prepared.
     */
    AudioItem pendingItem;
    /**
     * The running fetch; cancelled by the progress dialog's cancel and by onDestroy, and cleared
     * by showTrackInfo.
     */
    TrackInfoTask infoTask;
    /**
     * When a live stream's url equals this value, hasNewHtml reports false and the fetch is
     * skipped in favour of empty stream info. Volatile so a write from another thread is seen by
     * the main thread; saved across recreation.
     */
    volatile String lastBadHtml;

    /**
     * Passed to TrackLabels.getLabel to build the fallback share text when no track description is
     * available.
     */
    int currentIndex = -1;

    /**
     * The list this screen shows. It can be swapped for the service's own instance on connect,
     * when both are the same playlist, or for the playlist manager's result, so code should not
     * hold on to an earlier reference to it.
     */
    private Playlist playlist;
    private AdHelper currentTask;
    private AudioService audioService;
    /**
     * serviceBound is set by the connection callback, while bindRequested is set as soon as
     * bindService is called, so onStart does not bind twice while the connection is still pending.
     * onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Request type (1 to 3, see the constants below) and track waiting for a permission; -1 means
     * nothing is pending. They survive the trip to the system settings screen and the permission
     * prompt, and the handlers reset them once the request is carried out or refused.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;

    /**
     * Defaults until applyThemeColors runs: accentColor paints the main controls and active mode
     * indicators, tintColor the inactive indicators.
     */
    private int accentColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;
    /**
     * Switches for the context menu entries and the share options item; onCreateItemContextMenu,
     * onContextItemSelected and onCreateOptionsMenu check them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareContextEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Phase of the current time flash, flipped on each titleBlinker tick.
     */
    private boolean titleBlinkOn = false;

    /**
     * Created with the activity on the main thread, so work posted here, such as the dialog
     * changes after a fetch, runs on the UI thread.
     */
    private final Handler handler = new Handler();

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * cacheBound holds bindService's return value until the connection callbacks update it;
     * cacheService stays null until the service connects.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Background cache reconciliation task; onStop cancels and drops it.
     */
    private CacheSyncTask cacheTask;

    /**
     * Screen rotation captured in onCreate; stays -1 if no display was found.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none; played once the
     * service and the playlist are both ready, then reset to -1.
     */
    private int pendingAutoPlayTrack = -1;

    /**
     * Values 1 to 3 serve at once as the context menu request types, the runtime permission
     * request codes and the keys that checkStoragePermission maps to RingtoneManager types, so
     * they must stay distinct from each other.
     */
    private static final int SET_RINGTONE_PERMISSION_REQUEST = 1;
    private static final int SET_NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int SET_ALARM_PERMISSION_REQUEST = 3;
    /**
     * Dialog ids for showDialog. They live in a different id space from the permission request
     * codes, so sharing the value 2 with SET_NOTIFICATION_PERMISSION_REQUEST causes no clash.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Keys for the instance state bundle written in onSaveInstanceState and read in onCreate;
     * renaming one loses that value on the next restore of an older saved state.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String STATE_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    /**
     * Keys in the getPrefs file under which the shuffle and repeat mode enum names are stored.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String CACHE_FILE_NAME = "audio_cache.dat";

    /**
     * On connect, takes the service instance from the binder, refreshes the controls, reconciles
     * this screen's playlist with the one the service holds, and then plays any pending auto-play
     * track.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            // If the service is paused on this playlist, restart the flashing time display that
            // onStop stopped.
            if ((audioService != null) && (isPlaylistActive()) &&
                    (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if ((titleBlinker != null)) titleBlinker.start();
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist is adopted only when it is the same playlist, so
                // both sides share one instance and one current index; a different playlist in the
                // service is left alone. An empty or missing one is replaced by this screen's
                // list.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // An explicit track from the intent takes precedence over the generic
                // start-at-track-0 request; both flags are cleared once used.
                if ((pendingAutoPlayTrack >= 0)) {
                    playTrack(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    autoPlayPending = false;
                } else if ((autoPlayPending)) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateModeIndicators();
        }

        // Only the flag changes here; audioService keeps its reference until onDestroy clears it.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Points the cache service at CACHE_FILE_NAME as soon as it connects, then calls
     * mergeAndDelete with this activity's own cache file name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.switchFile(CACHE_FILE_NAME);
            cacheService.mergeAndDelete("Audio588503_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // currentTask is dropped together with the cache binding.
            cacheBound = false;
            currentTask = null;
        }
    };

    /**
     * Toggles the visibility of the current time view on each tick, not of the title;
     * stopTitleBlink makes the view visible again.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if ((currentTimeView != null)) {
                currentTimeView.setVisibility(
                        (titleBlinkOn) ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Polls the service position once per second and reposts itself only while the service is
     * playing, so the loop ends by itself after pause or stop; it also ends when the seek bar is
     * unbound.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if ((audioService == null))
                return;

            if ((seekBar != null)) {
                int current = audioService.getCurrentPosition();
                // -1 means the service has no position; the time text then falls back to 0:00.
                if (current != -1) {
                    seekBar.setProgress(current);
                    setCurrentTimeText(TimeFormatter.format(current));
                } else {
                    seekBar.setProgress(current);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    @Override
    protected void onUserLeaveHint()
	{
    }

    /**
     * Passing -1 derives the accent from the foreground color of the theme named by the
     * toolbar_theme attribute, keeping the previous accent if that attribute is unset; any other
     * value is used as given. tintColor is a secondary color derived from the accent and is used
     * for the shuffle and repeat indicators.
     */
    private void applyThemeColors(int chosenAccentColor)
    {
        if (chosenAccentColor == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                accentColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            accentColor = chosenAccentColor;
        }

        tintColor = accentColor;

        // When the theme has no toolbar_theme attribute, tintColor stays equal to accentColor.
        int color = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (color != 0) {
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, color), accentColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * -1 for either color means no explicit value: the background stays as it is and the
     * foreground is taken from the theme.
     */
    @Override
    protected final void applyColors(int bgColor, int fgColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(
                    R.id.music_controls);
            if (linearLayout != null) linearLayout.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(fgColor);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and, for ringtones, that the device has phone service; the first
     * failure shows a toast and stops. Otherwise the item, playlist folder and RingtoneManager
     * type go to SetRingtoneService. getSoundTypeName throws for any type outside the three
     * RingtoneManager types.
     */
    private void setSystemSound(int trackIndex, int type) {
        AudioItem audioItem = null;
        if (isExternalStorageMounted() == false) {
            Toast
                    .makeText(
                            this,
                            getString(
                                    R.string.unable_to_set_no_external_storage,
                                    getSoundTypeName(type)),
                            Toast.LENGTH_LONG)
                    .show();
            return;
        }

        if ((playlist != null)) {
            if (playlist.isValidIndex(trackIndex)) {
                audioItem = playlist.getItem(trackIndex);
            }
            if ((audioItem != null)) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(
                            this,
                            getString(
                                    R.string.unable_to_set_live_stream,
                                    getSoundTypeName(type)),
                            Toast.LENGTH_LONG)
                            .show();
                    return;
                }

                // Only ringtones need phone service; notification and alarm sounds pass this check
                // on any device.
                if ((hasPhoneService() == false) && (type == RingtoneManager.TYPE_RINGTONE)) {
                    Toast
                            .makeText(
                                    this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG)
                            .show();
                    return;
                }

                // The work runs in SetRingtoneService, which reports back through the broadcasts
                // SetRingtoneReceiver is registered for.
                Intent intent = new Intent(
                        this,
                        SetRingtoneService.class);
                intent.putExtra(
                        "com.mivorio.dev897117.app1027671.SetRingtoneService.AUDIO_ITEM",
                        audioItem);
                intent.putExtra("com.mivorio.dev897117.app1027671.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra(
                        "com.mivorio.dev897117.app1027671.SetRingtoneService.RINGTONE_TYPE",
                        type);
                startService(intent);
            } else {
                Toast
                        .makeText(
                                this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast
                    .makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Used where WRITE_SETTINGS must be granted on the system settings screen. The request is
     * remembered in pendingType and pendingIndex and the user is asked first; OK opens that screen
     * with request code 50, and onActivityResult then continues with checkStoragePermission.
     * Cancel, or dismissing the dialog, clears the pending request.
     */
    private void checkSettingsPermission(final int type, final int trackIndex) {
        pendingType = type;
        pendingIndex = trackIndex;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri opens the settings page for this app rather than
                                // the general list.
                                intent.setData(Uri.parse("package:com.mivorio.dev897117.app1027671"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
    }

    /**
     * Second step of the chain. If storage write is already granted, the action runs at once by
     * mapping the request type to a RingtoneManager type; otherwise the permission is requested,
     * with a rationale dialog first when Android suggests one. The request type doubles as the
     * permission request code so onRequestPermissionsResult can tell ringtone, notification and
     * alarm apart.
     */
    private void checkStoragePermission(final int type, final int trackIndex) {
        pendingType = type;
        pendingIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(
                this, "android.permission.WRITE_EXTERNAL_STORAGE") !=
                PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingType holds the same value as the type argument
                                        // here, since it was set at the top of the method.
                                        ActivityCompat.requestPermissions(
                                                Audio588503.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            // A type outside 1 to 3 does nothing.
            switch (type) {
                case SET_RINGTONE_PERMISSION_REQUEST:
                    setSystemSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_NOTIFICATION_PERMISSION_REQUEST:
                    setSystemSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_ALARM_PERMISSION_REQUEST:
                    setSystemSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Cleared only on the direct path; the asking paths keep them for the result callback.
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Maps the request code back to a sound type and sets it for the stored pendingIndex only when
     * the first result is a grant. An empty result array, as after an interrupted request, counts
     * as a denial. The pending request is cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE_PERMISSION_REQUEST: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case SET_NOTIFICATION_PERMISSION_REQUEST: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case SET_ALARM_PERMISSION_REQUEST: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Request code 50 is the return from the write-settings screen opened by
     * checkSettingsPermission.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                // The result code is ignored; canWriteSettings is asked again because only the
                // setting itself shows whether the user allowed it.
                if (canWriteSettings()) {
                    if ((pendingType != -1) &&
                            (pendingIndex != -1)) {
                        checkStoragePermission(pendingType, pendingIndex);
                    }
                } else {
                    pendingType = -1;
                    pendingIndex = -1;
                }
                // no break
            default:
                // Reached for request code 50 as well, so the base class sees every result.
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Order matters here: the controls stub is inflated before the buttons are looked up, the
     * RecyclerView and its layout manager exist before any refreshList call, and saved state is
     * restored before the playlist branch reads showingTrackInfo and the restored flags.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio588503_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if ((stub != null)) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated layout's own root id in place instead of replacing it with
            // the stub's id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if ((inflated == null)) {
                stub.setVisibility(View.GONE);
            }
        }

        if ((playButton == null))
            playButton = (ImageButton) findViewById(R.id.play);
        if ((playButton != null))
            playButton.setOnClickListener(this);
        if ((pauseButton == null))
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if ((pauseButton != null))
            pauseButton.setOnClickListener(this);
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if ((imageButton != null))
            imageButton.setOnClickListener(this);
        imageButton = (ImageButton)findViewById(R.id.next);
        if ((imageButton != null))
            imageButton.setOnClickListener(this);
        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if ((imageButton != null))
            imageButton.setOnClickListener(this);
        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if ((imageButton != null))
            imageButton.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when a track info dialog was showing or a fetch was in progress at save time;
        // either one makes the playlist load below use max age 0 instead of 86400000 ms.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState
                    .getBoolean(STATE_SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState
                    .getString(STATE_LAST_BAD_HTML);
            pendingItem = (AudioItem) savedInstanceState
                    .getParcelable(STATE_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState
                    .getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState
                    .getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState
                    .getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState
                    .getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState
                    .getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState
                    .getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState
                    .getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // Reapplies the last title; if the title view cannot be found yet, only statusText
            // keeps the text.
            if (statusText != null)
                setTrackTitle(statusText);

            progressWhenReady = savedInstanceState
                    .getBoolean(STATE_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState
                    .getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState
                    .getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if ((intent != null)) {
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If the manager is not already loading: an expandable playlist is loaded from its saved
        // file, and a PLAYLIST_NOT_LOADED broadcast falls back to expanding it; otherwise the list
        // is built right away from the resource arrays and shown. If it is loading, the result
        // comes by broadcast, and the flags are recomputed only on a fresh start because a restore
        // already brought them back.
        if (Audio588503_PlaylistManager.isLoading(this) == false) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio588503_track_types,
                    R.array.Audio588503_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // The directly built playlist carries the stored shuffle and repeat modes and this
                // class's name as its owner.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio588503/playlist_90";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audio588503_track_files,
                        R.array.Audio588503_track_titles,
                        R.array.Audio588503_track_descriptions,
                        R.array.Audio588503_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();

                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio588503_track_types,
                        R.array.Audio588503_track_files);
            }

            // Shows refresh progress while an expansion runs; before the menu exists this only
            // sets progressWhenReady.
            if (Audio588503_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if ((display != null)) displayRotation = display.getRotation();

        // -1 asks applyThemeColors to take the accent from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Builds the two managed dialogs. The track info dialog's view is kept in trackInfoView so
     * onPrepareDialog can fill it and onSaveInstanceState can read its scroll; its OK and cancel
     * both clear showingTrackInfo. Cancelling the progress dialog with a fetch running cancels the
     * fetch, drops pendingItem and removes the dialog so it is built afresh next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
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

    /**
     * The share item is pinned to the action bar when enabled and removed otherwise. The refresh
     * item is kept only when needRefreshAction is set, and an animation requested earlier through
     * progressWhenReady starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if ((item != null)) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if ((item != null)) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) startRefreshAnimation();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Checks the submenu item that matches the current shuffle and repeat modes each time the menu
     * opens. Any shuffle mode other than SEQUENTIAL checks the on item, and a repeat mode other
     * than ONE_TRACK or ALL_TRACKS checks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if ((menuItem != null)) {
            SubMenu subMenu = menuItem.getSubMenu();
            if ((subMenu != null)) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int menuId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                MenuItem checkedItem = subMenu.findItem(menuId);
                if ((checkedItem != null)) {
                    checkedItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if ((menuItem != null)) {
            SubMenu subMenu = menuItem.getSubMenu();
            if ((subMenu != null)) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem checkedItem = subMenu.findItem(menuId);
                if ((checkedItem != null)) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items that set result to true are handled here; anything else goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
	{
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(
                        this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG)
                        .show();
                result = true;
                break;

            // Saves the scroll position first so refreshList can restore it after the expansion,
            // then starts the expansion, which also starts the refresh animation.
            case R.id.refresh:
                saveListPosition();

                expandPlaylist();

                getEventPrefix();
                getString(R.string.Audio588503_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio588503");
                result = true;
                break;

            case R.id.repeat_mode_all:
                if ((playlist != null)) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_off:
                if ((playlist != null)) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if ((playlist != null)) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            // The share text is chosen in order: while the service is prepared, its now-playing
            // text (unless empty or the placeholder) plus the url of a remote item; otherwise the
            // description of the playlist's current item; otherwise a fallback from TrackLabels.
            // For now-playing "Song" on a remote item, the text is the listening_to string for
            // "Song", a space, then the item's url.
            case R.id.share:
                String textToShare = "";
                if ((audioService != null) &&
                        (audioService.isPrepared())) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null &&
                            nowPlaying.length() > 0 &&
                            nowPlaying.equals(getString(R.string.no_track)) == false) {
                        textToShare = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && (audioItem.isRemote())) {
                        if (textToShare.length() > 0)
                            textToShare += " ";

                        textToShare += audioItem.url;
                    }
                } else if ((playlist != null) &&
                        (playlist.getCurrentIndex() != -1)) {
                    textToShare = describeTrack(playlist.getCurrentItem());
                }

                if (textToShare.length() == 0)
                    textToShare = getString(R.string.listening_to,
                            TrackLabels.getLabel(this, currentIndex));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);

                startActivity(shareIntent);

                result = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Stop goes to the service as a started-service intent, not as a bound call; with no
            // connected service nothing is sent, but the item still counts as handled.
            case R.id.stop:
                if ((audioService != null)) {
                    Intent intent = new Intent(
                            audioService.getStopAction(), null,
                            Audio588503.this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;

            default:
                result = false;
        }

        if (result == true)
            return result;
        else
            return super.onOptionsItemSelected(item);
    }

    /**
     * Binds the cache service and, once, the audio service, reads the player type, registers the
     * three local receivers and refreshes the controls. Until onServiceConnected runs and calls
     * updatePlaybackUi again, the controls stay in their disabled look.
     */
    @Override
    public void onStart()
	{
        super.onStart();
        if (!cacheBound) {
            // BIND_AUTO_CREATE creates the service if it is not running; cacheBound records
            // whether the bind request was accepted.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Reread on every start, so a changed player type preference applies when the screen
        // returns.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && bindRequested == false) {
            bindRequested = true;
            Intent intent = new Intent(
                    "com.mivorio.dev897117.app1027671.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra(
                    "com.mivorio.dev897117.app1027671.extra.PLAYER_TYPE",
                    0);
            bindService(intent, playbackConnection, BIND_AUTO_CREATE);
        }

        // Receivers are created only when null, and onStop unregisters and nulls them, so each
        // start registers exactly one of each.
        if ((audioReceiver == null)) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev897117.app1027671.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev897117.app1027671.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev897117.app1027671.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev897117.app1027671.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev897117.app1027671.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if ((audioReceiver != null)) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if ((ringtoneReceiver == null)) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev897117.app1027671.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev897117.app1027671.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if ((ringtoneReceiver != null)) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if ((playlistReceiver == null)) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev897117.app1027671.Audio588503.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev897117.app1027671.Audio588503.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev897117.app1027671.Audio588503.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev897117.app1027671.Audio588503.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev897117.app1027671.Audio588503.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if ((playlistReceiver != null)) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Hands a newly loaded playlist to the service without losing the track it is on. When the
     * service holds a different object, the new list must be the same playlist or nothing happens;
     * the playing index comes from the old list, or, if that index no longer names the service's
     * current item, is searched in the new list by item and then by url. The service's playback
     * state is copied in either case.
     */
    private void syncPlaylist(Playlist newPlaylist)
	{
        if ((audioService == null) || (newPlaylist == null))
            return;

        Playlist oldPlaylist = audioService.getPlaylist();
        if (oldPlaylist != null) {
            if (oldPlaylist != playlist) {
                if (oldPlaylist.isSamePlaylist(newPlaylist) == false)
                    return;

                int playingIndex = oldPlaylist.getCurrentIndex();
                // Example: the old list says index 3 but the service is playing an item that sits
                // at index 5 in the new list; indexOf returns 5 and that becomes the new current
                // index. If neither search finds the item, the index is -1 and the new list keeps
                // its own current index.
                if (playingIndex == -1 || AudioItem.areSame(
                        oldPlaylist.getItem(playingIndex), audioService.getCurrentItem()) == false) {
                    AudioItem playingItem = audioService.getCurrentItem();
                    if ((playingItem != null)) {
                        playingIndex = newPlaylist.indexOf(playingItem);
                        if (playingIndex == -1) {
                            playingIndex = newPlaylist.indexOfUri(playingItem.url);
                        }
                    } else {
                        playingIndex = -1;
                    }
                }

                if (newPlaylist.isValidIndex(playingIndex)) {
                    newPlaylist.setCurrentIndex(playingIndex);
                }
            }

            newPlaylist.playerState = audioService.getState();
        }

        audioService.setPlaylist(newPlaylist);
        audioService.startPosition = 0;
    }

    /**
     * Looks up the seek bar afresh each time because onStop clears it. While the service holds
     * this playlist the bar is enabled, and once the player is prepared the max, position, both
     * times and the title come from the service, with the once-a-second updater posted if it is
     * playing. Otherwise every control is reset to its stopped look with the no_track title.
     */
    private void updatePlaybackUi()
	{
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if ((seekBar == null))
            return;

        if ((audioService != null) && (isPlaylistActive())) {
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // The title is taken from the service only when none is shown yet or it is the
                // placeholder, so an error message or other title set by a broadcast stays.
                if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int current = audioService.getCurrentPosition();
                String currentTimeString;
                if (current != -1) {
                    seekBar.setProgress(current);
                    currentTimeString = TimeFormatter.format(current);
                } else {
                    seekBar.setProgress(0);
                    currentTimeString = "0:00";
                }
                setCurrentTimeText(currentTimeString);

                current = audioService.getDuration();
                String totalTimeString = "0:00";
                if (current != -1) {
                    totalTimeString = TimeFormatter.format(current);
                }
                setTotalTimeText(totalTimeString);

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // A new listener replaces the previous one on every call.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user seek; setProgress calls from the updater and receiver
                    // also fire this callback, with fromUser false.
                    if (fromUser) {
                        if ((audioService == null))
                            return;

                        if (isPlaylistActive()) {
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
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
        }
    }

    /**
     * Reconciles the cache service's records with the files on disk and with what the audio
     * service is playing, walking the playlist in the background and stopping early when
     * cancelled. The activity field must be set before execute, since every step reads it. The
     * result tells onPostExecute whether any record changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        Audio588503 activity;

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean changed = false;
            // Nothing is checked without both a playlist and a connected cache service.
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                boolean useCache = CachePrefs.isCacheEnabled();
                boolean downloadQueue = CachePrefs.isAutoDownloadEnabled();

                if ((activity.audioService != null)) {
                    boolean currentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    AudioItem nowPlaying = (currentPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int c = activity.playlist.size();
                    for (int i = 0; (i < c) && (!isCancelled()); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if ((audioItem == null))
                            continue;

                        String uri = audioItem.url;
                        boolean isCurrentItem = audioItem.isSameAs(nowPlaying);

                        AudioCacheService service = activity.cacheService;
                        if (service.hasItem(uri)) {
                            CacheItem cacheItem = service.getCacheItem(uri);
                            String filePath = cacheItem.fileName;

                            // A completed record whose file is gone, or any completed record while
                            // caching is off, is marked incomplete. A record in DOWNLOADED that is
                            // not yet completed becomes completed if its file exists and falls
                            // back to NONE if not.
                            if (cacheItem.completed) {
                                boolean fileOk = useCache && activity.cacheFileExists(filePath);
                                if (!fileOk) {
                                    service.setItemCompleted(uri, false);
                                    changed = true;
                                }
                            } else {
                                if ((cacheItem.state == CacheItem.CacheState.DOWNLOADED)) {
                                    boolean downloaded = useCache && activity.cacheFileExists(filePath);
                                    if (downloaded)
                                        service.setItemCompleted(uri, true);
                                    else
                                        service.setItemState(uri, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                            }

                            CacheItem.CacheState itemState = cacheItem.state;
                            // Queued records start downloading when auto-download is on, but only
                            // for remote items that are not live streams. A record still marked
                            // PLAYING or STREAMING for a track that is not the service's current
                            // one is set to STOPPED.
                            if ((downloadQueue) && (itemState == CacheItem.CacheState.QUEUED)) {
                                if ((audioItem.isRemote()) && (audioItem.type.isLiveStream() == false))
                                    service.download(audioItem.url);
                            } else if ((itemState == CacheItem.CacheState.PLAYING) ||
                                    (itemState == CacheItem.CacheState.STREAMING)) {
                                if (currentPlaylist == false || isCurrentItem == false) {
                                    service.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The current track's record follows the player: STREAMING or PLAYING
                        // while it plays, PAUSED while paused; in any other state the record is
                        // left alone and does not count as a change.
                        if ((currentPlaylist) && (isCurrentItem)) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming())
                                    service.setItemState(uri, CacheItem.CacheState.STREAMING);
                                else
                                    service.setItemState(uri, CacheItem.CacheState.PLAYING);
                            } else if (activity.audioService.isPaused()) {
                                service.setItemState(uri, CacheItem.CacheState.PAUSED);
                            } else
                                continue;
                            changed = true;
                        }
                    }
                } else {
                    // Without the audio service only the file checks run; records that need no
                    // change are skipped with continue so they do not set changed.
                    int c = activity.playlist.size();
                    for (int i = 0; (i < c) && (!isCancelled()); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if ((audioItem == null))
                            continue;

                        String uri = audioItem.url;

                        AudioCacheService service = activity.cacheService;
                        if (service.hasItem(uri)) {
                            CacheItem cacheItem = service.getCacheItem(uri);
                            CacheItem.CacheState itemState = cacheItem.state;
                            String filePath = cacheItem.fileName;

                            if (cacheItem.completed) {
                                boolean fileOk = useCache && activity.cacheFileExists(filePath);
                                if (!fileOk)
                                    service.setItemCompleted(uri, false);
                                else
                                    continue;
                            } else {
                                if (itemState != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                boolean downloaded = useCache && activity.cacheFileExists(filePath);
                                if (downloaded)
                                    service.setItemCompleted(uri, true);
                                else
                                    service.setItemState(uri, CacheItem.CacheState.NONE);
                            }

                            changed = true;
                        }
                    }
                }
            } else if ((activity.playlist != null)) {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A cancelled task leaves the list alone; otherwise rows are rebound only when a
            // record changed.
            if (isCancelled())
                return;

            if ((result == true) && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Before Android M, WRITE_SETTINGS is granted at install, so only M and later ask
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Stops the flashing and leaves the time visible, since stopping mid-cycle could leave it
     * hidden. Does nothing until the time view has been looked up.
     */
    private void stopTitleBlink() {
        if ((titleBlinker != null)) {
            if ((currentTimeView != null)) {
                titleBlinker.stop();

                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Redraws both indicators from the stored modes; called once the service connects and after
     * each playlist load.
     */
    private void updateModeIndicators() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * SEQUENTIAL draws the shuffle icon in the inactive tintColor, SHUFFLE keeps the current icon
     * and tints it accentColor, and any other value returns early with the inactive look.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if ((imageButton != null)) {
            int tint;

            switch (shuffleMode) {
                case SEQUENTIAL:
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    imageButton.setImageDrawable(drawable);
                    tint = tintColor;
                    break;
                case SHUFFLE:
                    tint = accentColor;
                    break;
                default:
                    drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    imageButton.setImageDrawable(drawable);
                    imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to this screen's playlist, shuffling it when turned on, then to the
     * service's playlist. When the service holds the same instance it was just shuffled,
     * hasSameOrder is true and it is not shuffled again; a separate instance with a different
     * order is shuffled on its own. The mode is then stored in getPrefs, which getShuffleMode
     * reads first.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if ((playlist != null)) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist currentPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffle = (playlist == null) || (currentPlaylist.hasSameOrder(playlist) == false);
                if (shuffle) {
                    currentPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);
        SharedPreferences sharedPreferences = getPrefs();
        if ((sharedPreferences != null)) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if ((editor != null)) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                // commit writes synchronously, so a getShuffleMode call right after sees the new
                // value.
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * OFF shows the repeat icon in tintColor, ONE_TRACK the repeat-one icon in accentColor,
     * ALL_TRACKS the repeat icon in accentColor; the tint applied after the switch replaces any
     * filter set inside a case.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if ((imageView != null)) {
            int tint;

            Drawable d;
            switch (repeatMode) {
                case OFF:
                    d = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    imageView.setImageDrawable(d);
                    tint = tintColor;
                    break;
                case ONE_TRACK:
                    d = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    imageView.setImageDrawable(d);
                    tint = accentColor;
                    break;
                case ALL_TRACKS:
                    d = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    imageView.setImageDrawable(d);
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    tint = accentColor;
                    break;
                default:
                    d = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    imageView.setImageDrawable(d);
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service and this playlist, redraws the icon, stores the name for
     * getRepeatMode, and shows the toast text if one is given; null or empty text shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if ((audioService != null)) {
            audioService.setRepeatMode(repeatMode);
        }

        if ((playlist != null))
            playlist.repeatMode = repeatMode;

        updateRepeatIcon(repeatMode);

        SharedPreferences sharedPreferences = getPrefs();
        if ((sharedPreferences != null)) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if ((editor != null)) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if ((toastText != null) &&
                (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Shows exactly one of the two buttons: pause while playing, play otherwise. Playing counts
     * only while the service holds this playlist, so playback of another list shows the play
     * button here.
     */
    private void updatePlayPauseButtons(boolean show) {
        show = (show == true) && (isPlaylistActive());

        if ((playButton == null))
            playButton = (ImageButton) findViewById(R.id.play);

        if ((playButton != null)) {
            if ((show))
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if ((pauseButton == null))
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if ((pauseButton != null)) {
            if ((show))
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * The cache service turns the stored file name into a full path; with no service or an empty
     * name the answer is false without touching the disk.
     */
    private boolean cacheFileExists(String path) {
        return (cacheService != null) && (path != null) && (path.length() > 0) &&
                new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * Only the three RingtoneManager types have a name; anything else throws, so callers must pass
     * one of them.
     */
    private String getSoundTypeName(int type) {
        int typeNameId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeNameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeNameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException(
                        "Invalid type: " + String.valueOf(type));
        }

        return getString(typeNameId);
    }

    /**
     * With a TelephonyManager available, the device counts as having phone service unless its
     * phone type is PHONE_TYPE_NONE; when no manager is returned the method answers true.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        boolean mayHavePhoneService = (telephonyManager == null);
        if ((mayHavePhoneService == false)) {
            int phoneType = telephonyManager.getPhoneType();
            mayHavePhoneService = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }

        return mayHavePhoneService;
    }

    /**
     * True for a non-null value that differs from lastBadHtml; onPrepareDialog uses it to decide
     * whether a live stream's info is fetched.
     */
    private boolean hasNewHtml(String html) {
        boolean newHtml = (html != null) &&
                (html.equals(lastBadHtml) == false);
        return newHtml;
    }

    /**
     * The check most controls depend on: true only when the service is connected, this screen has
     * a playlist, and isSamePlaylist says the service's playlist is the same one.
     */
    private boolean isPlaylistActive() {
        boolean matches = (audioService != null) &&
                (playlist != null) &&
                (playlist.isSamePlaylist(audioService.getPlaylist()));
        return matches;
    }

    private static String getEventPrefix() {
        return "Audio".toLowerCase() + "_event";
    }

    private static boolean isExternalStorageMounted() {
        boolean result = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        return result;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position, player state and current track each time the screen leaves
        // the foreground.
        saveListPosition();
        retainedInstance = false;
    }

    @Override
    public void onResume()
	{
        super.onResume();
    }

    /**
     * Runs when the stopped activity comes back. For a manager-built playlist it refreshes ads and
     * acts on the manager's status: EXPANDED starts a new expansion, SAVED reloads the file with
     * max age 86400000 ms, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio588503_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is going through a configuration change; the next onPause resets
        // it.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        String title = getString(R.string.Audio588503_activity_title);
        return title;
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final boolean shouldShowAds() {
        // Ads are allowed only when the shared gate allows them for the "none" key.
        boolean gateEnabled = adGate.isAllowed(this, "none");
        return gateEnabled;
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * For the info dialog, fills each section from the trackInfo fields, hiding heading, divider
     * and text together when a field is empty. For the progress dialog, starts the fetch for
     * pendingItem: live streams through HtmlFetchTask unless their url equals lastBadHtml, assets
     * through AssetInfoTask on the opened file, and other items through MetadataFetchTask on their
     * url.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
	{
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG) {
            if ((showingTrackInfo) &&
                    (trackInfoView != null)) {
                TextView contentView = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                if ((contentView != null)) {
                    // An empty or missing title shows the track_has_no_title string instead.
                    contentView.setText((trackInfoTitle != null &&
                                    (trackInfoTitle.length() > 0)) ?
                                    trackInfoTitle :
                                    getString(R.string.track_has_no_title)
                    );
                }

                View heading = trackInfoView
                        .findViewById(R.id.artist_heading);
                View line = trackInfoView
                        .findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView
                        .findViewById(R.id.artist_text);
                if (trackInfoArtist != null &&
                        (trackInfoArtist.length() > 0)) {
                    if ((heading != null))
                        heading.setVisibility(View.VISIBLE);
                    if ((line != null))
                        line.setVisibility(View.VISIBLE);
                    if ((textView != null)) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if ((heading != null))
                        heading.setVisibility(View.GONE);
                    if ((line != null))
                        line.setVisibility(View.GONE);
                    if ((textView != null))
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView
                        .findViewById(R.id.album_heading);
                line = trackInfoView
                        .findViewById(R.id.album_line);
                textView = (TextView) trackInfoView
                        .findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) &&
                        (trackInfoAlbum.length() > 0)) {
                    if ((heading != null))
                        heading.setVisibility(View.VISIBLE);
                    if ((line != null))
                        line.setVisibility(View.VISIBLE);
                    if ((textView != null)) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if ((heading != null))
                        heading.setVisibility(View.GONE);
                    if ((line != null))
                        line.setVisibility(View.GONE);
                    if ((textView != null))
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView
                        .findViewById(R.id.year_heading);
                line = trackInfoView
                        .findViewById(R.id.year_line);
                textView = (TextView) trackInfoView
                        .findViewById(R.id.year_text);
                if ((trackInfoYear != null) &&
                        (trackInfoYear.length() > 0)) {
                    if ((heading != null))
                        heading.setVisibility(View.VISIBLE);
                    if ((line != null))
                        line.setVisibility(View.VISIBLE);
                    if ((textView != null)) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if ((heading != null))
                        heading.setVisibility(View.GONE);
                    if ((line != null))
                        line.setVisibility(View.GONE);
                    if ((textView != null))
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView
                        .findViewById(R.id.shoutcast_heading);
                line = trackInfoView
                        .findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) &&
                        (trackInfoShoutcast.length() > 0)) {
                    if ((heading != null))
                        heading.setVisibility(View.VISIBLE);
                    if ((line != null))
                        line.setVisibility(View.VISIBLE);
                    if ((textView != null)) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if ((heading != null))
                        heading.setVisibility(View.GONE);
                    if ((line != null))
                        line.setVisibility(View.GONE);
                    if ((textView != null))
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView
                        .findViewById(R.id.description_heading);
                line = trackInfoView
                        .findViewById(R.id.description_line);
                textView = (TextView) trackInfoView
                        .findViewById(R.id.description_text);
                if ((trackInfoDescription != null) &&
                        (trackInfoDescription.length() > 0)) {
                    if ((heading != null))
                        heading.setVisibility(View.VISIBLE);
                    if ((line != null))
                        line.setVisibility(View.VISIBLE);
                    if ((textView != null)) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if ((scrollView != null)) {
                            // Posted so the saved scroll is applied after the new description text
                            // has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if ((heading != null))
                        heading.setVisibility(View.GONE);
                    if ((line != null))
                        line.setVisibility(View.GONE);
                    if ((textView != null))
                        textView.setVisibility(View.GONE);
                }
            }
        } else if (id == GETTING_TRACK_INFO_DIALOG) {
            AudioItem item = pendingItem;
            if ((item != null)) {
                if (item.type.isLiveStream()) {
                    // A live stream whose url equals lastBadHtml is not fetched; the dialog goes
                    // straight to showTrackInfo with empty stream info.
                    if (hasNewHtml(item.url)) {
                        pendingItem = item;
                        HtmlInfoCallback infoCallback = new HtmlInfoCallback(this, item);
                        HtmlFetchTask fetchTask = new HtmlFetchTask(infoCallback);
                        infoTask = fetchTask;
                        fetchTask.execute(new String[]{item.url});
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }

                pendingItem = item;
                MetadataInfoCallback infoCallback = new MetadataInfoCallback(this, item);
                // Assets are opened from the app's assets, under the playlist folder when one is
                // set: folder "music" and url "a.mp3" give "music/a.mp3", while a null or empty
                // folder gives "a.mp3".
                if ((item.isAsset())) {
                    AssetInfoTask assetTask = new AssetInfoTask(infoCallback);
                    infoTask = assetTask;
                    try {
                        String fileName = item.url;
                        String folder = (playlist != null) ? playlist.folder : null;
                        String assetName = (folder != null && !"".equals(folder)) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if ((handler != null))
                            handler.post(new AssetInfoErrorRunnable(this, item));
                        return;
                    }
                }

                MetadataFetchTask metadataTask = new MetadataFetchTask(infoCallback);
                infoTask = metadataTask;
                metadataTask.execute(new String[]{item.url});
                return;
            }

            // With no pending item, a ClearInfoRunnable is posted instead of a fetch.
            if ((handler != null))
                handler.post(new ClearInfoRunnable(this));
        }
    }

    /**
     * Stores the fetched info and shows the info dialog. The task fields are cleared at once, but
     * the dialog work is posted to the main-thread handler, so it runs on the UI thread whichever
     * thread calls this.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        infoTask = null;
        pendingItem = null;

        if ((handler != null)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);

                    String sep = System.getProperty("line.separator");

                    // Stream info other than ShoutcastInfo.empty(), compared by identity, adds the
                    // current song under the title after a blank line: title "Radio" and song
                    // "Tune" give "Radio", two line separators, then "Tune". An empty song title
                    // leaves the item title alone.
                    if ((shoutcastInfo != null) &&
                            (shoutcastInfo != ShoutcastInfo.empty())) {
                        trackInfoTitle = (shoutcastInfo.getSongTitle().length() > 0) ?
                                (item.title +
                                        sep + sep +
                                        shoutcastInfo.getSongTitle()) :
                                item.title;

                        // One line each for online or offline status, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, joined by the
                        // platform line separator.
                        trackInfoShoutcast =
                                getString((shoutcastInfo.online != 0) ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) +
                                        sep +
                                        getString(
                                                R.string.metadata_current_listeners,
                                                Integer.valueOf(shoutcastInfo.currentListeners),
                                                Integer.valueOf(shoutcastInfo.uniqueListeners)) +
                                        sep +
                                        getString(
                                                R.string.metadata_peak_listeners,
                                                Integer.valueOf(shoutcastInfo.peakListeners)) +
                                        sep +
                                        getString(
                                                R.string.metadata_max_listeners,
                                                Integer.valueOf(shoutcastInfo.maxListeners)) + sep +
                                        getString(R.string.metadata_bitrate,
                                                Integer.valueOf(shoutcastInfo.bitrate));
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are emptied, which hides those sections; the
                    // description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Must be true before showDialog, because onPrepareDialog fills the view only
                    // when it is set.
                    showingTrackInfo = true;

                    showDialog(TRACK_INFO_DIALOG);
                    hasNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Saves the pending fetch, the info dialog fields and scroll, the menu flags and the title.
     * The scroll is read from the live view and written only while the dialog shows.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
	{
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if ((view != null)) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_PROGRESS_WHEN_READY, progressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    /**
     * Releases in a set order: stops the flashing, unbinds the cache service, saves an expandable
     * playlist unless a save is already running, cancels the cache task, unbinds the audio service
     * and resets bindRequested so onStart binds again, unregisters the receivers, drops cached
     * views and stops the refresh animation.
     */
    @Override
    public void onStop()
	{
        super.onStop();
        stopTitleBlink();
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if ((playlistExpandable) &&
                (Audio588503_PlaylistManager.isSaving(this) == false)) {
            savePlaylist();
        }

        if ((cacheTask != null)) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if ((serviceBound)) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if ((audioReceiver != null)) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if ((ringtoneReceiver != null)) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if ((playlistReceiver != null)) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are dropped so later calls look them up again after a restart.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // Cancels an unfinished fetch and drops the service reference, which onServiceDisconnected
        // leaves in place.
        if ((infoTask != null)) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise progressWhenReady
     * remembers the request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if ((refreshItem != null)) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Also clears progressWhenReady, so a request that was waiting for the menu is dropped.
     */
    private void stopRefreshAnimation() {
        if ((refreshItem != null)) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        progressWhenReady = false;
    }

    /**
     * Routes the control buttons. Play and pause go to the service as started-service intents;
     * previous and next go to the service while it holds this playlist and otherwise only move
     * this playlist's current index. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS
     * and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        int id = view.getId();
        if (id == R.id.play) {
            if ((audioService != null)) {
                // The service is given this playlist before the play request, so play targets this
                // screen's list at its current index; with no playlist the index sent is 0.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent intent = new Intent(
                        audioService.getPlayAction(), null,
                        Audio588503.this, audioService.getClass());
                int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;

                intent.putExtra("com.mivorio.dev897117.app1027671.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventPrefix();
                getString(R.string.Audio588503_activity_title);
                Analytics.logEvent("Audio",
                        "Play",
                        "Audio588503");
            }
        } else if (id == R.id.pause) {
            if ((audioService != null)) {
                Intent intent = new Intent(
                        audioService.getPauseAction(), null,
                        Audio588503.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if ((audioService != null)) {
                Intent intent = new Intent(
                        audioService.getStopAction(), null,
                        Audio588503.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlaylistActive()) {
                Intent intent = new Intent(
                        audioService.getPreviousAction(), null,
                        Audio588503.this, audioService.getClass());
                startService(intent);
            } else if ((playlist != null)) {
                // Without an active service only the highlighted track moves and the rows are
                // rebound; nothing plays.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(
                        Audio588503.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
            }
        } else if (id == R.id.next) {
            if (isPlaylistActive()) {
                Intent intent = new Intent(
                        audioService.getNextAction(), null,
                        Audio588503.this, audioService.getClass());
                startService(intent);
            } else if ((playlist != null)) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(
                        Audio588503.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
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

    /**
     * Each entry's item id is the track position and its group id the action, which
     * onContextItemSelected reads back: 6 track info, 1 ringtone, 2 notification sound, 3 alarm
     * sound, 4 share. The ringtone entry also requires phone service, and an invalid position adds
     * nothing.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position)
	{
        if ((playlist == null) || (playlist.isValidIndex(position) == false))
            return;

        AudioItem audioItem = playlist.getItem(position);
        if ((audioItem != null)) {
            contextMenu.setHeaderTitle(audioItem.title);

            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if ((ringtoneEnabled) && (hasPhoneService()))
            contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);

        if (notificationEnabled)
            contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

        if (alarmEnabled)
            contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

        if (shareContextEnabled)
            contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0)
            return;

        playTrack(position);

        getEventPrefix();
        getString(R.string.Audio588503_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio588503");
    }

    /**
     * The item id is the track position and the group id picks the action; -1 or an unknown group
     * goes to the base class. Groups 1 to 3 run the permission chain, 4 shares, 6 fetches info, 11
     * to 13 download or cancel, 14 and 15 play, 16 to 18 pause, stop or reset the progress of the
     * current track, and 19 deletes the cached file.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
	{
        final int currentItem = item.getItemId();

        if (currentItem == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId())
		{
            case 1:
                if ((ringtoneEnabled)) {
                    // WRITE_SETTINGS comes first; when it is missing, checkSettingsPermission
                    // resumes at the storage check after the user returns from the settings
                    // screen.
                    if (canWriteSettings()) {
                        checkStoragePermission(SET_RINGTONE_PERMISSION_REQUEST,
                                currentItem);
                    } else {
                        checkSettingsPermission(SET_RINGTONE_PERMISSION_REQUEST,
                                currentItem);
                    }
                }
                break;

            case 2:
                if ((notificationEnabled)) {
                    if (canWriteSettings()) {
                        checkStoragePermission(SET_NOTIFICATION_PERMISSION_REQUEST,
                                currentItem);
                    } else {
                        checkSettingsPermission(SET_NOTIFICATION_PERMISSION_REQUEST,
                                currentItem);
                    }
                }
                break;

            case 3:
                if ((alarmEnabled)) {
                    if (canWriteSettings()) {
                        checkStoragePermission(SET_ALARM_PERMISSION_REQUEST,
                                currentItem);
                    } else {
                        checkSettingsPermission(SET_ALARM_PERMISSION_REQUEST,
                                currentItem);
                    }
                }
                break;

            case 4:
                if ((shareContextEnabled)) {
                    Intent sendIntent = null;
                    if ((playlist != null)) {
                        AudioItem audioItem = playlist.getItem(currentItem);
                        if ((audioItem != null)) {
                            String textToShare = describeTrack(audioItem);
                            // Uses the same fallback as the options share when the description is
                            // empty.
                            if (textToShare.length() == 0)
                                textToShare = getString(R.string.listening_to,
                                        TrackLabels.getLabel(this, currentIndex));

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                    }

                    if ((sendIntent != null)) startActivity(sendIntent);
                }
                break;

            case 6:
                if ((playlist != null)) {
                    AudioItem audioItem = playlist.getItem(currentItem);
                    if ((audioItem != null)) {
                        // pendingItem must be set before showDialog, because onPrepareDialog reads
                        // it to start the fetch.
                        pendingItem = audioItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                break;

            // Downloads a remote, non-live track and plays it afterwards: a PLAY intent, wrapped
            // in a PendingIntent, goes to the download together with the autoplay flag. It carries
            // the track index, playlist id, manager namespace, title, and a second PendingIntent
            // that loads the saved playlist file.
            case 11:
                if ((playlist != null)) {
                    AudioItem audioItem = playlist.getItem(currentItem);
                    if ((audioItem != null) && (audioItem.isRemote()) &&
                            (audioItem.type.isLiveStream() == false)) {
                        // Each PendingIntent gets a fresh request code from RequestCodes.next,
                        // since the system reuses an existing PendingIntent whose intent matches
                        // and whose request code is the same.
                        int requestCode = RequestCodes.next();

                        Playlist c = playlist;
                        String text = audioItem.title;

                        Intent i = new Intent(
                                "com.mivorio.dev897117.app1027671.audio.action.PLAY", null,
                                this, AudioService.class);

                        i.putExtra("com.mivorio.dev897117.app1027671.extra.TRACK_INDEX", currentItem);
                        i.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYER_TYPE", 0);

                        if (c != null) {
                            i.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYLIST_ID",
                                    c.id);
                        }

                        i.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio588503_PlaylistManager.getNamespace());

                        if ((text != null) && (text.isEmpty() == false)) {
                            i.putExtra("com.mivorio.dev897117.app1027671.extra.TITLE", text);
                        }

                        Intent loadIntent = Audio588503_PlaylistManager.buildLoadIntent(this, "Audio588503_playlist.json");
                        i.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(
                                this,
                                requestCode,
                                i,
                                0);
                        if ((pendingIntent != null)) {
                            // With the cache service bound the call is direct; otherwise the same
                            // request goes out as a DOWNLOAD intent carrying the url, the autoplay
                            // flag and the PendingIntent.
                            if ((cacheService != null)) {
                                cacheService.downloadFile(audioItem.url, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.mivorio.dev897117.app1027671.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev897117.app1027671.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("com.mivorio.dev897117.app1027671.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev897117.app1027671.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }

                            getEventPrefix();
                            getString(R.string.Audio588503_activity_title);
                            Analytics.logEvent("Audio",
                                    "Play",
                                    "Audio588503");
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
                break;

            // Download only, with autoplay off.
            case 12:
                if ((playlist != null)) {
                    AudioItem audioItem = playlist.getItem(currentItem);
                    if ((audioItem != null) && (audioItem.isRemote()) &&
                            (audioItem.type.isLiveStream() == false)) {
                        if ((cacheService == null)) {
                            Intent i = new Intent(
                                    "com.mivorio.dev897117.app1027671.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.mivorio.dev897117.app1027671.extra.FROM_URI", audioItem.url);
                            i.putExtra("com.mivorio.dev897117.app1027671.extra.AUTOPLAY", false);
                            startService(i);
                        } else {
                            cacheService.download(audioItem.url);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem audioItem = playlist.getItem(currentItem);
                    if ((audioItem != null)) {
                        cacheService.cancelDownload(audioItem.url);
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(currentItem);

                getEventPrefix();
                getString(R.string.Audio588503_activity_title);
                Analytics.logEvent("Audio",
                        "Play",
                        "Audio588503");
                break;

            // Pause and stop act only when the chosen track is the current one in the service's
            // playlist, so a menu opened on another row does not halt the playing track.
            case 16:
                if ((audioService != null) && (playlist != null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(currentItem)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent i = new Intent(
                            audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(i);
                }
                break;

            case 17:
                if ((audioService != null) && (playlist != null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(currentItem)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent i = new Intent(
                            audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(i);
                }
                break;

            // Resets saved progress: for the playing track the player also seeks to 0, while for
            // any other track only the cache record is reset, and only when the cache service is
            // bound. Rows are rebound when something changed.
            case 18:
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(currentItem)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if ((cacheService != null)) {
                            cacheService.setItemProgress(
                                    playlist.getUri(currentItem),
                                    0);
                        }
                        changed = true;
                    } else if ((cacheService != null)) {
                        cacheService.setItemProgress(
                                playlist.getUri(currentItem),
                                0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ((adapter != null)) adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Deletes the cached copy, directly when the cache service is bound or through a
            // DELETE intent otherwise.
            case 19:
                if ((playlist != null)) {
                    AudioItem audioItem = playlist.getItem(currentItem);
                    if ((audioItem != null)) {
                        if ((cacheService == null)) {
                            Intent i = new Intent(
                                    "com.mivorio.dev897117.app1027671.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.mivorio.dev897117.app1027671.extra.FROM_URI", audioItem.url);
                            startService(i);
                        } else {
                            cacheService.deleteCachedFile(audioItem.url);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Marks the track current, then, if the adapter has an item at that position and the service
     * is connected, hands this playlist to the service and sends PLAY with the index. If the
     * binding has dropped it binds again with the same intent; otherwise the controls refresh at
     * once. Without a service only the current index changes.
     */
    private void playTrack(int currentItem) {
        if ((playlist != null))
            playlist.setCurrentIndex(currentItem);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = (adapter != null) ?
                (AudioItem) adapter.getItem(currentItem) : null;

        if ((track != null) &&
                ((audioService != null))) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(
                    audioService.getPlayAction(), null,
                    Audio588503.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev897117.app1027671.extra.TRACK_INDEX", currentItem);
            startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playbackConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * statusText is updated even when no view is found, so the text can still be saved and
     * restored later.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if ((trackTitleView == null))
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if ((trackTitleView != null))
            trackTitleView.setText(title);
    }

    private void setCurrentTimeText(String text) {
        if ((currentTimeView == null))
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if ((currentTimeView != null))
            currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text) {
        if ((totalTimeView == null))
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if ((totalTimeView != null))
            totalTimeView.setText(text);
    }

    /**
     * One Toast is reused so a fast series of taps replaces its text instead of queuing several
     * toasts; null or empty text shows nothing.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if ((toast == null))
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if ((toast != null)) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Named preferences file that holds the shuffle and repeat modes; any screen opening the same
     * name sees them. The list position lives in the separate per-activity file from
     * getPreferences.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev897117.app1027671.AudioActivity",
                MODE_PRIVATE);
        return prefs;
    }

    /**
     * Missing values default to SEQUENTIAL; a stored name that is not a ShuffleMode makes valueOf
     * throw.
     */
    private Playlist.ShuffleMode readSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = getPrefs();
        if ((sharedPreferences != null)) {
            String shuffleModeName = sharedPreferences
                    .getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        return shuffleMode;
    }

    /**
     * The stored preference wins; the playlist, service and SEQUENTIAL fallbacks apply only when
     * getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Missing values default to OFF; a stored name that is not a RepeatMode makes valueOf throw.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = getPrefs();
        if ((sharedPreferences != null)) {
            String repeatModeName = sharedPreferences
                    .getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        return repeatMode;
    }

    /**
     * As with shuffle, the stored value wins and the fallbacks apply only without a preferences
     * file.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = readSavedRepeatMode();

        if (repeatMode == null) {
            if ((playlist != null))
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Attaches the adapter on first use, with this activity as its three listeners, or gives it
     * the new playlist; restores the scroll; then handles auto-play. A pending track plays only
     * when the service is stopped, or paused on a different playlist, so a track paused on this
     * playlist is not restarted, and the request is cleared either way. For example, AutoPlayTrack
     * 2 with the service paused on this list clears the request without playing.
     */
    private void refreshList() {
        if ((recyclerView == null))
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    Audio588503.this, Audio588503.this, Audio588503.this,
                    playlist, R.layout.audio_list_row_audio588503));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if ((adapter != null)) adapter.setPlaylist(playlist);
        }

        restoreListPosition();
        // Auto-play waits for both the playlist and the service; onServiceConnected handles it if
        // the service arrives later.
        if ((playlist == null) || (audioService == null))
            return;

        if ((pendingAutoPlayTrack >= 0)) {
            boolean currentlyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
            if ((audioService.isStopped()) ||
                    ((audioService.isPaused()) && (currentlyPlaying == false))) {
                playTrack(pendingAutoPlayTrack);
            }
            pendingAutoPlayTrack = -1;
        } else {
            if (!autoPlayPending)
                return;

            boolean currentlyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
            if ((audioService.isStopped()) ||
                    ((audioService.isPaused()) && (currentlyPlaying == false))) {
                playTrack(0);
            }
        }

        autoPlayPending = false;
    }

    /**
     * Scrolls to the index saved by saveListPosition in this activity's private preferences, or to
     * 0 when none is stored.
     */
    private void restoreListPosition() {
        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        if ((sharedPreferences != null)) {
            String s = "listIndex";
            int defaultValue = 0;
            int index = sharedPreferences.getInt(s, defaultValue);
            if ((layoutManager != null)) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, 0 when no row is fully visible, and, with a playlist,
     * also its player state name and current index.
     */
    private void saveListPosition() {
        if ((layoutManager != null)) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;

            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if ((sharedPreferences != null)) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if ((editor != null)) {
                    editor.putInt("listIndex", index);
                    if ((playlist != null)) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument;
     * cancelling the dialog without a button, as with Back, calls the cancel listener instead.
     */
    private void showConfirmDialog(String prompt,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(prompt)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The playlist itself travels through Audio588503_PlaylistManager.setCurrentPlaylist, set
     * before the service starts; the intent carries only the file name.
     */
    private void savePlaylist()
	{
        Intent intent = new Intent(
                "com.mivorio.dev897117.app1027671.Audio588503.PlaylistManager.action.SAVE",
                null,
                Audio588503.this,
                Audio588503_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME", "Audio588503_playlist.json");
        Audio588503_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * maxAge goes to the manager as MAX_AGE_MILLISECS: onCreate and onRestart pass 86400000 ms,
     * and onCreate passes 0 while track info is pending.
     */
    private void loadPlaylist(long maxAge)
	{
        Intent intent = new Intent(
                "com.mivorio.dev897117.app1027671.Audio588503.PlaylistManager.action.LOAD",
                null,
                this,
                Audio588503_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME", "Audio588503_playlist.json");
        intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Applies the playlist manager's results. LOADED and EXPANDED replace this screen's playlist
     * with the manager's, reapply the stored modes, sync it into the service and refresh the list;
     * NOT_LOADED falls back to expanding; an ERROR with status ERROR_EXPANDING stops the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev897117.app1027671.Audio588503.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced: the service counts as on this
                // playlist when it holds no playlist or the same one as the old field, and a
                // missing service counts as not.
                boolean activePlaylist = true;
                if ((audioService == null) ||
                        ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist)))
                    activePlaylist = false;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio588503_PlaylistManager.getCurrentPlaylist();
                if ((newPlaylist != null)) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);

                    refreshList();

                    updateModeIndicators();

                    // Writes the loaded list back through the manager right away.
                    savePlaylist();

                    if ((activePlaylist)) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();

                    // Restarts the flashing time when the service is paused on the new list.
                    if ((audioService != null) && (isPlaylistActive()) &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if ((titleBlinker != null)) titleBlinker.start();
                    }
                }
            } else if ("com.mivorio.dev897117.app1027671.Audio588503.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev897117.app1027671.Audio588503.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as LOADED except that nothing is saved here, since expandPlaylist asks the
                // manager to save after expanding, and the refresh animation stops whether or not
                // a playlist came back.
                boolean activePlaylist = true;
                if ((audioService == null) ||
                        ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist)))
                    activePlaylist = false;

                Playlist.RepeatMode repeatMode = getRepeatMode();

                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio588503_PlaylistManager.getCurrentPlaylist();
                if ((newPlaylist != null)) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);
                    refreshList();
                    updateModeIndicators();

                    if ((activePlaylist)) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
            } else if (!"com.mivorio.dev897117.app1027671.Audio588503.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev897117.app1027671.Audio588503.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStateName = intent.getStringExtra(
                        "com.mivorio.dev897117.app1027671.PlaylistManager.extra.STATUS");
                if ((playlistStateName != null)) {
                    // valueOf throws on a status name that is not a PlaylistStatus.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStateName);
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

    /**
     * Hands the manager a freshly built playlist carrying the current modes and owner class name,
     * then starts the EXPAND service with the resource ids of the four track arrays and the file
     * name, asking it to save after expanding, and starts the refresh animation.
     */
    private void expandPlaylist()
	{
        Intent intent = new Intent(
                "com.mivorio.dev897117.app1027671.Audio588503.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio588503_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.path = "Audio588503/playlist_90";

        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;

        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio588503_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio588503_track_files);
        intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio588503_track_titles);
        intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio588503_track_descriptions);
        intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio588503_track_types);
        intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME", "Audio588503_playlist.json");
        intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Builds the listening_to text for an item. With a title, artist, album and year follow in
     * parentheses, comma-separated, skipping empty parts, and a remote item's url is appended
     * after a space: title "Song", artist "Band" and year "1999" give "Song (Band, 1999)". Without
     * a title the url is used alone, and a null item wraps an empty string.
     */
    private String describeTrack(AudioItem audioItem) {
        String trackDescription = "";
        if ((audioItem != null)) {
            if (((audioItem.title != null) &&
                    (audioItem.title.length() > 0))) {
                boolean hasArtist = (audioItem.artist != null) &&
                        (audioItem.artist.length() > 0);
                boolean hasAlbum = (audioItem.album != null) &&
                        (audioItem.album.length() > 0);
                boolean hasYear = (audioItem.year != null) &&
                        (audioItem.year.length() > 0);
                if ((hasArtist) || (hasAlbum) || (hasYear)) {
                    trackDescription = audioItem.title + " (";
                    if ((hasArtist)) {
                        trackDescription += audioItem.artist;
                        if ((hasAlbum)) {
                            trackDescription += ", " +
                                    audioItem.album;
                            if ((hasYear))
                                trackDescription += ", " +
                                        audioItem.year;
                        } else if ((hasYear))
                            trackDescription += ", " +
                                    audioItem.year;
                    } else if ((hasAlbum)) {
                        trackDescription += audioItem.album;
                        if ((hasYear))
                            trackDescription += ", " +
                                    audioItem.year;
                    } else if ((hasYear))
                        trackDescription += audioItem.year;
                    trackDescription += ")";
                } else
                    trackDescription = audioItem.title;

                if ((audioItem.isRemote())) {
                    if (trackDescription.length() > 0)
                        trackDescription += " ";
                    trackDescription += audioItem.url;
                }
            } else if (audioItem.url != null &&
                    (audioItem.url.length() > 0)) {
                trackDescription = audioItem.url;
            }
        }
        String description = getString(R.string.listening_to,
                trackDescription);
        return description;
    }
}
