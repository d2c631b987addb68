/*
 * Shows one playlist as a scrolling list with a playback bar, and drives playback through a bound
 * AudioService and downloads through a bound AudioCacheService. The playlist is either built at
 * once from resource arrays or loaded and expanded in the background by
 * Audio588531_PlaylistManager. That manager returns its result through the static
 * getCurrentPlaylist plus a local broadcast, which PlaylistManagerReceiver handles. Playback
 * progress reaches the screen through AudioServiceReceiver broadcasts and a one-second polling
 * runnable. onStart binds both services and registers the receivers, and onStop undoes all of it.
 * A per-track context menu sets ringtones, notification or alarm sounds after permission checks,
 * shares, downloads, or opens a track info dialog whose data is fetched asynchronously.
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
 * The activity is its own click listener for the control bar and receives the adapter's row
 * callbacks. Most fields are shared by the lifecycle callbacks, the two service connections and
 * the receivers, so a change to one path often needs checking in the others.
 */
public class Audio588531 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackClickListener {
    // Constants
    private static final String AUDIO_PLAYLIST_FILENAME = "Audio588531_playlist.json";
    /**
     * Name of a cache data file that is merged into the cache service's current file and then
     * deleted, right after the service switches to "audio_cache.dat".
     */
    private static final String AUDIO_CACHE_FILENAME = "Audio588531_cache.dat";
    /**
     * SharedPreferences file used by getPrefs for the last shuffle and repeat modes. It is
     * separate from the activity-private getPreferences file that holds the list scroll position.
     */
    private static final String PREFS_NAME = "com.mivorio.dev897117.app1027671.AudioActivity";

    /**
     * Both keys store an enum constant's name(), and the readers turn it back with valueOf. A
     * stored name must therefore still match a constant of Playlist.ShuffleMode or
     * Playlist.RepeatMode, or valueOf throws IllegalArgumentException.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Request code for the system write-settings screen opened by requestWriteSettings;
     * onActivityResult matches on it to resume the pending sound request.
     */
    private static final int RC_REQUEST_WRITE_SETTINGS = 50;

    /**
     * A static gate, so every instance of this activity shares it; shouldShowAds asks it with the
     * key "none".
     */
    private static MivorioActivity.AdGate feedbackGate = new MivorioActivity.AdGate();

    // Variables
    private static boolean initialized = true;
    /**
     * Passed to TrackLabels.getLabel to build a fallback share text when no title could be built.
     */
    int playingIndex = -1;

    // Context Menu variables
    private int permissionRequestType = -1;
    /**
     * Together with permissionRequestType, this remembers which sound type (1 ringtone, 2
     * notification, 3 alarm) and which track index are waiting on a permission dialog. The value
     * -1 means nothing is pending, and every deny, cancel or completion path resets both to -1.
     */
    private int permissionItemId = -1;

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. Several paths
     * compare it with the no_track string to decide whether a real title is already shown, and it
     * is saved and restored across recreation.
     */
    private String statusText;

    // Audio/Playlist variables
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast instance is reused, so quick successive shuffle or repeat messages replace each
     * other instead of queuing.
     */
    private Toast toast = null;

    /**
     * Both colors are overwritten by applyThemeColors during onCreate and again by applyColors;
     * primaryColor tints the main controls and secondaryColor the shuffle and repeat indicators.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;

    /**
     * serviceBound becomes true only in onServiceConnected. serviceStarting is set before
     * bindService is called. Together they keep onStart from binding a second time while a
     * connection is still pending, and onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    /**
     * Feature switches: the first four decide which entries onCreateItemContextMenu adds and which
     * context actions run, and shareOptionEnabled decides whether the share item stays in the
     * options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareOptionEnabled = true;

    /**
     * refreshNeeded decides in onCreateOptionsMenu whether the refresh item is kept.
     * progressPending records a progress request made before that menu item existed, so it can be
     * replayed once the menu is built.
     */
    private boolean refreshNeeded;
    private boolean progressPending;
    private MenuItem refreshMenuItem;

    /**
     * Flipped by the blink runnable on each tick; its value decides whether the next tick shows or
     * hides the current-time view.
     */
    private boolean timeVisible = false;
    /**
     * When true, track 0 starts once both the service and the playlist are available; onCreate
     * sets it false, and each use resets it.
     */
    private boolean autoPlayFirst;

    /**
     * True when the track resources need background expansion by the playlist manager. In that
     * case the playlist arrives by broadcast, is saved in onStop, and can be refreshed from the
     * menu.
     */
    private boolean playlistExpandable;

    /**
     * layoutManager is also used to save and restore the first visible row, so it must be set
     * before restoreListPosition or saveListPosition can do anything.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Background color last received from applyColors, applied to the music control bar.
     */
    private int accentColor;

    /**
     * Created when the activity is constructed, so it posts to the main thread; asynchronous
     * metadata callbacks use it to run dialog changes there.
     */
    private final Handler handler = new Handler();

    /**
     * Screen rotation captured once in onCreate.
     */
    private int displayRotation = -1;

    // on-screen elements

    private ImageButton playButton;
    /**
     * Views cached on first lookup by their setters. onStop drops trackTitleView and seekBar so
     * they are looked up again in the next layout pass.
     */
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;

    // Receivers
    private AudioServiceReceiver audioReceiver;
    /**
     * A non-null receiver means it is registered with broadcastManager; onStart registers only
     * when the field is null, and onStop unregisters and nulls it.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Local broadcasts stay inside this app's process; the services report playback, ringtone and
     * playlist events this way.
     */
    private LocalBroadcastManager broadcastManager;

    // Track Info variables
    private View trackInfoView;
    /**
     * Track info dialog state. The text fields are what onPrepareDialog shows. trackInfoItem is
     * the item whose info is being fetched, trackInfoTask is its running fetch, and lastBadHtml is
     * the URL whose status page fetch last failed. volatile makes writes to lastBadHtml from
     * another thread visible here. Most of these are saved in onSaveInstanceState and read back in
     * onCreate.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    volatile String lastBadHtml;

    /**
     * The activity's copy of the playlist. When the service already holds the same playlist, this
     * field is pointed at the service's instance, so the current index and state are shared.
     */
    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private AdHelper pendingLoad;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is consumed
     * once, either when the service connects or in refreshList.
     */
    private int pendingTrackIndex = -1;
    /**
     * Background cache reconcile task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Before onCreateOptionsMenu has run there is no menu item to animate, so the request is only
     * remembered in progressPending; onCreateOptionsMenu calls this again once the item exists,
     * and the else branch expands the item's action view then.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem == null) {
            progressPending = true;
        } else {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        }
    }

    /**
     * Collapses the refresh action view if the menu exists and always clears the deferred flag, so
     * a finished expansion does not restart the progress when the menu is later rebuilt.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    // Connection to AudioService
    private AudioService audioService;
    /**
     * On connect, the UI is refreshed first, then the activity and service playlists are
     * reconciled, and only then is a pending or first track started. playTrack needs audioService
     * set, so the playback start has to come after the reconciliation.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Bound to AudioService; get the service instance from the binder
            ServiceBinder binder = (ServiceBinder) service;
            // The service instance comes from the binder's serviceRef; the null checks further
            // down handle get() returning null.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();

            // Restarts the blinking time display when the service is already paused on this
            // playlist, as happens after returning to the screen.
            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }

            // Code for loading playlist, etc
            if (playlist != null && audioService != null) {
                // An empty service gets the activity's playlist with position 0 and auto-resume
                // off. If the service already holds the same playlist, the service's instance
                // replaces the local one and is pushed into the adapter, so both show the same
                // current track. A different playlist in the service is left alone.
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    // Service has no playlist yet. Set it now.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else {
                    if (playlist.isSamePlaylist(serviceList)) {
                        // Use the service version
                        playlist = serviceList;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                // A track index from the launch intent wins over autoPlayFirst, and both are
                // cleared after this one attempt so a later reconnect does not replay them.
                if (pendingTrackIndex >= 0) {
                    playTrack(pendingTrackIndex);
                    pendingTrackIndex = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // Icons come from getShuffleMode and getRepeatMode, which read the saved preferences
            // first, so they show the last user choice rather than the service's state.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService still points at the old instance until
            // onDestroy nulls it.
            serviceBound = false;
        }
    };

    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Bound to the cache service; get the service instance from the binder
            ServiceBinder binder = (ServiceBinder) service;
            // The cache service is told to switch to its data file before the separate cache file
            // is merged into it and deleted.
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeAndDelete(AUDIO_CACHE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Losing the cache connection also drops pendingLoad.
            cacheServiceBound = false;
            pendingLoad = null;
        }
    };

    // Toggles the visibility of the current time view while playback is paused
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick applies the current timeVisible and then flips it, so the time view
            // alternates between visible and invisible. stopTimeBlink stops the timer and forces
            // the view visible, so it never stays hidden after a blink.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Rebuilds the playback bar from the service. The seek bar is looked up again on each call
     * because onStop nulls it. The controls are live only when the service holds this activity's
     * playlist; otherwise everything resets to "0:00" and the no_track text. For example, a
     * prepared track at 75000 ms of a 180000 ms duration gives max 180000 and progress 75000, with
     * the labels formatted by TimeFormatter; a position of -1 shows "0:00" instead.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's now-playing text replaces the title only when no title view or
                    // status exists yet or the placeholder is shown, so an error or stream title
                    // already on screen is kept.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    final int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    final int dur = audioService.getDuration();
                    setTotalTimeText(dur != -1 ? TimeFormatter.format(dur) : "0:00");
                    if (audioService.isPlaying()) {
                        // Starts the one-second polling loop; progressUpdater re-posts itself only
                        // while the service keeps playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is installed again on each refresh. User drags always update the
                // time label, but they seek the service only while this playlist is the one loaded
                // there.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                // Only update the service if this is the currently
                                // playing item
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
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
                stopTimeBlink();

                // Rows are redrawn so that none keeps showing a playing or paused marker once this
                // playlist is no longer in the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // The loop ends once the service stops playing or onStop has nulled seekBar, since no
            // new post is made in either case.
            if (audioService != null) {
                if (seekBar != null) {
                    final int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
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
     * Save the Playlist to local storage, starting the
     * service to do it.
     */
    private void savePlaylist() {
        // The playlist is handed over through the manager's static setCurrentPlaylist before the
        // SAVE intent is started, because only the file name goes in the intent. The manager later
        // reports PLAYLIST_SAVED, which the receiver ignores.
        Intent intent = new Intent(
                "com.mivorio.dev897117.app1027671.Audio588531.PlaylistManager.action.SAVE", null,
                Audio588531.this, Audio588531_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST_FILENAME);
        Audio588531_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stop the "blink" animation on the current time control and show it
     */
    private void stopTimeBlink() {
        // Does nothing when either the blink timer or the cached time view is missing.
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Build the "Now listening to" string for
     * sharing
     *
     * @param item An AudioItem instance
     * @return An expanded title string
     */
    private String buildNowPlayingText(AudioItem item) {
        // Builds "title (artist, album, year)", leaving out empty parts and the brackets when all
        // three are empty, and appends the URL for remote items. For example, title "Song", artist
        // "A", no album, year "1999" and a remote URL u gives "Song (A, 1999) u". With no title
        // the URL alone is used, and the result is always passed through the listening_to format
        // string.
        String nowText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                boolean hasArtist = item.artist != null && item.artist.length() > 0;
                boolean hasAlbum = item.album != null && item.album.length() > 0;
                boolean hasYear = item.year != null && item.year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String bracketText = title + " (";
                    if (hasArtist) {
                        bracketText += item.artist;
                        if (hasAlbum) {
                            bracketText += ", " + item.album;
                        }
                        if (hasYear) {
                            bracketText += ", " + item.year;
                        }
                    } else if (hasAlbum) {
                        bracketText += item.album;
                        if (hasYear) {
                            bracketText += ", " + item.year;
                        }
                    } else if (hasYear) {
                        bracketText += item.year;
                    }
                    title = bracketText + ")";
                }
                if (item.isRemote()) {
                    nowText = (title.length() > 0 ? title + " " : title) + item.url;
                } else {
                    nowText = title;
                }
            } else if (item.url != null && item.url.length() > 0) {
                nowText = item.url;
            }
        }

        @SuppressWarnings("UnnecessaryLocalVariable") String nowPlayingText = getString(R.string.listening_to, nowText);
        return nowPlayingText;
    }

    /**
     * Asks the manager service to load the saved playlist file; maxAge is in milliseconds, so
     * 86400000 accepts a copy up to 24 hours old. The outcome arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
                "com.mivorio.dev897117.app1027671.Audio588531.PlaylistManager.action.LOAD", null,
                Audio588531.this, Audio588531_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        // ShoutcastInfo.empty() is compared by reference, so only that exact placeholder, or null,
        // means no stream status. Otherwise the song title is appended after two line separators,
        // and the status lines (online state, listeners, peak, maximum, bitrate) are joined with
        // line separators.
        if (info == null || info == ShoutcastInfo.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        } else {
            String lineSep = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSep + lineSep + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSep + getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSep + getString(R.string.metadata_max_listeners, info.maxListeners) + lineSep + getString(R.string.metadata_bitrate, info.bitrate);
        }

        // Stream status gives no artist, album or year, so these are blanked and onPrepareDialog
        // hides their sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";

        trackInfoDescription = item.description;
    }

    /**
     * The task and item are cleared first, so a save during the gap does not record a fetch as
     * still running. The dialog swap then runs on the handler's thread: progress dialog 3 is
     * removed before info dialog 2 is filled and shown.
     */
    private void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Show the info dialog
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    hasChangedHtml(item.url);
                }
            });
        }
    }

    /**
     * Sets the shuffle icon to the appropriate ImageButton
     *
     * @param mode Current playlist shuffle mode
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // SHUFFLE keeps whatever drawable is set and only switches to primaryColor; every other
        // mode resets the standard shuffle drawable with secondaryColor, so the indicator looks
        // lit only while shuffling.
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
            }

            shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Set the playlist into a particular shuffle mode. This also
     * updates the shuffle icon and stores the current shuffle mode.
     *
     * @param mode {@link Playlist.ShuffleMode} to set.
     * @param msg  Toast message to display. If it's empty, don't display a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        // The activity's playlist is reshuffled on each switch to SHUFFLE. The service's playlist
        // is reshuffled only if its order differs from the activity's; when both fields point at
        // the same object, as after onServiceConnected adopts the service copy, the list is not
        // shuffled twice.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist pl = null;
        if (audioService != null) {
            pl = audioService.getPlaylist();
        }
        if (pl != null) {
            pl.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !pl.hasSameOrder(playlist)) {
                    pl.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        // Store the current mode as "last used"
        // Store it regardless of whether there is a track to play
        // so the next launch will have it in mind
        SharedPreferences prefs = getPrefs();
        // The mode is written with a synchronous commit even when there is no playlist, so
        // getShuffleMode returns it on the next launch.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Sets the repeat icon to the appropriate ImageButton
     *
     * @param mode Current playlist repeat mode
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // ONE_TRACK gets its own drawable; OFF and ALL_TRACKS share the standard one and differ
        // only by tint. The filter applied after the switch is the tint that remains.
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
            }

            repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Set the playlist into a particular repeat mode. This also
     * updates the repeat icon and stores the current repeat mode.
     *
     * @param mode {@link Playlist.RepeatMode} to set.
     * @param msg  Toast message to display. If it's empty, don't display a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        // The service gets the mode through its setter and the activity playlist through its
        // field; both may be null, and the icon and the saved preference are updated either way.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        // Store the current mode as "last used"
        // Store it regardless of whether there is a track to play
        // so the next launch will have it in mind
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Utility function to show a lightweight confirmation dialog
     *
     * @param msg            Confirmation message
     * @param listener       The listener to notify which option was actually selected
     * @param cancelListener A listener to notify if the dialog was canceled
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons; it tells them apart by the which argument
        // (BUTTON_POSITIVE or BUTTON_NEGATIVE). A back press or outside touch goes to the cancel
        // listener instead.
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Change the visibility of the play and pause buttons based
     * on the current player state
     *
     * @param isPlaying Whether the playlist is currently playing
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        // Playing counts only when the service holds this playlist, so another playlist playing in
        // the service still shows the play button here. Exactly one of the two buttons is visible
        // after each call.
        boolean playing = isPlaying && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise the path
     * comes from the cache service and is checked on disk.
     */
    private boolean isCachedFilePresent(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
    }

    // True unless the given URL is the one whose status page last failed
    private boolean hasChangedHtml(String html) {
        // A null URL also yields false, so an item without a URL skips the status page fetch.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Convert a Ringtone type to a readable name
     *
     * @param soundType An integer representing a ringtone type. (Probably {@link RingtoneManager#TYPE_RINGTONE})
     * @return The string representing the given ringtone type
     */
    private String getSoundTypeName(int soundType) {
        // Only the three RingtoneManager types used here map to a label; any other value throws
        // IllegalArgumentException.
        int id;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }
        return getString(id);
    }

    /**
     * A color of -1 means none was supplied, so the foreground color of the toolbar theme is used
     * when that theme attribute resolves. secondaryColor starts equal to primaryColor and is then
     * derived from it through the toolbar theme. Play, pause, previous, next and both time labels
     * plus the title get primaryColor; the shuffle and repeat indicators get secondaryColor.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }
        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(primaryColor);
        }

        image = (ImageView) findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
    }

    private boolean canWriteSettings() {
        // From API 23 (M) writing system settings is a special permission the user grants on a
        // settings screen, so it is checked at run time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        // On earlier devices, this was decided at install time
        // so we have the permission already
        return true;
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE hides
        // the ringtone option and blocks setting a ringtone.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Utility method that checks whether external storage is mounted.
     *
     * @return true if external storage is mounted.
     */
    private static boolean isStorageMounted() {
        // Setting a sound needs mounted external storage; applySoundToTrack checks this first.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    protected final void applyColors(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            this.accentColor = backgroundColor;
            LinearLayout music = (LinearLayout) findViewById(R.id.music_controls);
            if (music != null) {
                music.setBackgroundColor(this.accentColor);
            }
        }

        applyThemeColors(foregroundColor);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int id) {

        // Each entry's item id is the track index and its group id selects the action in
        // onContextItemSelected: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. Info is
        // offered only when the index resolves to an item; otherwise the menu gets a generic
        // header.
        if (playlist != null && playlist.isValidIndex(id)) {
            AudioItem item = playlist.getItem(id);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, id, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Only allow ringtones on devices with telephony
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, id, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, id, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, id, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, id, 0, R.string.audio_context_menu_share);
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

    @Override
    public final void onItemClick(int i) {
        // Negative positions, such as a row click with no adapter position, are ignored.
        if (i >= 0) {
            playTrack(i);
            // Analytics
            getEventName();
            getString(R.string.Audio588531_activity_title);
            Analytics.logEvent("Audio", "Play", "Audio588531");
        }
    }

    @Override
    protected final String getActivityTitle() {
        final String foo = getString(R.string.Audio588531_activity_title);
        return foo;
    }

    @Override
    protected final boolean shouldShowAds() {
        // Whether ads show is decided by the shared static gate.
        return feedbackGate.isAllowed(this, "none");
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
     * Background pass that reconciles the cache service's per-URL records with the files on disk
     * and with what the audio service is doing, and returns a Boolean telling whether any record
     * changed. The activity field must be assigned before execute, because doInBackground
     * dereferences it directly. The loops check isCancelled between items so onStop can end the
     * pass early.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio588531 activity;

        @Override
        protected final Object doInBackground(Object[] params) {

            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            // Without a bound cache service there is nothing to reconcile, and the pass reports no
            // change.
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean cachingEnabled = CachePrefs.isCacheEnabled();
                boolean restart = CachePrefs.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // Only when the service holds this playlist is its current item used;
                    // otherwise the empty placeholder item is compared, so no entry is treated as
                    // current.
                    boolean serviceHasItem = activity.playlist.isSamePlaylist(activity.audioService
                            .getPlaylist());
                    AudioItem playingItem = serviceHasItem ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String tag = item.url;
                            boolean isCurrentItem = item.isSameAs(playingItem);

                            // A completed entry whose file is gone, or that exists while caching
                            // is disabled, is marked not completed. A DOWNLOADED entry becomes
                            // completed when its file is usable and falls back to NONE when it is
                            // not. Either path sets changed.
                            if (activity.cacheService.hasItem(tag)) {
                                // Need to check the cache state and then make certain the data is updated
                                CacheItem cacheItem = activity.cacheService.getCacheItem(tag);
                                if (cacheItem.completed) {
                                    // Make sure the file still exists
                                    if (!(cachingEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.cacheService.setItemCompleted(tag, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setItemCompleted(tag, true);
                                    } else {
                                        // Download is done but the file is not usable
                                        activity.cacheService.setItemState(tag, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // With auto-download enabled, QUEUED entries are downloaded again,
                                // except for live streams and items that are not downloadable.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Restart any queued items
                                if (restart && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.url);
                                    }
                                }

                                // If the item is playing or streaming and it's NOT the current item,
                                // mark it as stopped
                                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING entry left over from an earlier
                                    // session is marked STOPPED unless it is the service's current
                                    // item.
                                    if (!serviceHasItem || !isCurrentItem) {
                                        activity.cacheService.setItemState(tag, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // Update current item if needed
                            if (serviceHasItem && isCurrentItem) {
                                // The current item's entry then mirrors the service: STREAMING or
                                // PLAYING while playing, depending on isStreaming, and PAUSED
                                // while paused. A stopped service changes nothing here.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemState(tag, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemState(tag, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemState(tag, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // No service, so there's no current item at all

                    int itemCount = activity.playlist.size();
                    // With no audio service there is no current item, so only the file-completion
                    // checks from the other branch run.
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String tag = item.url;
                            if (activity.cacheService.hasItem(tag)) {
                                // Need to check the cache state and then make certain the data is updated
                                CacheItem cacheItem = activity.cacheService.getCacheItem(tag);
                                if (cacheItem.completed) {
                                    // Make sure the file still exists
                                    if (!(cachingEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.cacheService.setItemCompleted(tag, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setItemCompleted(tag, true);
                                    } else {
                                        // Download is done but the file is not usable
                                        activity.cacheService.setItemState(tag, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // The boolean is boxed, and onPostExecute casts it back to Boolean.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            // The list is redrawn only for a pass that finished uncancelled, changed something,
            // and still has a list view.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the write-settings screen the permission is checked again rather than
        // trusting resultCode. If granted and a request is pending, setItemAsSound resumes it,
        // which may still ask for the storage permission; otherwise the pending request is
        // dropped.
        if (requestCode == RC_REQUEST_WRITE_SETTINGS) {
            // Note: This only works on SDK 23+
            if (canWriteSettings()) {
                if (permissionRequestType != -1 && permissionItemId != -1) {
                    setItemAsSound(permissionRequestType, permissionItemId);
                }
            } else {
                permissionRequestType = -1;
                permissionItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // A null view is ignored. The buttons are told apart by view id, so any view given this
        // listener must use one of the ids below.
        if (v == null) {
            return;
        }

        final int id = v.getId();

        if (id == R.id.play) {
            // Play hands the activity's playlist to the service and starts it at the playlist's
            // current index, or 0 when there is no playlist. PLAYER_TYPE 0 is the same value used
            // when the service is bound in onStart.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, Audio588531.this, audioService.getClass());
                intent.putExtra("com.mivorio.dev897117.app1027671.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYER_TYPE", 0);
                startService(intent);
                // Analytics
                getEventName();
                getString(R.string.Audio588531_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio588531");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, Audio588531.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, Audio588531.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // While the service holds this playlist, the previous and next actions go to the
            // service. Otherwise only the local playlist cursor moves and the rows redraw, so
            // nothing starts playing. With no playlist at all an error toast is shown.
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, Audio588531.this, audioService.getClass());
                startService(intent);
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
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, Audio588531.this, audioService.getClass());
                startService(intent);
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
            // Anything other than SEQUENTIAL counts as on, so a tap turns shuffle off.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, and each step shows a toast
            // naming the new mode.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index, and -1 means no track, which is passed to the
        // superclass.
        int id = item.getItemId();

        if (id != -1) {

            AudioItem audioItem;
            int groupId = item.getGroupId();
            // Groups 11 to 19 are cache and playback actions and groups 1 to 6 are the entries
            // built by onCreateItemContextMenu. Any other group is passed to the superclass.
            switch (groupId) {
                case 11:
                    if (playlist != null) {
                        audioItem = playlist.getItem(id);
                        // Only download cacheable items, no live streams
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Downloads the track and plays it when the download finishes. The
                            // play intent is wrapped in a PendingIntent with its own request code,
                            // and the load intent with a second code from RequestCodes.next.
                            // PendingIntents that differ only in extras are treated as the same,
                            // so distinct codes keep them from replacing each other.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev897117.app1027671.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev897117.app1027671.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYLIST_MANAGER_PREFIX", Audio588531_PlaylistManager.getKeyPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev897117.app1027671.extra.TITLE", title);
                            }
                            // The service also gets a pending LOAD intent for the saved playlist
                            // file plus the manager key prefix, so it can rebuild the playlist
                            // itself when it plays the download.
                            Intent loadIntent = Audio588531_PlaylistManager.createLoadIntent(this, AUDIO_PLAYLIST_FILENAME);
                            playIntent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                // When bound, the cache service is called directly. Otherwise a
                                // DOWNLOAD intent with AUTOPLAY and the pending play intent starts
                                // it, so the download and autoplay happen either way.
                                if (cacheService != null) {
                                    cacheService.downloadFile(audioItem.url, false, true, pendingIntent);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev897117.app1027671.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev897117.app1027671.extra.FROM_URI", audioItem.url);
                                    intent.putExtra("com.mivorio.dev897117.app1027671.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev897117.app1027671.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                // Analytics
                                getEventName();
                                getString(R.string.Audio588531_activity_title);
                                Analytics.logEvent("Audio", "Play", "Audio588531");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    // Queues a download without autoplay, again directly or through a DOWNLOAD
                    // intent; live streams and items that are not downloadable are skipped.
                    if (playlist != null) {
                        // Only enqueue cacheable items
                        audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            Intent intent;
                            if (cacheService != null) {
                                cacheService.download(audioItem.url);
                            } else {
                                intent = new Intent("com.mivorio.dev897117.app1027671.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev897117.app1027671.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.mivorio.dev897117.app1027671.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs a bound cache service; with none, the request is dropped
                    // silently.
                    if (playlist != null && cacheService != null) {
                        audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                // Both groups start the track through playTrack, which also binds the service if
                // needed.
                case 14:
                case 15:
                    playTrack(id);
                    // Analytics
                    getEventName();
                    getString(R.string.Audio588531_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio588531");
                    break;
                case 16:
                    // Pause this item
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        // Pause and stop act only when the service holds this playlist and the
                        // chosen row is its current track, so a menu on another row does not
                        // affect playback.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17:
                    // Stop this item
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 18:
                    // If the track is currently playing, rewind it first
                    if (audioService != null && playlist != null) {
                        // For the current track the service seeks to 0 and the cached progress is
                        // zeroed too. For any other track only the cache progress is reset, which
                        // needs the cache service. Rows are redrawn only when something was reset.
                        boolean reset = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(id), 0);
                            }
                            reset = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(id), 0);
                            reset = true;
                        }
                        if (reset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Deletes the cached file directly, or through a DELETE intent when the cache
                    // service is not bound.
                    if (playlist != null) {
                        audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            Intent intent;
                            if (cacheService != null) {
                                cacheService.deleteFile(audioItem.url);
                            } else {
                                intent = new Intent("com.mivorio.dev897117.app1027671.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev897117.app1027671.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            // Showing dialog 3 triggers onPrepareDialog, which starts the metadata
                            // fetch for trackInfoItem, so the item must be set first.
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 1:
                    // Each sound type first needs the write-settings permission; without it
                    // requestWriteSettings asks and onActivityResult resumes the request. The
                    // group number doubles as the request type (1 ringtone, 2 notification, 3
                    // alarm).
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setItemAsSound(1, id);
                        } else {
                            requestWriteSettings(1, id);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setItemAsSound(2, id);
                        } else {
                            requestWriteSettings(2, id);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setItemAsSound(3, id);
                        } else {
                            requestWriteSettings(3, id);
                        }
                    }
                    break;
                case 4:
                    // Shares the selected row's text, not the playing track's, through a
                    // plain-text ACTION_SEND; missing playlist or item shows an error toast
                    // instead.
                    if (shareEnabled) {
                        Intent sendIntent = null;

                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(id);
                            if (shareItem != null) {
                                // Building the "now listening to" string
                                String nowPlayingText = buildNowPlayingText(shareItem);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to, TrackLabels.getLabel(this, playingIndex));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Every handled group consumes the event, even when its guards skipped the action.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass sets the content view, so findViewById works from here on.
        super.onCreate(savedInstanceState);

        // Needed before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio588531_activity_title);

        // The control bar is inflated from a ViewStub into music_controls. With NO_ID as the
        // inflated id the inflated layout keeps its own id, so applyColors looks up music_controls
        // in that inflated layout. If inflation yields nothing the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The controls are wired once here; onClick tells them apart by id.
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
        // The layout must contain R.id.recycler, since it is used without a null check here and in
        // many later methods.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Retrieve the state
        boolean gettingTrackInfo = false;
        // Restores the track info dialog state, the status text and the menu flags written by
        // onSaveInstanceState. The key strings must match exactly; "GettingTrackInfo" holding an
        // item means a fetch was in progress when the activity was destroyed.
        if (savedInstanceState != null) {
            // Track Info
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                gettingTrackInfo = true;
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
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A notification or launcher can ask for a track to start; -1 means none.
            pendingTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;
        // If the manager is not already loading or expanding, the playlist comes either from the
        // saved file (for expandable tracks) or straight from the resource arrays. When the
        // manager is busy, its broadcast will deliver the playlist later.
        if (!Audio588531_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio588531_track_types, R.array.Audio588531_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Try to load the saved copy (if it's expired it won't be loaded)
                long age = 86400000L;
                // With the info dialog showing or a fetch in progress, a max age of 0 is passed
                // instead of 24 hours.
                if (showingTrackInfo || gettingTrackInfo) {
                    age = 0L;
                }
                loadPlaylist(age);
            } else {
                // Non-expandable tracks are built synchronously from the four resource arrays
                // under the same path used by expandPlaylist, with the saved shuffle and repeat
                // modes, and the list is shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                String prefsBaseline = "Audio588531/playlist_116";
                expander.path = prefsBaseline;

                Playlist.PlaylistExpander trackExpander = expander.fromResources(this, R.array.Audio588531_track_files, R.array.Audio588531_track_titles, R.array.Audio588531_track_descriptions, R.array.Audio588531_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClassName = getClass().getName();
                playlist = trackExpander.build();
                refreshList();
            }
        } else {
            // Set the need for background progress BEFORE creating the menu
            if (savedInstanceState == null) {
                // On a fresh start the flags are computed here so the refresh item exists when the
                // menu is first built; after recreation they come from the saved state.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio588531_track_types, R.array.Audio588531_track_files);
                refreshNeeded = playlistExpandable;
            }
            // When an expansion is already running, the refresh progress is shown, or deferred
            // until the menu exists.
            if (Audio588531_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // The volume should always control music playback
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Only the rotation is recorded; the display may be null.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes the colors come from the toolbar theme until applyColors supplies real ones.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Dialog ids: 2 is the track info dialog and 3 the indeterminate "getting track info"
        // progress. Dialog 2 keeps its inflated view in trackInfoView so onPrepareDialog and
        // onSaveInstanceState can reach its fields and scroll position.
        switch (id) {
            case 2:
                // Create the dialog
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Both OK and cancel clear showingTrackInfo, so the dialog is not reopened after
                // recreation once the user has dismissed it.
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = dialogBuilder.create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the running fetch and forgets its
                        // item. removeDialog makes the next showDialog(3) create a fresh dialog
                        // and run onPrepareDialog again.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }

                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is forced into the action bar with the share icon, or removed when
        // sharing is off.
        if (shareOptionEnabled) {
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

        // The refresh item is kept only for expandable playlists. Any progress requested earlier
        // through startRefreshProgress is replayed now that the item exists.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass builds the rest of the menu from the same inflater.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy() {
        // The metadata fetch is cancelled, and the item and service references dropped, so no late
        // callback touches this instance.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The shuffle choices leave handled false, so the superclass also sees them; the
            // repeat choices apply only when a playlist exists.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expansion so the rebuilt list scrolls back
                // there in refreshList.
                saveListPosition();
                expandPlaylist();
                // Analytics
                getEventName();
                getString(R.string.Audio588531_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio588531");
                handled = true;
                break;
            case R.id.share:
                // Building the "now listening to" string
                String nowPlayingText = "";

                // A prepared service supplies the title and, for a remote item, its URL. Without
                // one, the local playlist's current track is described by buildNowPlayingText.
                if (audioService != null && audioService.isPrepared()) {
                    // There is a player service, so base the text off of that
                    String title = audioService.getNowPlayingText();
                    // The placeholder text is not shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlayingText += getString(R.string.listening_to, title);
                    }

                    // Add the track URL
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // No player service, but we have a valid list and track, so base
                    // the text off the track
                    nowPlayingText += buildNowPlayingText(playlist.getCurrentItem());
                }
                // If we didn't get any title, just use the blank version
                if (nowPlayingText.length() == 0) {
                    // When nothing could be built, the listening_to text is filled with a label
                    // from TrackLabels instead.
                    nowPlayingText = getString(R.string.listening_to, TrackLabels.getLabel(this, playingIndex));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, Audio588531.this, audioService.getClass());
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
        // Saving here stores the scroll position, player state and current track before the
        // activity can be killed.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For dialog 2, each optional section (artist, album, year, stream status, description)
        // has a heading, a divider line and a text; all three are shown when the text is non-empty
        // and hidden otherwise. The title falls back to track_has_no_title.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {

                // Title
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                // Artist
                View view = trackInfoView.findViewById(R.id.artist_heading);
                View view2 = trackInfoView.findViewById(R.id.artist_line);
                TextView label = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (label != null) {
                        label.setText(trackInfoArtist);
                        label.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                }
                // Album
                view = trackInfoView.findViewById(R.id.album_heading);
                view2 = trackInfoView.findViewById(R.id.album_line);
                label = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (label != null) {
                        label.setText(trackInfoAlbum);
                        label.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                }
                // Year
                view = trackInfoView.findViewById(R.id.year_heading);
                view2 = trackInfoView.findViewById(R.id.year_line);
                label = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (label != null) {
                        label.setText(trackInfoYear);
                        label.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                }
                // Shoutcast
                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                view2 = trackInfoView.findViewById(R.id.shoutcast_line);
                label = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (label != null) {
                        label.setText(trackInfoShoutcast);
                        label.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                }

                // Description
                view = trackInfoView.findViewById(R.id.description_heading);
                view2 = trackInfoView.findViewById(R.id.description_line);
                label = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (label != null) {
                        label.setText(trackInfoDescription);
                        label.setVisibility(View.VISIBLE);
                        final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroller != null) {
                            // The saved scroll offset is applied in a posted runnable, because the
                            // new description text has not been laid out yet at this point.
                            scroller.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroller.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // For dialog 3 the fetch starts here and the progress dialog stays up until a callback
            // swaps it for dialog 2. The source depends on the item: the status page for live
            // streams, the asset file for packaged tracks, and the URL for everything else.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Live streams: fetch the status page unless it failed before for this URL
                    if (hasChangedHtml(item.url)) {
                        // The status page is fetched only when the URL differs from the one that
                        // last failed; otherwise the dialog opens at once with the empty status.
                        trackInfoItem = item;
                        HtmlFetchTask task = new HtmlFetchTask(new HtmlFetchTask.LoadCallback() {
                            @Override
                            public void onLoaded(ShoutcastInfo info) {
                                showTrackInfoDialog(item, info);
                            }
                        });
                        trackInfoTask = task;
                        task.execute(new String[]{item.url});
                        return;
                    }
                    showTrackInfoDialog(item, ShoutcastInfo.empty());
                    return;
                }
                trackInfoItem = item;
                // Shows the track info dialog once the file metadata is read
                TrackInfoListener onFileResult = new TrackInfoListener() {
                    // Metadata callback, possibly off the main thread. An empty title falls back
                    // to the playlist title; a file without tags gives blank fields.
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        // With no info every tag is blank, and the title is null, so the playlist
                        // title is used.
                        final String title = (info != null) ? info.title : null;
                        final String artist = (info != null) ? info.artist : "";
                        final String album = (info != null) ? info.album : "";
                        final String year = (info != null) ? info.year : "";
                        // The task and item are cleared as soon as the callback runs; the UI
                        // changes are posted to the handler's thread.
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                    trackInfoArtist = artist;
                                    trackInfoAlbum = album;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };

                // Fetch the file metadata
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(onFileResult);
                    trackInfoTask = task;
                    try {
                        // Asset paths are prefixed with the playlist folder when it is non-empty.
                        // For example, folder "music" and URL "a.mp3" open "music/a.mp3", while an
                        // empty folder opens "a.mp3".
                        String dataSource = item.url;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + dataSource : dataSource;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened, the dialog still appears, filled only
                        // with the playlist's own title and description.
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Show what the playlist knows about the track
                                    removeDialog(3);
                                    fillTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                MetadataFetchTask task = new MetadataFetchTask(onFileResult);
                trackInfoTask = task;
                task.execute(new String[]{item.url});
                return;
            }
            // With no item to inspect, for example after a cancel, only the progress dialog is
            // taken down.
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

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Before the menu opens, the radio choices are checked to match the saved modes, so they
        // agree with the indicator icons.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu options = item.getSubMenu();
            if (options != null) {
                MenuItem choice = options.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (choice != null) {
                    choice.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu options = item.getSubMenu();
            if (options != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                MenuItem choice = options.findItem(mode == Playlist.RepeatMode.ONE_TRACK ? R.id.repeat_mode_single : mode == Playlist.RepeatMode.ALL_TRACKS ? R.id.repeat_mode_all : R.id.repeat_mode_off);
                if (choice != null) {
                    choice.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the pending request type passed to requestPermissions in
        // setItemAsSound, so 1, 2 and 3 map to ringtone, notification and alarm. The pending state
        // is cleared afterwards whether or not the permission was granted.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySoundToTrack(permissionItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySoundToTrack(permissionItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySoundToTrack(permissionItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestType = -1;
        permissionItemId = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // After a restart the playlist is re-expanded if the manager reports EXPANDED, or reloaded
        // from a saved copy up to 24 hours old if it reports SAVED; other states leave the current
        // list as it is.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio588531_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Try to load the saved copy (if it's expired it won't be loaded)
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
        // Marks that the instance is being kept across a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Save the track info and playlist state so they can be restored in onCreate().
     *
     * @param outState A Bundle in which the state can be stored.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The "GettingTrackInfo" item is written only while a fetch is running. The scroll offset
        // is read from the live dialog just before saving. The key strings must match those read
        // in onCreate.
        super.onSaveInstanceState(outState);

        // Save the state of the activity
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        // Always save this
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type preference is re-read on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !serviceStarting) {
            // Set before binding so a second onStart before the connection arrives does not bind
            // again.
            serviceStarting = true;
            Intent intent = new Intent("com.mivorio.dev897117.app1027671.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        // Bind to the cache service
        if (!cacheServiceBound) {
            // The flag first holds bindService's result, so a failed bind is retried on the next
            // start; onServiceConnected sets it again once connected.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // The audio receiver handles state, now-playing text, position, track-change and error
        // broadcasts.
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

        // The ringtone receiver listens for the set-ringtone service's success and error
        // broadcasts.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev897117.app1027671.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev897117.app1027671.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // The playlist receiver listens for the manager's loaded, not-loaded, saved, expanded and
        // error broadcasts.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev897117.app1027671.Audio588531.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev897117.app1027671.Audio588531.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev897117.app1027671.Audio588531.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev897117.app1027671.Audio588531.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev897117.app1027671.Audio588531.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes the bar from the service, if it is still bound from before; a new connection
        // refreshes again in onServiceConnected.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The blink is stopped so the time view is left visible.
        stopTimeBlink();

        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable) {
            if (!Audio588531_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // A running cache sync is cancelled and dropped, so it cannot write to this instance once
        // stopped.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds both services and unregisters the receivers, and clears each flag and field so
        // the next onStart binds and registers again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;

        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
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

        // Dropping the cached views makes the setters and refreshPlaybackUi look them up again
        // later; a null seekBar also ends the progress polling loop.
        trackTitleView = null;
        seekBar = null;
        // Progress is collapsed; if an expansion is still running, its broadcast arrives only
        // after the receiver is registered again.
        stopRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Use the {@link Audio588531_PlaylistManager} to expand the playlist in the background
     */
    private void expandPlaylist() {
        // Starts background expansion of the resource arrays. The manager gets an expander
        // configuration with the same path and the saved modes through setCurrentPlaylist, and the
        // array resource ids, file name and save-after-expanding flag through extras. The result
        // arrives as PLAYLIST_EXPANDED or ERROR, and both stop the progress started here.
        Intent intent = new Intent("com.mivorio.dev897117.app1027671.Audio588531.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio588531_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        String prefsBaseline = "Audio588531/playlist_116";
        expander.path = prefsBaseline;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio588531_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio588531_track_files);
        intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio588531_track_titles);
        intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio588531_track_descriptions);
        intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio588531_track_types);
        intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Installs a new adapter or gives the new playlist to the existing one, then restores the
     * scroll position. With a bound service, a pending track, or track 0 when autoPlayFirst is
     * set, plays only if the service is stopped, or paused on a different playlist, so playback
     * already running is not interrupted.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio588531));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (pendingTrackIndex >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean serviceHasList = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !serviceHasList)) {
                    playTrack(pendingTrackIndex);
                }
                // The pending index is cleared even when it was not played, so it is tried only
                // once; autoPlayFirst is cleared only after being tried with a bound service.
                pendingTrackIndex = -1;
            } else if (autoPlayFirst) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean serviceHasList = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !serviceHasList)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayFirst = false;
        }
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track
    private void loadPlaylistInto(Playlist newPlaylist) {
        // A service holding another playlist is left untouched. For a copy of the same playlist,
        // the new playlist's current index is set to the service's current track, so playback
        // position carries over. A null service playlist, or the activity's own instance, is
        // replaced directly.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                if (serviceList != playlist) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is used when it still points at the service's current
                    // item. Otherwise the item is searched in the new list, first by item and then
                    // by URI. For example, if the item sits at index 4 in the new list but the
                    // service's index is stale, 4 is chosen; if it is not found, the index stays
                    // -1 and the current index is left unchanged.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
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
                // The service's playback state is copied into the new playlist before it replaces
                // the old one.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    // App Prefs
    private SharedPreferences getPrefs() {
        // Private SharedPreferences for the saved shuffle and repeat modes.
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns the saved repeat mode, falling back to the playlist's,
     * the service's, or {@link Playlist.RepeatMode#OFF}.
     *
     * @return The {@link Playlist.RepeatMode} to set
     */
    private Playlist.RepeatMode getRepeatMode() {
        // getSavedRepeatMode returns OFF when nothing is stored, so the fallbacks to the playlist
        // or the service apply only when prefs is null.
        Playlist.RepeatMode mode = getSavedRepeatMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    /**
     * Returns the saved shuffle mode, falling back to the playlist's,
     * the service's, or {@link Playlist.ShuffleMode#SEQUENTIAL}.
     *
     * @return The {@link Playlist.ShuffleMode} to set
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode: the saved value, which defaults to SEQUENTIAL, then the
        // playlist's, then the service's, then SEQUENTIAL.
        Playlist.ShuffleMode mode = getSavedShuffleMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Returns null only when prefs is null; the stored name goes through valueOf.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            // Default on first use is to turn OFF repeat mode
            mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }

        return mode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            // An unknown stored name makes valueOf throw IllegalArgumentException.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    private void restoreListPosition() {
        // Restore the list position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Reads the "listIndex" written by saveListPosition from the activity-private
            // preferences, with 0 when none is stored.
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Saves the current position of the list view so
     * it can be restored when the activity is re-created
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is stored; when none is, as with an empty list, 0 is
            // stored so restoring goes to the top.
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
                        // The playlist's player state and current track are stored next to the
                        // position in the same commit.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void applySoundToTrack(int trackIndex, int soundType) {
        String errorMsg = null;
        // Checks run in order: external storage mounted, a playlist present, a valid index, not a
        // live stream, and telephony present when setting a ringtone. Passing all of them starts
        // SetRingtoneService with the item, the playlist folder and the RingtoneManager type.
        // Live-stream and no-telephony failures show their own toasts; the others set errorMsg.
        if (isStorageMounted()) {
            if (playlist != null) {

                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent myIntent = new Intent(Audio588531.this, SetRingtoneService.class);
                        myIntent.putExtra("com.mivorio.dev897117.app1027671.SetRingtoneService.AUDIO_ITEM", item);
                        myIntent.putExtra("com.mivorio.dev897117.app1027671.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        myIntent.putExtra("com.mivorio.dev897117.app1027671.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(myIntent);
                        return;
                    }
                } else {
                    errorMsg = getString(R.string.error_could_not_get_selected_item);
                }
            } else {
                errorMsg = getString(R.string.error_no_playlist);
            }
        } else {
            errorMsg = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
        }

        // Reached only on failure, since the success path returns right after starting the
        // service.
        if (errorMsg != null) {
            Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Records the pending request first, because the permission callbacks only get the request
     * code and read the track index from permissionItemId. Without WRITE_EXTERNAL_STORAGE it shows
     * a rationale or requests the permission directly, and returns; onRequestPermissionsResult
     * then finishes the job. With the permission it applies the sound at once.
     */
    private void setItemAsSound(int requestType, int trackIndex) {
        // set up these values for use in the permissions callbacks
        permissionRequestType = requestType;
        permissionItemId = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request type is used as the request code, which
                                // onRequestPermissionsResult maps back to a sound type.
                                ActivityCompat.requestPermissions(Audio588531.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestType = -1;
                                permissionItemId = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestType = -1;
                        permissionItemId = -1;
                    }

                });
                // If the dialog runs, its callbacks handle the rest
                return;
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestType);

                // If the request runs, the callback takes care of the rest
                return;
            }
        }

        // Request types 1, 2 and 3 map to ringtone, notification and alarm; any other value does
        // nothing, and the pending state is cleared either way.
        switch (requestType) {
            case 1:
                applySoundToTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                applySoundToTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                applySoundToTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        permissionRequestType = -1;
        permissionItemId = -1;
    }

    /**
     * The playlist cursor moves first, then the item is read from the adapter, so the adapter must
     * already be set for anything to play.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                // The whole activity playlist is handed to the service on each play, and the track
                // is chosen by TRACK_INDEX.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, Audio588531.this, audioService.getClass());
                intent.putExtra("com.mivorio.dev897117.app1027671.extra.TRACK_INDEX", index);
                startService(intent);
                // The cached title view is dropped so the next title update finds it again.
                trackTitleView = null;

                // While unbound, the same intent is used to bind. The UI then refreshes in
                // onServiceConnected instead of here.
                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(intent, audioConnection, BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * The view is cached on first use; before the layout exists the text is dropped without error.
     */
    private void setCurrentTimeText(String posText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(posText);
        }
    }

    private void setTotalTimeText(String durText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(durText);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the saved state and later
     * comparisons see the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            // The Toast is created once with empty text and reused, so a new message replaces the
            // one on screen.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * True when the service's playlist matches the activity's, as decided by isSamePlaylist,
     * whatever the playback state; most playback UI updates are gated on this.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean isPlaying = false;
        if (audioService != null) {
            if (playlist != null) {
                Playlist audioList = audioService.getPlaylist();
                isPlaying = playlist.isSamePlaylist(audioList);
            }
        }

        return isPlaying;
    }

    private void requestWriteSettings(final int requestType, int itemId) {
        permissionRequestType = requestType;
        permissionItemId = itemId;

        // On confirmation it opens the system write-settings screen for this app's package with
        // RC_REQUEST_WRITE_SETTINGS, and onActivityResult resumes from there. Declining or
        // cancelling clears the pending request.
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // Open the app's own write settings page
                        intent.setData(Uri.parse("package:com.mivorio.dev897117.app1027671"));
                        startActivityForResult(intent, RC_REQUEST_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestType = -1;
                        permissionItemId = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestType = -1;
                permissionItemId = -1;
            }
        });
    }

    /**
     * Playback broadcasts are ignored unless the service holds this activity's playlist, so
     * another playlist playing elsewhere does not change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev897117.app1027671.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must be the name of a PlaybackState constant, because valueOf
                // converts it. The player type extra is read but not used.
                String state = intent.getStringExtra("com.mivorio.dev897117.app1027671.extra.STATE");
                intent.getIntExtra("com.mivorio.dev897117.app1027671.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // Preparing shows the new title and the pause button and resets the position
                    // to 0:00. Stopped resets the bar and blanks the title if a real title was
                    // shown. Playing rebuilds the bar, which restarts the polling. Paused shows
                    // the play button and starts the blink.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // Reset the seek bar
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        // Show the play button
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                }

                // Rows are redrawn after every state change so the playing marker follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev897117.app1027671.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions pushed by the service update the bar directly between polling ticks.
                if (seekBar != null) {
                    final int pos = intent
                            .getIntExtra("com.mivorio.dev897117.app1027671.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev897117.app1027671.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String title = intent
                        .getStringExtra("com.mivorio.dev897117.app1027671.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track placeholder. A real text arriving while the
                // service is stopped and a real title is shown is blanked instead, matching the
                // blank title set on Stopped.
                if (title != null && title.length() != 0) {
                    // Only mask the text if a title other than "no track" is already shown
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                } else {
                    title = getString(R.string.no_track);
                }
                setTrackTitle(title);

            } else if ("com.mivorio.dev897117.app1027671.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev897117.app1027671.broadcast.ERROR".equals(action)) {
                // Service errors are shown in the title area.
                final String error = intent.getStringExtra("com.mivorio.dev897117.app1027671.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            if (!"com.mivorio.dev897117.app1027671.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev897117.app1027671.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the manager's results. For LOADED and EXPANDED, the manager's static current
     * playlist replaces the activity's and takes the saved shuffle and repeat modes. It is then
     * reconciled with the service, and the list and icons are refreshed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev897117.app1027671.Audio588531.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service follows this playlist is decided before the playlist field
                // is replaced, so it compares against the old playlist; an empty service also
                // counts as following.
                boolean serviceHasList = false;
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    if (serviceList == null || serviceList.isSamePlaylist(playlist)) {
                        serviceHasList = true;
                    }
                }
                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audio588531_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;
                    // loadPlaylistInto carries over the service's current track, and refreshList
                    // may then start a pending track.
                    loadPlaylistInto(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A freshly loaded playlist is saved again through the manager.
                    savePlaylist();
                    // A service that followed the old playlist, or had none, is given the new one;
                    // a service on another playlist keeps its own.
                    if (serviceHasList) {
                        // Push the update to the service
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();

                    // In case the playlist was re-loaded while paused, restart the blink
                    if (audioService != null) {
                        if (isCurrentPlaylistPlaying()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkHelper != null) {
                                    blinkHelper.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev897117.app1027671.Audio588531.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no valid saved copy could be loaded, the playlist is rebuilt by expansion.
                expandPlaylist();
            } else if ("com.mivorio.dev897117.app1027671.Audio588531.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for LOADED, without saving (the expand intent already asks the
                // manager to save) and without the UI refresh. The refresh progress is then
                // stopped.
                boolean serviceHasList = false;
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    if (serviceList == null || serviceList.isSamePlaylist(playlist)) {
                        serviceHasList = true;
                    }
                }

                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audio588531_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;
                    loadPlaylistInto(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (serviceHasList) {
                        // Push the update to the service
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshProgress();
            } else if ("com.mivorio.dev897117.app1027671.Audio588531.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev897117.app1027671.Audio588531.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant. Only an expansion error is
                // handled, by stopping the refresh progress.
                String status = intent.getStringExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus state = PlaylistStatus.valueOf(status);
                    switch (state) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                    }
                }
            }
        }
    }
}
