/*
 * Runs a music player screen that lists a fixed set of tracks and drives a separately bound
 * playback service, mirroring its state in a seek bar, time labels, play and pause buttons and a
 * time label that blinks while paused. The playlist is either built straight from resource arrays
 * or, when expandable, loaded, expanded and saved by a playlist manager service that passes it
 * back through a static slot, announced by a local broadcast. onStart binds the audio and cache
 * services and registers three local receivers, and onStop undoes all of it; onServiceConnected
 * reconciles the activity's playlist with the service's and serves any waiting auto-play request.
 * Shuffle and repeat choices are stored in shared preferences and pushed into both playlists.
 * Context menu actions set a track as a system sound after two permission steps, share text, open
 * track info dialogs filled by background tasks, and start or manage cache downloads.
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
 * Serves as the click listener for the transport and mode buttons wired up in onCreate and as both
 * adapter callbacks, so user input arrives through onClick, onItemClick and the context menu
 * handlers below.
 */
public class Audio588491 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.TrackClickListener {

    private static boolean firstRun = true;
    /**
     * Static, so all instances share it; shouldShowAds asks it whether a banner is allowed for
     * this activity.
     */
    private static AdGate adHelper = new AdGate();
    /**
     * Last background color given to applyColors that was not opaque white; it is applied to the
     * music controls bar at the same moment.
     */
    private int backgroundColor;
    /**
     * Mirrors the text last passed to setTrackTitle, even when the title view could not be found.
     * Other code compares it with the no_track string to decide whether a title may be replaced or
     * blanked, and it survives rotation under the StatusText key.
     */
    private String statusText;

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    /**
     * Service taken from the binder in onServiceConnected. It stays null until binding completes
     * and is cleared in onDestroy, so each use below checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Holds the return value of bindService from onStart, so true means the bind request was
     * accepted, not that onServiceConnected has run; onStop uses it to decide whether to unbind.
     */
    private boolean cacheServiceBound;
    /**
     * Null while the cache service is not connected; the download and delete actions then fall
     * back to starting the service with an intent instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    // Variables used to preserve track/asset info on screen rotation
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog, read in onSaveInstanceState and reapplied after
     * layout in onPrepareDialog; reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by track info dialog 2. showTrackInfo or the TrackInfoListener fill them before
     * showDialog(2), onPrepareDialog hides each section whose text is null or empty, and
     * onSaveInstanceState stores them so the dialog reopens with the same content after rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up; non-null means a fetch is in
     * flight. It is saved as a parcelable so onCreate can tell a fetch was interrupted, and
     * onPrepareDialog starts the fetch for it.
     */
    AudioItem pendingItem;
    /**
     * Running fetch task for pendingItem; cancelling progress dialog 3 or destroying the activity
     * cancels it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's url by isNewHtml; when they match, onPrepareDialog shows empty
     * stream info instead of starting a fetch. Declared volatile so a write is visible across
     * threads, and kept across rotation under the LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * Chooses the playlist source: true routes loading, expanding and saving through the playlist
     * manager service, false builds the playlist directly from resource arrays in onCreate.
     * onRestart and onStop act on the playlist only when it is true.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both the service and the playlist exist; onServiceConnected
     * and refreshList clear it after one attempt.
     */
    private boolean playFirstPending;
    /**
     * Set when the framework requests a non-configuration instance and cleared again in onPause.
     */
    private boolean retainedInstance;
    protected RecyclerView trackList;
    protected LinearLayoutManager listLayoutManager;
    /**
     * Refresh entry of the options menu; null until onCreateOptionsMenu runs or when that entry
     * was removed, which is why the animation helpers defer through startProgressWhenReady.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a refresh animation requested before the menu existed so onCreateOptionsMenu can
     * start it; saved across rotation.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh entry in the options menu; it is set whenever the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while track info dialog 2 should be visible; its OK button and cancel clear it. While
     * it is set, onCreate passes a max age of 0 instead of one day to loadPlaylist.
     */
    boolean showingTrackInfo;
    /**
     * The activity's own playlist. After onServiceConnected adopts the service's instance, or
     * restorePlaylist hands this one to the service, both sides hold the same object, so cursor
     * and shuffle changes here also change what the service plays.
     */
    private Playlist playlist;
    private AdHelper adRequest;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Index handed to TrackLabels.getLabel to build share text when no track text is available.
     */
    int selectedIndex = -1;
    /**
     * Ringtone request held across the permission dialogs, the system settings round trip and the
     * permission result. The type uses the menu group values 1 ringtone, 2 notification, 3 alarm,
     * and -1 in either field means nothing is pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Overwritten in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Share the same toast by all.
    private Toast toast = null;

    // Color controlling stuff
    private int activeColor = 0xDFffffff;
    /**
     * Both colors start equal; applyThemeColors sets activeColor from the theme or from a given
     * color and derives inactiveColor from it. The indicators use inactiveColor for off states and
     * activeColor for on states.
     */
    private int inactiveColor = 0xDFffffff;

    /**
     * serviceBinding marks a bindService call whose connection has not arrived, so onStart does
     * not bind twice; onStop resets both flags only after a completed bind.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Gates for the context menu: each flag decides whether its entry is added and is checked
     * again when the entry is chosen. shareActionAllowed instead controls the share action of the
     * options menu.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationSoundAllowed = true;
    private boolean alarmSoundAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareActionAllowed = true;
    /**
     * Flips on each blinker tick, so the time label alternates between visible and invisible.
     */
    private boolean blinkVisible = false;     // Used by BlinkTimer
    /**
     * Created while the activity is constructed, so it is tied to the main thread's looper; fetch
     * callbacks post through it to touch dialogs and fields on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. It waits until the
     * service and playlist both exist, then onServiceConnected or refreshList plays it and resets
     * it to -1; it takes priority over playFirstPending.
     */
    private int autoPlayTrack = -1;

    /**
     * Client used to bind to the service.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Runs when a bind from onStart or playTrack completes. Order matters: the UI is refreshed
        // first against whatever the service is doing, then the two playlists are reconciled, and
        // only then is a waiting auto-play request served, because playTrack needs audioService.
        @Override
        public void onServiceConnected(ComponentName className, IBinder classBinder) {
            // The binder holds the service through a reference whose get() can return null, so
            // audioService may still be null after binding.
            ServiceBinder binder = (ServiceBinder) classBinder;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updatePlayerUi();

            // Restarts blinking for a paused session on this playlist, because onStop stopped the
            // blinker when the screen was hidden.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();

                // Three outcomes: an absent or empty service playlist takes ours; a service
                // playlist that isSamePlaylist with ours replaces our instance so both sides share
                // one object; any other playlist the service plays is left untouched, and this
                // screen then shows no track for it.
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    // No playlist in the service, or it is empty: use ours.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else {
                    if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        // This is my playlist; use the service's instance.
                        playlist = audioServicePlaylist;

                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }

                // Unlike refreshList, this path plays without checking whether the service is
                // already playing. Both flags are cleared so a later reconnection does not start
                // the track again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }

            // Refreshed after binding because getShuffleMode and getRepeatMode can fall back to
            // the service's modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service, bound in onStart and unbound in onStop.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder classBinder) {
            ServiceBinder binder = (ServiceBinder) classBinder;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;

            // On every connection the cache service is switched to the shared cache file, then
            // mergeAndDelete is called with this activity's own cache file name.
            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio588491_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            adRequest = null;
        }
    };

    /**
     * Each tick toggles the current time label, giving a blinking display while playback is
     * paused; stopBlinking stops it and forces the label visible so it is not left hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Progress loop: each run copies the service position into the seek bar and time label, then
     * reposts itself one second later only while the service is playing. A pause or stop therefore
     * ends the loop and updatePlayerUi starts it again. Because it is posted through the seek bar,
     * after onStop nulls seekBar the next run does nothing and the loop ends.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // The true position is kept by the service.
                    int currentPosition = audioService.getCurrentPosition();
                    String time = "";
                    // -1 means the service reports no position; the label then shows 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        time = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(currentPosition);
                        time = "0:00";
                    }
                    setCurrentTimeText(time);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Expanding the refresh item's action view shows its progress view. When the menu is not built
     * yet the request is stored and onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
        // The menu item may not exist yet; remember to start once it does.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the deferred flag as well, so a menu built later does not restart an animation that
     * already ended.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Brings the player controls in line with the service, looking the seek bar up again on each
     * call because onStop clears it. With no service, or a service playing another playlist, the
     * controls reset to a no-track state; otherwise they take duration, position, title and play
     * state from the service and the seek listener is installed.
     */
    private void updatePlayerUi() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                // Redraws the rows so no row stays marked as the playing track.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    // The maximum is set before the progress so the position is not clamped to a
                    // stale maximum left from the previous track.
                    seekBar.setMax(audioService.getDuration());

                    // The service's title is taken only when the title view has not been looked up
                    // yet, no title was set, or the no_track text is showing; any other shown
                    // text, such as an error message from the receiver, stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String time = "";

                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTimeText(time);

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the one-second progress loop while playback runs.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is installed on each call and reacts only to drags by the user.
                // The seek goes to the service only while it plays this playlist, but the time
                // label follows the thumb either way.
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

                // Called last so the buttons match the state read above; updatePlayPauseButtons
                // also requires the service to be on this playlist.
                updatePlayPauseButtons(audioService.isPlaying());

            }
        }
    }

    /**
     * The playlist manager receives the playlist through its static current-playlist slot rather
     * than through the intent, so the slot is filled before the service is started; the intent
     * carries only the action and the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev897117.app1027671.Audio588491.PlaylistManager.action.SAVE", null, this, Audio588491_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME", "Audio588491_playlist.json");
        Audio588491_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Does nothing when the blinker or the label is missing, so it can be called before the label
     * is looked up.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds share text for one item: the title followed by the non-empty parts among artist,
     * album and year, comma separated in parentheses, plus the url for remote items. For title
     * Song, empty artist, album Best and year 1999 the text is Song (Best, 1999). An untitled item
     * falls back to its url alone. The result is always wrapped in the listening_to string, also
     * for a null item, where the inserted text is empty.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                boolean hasArtist = item.artist != null && item.artist.length() > 0;
                boolean hasAlbum = item.album != null && item.album.length() > 0;
                boolean hasYear = item.year != null && item.year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += item.artist;
                        if (hasAlbum) {
                            title += ", " + item.album;
                            if (hasYear) title += ", " + item.year;
                        } else {
                            if (hasYear) title += ", " + item.year;
                        }
                    } else if (hasAlbum) {
                        title += item.album;
                        if (hasYear) title += ", " + item.year;
                    } else {
                        if (hasYear) title += item.year;
                    }
                    title += ")";
                }
                // Remote items get their url appended after a space, so the shared text includes
                // where the audio comes from.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }

                text = title;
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
     * Asks the playlist manager to load the saved playlist file; maxAge is in milliseconds, so
     * 86400000 is 24 hours. PlaylistManagerReceiver takes the loaded playlist from the manager's
     * static slot on PLAYLIST_LOADED and starts an expansion instead on PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev897117.app1027671.Audio588491.PlaylistManager.action.LOAD", null, this, Audio588491_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME", "Audio588491_playlist.json");
        intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Shows info for a live stream. The pending state is cleared at once so onSaveInstanceState no
     * longer records a fetch in progress. The rest is posted to the handler because the callers
     * are fetch tasks and error paths; on the UI thread it removes progress dialog 3, fills the
     * fields onPrepareDialog reads, and only then opens dialog 2.
     */
    private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo info) {
        pendingItem = null;
        trackInfoTask = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(3);

                    String shoutcastInfoText = "";
                    // Stream details are added only for a real info object; the empty placeholder
                    // is recognised by reference, not by content. With a song title, the dialog
                    // title becomes the item title, a blank line, then the song title.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        trackInfoTitle = info.getSongTitle().length() > 0 ?
                                          audioItem.title + newline + newline + info.getSongTitle() :
                                          audioItem.title;
                        // Five lines: online or offline status, current and unique listeners, peak
                        // listeners, maximum listeners and bitrate, each from a string resource.
                        shoutcastInfoText = 
                                getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline + 
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + newline + 
                                getString(R.string.metadata_max_listeners, info.maxListeners) + newline + 
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                    }
                    trackInfoShoutcast = shoutcastInfoText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);
                    
                    isNewHtml(audioItem.url);
                }

            });
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon with the inactive tint and SHUFFLE keeps the current icon
     * with the active tint; the default branch sets the icon and inactive tint itself and returns
     * before the shared tint line.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (imageButton != null) {
            int color = inactiveColor;

            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's playlist and then to the service's. The service list is
     * reshuffled only when its order differs from ours or we have no playlist. The mode is stored
     * under PLAYLIST_MODE with commit, which writes synchronously, and a toast appears only for
     * non-empty text; the menu paths pass null.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String notifyText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Example: after onServiceConnected adopted the service's instance,
                // playlist.shuffle() above already reordered that same object, hasSameOrder is
                // true, and a second shuffle is skipped.
                if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (notifyText != null && notifyText.length() > 0) {
            showToast(notifyText);
        }
    }

    /**
     * OFF uses the plain repeat icon with the inactive tint; ONE_TRACK switches to the repeat-one
     * icon and ALL_TRACKS to the plain icon, both ending with the active tint from the last line.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            int color = inactiveColor;

            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int tint = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    imageView.setColorFilter(tint);
                    color = activeColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service and the activity's playlist, updates the indicator, and
     * persists it under REPEAT_MODE, where getRepeatMode looks first.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String notifyText) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // Save the repeat preference for the next time the app starts.
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (notifyText != null && notifyText.length() > 0) {
            showToast(notifyText);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the button argument; dismissing
     * with back or a touch outside reaches only cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener handler,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, handler)
                .setNegativeButton(android.R.string.cancel, handler)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Toggle the display of the play / pause buttons
        playing = playing && isPlayingThisPlaylist();

        // The buttons are looked up lazily and cached; when both exist exactly one is visible
        // after this call.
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
     * True for a non-null url that differs from lastBadHtml; while lastBadHtml is null, any
     * non-null url counts as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Second permission step for sound types. The request is stored first so the dialog callbacks
     * and onRequestPermissionsResult can finish it. Without storage write permission it either
     * explains first or asks at once, using the type as request code; with the permission it
     * applies the sound immediately.
     */
    private void setRingtoneWithPermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                                   Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                     Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog asks the system only on OK, with pendingRingtoneType as
                // request code; the negative button or a dismissal clear the pending request.
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                                  new DialogInterface.OnClickListener() {
                                      @Override
                                      public void onClick(DialogInterface dialogInterface, int i) {
                                          switch (i) {
                                              case DialogInterface.BUTTON_POSITIVE:
                                                  ActivityCompat.requestPermissions(Audio588491.this,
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
                                  },
                                  new DialogInterface.OnCancelListener() {
                                      @Override
                                      public void onCancel(DialogInterface dialogInterface) {
                                          pendingRingtoneType = -1;
                                          pendingTrackIndex = -1;
                                      }
                                  });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                                                   new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                   ringtoneType);
            }
        } else {
            // Permission already granted; the sound type passed on is 1, 2 or 4.
            switch (ringtoneType) {
                // Menu types map to setRingtone's sound values: 1 stays 1, 2 stays 2, and alarm
                // type 3 becomes 4; any other type does nothing, and the pending request is
                // cleared in every case here.
                case 1:
                    setRingtone(trackIndex, 1);
                    break;
                case 2:
                    setRingtone(trackIndex, 2);
                    break;
                case 3:
                    setRingtone(trackIndex, 4);
                    break;
            }

            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * One Toast instance is reused, so a new message replaces the shown text instead of queueing
     * another toast; null or empty text is ignored.
     */
    private void showToast(String text) {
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

    private void setTotalTimeText(String duration) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(duration);
        }
    }

    /**
     * First permission step: changing system sounds needs the write-settings grant, which has no
     * runtime dialog. On OK the system settings page for this package opens with request code 50
     * and onActivityResult continues the request; any other answer clears it.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                          new DialogInterface.OnClickListener() {
                              @Override
                              public void onClick(DialogInterface dialogInterface, int i) {
                                  switch (i) {
                                      case DialogInterface.BUTTON_POSITIVE:
                                          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                          intent.setData(Uri.parse("package:com.mivorio.dev897117.app1027671"));
                                          startActivityForResult(intent, 50);
                                          break;
                                      case DialogInterface.BUTTON_NEGATIVE:
                                      default:
                                          pendingRingtoneType = -1;
                                          pendingTrackIndex = -1;
                                          break;
                                  }
                              }
                          },
                          new DialogInterface.OnCancelListener() {
                              @Override
                              public void onCancel(DialogInterface dialogInterface) {
                                  pendingRingtoneType = -1;
                                  pendingTrackIndex = -1;
                              }
                          });
    }

    private void setCurrentTimeText(String duration) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(duration);
        }
    }

    /**
     * -1 asks for the foreground color of the toolbar theme; since -1 is also opaque white,
     * passing white takes that path too, and without a toolbar theme activeColor keeps its
     * previous value. inactiveColor starts as activeColor and becomes the theme's secondary color
     * for it when a theme exists. Play, pause, skip buttons, title and time labels get
     * activeColor; the shuffle and repeat indicators get inactiveColor until their own update
     * runs.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeId));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }

        inactiveColor = activeColor;
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

    }

    /**
     * Sets the ringtone indicated by the trackIndex parameter.
     *
     * @param trackIndex index of track to declare as ringtone.
     * @param ringtone   sound type: 1 ringtone, 2 notification, 4 alarm.
     */
    private void setRingtone(int trackIndex, int ringtone) {

        // Checks run in order: external storage mounted, a playlist, a valid index with an item,
        // not a live stream, and telephony for type 1 only; each failure shows a long toast and
        // stops. getRingtoneTypeName throws for values other than 1, 2 and 4, so callers must pass
        // the mapped value.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtone)),
                           Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem;
        if (playlist != null) {
            audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtone)),
                                   Toast.LENGTH_LONG).show();
                } else {
                    if (!hasTelephony() && ringtone == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The work is handed to SetRingtoneService with the item, the playlist
                        // folder and the sound type; SetRingtoneReceiver listens for its
                        // RINGTONE_SET and ERROR broadcasts.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev897117.app1027671.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev897117.app1027671.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev897117.app1027671.SetRingtoneService.RINGTONE_TYPE", ringtone);
                        startService(intent);
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * statusText is updated even when the view is missing, so later comparisons and the saved
     * state see the intended title.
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

    /**
     * Starts a track: the playlist cursor moves first, the item is fetched through the adapter,
     * and the service receives this playlist plus a play intent carrying the index. Nothing is
     * sent when the service is not bound or the adapter has no item. Clearing trackTitleView makes
     * the next title update look the view up again.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // Get the adapter for the list view.
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            // Get the audio item for the track index.
            audioItem = (AudioItem) adapter.getItem(index);
        }

        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);

                Intent notifyIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                notifyIntent.putExtra("com.mivorio.dev897117.app1027671.extra.TRACK_INDEX", index);
                startService(notifyIntent);

                trackTitleView = null;

                // If the service is not bound yet, the play intent doubles as the bind intent and
                // onServiceConnected refreshes the UI; otherwise the UI refreshes now.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(notifyIntent, audioConnection, BIND_AUTO_CREATE);
                } else {
                    updatePlayerUi();
                }
            }
        }
    }

    /**
     * Maps sound value 1, 2 or 4 to a label for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;

        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return getString(resId);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. A new playlist
     * with the current shuffle and repeat modes and this class name goes into the manager's static
     * slot first; the intent carries the resource ids of the file, title, description and type
     * arrays, the target file and a request to save afterwards. The refresh animation runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        // Intent
        Intent intent = new Intent("com.mivorio.dev897117.app1027671.Audio588491.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio588491_PlaylistManager.class);

        // Setup playlist expander
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio588491/playlist_78";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Playlist expandedPlaylist = playlistExpander.build();

        Audio588491_PlaylistManager.setCurrentPlaylist(expandedPlaylist);

        intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILES_RES_ID", R.array.Audio588491_track_files);
        intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio588491_track_titles);

        intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio588491_track_descriptions);
        intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio588491_track_types);
        intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME", "Audio588491_playlist.json");
        intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist, then restores the saved
     * scroll position. An auto-play request is served only when the service is stopped, or paused
     * on another playlist, so a track already playing or paused here is not restarted. Both
     * requests are dropped afterwards either way; without a bound service they wait for
     * onServiceConnected.
     */
    private void refreshList() {
        if (trackList == null) {
            return;
        }

        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio588491));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {

            if (autoPlayTrack >= 0) {
                boolean samePlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playFirstPending = false;
            } else if (playFirstPending) {
                boolean samePlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaying)) {
                    playTrack(0);
                }
                playFirstPending = false;
            }
        }
    }

    /**
     * Player preferences under one file name built from the package name, unlike
     * restoreListPosition and saveListPosition, which use the per-activity file from
     * getPreferences.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.mivorio.dev897117.app1027671" + ".AudioActivity",
                                     Context.MODE_PRIVATE);
    }

    /**
     * The stored mode wins; since loadRepeatMode falls back to OFF whenever the preferences object
     * exists, the playlist, service and OFF fallbacks apply only when no preferences object is
     * returned.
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
     * Same rule as getRepeatMode, with SEQUENTIAL as the last fallback.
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
     * valueOf throws IllegalArgumentException if the stored text is not the name of a RepeatMode
     * constant.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences preferences = getPlayerPreferences();
        Playlist.RepeatMode mode = preferences != null ?
                                   Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) :
                                   null;
        return mode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences preferences = getPlayerPreferences();
        Playlist.ShuffleMode mode = preferences != null ?
                                    Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                                                                                              Playlist.ShuffleMode.SEQUENTIAL.name())) :
                                    null;
        return mode;
    }

    /**
     * Scrolls to the index stored by saveListPosition, or to the top when none is stored.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);

            if (listLayoutManager != null) {
                listLayoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible (NO_POSITION),
     * together with the playlist's player state and current index. Nothing is written without a
     * layout manager.
     */
    private void saveListPosition() {
        int position = 0;

        if (listLayoutManager != null) {
            position = listLayoutManager.findFirstCompletelyVisibleItemPosition();
            position = position != RecyclerView.NO_POSITION ? position : 0;

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                    }
                    if (playlist != null) {
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service's playlist isSamePlaylist with ours, and false while either side
     * is missing; many UI updates and every service broadcast are filtered through it.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playing = audioService != null && playlist != null;
        if (playing) {
            Playlist playingPlaylist = audioService.getPlaylist();
            playing = playlist.isSamePlaylist(playingPlaylist);
        }

        return playing;
    }

    /**
     * Before API 23 no special grant is needed to change system settings, so the check passes;
     * from API 23 on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT < 23) {
            result = true;
        } else {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Assumes telephony when no TelephonyManager is returned; otherwise PHONE_TYPE_NONE, as on
     * devices without a phone radio, means none. Used to hide and refuse the ringtone option.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;

        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            hasTelephony = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }

        return hasTelephony;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Opaque white (0xffffffff) leaves the controls bar background unchanged; the theme value
     * always goes to applyThemeColors, where -1 means derive from the toolbar theme.
     */
    @Override
    protected final void applyColors(int backgnd, int theme) {

        if (backgnd != 0xffffffff) {
            backgroundColor = backgnd;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) { 
                linearLayout.setBackgroundColor(backgroundColor); 
            } 
        } 

        applyThemeColors(theme);
    }

    /**
     * Each entry uses the track index as its item id and the group id as the action code read by
     * onContextItemSelected: 6 info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share. An
     * invalid index gets no entries; a null item still gets the sound and share entries under a
     * generic header.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int menuItem) {
        AudioItem audioItem;

        if (playlist != null && playlist.isValidIndex(menuItem)) {
            audioItem = playlist.getItem(menuItem);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);

                menu.add(6, menuItem, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, menuItem, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundAllowed) {
                menu.add(2, menuItem, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundAllowed) {
                menu.add(3, menuItem, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, menuItem, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Activity class names come from a string array resource.
     */
    @Override
    public final String[] getActivityClasses() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position) {

        if (position < 0) {
            return;
        }

        // Callback from clicking on a track in the list.
        playTrack(position);

        getEventName();
        getString(R.string.Audio588491_activity_title);
        String param = "Audio588491";
        Analytics.logEvent("Audio", "Play", param);

    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio588491_activity_title);
    }

    /**
     * Banner visibility is delegated to the shared gate with the client name none.
     */
    @Override
    protected final boolean shouldShowAds() {
        String adClient = "none";
        boolean bShowBannerAd = adHelper.isAllowed(this, adClient);

        return bShowBannerAd;
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The base class refreshes first, then a banner is loaded into the content ad layout.
     */
    @Override
    public final void refreshAds() {
        super.refreshAds();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    /**
     * Request code 50 is the return from the write-settings page. If the grant now holds, the
     * stored request re-enters setRingtoneWithPermission for the storage step; otherwise it is
     * dropped. Every request code is also passed on to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // Back from the settings page; write permission may or may not be granted.
            boolean laterAllowed = canWriteSettings();
            if (laterAllowed) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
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
     * Play resumes the playlist's current index with player type 0. Previous and next go to the
     * service only while it plays this playlist; otherwise only the local cursor moves and the
     * list redraws, without starting playback. Shuffle toggles between its two modes, and repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;

        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent notifyIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                notifyIntent.putExtra("com.mivorio.dev897117.app1027671.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                notifyIntent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYER_TYPE", 0);
                startService(notifyIntent);

                getEventName();
                getString(R.string.Audio588491_activity_title);
                String param = "Audio588491";
                Analytics.logEvent("Audio", "Play", param);
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent notifyIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(notifyIntent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent notifyIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(notifyIntent);
            }
        } else if (viewId == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                // Intent
                Intent notifyIntent = new Intent(audioService.getPreviousAction(), null,
                                                  this, audioService.getClass());
                startService(notifyIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                // Intent
                Intent notifyIntent = new Intent(audioService.getNextAction(), null,
                                                  this, audioService.getClass());
                startService(notifyIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }
    
    /**
     * The item id carries the track index and the group id the action. Groups 11 to 19 cover
     * download, cache and playback actions next to the entries built in onCreateItemContextMenu;
     * unknown groups and id -1 go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {            
        int trackIndex = item.getItemId();
        if (trackIndex == -1) { 
            return super.onContextItemSelected(item); 
        }
        Intent intent = null;
        // Only starting playback is reported to analytics.
        boolean logPlay = false;

        switch (item.getGroupId()) {
            // Storing pendingItem and showing progress dialog 3 is enough, because onPrepareDialog
            // starts the matching fetch task.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Sound types take two permission steps: the write-settings grant first, then the
            // storage permission inside setRingtoneWithPermission.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            case 2:
                if (notificationSoundAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            case 3:
                if (alarmSoundAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            // Share text comes from getNowPlayingText, with a TrackLabels label as fallback when
            // that text is empty.
            case 4:

                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String message = getNowPlayingText(audioItem);
                            if (message.length() == 0) {
                                String trackLabel = TrackLabels.getLabel(this, selectedIndex);
                                message = getString(R.string.listening_to, trackLabel);
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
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
            // Download then play: a PendingIntent wrapping a play intent is handed to the cache
            // service, directly when bound or inside a DOWNLOAD intent otherwise. Separate request
            // codes from RequestCodes.next keep this PendingIntent and the nested load one
            // distinct, because PendingIntents match on the intent without its extras plus the
            // request code, and with flags 0 a match would return the older one with its old
            // extras.
            case 11:
                // Download the item into the cache and play it once downloaded.
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(trackIndex);
                    if (ai != null && ai.isRemote() && !ai.type.isLiveStream()) {
                        int notifyId = RequestCodes.next();

                        // This local copy shadows the field.
                        Playlist playlist = this.playlist;
                        String title = ai.title;
                        Intent streamingIntent = new Intent("com.mivorio.dev897117.app1027671.audio.action.PLAY", null, this, AudioService.class);
                        streamingIntent.putExtra("com.mivorio.dev897117.app1027671.extra.TRACK_INDEX", trackIndex);
                        streamingIntent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            streamingIntent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYLIST_ID", playlist.id);
                        }
                        streamingIntent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYLIST_MANAGER_PREFIX", Audio588491_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            streamingIntent.putExtra("com.mivorio.dev897117.app1027671.extra.TITLE", title);
                        }

                        // Lets the service load the playlist if necessary.
                        Intent loadIntent = Audio588491_PlaylistManager.createLoadIntent(this, "Audio588491_playlist.json");
                        streamingIntent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYLIST_LOAD_INTENT",
                                                 PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, notifyId, streamingIntent, 0);

                        if (pendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.downloadFile(ai.url, false, true, pendingIntent);
                            } else {
                                Intent intent2 = new Intent("com.mivorio.dev897117.app1027671.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                                             AudioCacheService.class);

                                intent2.putExtra("com.mivorio.dev897117.app1027671.extra.FROM_URI", ai.url);
                                intent2.putExtra("com.mivorio.dev897117.app1027671.extra.AUTOPLAY", true);
                                intent2.putExtra("com.mivorio.dev897117.app1027671.extra.AUTOPLAY_INTENT", pendingIntent);

                                startService(intent2);
                            }
                            logPlay = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only: the same routing as above, but with AUTOPLAY false and no play
            // intent.
            case 12:
                // Download the item into the cache without playing it.
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(trackIndex);
                    if (ai != null && ai.isRemote() && !ai.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent intent2 = new Intent("com.mivorio.dev897117.app1027671.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                                         AudioCacheService.class);
                            intent2.putExtra("com.mivorio.dev897117.app1027671.extra.FROM_URI", ai.url);
                            intent2.putExtra("com.mivorio.dev897117.app1027671.extra.AUTOPLAY", false);
                            startService(intent2);
                        } else {
                            cacheService.download(ai.url);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem ai = playlist.getItem(trackIndex);
                    if (ai != null) {
                        cacheService.cancelDownload(ai.url);
                    }
                }
                break;
            // Both groups start the track and count as a play.
            case 14:
            case 15:
                playTrack(trackIndex);
                logPlay = true;
                break;
            // Pause and stop act only on the track the service is currently playing from this
            // playlist; for any other track the choice does nothing.
            case 16:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }
                break;
            case 17:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                break;
            case 18:
                // Rewind the track to the beginning.
                if (audioService != null && playlist != null) {
                    // The current track is sought to 0 in the service and its cached progress
                    // reset; another track only has its cached progress reset, which needs the
                    // cache service. The list redraws only when something was reset.
                    boolean rewound = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        }
                        rewound = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        rewound = true;
                    }
                    if (rewound) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Deletes the cached copy, directly through the bound cache service or by starting it
            // with a DELETE intent.
            case 19:

                if (playlist != null) {
                    AudioItem ai = playlist.getItem(trackIndex);
                    if (ai != null) {
                        if (cacheService == null) {
                            Intent intent2 = new Intent("com.mivorio.dev897117.app1027671.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent2.putExtra("com.mivorio.dev897117.app1027671.extra.FROM_URI", ai.url);
                            startService(intent2);
                        } else {
                            cacheService.deleteCachedFile(ai.url);
                        }
                    }
                }

                break;
            default:
                return super.onContextItemSelected(item);
        }

        if (logPlay) {
            getEventName();
            getString(R.string.Audio588491_activity_title);
            String param = "Audio588491";
            Analytics.logEvent("Audio", "Play", param);
        }

        return true;
    } 

    /**
     * Builds the screen, restores track info and menu state from the bundle, then picks the
     * playlist source; service binding and receiver registration are left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio588491_activity_title);

        // The stub is replaced by the music controls layout; -1 (View.NO_ID) as inflated id leaves
        // the inflated view with the id from its own layout. When inflation gives nothing, the
        // stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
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

        // setHasFixedSize tells the RecyclerView that content changes do not alter its own size,
        // so it can skip a full relayout for them.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        listLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(listLayoutManager);

        boolean trackInfoPending;
        // A restored pendingItem means a track info fetch was interrupted, so trackInfoPending is
        // forced true; onPrepareDialog restarts the fetch when the managed dialog is shown again.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The saved title is shown at once, before the service binds.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        // AutoPlayTrack selects a track to start once the service and playlist are ready.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstPending = false;

        // When the manager is not busy: an expandable playlist is loaded from its saved file,
        // otherwise the playlist is built from the resource arrays right here and shown.
        if (!Audio588491_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio588491_track_types, R.array.Audio588491_track_files);
            if (playlistExpandable) {
                // The saved playlist is accepted when younger than one day (86400000 ms); while
                // track info is shown or being fetched, a max age of 0 is passed instead.
                needRefreshAction = true;
                // Reload from disk only if it is younger than a day, unless track info is shown.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // Direct build: the expander reads the four resource arrays and takes the stored
                // shuffle and repeat modes and this class name.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Audio588491/playlist_78";
                Playlist.PlaylistExpander loadedExpander = playlistExpander.fromResources(this, R.array.Audio588491_track_files,
                        R.array.Audio588491_track_titles, R.array.Audio588491_track_descriptions,
                        R.array.Audio588491_track_types);
                loadedExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loadedExpander.shuffleMode = getShuffleMode();
                loadedExpander.repeatMode = getRepeatMode();
                loadedExpander.ownerClassName = getClass().getName();
                playlist = loadedExpander.build();
                refreshList();
            }
        } else {
            // The manager is already busy: a fresh start recomputes the expandable flags, while a
            // restored start keeps the bundle values. An expansion in progress shows the refresh
            // animation.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio588491_track_types,
                        R.array.Audio588491_track_files);
            }
            if (Audio588491_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        // -1 derives the control colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: 2 shows track info, 3 shows progress while that info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position. OK and cancel both clear showingTrackInfo, so a
                // closed dialog is not reopened after rotation.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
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
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling aborts the fetch and removes the dialog so the next showDialog(3)
                // builds a new one; it does nothing when no task is running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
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

    /**
     * The share entry is shown as an action or removed, depending on shareActionAllowed. The
     * refresh entry stays only when needRefreshAction is set, and a refresh animation requested
     * earlier starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionAllowed) {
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

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(menuInflater, menu);
    }

    /**
     * Cancels a running fetch and drops the service reference; unbinding is handled in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Refresh saves the list position first so it survives the rebuild, then expands. Repeat
     * choices need a playlist and otherwise fall through to the base class. Share prefers the
     * service's current text plus the url of a remote item, then the local current item, then a
     * TrackLabels label. Shuffle choices report false, so the base class also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio588491_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio588491");
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.share: {
                String message = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = getNowPlayingText(playlist.getCurrentItem());
                }
                String text = message.length() == 0
                        ? getString(R.string.listening_to, TrackLabels.getLabel(this, selectedIndex)) : message;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The scroll position and playback cursor are saved each time the screen loses the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainedInstance = false;
    }

    /**
     * Runs each time a managed dialog is shown, including when it is restored after rotation,
     * which is why dialog 3 starts its fetch here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section appears only for non-empty text, together with its heading and divider; an
        // empty title shows track_has_no_title instead.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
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
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // A scroll applied before the text is measured would be clamped to 0,
                        // hence the deferred restore.
                        if (scrollView != null) {
                            // Restore the scroll position once laid out.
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
        } else if (id == 3) {
            // Live streams start an HtmlFetchTask for their url unless it equals lastBadHtml, in
            // which case empty stream info is shown at once.
            final AudioItem audioItem = this.pendingItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (isNewHtml(audioItem.url)) {
                        this.pendingItem = audioItem;
                        HtmlFetchTask shoutcastTask = new HtmlFetchTask(new HtmlFetchTask.LoadCallback() {
                            @Override
                            public void onLoaded(ShoutcastInfo info) {
                                showTrackInfo(audioItem, info);
                            }
                        });
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{audioItem.url});
                        return;
                    }
                    showTrackInfo(audioItem, ShoutcastInfo.empty());
                    return;
                }

                this.pendingItem = audioItem;
                // Shared result handler for asset and url metadata: it ends the fetch, removes
                // dialog 3, keeps the item's own title when none came back, and opens dialog 2. A
                // null info shows just the item title and description.
                TrackInfoListener listener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        String title = (info != null) ? info.title : null;
                        String artist = (info != null) ? info.artist : null;
                        String album = (info != null) ? info.album : null;
                        String year = (info != null) ? info.year : null;
                        trackInfoTask = null;
                        pendingItem = null;
                        removeDialog(3);
                        trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
                        trackInfoArtist = artist;
                        trackInfoAlbum = album;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = audioItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };

                // Assets are opened under the playlist folder when one is set: folder music with
                // url a.mp3 gives music/a.mp3, an empty folder gives a.mp3. If the file cannot be
                // opened, basic info is shown instead.
                if (audioItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String uri = audioItem.url;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.pendingItem = null;
                        if (handler != null) {
                            // Fall back to the basic info of the item.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(audioItem, null);
                                }
                            });
                        }
                    }
                    return;
                }

                // Any other item is read from its url by MetadataFetchTask.
                MetadataFetchTask urlTask = new MetadataFetchTask(listener);
                trackInfoTask = urlTask;
                urlTask.execute(new String[]{audioItem.url});
                return;
            }

            // No pending item, as after a restore without one: the empty progress dialog is
            // removed, posted so the removal happens after this prepare call returns.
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

    /**
     * Checks the submenu entries matching the stored shuffle and repeat modes each time the menu
     * opens.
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
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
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
                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes here are the menu types 1 to 3 passed by setRingtoneWithPermission; a grant
     * applies the mapped sound 1, 2 or 4 to pendingTrackIndex. The pending request is cleared
     * afterwards for every code, including those passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only an expandable playlist reacts: ads are refreshed, an EXPANDED status triggers a new
     * expansion, a SAVED status reloads the file if under one day old, and other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio588491_PlaylistManager.readStatus(this);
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
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys must match those read in onCreate exactly. The scroll offset is read live from the
     * dialog only while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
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
     * Binds the cache and audio services and registers the three local receivers. Each receiver is
     * created only while its field is null, and onStop unregisters and nulls them, so each start
     * registers one of each. updatePlayerUi runs last; before the bind completes it shows the
     * no-track state.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (!cacheServiceBound) {
            // The return value of bindService becomes the bound flag.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // START with player type 0 binds the audio service, creating it if needed;
            // serviceBinding prevents a second bind call while this one is pending.
            Intent intent = new Intent("com.mivorio.dev897117.app1027671.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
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
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev897117.app1027671.Audio588491.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev897117.app1027671.Audio588491.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev897117.app1027671.Audio588491.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev897117.app1027671.Audio588491.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev897117.app1027671.Audio588491.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlayerUi();
    }

    /**
     * Undoes onStart: stops blinking, unbinds the cache service, saves an expandable playlist
     * unless the manager is still loading it, cancels the cache task, unbinds the audio service,
     * unregisters the receivers, and drops cached views so they are looked up again on the next
     * start.
     */
    @Override
    public void onStop() {
        super.onStop();
        stopBlinking();
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (playlistExpandable && !Audio588491_PlaylistManager.isLoading(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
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

        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Recognises the ringtone result broadcasts without changing the UI.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Get extra data included in the Intent
            String action = intent.getAction();
            if ("com.mivorio.dev897117.app1027671.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev897117.app1027671.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Mirrors service broadcasts into the player controls; each broadcast is ignored while the
     * service plays another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev897117.app1027671.broadcast.STATE_CHANGED".equals(action)) {
                String audioState = intent.getStringExtra("com.mivorio.dev897117.app1027671.extra.STATE");
                intent.getIntExtra("com.mivorio.dev897117.app1027671.extra.PLAYER_TYPE", 0);

                // valueOf needs the STATE extra to name a PlaybackState constant; a missing or
                // unknown name throws.
                switch (AudioService.PlaybackState.valueOf(audioState)) {
                    // Preparing already shows the pause button and resets the position to 0:00
                    // before audio starts.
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
                    // Stopped resets seek bar and time and blanks the title unless the no_track
                    // text is showing.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing calls updatePlayerUi, which also restarts the progress loop, and
                    // stops blinking; Paused starts blinking.
                    case Playing:
                        updatePlayerUi();

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows redraw after each state change so the playing marker follows the service.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev897117.app1027671.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates need the seek bar; a missing position extra counts as 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev897117.app1027671.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);

                    String time = TimeFormatter.format(position);
                    setCurrentTimeText(time);
                }
            } else if ("com.mivorio.dev897117.app1027671.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text means no track. While the service is stopped and a real title is
                // shown, new text blanks the title instead, keeping the stopped display empty.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev897117.app1027671.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev897117.app1027671.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev897117.app1027671.broadcast.ERROR".equals(action)) {
                // Error messages replace the track title.
                String errorMessage = intent.getStringExtra("com.mivorio.dev897117.app1027671.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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
     * Handles playlist manager results: loaded, not loaded, expanded, saved and error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            String action = intent.getAction();
            // samePlaying is computed before the field is replaced, so it compares against the old
            // playlist; it is also true when the service has no playlist. Stored modes override
            // those in the loaded list, the service's cursor is carried over, the list redraws,
            // and the playlist is saved back.
            if ("com.mivorio.dev897117.app1027671.Audio588491.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The playlist was loaded from disk.
                boolean samePlaying;

                if (audioService != null) {
                    samePlaying = audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist);
                } else {
                    samePlaying = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist restoredPlaylist = Audio588491_PlaylistManager.getCurrentPlaylist();
                if (restoredPlaylist != null) {
                    playlist = restoredPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    restorePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();

                    // Only a service already on this playlist receives the new instance here.
                    if (samePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlayerUi();

                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev897117.app1027671.Audio588491.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Falls back to expanding the playlist from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev897117.app1027671.Audio588491.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Update ui
                boolean samePlaying;

                // Same as the loaded case except nothing is saved here, since the expansion
                // request asked the manager to save; the animation stops whether or not a playlist
                // arrived.
                if (audioService != null) {
                    samePlaying = audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist);
                } else {
                    samePlaying = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist downloadedPlaylist = Audio588491_PlaylistManager.getCurrentPlaylist();
                if (downloadedPlaylist != null) {
                    playlist = downloadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    restorePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (samePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();

            } else if ("com.mivorio.dev897117.app1027671.Audio588491.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev897117.app1027671.Audio588491.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the ERROR_EXPANDING status is acted on, by stopping the refresh animation.
                String statusString = intent.getStringExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }

        /**
         * Carries the service's current track into a newly loaded or expanded playlist and hands
         * that playlist to the service. By the time this runs the field already holds newPlaylist,
         * so the comparison below is true unless the service already has that object. A service
         * playing a different playlist is left alone.
         */
        private void restorePlaylist(Playlist newPlaylist) {

            if (audioService != null && newPlaylist != null) {

                Playlist audioServicePlaylist = audioService.getPlaylist();

                if (audioServicePlaylist != null) {

                    if (audioServicePlaylist != playlist) {

                        // The track list changed; find where the current track ended up.
                        if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
                            return;
                        }

                        // The old list's index is reused when its item there matches the service's
                        // current item; otherwise the current item is searched in the new list,
                        // first as an item, then by url. Example: if index 3 holds the playing
                        // item, the new cursor becomes 3; if it holds another item and the playing
                        // one sits at 5 in the new list, the cursor becomes 5. An invalid index
                        // leaves the cursor as loaded.
                        int podIndex = audioServicePlaylist.getCurrentIndex();
                        if (podIndex == -1 ||
                                !AudioItem.areSame(audioServicePlaylist.getItem(podIndex), audioService.getCurrentItem())) {
                            AudioItem audioItem = audioService.getCurrentItem();
                            if (audioItem != null) {
                                podIndex = newPlaylist.indexOf(audioItem);
                                if (podIndex == -1) {
                                    podIndex = newPlaylist.indexOfUri(audioItem.url);
                                }
                            } else {
                                podIndex = -1;
                            }
                        }
                        if (newPlaylist.isValidIndex(podIndex)) {
                            newPlaylist.setCurrentIndex(podIndex);
                        }
                    }

                    // The new list takes over the service's playback state.
                    newPlaylist.playerState = audioService.getState();
                }

                audioService.setPlaylist(newPlaylist);
                audioService.startPosition = 0;
            }
        }
    }

    /**
     * Background pass that brings cache records in line with the files on disk and with current
     * playback. The activity field must be assigned before execute, since doInBackground reads
     * through it. Cancellation is checked between items, so the cancel in onStop ends the loop
     * early, and onPostExecute redraws the list only when a record changed and the task was not
     * cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio588491 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            String path;
            boolean changed = false;

            // Nothing is done without a playlist and a cache service; the result is then false.
            if (activity.playlist != null && activity.cacheService != null) {

                boolean fileStorageBuilt = CachePrefs.isCacheEnabled();
                boolean autoCache = CachePrefs.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // While another playlist is playing, a placeholder item from AudioItem.empty()
                    // stands in for the current track.
                    AudioItem currentTrack = !isPlaying ? AudioItem.empty() : activity.audioService.getCurrentItem();
                    boolean currentTrackMatchesCurrentPlaylistItem;

                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            path = audioItem.url;

                            currentTrackMatchesCurrentPlaylistItem = audioItem.isSameAs(currentTrack);

                            // For each cached record: a completed record whose file is missing, or
                            // with cache storage disabled, is marked incomplete; an incomplete
                            // DOWNLOADED record becomes complete if its file exists and NONE
                            // otherwise. Example: with CachePrefs.isCacheEnabled false, cacheBuilt
                            // stays false, so each completed record found here is marked
                            // incomplete.
                            if (activity.cacheService.hasItem(path)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(path);
                                if (cacheItem.completed) {
                                    boolean cacheBuilt = fileStorageBuilt;
                                    if (cacheBuilt) {
                                        cacheBuilt = activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0;
                                        if (cacheBuilt) {
                                            File f = new File(activity.cacheService.getFilePath(cacheItem.fileName));
                                            cacheBuilt = f.exists();
                                        }
                                    }
                                    if (!cacheBuilt) {
                                        activity.cacheService.setItemCompleted(path, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cacheBuilt = fileStorageBuilt;
                                        if (cacheBuilt) {
                                            cacheBuilt = activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0;
                                            if (cacheBuilt) {
                                                File f = new File(activity.cacheService.getFilePath(cacheItem.fileName));
                                                cacheBuilt = f.exists();
                                            }
                                        }
                                        if (cacheBuilt) {
                                            activity.cacheService.setItemCompleted(path, true);
                                        } else {
                                            activity.cacheService.setItemState(path, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                // With auto-download on, QUEUED remote non-live items are
                                // downloaded; a record still marked PLAYING or STREAMING that is
                                // not the current track of this playlist becomes STOPPED.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (autoCache && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.download(audioItem.url);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isPlaying || !currentTrackMatchesCurrentPlaylistItem) {
                                        activity.cacheService.setItemState(path, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's record becomes STREAMING, PLAYING or PAUSED from
                            // the service state; a stopped service leaves it unchanged.
                            if (isPlaying && currentTrackMatchesCurrentPlaylistItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemState(path, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemState(path, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemState(path, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }

                        }
                    }
                } else {
                    // Without a bound audio service only the file checks run; playback states are
                    // left as they are.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            path = audioItem.url;
                            if (activity.cacheService.hasItem(path)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(path);
                                if (cacheItem.completed) {
                                    boolean cacheBuilt = fileStorageBuilt;
                                    if (cacheBuilt) {
                                        cacheBuilt = activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0;
                                        if (cacheBuilt) {
                                            File f = new File(activity.cacheService.getFilePath(cacheItem.fileName));
                                            cacheBuilt = f.exists();
                                        }
                                    }
                                    if (!cacheBuilt) {
                                        activity.cacheService.setItemCompleted(path, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cacheBuilt = fileStorageBuilt;
                                        if (cacheBuilt) {
                                            cacheBuilt = activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0;
                                            if (cacheBuilt) {
                                                File f = new File(activity.cacheService.getFilePath(cacheItem.fileName));
                                                cacheBuilt = f.exists();
                                            }
                                        }
                                        if (cacheBuilt) {
                                            activity.cacheService.setItemCompleted(path, true);
                                        } else {
                                            activity.cacheService.setItemState(path, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The result is the Boolean returned by doInBackground.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }
}
