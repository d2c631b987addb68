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
import android.graphics.Color;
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
 * Activity that lists the tracks of a playlist and controls their playback.
 */
public class Audio588512 extends MivorioActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackClickListener {

    /**
     * The three receivers are created and registered in onStart and unregistered and set back to
     * null in onStop, so a null field means not registered and the next onStart registers a fresh
     * one.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Taken in onCreate; every receiver in this class is registered through it, so only in-process
     * local broadcasts reach them.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Index handed to TrackLabels.getLabel when building a fallback share text; it starts at -1.
     */
    int currentIndex = -1;

    /**
     * Set while the activity is retained across a configuration change.
     */
    private boolean configurationRetained;
    /**
     * Created in onCreate; the layout manager is also used to save and restore the first fully
     * visible row across stops.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Looked up again in refreshPlaybackControls and set to null in onStop, so code that uses it
     * between those points must allow for null; its progress is in the same units as the service's
     * current position and duration.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Copy of the text last passed to setTrackTitle, even when the title view was not found;
     * several places compare it with the no_track string to decide whether a title may be
     * replaced, and it is saved in the instance state.
     */
    private String statusText;

    /**
     * Set only by applyColors, and only when the controls colour is not white.
     */
    private int controlsBackgroundColor;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private static boolean isFirstRun = true;

    /**
     * Static, so one gate is shared by every instance of this activity; shouldShowAds asks it each
     * time.
     */
    private static MivorioActivity.AdGate featureGate = new MivorioActivity.AdGate();

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; until then it is null,
     * which every caller checks.
     */
    private AudioService audioService;
    /**
     * Together these hold one set-as-sound request while it waits on dialogs, the system
     * write-settings screen or the permission result; -1 in either means no request, and every
     * outcome (done, refused, cancelled) resets both.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemIndex = -1;

    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Playlist playlist;
    /**
     * Created once and reused, so a new status message replaces the text of the last toast instead
     * of queueing another.
     */
    private Toast statusToast = null;
    /**
     * Both start as the same ARGB value; applyColorTheme replaces them, and the shuffle and repeat
     * indicators pick between them to show on and off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * bindingInProgress keeps onStart from asking for a second bind while one is pending;
     * onServiceConnected sets serviceBound but leaves bindingInProgress alone, and onStop clears
     * both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;

    /**
     * Track info dialog state: showingTrackInfo is true while the info dialog is up, the string
     * fields hold what it shows, and all of them go through onSaveInstanceState and onCreate so
     * the dialog can be rebuilt after recreation.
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
     * Set while a track info fetch is pending; its presence in the saved state makes onCreate load
     * the playlist with a zero age limit.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info fetch, cancelled when the progress dialog is cancelled and in onDestroy,
     * and cleared by every completion path.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Inflated in onCreateDialog for the info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * URL of the last live stream whose HTML fetch reported an error; isNewBadHtml compares
     * against it so that stream is not fetched again, and it is kept across recreation.
     */
    volatile String lastBadHtml;

    /**
     * Whether the resource arrays describe a playlist that must go through the playlist manager;
     * it decides between loading and building in onCreate, saving in onStop and re-syncing in
     * onRestart.
     */
    private boolean playlistExpandable;

    /**
     * The refresh action, whose action view is expanded while a playlist expansion runs; null when
     * the menu is not built yet or has no refresh item.
     */
    private MenuItem refreshMenuItem;

    /**
     * startProgressWhenReady records a progress request made before the menu existed;
     * needRefreshAction decides whether the menu keeps its refresh item. Both are saved across
     * recreation.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    /**
     * Each flag gates one context menu entry and its handler; all start enabled.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * When set, the first track is played once the service and playlist are both ready; onCreate
     * sets it to false.
     */
    private boolean autoPlayFirst;

    private boolean shareOptionEnabled = true;

    /**
     * Toggled on each blinker tick to alternate the time label between shown and hidden.
     */
    private boolean timeBlinkVisible = false;

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the activity; UI work from fetch callbacks is posted through it.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Track index from the starting intent's AutoPlayTrack extra; it is played once, when the
     * service connects or when the track list is refreshed, and then reset to -1.
     */
    private int pendingAutoPlayTrack = -1;

    /**
     * The binder carries a reference to the service object itself, so once connected this activity
     * calls AudioService methods directly; the get() result may still be null, which the checks
     * below allow for.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder arg1) {
            audioService = (AudioService) ((ServiceBinder) arg1).serviceRef.get();
            serviceBound = true;
            // Controls are refreshed first so the seek bar and labels match the service; a service
            // already paused on this playlist restarts the blinker that marks the pause.
            refreshPlaybackControls();
            if (audioService != null && isPlayingThisPlaylist()) {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (progressBlinker != null) {
                        progressBlinker.start();
                    }
                }
            }

            // Playlist reconciliation: if the service holds a non-empty playlist that
            // isSamePlaylist says is this one, the activity adopts the service's object so both
            // share one current index and state; if the service holds nothing or an empty list, it
            // is given the activity's playlist. A non-empty but different playlist in the service
            // is left in place.
            if (playlist != null && audioService != null) {
                // If the service already holds this playlist, use the service's copy.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter =
                                (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Either the service's playlist is missing or empty,
                    // so we'll start it with ours...
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // Runs after reconciliation so playTrack hands the service the right object; an
                // explicit track from the intent wins over autoPlayFirst, and both are cleared so
                // auto-play happens at most once per connection.
                if (pendingAutoPlayTrack >= 0) {
                    playTrack(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // Refreshed here because the mode getters can fall back on the service's values when
            // none are saved.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last value, and playTrack binds
            // again when it sees serviceBound false.
            serviceBound = false;
        }
    };

    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheTask;
    /**
     * On connect the cache service is given the shared cache file name first and then asked to
     * merge and delete this activity's own cache file; the two calls keep this order.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio588512_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Losing the cache service also drops any pending progress action.
            cacheServiceBound = false;
            pendingProgressAction = null;
        }
    };

    /**
     * Flips the current time label between visible and invisible on every tick; it is started when
     * playback pauses and stopped by showCurrentTime, which also leaves the label visible.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });
    private AdHelper pendingProgressAction;
    /**
     * Updates the seek bar and time label from the service and posts itself again one second later
     * for as long as the service reports playing, so the loop ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Ends the loop when the service is gone or onStop has dropped the seek bar.
            if (audioService == null || seekBar == null) {
                return;
            }

            int currentPosition = audioService.getCurrentPosition();
            // A position of -1 means the service has none; SeekBar clamps the value to its minimum
            // and the label shows 0:00.
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                setCurrentTime(TimeFormatter.format(currentPosition));
            } else {
                seekBar.setProgress(currentPosition);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
            }
        }
    };

    /**
     * Asks the playlist manager service to load this activity's JSON playlist, accepting a stored
     * copy only up to maxAgeMillis old; callers pass zero or one day. The answer arrives later as
     * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent =
                new Intent("com.mivorio.dev897117.app1027671.Audio588512.PlaylistManager.action.LOAD", null,
                        Audio588512.this,
                        Audio588512_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME",
                "Audio588512_playlist.json");
        intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Brings the controls in line with the service and has three outcomes: no seek bar in the
     * layout does nothing; the service playing this playlist enables the bar and syncs position,
     * duration, title and buttons; anything else disables the bar, resets both times to 0:00,
     * shows no_track and redraws the list. The seek bar is looked up again on each call because
     * onStop clears it.
     */
    private void refreshPlaybackControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        String text;
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The service's title is only taken when no title is shown yet or it still
                    // says no_track, so a stream title or error message already on screen stays.
                    if (trackTitleView == null || statusText == null ||
                            (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        text = TimeFormatter.format(currentPosition);
                    } else {
                        currentPosition = 0;
                        seekBar.setProgress(currentPosition);
                        text = "0:00";
                    }
                    setCurrentTime(text);
                    // Duration is read again for the total label; -1 shows 0:00.
                    duration = audioService.getDuration();
                    text = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    setTotalTime(text);
                    // Starts the one-second update loop only while playing; a paused or preparing
                    // service leaves the bar where it was set above.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is set again on each refresh; a user drag seeks the service only
                // while it still plays this playlist, but the time label always follows the thumb.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // setPlayPauseVisible applies its own isPlayingThisPlaylist check on top of the
                // service's playing flag.
                setPlayPauseVisible(audioService.isPlaying());
            } else {
                // Another playlist, or none, is active: the controls are reset and the list is
                // redrawn so its rows reflect the change.
                seekBar.setEnabled(false);
                int currentPosition = 0;
                seekBar.setProgress(currentPosition);
                setPlayPauseVisible(false);
                text = "0:00";
                setCurrentTime(text);
                setTotalTime(text);
                setTrackTitle(getString(R.string.no_track));
                showCurrentTime();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to write the current playlist to the JSON file. The playlist
     * itself goes through the manager's static setter, not the intent, so it must be set before
     * startService is called.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev897117.app1027671.Audio588512.PlaylistManager.action.SAVE", null, Audio588512.this,
                Audio588512_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME", "Audio588512_playlist.json");
        Audio588512_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the blinker and leaves the label visible. A paused state starts the blinker again in
     * the state receiver.
     */
    private void showCurrentTime() {
        if (progressBlinker != null) {
            if (currentTimeView != null) {
                progressBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Builds the share text for one item. A title is followed by the non-empty album, artist and
     * year in brackets, in that order and comma separated, and a remote item also gets its URL
     * after a space; for example title Song, album A and year 1999 give Song (A, 1999). Without a
     * title the URL alone is used, and with neither an empty string goes into the listening_to
     * format.
     */
    private String buildListeningText(AudioItem item) {
        String statusText = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            String text = item.title;
            boolean hasMetadata = hasAlbum || hasArtist || hasYear;
            if (hasMetadata) {
                text += " (";
            }
            if (hasAlbum) {
                text += album;
                if (hasArtist) {
                    text += ", " + artist;
                }
                if (hasYear) {
                    text += ", " + year;
                }
            } else if (hasArtist) {
                text += artist;
                if (hasYear) {
                    text += ", " + year;
                }
            } else if (hasYear) {
                text += year;
            }
            if (hasMetadata) {
                text += ")";
            }

            // Remote items always show where they come from, even when metadata exists.
            if (item.isRemote()) {
                if (text.length() > 0) {
                    text += " ";
                }
                text += item.url;
            }
            statusText = text;
        } else {
            if (item != null && item.url != null && item.url.length() > 0) {
                statusText = item.url;
            }
        }
        return getString(R.string.listening_to, statusText);
    }

    /**
     * Ends a track info fetch and shows the result. The task and pending item are cleared at once,
     * then the dialog work is posted to the handler. A null ShoutcastInfo, or the one
     * ShoutcastInfo.empty() returns (compared by reference), gives just title and description;
     * otherwise the song title is added under the item title and a status block of online state,
     * listener counts, peak, maximum and bitrate is built with the system line separator.
     */
    private void showTrackInfoDialog(
            final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    if (shoutcastInfo == null ||
                            shoutcastInfo == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                    } else {
                        String crlf = System.getProperty("line.separator");
                        String serverName = shoutcastInfo.getSongTitle();
                        // A non-empty song title goes under the item title after one blank line;
                        // an empty one leaves the item title alone.
                        if (serverName.length() > 0) {
                            trackInfoTitle = item.title + crlf + crlf + serverName;
                        } else {
                            trackInfoTitle = item.title;
                        }

                        String status = getString(
                                shoutcastInfo.online != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) + crlf;

                        status +=
                                getString(R.string.metadata_current_listeners,
                                        shoutcastInfo.currentListeners,
                                        shoutcastInfo.uniqueListeners) + crlf;

                        status += getString(R.string.metadata_peak_listeners,
                                shoutcastInfo.peakListeners) + crlf;

                        status += getString(R.string.metadata_max_listeners,
                                shoutcastInfo.maxListeners) + crlf;

                        status += getString(R.string.metadata_bitrate,
                                shoutcastInfo.bitrate);
                        trackInfoShoutcast = status;
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                    }
                    // The scroll offset is reset so a new dialog opens at the top; only a restored
                    // dialog keeps its saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.url);
                }
            });
        }
    }

    /**
     * The pause button shows only when the caller asks for it and this activity's playlist is the
     * one in the service; otherwise the play button shows. Either button is looked up lazily and
     * may be missing from the layout.
     */
    private void setPlayPauseVisible(boolean showPause) {
        showPause = (showPause && isPlayingThisPlaylist());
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
     * True for a non-null URL that differs from the last URL whose fetch failed; a null URL gives
     * false, so no fetch is started for it.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Second step of set-as-sound. The request is stored first; if storage permission is missing,
     * either a rationale dialog or the system request follows, with the request type 1 to 3 as
     * request code so onRequestPermissionsResult can map the result back. If permission is already
     * granted, setAsSound runs at once and the request is cleared.
     */
    private void ensureStoragePermission(int ringtoneType, int itemIndex) {
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = itemIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(
                Audio588512.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    Audio588512.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch(which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The stored type is the request code, so a result for
                                        // code 2 is handled as a notification sound.
                                        ActivityCompat.requestPermissions(
                                                Audio588512.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    }
                                    // Refusal, any other button and cancel all drop the stored
                                    // request, so a later result finds nothing pending.
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingRingtoneType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    }
                                    default: {
                                        pendingRingtoneType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    }

                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(
                        Audio588512.this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        ringtoneType);
            }
        } else {
            // The request types 1, 2 and 3 stand for ringtone, notification and alarm.
            switch (ringtoneType) {
                // pendingItemIndex was set from itemIndex at the top of this method, so it is the
                // row just chosen.
                case 1:
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared after the immediate case; a type outside 1 to 3 does nothing and is cleared
            // as well.
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Null or empty text is ignored; the one toast is reused so quick changes replace each other.
     */
    private void showToast(String statusText) {
        if (statusText == null || statusText.length() <= 0) return;
        if (statusToast == null) {
            statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (statusToast != null) {
            statusToast.setText(statusText);
            statusToast.show();
        }
    }

    /**
     * The view is cached on first lookup; if the layout has none the text is dropped.
     */
    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * First step of set-as-sound when the app cannot yet write system settings. OK opens the
     * system write-settings screen for this package with request code 50, and onActivityResult
     * picks up the stored type and index from there; any other answer or a cancel clears them.
     * Callers reach this only when canWriteSettings is false, which can happen only from Android M
     * on.
     */
    private void ensureWriteSettingsPermission(final int ringtoneType,
                                               final int itemIndex) {
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse(
                                        "package:" + "com.mivorio.dev897117.app1027671"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                            default: {
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * OK and Cancel share one click listener, which tells them apart through the which argument;
     * the cancel listener covers back presses and touches outside the dialog.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Same lazy lookup as setTotalTime, for the current time label.
     */
    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Tints the transport buttons and labels with activeColor and the shuffle and repeat
     * indicators with inactiveColor. White means use the theme: the toolbar theme's foreground
     * colour becomes activeColor, and when that attribute is missing activeColor keeps its
     * previous value. inactiveColor is derived from activeColor as the theme's secondary colour,
     * or equals activeColor when there is no toolbar theme.
     */
    private void applyColorTheme(int themeColor) {
        if (themeColor == Color.WHITE) {
            int themeAttr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                Context sourceContext = ThemeUtils.getThemedContext(this,
                        themeAttr);
                themeColor = ThemeUtils.getForegroundColor(sourceContext);
                activeColor = themeColor;
            }
        } else {
            activeColor = themeColor;
        }

        inactiveColor = activeColor;

        int themeAttr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            Context sourceContext = ThemeUtils.getThemedContext(this,
                    themeAttr);
            inactiveColor = ThemeUtils.getSecondaryColor(sourceContext, activeColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in inactiveColor and SHUFFLE keeps the current icon in
     * activeColor; any other mode is treated like SEQUENTIAL and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK the repeat-one icon; OFF is drawn
     * in inactiveColor and the other two in activeColor. Unknown modes fall back to the plain icon
     * in inactiveColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    view.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Last step of set-as-sound. Checks run in order, each ending with a long toast: external
     * storage mounted, a playlist present, a valid index with an item, not a live stream, and a
     * phone service when the type is ringtone. The item, playlist folder and type then go to
     * SetRingtoneService, whose outcome comes back as a broadcast.
     */
    private void setAsSound(final int position, final int ringtoneType) {
        if (!isStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
        }

        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        // Only ringtones need telephony; notification and alarm sounds are allowed on devices
        // without it.
        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        String audioFolder = playlist.folder;
        intent.putExtra("com.mivorio.dev897117.app1027671.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev897117.app1027671.SetRingtoneService.AUDIO_FOLDER", audioFolder);
        intent.putExtra("com.mivorio.dev897117.app1027671.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * statusText is updated before the view lookup so the saved state and the no_track comparisons
     * hold even when the layout has no title view.
     */
    private void setTrackTitle(String titleText) {
        statusText = titleText;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    /**
     * Collapses the refresh action view and drops any request that was waiting for the menu.
     */
    private void stopProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Without a refresh item yet, the request is remembered and onCreateOptionsMenu replays it
     * once the menu exists.
     */
    private void startProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Plays one row. The playlist's current index is set first, then the item comes from the
     * adapter; nothing else happens unless both the item and the service exist. The service gets
     * the playlist and a play intent with the index, the title view is dropped so it is looked up
     * again, and an unbound service is bound with the same intent while a bound one just refreshes
     * the controls.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter =
                (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(trackIndex);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent =
                    new Intent(audioService.getPlayAction(), null,
                            Audio588512.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev897117.app1027671.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                bindingInProgress = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackControls();
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names and throws
     * IllegalArgumentException for any other value.
     */
    private String getSoundTypeName(int ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " +
                        String.valueOf(ringtoneType));
        }

        return getString(resId);
    }

    /**
     * Always returns audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions.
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

    /**
     * Only the fully mounted state counts; read-only or absent storage returns false.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());
    }

    /**
     * False when the cache service is unbound or the name is null or empty; otherwise the service
     * maps the name to a path, which is checked on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Asks the playlist manager to build the playlist from resource arrays. A playlist built by
     * the expander with path, expand mode, saved modes and owner class goes through the manager's
     * static setter, and the intent carries the resource ids for files, titles, descriptions and
     * types plus a request to save afterwards. Progress shows until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev897117.app1027671.Audio588512.PlaylistManager.action.EXPAND", null,
                getApplicationContext(),
                Audio588512_PlaylistManager.class);

        Playlist.PlaylistExpander builder =
                new Playlist.PlaylistExpander(this);
        builder.path = "Audio588512/playlist_98";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio588512_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio588512_track_files);
        intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio588512_track_titles);

        intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio588512_track_descriptions);
        intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio588512_track_types);
        intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME",
                "Audio588512_playlist.json");
        intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startProgress();
    }

    /**
     * Puts the current playlist into the list, creating the adapter once and later only swapping
     * its playlist, then restores the saved scroll row. A pending auto-play then runs only if the
     * service is prepared, or paused on another playlist; for example a service paused on this
     * same playlist leaves playback alone. The pending values are cleared either way, so they
     * apply once.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio588512));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();
        if ((playlist != null) && (audioService != null)) {
            if (pendingAutoPlayTrack >= 0) {
                boolean samePlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isPrepared() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
                autoPlayFirst = false;
            } else if (autoPlayFirst) {
                boolean samePlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isPrepared() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                autoPlayFirst = false;
            }
        }
    }

    /**
     * Shuffle and repeat modes live in this named file, separate from the activity's own
     * preferences that hold the scroll row.
     */
    private SharedPreferences getSettings() {
        return getSharedPreferences("com.mivorio.dev897117.app1027671.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The saved mode wins; the playlist's mode, then the service's, then OFF are used only when no
     * saved value comes back.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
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
     * Same order as getRepeatMode, ending with SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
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
     * Returns OFF when nothing is saved; a stored string that is not a constant name makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences settings = getSettings();
        if (settings != null) {
            String repeatModeString = settings.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            return Playlist.RepeatMode.valueOf(repeatModeString);
        }

        return null;
    }

    /**
     * Returns SEQUENTIAL when nothing is saved, and throws like loadSavedRepeatMode on a name that
     * is not a constant.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences settings = getSettings();
        if (settings != null) {
            String shuffleModeString = settings.getString(
                "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            return Playlist.ShuffleMode.valueOf(shuffleModeString);
        }

        return null;
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, shuffling
     * each distinct object once when turning shuffle on, then updates the icon, saves the mode
     * with a synchronous commit and shows the message if one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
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
            servicePlaylist.shuffleMode = shuffleMode;
            // When both references are the same object it was shuffled above already, so a second
            // shuffle is skipped; with no activity playlist the service's is always shuffled.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? servicePlaylist != playlist : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences settings = getSettings();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service gets the mode through its setter and the playlist through its field, both before
     * the icon and saved value change, so every reader sees the new mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences settings = getSettings();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Scrolls to the row saved by saveScrollPosition, or the top when none is saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when no row is fully visible, together with the
     * playlist's player state and current index.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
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
     * Ids shared by showDialog, onCreateDialog and onPrepareDialog.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_PROGRESS = 3;
    /**
     * The central check for whether service events and controls apply to this screen; false while
     * unbound, without a playlist, or when the service holds a different playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Android M no runtime grant is needed to write system settings.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                Settings.System.canWrite(this);
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE means none.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager)
                getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Turns service broadcasts into UI updates and ignores them all while the service is playing
     * another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev897117.app1027671.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString =
                        intent.getStringExtra("com.mivorio.dev897117.app1027671.extra.STATE");
                intent.getIntExtra("com.mivorio.dev897117.app1027671.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant.
                final AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                    // Preparing already shows the pause button and resets the time, so the
                    // controls react before playback begins.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        showCurrentTime();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        String text = "0:00";
                        setCurrentTime(text);
                        break;

                    // Playing does a full refresh, which also starts the one-second update loop,
                    // and stops any pause blinking.
                    case Playing:
                        refreshPlaybackControls();
                        setPlayPauseVisible(true);

                        showCurrentTime();

                        break;
                    // Paused starts the blinker; showCurrentTime stops it again on the next state.
                    case Paused:
                        setPlayPauseVisible(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;
                    // Stopped resets the bar and time; the title is cleared unless it already
                    // shows no_track, which is left in place.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        text = "0:00";
                        setCurrentTime(text);
                        setPlayPauseVisible(false);
                        showCurrentTime();
                        if (statusText != null &&
                                (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }
                // The list is redrawn after any state change so row states follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev897117.app1027671.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only while the seek bar is known; it is null between
                // onStop and the next refresh.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev897117.app1027671.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev897117.app1027671.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText =
                        intent.getStringExtra("com.mivorio.dev897117.app1027671.extra.NOW_PLAYING_TEXT");
                // An empty title shows no_track; while the service is stopped a real title is
                // shown as empty, unless the label currently reads no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if ((statusText != null) &&
                                (!statusText.equals(getString(R.string.no_track)))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.mivorio.dev897117.app1027671.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev897117.app1027671.broadcast.ERROR".equals(action)) {
                String errorMessage =
                        intent.getStringExtra("com.mivorio.dev897117.app1027671.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Hands a newly loaded playlist to the service. If the service holds a playlist that
     * isSamePlaylist rejects, nothing is attached. For a matching but different object the
     * service's position is carried over: the service playlist's own index if it still points at
     * the service's current item, else the current item looked up by equality and then by URL; an
     * index that is not valid is ignored. The playback state is copied and the service then takes
     * the new playlist. With no playlist in the service it is attached directly.
     */
    private void attachPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // This runs before any comparison, and only when the service already holds a
                // playlist.
                // If the service already holds newPlaylist itself, the index lookup is skipped
                // and only the playback state is copied.
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // An index of -1, or one whose item no longer matches what the service is
                    // playing, sends the lookup to the new playlist's contents.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(
                            servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        // Look up the service's current item in the new playlist.
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copied in both cases so list rows show the service's current state straight
                // away.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Handles the playlist manager's answers. Loaded and expanded both adopt the manager's static
     * playlist, apply the saved modes over it, attach it to the service and refresh the list and
     * icons; loaded also saves it and refreshes the controls, while expanded always ends the
     * progress display. Not loaded starts an expansion from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev897117.app1027671.Audio588512.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Worked out before the playlist field is replaced, so it compares against the old
                // playlist; it is true only with a bound service whose playlist is null or the
                // same one, which makes the audioService use below non-null.
                boolean samePlaylist = !(audioService == null ||
                        (audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSamePlaylist(playlist)));

                // The saved modes are read first and win over whatever the loaded file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio588512_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    refreshTrackList();
                    updateModeIndicators();
                    savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackControls();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev897117.app1027671.Audio588512.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev897117.app1027671.Audio588512.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {

                // Same check as for loaded, again made before the field changes.
                boolean samePlaylist = !(audioService == null ||
                        (audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio588512_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    refreshTrackList();
                    updateModeIndicators();
                    // No savePlaylist here, since the expansion request already asked the manager
                    // to save afterwards.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Runs whether or not a playlist came back, so the refresh spinner always ends.
                stopProgress();
            } else if (!"com.mivorio.dev897117.app1027671.Audio588512.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.mivorio.dev897117.app1027671.Audio588512.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // SAVED is ignored; for ERROR the status extra must name a PlaylistStatus
                // constant, and only ERROR_EXPANDING has an effect, ending the progress display.
                String statusName = intent.getStringExtra(
                        "com.mivorio.dev897117.app1027671.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopProgress();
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
     * A white controls colour leaves the controls background unchanged; the accent goes to
     * applyColorTheme, where white means use the theme's colour.
     */
    @Override
    protected final void applyColors(int controlsColor, int accentColor) {
        if (controlsColor != Color.WHITE) {
            controlsBackgroundColor = controlsColor;
            LinearLayout controls =
                    (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsBackgroundColor);
            }
        }

        applyColorTheme(accentColor);
    }

    /**
     * Builds a row's context menu. Each entry uses its group id for the action and the row
     * position as item id, which onContextItemSelected reads back. An invalid position gives no
     * entries; track info needs a non-null item, and the ringtone entry also needs a phone
     * service.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneMenuEnabled && hasPhoneService()) {
            menu.add(1, position, 0,
                    R.string.audio_context_menu_ringtone);
        }

        if (notificationMenuEnabled) {
            menu.add(2, position, 0,
                    R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenuEnabled) {
            menu.add(3, position, 0,
                    R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public final String[] getActivityClasses() {
        // The list comes from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    public final void onItemClick(int index) {
        // Negative positions are ignored; otherwise the row plays and a play event is logged.
        if (index < 0) return;
        playTrack(index);
        getEventName();
        getString(R.string.Audio588512_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio588512");
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio588512_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // The answer comes from the shared static gate with the key none.
        return featureGate.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void refreshAds() {
        // The banner is loaded again into the content ad layout after the base class refresh.
        super.refreshAds();
        LinearLayout bannerLayout =
                (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, bannerLayout);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Code 50 is the return from the write-settings screen opened by
        // ensureWriteSettingsPermission; the permission is checked again rather than trusting
        // resultCode, and a granted one moves on to the storage step with the stored request,
        // while a denied one drops it. Every code also reaches the base class.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (!(pendingRingtoneType == -1 || pendingItemIndex == -1)) {
                        ensureStoragePermission(pendingRingtoneType, pendingItemIndex);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingItemIndex = -1;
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
     * Transport and mode buttons. Play hands the playlist to the service and plays its current
     * index, or 0 when there is no playlist; pause and stop only send intents to a known service.
     * Previous and next go through the service only while it plays this playlist; otherwise they
     * just move the playlist's current index and redraw the list, or warn that there is no
     * playlist.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent =
                        new Intent(audioService.getPlayAction(), null,
                                Audio588512.this, audioService.getClass());

                int index = 0;
                if (playlist != null) {
                    index = playlist.getCurrentIndex();
                }
                intent.putExtra("com.mivorio.dev897117.app1027671.extra.TRACK_INDEX", index);
                intent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getString(R.string.Audio588512_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio588512");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent =
                        new Intent(audioService.getPauseAction(), null,
                                Audio588512.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent =
                        new Intent(audioService.getStopAction(), null,
                                Audio588512.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent intent =
                        new Intent(audioService.getPreviousAction(), null,
                                Audio588512.this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent =
                        new Intent(audioService.getNextAction(), null,
                                Audio588512.this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap steps OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with its own
            // message.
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
     * Context menu actions, with the group id choosing the action and the item id giving the row;
     * -1 goes to the base class. Groups 1 to 4 and 6 match onCreateItemContextMenu, the rest cover
     * playback and cache actions, and any unknown group is passed on to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int groupId = item.getGroupId();
        final int index = item.getItemId();
        Intent intent;
        if (index == -1) return super.onContextItemSelected(item);
        switch (groupId) {
            case 6: { // track info
                // Only the item is stored here; showing the progress dialog makes onPrepareDialog
                // start the matching fetch.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;
            }
            // Write-settings permission is checked first and storage permission second; each path
            // ends in setAsSound.
            case 1: // ringtone
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(1, index);
                    } else {
                        ensureWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2: // notification sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(2, index);
                    } else {
                        ensureWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3: // alarm sound
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(3, index);
                    } else {
                        ensureWriteSettingsPermission(3, index);
                    }
                }
                break;
            case 4: // share
                if (shareMenuEnabled) {
                    String message = "";
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            message = buildListeningText(audioItem);
                            if (message.length() == 0) {
                                message = getString(
                                        R.string.listening_to, TrackLabels.getLabel(this, currentIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                        intent = null;
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Download then play: a play intent for the service, carrying the row, playlist id,
            // manager prefix, title and a pending load intent for the playlist, is wrapped in a
            // PendingIntent and given to the cache service, directly when bound or through a
            // DOWNLOAD intent with autoplay on. Each PendingIntent takes its own request code from
            // RequestCodes.next, so the two do not match each other.
            case 11: { // download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {
                        int cacheRequestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev897117.app1027671.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev897117.app1027671.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio588512_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev897117.app1027671.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio588512_PlaylistManager.buildLoadIntent(this,
                                "Audio588512_playlist.json");
                        playIntent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent cacheIntent = PendingIntent.getService(this, cacheRequestCode,
                                playIntent, 0);
                        if (cacheIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.url, false, true, cacheIntent);
                            } else {
                                intent = new Intent("com.mivorio.dev897117.app1027671.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev897117.app1027671.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.mivorio.dev897117.app1027671.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev897117.app1027671.extra.AUTOPLAY_INTENT", cacheIntent);
                                startService(intent);
                            }
                            getEventName();
                            getString(R.string.Audio588512_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio588512");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Download without playing: the bound cache service is called directly, else it is
            // started with autoplay off.
            case 12: { // download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            intent = new Intent(
                                    "com.mivorio.dev897117.app1027671.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev897117.app1027671.extra.FROM_URI",
                                    audioItem.url);
                            intent.putExtra("com.mivorio.dev897117.app1027671.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.download(audioItem.url);
                        }
                    }
                }
                break;
            }
            // Cancelling only works through a bound cache service.
            case 13: { // cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            }
            case 14:
            case 15: { // play
                playTrack(index);
                getEventName();
                getString(R.string.Audio588512_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio588512");
                break;
            }
            // Pause and stop act only when the row is the current track of the playlist the
            // service is playing.
            case 16: { // pause
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    intent =
                            new Intent(audioService.getPauseAction(), null,
                                    Audio588512.this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 17: { // stop
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    intent =
                            new Intent(audioService.getStopAction(), null,
                                    Audio588512.this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // For the current track of the active playlist the service seeks to 0 and the stored
            // progress is reset; for any other row only the stored progress is reset, which needs
            // a bound cache service. The list is redrawn only when something changed.
            case 18: { // clear position
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index);
                    boolean changed = false;
                    if (isCurrent) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletion goes through the bound cache service or, when unbound, through a DELETE
            // intent.
            case 19: { // remove from cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            intent = new Intent(
                                    "com.mivorio.dev897117.app1027671.AudioCache.action.DELETE", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev897117.app1027671.extra.FROM_URI",
                                    audioItem.url);
                            startService(intent);
                        } else {
                            audioCacheService.deleteFile(audioItem.url);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the screen, restores dialog and menu state from the bundle, reads the auto-play
        // track from the intent and then either loads, builds or waits for the playlist. Binding
        // and receivers are left to onStart.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio588512_activity_title);

        // Setting the inflated id to NO_ID lets the inflated controls keep the id from their own
        // layout; when inflation gives no view the stub is hidden.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);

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
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView =
                (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean blockLoad = false;
        if (savedInstanceState != null) {
            showingTrackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml =
                    savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem =
                    (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was pending before recreation blocks use of a stored playlist copy,
            // giving a zero age limit below.
            blockLoad = pendingTrackInfoItem != null;
            trackInfoTitle =
                    savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum =
                    savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist =
                    savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear =
                    savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                    savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                    savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText =
                    savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // If the manager is already loading, for example for an earlier instance, no second
        // request is sent; its broadcast will reach this instance once the receiver is registered
        // in onStart.
        if (!Audio588512_PlaylistManager.isLoading(this)) {

            int resFilesId = R.array.Audio588512_track_files;

            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio588512_track_types, resFilesId);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A fresh start accepts a stored copy up to one day old; a restore with a pending
                // fetch or an open info dialog passes 0.
                long maxAge = blockLoad || showingTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAge);
            } else {
                // Playlists that need no expansion are built straight from the resource arrays,
                // with the saved modes, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio588512/playlist_98";
                expander = expander.fromResources(this,
                        R.array.Audio588512_track_files,
                        R.array.Audio588512_track_titles,
                        R.array.Audio588512_track_descriptions,
                        R.array.Audio588512_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshTrackList();
            }

        } else {
            // After recreation these flags came from the bundle, so they are only worked out again
            // for a fresh instance.
            if (savedInstanceState == null) {
                int resFilesId = R.array.Audio588512_track_files;

                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio588512_track_types, resFilesId);
                needRefreshAction = playlistExpandable;
            }
            // An expansion still running shows the refresh progress, deferred until the menu
            // exists if needed.
            if (Audio588512_PlaylistManager.isExpanding(this)) {
                startProgress();
            }
        }

        // Ensure that the hardware volume controls affect the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout bannerLayout;
        bannerLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, bannerLayout);
        WindowManager win = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Rotation is recorded once here.
        Display defaultDisplay = win.getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }
        // White selects the theme's colours for the controls.
        applyColorTheme(Color.WHITE);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The progress dialog's cancel aborts a running fetch and removes the dialog, but only
        // when a task exists; the info dialog clears showingTrackInfo on OK or cancel so it is not
        // rebuilt after recreation.
        Dialog dialog;
        switch(id) {
            case DIALOG_PROGRESS:
                ProgressDialog progressDialog;
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(
                        getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;
                                    removeDialog(DIALOG_PROGRESS);
                                }
                            }
                        });
                break;
            case DIALOG_TRACK_INFO:
                trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is forced onto the action bar with its icon when sharing is enabled and
        // removed otherwise.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOptionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists. A progress request stored by
        // startProgress before the menu existed is applied now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy() {
        // The fetch is cancelled and its item dropped so no callback shows a dialog for this
        // instance, and the service reference is released.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        switch (item.getItemId()) {
            // This action always shows the no_current_track message.
            case R.id.goto_current_track: {
                String text = getString(R.string.no_current_track);
                Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.refresh: {
                // The scroll row is saved before expansion so the rebuilt list can return to it.
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio588512_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio588512");
                break;
            }
            case R.id.share: {
                // The service's title is preferred when it is prepared, with the URL added for
                // remote items; otherwise the playlist's current item is used, and an empty result
                // falls back to a generic label.
                String sourceText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            (!title.equals(getString(R.string.no_track)))) {
                        sourceText = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (sourceText.length() > 0) {
                            sourceText += " ";
                        }
                        sourceText += item2.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    sourceText = buildListeningText(playlist.getCurrentItem());
                }
                if (sourceText.length() == 0) {
                    sourceText = getString(
                            R.string.listening_to, TrackLabels.getLabel(this, currentIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, sourceText);
                startActivity(intent);
                break;
            }
            // Shuffle items apply the mode but leave consumed false, so the base class handles
            // them too.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                consumed = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                consumed = false;
                break;
            // Repeat items need a playlist; without one nothing is applied and the item goes to
            // the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    consumed = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    consumed = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    consumed = false;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                consumed = false;
                break;
        }
        return consumed || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // The scroll row is saved each time the activity is paused; the retained flag resets until
        // the next retain call.
        super.onPause();
        saveScrollPosition();
        configurationRetained = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For the progress dialog, starts the fetch that fits the item: live streams get an HTML
        // status fetch unless their URL failed before, assets get an AssetInfoTask on the opened
        // file, and other items a MetadataFetchTask on their URL. Without a pending item the
        // progress dialog is removed through a handler post.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_PROGRESS:
                final AudioItem trackItem = pendingTrackInfoItem;
                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        if (isNewBadHtml(trackItem.url)) {
                            pendingTrackInfoItem = trackItem;
                            HtmlFetchTask.LoadCallback listener =
                                    new HtmlFetchTask.LoadCallback() {
                                        @Override
                                        public void onLoaded(
                                                final ShoutcastInfo shoutcastInfo) {
                                            showTrackInfoDialog(trackItem, shoutcastInfo);
                                        }

                                        @Override
                                        public void onError(String url, int code) {
                                            // The failing URL is remembered so the next request
                                            // for it skips the fetch and shows the basic dialog.
                                            lastBadHtml = trackItem.url;
                                            showTrackInfoDialog(trackItem, ShoutcastInfo.empty());
                                        }
                                    };
                            HtmlFetchTask htmlFetchTask = new HtmlFetchTask(listener);
                            trackInfoTask = htmlFetchTask;
                            htmlFetchTask.execute(trackItem.url);
                        } else {
                            // A stream that failed before goes straight to the dialog without a
                            // network fetch.
                            showTrackInfoDialog(trackItem, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingTrackInfoItem = trackItem;
                        TrackInfoListener listener =
                                new TrackInfoListener() {
                                    @Override
                                    public void onTrackInfo(TrackInfo info) {
                                        // The dialog update is posted to the handler, while
                                        // pendingTrackInfoItem and the task are cleared in the
                                        // callback itself, before the posted code runs.
                                        if (handler != null) {
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    removeDialog(DIALOG_PROGRESS);
                                                    showingTrackInfo = true;
                                                    trackInfoScrollY = 0;
                                                    trackInfoTitle = trackItem.title;
                                                    trackInfoShoutcast = "";
                                                    // Null info gives empty artist, album and year,
                                                    // which hides those sections.
                                                    trackInfoArtist = info != null ? info.artist : "";
                                                    trackInfoAlbum = info != null ? info.album : "";
                                                    trackInfoYear = info != null ? info.year : "";
                                                    trackInfoDescription = trackItem.description;
                                                    showDialog(DIALOG_TRACK_INFO);
                                                }
                                            });
                                        }
                                        pendingTrackInfoItem = null;
                                        trackInfoTask = null;
                                    }

                                    @Override
                                    public void onCancelled() {
                                        if (handler != null) {
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    removeDialog(DIALOG_PROGRESS);
                                                }
                                            });
                                        }
                                        pendingTrackInfoItem = null;
                                        trackInfoTask = null;
                                    }
                                };

                        if (trackItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            trackInfoTask = assetInfoTask;
                            try {
                                String url = trackItem.url;
                                String folder = playlist != null ? playlist.folder : null;
                                // A non-empty playlist folder is prefixed, so folder music and URL
                                // a.mp3 open music/a.mp3.
                                if (folder != null && !("".equals(folder))) {
                                    url = folder + "/" + url;
                                }
                                // openFd throws if the asset doesn't exist.
                                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(url);
                                assetInfoTask.execute(assetFileDescriptor);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfoDialog(trackItem, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            MetadataFetchTask metadataFetchTask =
                                    new MetadataFetchTask(listener);
                            trackInfoTask = metadataFetchTask;
                            metadataFetchTask.execute(trackItem.url);
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_PROGRESS);
                            }
                        });
                    }
                }
                break;
            case DIALOG_TRACK_INFO:
                // Each section (heading, divider line, text) is shown only when its value is
                // non-empty and hidden otherwise; an empty title falls back to track_has_no_title.
                // The scroll offset is applied in a post so it runs after the description is laid
                // out.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String title;
                        if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                            title = getString(R.string.track_has_no_title);
                        } else {
                            title = trackInfoTitle;
                        }
                        textView.setText(title);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)
                                    trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the shuffle and repeat sub-menu items that match the current modes before the
        // menu opens.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int menuItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = subMenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                menuItem = subMenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the ringtone, notification and alarm requests from
        // ensureStoragePermission; only a grant of the first permission continues to setAsSound.
        // The stored request is cleared after any result, including codes passed on to the base
        // class.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Expandable playlists re-sync on restart from the manager's stored status: EXPANDED
        // expands again, SAVED reloads with a one-day limit, and other statuses do nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status =
                    Audio588512_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
        // Marks the instance as retained across a configuration change.
        configurationRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending fetch item, info dialog fields, menu flags and title are saved for onCreate
        // to restore; the dialog's scroll offset is read here, at save time.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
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
        super.onStart();
        // bindService's result only says the bind was accepted; cacheServiceBound is set from it
        // before onServiceConnected runs.
        if (!cacheServiceBound) {
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }

        playerType = PodcastPreferences.getPlayerType(this);

        // The service is bound with a START intent; bindingInProgress keeps repeated onStart calls
        // from binding twice before onStop clears it.
        if (!serviceBound && !bindingInProgress) {
            bindingInProgress = true;
            Intent intent =
                    new Intent("com.mivorio.dev897117.app1027671.audio.action.START", null,
                            Audio588512.this, AudioService.class);
            intent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers register only when absent, each for exactly the actions its onReceive checks.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev897117.app1027671.broadcast.STATE_CHANGED");
            intentFilter.addAction(
                    "com.mivorio.dev897117.app1027671.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev897117.app1027671.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev897117.app1027671.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev897117.app1027671.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev897117.app1027671.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev897117.app1027671.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev897117.app1027671.Audio588512.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev897117.app1027671.Audio588512.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev897117.app1027671.Audio588512.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev897117.app1027671.Audio588512.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev897117.app1027671.Audio588512.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Runs before the service connects, so on a fresh start this shows the disabled state
        // until onServiceConnected refreshes again.
        refreshPlaybackControls();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The time label is left visible and the blinker stopped, then the services are unbound,
        // the playlist saved when expandable and no save is running, the cache task cancelled and
        // the receivers removed.
        showCurrentTime();
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (playlistExpandable && !Audio588512_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindingInProgress = false;
        }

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

        // Dropped so the next refresh looks them up again instead of using views from before the
        // stop.
        trackTitleView = null;
        seekBar = null;

        stopProgress();
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Background task that reconciles cache records with files and playback. For each playlist
     * item with a record, a completed flag is cleared when caching is off or the file is gone, a
     * DOWNLOADED state becomes completed or NONE, queued items download when auto-download is on,
     * and a playing or streaming state on a non-current item becomes STOPPED. The current item's
     * state is then set from the service. doInBackground returns whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio588512 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object... params) {
            boolean changed = false;
            // Nothing is checked without both a playlist and a bound cache service.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CachePrefs.isCacheEnabled();
                boolean queueEnabled = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is compared
                    // instead of the service's item.
                    AudioItem currentItem = isPlayingThisPlaylist
                            ? activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.url;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
                                if (cacheItem.completed) {
                                    if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemCompleted(key, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemCompleted(key, true);
                                    } else {
                                        activity.audioCacheService.setItemState(key, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (queueEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.url);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingThisPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setItemState(key, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }

                            }
                            // The current track's state follows the service: streaming or playing
                            // while it plays, paused while paused, and unchanged otherwise.
                            if (isPlayingThisPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    activity.audioCacheService.setItemState(key, activity.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(key, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file checks run; queue and playback states
                    // are left as they are.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.url;
                            if (activity.audioCacheService.hasItem(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
                                if (cacheItem.completed) {
                                    if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemCompleted(key, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemCompleted(key, true);
                                    } else {
                                        activity.audioCacheService.setItemState(key, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected void onPostExecute(final Object result) {
            // The list is redrawn only when the task was not cancelled and changed something.
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


}
