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
 * Implements the click and playlist-adapter listener interfaces so that one activity instance
 * receives clicks on the control bar and on list rows; refreshList passes this instance to the
 * PlaylistAdapter for both listener roles.
 */
public class Audio588526 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.TrackClickListener {
    /**
     * Active cache file for the cache service; on connection the service is switched to this file
     * before the backup file below is merged into it and deleted, so cached entries from the older
     * file end up in the active one.
     */
    private static final String CACHE_FILE_NAME = "audio_cache.dat";
    private static final String BACKUP_CACHE_FILE_NAME = "Audio588526_cache.dat";
    /**
     * Holds the repeat and shuffle modes; these survive across activity instances, unlike the list
     * scroll state, which saveListState writes to getPreferences(0).
     */
    private static final String SHARED_PREFS_NAME = "com.mivorio.dev897117.app1027671.AudioActivity";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * pending ringtone, notification or alarm request.
     */
    private static final int RC_WRITE_SETTINGS = 50;
    /**
     * Keys written by saveListState into the activity's own preferences; restoreListScroll reads
     * back only the list index.
     */
    private static final String SAVED_STATE_LIST_INDEX = "listIndex";
    private static final String SAVED_STATE_PLAYER_STATE = "playerState";
    private static final String SAVED_STATE_CURRENT_TRACK = "currentTrack";
    /**
     * Appended to the expander path, giving "Audio588526/playlist_111" in both startPlaylistExpand
     * and the resource-built playlist in onCreate.
     */
    private static final String LAYOUT_PLAYLIST_ID = "111";
    /**
     * Action strings sent to Audio588526_PlaylistManager; its answers come back as
     * PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED or ERROR broadcasts handled by
     * PlaylistManagerReceiver.
     */
    private static final String PLAYLIST_ACTION_EXPAND = "com.mivorio.dev897117.app1027671.Audio588526.PlaylistManager.action.EXPAND";
    private static final String PLAYLIST_ACTION_LOAD = "com.mivorio.dev897117.app1027671.Audio588526.PlaylistManager.action.LOAD";
    private static final String PLAYLIST_ACTION_SAVE = "com.mivorio.dev897117.app1027671.Audio588526.PlaylistManager.action.SAVE";
    /**
     * Playlist file name extra; every load, save and expand request in this class passes
     * "Audio588526_playlist.json" under it.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME";

    /**
     * Ids for the managed-dialog API: showDialog with these ids reaches onCreateDialog once and
     * onPrepareDialog on each show.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean isFirstLaunch = true;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * serviceBound is set only by onServiceConnected and cleared in onStop; serviceBinding marks a
     * bindService call still waiting for its connection, so onStart does not bind twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Set from the result of bindService in onStart, so a bind that fails leaves it false and the
     * next onStart tries again.
     */
    private boolean cacheBound;
    private int primaryColor;
    /**
     * Last text given to setTrackTitle; several checks compare it with the no_track string to
     * decide whether the title may be replaced, and it is saved under "StatusText" across
     * recreation.
     */
    private String statusText;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * refreshMenuItem exists only after onCreateOptionsMenu; refreshAnimating records that the
     * spinner should run even if the item was not there yet; needRefreshAction decides whether the
     * menu keeps the refresh item at all.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshAnimating;
    private boolean needRefreshAction;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    private AdHelper shareTask;
    private Playlist playlist;
    /**
     * Passed to TrackLabels.getLabel to build the fallback share text when no other text is
     * available.
     */
    int currentTrackIndex = -1;
    /**
     * A pending request for a system sound: the code is 1 (ringtone), 2 (notification) or 3
     * (alarm) and the track is a playlist row; -1 in either field means nothing is pending.
     */
    private int pendingPermissionRequestCode = -1;
    private int pendingPermissionRequestTrack = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tints for the controls: active for buttons, times, title and indicators in their on state,
     * inactive for indicators in their off state; applyThemeColors overwrites both defaults.
     */
    private int shuffleActiveColor = 0xDFFFFFFF;
    private int shuffleInactiveColor = 0xDFFFFFFF;

    /**
     * Static, so one gate is shared by every instance of this activity; shouldShowAds asks it with
     * "none".
     */
    private static MivorioActivity.AdGate adGate = new MivorioActivity.AdGate();
    private View trackInfoView;
    /**
     * Content of the track-info dialog, filled by fillTrackInfo or the metadata callback in
     * onPrepareDialog, saved in onSaveInstanceState and restored in onCreate so the dialog can be
     * rebuilt after recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * pendingItem is the track whose info is being fetched and pendingTask the running fetch; both
     * are cleared when info arrives, when the progress dialog is cancelled or in onDestroy, and
     * pendingItem is saved so a recreated activity knows a fetch was in progress.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * Compared with a live stream's url by isNewHtml to decide whether to fetch stream info again;
     * saved and restored under "LastBad7Html".
     */
    volatile String lastHtml;
    /**
     * playlistExpandable is true when the track resources need the playlist manager, which turns
     * on loading, saving on stop and reloading on restart; refreshPending asks for track 0 to be
     * played once the list and service are ready.
     */
    private boolean playlistExpandable;
    private boolean refreshPending;
    /**
     * Set when the framework asks for a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;

    // Starts the progress indicator now, or remembers to start it once the menu item exists.
    private void startRefreshAnimation() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        // A true value makes onCreateOptionsMenu start the spinner once refreshMenuItem exists;
        // the flag is saved as "StartProgressWhenActionReady" so the spinner also survives
        // recreation.
        refreshAnimating = pending;
    }

    /**
     * Collapses the spinner if the menu item exists and always clears the pending flag, so a later
     * onCreateOptionsMenu will not restart it.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Brings the whole player area into line with the service and takes one of three paths: the
     * service is on this playlist and prepared, so bar maximum, position, times and title are
     * copied and one-second polling starts; the service is on this playlist but not prepared, so
     * the bar is enabled at 0; otherwise everything is reset to the no-track state. The seek bar
     * is looked up again on every call because onStop clears the cached reference.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no title view is cached yet, nothing has
                    // been shown, or it still shows no_track, so an error message or a restored
                    // status text is not overwritten here.
                    if ( trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)) ) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getCurrentPosition();
                    // The service reports -1 for an unknown position; that case shows 0:00 with
                    // the bar at 0 instead of formatting -1.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTime(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Starts the polling loop: progressUpdater reposts itself every 1000 ms
                        // for as long as the service reports playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Seeks the service when the user drags the seek bar.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar csb, int progress, boolean fromUser) {
                        // Only user drags pass this check: setProgress calls made by this class
                        // arrive with fromUser false and so never seek the service back. The time
                        // label follows the drag even when the service is on another playlist, but
                        // the service is only sought when it plays this one.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar sb) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar sb) {
                    }
                });

                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
            } else {
                // Not playing this playlist: the bar is disabled and the controls show a stopped,
                // empty player.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                showControls();

                // Redraws every row so the list matches the stopped state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives the AudioService from the binder's serviceRef, refreshes the UI, restarts the blink
     * when paused, then reconciles playlists and runs any requested autoplay. The reconciliation
     * keeps the service on its current playlist unless that is empty or holds the same tracks as
     * this activity's playlist.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder b = (ServiceBinder) binder;
            audioService = (AudioService) b.serviceRef.get();
            serviceBound = true;

            updatePlayerUi();

            if (audioService != null && isPlayingThisPlaylist()) {
                // A paused player makes the current-time label blink through blinkTimer.
                if (AudioService.PlaybackState.Paused == audioService.getState()) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // An empty service playlist receives ours; a service playlist with the same tracks
                // is adopted as our own object, so the activity, the adapter and the service share
                // one index and one state from here on.
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    // No playlist assigned to service yet. Assign it now.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(audioPlaylist)) {
                    // Same tracks: take over the service's playlist object.
                    playlist = audioPlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioPlaylist);
                    }
                }

                // autoPlayTrack comes from the "AutoPlayTrack" intent extra and is consumed once:
                // for example, 2 plays row 2 and resets it to -1; with no autoplay, a pending
                // refresh plays row 0.
                int trackIndex = autoPlayTrack;

                if (trackIndex >= 0) {
                    playTrack(trackIndex);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy
            // nulls it.
            serviceBound = false;
        }
    };

    /**
     * Connects to the cache service and points it at the active cache file before merging the
     * backup file into it; the merge depends on that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder b = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) b.serviceRef.get();
            cacheBound = true;

            audioCacheService.switchFile(CACHE_FILE_NAME);
            audioCacheService.mergeAndDelete(BACKUP_CACHE_FILE_NAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The share helper is dropped together with the cache connection.
            shareTask = null;
        }
    };

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays: an empty
     * expander-built playlist carrying the current shuffle and repeat modes goes into the
     * manager's static slot, the four array ids travel as extras, and the result is saved after
     * expanding. The spinner started here is stopped by the PLAYLIST_EXPANDED or ERROR_EXPANDING
     * broadcast, or by onStop.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent(PLAYLIST_ACTION_EXPAND, null, getApplicationContext(), Audio588526_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio588526/playlist_" + LAYOUT_PLAYLIST_ID;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        // The playlist must be in the manager's slot before startService so that the manager finds
        // it when the intent arrives.
        Audio588526_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILES_RES_ID", R.array.Audio588526_track_files);
        intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio588526_track_titles);
        intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio588526_track_descriptions);
        intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio588526_track_types);
        intent.putExtra(EXTRA_FILENAME, "Audio588526_playlist.json");
        intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Asks the manager for the stored playlist file; maxAge is in milliseconds (onCreate and
     * onRestart pass 86400000, that is 24 hours, or 0). The answer arrives as PLAYLIST_LOADED, or
     * as PLAYLIST_NOT_LOADED, which triggers an expand.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(PLAYLIST_ACTION_LOAD, null, this, Audio588526_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, "Audio588526_playlist.json");
        intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    // Hands a freshly loaded playlist to the audio service, keeping the index on the track it is playing.
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                // The same object needs no index fix; only the playback state is copied below.
                if (audioPlaylist != loadedPlaylist) {
                    // Different tracks mean the service is on another playlist, so it is left
                    // untouched.
                    if (!audioPlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }

                    int currentTrackIndex = audioPlaylist.getCurrentIndex();
                    // The service playlist's index is trusted only if it points at the item the
                    // service is actually playing; otherwise the item is looked up in the loaded
                    // list by identity and then by url. Example: the service plays the track at
                    // old index 3, which the loaded list holds at index 5, so the loaded
                    // playlist's index becomes 5.
                    if (currentTrackIndex == -1
                            || !AudioItem.areSame(audioPlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            currentTrackIndex = loadedPlaylist.indexOf(currentTrack);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = loadedPlaylist.indexOfUri(currentTrack.url);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }

                    // A lookup that found nothing (-1) leaves the loaded playlist's own index as
                    // it is.
                    if (loadedPlaylist.isValidIndex(currentTrackIndex)) {
                        loadedPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // Carries the service's playback state over to the new playlist object; with no
                // service playlist the loaded one is handed over as it is.
                loadedPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Handles the playlist manager's broadcasts: loaded or expanded playlists replace this
     * activity's playlist, a missing file starts an expand, and an expand error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev897117.app1027671.Audio588526.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it reflects whether the service had
                // no playlist or was on the old one; the service is only pointed at the new list
                // further down in those cases.
                boolean playingThisPlaylist = (audioService != null && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The playlist itself does not travel in the intent; it is read from the manager's
                // static slot.
                Playlist loadedPlaylist = Audio588526_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The stored modes win over whatever the loaded file carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist, with the stored modes applied, is written back through
                    // the manager.
                    savePlaylist();

                    // Sets the playlist again even if syncServicePlaylist returned early, so a
                    // service that had no playlist or had the old one follows the new list.
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlayerUi();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (AudioService.PlaybackState.Paused == audioService.getState()) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev897117.app1027671.Audio588526.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist; expand it from the track resources.
                startPlaylistExpand();
            } else if ("com.mivorio.dev897117.app1027671.Audio588526.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the loaded case, without saving (the expand request already asked
                // the manager to save) and without the player refresh.
                boolean playingThisPlaylist = (audioService != null && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio588526_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Stops the spinner even if the slot held no playlist.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev897117.app1027671.Audio588526.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatus = intent.getStringExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    // The status extra must be a PlaylistStatus name, since valueOf throws on any
                    // other string; only ERROR_EXPANDING has an effect here.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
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
     * Second step of setting a system sound: records the request, then asks for storage permission
     * (with a rationale dialog when Android advises one) or, if it is already granted, sets the
     * sound at once. soundType 1, 2 or 3 doubles as the permission request code, which
     * onRequestPermissionsResult maps back in the same way.
     */
    private void requestStoragePermission(int soundType, int i) {
        this.pendingPermissionRequestCode = soundType;
        this.pendingPermissionRequestTrack = i;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Uses the recorded code, equal to soundType set at the top,
                                    // so the answer reaches the matching case in
                                    // onRequestPermissionsResult.
                                    ActivityCompat.requestPermissions(Audio588526.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionRequestCode = -1;
                                    pendingPermissionRequestTrack = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionRequestCode = -1;
                            pendingPermissionRequestTrack = -1;
                        }
                    });
            } else {
                // Answer arrives in onRequestPermissionsResult with requestCode equal to
                // soundType.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            }
        } else {
            // Code 3 maps to system sound type 4; 1 and 2 pass through. The pending fields are
            // cleared afterwards because the request is finished.
            switch (soundType) {
                case 1:
                    setSystemSound(i, 1);
                    break;
                case 2:
                    setSystemSound(i, 2);
                    break;
                case 3:
                    setSystemSound(i, 4);
                    break;
                default:
                    break;
            }
            pendingPermissionRequestCode = -1;
            pendingPermissionRequestTrack = -1;
        }
    }

    /**
     * First step when the app may not change system settings: records the request and, once
     * confirmed, opens the system write-settings screen for this package. Its result returns to
     * onActivityResult under RC_WRITE_SETTINGS, which continues with requestStoragePermission when
     * access was granted; cancelling or declining clears the pending request.
     */
    private void requestWriteSettings(final int soundType, int i) {
        this.pendingPermissionRequestCode = soundType;
        this.pendingPermissionRequestTrack = i;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev897117.app1027671"));
                                Audio588526.this.startActivityForResult(intent, RC_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequestCode = -1;
                                pendingPermissionRequestTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequestCode = -1;
                        pendingPermissionRequestTrack = -1;
                    }
                });
    }


    /**
     * Looks the view up lazily and keeps it; a layout without the view simply skips the text.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    @Override
    protected final void applyColors(int primaryColor, int accentColor) {
        if (primaryColor != -1) {
            this.primaryColor = primaryColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.primaryColor);
            }
        }

        applyThemeColors(accentColor);
    }

    /**
     * Picks the active color from the accent color, or from the toolbar theme's foreground when
     * accent is -1, derives the inactive color from the theme's secondary color, then tints every
     * control. Example: accent -1 and no toolbar_theme attribute leave both colors at their
     * 0xDFFFFFFF defaults. The shuffle and repeat indicators get the inactive tint here;
     * updateShuffleIndicator and updateRepeatIndicator later re-tint them for their mode.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor != -1) {
            shuffleActiveColor = accentColor;
        } else {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                accentColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, theme));
                shuffleActiveColor = accentColor;
            }
        }
        // Starts equal to the active color, so without a toolbar theme the on and off indicator
        // states look the same.
        shuffleInactiveColor = shuffleActiveColor;

        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            shuffleInactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), shuffleActiveColor);
        }

        ImageView playButtonView = (ImageView) findViewById(R.id.play);
        if (playButtonView != null) {
            playButtonView.setColorFilter(shuffleActiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButtonView = (ImageView) findViewById(R.id.pause);
        if (pauseButtonView != null) {
            pauseButtonView.setColorFilter(shuffleActiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(shuffleActiveColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(shuffleActiveColor);
        }

        ImageView trackPrevView = (ImageView) findViewById(R.id.prev);
        if (trackPrevView != null) {
            trackPrevView.setColorFilter(shuffleActiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView trackNextView = (ImageView) findViewById(R.id.next);
        if (trackNextView != null) {
            trackNextView.setColorFilter(shuffleActiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicatorView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorView != null) {
            shuffleIndicatorView.setColorFilter(shuffleInactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicatorView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicatorView != null) {
            repeatIndicatorView.setColorFilter(shuffleInactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(shuffleActiveColor);
        }
    }

    /**
     * Maps system sound type 1, 2 or 4 to its display name for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String soundTypeName(int type) {
        int name;
        switch (type) {
            case 1:
                name = R.string.ringtone;
                break;
            case 2:
                name = R.string.notification_sound;
                break;
            case 4:
                name = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(name);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Both results are accepted without further action.
            if ("com.mivorio.dev897117.app1027671.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev897117.app1027671.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies AudioService broadcasts to the player area, but only while the service plays this
     * activity's playlist; any other broadcast is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                // Broadcast concerns another playlist.
                return;
            }

            if ("com.mivorio.dev897117.app1027671.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev897117.app1027671.extra.STATE");
                intent.getIntExtra("com.mivorio.dev897117.app1027671.extra.PLAYER_TYPE", 0);

                // The STATE extra must be a PlaybackState name, since valueOf throws for a missing
                // or unknown one.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Preparing already shows the pause button and resets the position, before
                        // playback actually starts.
                        updatePlayPauseButtons(true);
                        showControls();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        // Reset current time
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // The seek bar is looked up here because onStop clears the cached one and
                        // this branch may run before updatePlayerUi has fetched it again.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        // Reset current time
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        showControls();
                        // Blanks the title unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // A full resync, which also starts the one-second progress polling.
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        showControls();
                        break;
                    case Paused:
                        // Paused shows the play button and starts the blinking current-time label;
                        // showControls stops the blink again on the next Preparing, Stopped or
                        // Playing.
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws the list rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev897117.app1027671.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while the seek bar is not looked up; a missing
                // extra counts as 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev897117.app1027671.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev897117.app1027671.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev897117.app1027671.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track; with the service stopped and a real title still
                // shown, the title is blanked instead. Example: stopped service, title "Song A"
                // shown, new text "Song B" arrives, so the title becomes "".
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev897117.app1027671.broadcast.ERROR".equals(action)) {
                // Errors replace the title only when a message is present.
                String errorMessage = intent.getStringExtra("com.mivorio.dev897117.app1027671.extra.ERROR_MESSAGE");
                if ( errorMessage != null ) {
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
     * Compares track contents through isSamePlaylist, not object identity; false whenever the
     * service or the playlist is missing.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Needs a bound cache service and a non-empty file name; the path is resolved by the service
     * and then checked on disk.
     */
    private boolean isCachedFileExists(String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0 &&
                new File(audioCacheService.getFilePath(filename)).exists();
    }

    /**
     * Before Android 6.0 (API 23) there is no runtime write-settings grant, so access counts as
     * given.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = true;
        }

        return canWriteSettings;
    }

    /**
     * A device whose TelephonyManager is unavailable is treated as having telephony; only
     * PHONE_TYPE_NONE returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Final step of setting a system sound, with systemSound 1, 2 or 4. Checks run in order:
     * external storage mounted, playlist present, valid row, not a live stream, and, for a
     * ringtone, a device with telephony; each failure shows a toast. On success SetRingtoneService
     * receives the item, the playlist folder and the type, and reports back through
     * SetRingtoneReceiver.
     */
    private void setSystemSound(int currentTrackRow, int systemSound) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(currentTrackRow)) {
                    item = playlist.getItem(currentTrackRow);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Does not support live streams
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, soundTypeName(systemSound)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && systemSound == 1) {
                        // No ringtone on devices without telephony.
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev897117.app1027671.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev897117.app1027671.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev897117.app1027671.SetRingtoneService.RINGTONE_TYPE", systemSound);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, soundTypeName(systemSound)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Plays a row: moves the playlist index, takes the item from the adapter, hands the playlist
     * to the service and starts it with the play action and the row index. The playlist index is
     * moved even when no item or service is available.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev897117.app1027671.extra.TRACK_INDEX", position);
            startService(intent);

            // Drops the cached title view so the next title update looks it up again.
            trackTitleView = null;
            // When the service is not bound yet the play intent is also bound, and
            // onServiceConnected refreshes the player; otherwise the refresh happens at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    @Override
    protected final boolean shouldShowAds() {
        return adGate.isAllowed(this, "none");
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio588526_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final String[] getActivityClasses() {
        // Reads the class list from the activity_000_classes array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        // Reloads the banner in contentAdLayout after the base refresh.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private static String getEventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Dispatches the control-bar buttons. Play always hands this playlist to the service first;
     * previous and next go through the service only while it plays this playlist, and otherwise
     * just move the local index and redraw the list without playing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;

                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // Example: with the playlist at index 4 the service gets TRACK_INDEX 4;
                        // with no playlist it gets 0.
                        int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.mivorio.dev897117.app1027671.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getEventName();
                        getString(R.string.Audio588526_activity_title);
                        Analytics.logEvent("Audio", "Play", "Audio588526");
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            // Local-only move; nothing starts playing until the user presses play
                            // or a row.
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Toggles between SEQUENTIAL and SHUFFLE, persisting the choice and showing a
                    // toast.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();

                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step persisted
                    // with a toast.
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
                        default:
                            break;
                    }
                    break;
            }

        }

    }

    /**
     * Stops the blink and makes the current time visible; it does nothing until currentTimeView
     * has been looked up by setCurrentTime.
     */
    private void showControls() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True for a non-null string that differs from lastHtml; it only compares and does not store
     * the new value.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastHtml);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; the cancel
     * listener covers dismissal by back or by a touch outside.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok,  listener )
            .setNegativeButton(android.R.string.cancel,  listener )
            .setOnCancelListener( onCancelListener )
            .create();
        dialog.show();
    }

    /**
     * Fills the dialog fields for a stream or a track without tag data. With real stream info, the
     * title gets the song title after a blank line and the stream block lists status, listeners,
     * peak, maximum and bitrate one per line. Example: item "Radio" with song "Tune" gives
     * "Radio", an empty line, then "Tune". Artist, album and year are always blanked.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        String trackInfo;
        // ShoutcastInfo.empty() is compared by reference, so only that instance counts as no info.
        if (info != null && info != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;

            trackInfo = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                    lineSeparator +
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                    lineSeparator +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) +
                    lineSeparator +
                    getString(R.string.metadata_max_listeners, info.maxListeners) +
                    lineSeparator +
                    getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfo = "";
        }

        trackInfoShoutcast = trackInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the pending fetch, then posts the dialog work through handler so it runs on the
     * thread that created the activity, whichever thread the fetch callback arrives on. The
     * progress dialog is removed before the info dialog is shown, at scroll position 0.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.url);
                }
            });
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Stores statusText before touching the view, so the text is saved across recreation even
     * while no title view exists.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Exactly one of play and pause is visible; the playing flag is forced to false while the
     * service plays another playlist, so this screen then offers play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Applies a repeat mode to the service and to this playlist, re-tints the indicator and
     * persists the mode with a synchronous commit; the toast appears only for a non-empty text, so
     * menu selections pass null and stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String onStatusText) {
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
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (onStatusText != null && onStatusText.length() > 0) {
            showToast(onStatusText);
        }
    }

    /**
     * OFF shows the repeat icon in the inactive tint, ONE_TRACK the repeat-one icon in the active
     * tint, ALL_TRACKS the repeat icon in the active tint; the setColorFilter at the end sets the
     * tint that applies in every case.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicatorView;

        repeatIndicatorView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicatorView != null) {
            int newColor = shuffleInactiveColor;
            switch (repeatMode) {
                case OFF:
                    repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                case ONE_TRACK:
                    repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    newColor = shuffleActiveColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    newColor = shuffleActiveColor;
                    break;
                default:
                    repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    newColor = shuffleInactiveColor;
            }
            repeatIndicatorView.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Stores the mode on this playlist and reshuffles it when turning shuffle on, then updates the
     * service's playlist. The service list is shuffled separately only when its order differs from
     * ours; when the service holds the same object it was already shuffled by the first step and
     * is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String onStatusText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !audioPlaylist.hasSameOrder(playlist))) {
                audioPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (onStatusText != null && onStatusText.length() > 0) {
            showToast(onStatusText);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only switches to the active tint; the other modes set
     * the shuffle icon with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicatorView;

        shuffleIndicatorView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorView != null) {
            int newColor = shuffleInactiveColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                case SHUFFLE:
                    newColor = shuffleActiveColor;
                    break;
                default:
                    shuffleIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    newColor = shuffleInactiveColor;
            }
            shuffleIndicatorView.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * One tick of position polling, run through seekBar.postDelayed: copies the service position
     * to the bar and the label (0:00 when it is -1) and reposts itself after 1000 ms only while
     * the service reports playing, so the loop ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible; titleBlinkVisible
     * holds the state for the next tick.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    private boolean titleBlinkVisible = false;

    /**
     * Binds the cache service and the playback service, reads the player type, registers the
     * service, ringtone and playlist receivers, then refreshes the player. Each receiver is
     * created only while its field is null, and onStop nulls the fields, so every start registers
     * exactly one of each.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        playerType = PodcastPreferences.getPlayerType(this);

        // Skipped while a bind is still waiting, which avoids a second bindService call for the
        // same connection.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev897117.app1027671.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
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
                // Registered with LocalBroadcastManager, so only broadcasts sent inside this
                // process reach them.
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev897117.app1027671.Audio588526.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev897117.app1027671.Audio588526.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev897117.app1027671.Audio588526.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev897117.app1027671.Audio588526.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev897117.app1027671.Audio588526.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlayerUi();
    }

    /**
     * Unbinds both services, cancels the cache refresh task, unregisters the receivers and stops
     * the spinner. The playlist is saved first when it is expandable and the manager is not
     * already saving or expanding. The cached title view and seek bar are dropped so the next
     * start looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        showControls();
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (playlistExpandable && !Audio588526_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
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

        stopRefreshAnimation();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Cancels a running track-info fetch so its callback does not reach this finished activity,
     * and drops the service reference.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The manager reads the playlist from its static slot, so the slot is filled before the SAVE
     * request starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent(PLAYLIST_ACTION_SAVE, null, this, Audio588526_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, "Audio588526_playlist.json");
        Audio588526_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on first use or gives it the new playlist, restores the saved scroll
     * position, then runs any autoplay. A requested row (or row 0 for a pending refresh) plays
     * only if the service is stopped, or paused on another playlist. Example: autoPlayTrack 3 with
     * the service playing another list leaves playback alone but still consumes the request.
     * Nothing is cleared while the playlist or service is missing, so the request waits for
     * onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio588526));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (refreshPending) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }

            refreshPending = false;
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The stored mode comes first; because reading it substitutes OFF when nothing is stored, the
     * playlist and service fallbacks are reached only when getPrefs returns null.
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

    /**
     * Throws IllegalArgumentException if the stored string is not a RepeatMode name.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }

        return repeatMode;
    }

    /**
     * Same as readSavedRepeatMode, with SEQUENTIAL as the substitute when nothing is stored.
     */
    private Playlist.ShuffleMode readSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return shuffleMode;
    }

    /**
     * Row to play once the list and service are ready; -1 means none.
     */
    private int autoPlayTrack = -1;

    /**
     * Scrolls to the row stored by saveListState in the activity's own preferences, or to row 0 if
     * none is stored.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = this.getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt(SAVED_STATE_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row (0 when none is) and, if a playlist exists, its player
     * state and current index.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences prefs = this.getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(SAVED_STATE_LIST_INDEX, position);

                    if (playlist != null) {
                        editor.putString(SAVED_STATE_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(SAVED_STATE_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private int lastRotation = -1;
    /**
     * Created during activity construction, so posted work runs on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Sets up the broadcast manager, the inflated control bar, button listeners and the list,
     * restores the saved track-info and status fields, reads the autoplay row, and then gets a
     * playlist. When the manager is idle, an expandable playlist is loaded through it and any
     * other one is built directly from the resource arrays; when the manager is busy only the
     * flags are set, and the spinner starts if it is expanding. Theme colors are applied last,
     * after the control bar exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio588526_activity_title);

        // Inflates the music_controls layout into the stub; an inflated id of -1 (View.NO_ID)
        // leaves the inflated root with its own id.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null ) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton trackPrevView = (ImageButton) findViewById(R.id.prev);
        if (trackPrevView != null) {
            trackPrevView.setOnClickListener(this);
        }

        ImageButton trackNextView = (ImageButton) findViewById(R.id.next);
        if (trackNextView != null) {
            trackNextView.setOnClickListener(this);
        }

        ImageButton shuffleIndicatorView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorView != null) {
            shuffleIndicatorView.setOnClickListener(this);
        }

        ImageButton repeatIndicatorView = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicatorView != null) {
            repeatIndicatorView.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean startWithProgressCursor = false;
        // A saved pendingItem means an info fetch was running when the activity was destroyed,
        // which also forces a fresh playlist load below.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            startWithProgressCursor = pendingItem != null;

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            if ( statusText != null ) {
                setTrackTitle(statusText);
            }

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A caller can ask for a row to start playing as soon as the list and service are
            // ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;
        if (!Audio588526_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio588526_track_types, R.array.Audio588526_track_files);
            // Expandable playlists are loaded through the manager and the refresh action is shown;
            // other playlists are built here from the four resource arrays with the current modes.
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours; a restored info fetch or open info dialog passes 0
                // instead.
                long maxAge = !startWithProgressCursor && !showingTrackInfo ?
                        86400000L : 0L;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio588526/playlist_" + LAYOUT_PLAYLIST_ID;
                expander = expander.fromResources(this, R.array.Audio588526_track_files, R.array.Audio588526_track_titles,
                        R.array.Audio588526_track_descriptions,
                        R.array.Audio588526_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // During recreation these flags already came from the saved state, so they are only
            // computed on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio588526_track_types, R.array.Audio588526_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio588526_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the active color from the toolbar theme.
        applyThemeColors(-1);

    }

    /**
     * Reuses one Toast, so rapid shuffle or repeat toggles replace the shown text instead of
     * queueing toasts.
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
     * Back from the write-settings screen: with access now granted and a request pending, the
     * chain continues with the storage permission; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RC_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequestCode != -1 && pendingPermissionRequestTrack != -1) {
                    requestStoragePermission(pendingPermissionRequestCode, pendingPermissionRequestTrack);
                }
            } else {
                pendingPermissionRequestCode = -1;
                pendingPermissionRequestTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1, 2 and 3 come from requestStoragePermission and map to system sound types 1,
     * 2 and 4 when the first result is granted; other codes go to the base class. The pending
     * request is cleared after every answer, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingPermissionRequestTrack, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingPermissionRequestTrack, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingPermissionRequestTrack, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequestCode = -1;
        pendingPermissionRequestTrack = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();

        saveListState();

        retainingInstance = false;
    }

    /**
     * For expandable playlists, reloads according to the manager's stored status: EXPANDED starts
     * a new expand, SAVED loads the file with a 24-hour maximum age, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio588526_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * The dialog is created once per id and then reused by the framework; the info dialog's view
     * is kept in trackInfoView so onPrepareDialog can fill it. Closing it by OK or by cancel
     * clears showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch, so no info dialog
                // follows.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * For the info dialog, each of artist, album, year, stream info and description shows its
     * heading, line and text only when the text is non-empty, and the description restores the
     * saved scroll position. For the progress dialog, starts the fetch that fits the pending item:
     * stream info for a live stream whose url differs from lastHtml, tag data from the asset file
     * for an asset, or remote metadata otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty title falls back to the track_has_no_title string.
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
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the dialog has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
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
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A new url starts an HtmlFetchTask; a url equal to lastHtml skips the fetch
                    // and shows the dialog with empty stream info.
                    if (isNewHtml(item.url)) {
                        pendingItem = item;
                        HtmlFetchTask.LoadCallback shoutcastCallback = new HtmlFetchTask.LoadCallback() {
                            @Override
                            public void onLoaded(ShoutcastInfo info) {
                                showTrackInfo(item, info);
                            }
                        };
                        HtmlFetchTask task = new HtmlFetchTask(shoutcastCallback);
                        pendingTask = task;
                        task.execute(new String[]{item.url});
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }

                pendingItem = item;
                // Shared callback for the asset and remote fetches; the title falls back to the
                // playlist item's title when the tags have none, and missing info leaves the tag
                // fields blank.
                TrackInfoListener metadataCallback = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        pendingTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : item.title;
                        trackInfoArtist = info != null ? info.artist : "";
                        trackInfoAlbum = info != null ? info.album : "";
                        trackInfoYear = info != null ? info.year : "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(metadataCallback);
                    pendingTask = task;
                    try {
                        String url = item.url;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "audio" with url "a.mp3" opens "audio/a.mp3"; a null or
                        // empty folder opens "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    fillTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }
                MetadataFetchTask task = new MetadataFetchTask(metadataCallback);
                pendingTask = task;
                task.execute(new String[]{item.url});
                return;
            }
            // Without a pending item there is nothing to fetch, so the progress dialog is removed.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Pins the share item to the action bar or removes it, and keeps the refresh item only when
     * needRefreshAction is set; a spinner requested before the menu existed is started here once
     * refreshMenuItem is found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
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
            refreshMenuItem = menu.findItem(R.id.refresh);
            if ( refreshAnimating ) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean result = super.createOptionsMenu(inflater, menu);
        return result;
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            final SubMenu submenu = shuffleMenuItem.getSubMenu();
            if (submenu != null) {
                MenuItem selected = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (selected != null) {
                    selected.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            final SubMenu submenu = repeatMenuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int index = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        index = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        index = R.id.repeat_mode_single;
                        break;
                    case OFF:
                        index = R.id.repeat_mode_off;
                        break;
                }
                MenuItem selected = submenu.findItem(index);
                if (selected != null) {
                    selected.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Builds the row menu with the group id as the action and the item id as the row position,
     * which onContextItemSelected reads back. Ringtone also needs telephony, and track info is
     * offered only when the row holds an item.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem selectedItem = playlist.getItem(position);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(M_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(M_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(M_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(M_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(M_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Context-menu group ids; onContextItemSelected dispatches on these.
     */
    private static final int M_TRACK_INFO = 6;

    private static final int M_RINGTONE = 1;
    private static final int M_NOTIFICATION = 2;
    private static final int M_ALARM = 3;
    private static final int M_SHARE = 4;

    private static final int M_DOWNLOAD_AND_PLAY = 11;
    private static final int M_DOWNLOAD = 12;
    private static final int M_CANCEL_DOWNLOAD = 13;
    private static final int M_PLAY_TRACK = 14;
    private static final int M_PLAY_NEXT_TRACK = 15;
    private static final int M_PAUSE_TRACK = 16;
    private static final int M_STOP_TRACK = 17;
    private static final int M_RESTART_TRACK = 18;
    private static final int M_DELETE_DOWNLOAD = 19;

    /**
     * The item id carries the row position (-1 goes to the base class) and the group id picks the
     * action. Sound actions start the permission chain with codes 1, 2 or 3; download, cancel and
     * delete go straight to the bound cache service or, for download and delete when it is not
     * bound, through a started-service intent; pause and stop act only on the row that is current
     * in the playlist the service is playing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();
        switch (group) {
            case M_TRACK_INFO:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        pendingItem = track;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case M_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        // With write-settings access already available the chain skips straight to
                        // the storage permission step.
                        requestStoragePermission(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                }
                break;
            case M_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                }
                break;
            case M_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                }
                break;
            case M_SHARE:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            String nowPlayingText = getNowPlayingText(selectedItem);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, TrackLabels.getLabel(this, currentTrackIndex));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Builds a PendingIntent that plays the row through AudioService, carrying the
            // playlist id, the manager's action prefix, the title and a nested PendingIntent that
            // reloads the playlist file, and hands it to the cache service as the autoplay intent
            // for the download. Each PendingIntent gets its own request code from
            // RequestCodes.next().
            case M_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        int downloadRequestCode = RequestCodes.next();

                        Playlist loadedPlaylist = playlist;
                        String title = track.title;
                        Intent downloadItemIntent = new Intent("com.mivorio.dev897117.app1027671.audio.action.PLAY", null, this, AudioService.class);
                        downloadItemIntent.putExtra("com.mivorio.dev897117.app1027671.extra.TRACK_INDEX", position);
                        downloadItemIntent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYER_TYPE", 0);
                        if (loadedPlaylist != null) {
                            downloadItemIntent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYLIST_ID", loadedPlaylist.id);
                        }
                        downloadItemIntent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYLIST_MANAGER_PREFIX", Audio588526_PlaylistManager.getActionPrefix());
                        if ( title != null && !title.isEmpty() ) {
                            downloadItemIntent.putExtra("com.mivorio.dev897117.app1027671.extra.TITLE", title);
                        }
                        Intent loadPlaylistIntent = Audio588526_PlaylistManager.createLoadIntent(this, "Audio588526_playlist.json");
                        downloadItemIntent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        RequestCodes.next(),
                                        loadPlaylistIntent,
                                        0));
                        PendingIntent downloadItemPendingIntent = PendingIntent.getService(this, downloadRequestCode, downloadItemIntent, 0);

                        if (downloadItemPendingIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // goes out as a DOWNLOAD intent with AUTOPLAY true.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(track.url, false, true, downloadItemPendingIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev897117.app1027671.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev897117.app1027671.extra.FROM_URI", track.url);
                                intent.putExtra("com.mivorio.dev897117.app1027671.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev897117.app1027671.extra.AUTOPLAY_INTENT", downloadItemPendingIntent);
                                startService(intent);
                            }

                            getEventName();
                            getString(R.string.Audio588526_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio588526");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case M_DOWNLOAD:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev897117.app1027671.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev897117.app1027671.extra.FROM_URI", track.url);
                            intent.putExtra("com.mivorio.dev897117.app1027671.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.download(track.url);
                        }
                    }
                }
                break;
            case M_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.url);
                    }
                }
                break;
            case M_PLAY_TRACK:
            case M_PLAY_NEXT_TRACK:
                playTrack(position);
                getEventName();
                getString(R.string.Audio588526_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio588526");
                break;
            case M_PAUSE_TRACK:
                if (audioService != null && playlist != null) {
                    boolean playingThisAudio = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (playingThisAudio) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case M_STOP_TRACK:
                if (audioService != null && playlist != null) {
                    boolean playingThisAudio = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (playingThisAudio) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case M_RESTART_TRACK:
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    // Resets the row's stored progress to 0 in the cache service, and also seeks
                    // to 0 when the row is the one being played; the list is redrawn only if
                    // something changed.
                    boolean playingThisAudio = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (playingThisAudio) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        updated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        updated = true;
                    }

                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case M_DELETE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev897117.app1027671.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev897117.app1027671.extra.FROM_URI", track.url);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCachedFile(track.url);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }


    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);

    }

    /**
     * Marks that the framework is keeping a non-configuration instance; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back; the info dialog's scroll offset is taken from the
     * live view only while the dialog is shown, otherwise the last stored value is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastHtml);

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

        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Menu choices; the shuffle entries leave handled false, so the base class also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveListState();
                startPlaylistExpand();

                getEventName();
                getString(R.string.Audio588526_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio588526");
                handled = true;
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
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // Prefers the service's now-playing text, plus the url for a remote item; without a
            // prepared service it uses the playlist's current item, and with neither it falls back
            // to a generic label. Example: "Song" streaming from a remote url gives the
            // listening_to text for "Song", a space and the url.
            case R.id.share:
                String displayText = "";

                if (audioService != null && audioService.isPrepared()) {
                    String currentTrack = audioService.getNowPlayingText();
                    if ( currentTrack != null && currentTrack.length() > 0 &&
                            !currentTrack.equals(getString(R.string.no_track)) ) {
                        displayText = getString(R.string.listening_to, currentTrack);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (displayText.length() > 0) {
                            displayText += " ";
                        }
                        displayText += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Share the last selected track.
                    displayText = getNowPlayingText(playlist.getCurrentItem());
                }

                if (displayText.length() == 0) {
                    displayText = getString(R.string.listening_to, TrackLabels.getLabel(this, currentTrackIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, displayText);
                startActivity(shareIntent);

                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheRefreshTask cacheRefreshTask;

    // Reconciles the cache service's item states with the current playlist and playback.
    final class CacheRefreshTask extends AsyncTask<Object, Object, Object> {
        /**
         * Must be set before execute, since doInBackground reads the playlist and both services
         * through it.
         */
        Audio588526 activity;

        @Override
        protected Object doInBackground(Object... params) {
            Playlist currentPlaylist = activity.playlist;
            boolean updateList = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean useCache = CachePrefs.isCacheEnabled();
                boolean enableCacheDownload = CachePrefs.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // With the service on another playlist, an empty item stands in for the
                    // current track, so no row matches it.
                    AudioItem currentTrack = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrentTrack = item.isSameAs(currentTrack);

                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                                // A completed entry whose file is gone or whose cache is disabled
                                // loses its completed mark; a DOWNLOADED entry becomes completed
                                // if its file exists and the cache is on, or goes back to NONE.
                                if (cacheItem.completed) {
                                    if (!(useCache && activity.isCachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemCompleted(url, false);
                                        updateList = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (useCache && activity.isCachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemCompleted(url, true);
                                    } else {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    updateList = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // With auto-download on, queued entries start downloading unless
                                // the item cannot be downloaded or is a live stream.
                                if (enableCacheDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.url);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!playingThisPlaylist || !isCurrentTrack)) {
                                    // Not the track being played any more.
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                    updateList = true;
                                }
                            }

                            // The current track of this playlist gets STREAMING, PLAYING or PAUSED
                            // to match the service; a stopped service leaves its entry untouched.
                            if (playingThisPlaylist && isCurrentTrack) {
                                CacheItem.CacheState playbackState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playbackState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playbackState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playbackState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemState(url, playbackState);
                                updateList = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the completion marks are reconciled; no playback
                    // states are set.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                                if (cacheItem.completed) {
                                    if (useCache && activity.isCachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemCompleted(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (useCache && activity.isCachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemCompleted(url, true);
                                    } else {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                updateList = true;
                            }
                        }
                    }
                }
            }

            // Reports whether any entry changed, which decides on the list redraw in
            // onPostExecute.
            return updateList;
        }

        @Override
        protected void onPostExecute(Object o) {
            Boolean updateList = (Boolean) o;
            // Skips the redraw if the task was cancelled in the meantime.
            if (!isCancelled() && updateList && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

    @Override
    public final void onItemClick(int position) {
        // A negative position means no row and is ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getString(R.string.Audio588526_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio588526");
    }

    /**
     * Builds the share text for an item: the title, then album, artist and year in brackets in
     * that order, comma-separated, each only if present, then the url for remote items; without a
     * title only the url is used. Example: title "Song", album "A", artist "B", no year gives
     * "Song (A, B)". The result is always wrapped in the listening_to string.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlayingText = "";

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                nowPlayingText = item.title;

                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    nowPlayingText += " (";

                    if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasArtist) {
                            nowPlayingText += ", " + artist;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else {
                        if (hasYear) {
                            nowPlayingText += year;
                        }
                    }

                    nowPlayingText += ")";
                }

                if (item.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.url;
                }
            } else {
                String displayText = "";

                if (item.url != null && item.url.length() > 0) {
                    displayText = item.url;
                }

                nowPlayingText = displayText;
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

}
