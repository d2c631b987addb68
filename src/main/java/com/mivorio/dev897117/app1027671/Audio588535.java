/*
 * Presents a fixed list of audio tracks with play, pause, stop, previous, next, shuffle and repeat
 * controls. It drives a bound AudioService by starting it with action intents, while a bound
 * AudioCacheService handles downloads and cached files. The playlist is either built straight from
 * four resource arrays or, when Playlist.isExpandable says so, loaded, expanded and saved by
 * Audio588535_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. onStart binds both services and registers the receivers, onStop undoes
 * each step, and AudioServiceReceiver ignores player events unless the service's playlist
 * isSamePlaylist with this one. Shuffle and repeat modes are kept in shared preferences and pushed
 * to both the local playlist and the service's playlist, and track context menus lead to sharing,
 * a track-info dialog filled by background tasks, cache actions and setting a track as a system
 * sound through a chain of permission requests.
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
import android.content.res.Resources;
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
 * Acts as View.OnClickListener for its own control buttons and as both PlaylistAdapter listener
 * types; setupList passes the activity itself three times when it creates the adapter, so row
 * clicks and row context menus come back to onItemClick and onCreateItemContextMenu here.
 */
public class Audio588535 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackClickListener {

    /**
     * Index handed to TrackLabels.getLabel to build share text when no other text is available;
     * within this class it keeps its initial value of -1.
     */
    int trackIndex = -1;

    /**
     * Each receiver field is non-null exactly while registered with broadcastManager: onStart
     * creates and registers one only when its field is null, and onStop unregisters it and sets
     * the field back to null, so a repeated onStart cannot register a second copy.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;

    // request code (1 ringtone, 2 notification, 3 alarm) and track waiting for a permission
    private int pendingPermissionType;
    private int pendingPermissionIndex;

    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType;

    /**
     * Created on the first showToast call and then reused, so a quick series of shuffle or repeat
     * toggles updates one toast's text instead of queueing a new toast per tap.
     */
    private Toast toast;

    /**
     * Written only from applyColors when a background other than -1 is given, and then applied to
     * the music_controls layout.
     */
    private int backgroundColor;
    /**
     * Tint for play, pause, previous, next, the title and both time labels; updateShuffleIcon and
     * updateRepeatIcon also use it for those icons while their mode is on. Replaced by
     * applyColorTheme.
     */
    private int primaryColor;
    /**
     * Tint for the shuffle and repeat icons while the mode is off; applyColorTheme sets it to the
     * theme's secondary color for primaryColor, or to primaryColor itself when the toolbar theme
     * attribute is missing.
     */
    private int accentColor;

    /**
     * serviceBound turns true in onServiceConnected; bindPending is set as soon as bindService is
     * requested so onStart and playTrack don't bind a second time before the connection callback
     * arrives. onStop clears both.
     */
    private boolean serviceBound;
    private boolean bindPending;
    /**
     * Set from bindService's result in onStart and again in the connection callback; onStop
     * unbinds only when it is true.
     */
    private boolean cacheBound;

    /**
     * Each flag decides whether onCreateItemContextMenu adds its entry and is checked again in
     * onContextItemSelected before the entry acts. All start true in the instance initializer.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    /**
     * Chooses between pinning the share item to the action bar and removing it from the options
     * menu.
     */
    private boolean shareActionEnabled;

    /**
     * Static, so every instance of this activity asks the same gate in shouldShowAds.
     */
    private static AdGate adGate;

    /**
     * Assigned in onCreate, where setHasFixedSize is called on it directly, so the layout must
     * contain R.id.recycler; later code such as the prev and next handlers reads its adapter
     * without checking the view for null.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The list shown in the recycler and handed to the service. It can be swapped for the
     * service's own instance in onServiceConnected, or for the manager's current playlist when a
     * load or expand broadcast arrives, so other code reads this field fresh instead of keeping
     * its own copy. Null until one of the build or load paths has run.
     */
    private Playlist playlist;
    private AdHelper cacheReader;

    /**
     * Cancelled and cleared in onStop so a sync does not keep running after the activity stops.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean configChanging;
    /**
     * Computed from the track type and file arrays; when true, the playlist comes from
     * Audio588535_PlaylistManager, onStop saves it and onRestart reloads or re-expands it. Kept
     * across restarts in the instance state.
     */
    private boolean playlistExpandable;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. Several places
     * compare it with the no_track string to decide whether a newer title may replace it, and it
     * is saved and restored with the instance state.
     */
    private String statusText;

    /**
     * True when a progress animation was asked for before the refresh menu item existed;
     * onCreateOptionsMenu then starts it.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * The refresh item whose action view is expanded to show progress, or null when the menu has
     * no refresh item or hasn't been created yet.
     */
    private MenuItem refreshMenuItem;
    private static boolean firstLaunch;

    /**
     * autoPlayFirst asks for track 0 to start once both the playlist and the service are ready;
     * autoPlayTrackIndex does the same for an index from the launching intent's AutoPlayTrack
     * extra, with -1 meaning none. setupList or onServiceConnected, whichever runs with both
     * present, consumes them.
     */
    private boolean autoPlayFirst;
    private int autoPlayTrackIndex;

    /**
     * Flipped by each blinkTimer tick so the current-time label alternates between visible and
     * invisible while paused.
     */
    private boolean timeCurrentVisible;

    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int displayRotation;

    /**
     * Taken from the binder in the two ServiceConnection objects. audioService is set to null only
     * in onDestroy; onServiceDisconnected leaves it in place.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * Views found lazily by the setter helpers. onStop drops trackTitleView and seekBar so the
     * next use looks them up again, and the progressUpdater chain ends once seekBar is null.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    static {
        // Runs once per class load, so adGate and firstLaunch are shared by all instances of the
        // activity.
        adGate = new AdGate();
        firstLaunch = true;
    }

    {
        // -1 marks "none" for the pending permission request, the auto-play index and the display
        // rotation; both colors start at the same fixed value until applyColorTheme runs.
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
        serviceBound = false;
        primaryColor = 0xdfffffff;
        accentColor = 0xdfffffff;
        bindPending = false;
        ringtoneMenuEnabled = true;
        notificationMenuEnabled = true;
        alarmMenuEnabled = true;
        shareMenuEnabled = true;
        shareActionEnabled = true;
        playerType = PlayerType.STREAM;
        toast = null;
        timeCurrentVisible = false;
        autoPlayTrackIndex = -1;
        displayRotation = -1;
    }

    /**
     * A background of -1 leaves the current background untouched; the foreground goes to
     * applyColorTheme, where -1 means take the color from the toolbar theme instead.
     */
    @Override
    protected final void applyColors(int backgroundColor, int foregroundColor) {

        if (backgroundColor != -1) {
            this.backgroundColor = backgroundColor;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(this.backgroundColor);
            }
        }
        applyColorTheme(foregroundColor);
    }

    /**
     * Builds the long-press menu for one row. Each entry uses the track position as its item id
     * and a group number that onContextItemSelected switches on: 6 track info, 1 ringtone, 2
     * notification, 3 alarm, 4 share. For example, a long press on row 4 of a phone gives up to
     * five entries, all with id 4. Nothing is added for an index the playlist rejects.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int track) {

        if (playlist != null && playlist.isValidIndex(track)) {

            AudioItem item = playlist.getItem(track);

            // The track-info entry only appears when the item exists; otherwise the header falls
            // back to a generic title and the other entries are still offered.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(
                        6,      // group
                        track,  // id
                        0,      // order
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs telephony; hasTelephony also returns true when no
            // TelephonyManager is available.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(
                        1,                                              // group
                        track,                                          // id
                        0,                                              // order
                        R.string.audio_context_menu_ringtone);          // title
            }

            if (notificationMenuEnabled) {
                menu.add(
                        2,                                              // group
                        track,                                          // id
                        0,                                              // order
                        R.string.audio_context_menu_notification_sound);// title
            }

            if (alarmMenuEnabled) {
                menu.add(
                        3,                                              // group
                        track,                                          // id
                        0,                                              // order
                        R.string.audio_context_menu_alarm_sound);       // title
            }

            if (shareMenuEnabled) {
                menu.add(
                        4,                                              // group
                        track,                                          // id
                        0,                                              // order
                        R.string.audio_context_menu_share);             // title
            }
        }
    }

    @Override
    public final String[] getActivityClasses() {
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * Negative indexes are ignored; otherwise the track is played through playTrack and an
     * analytics play event is logged.
     */
    @Override
    public final void onItemClick(int index) {

        if (index < 0)
            return;

        playTrack(index);

        String eventName = Audio588535.getEventName();
        String eventValue = getString(R.string.Audio588535_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio588535");
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio588535_activity_title);
    }

    /**
     * Delegates the ad decision to the shared static gate.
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
     * Re-requests the banner in contentAdLayout after the base class has refreshed its own ads.
     */
    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Request code 50 is the system write-settings screen opened by requestSettingsPermission.
     * Coming back with the permission granted continues the saved chain to the storage permission
     * with the same type and track; coming back without it drops the pending request.
     * super.onActivityResult runs for every request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionIndex != -1) {
                    requestStoragePermission(pendingPermissionType, pendingPermissionIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.mivorio.dev897117.app1027671.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev897117.app1027671.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the load, expand, save and error broadcasts sent by Audio588535_PlaylistManager;
     * onStart registers it and onStop unregisters it.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev897117.app1027671.Audio588535.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Worked out before playlist is replaced because it compares against the old list:
                // true when the service is bound and either has no playlist or holds one that
                // isSamePlaylist with the current local one. With the service playing some other
                // list it is false, and the service keeps its playlist.
                boolean autoPlay = audioService != null && !(audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));

                // Modes are taken from preferences first, so the loaded list's own modes are
                // overwritten with the persisted ones.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands over its result through its static current playlist, not
                // through the broadcast intent.
                Playlist list = Audio588535_PlaylistManager.getCurrentPlaylist();

                if (list != null) {

                    playlist = list;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Lets the service adopt the new list, keeping its current track where the
                    // lists match.
                    syncServicePlaylist(playlist);

                    setupList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Writes the list back through the manager after a load.
                    savePlaylist();

                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    // Restarts the blinking time when the loaded list is the one the service has
                    // paused.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev897117.app1027671.Audio588535.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved list loaded, the list is expanded from the resource arrays; the
                // EXPANDED or ERROR broadcast later stops the progress animation.
                expandPlaylist();
            } else if ("com.mivorio.dev897117.app1027671.Audio588535.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same steps as the loaded case, except that no save is sent here, since
                // expandPlaylist already asked the manager to save after expanding, and the
                // progress animation stops even when no list came back.
                boolean autoPlay = audioService != null && !(audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist list = Audio588535_PlaylistManager.getCurrentPlaylist();

                if (list != null) {

                    playlist = list;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    setupList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopProgressAnimation();
            } else if ("com.mivorio.dev897117.app1027671.Audio588535.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                ;
            } else if ("com.mivorio.dev897117.app1027671.Audio588535.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant and valueOf throws for any
                // other name; only ERROR_EXPANDING is acted on, by stopping the refresh animation.
                String statusName = intent.getStringExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopProgressAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the given playlist to the audio service, keeping the current track if the service already plays it
    private void syncServicePlaylist(Playlist list) {
        // If the service holds a different object from the playlist field and not the same list,
        // the method returns without touching the service. Otherwise the current track is carried
        // over: first the service list's own index, and if that is -1 or no longer matches the
        // service's current item, the item is searched in the new list, first as an item and then
        // by its url. Example: the service plays the item at index 3 of its copy and the new list
        // holds it at 5, so the new list's cursor is set to 5.
        if (audioService != null && list != null) {

            Playlist activeList = audioService.getPlaylist();

            if (activeList != null) {

                if (activeList != playlist) {
                    if (!activeList.isSamePlaylist(list)) {
                        return;
                    }

                    int index = activeList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(activeList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = list.indexOf(currentItem);
                            if (index == -1) {
                                index = list.indexOfUri(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1, from an item not found or nothing playing, leaves the new
                    // list's cursor where it was.
                    if (list.isValidIndex(index)) {
                        list.setCurrentIndex(index);
                    }
                }

                // Copies the player state so saveListPosition stores the service's real state with
                // this list.
                list.playerState = audioService.getState();
            }

            // Also reached when the service had no playlist at all.
            audioService.setPlaylist(list);
            audioService.startPosition = 0;
        }
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    /**
     * Play hands the local playlist to the service and starts the play action at the list's
     * current index, or 0 without a list. Pause and stop only send their actions. Previous and
     * next go to the service when it plays this list; otherwise they move the local cursor and
     * redraw the rows without starting playback.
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
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev897117.app1027671.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYER_TYPE", 0);
                startService(intent);

                String eventName = Audio588535.getEventName();
                String eventValue = getString(R.string.Audio588535_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio588535");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // isPlayingThisPlaylist also guarantees audioService is non-null for the next line.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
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
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; for example, a tap while
            // repeating one track switches to repeating all songs.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The item id is the track position set by onCreateItemContextMenu, and the group id selects
     * the action; id -1 and unknown groups go to the base class. Known groups return true even
     * when their flag blocks them, so the base class does not see them.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent;
        boolean refresh;

        switch (item.getGroupId()) {
            case 1:
                if (ringtoneMenuEnabled) {
                    // Groups 1 to 3 need both write-settings and storage permission: with
                    // write-settings already allowed the chain starts at the storage request,
                    // otherwise at the settings prompt, and the group number travels along as the
                    // request code.
                    if (canWriteSettings()) {
                        requestStoragePermission(1, position);
                    } else {
                        requestSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, position);
                    } else {
                        requestSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, position);
                    } else {
                        requestSettingsPermission(3, position);
                    }
                }
                break;
            // Shares a text line built from the chosen track's title, details and url.
            case 4:
                if (shareMenuEnabled) {
                    Intent sendIntent;
                    if (playlist != null) {

                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {

                            String message = buildNowPlayingText(audioItem);

                            if (message.length() == 0) {
                                String title = TrackLabels.getLabel(this, trackIndex);
                                message = getString(R.string.listening_to, title);
                            }

                            sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, message);

                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            sendIntent = null;
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        sendIntent = null;
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            // Stores the item so onPrepareDialog for the wait dialog 3 starts fetching its
            // details; the info dialog 2 follows when the fetch finishes.
            case 6:
                if (playlist != null) {

                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            // Download and play: live streams and items that are not downloadable are skipped. The
            // play request for this position, carrying the playlist id, manager prefix, title and
            // a pending intent that reloads the saved playlist, is wrapped in a PendingIntent that
            // the cache service holds until the download is done.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null &&
                            audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Fresh request codes keep this PendingIntent from matching an earlier
                        // one, since Android treats PendingIntents with the same request code and
                        // an equal intent, extras aside, as the same.
                        int requestCode = RequestCodes.next();
                        Playlist cachePlaylist = playlist;
                        String title = audioItem.title;

                        intent = new Intent("com.mivorio.dev897117.app1027671.audio.action.PLAY", null, this, AudioService.class);

                        intent.putExtra("com.mivorio.dev897117.app1027671.extra.TRACK_INDEX", position);
                        intent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYER_TYPE", 0);
                        if (cachePlaylist != null) {
                            intent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYLIST_ID", cachePlaylist.id);
                        }
                        intent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYLIST_MANAGER_PREFIX", Audio588535_PlaylistManager.getPrefix());

                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev897117.app1027671.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio588535_PlaylistManager.buildLoadIntent(this, "Audio588535_playlist.json");
                        intent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, intent, 0);

                        if (autoPlayIntent != null) {
                            // With the cache service bound the call is direct; otherwise the same
                            // request goes out as a DOWNLOAD intent with the url and auto-play
                            // extras.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.url, false, true, autoPlayIntent);
                            } else {
                                intent = new Intent("com.mivorio.dev897117.app1027671.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev897117.app1027671.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.mivorio.dev897117.app1027671.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev897117.app1027671.extra.AUTOPLAY_INTENT", autoPlayIntent);

                                startService(intent);
                            }

                            String eventName = Audio588535.getEventName();
                            String eventValue = getString(R.string.Audio588535_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio588535");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Download only, with no auto-play; the same skip rule for live and non-downloadable
            // items applies.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null &&
                            audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.url);
                        } else {
                            intent = new Intent("com.mivorio.dev897117.app1027671.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev897117.app1027671.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.mivorio.dev897117.app1027671.extra.AUTOPLAY", false);

                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling works only while the cache service is bound; there is no intent fallback
            // here.
            case 13:
                if (playlist != null) {
                    if (audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                }
                break;
            // Both groups simply play the track.
            case 14:
            case 15:
                playTrack(position);

                String eventName = Audio588535.getEventName();
                String eventValue = getString(R.string.Audio588535_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio588535");
                break;
            // Pause here and stop in group 17 act only when the row is the current track of the
            // playlist the service is playing; auto-resume is switched off first.
            case 16:
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Resets a track's saved progress. For the current track of the playing list the
            // player also seeks to 0; for any other track only the cache service's stored progress
            // changes, which needs the service bound. The rows are redrawn only when something was
            // reset.
            case 18:
                if (audioService != null && playlist != null) {
                    refresh = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        refresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        refresh = true;
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file, directly when the cache service is bound or through a
            // DELETE intent otherwise.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.mivorio.dev897117.app1027671.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev897117.app1027671.extra.FROM_URI", audioItem.url);

                            startService(intent);
                        } else {
                            audioCacheService.deleteFile(audioItem.url);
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
     * Builds the controls, restores dialog and title state, then chooses how the playlist is
     * obtained. When the manager is idle, an expandable list is requested from its saved file,
     * while a fixed list is built from the resource arrays and shown at once; when the manager is
     * still loading or expanding, no new request is made and the result arrives later through
     * PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio588535_activity_title);

        // NO_ID makes the inflated controls keep the id from their own layout rather than taking
        // the stub's.
        ViewStub vc = (ViewStub) findViewById(R.id.music_controls);
        if (vc != null) {
            vc.setLayoutResource(R.layout.music_controls);
            vc.setInflatedId(View.NO_ID);
            View inflated = vc.inflate();
            if (inflated == null) {
                vc.setVisibility(View.GONE);
            }
        }

        // Buttons found here are kept in fields so setPlayPauseVisible can swap their visibility
        // without more lookups.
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // true when the track info dialog is shown or being fetched again after a restart
        boolean dataRestored = false;
        if (savedInstanceState != null) {
            dataRestored = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = dataRestored;
            // The key for lastBadHtml is spelled differently from the field, and
            // onSaveInstanceState writes the same key.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                dataRestored = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A saved title is shown at once, before the service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // AutoPlayTrack names a track to start once the playlist and service are ready; -1 when
        // absent.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        if (!Audio588535_PlaylistManager.isLoadingOrExpanding(this)) {

            // needRefreshAction is set before the menu is built so onCreateOptionsMenu keeps the
            // refresh item.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio588535_track_types, R.array.Audio588535_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // a saved playlist is used if it is at most one day old, or at any age while track info is restored
                long maxAgeMilliseconds = 1000 * 60 * 60 * 24;

                if (showingTrackInfo || dataRestored) {
                    maxAgeMilliseconds = 0;
                }

                loadSavedPlaylist(maxAgeMilliseconds);
            } else {
                // A fixed list: the expander is filled from the files, titles, descriptions and
                // types arrays with the current modes, built at once and shown.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.path = "Audio588535/playlist_120";

                Playlist.PlaylistExpander filledExpander = expander.fromResources(this,
                        R.array.Audio588535_track_files,
                        R.array.Audio588535_track_titles,
                        R.array.Audio588535_track_descriptions,
                        R.array.Audio588535_track_types
                );

                filledExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                filledExpander.shuffleMode = getShuffleMode();
                filledExpander.repeatMode = getRepeatMode();
                filledExpander.ownerClassName = getClass().getName();

                this.playlist = filledExpander.build();

                setupList();
            }
        } else {
            // On a restart the flags restored above are kept instead of being worked out again.
            if (savedInstanceState == null) {

                playlistExpandable = Playlist.isExpandable(this, R.array.Audio588535_track_types, R.array.Audio588535_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Resumes the refresh animation for an expansion still running; if the menu isn't
            // built yet, startProgressAnimation defers it.
            if (Audio588535_PlaylistManager.isExpanding(this)) {
                startProgressAnimation();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyColorTheme to take the foreground from the toolbar theme.
        applyColorTheme(-1);
    }

    /**
     * Dialog 2 shows the gathered track info from the audio_track_info layout and keeps its view
     * in trackInfoView for onPrepareDialog; OK or cancel clears showingTrackInfo so it isn't
     * reopened after a restart. Dialog 3 is an indeterminate wait shown while the info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = (new AlertDialog.Builder(this))
                        .setCancelable(true)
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
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the wait aborts the running fetch and removes the dialog, so
                        // the next showDialog(3) builds a new one and onPrepareDialog starts a new
                        // fetch.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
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
     * Share is pinned to the action bar or removed, and refresh is kept only for expandable
     * playlists. Keeping refreshMenuItem lets startProgressAnimation expand it later, and a start
     * requested before the menu existed happens now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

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

        MenuItem refreshItem;

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            refreshMenuItem = refreshItem;
            if (startProgressWhenReady) {
                startProgressAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Stops any running fetch and drops the item and service references before the base class
     * tears down.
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
     * Repeat items act only with a playlist. The shuffle items change the mode but leave handled
     * false, so they are also passed to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {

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

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.share:

                // Share text prefers the service: with a prepared track it is the listening_to
                // string for its now-playing text, unless that text is empty or the no_track
                // string, followed by the url for remote items. Example: text "Song" and remote
                // url u give the listening_to string for "Song", a space, then u. Without a
                // prepared track the local current item is used when the list has a current index,
                // and TrackLabels is the last fallback.
                String nowPlayingText = "";

                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += audioItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlayingText.length() == 0) {
                    String title = TrackLabels.getLabel(this, trackIndex);
                    nowPlayingText = getString(R.string.listening_to, title);
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(sendIntent);

                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // The scroll position is saved first so setupList can restore it once the expanded
            // list arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                String eventName = Audio588535.getEventName();
                String eventValue = getString(R.string.Audio588535_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio588535");

                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Saves the scroll position, player state and current track each time the activity leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        configChanging = false;
    }

    /**
     * For dialog 2, each detail field (artist, album, year, stream statistics, description) is
     * shown with its heading and divider only when it holds text, and all three views are hidden
     * otherwise. For dialog 3, the fetch for trackInfoItem is started, with the task chosen by the
     * item's source.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Nothing is filled when the dialog isn't meant to be open or its view hasn't been
                // inflated.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }

                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The saved scroll offset is posted so it is applied after the dialog
                            // has laid out its text.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Audio588535.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                final AudioItem audioItem = trackInfoItem;
                if (audioItem != null) {

                    // Live streams get listener statistics from HtmlFetchTask, unless the url
                    // equals lastBadHtml, in which case the dialog opens without statistics.
                    if (audioItem.type.isLiveStream()) {

                        if (isNewHtml(audioItem.url)) {
                            trackInfoItem = audioItem;
                            HtmlFetchTask.LoadCallback htmlListener = new HtmlFetchTask.LoadCallback() {
                                @Override
                                public void onLoaded(ShoutcastInfo info) {
                                    showTrackInfo(audioItem, info);
                                }
                            };
                            HtmlFetchTask task = new HtmlFetchTask(htmlListener);
                            trackInfoTask = task;
                            task.execute(new String[]{audioItem.url});
                        } else {
                            showTrackInfo(audioItem, ShoutcastInfo.empty());
                        }
                    } else {
                        trackInfoItem = audioItem;

                        // Shared by the asset and network paths. A null result still opens the
                        // dialog: the title falls back to the item's own title and album, artist
                        // and year become empty.
                        TrackInfoListener metadataListener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                final String title = (info != null) ? info.title : null;
                                final String album = (info != null) ? info.album : "";
                                final String artist = (info != null) ? info.artist : "";
                                final String year = (info != null) ? info.year : "";
                                trackInfoTask = null;
                                trackInfoItem = null;

                                // Dialog calls are posted to the handler that was created on the
                                // UI thread with the activity.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);

                                            trackInfoTitle = (title != null && title.length() > 0) ? title : audioItem.title;
                                            trackInfoAlbum = album;
                                            trackInfoArtist = artist;
                                            trackInfoYear = year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = audioItem.description;

                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;

                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };

                        if (audioItem.isAsset()) {

                            AssetInfoTask assetsTask = new AssetInfoTask(metadataListener);

                            trackInfoTask = assetsTask;

                            try {
                                String assetPath;
                                String path = audioItem.url;
                                // Asset tracks sit under the playlist's folder when it has one:
                                // folder "f" and uri "t.mp3" open "f/t.mp3". Without a playlist
                                // yet, the uri is used as is.
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    assetPath = folder + "/" + path;
                                } else {
                                    assetPath = path;
                                }
                                // openFd fails with IOException for assets stored compressed; the
                                // catch then shows the dialog without metadata.
                                AssetFileDescriptor file = getAssets().openFd(assetPath);
                                assetsTask.execute(new AssetFileDescriptor[]{file});
                            } catch (IOException e) {
                                e.printStackTrace();

                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(audioItem, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Any other non-live item is read from its url.
                            MetadataFetchTask metadataTask = new MetadataFetchTask(metadataListener);
                            trackInfoTask = metadataTask;

                            metadataTask.execute(new String[]{audioItem.url});
                        }
                    }
                } else {
                    // A dialog 3 with no item, for example one brought back after a restart with
                    // nothing to fetch, is removed again.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Checks the submenu entry that matches the current shuffle and repeat modes, with the "off"
     * repeat item as the fallback.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Shuffle
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                MenuItem modeItem = shuffleMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        // Repeat
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }

                MenuItem modeItem = repeatMenu.findItem(id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the pending types set by requestStoragePermission. When
     * granted, the stored track is set as the matching sound; for example, code 2 with a grant on
     * track 7 sets track 7 as the notification sound. The pending pair is cleared for every code,
     * granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * For expandable playlists, reconciles with the manager's stored status when coming back from
     * stopped: EXPANDED is expanded again and SAVED is reloaded if at most one day old (86,400,000
     * ms); other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {

            AdManager.refresh();

            PlaylistStatus status = Audio588535_PlaylistManager.loadStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadSavedPlaylist(1000 * 60 * 60 * 24);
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
     * Marks a configuration change; the flag is cleared again in onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info dialog state, the fetch in progress, the title and the progress flags
     * so onCreate can rebuild them. The scroll offset is read from the live dialog only while it
     * is showing.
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
     * Binds both services, registers the three receivers and then refreshes the controls; onStop
     * reverses each step, so the next onStart binds and registers again from scratch.
     */
    @Override
    public void onStart() {

        super.onStart();
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }

        playerType = PodcastPreferences.getPlayerType(this);

        // Skips binding while a bind is in flight or already connected; bindPending stays set
        // until onStop.
        boolean doBindService = !serviceBound && !bindPending;

        if (doBindService) {
            bindPending = true;

            Intent intent;

            intent = new Intent("com.mivorio.dev897117.app1027671.audio.action.START", null, this, AudioService.class);

            intent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYER_TYPE", 0);

            // The bind intent carries the START action and player type 0.
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filters = new IntentFilter("com.mivorio.dev897117.app1027671.broadcast.STATE_CHANGED");
            filters.addAction("com.mivorio.dev897117.app1027671.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filters.addAction("com.mivorio.dev897117.app1027671.broadcast.POSITION_CHANGED");
            filters.addAction("com.mivorio.dev897117.app1027671.broadcast.TRACK_CHANGED");
            filters.addAction("com.mivorio.dev897117.app1027671.broadcast.ERROR");
            filters.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filters);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filters = new IntentFilter("com.mivorio.dev897117.app1027671.SetRingtoneService.RINGTONE_SET");
            filters.addAction("com.mivorio.dev897117.app1027671.SetRingtoneService.ERROR");
            filters.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filters);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filters = new IntentFilter("com.mivorio.dev897117.app1027671.Audio588535.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filters.addAction("com.mivorio.dev897117.app1027671.Audio588535.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filters.addAction("com.mivorio.dev897117.app1027671.Audio588535.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filters.addAction("com.mivorio.dev897117.app1027671.Audio588535.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filters.addAction("com.mivorio.dev897117.app1027671.Audio588535.PlaylistManager.broadcast.ERROR");
            filters.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filters);
            }
        }

        // Brings the controls in line with the service; while this list isn't the service's, or
        // there is no service yet, they show the idle state until onServiceConnected refreshes
        // them.
        refreshPlaybackUi();
    }

    /**
     * Stops blinking, unbinds the cache service, saves an expandable list, cancels the cache sync,
     * unbinds the player, unregisters the receivers and drops cached views. Dropping seekBar also
     * ends the progressUpdater chain.
     */
    @Override
    public void onStop() {

        super.onStop();
        showCurrentTime();
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        // Skipped while the manager is already saving, or expanding with a save to follow.
        if (playlistExpandable) {
            if (!Audio588535_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindPending = false;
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

        stopProgressAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // Updates the music controls from the events sent by the audio service

    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        /**
         * All events are dropped unless the service plays a playlist that isSamePlaylist with this
         * one, so playback of another list never changes these controls through this receiver.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            String statusName;

            if (!isPlayingThisPlaylist()) {
                return;
            }

            // STATE_CHANGED names an AudioService.PlaybackState; after each state the rows are
            // redrawn so they reflect it.
            if ("com.mivorio.dev897117.app1027671.broadcast.STATE_CHANGED".equals(action)) {

                statusName = intent.getStringExtra("com.mivorio.dev897117.app1027671.extra.STATE");
                intent.getIntExtra("com.mivorio.dev897117.app1027671.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(statusName);
                switch (state) {
                    // Preparing shows the pause button and resets the position to 0:00; Playing
                    // runs a full refresh; Paused shows play and starts the blinking time; Stopped
                    // resets the seek bar and time and clears the title unless it already reads
                    // no_track.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        showCurrentTime();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        setPlayPauseVisible(true);
                        showCurrentTime();
                        break;
                    case Paused:
                        setPlayPauseVisible(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        setPlayPauseVisible(false);
                        showCurrentTime();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev897117.app1027671.broadcast.POSITION_CHANGED".equals(action)) {

                // Positions only update a seek bar that is already cached; after onStop the field
                // is null and updates are skipped.
                if (seekBar != null) {
                    int intValue = intent.getIntExtra("com.mivorio.dev897117.app1027671.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(intValue);
                    setCurrentTimeText(TimeFormatter.format(intValue));
                }
            } else if ("com.mivorio.dev897117.app1027671.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no_track string. Non-empty text arriving while the player
                // is stopped blanks the title instead, unless the title already reads no_track.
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
                ;
            } else if ("com.mivorio.dev897117.app1027671.broadcast.ERROR".equals(action)) {
                // Service errors replace the title line.
                String mMessage = intent.getStringExtra("com.mivorio.dev897117.app1027671.extra.ERROR_MESSAGE");
                if (mMessage != null) {
                    setTrackTitle(mMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files and the player
    final class CacheSyncTask extends AsyncTask {

        /**
         * Source of every field the task reads; it has to be set before execute.
         */
        Audio588535 activity;

        /**
         * Returns Boolean.TRUE when any cache entry was changed so onPostExecute redraws the rows.
         * With the player bound, it also starts queued downloads and syncs the playing state of
         * the current item; without the player it only checks that completed and downloaded
         * entries still have files. When cancelled it returns early with what it has changed so
         * far.
         */
        @Override
        protected final Object doInBackground(Object[] asyncTparams) {
            boolean adapterChanged = false;

            Playlist cachePlaylist = activity.playlist;
            if (cachePlaylist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService audioCache = activity.audioCacheService;
                }
                return adapterChanged;
            }

            // Without file keeping, fileExists cannot be true, so every completed entry is marked
            // incomplete and every downloaded one reset to NONE.
            boolean keepFiles = CachePrefs.isCacheEnabled();
            boolean activelyCache = CachePrefs.isAutoDownloadEnabled();

            if (activity.audioService != null) {
                boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                // The empty item matches no entry, so when another playlist plays no row counts as
                // current.
                AudioItem currentItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                int itemCount = activity.playlist.size();
                for (int i = 0; i < itemCount; i++) {
                    if (isCancelled()) {
                        return adapterChanged;
                    }

                    AudioItem audioItem = activity.playlist.getItem(i);
                    if (audioItem != null) {
                        String cacheFileName = audioItem.url;
                        boolean audioItemEqualsCurrentItem = audioItem.isSameAs(currentItem);

                        if (activity.audioCacheService.hasItem(cacheFileName)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(cacheFileName);
                            // A completed entry whose file is gone is marked incomplete; a
                            // DOWNLOADED entry becomes completed when its file exists and NONE
                            // when it doesn't. Example: DOWNLOADED with a file name and the file
                            // present becomes completed; with the file deleted it goes back to
                            // NONE.
                            if (cacheItem.completed) {
                                boolean fileExists = keepFiles && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (!fileExists) {
                                    activity.audioCacheService.setItemCompleted(cacheFileName, false);
                                    adapterChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = keepFiles && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (fileExists) {
                                    activity.audioCacheService.setItemCompleted(cacheFileName, true);
                                } else {
                                    activity.audioCacheService.setItemState(cacheFileName, CacheItem.CacheState.NONE);
                                }
                                adapterChanged = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // Queued entries start downloading only when auto download is on, with
                            // the same skip rule as the menu for live and non-downloadable items.
                            if (activelyCache && state == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    activity.audioCacheService.download(audioItem.url);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                // A PLAYING or STREAMING mark on any item other than the one now
                                // playing is stale and becomes STOPPED.
                                if (!isPlaying || !audioItemEqualsCurrentItem) {
                                    activity.audioCacheService.setItemState(cacheFileName, CacheItem.CacheState.STOPPED);
                                    adapterChanged = true;
                                }
                            }
                        }

                        // The current item is marked STREAMING or PLAYING while the player plays,
                        // PAUSED while it is paused, and left alone otherwise.
                        if (isPlaying && audioItemEqualsCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemState(cacheFileName, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemState(cacheFileName, CacheItem.CacheState.PLAYING);
                                }
                                adapterChanged = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemState(cacheFileName, CacheItem.CacheState.PAUSED);
                                adapterChanged = true;
                            }
                        }
                    }
                }
            } else {
                int itemCount = activity.playlist.size();
                for (int i = 0; i < itemCount; i++) {
                    if (isCancelled()) {
                        return adapterChanged;
                    }

                    AudioItem audioItem = activity.playlist.getItem(i);
                    if (audioItem != null) {
                        String cacheFileName = audioItem.url;

                        if (activity.audioCacheService.hasItem(cacheFileName)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(cacheFileName);
                            if (cacheItem.completed) {
                                boolean fileExists = keepFiles && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (!fileExists) {
                                    activity.audioCacheService.setItemCompleted(cacheFileName, false);
                                    adapterChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = keepFiles && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (fileExists) {
                                    activity.audioCacheService.setItemCompleted(cacheFileName, true);
                                } else {
                                    activity.audioCacheService.setItemState(cacheFileName, CacheItem.CacheState.NONE);
                                }
                                adapterChanged = true;
                            }
                        }
                    }
                }
            }

            return adapterChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object commands) {

            final Boolean adapterChanged = (Boolean) commands;

            // Rows are redrawn only for a run that finished without cancellation and changed
            // something.
            if (!isCancelled() && adapterChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise records the request
     * so onCreateOptionsMenu starts it.
     */
    private void startProgressAnimation() {
        boolean wait = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            wait = false;
        }
        startProgressWhenReady = wait;
    }

    /**
     * Clears any deferred request too, so a later menu build doesn't start the animation.
     */
    private void stopProgressAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    // Shows the state of the player in the music controls

    private void refreshPlaybackUi() {

        // Looked up afresh each call, since onStop drops the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // When this playlist is active: enable seeking, set the range, position and both times
            // from the service with -1 shown as 0:00, keep the position ticking while playing, and
            // attach the drag listener. Otherwise every control is reset and the title reads
            // no_track.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when none has been shown yet or it reads
                    // no_track, so a message already in place, such as an error, stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String timeText;

                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        timeText = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        timeText = TimeFormatter.format(duration);
                    } else {
                        timeText = "0:00";
                    }
                    setTotalTimeText(timeText);

                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        // Starts the once-a-second progressUpdater chain.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Drags from the user seek the player only while this list is active, and the time
                // label follows the drag; updates made by code, with fromUser false, are ignored.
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

                // play/pause buttons

                setPlayPauseVisible(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisible(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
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
     * Moves the seek bar and time label to the player's position and reposts itself after 1000 ms
     * while the player plays. The chain ends when the service reference is gone, the seek bar has
     * been dropped by onStop, or playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            String timeText;
            int currentPosition;

            if (audioService == null) {
                return;
            }

            if (seekBar == null) {
                return;
            }

            currentPosition = audioService.getCurrentPosition();
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                timeText = TimeFormatter.format(currentPosition);
            } else {
                seekBar.setProgress(currentPosition);
                timeText = "0:00";
            }
            setCurrentTimeText(timeText);

            boolean isPlaying = audioService.isPlaying();
            if (isPlaying) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Created with the activity on the UI thread, so runnables posted from fetch callbacks run
     * there.
     */
    private final Handler handler = new Handler();

    /**
     * Compares by isSamePlaylist, not by object identity, so an equal list loaded again still
     * counts.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * -1 takes the foreground color from the toolbar theme; when the theme attribute is missing
     * (0), primaryColor keeps its earlier value. The accent is the theme's secondary color for the
     * primary, or the primary itself without a theme. Primary tints play, pause, previous, next,
     * the title and the times; accent tints shuffle and repeat.
     */
    private void applyColorTheme(int themeAttribute) {

        int theme;

        if (themeAttribute == -1) {
            theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                themeAttribute = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, theme));
                primaryColor = themeAttribute;
            }
        } else {
            primaryColor = themeAttribute;
        }

        accentColor = primaryColor;

        theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), primaryColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Returns false only for a device that reports PHONE_TYPE_NONE; with no TelephonyManager
     * available it returns true.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Below API 23 there is no runtime check for writing system settings, so true is returned.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Remembers the type and track, then asks the user; OK opens the system write-settings screen
     * for this package with request code 50, which onActivityResult picks up. Cancel, back or any
     * other button clears the pending pair.
     */
    private void requestSettingsPermission(final int type, final int position) {

        pendingPermissionType = type;
        pendingPermissionIndex = position;

        String title = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev897117.app1027671"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        };
        showConfirmDialog(title, okClickListener, cancelListener);
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument.
     */
    private void showConfirmDialog(String title, DialogInterface.OnClickListener okClickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(title)
                .setPositiveButton(android.R.string.ok, okClickListener)
                .setNegativeButton(android.R.string.cancel, okClickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Remembers the type and track. Without storage permission it shows a rationale dialog first
     * if Android asks for one, or requests the permission directly, using the type as request code
     * for onRequestPermissionsResult; with permission already granted it sets the sound at once
     * and clears the pending pair.
     */
    private void requestStoragePermission(final int type, final int position) {

        pendingPermissionType = type;
        pendingPermissionIndex = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String title = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from pendingPermissionType when OK is
                                // pressed, not from the type argument.
                                ActivityCompat.requestPermissions(Audio588535.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                };
                showConfirmDialog(title, okClickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            switch (type) {
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionIndex = -1;
        }
    }

    /**
     * Throws IllegalArgumentException for anything but the three RingtoneManager types; callers
     * here pass only those.
     */
    private String getSoundTypeLabel(int type) {
        String label;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * telephony when a ringtone is asked for; each failure shows its own toast. On success
     * SetRingtoneService gets the item, the playlist folder and the type, and its result comes
     * back as RINGTONE_SET or ERROR broadcasts to SetRingtoneReceiver.
     */
    private void setAsSound(final int position, int type) {
        if (isStorageMounted()) {
            if (this.playlist != null) {
                AudioItem audioItem = null;
                if (this.playlist.isValidIndex(position)) {
                    audioItem = this.playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev897117.app1027671.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev897117.app1027671.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            intent.putExtra("com.mivorio.dev897117.app1027671.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Moves the local cursor first, then takes the item from the adapter and stops if there is
     * none. With a service reference it hands over the playlist and starts the play action for the
     * position, then refreshes the controls when bound, or binds with the same intent when not.
     */
    private void playTrack(int position) {

        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(position);
        }

        if (audioItem == null) {
            return;
        }

        if (audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev897117.app1027671.extra.TRACK_INDEX", position);

            startService(intent);

            // Dropped so the next setTrackTitle finds the title view again.
            trackTitleView = null;

            if (!serviceBound) {
                bindPending = true;

                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * On connect, the controls are refreshed first and the blinking time restarted if this list is
     * paused. Then the playlists are reconciled: an empty service gets the local list, and a
     * matching service list replaces the local one and goes to the adapter, so both sides share
     * one cursor and state. Pending auto-play runs last, an explicit index before track 0.
     */
    private final ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries the service in serviceRef; a null from get leaves audioService
            // null and skips the playlist steps.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();

            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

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

                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private final ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // After connecting, switches the service to the audio_cache.dat file and calls
            // mergeAndDelete with this activity's own cache file name.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio588535_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheReader = null;
        }
    };

    /**
     * Stored as the enum constant's name with OFF as the default, so the result is null only when
     * getPrefs returns null. An unknown stored name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getPrefs();

        if (settings != null) {
            String saved = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(saved);
        }

        return repeatMode;
    }

    /**
     * Same scheme for the shuffle mode under the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getPrefs();

        if (settings != null) {
            String saved = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(saved);
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode() {

        // The repeat mode is persisted in order to survive Activity restarts

        Playlist.RepeatMode repeatMode = loadRepeatMode();

        // Fallback order: playlist, then service, then OFF; reached only when no preferences are
        // available.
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

        // The shuffle mode is persisted in order to survive Activity restarts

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
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon, both in primaryColor;
     * OFF and any other mode show the repeat icon in accentColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    imageView.setColorFilter(color);
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SHUFFLE only retints the current icon with primaryColor; SEQUENTIAL and any other mode set
     * the shuffle icon in accentColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The playlist goes to the manager through its static current playlist, so it is set before
     * the SAVE intent is started; the file name is the same one that load and expand use.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev897117.app1027671.Audio588535.PlaylistManager.action.SAVE", null, this, Audio588535_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME", "Audio588535_playlist.json");

        Audio588535_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Answers come back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcasts, and the latter makes
     * PlaylistManagerReceiver call expandPlaylist. onRestart passes one day, 86,400,000 ms.
     */
    private void loadSavedPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev897117.app1027671.Audio588535.PlaylistManager.action.LOAD", null, this, Audio588535_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME", "Audio588535_playlist.json");
        intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

        startService(intent);
    }

    /**
     * Gives the manager a list built from an expander with only the path, modes and owner set as
     * its current playlist, then asks it to fill the list from the four resource arrays and save
     * afterwards. The refresh animation runs until the EXPANDED broadcast, or an ERROR with
     * ERROR_EXPANDING, stops it.
     */
    private void expandPlaylist() {
        Playlist.PlaylistExpander expander;

        Intent intent = new Intent("com.mivorio.dev897117.app1027671.Audio588535.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio588535_PlaylistManager.class);

        expander = new Playlist.PlaylistExpander(this);

        expander.path = "Audio588535/playlist_120";

        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio588535_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILES_RES_ID", R.array.Audio588535_track_files);
        intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio588535_track_titles);
        intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio588535_track_descriptions);
        intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio588535_track_types);
        intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME", "Audio588535_playlist.json");
        intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startProgressAnimation();
    }

    /**
     * Holds the shuffle and repeat modes; the list position and player state go to
     * getPreferences(0) instead.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev897117.app1027671.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible as with an empty list,
     * plus the player state and current index when there is a playlist. commit writes
     * synchronously, so the values are on disk before onPause returns.
     */
    private void saveListPosition() {
        int listPosition;
        LinearLayoutManager manager = layoutManager;
        if (manager != null) {
            listPosition = manager.findFirstCompletelyVisibleItemPosition();
            if (listPosition == -1) {
                listPosition = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listPosition);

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
     * Scrolls to the saved row, or row 0 if nothing was saved.
     */
    private void restoreListPosition() {
        int listPosition;

        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            listPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listPosition);
            }
        }
    }

    /**
     * Creates the adapter on first use with the activity as its listeners and afterwards only
     * swaps its playlist, then restores the scroll position. With both a playlist and the service
     * present it settles pending auto-play: the requested track, or track 0 when autoPlayFirst is
     * set, starts only when the player is stopped, or paused on a different playlist. Without the
     * service the flags stay for onServiceConnected.
     */
    private void setupList() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio588535);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        boolean autoPlay;

        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                autoPlay = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !autoPlay)) {
                    playTrack(autoPlayTrackIndex);
                }
                // The requested index is consumed even when the player was busy and nothing
                // started.
                autoPlayTrackIndex = -1;
            } else {
                if (!autoPlayFirst) {
                    return;
                }

                autoPlay = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !autoPlay)) {
                    playTrack(0);
                }
            }

            autoPlayFirst = false;
        }
    }

    /**
     * Applies the mode to the service and the local list, updates the icon, persists it and shows
     * the optional toast; a null or empty message shows none.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The local list is shuffled first. The service's list is shuffled only when there is no local
     * list or its order differs from the local one, so a list shared with the service is not
     * shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist changeList = null;
        if (audioService != null) {
            changeList = audioService.getPlaylist();
        }

        if (changeList != null) {
            changeList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !changeList.hasSameOrder(playlist)) {
                    changeList.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * True for a non-null url that differs from the last one recorded as failing.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Clears the fetch bookkeeping, then on the UI thread replaces the wait dialog with dialog 2.
     * With statistics, the stream's song title goes under the item title after a blank line, and
     * the statistics lines list status, current and unique listeners, peak, maximum and bitrate.
     * Artist, album and year are emptied and the description comes from the item.
     */
    private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo info) {

        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String shoutcast = "";
                    String newLine = System.getProperty("line.separator");

                    if (info != null && info != ShoutcastInfo.empty()) {

                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + newLine + newLine + info.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }

                        int statusValue = R.string.metadata_status_offline;
                        // Any non-zero online value counts as online.
                        if (info.online != 0) {
                            statusValue = R.string.metadata_status_online;
                        }

                        shoutcast =
                                getString(statusValue) + newLine +
                                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                    }

                    trackInfoShoutcast = shoutcast;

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
     * Ignores null or empty messages.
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
     * Each tick flips the current-time label; started when playback pauses and stopped by
     * showCurrentTime, which also leaves the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {

            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeCurrentVisible ? View.VISIBLE : View.INVISIBLE);

                timeCurrentVisible = !timeCurrentVisible;
            }
        }
    });

    /**
     * Leaves the label as it is when it hasn't been looked up yet.
     */
    private void showCurrentTime() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Playing shows pause and hides play, but it counts only while this playlist is the service's;
     * for example, true with a different list active still shows the play button.
     */
    private void setPlayPauseVisible(boolean playing) {

        if (!(playing && isPlayingThisPlaylist())) {
            playing = false;
        }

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

    private void setCurrentTimeText(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    /**
     * statusText is updated even when the title view is missing, so the text can be restored
     * later.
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
     * Builds "title (album, artist, year)" with only the parts present, adds a space and the url
     * for remote items, and uses the url alone when there is no title; the result is passed
     * through the listening_to string. Example: title T, album A, no artist, year Y gives "T (A,
     * Y)".
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String message = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    String details = title + " (";
                    if (hasAlbum) {
                        details += album;
                        if (hasArtist) {
                            details += ", " + artist;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasArtist) {
                        details += artist;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }
                    title = details + ")";
                }

                if (audioItem.isRemote()) {
                    message = (title.length() > 0 ? title + " " : title) + audioItem.url;
                } else {
                    message = title;
                }
            } else if (audioItem.url != null && audioItem.url.length() > 0) {
                message = audioItem.url;
            }
        }

        message = getString(R.string.listening_to, message);

        return message;
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Track-info dialog state: the values shown in dialog 2 and its scroll offset, all saved and
     * restored with the instance state.
     */
    int trackInfoScrollY;

    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose details are being fetched; non-null while dialog 3 waits, and saved so the
     * fetch is repeated after a restart.
     */
    AudioItem trackInfoItem;

    /**
     * The running fetch, kept so cancelling dialog 3 or destroying the activity can cancel it.
     */
    TrackInfoTask trackInfoTask;
    private View trackInfoView;

    /**
     * True while dialog 2 should be shown; restored in onCreate.
     */
    boolean showingTrackInfo;
    /**
     * The url compared by isNewHtml; volatile, so a write from another thread is seen by the UI
     * thread.
     */
    volatile String lastBadHtml;
}
