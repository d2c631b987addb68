/*
 * Hosts an audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * drives a bound AudioService through start-service intents, mirroring the service's state in the
 * seek bar, time labels and play/pause buttons. onStart binds the playback and cache services and
 * registers three local broadcast receivers; onStop unbinds and unregisters them and saves an
 * expandable playlist through the playlist manager service. Loading and expansion run in
 * Audio588485_PlaylistManager, which hands its result back through a static current playlist and a
 * broadcast handled by PlaylistManagerReceiver. Shuffle and repeat modes are kept in shared
 * preferences and pushed to both the local and the service playlist, and row context menus set
 * sounds after permission checks, share tracks, manage cache downloads or open a track-info dialog
 * filled by background tasks.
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
 * Implements View.OnClickListener for the transport and mode buttons wired up in onCreate, and the
 * two PlaylistAdapter listener interfaces, so row taps arrive in onItemClick and row context menus
 * are built in onCreateItemContextMenu and handled in onContextItemSelected.
 */
public class Audio588485 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemClickListener {
    private static boolean controlsEnabled = true;
    /**
     * Static, so a single gate is shared by every instance of this activity and outlives
     * recreation; shouldShowAds is where it is consulted.
     */
    private static MivorioActivity.AdGate adGate = new MivorioActivity.AdGate();
    /**
     * Background color last applied to the controls strip by applyColors; it keeps its previous
     * value when applyColors receives -1.
     */
    private int controlsBackgroundColor;
    /**
     * Last text passed to setStatusText. Several paths compare it with R.string.no_track to decide
     * whether a new text may replace it, and it is saved and restored through the instance bundle
     * so the title survives recreation.
     */
    private String statusText;
    /**
     * Playback service, taken from the binder in onServiceConnected and cleared in onDestroy; it
     * stays null until the first connection, so callers check it before use. onServiceDisconnected
     * clears only the bound flag, not this reference.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from the return value of bindService in onStart and to true again on connection; cleared
     * on disconnection and in onStop, which uses it to decide whether to unbind.
     */
    private boolean audioCacheServiceBound;
    /**
     * Cache service from its binder; read by isCachedFileAvailable, the cache context-menu actions
     * and CacheCheckTask, which fall back to intents or skip their work while it is null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background cache check; onStop cancels and forgets it so it does not outlive the visible
     * activity.
     */
    private CacheCheckTask cacheCheckTask;
    /**
     * Root view of the track-info dialog, inflated when dialog 2 is created; onPrepareDialog fills
     * its sections and onSaveInstanceState reads the scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog. onSaveInstanceState captures it while the
     * dialog is showing, onCreate restores it, onPrepareDialog reapplies it after the description
     * is set, and showStreamInfo resets it to 0 for fresh content.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the track-info dialog. fillStreamInfo writes them for streams,
     * onPrepareDialog shows each non-empty one, and the bundle carries them across recreation so
     * an open dialog can be redrawn.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being looked up; set when the user asks and cleared by showStreamInfo or
     * a failed asset open. It is saved as a parcelable, and onCreate treats a restored one like an
     * open dialog when choosing the playlist load age.
     */
    AudioItem trackInfoItem;
    /**
     * Running info lookup; cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared once results reach showStreamInfo.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Url compared with a live stream's url before its page is fetched; a match skips the fetch
     * and shows empty stream metadata. Declared volatile so each read sees the latest write from
     * any thread, and kept in the bundle under LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays go through the playlist manager; then onCreate loads instead of
     * building directly, onStop saves the playlist and onRestart reloads or re-expands it.
     */
    private boolean playlistIsExpandable;
    /**
     * Request to start track 0 once the playlist and the service are both ready; onCreate sets it
     * false, and onServiceConnected and updatePlaylistView clear it after acting on it.
     */
    private boolean autoPlayFirstTrack;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action from the options menu; null before the menu is built or when the menu drops
     * the refresh entry, which is why progress requests are deferred through
     * startProgressWhenActionReady.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a request to show refresh progress made while refreshItem was null, so
     * onCreateOptionsMenu can start it once the item exists; saved in the bundle.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Whether the options menu keeps the refresh entry; set for expandable playlists and saved in
     * the bundle.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be on screen; the dialog's OK and cancel
     * handlers clear it, and onPrepareDialog fills the view only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. It may be a different object from the service's playlist;
     * isPlaylistActive compares the two with isSamePlaylist, and onServiceConnected adopts the
     * service's object when they match.
     */
    private Playlist playlist;
    private AdHelper cacheHelper;
    /**
     * The widget references below are looked up lazily by the helpers that use them; onStop nulls
     * seekBar and trackTitleView so they are looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Index handed to TrackLabels.getLabel for the share text when a track yields no text of its
     * own; it starts at -1 and this class does not change it.
     */
    int titleIndex = -1;
    /**
     * Permission flow state: the request type (1 ringtone, 2 notification, 3 alarm) and the track
     * index, kept while permission dialogs or the settings screen are up. -1 means nothing is
     * pending; the cancel paths and the final result handlers reset both to -1.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Player type read from PodcastPreferences on each onStart.
     */
    private PlayerType playMode = PlayerType.STREAM;
    /**
     * Single toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Tint for the primary controls; applyControlsColor replaces this initial value with the
     * supplied or theme-derived color.
     */
    private int controlsColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators in their inactive state, derived from
     * controlsColor by applyControlsColor.
     */
    private int secondaryControlsColor = -536870913;
    /**
     * audioServiceBinding marks a bindService call in flight, so onStart does not issue a second
     * one before the connection arrives; onStop clears both flags when it unbinds.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    /**
     * Feature switches that decide which context-menu entries are added and whether their handlers
     * act, and whether the options menu offers sharing.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareTrackEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Phase of the paused-time blink; flipped on every tick of timeBlinker.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it from any thread
     * touch views and dialogs on the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1; consumed once by
     * updatePlaylistView or onServiceConnected, whichever finds both the playlist and the service
     * present.
     */
    private int autoPlayTrack = -1;
    /**
     * Playback-service connection; on connect it reconciles this activity's playlist with the
     * service's and performs any pending autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service object; it is read once here and the
            // result kept in audioService.
            Audio588485.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio588485.this.audioServiceBound = true;
            Audio588485.this.updateControls();
            // When the service is already paused on this playlist, the blink is started here
            // rather than waiting for a state broadcast.
            if (Audio588485.this.audioService != null && Audio588485.this.isPlaylistActive()
                    && Audio588485.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio588485.this.startTimeBlink();
            }
            // Reconciles the two playlists: a non-empty service playlist that is the same playlist
            // replaces ours, so both share one object and its current index; an empty or missing
            // one is replaced by ours. A non-empty but different service playlist is left alone,
            // so the service keeps what it has.
            if (Audio588485.this.playlist != null && Audio588485.this.audioService != null) {
                Playlist servicePlaylist = Audio588485.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio588485.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio588485.this.playlist = servicePlaylist;
                        Audio588485.this.audioService.startPosition = 0;
                        Audio588485.this.audioService.setAutoResume(false);
                        // The adapter is pointed at the adopted object so the rows reflect the
                        // same state the service updates.
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio588485.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio588485.this.audioService.setPlaylist(Audio588485.this.playlist);
                    Audio588485.this.audioService.startPosition = 0;
                    Audio588485.this.audioService.setAutoResume(false);
                }
                // Pending autoplay runs once the service exists: an explicit index from the intent
                // wins over the first-track flag, and both are cleared so it does not repeat on a
                // later reconnect.
                if (Audio588485.this.autoPlayTrack >= 0) {
                    Audio588485.this.playTrack(Audio588485.this.autoPlayTrack);
                    Audio588485.this.autoPlayTrack = -1;
                    Audio588485.this.autoPlayFirstTrack = false;
                } else if (Audio588485.this.autoPlayFirstTrack) {
                    Audio588485.this.playTrack(0);
                    Audio588485.this.autoPlayFirstTrack = false;
                }
            }
            // Indicators are redrawn now because the mode getters can fall back to the service
            // once it is set.
            Audio588485.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag drops; audioService keeps the old reference, and playTrack binds again
            // when it sees the flag false.
            Audio588485.this.audioServiceBound = false;
        }
    };
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Points the cache service at audio_cache.dat and then passes this activity's own
            // Audio588485_cache.dat to mergeAndDelete; both calls run in this order on every
            // connection.
            Audio588485.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio588485.this.audioCacheServiceBound = true;
            Audio588485.this.audioCacheService.switchFile("audio_cache.dat");
            Audio588485.this.audioCacheService.mergeAndDelete("Audio588485_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio588485.this.audioCacheServiceBound = false;
            // cacheHelper is dropped along with the connection.
            Audio588485.this.cacheHelper = null;
        }
    };
    // Blinks the current time while playback is paused.
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the label between VISIBLE (0) and INVISIBLE (4); INVISIBLE keeps the
            // label's space, so the neighbouring views do not shift while it blinks.
            if (Audio588485.this.timeCurrentView != null) {
                TextView view;
                int visibility;
                if (Audio588485.this.timeBlinkVisible) {
                    view = Audio588485.this.timeCurrentView;
                    visibility = 0;
                } else {
                    view = Audio588485.this.timeCurrentView;
                    visibility = 4;
                }
                view.setVisibility(visibility);
                Audio588485.this.timeBlinkVisible = !Audio588485.this.timeBlinkVisible;
            }
        }
    });
    /**
     * Updates the seek bar and current-time label from the service, then reposts itself on the
     * seek bar one second later while the service is still playing. Once playback stops the next
     * run does not repost, so the loop ends by itself. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio588485.this.audioService != null) {
                if (Audio588485.this.seekBar != null) {
                    int position = Audio588485.this.audioService.getCurrentPosition();
                    if (position != -1) {
                        Audio588485.this.seekBar.setProgress(position);
                        Audio588485.this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        Audio588485.this.seekBar.setProgress(position);
                        Audio588485.this.setCurrentTime("0:00");
                    }
                    if (Audio588485.this.audioService.isPlaying()) {
                        Audio588485.this.seekBar.postDelayed(Audio588485.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Shows refresh progress by expanding the refresh item's action view. Before the menu exists
     * the request is only recorded, and onCreateOptionsMenu calls back here once refreshItem is
     * set.
     */
    private void startRefreshProgress() {
        boolean pending;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenActionReady = pending;
    }

    /**
     * Collapses the refresh action and cancels any deferred start, so a later menu rebuild does
     * not restart the progress.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * Brings the controls in line with the service. The seek bar is looked up again each call
     * because onStop drops it. With a service and this playlist active it enables seeking, sets
     * max to the duration, fills both time labels and restarts the one-second progress loop when
     * playing; otherwise everything returns to the no-track state.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when no title view is
                    // cached, nothing was shown yet or the no-track placeholder is up, so a more
                    // specific status such as an error message is kept.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setStatusText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String positionText;
                    // A position of -1 from the service is shown as progress 0 and 0:00; the
                    // duration below follows the same rule.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTime(positionText);
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        // Restarts the polling loop, which progressUpdater ends on its own when
                        // playback stops.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is reinstalled on every update. Only user drags act: they seek the
                // service when this playlist is active and update the time label in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && Audio588485.this.audioService != null) {
                            if (Audio588485.this.isPlaylistActive()) {
                                Audio588485.this.audioService.seekTo(progress);
                            }
                            Audio588485.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                setPlayingControls(audioService.isPlaying());
                return;
            }
            // Inactive branch: seek bar disabled and zeroed, play button shown, both times reset,
            // the no-track text set and any pause blink stopped.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setPlayingControls(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setStatusText(getString(R.string.no_track));
            stopTimeBlink();
            // Rows are redrawn against the reset state.
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Saves the playlist to Audio588485_playlist.json through the playlist manager service. The
     * playlist is placed in the manager's static slot before the SAVE intent is sent, so it is
     * already there when the intent is handled.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev897117.app1027671.Audio588485.PlaylistManager.action.SAVE", null,
                this, Audio588485_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME", "Audio588485_playlist.json");
        Audio588485_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the blink and forces the label back to VISIBLE, since the blinker may have stopped
     * during the invisible phase.
     */
    private void stopTimeBlink() {
        if (timeBlinker != null && timeCurrentView != null) {
            timeBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startTimeBlink() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    /**
     * Zeroes the seek bar and time label, looking the seek bar up first if onStop dropped it.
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
     * Redraws both mode indicators from the current effective modes.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Builds the share message for one track. A title with details becomes "title (artist, album,
     * year)" using only the non-empty parts, e.g. title Song, artist Ann, empty album and year
     * 1999 give "Song (Ann, 1999)". A remote track appends a space and its url; with no title the
     * url alone is used. The result is wrapped in R.string.listening_to, even for a null item.
     */
    private String getShareText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.url : title;
            } else {
                String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    text = item.url;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Asks the playlist manager to load Audio588485_playlist.json with a maximum age in
     * milliseconds; callers pass 86400000 (24 hours) or 0. The outcome arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev897117.app1027671.Audio588485.PlaylistManager.action.LOAD", null,
                this, Audio588485_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME", "Audio588485_playlist.json");
        intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the track-info fields for a live stream. With metadata, the title gets the current
     * song title on a new paragraph (two line separators) when one is given, and the stream
     * section lists online status, current and unique listeners, peak, maximum and bitrate on
     * separate lines. Artist, album and year are set empty so onPrepareDialog hides those
     * sections.
     */
    private void fillStreamInfo(AudioItem item, ShoutcastInfo metadata) {
        String shoutcastText;
        // ShoutcastInfo.empty() is compared by reference, so only that exact instance counts as
        // having no data.
        if (metadata != null && metadata != ShoutcastInfo.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + separator + separator + metadata.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.online != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(metadata.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(metadata.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(metadata.bitrate))).toString();
        } else {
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
     * Shows stream info for a finished or skipped lookup. The pending task and item are cleared at
     * once so they are neither saved nor cancelled later; the dialog work is posted to the handler
     * so it runs on the main thread whatever thread calls this.
     */
    void showStreamInfo(final AudioItem item, final ShoutcastInfo metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Progress dialog 3 is removed, not just dismissed, so the next request builds
                    // it anew; the info dialog is then shown from the top with showingTrackInfo
                    // set, which onPrepareDialog requires.
                    Audio588485.this.removeDialog(3);
                    Audio588485.this.fillStreamInfo(item, metadata);
                    Audio588485.this.trackInfoScrollY = 0;
                    Audio588485.this.showingTrackInfo = true;
                    Audio588485.this.showDialog(2);
                    Audio588485.this.differsFromLastBadHtml(item.url);
                }
            });
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the dimmer secondary color; SHUFFLE keeps the current
     * drawable and tints it with the full controls color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryControlsColor;
                    break;
                case SHUFFLE:
                    color = controlsColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryControlsColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist, the service's playlist, the indicator and the
     * saved preference, then shows the message if one is given. The service playlist is shuffled
     * only when no local playlist exists or hasSameOrder reports that its order differs from the
     * local one.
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
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored as the enum name under PLAYLIST_MODE with commit, which writes
                // synchronously; getSavedShuffleMode reads it back with valueOf.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF uses the plain repeat icon in the secondary color; ONE_TRACK uses the repeat-one icon
     * and ALL_TRACKS the plain icon, both ending with the controls color applied after the switch.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryControlsColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = controlsColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = controlsColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryControlsColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service first, then to the local playlist, the indicator and
     * the REPEAT_MODE preference, and finally shows the optional message. Unlike shuffle, the
     * service receives the mode through setRepeatMode rather than on its playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * Shows a two-button permission prompt. One listener receives both buttons and tells them
     * apart by its which argument; cancelling the dialog goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows pause instead of play only when playing and this playlist is active, so a service busy
     * with another playlist leaves the play button visible; when both buttons exist exactly one is
     * visible afterwards.
     */
    private void setPlayingControls(boolean playing) {
        boolean showPause = playing && isPlaylistActive();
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
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True when the cache service is bound, the name is non-empty and a file exists at the path
     * the service gives for that name.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * False for a null url, so a stream without a url goes straight to the empty-info path in
     * onPrepareDialog.
     */
    private boolean differsFromLastBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Second step of setting a sound: stores the request, then explains and asks, asks directly,
     * or, when storage permission is already held, calls setRingtone at once. The request type
     * doubles as the permission request code, so onRequestPermissionsResult can map codes 1, 2 and
     * 3 back to setRingtone types 1, 2 and 4.
     */
    private void checkStoragePermission(int requestType, int trackIndex) {
        this.pendingRequestType = requestType;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // -1 is BUTTON_POSITIVE and -2 BUTTON_NEGATIVE; only the positive button
                        // goes on to the system request, and the other outcomes drop the pending
                        // request.
                        switch (which) {
                            case -2:
                                Audio588485.this.pendingRequestType = -1;
                                Audio588485.this.pendingTrackIndex = -1;
                                return;
                            case -1:
                                ActivityCompat.requestPermissions(Audio588485.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        Audio588485.this.pendingRequestType);
                                return;
                            default:
                                Audio588485.this.pendingRequestType = -1;
                                Audio588485.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio588485.this.pendingRequestType = -1;
                        Audio588485.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    requestType);
            return;
        }
        // Permission already held: types 1 and 2 pass through unchanged and type 3 (alarm) becomes
        // setRingtone type 4, matching the values getSoundTypeName accepts.
        switch (requestType) {
            case 1:
                setRingtone(trackIndex, 1);
                break;
            case 2:
                setRingtone(trackIndex, 2);
                break;
            case 3:
                setRingtone(trackIndex, 4);
                break;
            default:
                break;
        }
        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Hands newPlaylist to the service while keeping the service's position. If the service holds
     * a different playlist, nothing changes. If it holds the same playlist as another object, the
     * current index is carried over: the service's own index when it still points at the playing
     * item, otherwise the playing item's position in newPlaylist. The player state is copied
     * before setPlaylist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service already holds this activity's playlist object, no index needs
                // carrying over and only the state is copied.
                if (servicePlaylist != playlist) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service's index 2 no longer holds the playing item after a
                    // reload moved it to 5; indexOf then finds 5, and if no equal item is found
                    // indexOfUri matches it by url.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // An index that isValidIndex rejects, such as -1 when the item was not found,
                    // leaves newPlaylist's current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Ignores null or empty messages; creates the toast on first use and afterwards only changes
     * its text.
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
     * First step when system settings cannot be written: stores the request, explains, and on OK
     * opens the system write-settings screen for this package with request code 50;
     * onActivityResult then continues to checkStoragePermission.
     */
    private void requestWriteSettings(int requestType, int trackIndex) {
        this.pendingRequestType = requestType;
        this.pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        Audio588485.this.pendingRequestType = -1;
                        Audio588485.this.pendingTrackIndex = -1;
                        return;
                    case -1: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev897117.app1027671"));
                        Audio588485.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default:
                        Audio588485.this.pendingRequestType = -1;
                        Audio588485.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio588485.this.pendingRequestType = -1;
                Audio588485.this.pendingTrackIndex = -1;
            }
        });
    }

    private void setTotalTime(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    /**
     * Sets the tint of the control strip. A color of -1 asks for the foreground color of the
     * toolbar theme; if that theme attribute is missing, controlsColor keeps its previous value.
     * The secondary color is derived from the theme and controlsColor, or equals controlsColor
     * without a theme, and both are applied to each control found.
     */
    private void applyControlsColor(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeResId));
                controlsColor = color;
            }
        } else {
            controlsColor = color;
        }
        secondaryControlsColor = controlsColor;
        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryControlsColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId),
                    controlsColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(controlsColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(controlsColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryControlsColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(secondaryControlsColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(controlsColor);
        }
    }

    /**
     * Last step of setting a sound: checks in order that external storage is mounted, a playlist
     * exists, the index is valid, the track is not a live stream and, for type 1, that the device
     * has telephony; the first failed check shows a toast. Otherwise SetRingtoneService receives
     * the item, the playlist folder and the type. A duration of 1 is Toast.LENGTH_LONG.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                1).show();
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
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), 1).show();
    }

    private void setCurrentTime(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Starts a track through the service. The index is made current in the local playlist first,
     * even when nothing else happens; playback needs an adapter row at that index and a service
     * reference. The title view is dropped so the next status text looks it up again. If the
     * connection was lost while the reference remained, the same play intent is used to bind
     * again, and onServiceConnected then refreshes the controls.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev897117.app1027671.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Maps the sound type used by setRingtone to its display name: 1 ringtone, 2 notification
     * sound, 4 alarm sound; any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId;
        if (type != 4) {
            switch (type) {
                case 1:
                    resId = R.string.ringtone;
                    break;
                case 2:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * Returns "audio_event".
     */
    private static String getAnalyticsCategory() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the track resource arrays in the playlist manager. An empty shell
     * with path, modes and owner class goes into the manager's static slot, the EXPAND intent
     * names the four resource arrays and asks for a save afterwards, and refresh progress shows
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev897117.app1027671.Audio588485.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio588485_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio588485/playlist_73";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio588485_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio588485_track_files);
        intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio588485_track_titles);
        intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio588485_track_descriptions);
        intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio588485_track_types);
        intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME", "Audio588485_playlist.json");
        intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Shows the playlist, creating the adapter on first use and swapping its playlist afterwards,
     * then restores the saved scroll position. With both playlist and service present it handles
     * pending autoplay, and the request is consumed whether or not it played; without a service it
     * is kept for onServiceConnected.
     */
    private void updatePlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio588485));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
                // Precedence is isStopped() || (isPaused() && !sameAsService): a stopped service
                // plays, a service paused on another playlist plays, and one that is neither
                // stopped nor paused is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !sameAsService) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayFirstTrack) {
                    return;
                }
                boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameAsService) {
                    playTrack(0);
                }
            }
            autoPlayFirstTrack = false;
        }
    }

    /**
     * Mode preferences live in a named private file, apart from the activity's own preferences
     * used for the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev897117.app1027671.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Effective repeat mode. The saved preference wins; because its read defaults to OFF, the
     * playlist and service fallbacks apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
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
     * Effective shuffle mode, resolved like getRepeatMode: the saved value defaults to SEQUENTIAL,
     * so the playlist and service fallbacks apply only without a preferences object.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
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
     * Reads REPEAT_MODE by name; valueOf throws IllegalArgumentException for a stored name that is
     * not a RepeatMode constant.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences preferences = getAudioPreferences();
        return preferences != null
                ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences preferences = getAudioPreferences();
        return preferences != null
                ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls to the list index saved by saveListPosition in the activity's own private
     * preferences, defaulting to 0.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first completely visible row (0 when none is, where the layout manager returns
     * -1), plus the player state and current track when a playlist exists, using commit so the
     * write finishes before returning.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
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
     * True when the service and local playlist exist and the service holds the same playlist; the
     * service receiver, seek handling and prev/next buttons are gated on it.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists from API 23; earlier releases have no runtime check for it,
     * so true is returned.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * "phone" is Context.TELEPHONY_SERVICE and 0 is PHONE_TYPE_NONE: a device without a phone
     * radio gets no ringtone option, while a missing manager counts as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * "mounted" is Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * A background of -1 keeps the current strip color; the foreground is passed on unchanged,
     * where -1 means theme-derived.
     */
    @Override
    protected final void applyColors(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyControlsColor(foregroundColor);
    }

    /**
     * Builds a row's context menu. The group id encodes the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id carries the track index, which
     * onContextItemSelected decodes. Info is offered only when the item exists; the ringtone entry
     * also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareTrackEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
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
     * Negative indexes are ignored; otherwise the track plays and a Play event is logged.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getAnalyticsCategory();
        getString(R.string.Audio588485_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio588485");
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio588485_activity_title);
    }

    /**
     * Ads are decided by the shared gate with the key "none".
     */
    @Override
    protected final boolean shouldShowAds() {
        return adGate.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reloads the banner into contentAdLayout after the base refresh.
     */
    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Request code 50 comes from requestWriteSettings. If writing is now allowed and a request is
     * pending, the flow continues to the storage check; otherwise the pending request is dropped.
     * The result code is not read, only the current permission.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    checkStoragePermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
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
     * Dispatches the control strip. Play hands the local playlist to the service and starts its
     * current track (0 without a playlist); pause and stop go to the service. Prev and next drive
     * the service when this playlist is active, otherwise they only move the local current index
     * and redraw the rows. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev897117.app1027671.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    // PLAYER_TYPE 0 is the same value the other play and start intents in this
                    // class send.
                    intent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsCategory();
                    getString(R.string.Audio588485_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio588485");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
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

    /**
     * Handles the row context menu: the item id is the track index and the group id the action.
     * Groups 1 to 3 set a sound through the write-settings and storage permission steps, 4 shares,
     * 6 opens track info, and 11 to 19 manage playback and the cache. An item id of -1 or an
     * unknown group goes to the base class; handled groups return true even when they did nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                boolean changed = false;
                switch (groupId) {
                    // Write-settings is checked before storage: with it, checkStoragePermission
                    // runs now; without it, requestWriteSettings stores the request and
                    // onActivityResult resumes it.
                    case 1:
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                checkStoragePermission(1, itemId);
                                break;
                            }
                            requestWriteSettings(1, itemId);
                        }
                        break;
                    case 2:
                        if (notificationSoundEnabled) {
                            if (canWriteSettings()) {
                                checkStoragePermission(2, itemId);
                                break;
                            }
                            requestWriteSettings(2, itemId);
                        }
                        break;
                    case 3:
                        if (alarmSoundEnabled) {
                            if (canWriteSettings()) {
                                checkStoragePermission(3, itemId);
                                break;
                            }
                            requestWriteSettings(3, itemId);
                        }
                        break;
                    // Shares the track's text; if getShareText returns an empty string the
                    // fallback label from TrackLabels is used.
                    case 4:
                        if (shareTrackEnabled) {
                            if (this.playlist != null) {
                                AudioItem track = this.playlist.getItem(itemId);
                                if (track != null) {
                                    String shareText = getShareText(track);
                                    String text = shareText.length() == 0
                                            ? getString(R.string.listening_to, TrackLabels.getLabel(this, this.titleIndex))
                                            : shareText;
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", text);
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
                    // Download and play: builds a PendingIntent that plays this track from this
                    // playlist once the download finishes, carrying a nested PendingIntent that
                    // reloads the saved playlist. PendingIntent matching ignores extras, so each
                    // gets a fresh code from RequestCodes.next to keep it apart from earlier ones.
                    case 11:
                        if (this.playlist != null) {
                            AudioItem track = this.playlist.getItem(itemId);
                            if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                                int requestCode = RequestCodes.next();
                                Playlist currentPlaylist = this.playlist;
                                String title = track.title;
                                Intent playIntent = new Intent("com.mivorio.dev897117.app1027671.audio.action.PLAY",
                                        null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev897117.app1027671.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYLIST_ID",
                                            currentPlaylist.id);
                                }
                                playIntent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio588485_PlaylistManager.getPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev897117.app1027671.extra.TITLE", title);
                                }
                                Intent loadIntent = Audio588485_PlaylistManager.createLoadIntent(this,
                                        "Audio588485_playlist.json");
                                playIntent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (service != null) {
                                    // With the cache service bound the download is requested
                                    // directly; otherwise a DOWNLOAD intent with AUTOPLAY set
                                    // carries the same PendingIntent.
                                    if (audioCacheService != null) {
                                        audioCacheService.downloadFile(track.url, false, true, service);
                                    } else {
                                        Intent downloadIntent = new Intent(
                                                "com.mivorio.dev897117.app1027671.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev897117.app1027671.extra.FROM_URI",
                                                track.url);
                                        downloadIntent.putExtra("com.mivorio.dev897117.app1027671.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.mivorio.dev897117.app1027671.extra.AUTOPLAY_INTENT",
                                                service);
                                        startService(downloadIntent);
                                    }
                                    getAnalyticsCategory();
                                    getString(R.string.Audio588485_activity_title);
                                    Analytics.logEvent("Audio", "Play", "Audio588485");
                                    break;
                                }
                                // Reached when PendingIntent.getService returned null.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                        break;
                    // Download without playback, through the bound service or a DOWNLOAD intent
                    // with AUTOPLAY false; live streams and tracks that are not downloadable are
                    // skipped.
                    case 12:
                        if (this.playlist != null) {
                            AudioItem track = this.playlist.getItem(itemId);
                            if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                                if (audioCacheService == null) {
                                    Intent downloadIntent = new Intent(
                                            "com.mivorio.dev897117.app1027671.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev897117.app1027671.extra.FROM_URI", track.url);
                                    downloadIntent.putExtra("com.mivorio.dev897117.app1027671.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                    break;
                                }
                                audioCacheService.download(track.url);
                            }
                        }
                        break;
                    // Cancelling needs the bound cache service; without it nothing happens.
                    case 13:
                        if (this.playlist != null && audioCacheService != null) {
                            AudioItem track = this.playlist.getItem(itemId);
                            if (track != null) {
                                audioCacheService.cancelDownload(track.url);
                            }
                        }
                        break;
                    // Groups 14 and 15 both play the track.
                    case 14:
                    case 15:
                        playTrack(itemId);
                        getAnalyticsCategory();
                        getString(R.string.Audio588485_activity_title);
                        Analytics.logEvent("Audio", "Play", "Audio588485");
                        break;
                    // Pause and stop act only on the track that is current in the active playlist,
                    // so a row menu cannot stop other playback.
                    case 16:
                        if (audioService != null && this.playlist != null
                                && this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                        break;
                    case 17:
                        if (audioService != null && this.playlist != null
                                && this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                        break;
                    // Restart from the beginning: for the current track of the active playlist the
                    // service seeks to 0 and the saved progress is zeroed; for another track only
                    // the saved progress is zeroed, which needs the cache service. Rows are
                    // redrawn only when something changed.
                    case 18:
                        if (audioService != null && this.playlist != null) {
                            if (this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                audioService.startPosition = 0;
                                audioService.setAutoResume(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                                }
                                changed = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                                changed = true;
                            }
                            if (changed) {
                                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    // Deletes the cached file through the bound service or a DELETE intent.
                    case 19:
                        if (this.playlist != null) {
                            AudioItem track = this.playlist.getItem(itemId);
                            if (track != null) {
                                if (audioCacheService == null) {
                                    Intent deleteIntent = new Intent(
                                            "com.mivorio.dev897117.app1027671.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.mivorio.dev897117.app1027671.extra.FROM_URI", track.url);
                                    startService(deleteIntent);
                                    break;
                                }
                                audioCacheService.deleteCachedFile(track.url);
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (this.playlist != null) {
                AudioItem track = this.playlist.getItem(itemId);
                if (track != null) {
                    trackInfoItem = track;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the screen: inflates the control strip, wires the buttons and list, restores dialog,
     * status and refresh state from the bundle, and reads AutoPlayTrack from the intent. The
     * playlist then comes from a manager load already in progress, a new load of the saved file
     * for expandable playlists, or a direct build from the track resource arrays.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio588485_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so inflate does not give the inflated root a new id.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // RecyclerView is used without a null check, so the layout has to contain R.id.recycler.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean restoringTrackInfo;
        // A restored lookup item counts as a track-info dialog in progress, even when
        // ShowingTrackInfo was false.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenActionReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // First-track autoplay is off for this screen; only an explicit AutoPlayTrack index plays
        // automatically.
        autoPlayFirstTrack = false;
        // When the manager is not loading, an expandable playlist is loaded from the saved file
        // with a maximum age of 86400000 ms (24 hours), or 0 when a track-info dialog is being
        // restored; a plain one is built from resources and shown at once.
        if (!Audio588485_PlaylistManager.isLoading(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio588485_track_types,
                    R.array.Audio588485_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio588485/playlist_73";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio588485_track_files,
                        R.array.Audio588485_track_titles,
                        R.array.Audio588485_track_descriptions,
                        R.array.Audio588485_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                updatePlaylistView();
            }
        } else {
            // A load is already running: a fresh start recomputes expandability, and an expansion
            // in progress shows the refresh spinner again.
            if (bundle == null) {
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Audio588485_track_types, R.array.Audio588485_track_files);
            }
            if (Audio588485_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume on this screen.
        setVolumeControlStream(3);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            rotation = defaultDisplay.getRotation();
        }
        // -1 selects the theme-derived control color.
        applyControlsColor(-1);
    }

    /**
     * Dialog 2 shows track info from the inflated layout and clears showingTrackInfo on OK or
     * cancel. Dialog 3 is an indeterminate progress dialog whose cancel aborts the lookup, forgets
     * the item and removes the dialog so it is built anew next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio588485.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio588485.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio588485.this.trackInfoTask != null) {
                            Audio588485.this.trackInfoTask.cancel(true);
                            Audio588485.this.trackInfoTask = null;
                            Audio588485.this.trackInfoItem = null;
                            Audio588485.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * 2 is MenuItem.SHOW_AS_ACTION_ALWAYS. The refresh entry is kept only when needRefreshAction
     * is set; then a progress request made before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(menuInflater, menu);
    }

    /**
     * Cancels any lookup and drops the service reference before the base teardown; unbinding
     * happens in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        stopTimeBlink();
        super.onDestroy();
    }

    /**
     * Handled entries return true; the others, including the shuffle entries after they have
     * applied their mode, also reach the base class. Repeat entries act only when a playlist
     * exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        int handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = 1;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsCategory();
                getString(R.string.Audio588485_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio588485");
                handled = 1;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = 1;
                    break;
                }
                handled = 0;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = 1;
                    break;
                }
                handled = 0;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = 1;
                    break;
                }
                handled = 0;
                break;
            // Share prefers the service's now-playing text while it is prepared, adding the
            // current url for remote items; otherwise the local current item's share text is used.
            // An empty result falls back to the TrackLabels label.
            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + current.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = getShareText(playlist.getCurrentItem());
                }
                String text = shareText.length() == 0
                        ? getString(R.string.listening_to, TrackLabels.getLabel(this, titleIndex)) : shareText;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                startActivity(intent);
                handled = 1;
                break;
            }
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = 0;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = 0;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = 1;
                break;
            default:
                handled = 0;
                break;
        }
        return handled != 0 || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position and player state on every pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Dialog 2: artist, album, year, stream and description each show their heading, divider and
     * text only when the text is non-empty. Dialog 3: each time the progress dialog is prepared, a
     * lookup for trackInfoItem is started, chosen by the kind of track; without an item a no-info
     * runnable is posted.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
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
                        // Scrolling is posted so it runs after the new text has been laid out; the
                        // saved offset only applies to the final content height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio588485.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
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
                return;
            }
        } else if (id == 3) {
            // Live stream: its page is fetched unless the url matches lastBadHtml, in which case
            // empty metadata is shown without a request.
            AudioItem item = this.trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (differsFromLastBadHtml(item.url)) {
                        this.trackInfoItem = item;
                        Audio588485_StreamInfoCallback callback = new Audio588485_StreamInfoCallback(this, item);
                        HtmlFetchTask task = new HtmlFetchTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.url});
                        return;
                    }
                    showStreamInfo(item, ShoutcastInfo.empty());
                    return;
                }
                this.trackInfoItem = item;
                Audio588485_TrackInfoCallback callback = new Audio588485_TrackInfoCallback(this, item);
                // Bundled asset: opened from the app assets under the playlist folder, e.g. folder
                // music and url a.mp3 give music/a.mp3, while an empty or null folder gives a.mp3.
                // A failed open clears the lookup and posts the error runnable.
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    trackInfoTask = task;
                    try {
                        String uri = item.url;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Audio588485_TrackInfoErrorRunnable(this, item));
                        }
                        return;
                    }
                }
                // Any other track: metadata is fetched from its url.
                MetadataFetchTask task = new MetadataFetchTask(callback);
                trackInfoTask = task;
                task.execute(new String[]{item.url});
                return;
            }
            if (handler != null) {
                handler.post(new Audio588485_NoTrackInfoRunnable(this));
            }
        }
    }

    /**
     * Checks the submenu entries matching the effective shuffle and repeat modes; a repeat mode
     * other than ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the types stored by checkStoragePermission; a grant maps them
     * to setRingtone types 1, 2 and 4 with the pending track. The pending request is cleared for
     * every code, including those passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * For expandable playlists, returning to the screen refreshes ads and checks the manager's
     * status: EXPANDED triggers a new expansion and SAVED a reload with the 24-hour maximum age;
     * other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio588485_PlaylistManager.readStatus(this);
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
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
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

    /**
     * The scroll offset is read from the live dialog only while it is shown; otherwise it is not
     * written, and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds the cache and playback services, registers the three local receivers and refreshes the
     * controls. The flag and null checks keep a repeated onStart from binding or registering
     * twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (!audioCacheServiceBound) {
            // bindService's return value records whether binding started; onStop unbinds only when
            // it is true.
            audioCacheServiceBound = bindService(new Intent(this, AudioCacheService.class), audioCacheServiceConnection, BIND_AUTO_CREATE);
        }
        playMode = PodcastPreferences.getPlayerType(this);
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            // The START action with PLAYER_TYPE 0 is used for binding; onServiceConnected does the
            // rest.
            Intent intent = new Intent("com.mivorio.dev897117.app1027671.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev897117.app1027671.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev897117.app1027671.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev897117.app1027671.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev897117.app1027671.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev897117.app1027671.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev897117.app1027671.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev897117.app1027671.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev897117.app1027671.Audio588485.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev897117.app1027671.Audio588485.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev897117.app1027671.Audio588485.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev897117.app1027671.Audio588485.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev897117.app1027671.Audio588485.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateControls();
    }

    /**
     * Undoes onStart: unbinds both services, unregisters the receivers, cancels the cache check
     * and drops view references. An expandable playlist is saved first unless the manager is
     * already saving.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (audioCacheServiceBound) {
            unbindService(audioCacheServiceConnection);
            audioCacheServiceBound = false;
        }
        if (playlistIsExpandable && !Audio588485_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheCheckTask != null) {
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }
        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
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
        trackTitleView = null;
        seekBar = null;
        // Collapses the refresh spinner; onRestart and the manager broadcasts show it again when
        // needed.
        stopRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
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
     * Receives the playlist manager's results. LOADED and EXPANDED install the manager's static
     * playlist with the saved modes, sync it into the service and redraw the list and indicators;
     * LOADED also saves it again and updates the controls. NOT_LOADED starts an expansion, and an
     * ERROR with status ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.mivorio.dev897117.app1027671.Audio588485.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            int updateService = 1;
            if (loaded) {
                // Decided before the playlist is replaced, so it compares against the old one: the
                // service is not handed the new playlist when it is absent or already holds a
                // different playlist.
                if (Audio588485.this.audioService == null
                        || Audio588485.this.audioService.getPlaylist() != null
                        && !Audio588485.this.audioService.getPlaylist().isSamePlaylist(Audio588485.this.playlist)) {
                    updateService = 0;
                }
                Playlist.RepeatMode repeatMode = Audio588485.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio588485.this.getShuffleMode();
                Playlist loadedPlaylist = Audio588485_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio588485.this.playlist = loadedPlaylist;
                    Audio588485.this.playlist.repeatMode = repeatMode;
                    Audio588485.this.playlist.shuffleMode = shuffleMode;
                    Audio588485.this.syncServicePlaylist(Audio588485.this.playlist);
                    Audio588485.this.updatePlaylistView();
                    Audio588485.this.updateModeIndicators();
                    Audio588485.this.savePlaylist();
                    if (updateService != 0) {
                        Audio588485.this.audioService.setPlaylist(Audio588485.this.playlist);
                        Audio588485.this.audioService.startPosition = 0;
                    }
                    Audio588485.this.updateControls();
                    if (Audio588485.this.audioService != null && Audio588485.this.isPlaylistActive()
                            && Audio588485.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio588485.this.startTimeBlink();
                    }
                }
                return;
            }
            if ("com.mivorio.dev897117.app1027671.Audio588485.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                Audio588485.this.expandPlaylist();
                return;
            }
            if ("com.mivorio.dev897117.app1027671.Audio588485.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (Audio588485.this.audioService == null
                        || Audio588485.this.audioService.getPlaylist() != null
                        && !Audio588485.this.audioService.getPlaylist().isSamePlaylist(Audio588485.this.playlist)) {
                    updateService = 0;
                }
                Playlist.RepeatMode repeatMode = Audio588485.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio588485.this.getShuffleMode();
                Playlist expandedPlaylist = Audio588485_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio588485.this.playlist = expandedPlaylist;
                    Audio588485.this.playlist.repeatMode = repeatMode;
                    Audio588485.this.playlist.shuffleMode = shuffleMode;
                    Audio588485.this.syncServicePlaylist(Audio588485.this.playlist);
                    Audio588485.this.updatePlaylistView();
                    Audio588485.this.updateModeIndicators();
                    if (updateService != 0) {
                        Audio588485.this.audioService.setPlaylist(Audio588485.this.playlist);
                        Audio588485.this.audioService.startPosition = 0;
                    }
                }
                Audio588485.this.stopRefreshProgress();
                return;
            }
            if (!"com.mivorio.dev897117.app1027671.Audio588485.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev897117.app1027671.Audio588485.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status that is not a
                    // PlaylistStatus name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            Audio588485.this.stopRefreshProgress();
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
     * Mirrors playback broadcasts into the controls, but only while the service plays this
     * activity's playlist; broadcasts about other playlists are ignored entirely.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio588485.this.isPlaylistActive()) {
                return;
            }
            if ("com.mivorio.dev897117.app1027671.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev897117.app1027671.extra.STATE");
                intent.getIntExtra("com.mivorio.dev897117.app1027671.extra.PLAYER_TYPE", 0);
                // Preparing shows pause and zeroes progress; Stopped resets progress and clears a
                // real title; Playing refreshes all controls; Paused shows play and starts the
                // blink. Rows are redrawn after every state change.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (Audio588485.this.audioService != null) {
                            Audio588485.this.setStatusText(Audio588485.this.audioService.getNowPlayingText());
                        }
                        Audio588485.this.setPlayingControls(true);
                        Audio588485.this.stopTimeBlink();
                        if (Audio588485.this.seekBar != null) {
                            Audio588485.this.seekBar.setProgress(0);
                        }
                        Audio588485.this.setCurrentTime("0:00");
                        break;
                    case Stopped:
                        Audio588485.this.resetProgress();
                        Audio588485.this.setPlayingControls(false);
                        Audio588485.this.stopTimeBlink();
                        if (Audio588485.this.statusText != null
                                && !Audio588485.this.statusText.equals(Audio588485.this.getString(R.string.no_track))) {
                            Audio588485.this.setStatusText("");
                        }
                        break;
                    case Playing:
                        Audio588485.this.updateControls();
                        Audio588485.this.setPlayingControls(true);
                        Audio588485.this.stopTimeBlink();
                        break;
                    case Paused:
                        Audio588485.this.setPlayingControls(false);
                        Audio588485.this.startTimeBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = Audio588485.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev897117.app1027671.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio588485.this.seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev897117.app1027671.extra.SEEK_POSITION", 0);
                    Audio588485.this.seekBar.setProgress(position);
                    Audio588485.this.setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }
            // Empty text becomes the no-track placeholder. Non-empty text is replaced by an empty
            // string while the service is stopped and a real title is shown, so a stopped player
            // keeps an empty status.
            if ("com.mivorio.dev897117.app1027671.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev897117.app1027671.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (Audio588485.this.audioService != null
                            && Audio588485.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Audio588485.this.statusText != null
                            && !Audio588485.this.statusText.equals(Audio588485.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Audio588485.this.getString(R.string.no_track);
                }
                Audio588485.this.setStatusText(text);
                return;
            }
            // TRACK_CHANGED needs no handling here; ERROR shows its message as the status.
            if (!"com.mivorio.dev897117.app1027671.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev897117.app1027671.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev897117.app1027671.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio588485.this.setStatusText(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist's tracks in line with the files and the player.
    final class CacheCheckTask extends AsyncTask {
        Audio588485 activity;

        /**
         * Runs off the main thread over the playlist's cache entries. With the service bound, a
         * completed entry whose file is gone or whose caching is off is marked incomplete, a
         * DOWNLOADED entry is completed when its file exists and reset to NONE otherwise, a QUEUED
         * entry starts downloading when auto download is on, and PLAYING or STREAMING on a track
         * other than the active current one becomes STOPPED.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean storageReady = CachePrefs.isCacheEnabled();
                boolean canDownload = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem current = isActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.url;
                            boolean isCurrent = track.isSameAs(current);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.completed) {
                                    if (!(storageReady && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemCompleted(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemCompleted(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.download(track.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isActive || !isCurrent)) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track of the active playlist then takes its state from
                            // the service: STREAMING or PLAYING while playing, PAUSED while
                            // paused; any other state leaves it untouched.
                            if (isActive && isCurrent) {
                                AudioCacheService cacheService;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheService = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheService = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheService = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setItemState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the service only the file checks run and playback states are not
                    // touched; the loop still stops early when cancelled.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.url;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.completed) {
                                    if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemCompleted(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemCompleted(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Redraws the rows on the main thread when something changed and the task was not
         * cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
