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
import android.support.v4.view.MenuItemCompat;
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
 * Audio player screen: shows the playlist tracks in a RecyclerView together
 * with the playback controls.
 */
public class Audio588507 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.TrackClickListener {
    /**
     * File name under which the PlaylistManager service saves and loads this screen's playlist;
     * savePlaylist, loadPlaylist, expandPlaylist and the download-and-play load intent all pass
     * this same name, so they all work on one file.
     */
    private static final String PLAYLIST_FILENAME = "Audio588507_playlist.json";
    /**
     * 86,400,000 ms is 24 hours; onCreate and onRestart pass it to loadPlaylist as the maximum
     * age, while onCreate passes 0 instead when a track info dialog was showing or being fetched.
     */
    private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;
    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog; the progress dialog
     * stays up while track details are fetched and is then replaced by the track info dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;
    /**
     * Request code for the system write-settings screen started in requestWriteSettingsPermission;
     * onActivityResult matches on it to resume the pending set-as-sound request.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Context menu group ids: each track menu item uses the track position as its item id and one
     * of these as its group id, and onContextItemSelected switches on the group. The ringtone,
     * notification and alarm values also serve as the sound type in setSoundWithPermission and as
     * permission request codes in onRequestPermissionsResult.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY_STREAM = 14;
    private static final int MENU_GROUP_PLAY_CACHED = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_REPLAY = 18;
    private static final int MENU_GROUP_DELETE_CACHED = 19;

    private static boolean firstLaunch = true;
    /**
     * Static, so one gate object is shared by every instance of this screen; shouldShowAds asks it
     * whether ads may be shown.
     */
    private static MivorioActivity.AdGate dialogState = new MivorioActivity.AdGate();
    /**
     * Background colour for the music controls bar, recorded by applyColors when the colour is not
     * -1.
     */
    private int controlsColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved in
     * the instance state, and comparing it with the no-track string decides whether
     * updatePlaybackUi and the state receiver may overwrite the title.
     */
    private String statusText;
    /**
     * Service instance taken from the binder in audioConnection; it stays set after unbinding in
     * onStop and is cleared only in onDestroy, so a non-null value does not mean the service is
     * still bound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * True while bound to the cache service; onStart stores bindService's return value here and
     * onStop resets it after unbinding.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * Content view of the track info dialog, inflated once in onCreateDialog; onPrepareDialog
     * fills it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Scroll offset of the track info text, reset to 0 for each new dialog and restored after
     * rotation through the TrackInfoScrollY key.
     */
    int trackInfoScrollY;
    /**
     * Text shown in the track info dialog; setTrackInfo or the track info listener fill these
     * fields before showDialog, and they are saved and restored so the dialog can be rebuilt after
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched while the progress dialog is shown; saved as
     * GettingTrackInfo so a fetch in progress is restarted after rotation, and cleared once a
     * result arrives or the dialog is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Running background task that fetches track details; cancelling the progress dialog or
     * destroying the activity cancels it.
     */
    TrackInfoTask infoTask;
    /**
     * URL of the last live stream whose status fetch returned nothing; isNewSource compares
     * against it so later info requests for that URL skip the fetch and show the dialog without
     * stream details. It is written from the fetch callback and saved under the LastBad7Html key.
     */
    volatile String lastFailedUrl;
    /**
     * Whether the track list must be expanded by the PlaylistManager service instead of being
     * built directly from resources; it chooses between loading and building in onCreate and
     * enables saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once the playlist and the service are both ready; onCreate sets
     * it to false and both consumers clear it after use.
     */
    private boolean autoPlayFirst;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action of the options menu; null until the menu is created or when the refresh
     * action was removed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a refresh animation request made before the menu item existed, so
     * onCreateOptionsMenu can start it later; saved across recreation.
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps the refresh action; true only for an expandable playlist.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog should be visible; the OK button and cancel clear it, so a
     * dismissed dialog is not rebuilt after rotation.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist; it may be swapped for the service's own instance when both describe
     * the same playlist, or for the one the PlaylistManager service hands back after loading or
     * expanding.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private AdHelper activeLoader;
    /**
     * Progress bar of the current track; onStop sets it to null, which also stops progressUpdater
     * on its next tick.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Passed to TrackLabels.getLabel when a share text comes out empty; it starts at -1.
     */
    int selectedIndex = -1;
    /**
     * Remember a set-as-sound request across the write-settings screen and the storage permission
     * prompt; -1 in either means no request is pending, and every outcome resets both.
     */
    private int pendingSoundType = -1;
    private int pendingItemIndex = -1;
    /**
     * Player type from PodcastPreferences, read again on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast so a new message replaces the shown one instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Starting colours for the controls until applyThemeColors sets the accent and the dimmer tint
     * used by inactive shuffle and repeat indicators.
     */
    private int accentColor = -536870913;
    private int tintColor = -536870913;
    /**
     * serviceBound becomes true in onServiceConnected; serviceStarting marks a bind request not
     * yet answered so onStart does not bind a second time, and onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    /**
     * Switches for the context menu actions and the share action in the options menu; each menu
     * item is added or handled only when its switch is true.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Visibility the next blink tick gives the current time text; it flips on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the UI thread, so runnables posted from background task
     * callbacks run there and may touch dialogs and views.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra, or -1; it is played once
     * when both playlist and service are ready and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Runs when the audio service binding completes: it stores the service, refreshes the
     * controls, reconciles the activity's playlist with the service's and performs any pending
     * auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {
            // The binder carries a reference to the service instance; its get() result may be
            // null, which the checks below allow for.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Called before the playlist sync below, so it reflects whether the service was
            // already playing the activity's current playlist.
            updatePlaybackUi();

            // A paused service on this playlist makes the current time blink, as it does when a
            // Paused broadcast arrives.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // When the service already holds a non-empty playlist that is the same as ours, the
            // activity adopts the service's instance so the current index and player state shown
            // match what is playing; otherwise the service gets the activity's playlist.
            if (playlist != null && audioService != null) {
                Playlist servicePlList = audioService.getPlaylist();
                if (servicePlList != null && servicePlList.size() != 0) {
                    boolean updated = playlist.isSamePlaylist(servicePlList);
                    if (updated) {
                        playlist = servicePlList;
                        // The start position is set to 0 and auto-resume turned off whenever the
                        // playlist is handed over or adopted here.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // An explicit track from the intent wins over autoPlayFirst; both are cleared
                // after use so a later reconnection, such as after onStop and onStart, does not
                // start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // Runs even without a playlist, so the shuffle and repeat buttons show the saved
            // modes.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Binding to the cache service; the instance is taken from the binder the same way as for the
     * audio service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Each connection first switches the service to audio_cache.dat and then merges this
            // screen's own cache file into it, so entries recorded under the older per-screen file
            // are carried over.
            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio588507_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Disconnection also drops activeLoader along with the bound flag.
            cacheBound = false;
            activeLoader = null;
        }
    };

    // Makes the current time text blink while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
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
     * Once-a-second progress loop: it copies the service position into the seek bar and time text
     * and posts itself again only while the service is playing. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Reposting on the seek bar ties the loop to the current view; once
                        // playback stops, or onStop has set seekBar to null, the next tick does
                        // not repost and the loop ends.
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds "audio_event" from a lower-cased "Audio" and a suffix.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Expands the refresh item's action view when the menu already exists; otherwise it only sets
     * refreshAnimating so onCreateOptionsMenu starts the animation once the item is created.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshAnimating = false;
        } else {
            // Start the animation as soon as the menu item exists
            refreshAnimating = true;
        }
    }

    /**
     * Collapses the action view if the item exists and always clears the pending request, so a
     * later menu creation does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshAnimating = false;
    }

    /**
     * Brings the controls in line with the service. If the service is playing this playlist, the
     * seek bar is enabled and set to the current position and duration, a one-second update loop
     * starts while playing and user drags seek the service; otherwise everything is reset to the
     * idle "no track" state.
     */
    private void updatePlaybackUi() {
        // Looked up again on every call because onStop drops the cached seek bar and the view may
        // be new after recreation.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                // Duration and position are only read once the service reports the track as
                // prepared; before that the bar just sits at 0.
                if (audioService.isPrepared()) {
                    // Update its max to the end of the current media
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no title view is cached yet, nothing has
                    // been shown, or the no-track text is shown, so an error message or other text
                    // already on screen stays.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(
                                    getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // The service returns -1 when it has no position; that case shows 0 and 0:00
                    // instead.
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // The same -1 rule applies to the duration, which then shows 0:00 as the total
                    // time.
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the old one on every call, so only one ever acts on the
                // bar.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar,
                                                        int progress,
                                                        boolean fromUser) {
                        // Only drags by the user count; setProgress calls from the update loop and
                        // broadcasts arrive with fromUser false, so they never turn into seek
                        // requests.
                        if (fromUser && audioService != null) {
                            // Seeking goes to the service only while it plays this playlist, but
                            // the time text follows the thumb either way.
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                // Returning here skips the idle reset below, which is only for the case where the
                // service is not on this playlist.
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Idle state: the bar is disabled, both times read 0:00, the title shows no-track and
            // blinking stops.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            showTimeCurrent();
            // Rows are redrawn so any playing marker for this playlist is cleared.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the PlaylistManager service to save the current playlist. The playlist itself travels
     * through the static setCurrentPlaylist, not the intent, so it must be set before the service
     * is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev897117.app1027671.Audio588507.PlaylistManager.action.SAVE",
                null, this, Audio588507_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio588507_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops blinking and forces the time text visible, so a stop in the middle of a blink never
     * leaves the text hidden.
     */
    private void showTimeCurrent() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds a share line from a track's fields and wraps it in the listening_to string. With
     * title "Song", album "Best" and year "1999" but no artist the inner text is "Song (Best,
     * 1999)"; a remote track adds a space and its URL; a track without a title uses its URL alone,
     * and a null track gives an empty inner text.
     */
    private String buildNowPlayingText(AudioItem item) {
        String ret = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // The bracket is written only when at least one of album, artist or year is
                // present, and the present parts are joined with ", " in that order.
                if (haveAlbum || haveArtist || haveYear) {
                    ret = trackTitle + " (";
                    if (haveAlbum) {
                        ret += album;
                        if (haveArtist) {
                            ret += ", " + artist;
                        }
                        if (haveYear) {
                            ret += ", " + year;
                        }
                    } else if (haveArtist) {
                        ret += artist;
                        if (haveYear) {
                            ret += ", " + year;
                        }
                    } else if (haveYear) {
                        ret += year;
                    }
                    ret += ")";
                } else {
                    ret = trackTitle;
                }
                // For a remote track the URL follows the title part after a single space.
                if (item.isRemote()) {
                    if (ret.length() > 0) {
                        ret += " ";
                    }
                    ret += item.url;
                }
            } else {
                String trackUrl = item.url;
                if (trackUrl != null && trackUrl.length() > 0) {
                    ret = item.url;
                }
            }
        }
        return getString(R.string.listening_to, ret);
    }

    /**
     * Asks the PlaylistManager service to load the saved playlist file, passing the file name and
     * the maximum accepted age; the outcome arrives at PlaylistManagerReceiver, where the
     * not-loaded case falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMS) {
        Intent intent = new Intent("com.mivorio.dev897117.app1027671.Audio588507.PlaylistManager.action.LOAD",
                null, this, Audio588507_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
        startService(intent);
    }

    /**
     * Fills the track info fields for a live stream. With stream status, the title gets two line
     * breaks and the current song appended, and the stream text lists status, current and unique
     * listeners, peak, maximum and bitrate on separate lines; with null or the empty status, only
     * the track title is shown. Artist, album and year are always cleared here.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo sc) {
        String shoutcastText;
        if (sc != null && sc != ShoutcastInfo.empty()) {
            // The platform line separator joins the lines, so the dialog shows each value on its
            // own line.
            String newLine = System.getProperty("line.separator");
            if (sc.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newLine + newLine
                        + sc.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // The online field picks the online text for any non-zero value and the offline text
            // for 0.
            shoutcastText =
                    getString(sc.online != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline)
                            + newLine + getString(R.string.
                            metadata_current_listeners,
                            Integer.valueOf(sc.currentListeners), Integer.valueOf(sc.uniqueListeners))
                            + newLine + getString(R.string.
                            metadata_peak_listeners, Integer.valueOf(sc.peakListeners))
                            + newLine + getString(R.string.
                            metadata_max_listeners, Integer.valueOf(sc.maxListeners))
                            + newLine + getString(R.string.
                            metadata_bitrate, Integer.valueOf(sc.bitrate));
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
     * Shows the info dialog for a finished stream status fetch. The task references are cleared at
     * once, but the dialog calls are posted to the UI handler so they run on the UI thread even
     * when this is called from the fetch callback; the progress dialog is removed before the info
     * dialog is shown.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo sc) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Make sure we dismiss the "Please wait" dialog.
                    removeDialog(DIALOG_PROGRESS);
                    setTrackInfo(item, sc);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewSource(item.url);
                }
            });
        }
    }

    /**
     * Sets the shuffle button's look: SHUFFLE keeps the current drawable and takes the accent
     * colour, every other mode gets the shuffle drawable in the dimmer tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist, to the service's playlist, to the button
     * and to the saved preferences, then shows the message if one is given. Choosing SHUFFLE
     * reorders the activity's playlist at once.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service's playlist gets the same mode; it is shuffled as well only when the activity
        // has no playlist or hasSameOrder reports a different order from the activity's list.
        Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !svcPlaylist.hasSameOrder(playlist)) {
                    svcPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name under PLAYLIST_MODE, where readSavedShuffleMode reads it
                // back; commit writes synchronously before returning.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the repeat button's look: ONE_TRACK uses the repeat-one drawable in the accent colour,
     * ALL_TRACKS the plain repeat drawable in the accent colour, and OFF or any other mode the
     * plain drawable in the dimmer tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service and the activity's playlist, updates the button, stores
     * the mode by name under REPEAT_MODE and shows the message if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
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
     * Shows a confirm dialog whose OK and Cancel buttons share one listener, which tells them
     * apart by the button code; the separate cancel listener covers the back key and taps outside
     * the dialog.
     */
    private void showConfirmDialog(String confirmMsg,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener
                                           cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(confirmMsg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Shows exactly one of the play and pause buttons: pause only when the service is playing and
     * its playlist is this screen's, play in every other case. The buttons are looked up lazily
     * the first time they are needed.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file at the path
     * the service builds for it exists.
     */
    private boolean cacheFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for any non-null URL other than the one whose stream status last failed; a null URL
     * gives false.
     */
    private boolean isNewSource(String explicitSource) {
        return explicitSource != null && !explicitSource.equals(lastFailedUrl);
    }

    /**
     * Second step of setting a track as a sound, after write-settings access: it needs the storage
     * write permission. The request is remembered in the pending fields, and the permission
     * request code is the sound type itself (1, 2 or 3), which onRequestPermissionsResult maps
     * back to a ringtone, notification or alarm.
     */
    private void setSoundWithPermission(int soundType, int index) {
        pendingSoundType = soundType;
        pendingItemIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When the user has declined before, an explanation is shown first; OK asks again
                // with the pending sound type as request code, while Cancel, back or any other
                // button drops the pending request.
                showConfirmDialog(getString(
                        R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog,
                                                      int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio588507.this,
                                                new String[] {
                                                        Manifest.permission
                                                                .WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingSoundType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingSoundType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingSoundType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        soundType);
            }
        } else {
            // With the permission granted the menu group is mapped to the matching RingtoneManager
            // type; any other value does nothing, and the pending request is cleared in every
            // case.
            switch (soundType) {
                case MENU_GROUP_RINGTONE:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MENU_GROUP_NOTIFICATION:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENU_GROUP_ALARM:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingSoundType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Hands a newly loaded or expanded playlist to the service. If the service holds another
     * instance of the same playlist, the service's current track is located in the new list and
     * made current there; if the service holds a different playlist, the method returns and the
     * service keeps it. The player state is copied and the start position reset.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlList = audioService.getPlaylist();
            if (servicePlList != null) {
                if (servicePlList != playlist) {
                    if (!servicePlList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only when the item at that index is the
                    // item the service is playing. Otherwise the playing item is looked up in the
                    // new list, first as an item and then by URL; for example, if index 3 no
                    // longer holds the playing track and the track is found at 7, track 7 becomes
                    // current.
                    int ix = servicePlList.getCurrentIndex();
                    // If the service's current item is not at its current index
                    if (ix == -1 || !AudioItem.areSame(servicePlList.getItem(ix),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            ix = newPlaylist.indexOf(item);
                            if (ix == -1) {
                                ix = newPlaylist.indexOfUri(item.url);
                            }
                        } else {
                            ix = -1;
                        }
                    }
                    // An index that is -1 or out of range leaves the new list's current index as
                    // it was.
                    if (newPlaylist.isValidIndex(ix)) {
                        newPlaylist.setCurrentIndex(ix);
                    }
                }
                // Reached whenever the service has a playlist that is the same instance or the
                // same playlist, so the new list carries the service's player state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Shows a short toast, reusing one Toast so a fresh message replaces the one on screen; null
     * or empty messages are ignored.
     */
    private void showToast(String message)
    {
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
     * First step of setting a track as a sound on systems that need write-settings access: the
     * request is remembered, and OK opens the system screen for this package with a request code
     * that onActivityResult checks; Cancel, back or any other button clears the pending request.
     */
    private void requestWriteSettingsPermission(int soundType,
                                                int position) {
        pendingSoundType = soundType;
        pendingItemIndex = position;
        // Ask the user if we can go to the settings to allow writing system settings
        showConfirmDialog(getString(
                R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog,
                                              int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(Settings
                                                .ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open directly on this
                                // app's entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev897117.app1027671"));
                                startActivityForResult(intent,
                                        REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingSoundType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Sets the total time text, looking the view up only the first time.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Colours the controls. An accent of -1 means it is taken from the foreground colour of the
     * toolbar theme, if one is set; otherwise the given colour is used. The tint is the theme's
     * secondary colour for that accent, or the accent itself without a toolbar theme.
     */
    private void applyThemeColors(int colorAccent)
    {
        if (colorAccent == -1) {
            int themeResId = ThemeUtils.getAttrResourceId(this,
                    R.attr.toolbar_theme);
            if (themeResId != 0) {
                colorAccent = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeResId));
                accentColor = colorAccent;
            }
        } else {
            accentColor = colorAccent;
        }

        tintColor = accentColor;
        int themeResId = ThemeUtils.getAttrResourceId(this,
                R.attr.toolbar_theme);
        if (themeResId != 0) {
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), accentColor);
        }
        // Play, pause, previous and next buttons, the track title and both time texts take the
        // accent colour.
        ImageView button;
        button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode
                    .SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode
                    .SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id
                .track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode
                    .SRC_IN);
        }
        button = (ImageView) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode
                    .SRC_IN);
        }

        // The shuffle and repeat buttons take the dimmer tint; their mode indicators later
        // recolour them to the accent when a mode is active.
        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(tintColor, PorterDuff.Mode
                    .SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(tintColor, PorterDuff.Mode
                    .SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Starts SetRingtoneService for one track once every check passes: external storage must be
     * mounted, a playlist and a track at that index must exist, the track must not be a live
     * stream, and a ringtone needs telephony. Each failed check shows a long toast and stops.
     */
    private void setAsSound(int index, int soundType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(
                    R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(
                            R.string.unable_to_set_live_stream,
                            getSoundTypeName(soundType)),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasTelephony() &&
                        soundType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent2 =
                        new Intent(this, SetRingtoneService.class);
                intent2.putExtra("com.mivorio.dev897117.app1027671.SetRingtoneService.AUDIO_ITEM",
                        item);
                // The playlist folder is sent along with the track so the service can locate the
                // track's file.
                intent2.putExtra("com.mivorio.dev897117.app1027671.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                intent2.putExtra("com.mivorio.dev897117.app1027671.SetRingtoneService.RINGTONE_TYPE",
                        soundType);
                startService(intent2);
            } else {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the current time text, looking the view up only the first time.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Plays one track: the index becomes the playlist's current one, the playlist goes to the
     * service and a PLAY request with the track index is sent. Nothing is sent when the adapter
     * has no item at that index or no service instance is known.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.mivorio.dev897117.app1027671.extra.TRACK_INDEX",
                    trackIndex);
            startService(intent);
            // Dropping the cached title view lets the next updatePlaybackUi replace the title with
            // the new now-playing text.
            trackTitleView = null;
            // A known service that is no longer bound, as after onStop, is bound again;
            // serviceStarting keeps onStart from binding a second time while that request is
            // pending.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Records the text in statusText even when the title view cannot be found, so the saved state
     * and later comparisons stay correct.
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
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        switch (soundType) {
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
                throw new IllegalArgumentException("Invalid" +
                        " type: " + soundType);
        }
        return getString(resId);
    }

    /**
     * Asks the PlaylistManager service to rebuild the playlist from the track resource arrays. A
     * skeleton playlist with path, modes and owner class is passed through the static setter, the
     * array resource ids go in the intent, and the manager is asked to save after expanding. The
     * refresh animation starts here and stops on the expanded or expansion-error broadcast.
     */
    private void expandPlaylist() {
        // Have the PlaylistManager service expand the playlist
        Intent intent = new Intent("com.mivorio.dev897117.app1027671.Audio588507.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audio588507_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander =
                new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio588507/playlist_94";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Audio588507_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio588507_track_files);
        intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio588507_track_titles);
        intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio588507_track_descriptions);
        intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio588507_track_types);
        intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist: the adapter is created once and later only gets the new
     * playlist, then the saved scroll position is restored and pending auto-play is attempted.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            final PlaylistAdapter adapter = new PlaylistAdapter(this,
                    this, this,
                    playlist,
                    R.layout.audio_list_row_audio588507);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restored after every adapter change so the list returns to the row saved by
        // saveListPosition.
        restoreListPosition();
        // Auto-play waits here until both playlist and service exist; without a service the flags
        // stay set for the connection callback.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean matchingService = playlist.isSamePlaylist(audioService.getPlaylist());
                // Playback starts only when the service is stopped, or paused on a different
                // playlist, so coming back to a playlist that is already playing or paused does
                // not restart it. autoPlayTrack is cleared either way.
                if (audioService.isStopped() || (audioService.isPaused() && !matchingService)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean matchingService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matchingService)) {
                    playTrack(0);
                }
            } else {
                // Neither flag is set, so there is nothing to clear.
                return;
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Puts the seek bar and current time back to zero, looking the bar up if it is not cached.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Named preferences file that holds the shuffle and repeat modes; it is distinct from the
     * activity-private preferences used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev897117.app1027671.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Saved mode first, then the playlist's, then the service's, then OFF. The saved read returns
     * null only when getPrefs does, and a missing key already yields OFF, so the fallbacks apply
     * only in that case.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = readSavedRepeatMode();
        // If there is no saved mode, determine from the playlist or service
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                // No playlist or service, use default
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: saved mode, playlist, service, then SEQUENTIAL, with the
     * fallbacks reached only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = readSavedShuffleMode();
        // If there is no saved mode, determine from the playlist or service
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                // No playlist or service, use default
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Starts the blink timer that toggles the current time text.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Reads REPEAT_MODE by enum name with OFF as default; a stored name that matches no constant
     * makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String mode = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            return Playlist.RepeatMode.valueOf(mode);
        }
        return null;
    }

    /**
     * Reads PLAYLIST_MODE by enum name with SEQUENTIAL as default; a name that matches no constant
     * makes valueOf throw.
     */
    private Playlist.ShuffleMode readSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String mode = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            return Playlist.ShuffleMode.valueOf(mode);
        }
        return null;
    }

    /**
     * Scrolls the list to the saved listIndex, or row 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, storing 0 when none is fully visible (-1), together with
     * the playlist's player state and current track index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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
     * Refreshes both mode buttons from the effective modes, which come from preferences first.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Central check for whether the service is playing this screen's playlist; the seek bar, play
     * and pause buttons, previous and next, and the service receiver all act on the service only
     * when it is true.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Write-settings access is a runtime check from API 23; earlier versions grant it with the app
     * install.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A device without a TelephonyManager is treated as having telephony; otherwise
     * PHONE_TYPE_NONE means no phone radio, which hides the ringtone menu entry and blocks setting
     * a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm =
                (TelephonyManager) getSystemService(Context
                        .TELEPHONY_SERVICE);
        if (tm == null) {
            return true;
        } else {
            return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
    }

    /**
     * True only when external storage is mounted read-write.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * A background of -1 leaves the controls bar as it is; the foreground goes to
     * applyThemeColors, where -1 means the accent comes from the toolbar theme.
     */
    @Override
    protected final void applyColors(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            controlsColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    /**
     * Builds a track's context menu: the item id of each entry is the track position and the group
     * id selects the action. Track info is offered only for an existing track, the ringtone only
     * with telephony, and an invalid position gives an empty menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Activity class names read from a resource array.
     */
    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Type label of this screen, "Audio".
     */
    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    /**
     * A tap on a row plays that track and logs a play event; negative positions are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getString(R.string.Audio588507_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio588507");
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio588507_activity_title);
    }

    /**
     * Asks the shared gate whether ads may be shown.
     */
    @Override
    protected final boolean shouldShowAds()
    {
        return dialogState.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * After the base refresh, the banner is loaded again into the content ad layout.
     */
    @Override
    public final void refreshAds()
    {
        super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * On return from the write-settings screen, a pending request moves on to the storage
     * permission step if access was granted, and is dropped otherwise. Other request codes go
     * straight to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingSoundType != -1 && pendingItemIndex != -1) {
                    setSoundWithPermission(pendingSoundType, pendingItemIndex);
                }
            } else {
                // They did not grant permission, clear the pending request
                pendingSoundType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play, pause and stop go to the service only when it is known;
     * previous and next go to the service only when it plays this playlist, and otherwise just
     * move the local selection and redraw the list. Shuffle toggles, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS, OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The playlist is handed to the service again before each play request, and
                    // the current index, or 0 without a playlist, picks the track.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev897117.app1027671.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getString(R.string.Audio588507_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio588507");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so a click turns it off.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                switch (getRepeatMode()) {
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
     * Runs the context menu actions for one track, where the item id is the track position; items
     * with id -1 go to the superclass. Most actions can work either through the bound cache or
     * audio service or, when the cache service is not bound, by starting it with an intent.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info only stores the track and shows the progress dialog; onPrepareDialog starts
        // the fetch.
        if (groupId == MENU_GROUP_TRACK_INFO) {
            if (playlist != null) {
                AudioItem item2 = playlist.getItem(index);
                if (item2 != null) {
                    pendingItem = item2;
                    showDialog(DIALOG_PROGRESS);
                }
            }
            return true;
        }
        Intent intent;
        switch (groupId) {
            case MENU_GROUP_RINGTONE:
                // Setting a sound needs write-settings access first and then the storage
                // permission, so a missing access starts at the settings screen instead.
                if (ringtoneMenuEnabled) {
                    // Ensure we have permission
                    if (canWriteSettings()) {
                        setSoundWithPermission(MENU_GROUP_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(MENU_GROUP_RINGTONE, index);
                    }
                }
                break;
            case MENU_GROUP_NOTIFICATION:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(MENU_GROUP_NOTIFICATION, index);
                    } else {
                        requestWriteSettingsPermission(MENU_GROUP_NOTIFICATION, index);
                    }
                }
                break;
            case MENU_GROUP_ALARM:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(MENU_GROUP_ALARM, index);
                    } else {
                        requestWriteSettingsPermission(MENU_GROUP_ALARM, index);
                    }
                }
                break;
            case MENU_GROUP_SHARE:
                if (shareMenuEnabled) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem == null) {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // The share text comes from buildNowPlayingText, with the TrackLabels
                            // label used if that text is empty.
                            String shareText =
                                    buildNowPlayingText(selectedItem);
                            if (shareText.length() == 0) {
                                shareText = getString(
                                        R.string.listening_to,
                                        TrackLabels.getLabel(this, selectedIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT,
                                    shareText);
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Download and play: the cache service downloads the track and then fires a prepared
            // PLAY intent for it.
            case MENU_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null && item2.isDownloadable() &&
                            !item2.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next();
                        // with flags 0, a PendingIntent matching an existing one keeps that one's
                        // extras, so fresh codes ensure the new track index, playlist id and title
                        // are used.
                        final int uniqueRequestCode = RequestCodes.next();
                        Playlist curPlaylist = playlist;
                        String trackTitle = item2.title;

                        // Create the intent that will play the track after it has downloaded
                        Intent playIntent = new Intent("com.mivorio.dev897117.app1027671.audio.action.PLAY",
                                null, this,
                                AudioService.class);
                        playIntent.putExtra("com.mivorio.dev897117.app1027671.extra.TRACK_INDEX",
                                index);
                        playIntent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYER_TYPE",
                                0);
                        if (curPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYLIST_ID",
                                    curPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio588507_PlaylistManager.
                                        getActionPrefix());
                        if (trackTitle != null &&
                                !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev897117.app1027671.extra.TITLE",
                                    trackTitle);
                        }
                        // Create the intent that will load the playlist
                        Intent playlistIntent = Audio588507_PlaylistManager
                                .createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(),
                                        playlistIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(
                                this, uniqueRequestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // With the cache service bound the download is started directly;
                            // otherwise the service is started with the download action and
                            // carries the PLAY intent as its autoplay intent.
                            if (cacheService != null) {
                                cacheService.downloadFile(item2.url, false,
                                        true, pendingIntent);
                            } else {
                                // Launch the cache service to download the item
                                intent = new Intent("com.mivorio.dev897117.app1027671.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev897117.app1027671.extra.FROM_URI", item2.url);
                                intent.putExtra("com.mivorio.dev897117.app1027671.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev897117.app1027671.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getString(R.string.Audio588507_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio588507");
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Plain download: the same two paths as above, but without autoplay.
            case MENU_GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null && item2.isDownloadable() &&
                            !item2.type.isLiveStream()) {
                        if (cacheService == null) {
                            // Launch the cache service
                            intent = new Intent("com.mivorio.dev897117.app1027671.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev897117.app1027671.extra.FROM_URI", item2.url);
                            intent.putExtra("com.mivorio.dev897117.app1027671.extra.AUTOPLAY",
                                    false);
                            startService(intent);
                        } else {
                            cacheService.download(item2.url);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case MENU_GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null) {
                        cacheService.cancelDownload(item2.url);
                    }
                }
                break;
            // Both play entries do the same as tapping the row.
            case MENU_GROUP_PLAY_STREAM:
            case MENU_GROUP_PLAY_CACHED:
                playTrack(index);
                getEventName();
                getString(R.string.Audio588507_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio588507");
                break;
            // Pause and stop act only on the track the service is currently playing from this
            // playlist, and reset the start position and auto-resume first.
            case MENU_GROUP_PAUSE:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            case MENU_GROUP_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            // Replay: the track being played is sought to 0 and its saved progress reset; any
            // other track only has its saved progress reset, which needs the cache service. The
            // list is redrawn only if something changed.
            case MENU_GROUP_REPLAY:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the track's cached file, through the bound service or by starting the
            // service with the delete action.
            case MENU_GROUP_DELETE_CACHED:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null) {
                        if (cacheService == null) {
                            // Launch the cache service to delete the item
                            intent = new Intent("com.mivorio.dev897117.app1027671.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev897117.app1027671.extra.FROM_URI", item2.url);
                            startService(intent);
                        } else {
                            cacheService.deleteCachedFile(item2.url);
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
     * Sets up the screen: inflates the controls, wires the buttons, prepares the list, restores
     * saved state, reads the auto-play track and gets the playlist, either by asking the
     * PlaylistManager service or by building it from resources, unless the manager is already
     * busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio588507_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own root id instead of replacing it.
            stub.setInflatedId(View.NO_ID);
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

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The list uses a vertical LinearLayoutManager whose position saveListPosition and
        // restoreListPosition store and restore.
        this.recyclerView =
                (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        this.layoutManager =
                new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // Get saved values about track info state if we have it
        boolean hadTrackInfo;
        // Restores the dialog, fetch and menu state written by onSaveInstanceState; the keys must
        // stay the same in both methods.
        if (savedInstanceState != null) {
            hadTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = hadTrackInfo;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was running at save time counts as track info too, so the playlist is
            // then loaded regardless of age below.
            if (pendingItem != null) {
                hadTrackInfo = true;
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
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            hadTrackInfo = false;
        }

        // Check if we need to auto-play a particular track from the intent
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        // A busy manager means a load or expansion started earlier is still running, and its
        // broadcast will deliver the playlist, so no new request is made.
        if (!Audio588507_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio588507_track_types,
                    R.array.Audio588507_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // If a dialog is showing or we had track info before rotation,
                // load regardless of the playlist age
                loadPlaylist(!showingTrackInfo && !hadTrackInfo
                        ? PLAYLIST_MAX_AGE_MILLIS
                        : 0L);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // with the current modes and shown at once.
                Playlist.PlaylistExpander playlistExpander = new
                        Playlist.PlaylistExpander(this);
                playlistExpander.path = "Audio588507/playlist_94";
                Playlist.PlaylistExpander resourceExpander = playlistExpander
                        .fromResources(this,
                                R.array.Audio588507_track_files,
                                R.array.Audio588507_track_titles,
                                R.array.Audio588507_track_descriptions,
                                R.array.Audio588507_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start while the manager is busy the flags are computed again, since no
            // saved state holds them; the refresh animation resumes if the manager is expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio588507_track_types,
                        R.array.Audio588507_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio588507_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes the accent colour come from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Creates the two managed dialogs; their content is filled in onPrepareDialog each time they
     * are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface,
                                                      int i) {
                                // OK and cancel both clear the flag, so a dismissed dialog is not
                                // rebuilt after rotation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_PROGRESS:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog stops a running fetch, and removeDialog discards
                // the dialog so the next showDialog builds a fresh one.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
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

    /**
     * The share action is shown always, or removed if disabled; the refresh action is kept only
     * when needRefresh is set, and an animation requested before the menu existed starts now that
     * the item is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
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
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Cancels any running track info fetch and drops the service reference, which onStop leaves in
     * place.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Share builds its text from the prepared service's now-playing text
     * plus the URL of a remote track, or from the playlist's current track, with the TrackLabels
     * label as a last resort. Shuffle choices return false, so the superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean selected;
        // Handle menu item selection
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                selected = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the rebuild, so the list can return to it
                // once the expanded playlist is shown.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio588507_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio588507");
                selected = true;
                break;
            // Repeat choices count as handled only when a playlist exists.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    selected = true;
                    break;
                }
                selected = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    selected = true;
                    break;
                }
                selected = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    selected = true;
                    break;
                }
                selected = false;
                break;
            case R.id.share:
                String shareText = "";
                if (audioService != null &&
                        audioService.isPrepared()) {
                    // Get the current track title
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText =
                                getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Use the selected item
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText =
                            getString(R.string.listening_to,
                                    TrackLabels.getLabel(this, selectedIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                selected = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                selected = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                selected = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                selected = true;
                break;
            default:
                selected = false;
                break;
        }
        // Items not handled here, and the shuffle choices, pass on to the superclass.
        return selected || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Saves the scroll position, player state and current track whenever the screen leaves the
        // foreground.
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * Fills a managed dialog before it is shown. The track info dialog shows each of artist,
     * album, year, stream status and description only when its text is non-empty. The progress
     * dialog starts the right fetch for the pending track: stream status for live streams,
     * embedded tags for bundled assets, and metadata from the URL for anything else.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView
                            .findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or missing title shows the no-title text instead.
                        titleText.setText(trackInfoTitle != null &&
                                trackInfoTitle.length() > 0 ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }

                    View headingView = trackInfoView
                            .findViewById(R.id.artist_heading);
                    View lineView = trackInfoView
                            .findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView
                            .findViewById(R.id.artist_text);
                    if (trackInfoArtist != null &&
                            trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView
                            .findViewById(R.id.album_heading);
                    lineView = trackInfoView
                            .findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.album_text);
                    if (trackInfoAlbum != null &&
                            trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView
                            .findViewById(R.id.year_heading);
                    lineView = trackInfoView
                            .findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.year_text);
                    if (trackInfoYear != null &&
                            trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView
                            .findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView
                            .findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null &&
                            trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView
                            .findViewById(R.id.description_heading);
                    lineView = trackInfoView
                            .findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.description_text);
                    if (trackInfoDescription != null &&
                            trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // Restore the saved scroll position once laid out
                            final ScrollView scrollView = (ScrollView)
                                    trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posting the scroll runs it after the new text has been laid out,
                                // so the saved offset can be reached.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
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
            case DIALOG_PROGRESS:
                // Without a pending track there is nothing to fetch, and the dialog removal is
                // posted so it runs after this prepare call has returned.
                final AudioItem item = pendingItem;
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_PROGRESS);
                            }
                        });
                    }
                    return;
                }
                if (item.type.isLiveStream()) {
                    // A stream whose status fetch failed before is not fetched again; the dialog
                    // opens at once with the empty status.
                    if (isNewSource(item.url)) {
                        pendingItem = item;
                        // Fetch the stream's status page
                        HtmlFetchTask task = new HtmlFetchTask(new HtmlFetchTask.LoadCallback() {
                            @Override
                            public void onError(String url, int code) {
                                // An error is treated as an empty result, so the URL is recorded
                                // as failed and the dialog still opens.
                                onLoaded(null);
                            }

                            @Override
                            public void onLoaded(ShoutcastInfo info) {
                                if (info == null) {
                                    lastFailedUrl = item.url;
                                }
                                showTrackInfo(item, info);
                            }
                        });
                        infoTask = task;
                        task.execute(new String[]{item.url});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                    return;
                }
                pendingItem = item;
                TrackInfoListener listener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        // Task references are cleared at once, while the dialog work is posted to
                        // the UI thread because this may be called from the task.
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_PROGRESS);
                                    // A fetched title wins only when non-empty; otherwise the
                                    // playlist title is used, and missing details become empty
                                    // strings.
                                    trackInfoTitle = info != null && info.title != null && info.title.length() > 0
                                            ? info.title : item.title;
                                    trackInfoAlbum = info != null ? info.album : "";
                                    trackInfoArtist = info != null ? info.artist : "";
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
                if (item.isAsset()) {
                    // Bundled assets are read through a file descriptor opened from the playlist's
                    // folder.
                    AssetInfoTask task = new AssetInfoTask(listener);
                    infoTask = task;
                    try {
                        String fileName = item.url;
                        String subfolderName = playlist != null ? playlist.folder : null;
                        // Folder "music" and URL "a.mp3" give "music/a.mp3"; a null or empty
                        // folder, or no playlist yet, gives "a.mp3".
                        String assetPath = subfolderName != null && !"".equals(subfolderName)
                                ? subfolderName + "/" + fileName : fileName;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_PROGRESS);
                                    setTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                    return;
                }
                // Any other track has its metadata fetched from its URL.
                MetadataFetchTask task = new MetadataFetchTask(listener);
                infoTask = task;
                task.execute(new String[]{item.url});
                break;
            default:
                break;
        }
    }

    /**
     * Checks the submenu entries that match the effective shuffle and repeat modes, with OFF
     * checked for any repeat mode other than ONE_TRACK or ALL_TRACKS.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu sharedMenu;
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            sharedMenu = item.getSubMenu();
            if (sharedMenu != null) {
                int itemId;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                } else {
                    itemId = R.id.shuffle_mode_on;
                }
                item = sharedMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            sharedMenu = item.getSubMenu();
            if (sharedMenu != null) {
                int itemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = sharedMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the menu group passed by setSoundWithPermission; a granted result sets
     * the pending track as that kind of sound. An empty result array means the request was
     * cancelled, and the pending request is cleared after every result, including unrelated codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case MENU_GROUP_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case MENU_GROUP_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case MENU_GROUP_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);
                break;
            }
        }
        pendingSoundType = -1;
        pendingItemIndex = -1;
    }

    /**
     * For an expandable playlist, returning to the screen refreshes ads and picks up the manager's
     * latest result: an expanded playlist is expanded again and a saved one reloaded with the
     * 24-hour limit; any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio588507_PlaylistManager
                    .getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that a configuration change is under way; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate reads back: the pending fetch, the failed stream URL, the track
     * info text and scroll, the menu flags and the title text.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // Save the pending item so we can get the info after rotation
        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastFailedUrl);

        // Save the track info if showing
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live dialog at save time and written only while the
        // dialog is showing.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        bundle.putBoolean("NeedRefreshAction", needRefresh);

        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds the cache and audio services unless already bound or pending, re-reads the player type
     * and registers the three local receivers, each only once because a non-null receiver marks it
     * as registered. onStop undoes each step.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        playerType =
                PodcastPreferences.getPlayerType(this);
        // serviceStarting keeps a second bind from being issued while an earlier one from
        // playTrack or this method is still pending.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.mivorio.dev897117.app1027671.audio.action.START",
                    null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev897117.app1027671.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev897117.app1027671.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev897117.app1027671.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev897117.app1027671.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev897117.app1027671.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver,
                        filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev897117.app1027671.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev897117.app1027671.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver,
                        filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev897117.app1027671.Audio588507.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev897117.app1027671.Audio588507.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev897117.app1027671.Audio588507.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev897117.app1027671.Audio588507.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev897117.app1027671.Audio588507.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver,
                        filter);
            }
        }
        // Update the playback UI after everything has been created
        updatePlaybackUi();
    }

    /**
     * Undoes onStart: unbinds both services, saves an expandable playlist unless the manager is
     * already saving or expanding, cancels the cache task, unregisters the receivers and drops
     * cached views so the next start looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        showTimeCurrent();
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (playlistExpandable
                && !Audio588507_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Both flags are reset so the next onStart binds the audio service again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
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
        // Dropping the cached seek bar also stops progressUpdater, which checks the field on each
        // tick.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Receives the ringtone-set and error broadcasts of the ringtone service, registered in
     * onStart.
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
     * Reacts to PlaylistManager broadcasts: a loaded or expanded playlist replaces the activity's
     * one and is passed on to the service and the list, a not-loaded result falls back to
     * expanding from resources, and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev897117.app1027671.Audio588507.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Evaluated before the playlist is replaced, so it compares the service's playlist
                // with the previous one.
                boolean updateService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                // The saved modes override whatever the loaded playlist carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audio588507_PlaylistManager.
                        getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();

                    // The loaded playlist is written back to the file right away.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState()
                            == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev897117.app1027671.Audio588507.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // When nothing could be loaded, the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev897117.app1027671.Audio588507.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean updateService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audio588507_PlaylistManager.
                        getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.mivorio.dev897117.app1027671.Audio588507.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev897117.app1027671.Audio588507.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status extra holds a PlaylistStatus name; one that matches no constant makes
                // valueOf throw.
                String statusVal = intent.getStringExtra(
                        "com.mivorio.dev897117.app1027671.PlaylistManager.extra.STATUS");
                if (statusVal != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusVal);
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
     * Mirrors service broadcasts on the controls, but only while the service plays this screen's
     * playlist; broadcasts for another playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Intent is from our service
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev897117.app1027671.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev897117.app1027671.extra.STATE");
                intent.getIntExtra("com.mivorio.dev897117.app1027671.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateStr)) {
                    // Preparing shows the new title, the pause button and a zero position before
                    // playback begins.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showTimeCurrent();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        showTimeCurrent();
                        // After a stop the title is blanked, unless it already shows the no-track
                        // text.
                        if (statusText != null && !statusText.equals(
                                getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        showTimeCurrent();
                        break;
                    // Paused shows the play button and makes the time blink until playback resumes
                    // or stops.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Update the playing indicator in the list
                RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev897117.app1027671.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position =
                            intent.getIntExtra("com.mivorio.dev897117.app1027671.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev897117.app1027671.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent
                        .getStringExtra("com.mivorio.dev897117.app1027671.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows no-track; a non-empty one is blanked while the
                // service is stopped and another title is on screen.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(
                        getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev897117.app1027671.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev897117.app1027671.broadcast.ERROR".equals(action)) {
                String error =
                        intent.getStringExtra("com.mivorio.dev897117.app1027671.extra.ERROR_MESSAGE");
                // Errors replace the title text.
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Background pass that brings the cache service's entries for this playlist in line with the
     * files on disk and, when the audio service is known, with what it is playing; the list is
     * redrawn if anything changed. The loops stop early when the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio588507 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;
            if (activity.playlist != null
                    && activity.cacheService != null) {
                // With caching disabled no file counts as found, so completed entries lose their
                // completed mark and downloaded entries fall back to NONE.
                boolean keepCachedItems = CachePrefs.isCacheEnabled();
                boolean downloadQueued = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    AudioItem serviceItem;
                    boolean serviceActive =
                            activity.playlist.isSamePlaylist(
                                    activity.audioService.getPlaylist());
                    // When the service plays another playlist, a placeholder item stands in as the
                    // one playing.
                    if (serviceActive) {
                        serviceItem =
                                activity.audioService.getCurrentItem();
                    } else {
                        serviceItem = AudioItem.empty();
                    }
                    int n =
                            activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item =
                                activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUrl = item.url;
                            boolean isServiceItem =
                                    item.isSameAs(serviceItem);
                            if (activity.cacheService.hasItem(itemUrl)) {
                                CacheItem cacheItem =
                                        activity.cacheService.getCacheItem(itemUrl);
                                // A completed entry whose file is gone is marked incomplete; a
                                // downloaded entry becomes completed if its file exists and
                                // returns to NONE otherwise.
                                if (cacheItem.completed) {
                                    boolean fileFound = keepCachedItems &&
                                            activity.cacheFileExists(cacheItem.fileName);
                                    if (!fileFound) {
                                        activity.cacheService.setItemCompleted(itemUrl, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState
                                        .DOWNLOADED) {
                                    boolean fileFound = keepCachedItems &&
                                            activity.cacheFileExists(cacheItem.fileName);
                                    if (fileFound) {
                                        activity.cacheService.setItemCompleted(itemUrl, true);
                                    } else {
                                        activity.cacheService.setItemState(itemUrl,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued downloadable tracks that are not
                                // live streams are started; a track marked playing or streaming
                                // that the service is not playing is set to STOPPED.
                                if (downloadQueued && state == CacheItem
                                        .CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.url);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState
                                        .STREAMING) {
                                    if (!serviceActive || !isServiceItem) {
                                        activity.cacheService.setItemState(itemUrl,
                                                CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The track the service is playing gets STREAMING, PLAYING or PAUSED
                            // from the service's state; in any other state its entry is left as it
                            // is.
                            if (serviceActive && isServiceItem) {
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                activity.cacheService.setItemState(itemUrl, state);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a known audio service only the file checks run.
                    int n =
                            activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item =
                                activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUrl = item.url;
                            if (activity.cacheService.hasItem(itemUrl)) {
                                CacheItem cacheItem =
                                        activity.cacheService.getCacheItem(itemUrl);
                                if (cacheItem.completed) {
                                    boolean fileFound = keepCachedItems &&
                                            activity.cacheFileExists(cacheItem.fileName);
                                    if (!fileFound) {
                                        activity.cacheService.setItemCompleted(itemUrl, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState
                                        .DOWNLOADED) {
                                    boolean fileFound = keepCachedItems &&
                                            activity.cacheFileExists(cacheItem.fileName);
                                    if (fileFound) {
                                        activity.cacheService.setItemCompleted(itemUrl, true);
                                    } else {
                                        activity.cacheService.setItemState(itemUrl,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * The list is redrawn only when the task was not cancelled and the pass changed at least
         * one entry.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter =
                        activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
