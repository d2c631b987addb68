/*
 * Shows one fixed playlist, plays it through a bound AudioService and offers actions on each
 * track: set as ringtone, notification or alarm sound, share, track info and cache downloads. At
 * startup the playlist is either asked for from the Audio588519_PlaylistManager service, which
 * answers by local broadcast to PlaylistManagerReceiver, or built straight from resource arrays. A
 * loaded playlist is handed to the service through restoreServicePlaylist and the static
 * setCurrentPlaylist hand-off. AudioServiceReceiver keeps the seek bar, times, title and
 * play/pause buttons in step with playback broadcasts. onStart binds the audio and cache services
 * and registers the receivers, and onStop undoes each of those steps. Shuffle and repeat modes are
 * stored in SharedPreferences, and getShuffleMode and getRepeatMode read them back for every icon,
 * menu and playlist update.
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
 * The two adapter listener interfaces let taps on playlist rows reach this activity.
 * refreshPlaylistView passes the activity itself to the PlaylistAdapter constructor, and
 * View.OnClickListener covers the play, pause, previous, next, shuffle and repeat buttons wired up
 * in onCreate.
 */
public class Audio588519 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.TrackClickListener {

    /**
     * Key in the getPrefs file for the shuffle mode. The value is stored as the enum constant's
     * name(), and loadSavedShuffleMode turns it back with valueOf, so a renamed constant would no
     * longer parse.
     */
    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Key in the getPrefs file for the repeat mode, stored as the enum name() and read back with
     * Playlist.RepeatMode.valueOf in loadSavedRepeatMode.
     */
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Managed dialog id for the finished track-information dialog. onCreateDialog builds it and
     * onPrepareDialog fills it from the trackInfo fields each time it is shown.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * Managed dialog id for the spinner shown while track information is looked up. The lookup
     * itself is started from onPrepareDialog, so showing this dialog is what starts the work.
     */
    private static final int GETTING_TRACK_INFO_DIALOG = 3;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission.
     * onActivityResult matches on it, and it cannot clash with the permission request codes 1 to 3
     * used with requestPermissions.
     */
    private static final int REQUEST_CODE_SETTINGS = 50;


    /**
     * Current track status string.
     */
    private String statusText;

    /**
     * Service that plays the audio.
     */
    private AudioService audioService;

    /**
     * Audio service broadcast receiver.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Local broadcast manager.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Service that caches the media files.
     */
    private AudioCacheService audioCacheService;

    /**
     * True if the cache service is attached.
     */
    private boolean cacheBound;

    /**
     * Broadcast receiver for service that sets track as ringtone.
     **/
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Broadcast receiver for service that manages the playlist.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Type code of a set-as-sound request waiting on a permission answer: 1 ringtone, 2
     * notification sound, 3 alarm sound, or -1 when nothing waits. Each outcome path (grant,
     * denial, cancel, settings result) puts it back to -1.
     */
    private int pendingRingtoneType = -1;

    /**
     * Playlist index that goes with pendingRingtoneType. It is set together with the type and
     * cleared to -1 with it, and onRequestPermissionsResult passes it to setAsSound once the grant
     * arrives.
     */
    private int pendingTrackIndex = -1;

    /**
     * Inflated view of the track information dialog.
     */
    private View trackInfoView;

    /**
     * Static, so its value is kept across activity instances for as long as the process lives.
     */
    private static boolean firstLaunch = true;
    /**
     * One gate shared by every instance of the activity. shouldShowAds asks it with the key "none"
     * whether ads may be shown.
     */
    private static MivorioActivity.AdGate adGate = new MivorioActivity.AdGate();

    /**
     * Asynchronous task to sync cache.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Saved information for track information.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo fields hold what the track-information dialog displays. onSaveInstanceState
     * writes them out and onCreate reads them back, so onPrepareDialog can rebuild the dialog
     * after a configuration change.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose information is being fetched. It is set before GETTING_TRACK_INFO_DIALOG is
     * shown and cleared when the lookup ends or is cancelled, and a saved non-null value makes
     * onCreate load the playlist with a maximum age of 0.
     */
    AudioItem pendingItem;
    /**
     * Background lookup in progress. The spinner's cancel listener and onDestroy call cancel(true)
     * on it, and it is nulled when the lookup finishes or fails.
     */
    TrackInfoTask metadataTask;
    /**
     * URL of the last live stream whose lookup gave no usable information. hasChangedHtml compares
     * against it so the same stream is not fetched again, and it is saved in state under
     * "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Whether the track information dialog is showing.
     */
    boolean showingTrackInfo;

    /**
     * True when the playlist is built by the playlist manager from resource arrays rather than
     * directly. It decides whether onStop saves the playlist, whether onRestart reloads or expands
     * it, and it is saved across configuration changes.
     */
    private boolean playlistExpandable;
    /**
     * Track index used for the fallback share label.
     */
    int currentIndex = -1;
    /**
     * Asks for the first track to be played once both a playlist and a bound service exist.
     * onCreate sets it to false; onServiceConnected and refreshPlaylistView consume it and clear
     * it so the autoplay happens at most once.
     */
    private boolean needsAutoPlay;

    /**
     * Whether this living instance of the activity is maintained when
     * the device is rotated.
     */
    private boolean retainingInstance;

    /**
     * List of tracks. Its adapter is a PlaylistAdapter created lazily in refreshPlaylistView, and
     * many handlers call notifyDataSetChanged on it so rows are rebound against the current
     * playback state.
     */
    protected RecyclerView recyclerView;
    /**
     * Layout manager for the playlist list, also used by saveListPosition and restoreListPosition
     * to read and set the scroll position.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Saved menu item for Refresh.
     */
    private MenuItem refreshMenuItem;

    /**
     * Menu button animation state variable.
     */
    private boolean refreshAnimating;

    /**
     * Flag if refresh action should be shown
     */
    private boolean needRefreshAction;

    /**
     * Playlist of tracks.
     */
    private Playlist playlist;

    /**
     * Player type (stream or cache).
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Pending cache task, cleared when the cache service disconnects.
     */
    private AdHelper pendingTask;

    /**
     * Seek bar to show song progress.
     */
    private SeekBar seekBar;

    /**
     * TextView to show current track progress.
     */
    private TextView currentTimeView;

    /**
     * TextView to show total track length.
     */
    private TextView totalTimeView;

    /**
     * TextView to show current track title.
     */
    private TextView trackTitleView;

    /**
     * Play button.
     */
    private ImageButton playButton;

    /**
     * Pause button.
     */
    private ImageButton pauseButton;

    /**
     * The toast to show.
     */
    private Toast toast = null;

    /**
     * Primary theme color for UI controls.
     */
    private int primaryColor = -536870913;

    /**
     * Accent theme color for UI controls.
     */
    private int accentColor = -536870913;

    /**
     * State variables.
     */
    private boolean serviceBound = false;
    /**
     * Set when a bind to the audio service is requested, so onStart does not request a second bind
     * while the first is pending. onStop clears it together with serviceBound.
     */
    private boolean serviceBinding = false;

    /**
     * Whether to show ringtone menu option.
     */
    private boolean showRingtoneMenu = true;
    /**
     * Whether to show notification sound menu option.
     */
    private boolean showNotificationMenu = true;
    /**
     * Whether to show alarm sound menu option.
     */
    private boolean showAlarmMenu = true;
    /**
     * Whether to show share menu option.
     */
    private boolean showShareMenu = true;
    /**
     * Whether to show the share action in the toolbar.
     */
    private boolean showShareAction = true;

    /**
     * State of the blink cycle. Each tick of the blinker applies the current value and then flips
     * it, so the time text alternates between visible and invisible once per tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so it posts to the thread that built the activity. The lookup
     * callbacks use it to touch dialogs and toasts from that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation at the time of last onCreate().
     */
    private int displayRotation = -1;

    /**
     * Track index to play automatically after service connects.
     */
    private int autoPlayTrack = -1;

    /**
     * Background color for music controls strip.
     */
    private int controlsBackgroundColor;

    /**
     * Connection to the audio playback service. On connect it syncs the playlist in one direction
     * or the other and runs any pending autoplay.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service that is read with get(). Because that
            // can give null, the code below tests audioService before use even though serviceBound
            // is set to true.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Brings the controls in line with whatever the service is doing right now, before any
            // broadcast arrives.
            updateControls();
            // The blink is started from the state read at connect time, matching what the Paused
            // branch of AudioServiceReceiver does when a state broadcast comes in.
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Handle pending playlist/AutoPlay
            if (playlist != null && audioService != null) {
                // Three outcomes follow. If the service holds the same playlist, its object is
                // adopted so the activity and the service share one instance. If it holds nothing,
                // ours is given to it. If it holds a different non-empty playlist, neither side is
                // changed.
                Playlist service_playlist = audioService.getPlaylist();
                if (service_playlist != null && service_playlist.size() != 0) {
                    // Service already had a playlist
                    // See if it's the same one
                    if (playlist.isSamePlaylist(service_playlist)) {
                        // Same playlist; take the service one
                        playlist = service_playlist;
                        // Playback started later from this screen begins at position 0, and the
                        // service is told not to resume on its own.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter =
                                (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(service_playlist);
                        }
                    }
                } else {
                    // Get the service up to date
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // An explicit autoplay track from the launching intent takes precedence over
                // needsAutoPlay, which plays index 0. Both flags are cleared so the autoplay runs
                // only on this first connection.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsAutoPlay = false;
                } else if (needsAutoPlay) {
                    playTrack(0);
                    needsAutoPlay = false;
                }
            }

            // Force updating the shuffle and repeat status
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy
            // nulls it.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. The cache sync task and the download, cancel and delete
     * menu actions use it directly when it is bound and fall back to intents when it is not.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef
                    .get();
            cacheBound = true;
            // switchFile is called before mergeAndDelete, so the merge of the per-activity file
            // "Audio588519_cache.dat" acts on the service after it has switched to
            // "audio_cache.dat".
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio588519_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Dropping the pending task on disconnect means nothing holds work meant for a service
            // that is gone.
            pendingTask = null;
        }
    };

    /**
     * Timer than blinks the current time display when paused.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The time view is looked up lazily by setCurrentTimeText, so a tick before that
            // lookup does nothing.
            if (currentTimeView != null) {
                // With blinkVisible false the first tick hides the text, the next shows it, and so
                // on. stopBlinking forces the view visible again whatever the flag holds.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second while playing. It reschedules itself only while
     * audioService.isPlaying() is true, so the chain ends by itself on pause or stop, and it also
     * stops once onStop nulls seekBar.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int seekPosition = audioService.getCurrentPosition();
                String timeString;
                // A position of -1 means the service has no position to report, and the time text
                // then shows "0:00".
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    timeString = TimeFormatter.format(seekPosition);
                } else {
                    seekBar.setProgress(seekPosition);
                    timeString = "0:00";
                }
                setCurrentTimeText(timeString);

                if (audioService.isPlaying()) {
                    // Posted on the seek bar view, so the callback runs on the UI thread alongside
                    // the rest of the control updates.
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Expands the refresh item's action view. If the options menu has not been built yet, the
     * request is kept in refreshAnimating, and onCreateOptionsMenu calls this method again once
     * refreshMenuItem exists.
     */
    private void pauseRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else {
            // Start the animation once the menu item exists
            refreshAnimating = true;
        }
    }

    /**
     * Collapses the refresh item's action view. The flag is cleared in both cases so that a menu
     * built later does not expand it again.
     */
    private void resumeRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Rebuilds the music controls from the service state. The seek bar is looked up again on each
     * call because onStop nulls the field.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // When the service is missing or is playing some other playlist, the controls are
            // reset to an idle display: disabled seek bar, zero times, the no_track title and no
            // blinking.
            if (audioService == null || isPlayingThisPlaylist() == false) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);

                // Only a prepared service has a duration, which becomes the seek bar maximum.
                // Progress and maximum therefore share the service's units, and the same values go
                // through TimeFormatter.format for the labels.
                if (audioService.isPrepared()) {
                    int totalTime = audioService.getDuration();
                    seekBar.setMax(totalTime);
                    // The title is replaced only when it is missing or shows no_track. Error or
                    // status text set by broadcasts survives, and playTrack nulls trackTitleView
                    // to force this branch.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Update current time display
                    String timeString;
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        timeString = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTimeText(timeString);

                    // Update total time display
                    int totalDuration = audioService.getDuration();
                    if (totalDuration != -1) {
                        timeString = TimeFormatter.format(totalDuration);
                    } else {
                        timeString = "0:00";
                    }

                    setTotalTimeText(timeString);

                    // Starts the once-a-second progress chain. Without this post, the position
                    // would only move on POSITION_CHANGED broadcasts.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    // Not yet prepared: progress goes to 0 and the maximum keeps its previous
                    // value until the service is ready.
                    seekBar.setProgress(0);
                }

                // The listener is installed again on each call. Only user drags act on it: they
                // seek the service when it is on this playlist, and the time text follows the drag
                // even when it is not.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser) {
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

                // The pause button is shown only while playing, and updatePlayPauseButtons also
                // checks that this playlist is the one playing.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * The playlist goes to the manager through the static setCurrentPlaylist before the SAVE
     * intent is sent, so it is in place when the service handles the intent. The file name must
     * match the one used by loadPlaylist and expandPlaylist.
     */
    private void savePlaylist() {
        final Intent intent =
                new Intent("com.mivorio.dev897117.app1027671.Audio588519.PlaylistManager.action.SAVE", null,
                        this, Audio588519_PlaylistManager.class);
        final String FILENAME = "Audio588519_playlist.json";
        intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME", FILENAME);
        Audio588519_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Leaves the time text visible, so a stop that arrives during the hidden half of a blink does
     * not leave it hidden.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the share text for a track. For example, title "Song", album "A", no artist and year
     * "2001" give "Song (A, 2001)". A remote track also gets " " and its URL appended. Without a
     * title only the URL is used, and a null track gives an empty string; the result is always
     * wrapped in R.string.listening_to.
     */
    private String buildNowPlayingText(AudioItem track) {
        String text = "";

        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                text = title;

                String album = track.album;
                String artist = track.artist;
                String year = track.year;

                boolean hasAlbum =
                        album != null && album.length() > 0;
                boolean hasArtist =
                        artist != null && artist.length() > 0;
                boolean hasYear =
                        year != null && year.length() > 0;

                // If there is any metadata...
                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";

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
                    text += ")";
                }

                // Now add the track address if it should be shared
                if (track.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += track.url;
                }
            } else {
                // No track title
                String trackUri = track.url;
                if (trackUri != null && trackUri.length() > 0) {
                    text = track.url;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Asks the playlist manager to load the saved playlist file. The answer comes back as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver. maxAgeMillis is passed as
     * the maximum age; onCreate uses 0 when dialog state must be restored.
     */
    private void loadPlaylist(long maxAgeMillis) {
        final Intent intent =
                new Intent("com.mivorio.dev897117.app1027671.Audio588519.PlaylistManager.action.LOAD", null,
                        this, Audio588519_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME",
                "Audio588519_playlist.json");
        intent.putExtra(
                "com.mivorio.dev897117.app1027671.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Display track information dialog
     *
     * @param trackData       The track data.
     * @param shoutcastMetaData The shoutcast meta data.
     */
    private void showTrackInfo(final AudioItem trackData, final ShoutcastInfo shoutcastMetaData) {
        // Clears the lookup state first, so a later cancel of the spinner finds no task and leaves
        // the dialogs alone.
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            // The callback may arrive off the UI thread, so removing the spinner and showing the
            // dialog is posted to the handler.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    String shoutcast = "";
                    // ShoutcastInfo.empty() is compared by identity, so only that exact shared
                    // instance counts as "no data", next to null.
                    if (shoutcastMetaData != null &&
                            shoutcastMetaData != ShoutcastInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        String title = "";
                        // A non-empty stream song title is added under the track title after a
                        // blank line. For example, "Radio", then an empty line, then "Artist -
                        // Song".
                        if (shoutcastMetaData.getSongTitle().length() > 0) {
                            title = trackData.title
                                    + lineSeparator
                                    + lineSeparator
                                    + shoutcastMetaData.getSongTitle();
                        } else {
                            title = trackData.title;
                        }
                        trackInfoTitle = title;

                        // Add shoutcast info to description
                        shoutcast = getString(
                                shoutcastMetaData.online != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline);
                        shoutcast += lineSeparator + getString(
                                R.string.metadata_current_listeners,
                                shoutcastMetaData.currentListeners, shoutcastMetaData.uniqueListeners);
                        shoutcast += lineSeparator
                                + getString(R.string.metadata_peak_listeners,
                                shoutcastMetaData.peakListeners);
                        shoutcast += lineSeparator
                                + getString(R.string.metadata_max_listeners,
                                shoutcastMetaData.maxListeners);
                        shoutcast += lineSeparator
                                + getString(R.string.metadata_bitrate,
                                shoutcastMetaData.bitrate);
                    } else {
                        trackInfoTitle = trackData.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Live-stream results have no artist, album or year, so those fields are
                    // blanked, and onPrepareDialog then hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackData.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Sets showingTrackInfo before showDialog, because onPrepareDialog fills the
                    // dialog only while that flag is true.
                    showDialog(TRACK_INFO_DIALOG);

                    hasChangedHtml(trackData.url);
                }
            });
        }
    }

    /**
     * Shows SEQUENTIAL in the accent color and SHUFFLE in the primary color. SHUFFLE keeps
     * whatever drawable the button already has. The default branch sets the icon with the accent
     * color and returns early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        int theColor = 0;

        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    theColor = accentColor;
                    break;
                case SHUFFLE:
                    theColor = primaryColor;
                    break;
                default:
                    shuffleIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleIcon.setColorFilter(theColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {

        if (playlist != null) {
            // The activity's playlist gets the new mode first, and a switch to SHUFFLE makes a new
            // random order for it.
            playlist.shuffleMode = mode;

            // Reshuffle the track order
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service playlist may be the same object as ours. When it is, hasSameOrder lets the
        // reshuffle below be skipped so the order just made is kept.
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }

        if (serviceList != null) {
            serviceList.shuffleMode = mode;

            // Reshuffle the service's track order as well
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is reshuffled only when hasSameOrder says it does not match
                // ours. An order just shuffled above is therefore not shuffled a second time.
                if (playlist == null || !serviceList.hasSameOrder(playlist)) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        // The mode is saved as the enum name and written with commit(), so getShuffleMode reads
        // the new value straight away.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        // Menu callers pass null, so only the shuffle button shows a toast.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF shows the plain repeat icon in the accent color. ONE_TRACK shows the repeat-one icon in
     * the primary color. ALL_TRACKS shows the plain icon in the primary color: the theme-color
     * filter set first is replaced by the filter applied after the switch.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        int theColor = 0;

        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (mode) {
                case OFF:
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    theColor = accentColor;
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    theColor = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(
                            ThemeUtils.resolveColor(
                                    this, R.attr.colorPrimary));
                    theColor = primaryColor;
                    break;
                default:
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIcon.setColorFilter(theColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Updates the service through its setter and the local playlist through its field, then the
     * icon and the saved preference, so all four agree on the mode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; back or a
     * touch outside goes to the cancel listener instead. Callers rely on that split to clear their
     * pending state.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClick)
            .setNegativeButton(android.R.string.cancel, onClick)
            .setOnCancelListener(onCancel)
            .create()
            .show();
    }

    /**
     * Exactly one of play and pause is visible. For example, showPause true while another playlist
     * is playing becomes false, so play stays visible.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        // We never want to show pause if the current-playlist service is playing something else
        showPause = showPause && isPlayingThisPlaylist();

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
     * Checks whether the address differs from the last one that gave no track info.
     *
     * @param html
     * @return true if the address is not the last bad one.
     */
    private boolean hasChangedHtml(String html) {
        // A null URL returns false, so a track with no URL counts as unchanged and gets no fetch.
        return html != null &&
                !html.equals(lastBadHtml);
    }

    /**
     * Records the request, then takes one of three paths: explain and ask, ask directly, or act at
     * once if storage permission is already held. The request code sent with requestPermissions is
     * the type (1 to 3), so onRequestPermissionsResult can map the answer back to a sound type.
     */
    private void requestStoragePermission(int type, int trackIndex) {
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;

        int permission = ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Case labels are matched by value, so having default listed first
                                // does not change which branch BUTTON_POSITIVE or BUTTON_NEGATIVE
                                // takes.
                                switch (which) {
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRingtoneType still holds the type set at the top
                                        // of the method, so the request code matches the
                                        // direct-request path below.
                                        ActivityCompat.requestPermissions(Audio588519.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission is okay; call set-as-sound for the track
            switch (type) {
                // Maps the type code to the RingtoneManager constant: 1 ringtone, 2 notification,
                // 3 alarm. Any other value plays nothing, but the pending fields are still
                // cleared.
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * One Toast is reused, so quick messages replace the text on screen instead of lining up one
     * after another.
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
     * Before API 23 there is no runtime write-settings check, so the method returns true. From API
     * 23 Settings.System.canWrite gives the answer.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Opens the system screen where the user allows this package to change settings. On return,
     * onActivityResult sees REQUEST_CODE_SETTINGS and continues with requestStoragePermission if
     * permission was granted, or clears the pending request.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev897117.app1027671"));
                                startActivityForResult(intent, REQUEST_CODE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * The view is looked up lazily and kept, so later calls skip findViewById.
     */
    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView =
                    (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Applies the primary color to all UI elements -- theme colors only.
     *
     * @param color the color to use, or -1 to derive it from the theme
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            // Derive the primary color from the toolbar theme
            int themeResId = ThemeUtils.getAttrResourceId(
                    this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeResId));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        accentColor = primaryColor;

        int themeResId = ThemeUtils.getAttrResourceId(
                this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            accentColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(this, themeResId),
                    primaryColor);
        }

        // These are local lookups that shadow the playButton and pauseButton fields; each control
        // is tinted only if it is in the layout.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }

        TextView titleView =
                (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }

        TextView timeView =
                (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(primaryColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon =
                (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(accentColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(accentColor,
                    PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView =
                (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(primaryColor);
        }
    }

    /**
     * Handle theme color changes.
     * @param controlsColor current background color
     * @param themeColor current theme color
     */
    @Override
    protected final void applyColors(int controlsColor, int themeColor) {
        // A controlsColor of -1 leaves the controls background as it is, while the theme color is
        // applied in every case.
        if (controlsColor != -1) {
            controlsBackgroundColor = controlsColor;

            LinearLayout llayout =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (llayout != null) {
                llayout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColors(themeColor);
    }

    /**
     * Sets the track as the desired type of sound (if we have access).
     *
     * @param soundIndex
     */
    private void setAsSound(int soundIndex, final int ringtoneType) {
        // The checks run in order: external storage mounted, a playlist present, a valid index,
        // not a live stream, and for a ringtone only, a device with telephony. Each failed check
        // shows its own toast and ends the method.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        } else if (playlist == null) {
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem selectedItem = null;
        if (playlist.isValidIndex(soundIndex)) {
            selectedItem = playlist.getItem(soundIndex);
        }

        if (selectedItem == null) {
            Toast.makeText(this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        } else if (selectedItem.type.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        } else if (!hasTelephony() && ringtoneType == RingtoneManager
                .TYPE_RINGTONE) {
            Toast.makeText(this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // The work is done by SetRingtoneService, which receives the item, the playlist folder and
        // the RingtoneManager type; its result is sent as a local broadcast to
        // SetRingtoneReceiver.
        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
        setRingtoneIntent.putExtra("com.mivorio.dev897117.app1027671.SetRingtoneService.AUDIO_ITEM", selectedItem);
        setRingtoneIntent.putExtra("com.mivorio.dev897117.app1027671.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        setRingtoneIntent.putExtra("com.mivorio.dev897117.app1027671.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

        startService(setRingtoneIntent);
    }

    /**
     * The view is looked up lazily. blinker and stopBlinking use the same field, so they do
     * nothing until this method or updateControls has run once.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView =
                    (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Start playing the track at specified index.
     */
    private void playTrack(int trackIndex) {
        // The local playlist's index moves even when no service is bound. The item is taken from
        // the adapter, whose positions are used as playlist indexes here.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }

        // Playback starts only with an item and a service. The playlist is handed over first, then
        // a play intent carrying the index is started.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                            Audio588519.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev897117.app1027671.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Nulling the cached title view makes updateControls treat the title as missing, so it
            // takes the service's now-playing text for the new track.
            trackTitleView = null;
            // When not bound, binding with the same play intent makes onServiceConnected refresh
            // the controls; when bound, they are refreshed now.
            if (!serviceBound) {
                serviceBinding = true;

                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Set the track title or status display text.
     *
     * @param text
     */
    private void setTrackTitle(String text) {
        // statusText is stored even when the view is not found, so it can be saved in
        // onSaveInstanceState and compared with no_track by the receiver.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView =
                    (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Accepts only the three RingtoneManager types and throws IllegalArgumentException for any
     * other value. The result is used inside the setAsSound toasts.
     */
    private String getSoundTypeName(int type) {
        int stringResId = 0;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                stringResId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                stringResId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(stringResId);
    }

    /**
     * Yields "audio_event": the lower-cased "Audio" followed by "_event".
     */
    private static String getEventName() {
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * Asks the playlist manager to expand the playlist from the four resource arrays. A base
     * playlist carrying the current modes and this class as owner is placed in the static slot
     * first. With SAVE_AFTER_EXPANDING the manager also saves the result, and PLAYLIST_EXPANDED or
     * an ERROR_EXPANDING status later stops the refresh animation.
     */
    private void expandPlaylist() {
        final Intent intent =
                new Intent("com.mivorio.dev897117.app1027671.Audio588519.PlaylistManager.action.EXPAND", null,
                        this.getApplicationContext(),
                        Audio588519_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio588519/playlist_105";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio588519_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio588519_track_files);
        intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio588519_track_titles);
        int descResId = R.array.Audio588519_track_descriptions;
        intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                descResId);
        intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio588519_track_types);
        final String FILENAME = "Audio588519_playlist.json";
        intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME", FILENAME);
        intent.putExtra(
                "com.mivorio.dev897117.app1027671.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Starts the refresh animation as the request is sent; the receiver stops it when the
        // manager answers.
        pauseRefreshAnimation();
    }

    /**
     * Refresh the playlist view.
     */
    private void refreshPlaylistView() {
        // Creates the adapter the first time and afterwards only swaps its playlist, so the list
        // keeps its adapter across reloads. The saved scroll position is then restored.
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio588519);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter playlistAdapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Handle pending AutoPlay mode
        if (playlist != null && audioService != null) {
            // Autoplay here starts a track only if the service is stopped, or paused on a
            // different playlist. For example, a service paused on this same playlist keeps its
            // paused track, yet the flags are cleared so no later autoplay happens.
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean shouldPlayTrack = audioService.isStopped() ||
                        (audioService.isPaused() &&
                                !isSamePlaylist);
                if (shouldPlayTrack) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                needsAutoPlay = false;
            } else if (needsAutoPlay) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean shouldPlayTrack = audioService.isStopped() ||
                        (audioService.isPaused() &&
                                !isSamePlaylist);
                if (shouldPlayTrack) {
                    playTrack(0);
                }
                needsAutoPlay = false;
            }
        }
    }

    /**
     * Bring the service playlist in line with a newly loaded playlist.
     */
    private void restoreServicePlaylist(Playlist newPlaylist) {
        // Hands newPlaylist to the service while keeping the service's place in it. If the service
        // holds a list that is not newPlaylist itself and has a different id from newPlaylist, the
        // method returns without touching the service. That leaves playback of another playlist
        // alone. If the service has no playlist at all, newPlaylist is simply set on it.
        if (audioService != null && newPlaylist != null) {
            Playlist service_playlist = audioService.getPlaylist();
            if (service_playlist != null) {
                if (service_playlist != newPlaylist) {
                    if (!service_playlist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // We need to restore the current index as well
                    int currentIndex = service_playlist.getCurrentIndex();
                    if (currentIndex == -1 ||
                            !AudioItem.areSame(service_playlist.getItem(currentIndex),
                                    audioService.getCurrentItem())) {
                        // Find the item for the current track
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            currentIndex = newPlaylist.indexOf(currentTrack);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentTrack.url);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An index of -1, meaning not found, leaves the new playlist's own index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copies the service's playback state into the playlist, including when the
                // service already holds this same object.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * A private preferences file with a fixed name that holds the shuffle and repeat modes. It is
     * separate from getPreferences, which saveListPosition uses for the scroll index.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs =
                getSharedPreferences("com.mivorio.dev897117.app1027671.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * loadSavedRepeatMode falls back to OFF's name when nothing is stored, so it returns null only
     * when getPrefs returns null. Only then are the playlist, the service and finally OFF tried.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                // Default to repeat off
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: the saved value first, then the playlist, then the service,
     * then SEQUENTIAL, with the fallbacks reached only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                // Default to sequential
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeString =
                    prefs.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode
            // constant name.
            mode = Playlist.RepeatMode.valueOf(modeString);
        }
        return mode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeString = prefs.getString(KEY_PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            // valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode
            // constant name.
            mode = Playlist.ShuffleMode.valueOf(modeString);
        }
        return mode;
    }

    /**
     * Restore the last-viewed playlist position.
     */
    private void restoreListPosition() {
        // Reads listIndex from the activity's own preferences, defaulting to 0, and scrolls there.
        // The scroll is skipped only while layoutManager is still null.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Save the current playlist position.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, which happens on a very short list area; index 0
            // is saved instead.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    // Player state and current track are stored next to the scroll index only when
                    // a playlist exists, and all of it is written with a single commit.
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
     * Check if we are playing a track in the current playlist.
     *
     * @return True if the current service track is in our current playlist.
     */
    private boolean isPlayingThisPlaylist() {
        // Identity of the playlist, not of the track, decides this. Many handlers use it to ignore
        // broadcasts and button presses that belong to another playlist.
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Brings the cache service's record for each playlist track in line with the files on disk and
     * the current playback state. doInBackground returns whether anything changed, and
     * onPostExecute redraws the list only in that case.
     */
    final class CacheSyncTask extends AsyncTask {

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean hasChanged = false;
            if (playlist != null && audioCacheService != null) {
                // With the cache setting off, keepFile is false, so every completed entry is
                // treated as having no file and is marked incomplete.
                boolean keepFile = CachePrefs.isCacheEnabled();
                boolean rePlay = CachePrefs.isAutoDownloadEnabled();

                if (audioService != null) {
                    // If we are playing this playlist, get the current item.
                    boolean isPlaying = playlist.isSamePlaylist(
                            audioService.getPlaylist());
                    // When the service is on another playlist, an empty placeholder stands in for
                    // the current item; isCurrent is then only used together with isPlaying, which
                    // is false.
                    AudioItem currentItem = isPlaying ?
                            audioService.getCurrentItem() : AudioItem.empty();

                    int numItems = playlist.size();
                    // The loop checks isCancelled() on every pass, so cancel(true) from onStop
                    // ends it between items.
                    for (int i = 0; i < numItems && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String itemUrl = item.url;
                            boolean isCurrent = item.isSameAs(currentItem);

                            // Examine the cache state for the item
                            if (audioCacheService.hasItem(itemUrl)) {
                                CacheItem cacheItem =
                                        audioCacheService.getCacheItem(itemUrl);

                                // Get the cache state and clean it up if needed
                                if (cacheItem.completed) {
                                    boolean fileExists = keepFile &&
                                            audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(
                                            audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!fileExists) {
                                        audioCacheService.setItemCompleted(itemUrl, false);
                                        hasChanged = true;
                                    }
                                } else if (cacheItem.state ==
                                        CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = keepFile &&
                                            audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(
                                            audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (fileExists) {
                                        audioCacheService.setItemCompleted(itemUrl, true);
                                    } else {
                                        audioCacheService.setItemState(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                    hasChanged = true;
                                }

                                // The state was read before the calls above, so it is the state
                                // from before this pass. A QUEUED item is downloaded again when
                                // auto-download is on, unless it cannot be downloaded or is a live
                                // stream.
                                CacheItem.CacheState state = cacheItem.state;
                                if (rePlay &&
                                        state == CacheItem.CacheState.QUEUED) {
                                    // Re-issue the download if needed.
                                    if (item.isDownloadable() &&
                                            !item.type.isLiveStream()) {
                                        audioCacheService.download(item.url);
                                    }
                                } else {
                                    // An item marked PLAYING or STREAMING that is not the track
                                    // actually playing is set to STOPPED.
                                    if ((state ==
                                            CacheItem.CacheState.PLAYING ||
                                            state ==
                                                    CacheItem.CacheState.STREAMING) &&
                                            !(isPlaying && isCurrent)) {
                                        // Clean up incorrectly-marked item
                                        audioCacheService.setItemState(itemUrl, CacheItem.CacheState.STOPPED);
                                        hasChanged = true;
                                    }
                                }
                            }

                            // For the track actually playing, the record mirrors the service:
                            // STREAMING or PLAYING while it plays, PAUSED while paused, and
                            // unchanged when stopped.
                            if (isPlaying && isCurrent) {
                                // If the item is currently playing, set its
                                // cache state accordingly.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setItemState(itemUrl, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService.setItemState(itemUrl, CacheItem.CacheState.PLAYING);
                                    }
                                    hasChanged = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setItemState(itemUrl, CacheItem.CacheState.PAUSED);
                                    hasChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // We aren't playing this playlist, so just
                    // examine the cache state for the playlist items
                    // and mark them if they aren't in cache.
                    int numItems = playlist.size();
                    // Without a service, only entries that are actually cleaned up count. A
                    // completed entry with its file present, and any state other than completed or
                    // DOWNLOADED, skip to the next item through continue.
                    for (int i = 0; i < numItems && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String itemUrl = item.url;

                            // Examine the cache state for the item
                            if (audioCacheService.hasItem(itemUrl)) {
                                final CacheItem cacheItem =
                                        audioCacheService.getCacheItem(itemUrl);

                                // Get the cache state and clean it up if needed
                                if (cacheItem.completed) {
                                    boolean fileExists = keepFile &&
                                            audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(
                                            audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!fileExists) {
                                        audioCacheService.setItemCompleted(itemUrl, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.state ==
                                        CacheItem.CacheState.DOWNLOADED) {
                                    if (keepFile &&
                                            audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(
                                            audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        audioCacheService.setItemCompleted(itemUrl, true);
                                    } else {
                                        audioCacheService.setItemState(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }

                                hasChanged = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }
            // Boxed to Boolean by autoboxing; onPostExecute casts it back.
            return hasChanged;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean hasChangedFiles = (Boolean) result;
            // The list is redrawn only if the task was not cancelled and something changed, so an
            // unchanged cache causes no rebind.
            if (!isCancelled() && hasChangedFiles && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Receiver for messages from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored while the service plays another playlist, so another
            // screen's playback never changes these controls.
            boolean isRightPlaylist = isPlayingThisPlaylist();
            if (!isRightPlaylist) {
                return;
            }

            if ("com.mivorio.dev897117.app1027671.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr =
                        intent.getStringExtra("com.mivorio.dev897117.app1027671.extra.STATE");
                intent.getIntExtra("com.mivorio.dev897117.app1027671.extra.PLAYER_TYPE", 0);
                // The state arrives as the enum name and is parsed back with valueOf.
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateStr);

                switch (state) {
                    case Stopped:
                        // Reset the Seekbar
                        if (seekBar == null) {
                            seekBar =
                                    (SeekBar) Audio588519.this.findViewById(
                                            R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // Clear the track title
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // updateControls reads duration and position and restarts the progress chain,
                    // and the buttons and blink are then set for playing.
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Pausing switches to the play button and starts the blinking time. Playing,
                    // Preparing and Stopped each call stopBlinking, and those are what end the
                    // blink.
                    case Paused:
                        updatePlayPauseButtons(false);

                        // Start blinking current time
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    // While preparing, the title takes the service's now-playing text and the
                    // pause button is shown, so the user can stop a slow start.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    default:
                        break;
                }

                // Each state change redraws the list so rows are rebound against the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev897117.app1027671.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts are applied only while the seek bar field is set, which is
                // from updateControls until onStop.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev897117.app1027671.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    String timeString = TimeFormatter.format(seekPos);
                    setCurrentTimeText(timeString);
                }
            } else if ("com.mivorio.dev897117.app1027671.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying =
                        intent.getStringExtra("com.mivorio.dev897117.app1027671.extra.NOW_PLAYING_TEXT");

                // Ensure there is now-playing text
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() ==
                        AudioService.PlaybackState.Stopped) {
                    if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        // Blank the now playing text while the service is stopped
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev897117.app1027671.broadcast.TRACK_CHANGED".equals(action)) {
                // The controls get the status text from the service.
            } else if ("com.mivorio.dev897117.app1027671.broadcast.ERROR".equals(action)) {
                // Update the status text
                String text =
                        intent.getStringExtra("com.mivorio.dev897117.app1027671.extra.ERROR_MESSAGE");
                // A null error message leaves the title as it is.
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * Audio cache service receiver.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Set as ringtone, notification or alarm broadcast receiver.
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
     * Receiver for messages from the playlist manager service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // wasPlayingMe is worked out before the playlist field is replaced: it is true when
            // the service has no playlist or holds one matching the old playlist. Only then is the
            // service switched to the loaded list below.
            if ("com.mivorio.dev897117.app1027671.Audio588519.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean wasPlayingMe = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                // Apply modes to new playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio588519_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Repair the service playlist if needed
                    restoreServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Always save the live playlist
                    savePlaylist();
                    // Update Audio Service if needed
                    if (wasPlayingMe) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Update the controls
                    updateControls();

                    // As in onServiceConnected, blinking is resumed when the service turns out to
                    // be paused on this playlist.
                    if (audioService != null &&
                            isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        // Start blinking the time
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev897117.app1027671.Audio588519.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Open the manager service to expand the playlist
                expandPlaylist();
            } else if ("com.mivorio.dev897117.app1027671.Audio588519.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like PLAYLIST_LOADED, but with no save, since the expand request already
                // asked the manager to save, and with no updateControls call.
                boolean wasPlayingMe = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                // Apply modes to new playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio588519_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Repair the service playlist like above
                    restoreServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Update Audio Service if needed
                    if (wasPlayingMe) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                }
                // The refresh animation stops even when no expanded playlist was found.
                resumeRefreshAnimation();
            } else if ("com.mivorio.dev897117.app1027671.Audio588519.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev897117.app1027671.Audio588519.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status arrives as a PlaylistStatus name. Only ERROR_EXPANDING acts, stopping
                // the animation that expandPlaylist started.
                String status = intent.getStringExtra(
                        "com.mivorio.dev897117.app1027671.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus =
                            PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            // Stop the refresh animation
                            resumeRefreshAnimation();
                            break;
                        default:
                            break;
                    }

                }
            }
        }
    }

    @Override
    public final String[] getActivityClasses() {
        // Class names come from the string array resource activity_000_classes.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final boolean shouldShowAds() {
        // Ads depend on the shared static gate, asked with the key "none".
        return adGate.isAllowed(this, "none");
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio588519_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void refreshAds() {
        // The base class refreshes first, then the banner is reloaded into contentAdLayout.
        super.refreshAds();
        LinearLayout ll = (LinearLayout) findViewById(
                R.id.contentAdLayout);
        AdManager.loadBanner(this, ll);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: if permission is now held and a request is still
        // pending, the flow moves on to the storage-permission step. Otherwise the pending request
        // is dropped.
        if (requestCode == REQUEST_CODE_SETTINGS) {
            if (canWriteSettings()) {
                // We can write settings, so handle the pending request.
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Music control button click handler.
     *
     * @param view
     */
    @Override
    public void onClick(View view) {
        // Handles the control strip. Play, pause and stop go to the service as intents. Previous
        // and next go to the service only while it plays this playlist; otherwise they just move
        // the local index and redraw the list.
        if (view != null) {
            switch (view.getId()) {
                case R.id.play: {
                    if (audioService != null) {
                        // Play hands our playlist to the service and plays its current index, or
                        // index 0 when there is no playlist.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null,
                                        Audio588519.this, audioService.getClass());
                        int trackIndex =
                                playlist != null ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.mivorio.dev897117.app1027671.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getEventName();
                        final String eventName = getString(R.string.Audio588519_activity_title);
                        Analytics.logEvent("Audio", "Play", "Audio588519");
                    }
                    break;
                }

                case R.id.pause: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                Audio588519.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case R.id.stop: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                Audio588519.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case R.id.prev: {
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null,
                                Audio588519.this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            // With the service on another playlist, only the highlighted row
                            // moves, and nothing starts playing.
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }

                case R.id.next: {
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null,
                                Audio588519.this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }

                case R.id.indicator_shuffle: {
                    // Any mode other than SEQUENTIAL turns into SEQUENTIAL, and SEQUENTIAL turns
                    // into SHUFFLE.
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    String shuffleMsg;
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        shuffleMsg = getString(R.string.audio_shuffle_is_on);
                    } else {
                        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        shuffleMsg = getString(R.string.audio_shuffle_is_off);
                    }

                    // Adjust the icon and show message
                    setShuffleMode(shuffleMode, shuffleMsg);
                    break;
                }

                case R.id.indicator_repeat: {
                    // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to
                    // OFF, showing a toast at each step.
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    String repeatMsg;
                    switch (repeatMode) {
                        case OFF:
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            repeatMsg = getString(R.string.repeating_current_song);

                            // Adjust the icon and show message
                            setRepeatMode(repeatMode, repeatMsg);
                            break;

                        case ONE_TRACK:
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            repeatMsg = getString(R.string.repeating_all_songs);

                            // Adjust the icon and show message
                            setRepeatMode(repeatMode, repeatMsg);
                            break;

                        case ALL_TRACKS:
                            repeatMode = Playlist.RepeatMode.OFF;
                            repeatMsg = getString(R.string.repeat_is_off);

                            // Adjust the icon and show message
                            setRepeatMode(repeatMode, repeatMsg);
                            break;
                    }
                    break;
                }
            }
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The group id of each entry names the action (1 ringtone, 2 notification, 3 alarm, 4
        // share, 6 track info) and the item id carries the row position. onContextItemSelected
        // reads both back.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs telephony as well as the flag, matching the check that
            // setAsSound repeats.
            if (showRingtoneMenu && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareMenu) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // A negative position does nothing.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        final String eventName = getString(R.string.Audio588519_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio588519");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position set in onCreateItemContextMenu. An id of -1 is left
        // to the superclass.
        int trackIndex = item.getItemId();
        boolean handled = false;
        // Group ids 1 to 3 also become the permission request codes, which
        // onRequestPermissionsResult maps back to sound types.
        if (trackIndex != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1: {
                    // Set as ringtone
                    if(showRingtoneMenu) {
                        // With write-settings permission, storage permission is checked next;
                        // without it, the user is first sent to the settings screen, and
                        // onActivityResult carries on from there.
                        if (canWriteSettings()) {
                            requestStoragePermission(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;
                }

                case 2: {
                    // Set as notification sound
                    if(showNotificationMenu) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;
                }

                case 3: {
                    // Set as alarm sound
                    if(showAlarmMenu) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;
                }

                case 4: {
                    // Share track
                    if(showShareMenu) {
                        AudioItem selectedItem = null;
                        Intent sendIntent = null;
                        if (playlist != null) {
                            // The share text comes from buildNowPlayingText; the label fallback
                            // below is used only if that text is empty.
                            selectedItem = playlist.getItem(trackIndex);
                            if (selectedItem == null) {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            } else {
                                String nowPlaying = "";

                                // See if there's a current status message
                                nowPlaying = buildNowPlayingText(selectedItem);

                                if (nowPlaying.length() == 0) {
                                    // No status so show currently playing
                                    nowPlaying = getString(R.string.listening_to,
                                            TrackLabels.getLabel(
                                                    Audio588519.this, currentIndex));
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                }

                case 6: {
                    // View track info
                    if (playlist != null) {
                        // Only the pending item is set here. Showing the spinner runs
                        // onPrepareDialog, which starts the lookup.
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            pendingItem = trackItem;
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    break;
                }

                case 11: {
                    // Download and play
                    boolean started = false;
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(trackIndex);
                        // Only downloadable, non-live items take part. The play intent is wrapped
                        // in a PendingIntent for the cache service to fire after the download
                        // finishes.
                        if (selectedItem != null &&
                                selectedItem.isDownloadable() &&
                                !selectedItem.type.isLiveStream()) {
                            PendingIntent intent = null;

                            // Each PendingIntent gets its own request code from RequestCodes.next,
                            // so the load and play PendingIntents are not matched to each other or
                            // to earlier ones.
                            int intentRequestCode = RequestCodes.next();
                            Playlist selectedPlaylist = playlist;
                            final String trackName = selectedItem.title;

                            // Create play intent
                            Intent playIntent =
                                    new Intent("com.mivorio.dev897117.app1027671.audio.action.PLAY", null,
                                            Audio588519.this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev897117.app1027671.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYER_TYPE", 0);

                            if (null != selectedPlaylist) {
                                playIntent.putExtra(
                                        "com.mivorio.dev897117.app1027671.extra.PLAYLIST_ID",
                                        selectedPlaylist.id);
                            }
                            playIntent.putExtra(
                                    "com.mivorio.dev897117.app1027671.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio588519_PlaylistManager.getPreferencesName());
                            if (trackName != null && !trackName.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev897117.app1027671.extra.TITLE",
                                        trackName);
                            }

                            // The play intent carries a PendingIntent that loads the saved
                            // playlist file, so the service can fetch the playlist when it fires.
                            Intent getPlaylistIntent =
                                    Audio588519_PlaylistManager.createLoadIntent(
                                            Audio588519.this, "Audio588519_playlist.json");
                            final int getPlaylistRequestCode = RequestCodes.next();
                            PendingIntent getPlaylistPendingIntent =
                                    PendingIntent.getService(
                                            Audio588519.this,
                                            getPlaylistRequestCode,
                                            getPlaylistIntent, 0);
                            playIntent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYLIST_LOAD_INTENT",
                                    getPlaylistPendingIntent);

                            intent = PendingIntent.getService(
                                    Audio588519.this,
                                    intentRequestCode, playIntent, 0);
                            if (intent != null) {
                                // With the cache service bound, the download is started directly.
                                // Otherwise a DOWNLOAD intent with AUTOPLAY set carries the same
                                // PendingIntent to the service.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(selectedItem.url,
                                            false, // Do not show full progress
                                            true,  // Auto-play when downloaded
                                            intent);
                                    started = true;
                                } else {
                                    // Set up the download intent
                                    Intent autoPlayIntent = new Intent("com.mivorio.dev897117.app1027671.AudioCache.action.DOWNLOAD", null,
                                            Audio588519.this.getApplicationContext(), AudioCacheService.class);
                                    autoPlayIntent.putExtra("com.mivorio.dev897117.app1027671.extra.FROM_URI",
                                            selectedItem.url);
                                    autoPlayIntent.putExtra("com.mivorio.dev897117.app1027671.extra.AUTOPLAY",
                                            true);
                                    autoPlayIntent.putExtra("com.mivorio.dev897117.app1027671.extra.AUTOPLAY_INTENT",
                                            intent);

                                    started = true;
                                    startService(autoPlayIntent);
                                }
                            } else {
                                Toast.makeText(Audio588519.this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    // Analytics are logged only when a download was actually started.
                    if (started) {
                        getEventName();
                        final String eventName = getString(R.string.Audio588519_activity_title);
                        Analytics.logEvent("Audio", "Play", "Audio588519");
                    }
                    break;
                }

                case 12: {
                    // Download track
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null &&
                                selectedItem.isDownloadable() &&
                                !selectedItem.type.isLiveStream()) {
                            // Unbound cache: a DOWNLOAD intent with AUTOPLAY false is started.
                            // Bound cache: download is called directly.
                            if (audioCacheService == null) {
                                // Set up the download intent
                                Intent downloadIntent = new Intent("com.mivorio.dev897117.app1027671.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev897117.app1027671.extra.FROM_URI",
                                        selectedItem.url);
                                downloadIntent.putExtra("com.mivorio.dev897117.app1027671.extra.AUTOPLAY",
                                        false);
                                startService(downloadIntent);
                            } else {
                                audioCacheService.download(selectedItem.url);
                            }
                        }
                    }
                    break;
                }

                case 13: {
                    // Cancel the download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.url);
                        }
                    }
                    break;
                }

                case 14:
                case 15: {
                    // Play track
                    playTrack(trackIndex);
                    getEventName();
                    final String eventName = getString(R.string.Audio588519_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio588519");
                    break;
                }

                case 16: {
                    // Pause the current track
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getPauseAction(), null,
                                Audio588519.this, audioService.getClass()));
                    }
                    break;
                }

                case 17: {
                    // Stop the current track
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getStopAction(), null,
                                Audio588519.this, audioService.getClass()));
                    }
                    break;
                }

                case 18: {
                    // Toggle use of cache
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        // Resets stored progress to 0. For the playing track the service also
                        // seeks to 0, and the list is redrawn only when something changed.
                        boolean isCurrentTrack = playlist
                                .isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(trackIndex);
                        if (isCurrentTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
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

                case 19: {
                    // Delete cached file
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            // Deletes through the bound service if there is one, otherwise through
                            // a DELETE intent carrying the URL.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(selectedItem.url);
                            } else {
                                // Set up the delete intent
                                Intent deleteIntent = new Intent("com.mivorio.dev897117.app1027671.AudioCache.action.DELETE", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev897117.app1027671.extra.FROM_URI",
                                        selectedItem.url);

                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                }

                default:
                    // Unknown groups return the superclass result directly and skip the handled
                    // flag below.
                    return super.onContextItemSelected(item);
            }
            // Every known group counts as handled, even when its action found nothing to do.
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order matters: the layout must exist before the control stub is inflated and the
        // buttons are found, and the recycler must be set up before any branch below calls
        // refreshPlaylistView.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio588519_activity_title);

        // Adjust the music controls
        ViewStub vstub = (ViewStub) findViewById(R.id.music_controls);
        if (vstub != null) {
            vstub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated root keep the id it has in the layout, which applyColors
            // looks up as the controls strip.
            vstub.setInflatedId(View.NO_ID);
            View inflatedView = vstub.inflate();
            if (inflatedView == null) {
                vstub.setVisibility(View.GONE);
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

        final ImageButton prevButton =
                (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton =
                (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleButton =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        final ImageButton repeatButton =
                (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Prepare the recyclerView
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean needToGet = false;

        // Check for restored info
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            needToGet = pendingItem != null;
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
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check for a track to play automatically
        Intent intent = getIntent();
        if (intent != null) {
            // A non-negative AutoPlayTrack extra names a track to start once the service connects;
            // -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        needsAutoPlay = false;

        // If the manager is idle, an expandable playlist is loaded from file with a maximum age of
        // 0 when dialog state must be restored, otherwise 86400000 ms, which is 24 hours. A plain
        // playlist is built from the resource arrays and shown at once.
        if (!Audio588519_PlaylistManager.isLoading(this)) {
            // Handle playlists
            playlistExpandable = Playlist.isExpandable(this,
                            R.array.Audio588519_track_types,
                            R.array.Audio588519_track_files);
            if (playlistExpandable) {
                // If the list is expandable, expand it to refresh.
                needRefreshAction = true;

                // Initial playlist must be loaded (if one exists).
                loadPlaylist(showingTrackInfo || needToGet ? 0L : 86400000L);
            } else {
                // Otherwise, just use the hard-coded tracks directly.
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.path = "Audio588519/playlist_105";
                Playlist.PlaylistExpander loaded = expander.fromResources(this,
                        R.array.Audio588519_track_files,
                        R.array.Audio588519_track_titles,
                        R.array.Audio588519_track_descriptions,
                        R.array.Audio588519_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();

                refreshPlaylistView();
            }
        } else {
            // The playlist manager is busy; only work out whether the
            // playlist is expandable so the refresh action can be shown.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                                R.array.Audio588519_track_types,
                                R.array.Audio588519_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion already under way starts the refresh animation, which the later
            // PLAYLIST_EXPANDED broadcast stops.
            if (Audio588519_PlaylistManager.isExpanding(this)) {
                // Show playlist expanding in the manager
                pauseRefreshAnimation();
            }
        }

        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Update the ad display
        LinearLayout ll = (LinearLayout) findViewById(
                R.id.contentAdLayout);
        AdManager.loadBanner(this, ll);

        Display display = ((WindowManager) getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 takes the colors from the toolbar theme, so the controls are tinted before any
        // applyColors call.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            // Both OK and cancel clear showingTrackInfo, so onPrepareDialog stops filling the view
            // and the state is not restored as open.
            case TRACK_INFO_DIALOG: {
                // Display the track info
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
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
            }
            case GETTING_TRACK_INFO_DIALOG: {
                // Display progress spinner while getting track info
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });

                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is forced into the action bar when enabled and removed from the menu otherwise.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists. A pending animation request is
        // applied now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshAnimating) {
                // Show animation if the playlist is still expanding
                pauseRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Hands the inflater and menu to the base class's createOptionsMenu and returns its
        // result.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy() {
        // Cancel any metadata task in progress
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;

        // Drop the service reference
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int menuItem = item.getItemId();
        switch (menuItem) {
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh: {
                // Save the current list index
                saveListPosition();

                expandPlaylist();
                getEventName();
                final String eventName = getString(R.string.Audio588519_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio588519");
                handled = true;
                break;
            }

            case R.id.share: {
                // Get the current playing track
                String nowPlaying = "";
                // A prepared service gives its now-playing text plus the URL of a remote track,
                // leaving out no_track. Otherwise the playlist's current item is described. For
                // example, with no service and index -1 the text stays empty and the track label
                // fallback is used.
                if (audioService != null &&
                        audioService.isPrepared()) {
                    String currentTrack = audioService.getNowPlayingText();
                    if (currentTrack != null && currentTrack.length() > 0 &&
                            !currentTrack
                                    .equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to,
                                currentTrack);
                    }
                    // Append the address of the current track
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += trackItem.url;
                    }
                } else if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, TrackLabels.getLabel(
                            Audio588519.this, currentIndex));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

                startActivity(sendIntent);
                handled = true;
                break;
            }

            // The shuffle entries do not set handled, so super.onOptionsItemSelected is also
            // called for them.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            // The repeat entries act only when a playlist exists; otherwise they fall through to
            // the superclass.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            // Stop counts as handled even with no service bound.
            case R.id.stop:
                // Notify the audio service
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Audio588519.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the scroll position on every pause, so restoreListPosition returns to it on the
        // next load.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG: {
                // Fills the info view only while showingTrackInfo is set. The title falls back to
                // track_has_no_title, and each other section's heading, line and text are hidden
                // when its value is empty.
                if (showingTrackInfo && trackInfoView != null) {
                    // Display the available track info
                    TextView titleText =
                            (TextView) trackInfoView.findViewById(
                                    R.id.title_text);
                    if (titleText != null) {
                        titleText.setText(trackInfoTitle != null &&
                                trackInfoTitle.length() > 0 ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }

                    View groupView =
                            trackInfoView.findViewById(
                                    R.id.artist_heading);
                    View lineView =
                            trackInfoView.findViewById(
                                    R.id.artist_line);
                    TextView textView =
                            (TextView)trackInfoView.findViewById(
                                    R.id.artist_text);
                    if (trackInfoArtist != null &&
                            trackInfoArtist.length() > 0) {
                        if (groupView != null) {
                            groupView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (groupView != null) {
                            groupView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    groupView =
                            trackInfoView.findViewById(
                                    R.id.album_heading);
                    lineView =
                            trackInfoView.findViewById(
                                    R.id.album_line);
                    textView =
                            (TextView)trackInfoView.findViewById(
                                    R.id.album_text);
                    if (trackInfoAlbum != null &&
                            trackInfoAlbum.length() > 0) {
                        if (groupView != null) {
                            groupView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (groupView != null) {
                            groupView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    groupView =
                            trackInfoView.findViewById(
                                    R.id.year_heading);
                    lineView =
                            trackInfoView.findViewById(
                                    R.id.year_line);
                    textView =
                            (TextView)trackInfoView.findViewById(
                                    R.id.year_text);
                    if (trackInfoYear != null &&
                            trackInfoYear.length() > 0) {
                        if (groupView != null) {
                            groupView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (groupView != null) {
                            groupView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    groupView =
                            trackInfoView.findViewById(
                                    R.id.shoutcast_heading);
                    lineView =
                            trackInfoView.findViewById(
                                    R.id.shoutcast_line);
                    textView =
                            (TextView)trackInfoView.findViewById(
                                    R.id.shoutcast_text);
                    if (trackInfoShoutcast != null &&
                            trackInfoShoutcast.length() > 0) {
                        if (groupView != null) {
                            groupView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (groupView != null) {
                            groupView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    groupView =
                            trackInfoView.findViewById(
                                    R.id.description_heading);
                    lineView =
                            trackInfoView.findViewById(
                                    R.id.description_line);
                    textView =
                            (TextView)trackInfoView.findViewById(
                                    R.id.description_text);
                    if (trackInfoDescription != null &&
                            trackInfoDescription.length() > 0) {
                        if (groupView != null) {
                            groupView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The saved scroll offset is posted so it is applied after layout,
                            // when the scroll view knows its content height.
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(
                                            R.id.scrollview);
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
                        if (groupView != null) {
                            groupView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case GETTING_TRACK_INFO_DIALOG: {
                // Starts the lookup for pendingItem. Live streams fetch stream data from the URL,
                // assets are read from the APK, and other tracks are read from the URL.
                final AudioItem finalItem = pendingItem;
                if (finalItem != null) {
                    if (finalItem.type.isLiveStream()) {
                        // A stream that gave nothing last time goes straight to showTrackInfo with
                        // the empty marker, with no new fetch.
                        if (hasChangedHtml(finalItem.url)) {
                            pendingItem = finalItem;
                            HtmlFetchTask.LoadCallback shoutcastCallback =
                                    new HtmlFetchTask.LoadCallback() {

                                        public void onLoaded(ShoutcastInfo info) {
                                            // No usable data records the URL as bad, so the next
                                            // request for it skips the fetch, and the dialog is
                                            // still shown.
                                            if (info == null || info == ShoutcastInfo.empty()) {
                                                // Bad or no html found
                                                lastBadHtml = finalItem.url;
                                            }
                                            showTrackInfo(finalItem, info);
                                        }
                                    };
                            HtmlFetchTask infoTask = new HtmlFetchTask(
                                    shoutcastCallback);
                            metadataTask = infoTask;
                            infoTask.execute(finalItem.url);
                        } else {
                            // This address gave no info last time, so skip the lookup
                            showTrackInfo(finalItem, ShoutcastInfo.empty());
                        }
                        // Live streams end here, so the track-metadata lookups below run only for
                        // other tracks.
                        break;
                    }

                    pendingItem = finalItem;
                    TrackInfoListener trackInfoCallback =
                            new TrackInfoListener() {

                                public void onTrackInfo(TrackInfo info) {
                                    // A missing or empty title counts as failure: the spinner is
                                    // removed and a toast is shown instead of the dialog.
                                    final String trackInfo = (info != null) ? info.title : null;
                                    pendingItem = null;
                                    metadataTask = null;

                                    if (trackInfo != null &&
                                            trackInfo.length() > 0) {
                                        if (handler != null) {
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    removeDialog(GETTING_TRACK_INFO_DIALOG);

                                                    // Save the static screen stuff here
                                                    trackInfoTitle = trackInfo;
                                                    trackInfoArtist = info.artist;
                                                    trackInfoAlbum = info.album;
                                                    trackInfoYear = info.year;
                                                    trackInfoShoutcast = "";
                                                    trackInfoDescription = "";
                                                    trackInfoScrollY = 0;

                                                    // Display the dialog
                                                    showingTrackInfo = true;
                                                    showDialog(TRACK_INFO_DIALOG);
                                                }
                                            });
                                        }
                                    } else {
                                        if (handler != null) {
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    removeDialog(GETTING_TRACK_INFO_DIALOG);

                                                    // Provide feedback
                                                    Toast.makeText(Audio588519.this,
                                                            R.string.could_not_get_track_info,
                                                            Toast.LENGTH_LONG).show();
                                                }
                                            });
                                        }
                                    }
                                }
                            };

                    if (finalItem.isAsset()) {
                        AssetInfoTask infoTask = new AssetInfoTask(
                                trackInfoCallback);
                        metadataTask = infoTask;
                        try {
                            // Prepare and kick off the information task
                            String trackName = finalItem.url;
                            // The asset path gets the playlist folder in front when there is one;
                            // for example, folder "music" and URL "a.mp3" give "music/a.mp3".
                            final String libPath = playlist != null ? playlist.folder : null;
                            if (libPath != null && !"".equals(libPath)) {
                                trackName = libPath + "/" + trackName;
                            }
                            infoTask.execute(getAssets().openFd(trackName));
                        } catch (IOException ex) {
                            // Whoops, couldn't find the file
                            ex.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(GETTING_TRACK_INFO_DIALOG);

                                        // Provide feedback
                                        Toast.makeText(Audio588519.this,
                                                R.string.could_not_get_track_info,
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        MetadataFetchTask fetchTask = new MetadataFetchTask(
                                trackInfoCallback);
                        metadataTask = fetchTask;

                        fetchTask.execute(finalItem.url);
                    }
                } else {
                    // Nothing to look up, tell them we can't help
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(GETTING_TRACK_INFO_DIALOG);

                                // Provide feedback
                                Toast.makeText(Audio588519.this,
                                        R.string.could_not_get_track_info,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Mark current shuffle mode
        MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenu != null) {
            SubMenu subMenu = shuffleModeMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Checks the submenu entry for the current mode; SEQUENTIAL maps to off and every
                // other mode to on.
                int shuffleModeId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                MenuItem shuffleModeItem = subMenu.findItem(shuffleModeId);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        // Mark current repeat mode
        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null) {
            SubMenu subMenu = repeatModeMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Starts from off, so the off entry is checked if the switch matches nothing.
                int repeatModeId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatModeItem = subMenu.findItem(repeatModeId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Request codes 1 to 3 are the sound types passed to requestPermissions. A grant calls
        // setAsSound with the pending index and the matching RingtoneManager constant.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission granted, and ringtone can be set
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission granted, and notification sound can be set
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission granted, and alarm sound can be set
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared after every answer, granted or not, including codes
        // handled by the superclass.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on restart: an expanded one is expanded again,
        // and a saved one is reloaded with a maximum age of 24 hours.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio588519_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // Make sure expanded playlist is up to date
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
        // Marks that this instance is being kept through a configuration change; onPause clears
        // the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is written only when set, and its presence on restore is what makes
        // onCreate load with a maximum age of 0.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the view only while the dialog is open; otherwise the
        // last stored offset is written.
        if (showingTrackInfo &&
                trackInfoView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // bindService's return value becomes cacheBound, so the flag is true as soon as a bind is
        // accepted, before onServiceConnected runs.
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }

        playerType = PodcastPreferences.getPlayerType(this);
        // Start and bind to audio service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.mivorio.dev897117.app1027671.audio.action.START", null,
                            Audio588519.this, AudioService.class);
            intent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYER_TYPE", 0);

            bindService(intent, serviceConnection,
                    BIND_AUTO_CREATE);
        }

        // Set up the audio service broadcast receiver
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev897117.app1027671.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev897117.app1027671.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev897117.app1027671.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev897117.app1027671.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev897117.app1027671.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Set up the broadcast receiver
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev897117.app1027671.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev897117.app1027671.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Set up the playlist manager broadcast receiver
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev897117.app1027671.Audio588519.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev897117.app1027671.Audio588519.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev897117.app1027671.Audio588519.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev897117.app1027671.Audio588519.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev897117.app1027671.Audio588519.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Refreshes the controls with what is known now; once the service connects,
        // onServiceConnected refreshes them again.
        updateControls();
    }

    @Override
    public void onStop() {
        // Undoes onStart in order: stop blinking, unbind the cache service, save an expandable
        // playlist, cancel the sync, unbind playback and unregister the receivers.
        super.onStop();
        stopBlinking();
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (playlistExpandable) {
            // Always save the current playlist unless it is being saved by the service
            boolean isSaving = Audio588519_PlaylistManager.isSaving(this);
            if (!isSaving) {
                savePlaylist();
            }
        }

        // Stop the currently-running cache sync if needed
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind the playback service and receiver
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Remove the ringtone receiver
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Remove the playlist manager receiver
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Remove references to save memory
        trackTitleView = null;
        seekBar = null;

        // Stop the refresh animation
        resumeRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * True only when the external storage state is MEDIA_MOUNTED; a read-only mount returns false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only a reported PHONE_TYPE_NONE
        // returns false.
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
}

/* vim: set filetype=java expandtab tabstop=4 shiftwidth=4: */
