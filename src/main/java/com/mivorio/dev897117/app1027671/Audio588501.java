/*
 * Runs an audio player screen: a RecyclerView of playlist tracks above transport, shuffle and
 * repeat controls, a seek bar and time labels. Playback runs in a bound AudioService that is
 * driven by action intents. Local broadcasts from that service, from Audio588501_PlaylistManager
 * and from the ringtone service come back through receivers that are registered in onStart and
 * removed in onStop. The playlist is either built at once from resource arrays or loaded, expanded
 * and saved through the manager, which passes it over through its static setLoadedPlaylist and
 * getLoadedPlaylist. A bound AudioCacheService handles downloads, and a per-track context menu
 * offers info, sharing and system sounds.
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

import com.mivorio.dev897117.app1027671.AudioService.PlaybackState;
import com.mivorio.dev897117.app1027671.Playlist.AdvanceReason;
import com.mivorio.dev897117.app1027671.Playlist.ExpandMode;
import com.mivorio.dev897117.app1027671.Playlist.PlaylistExpander;
import com.mivorio.dev897117.app1027671.Playlist.RepeatMode;
import com.mivorio.dev897117.app1027671.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio588501 extends MivorioActivity
        implements
            View.OnClickListener,
            PlaylistAdapter.ItemClickListener,
            PlaylistAdapter.TrackClickListener {

    private static boolean autoStartEnabled = true;
    /**
     * Static, so every instance of this activity shares one gate; shouldShowAds asks it whether
     * ads may show, passing "none".
     */
    private static MivorioActivity.AdGate adGate = new MivorioActivity.AdGate();

    /**
     * The list shown by the adapter. It is replaced wholesale when the manager broadcasts a loaded
     * or expanded list, or by the service's own object when both describe the same playlist.
     * Identity with the service's list is tested through isSamePlaylist rather than ==.
     */
    private Playlist playlist;

    private final Handler handler = new Handler();
    /**
     * Starts at -1 and is filled from the default display's rotation in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Index from the launch intent's AutoPlayTrack extra, -1 for none. Whichever of
     * refreshTrackList or the service connection can act first consumes it and resets it to -1, so
     * a launch plays the track at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * Asks for track 0 to start once both the playlist and the service exist; it is cleared as
     * soon as it is honoured so it fires once.
     */
    private boolean autoPlayPending;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true when the playlist is
     * expandable and survives recreation through the saved state.
     */
    private boolean needsRefresh;
    private int controlsColor;
    /**
     * Colour used until applyThemeColor derives one from the theme or receives one through
     * applyColors.
     */
    private int accentColor = -536870913;
    private int iconColor = -536870913;

    /**
     * True when the track arrays call for expansion. The list then travels through the manager's
     * load, expand and save services instead of being built synchronously from resources. It also
     * gates the work in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Set while the framework retains a non-configuration instance and cleared again in onPause.
     */
    private boolean retaining;

    /**
     * The visibility the next blink tick applies to the current-time label; each tick flips it.
     */
    private boolean titleVisible = false;
    /**
     * Remembers a spinner request made before the options menu existed, so onCreateOptionsMenu can
     * start the spinner once the refresh item is there.
     */
    private boolean progressStartPending;

    /**
     * These flags gate the context menu entries, their handlers and the share action in the
     * options menu. A false flag hides the entry and also ignores a selection of it.
     */
    private boolean showRingtoneAction = true;
    private boolean showNotificationAction = true;
    private boolean showAlarmAction = true;
    private boolean showShareAction = true;
    private boolean showShareOption = true;

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager broadcastManager;
    /**
     * serviceBound is set by the connection callback. bindRequested stops onStart from binding a
     * second time while a bind is still pending. onStop clears both after it unbinds.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * One Toast is reused by showToast, so a new message replaces the text on screen instead of
     * queuing behind older ones.
     */
    private Toast toast = null;

    /**
     * Obtained from the binder in onServiceConnected and null before that, so every use is
     * guarded. onServiceDisconnected leaves it set; only onDestroy drops it.
     */
    private AudioService audioService;
    protected RecyclerView trackList;
    protected LinearLayoutManager trackLayout;
    private TextView trackTitleView;
    /**
     * Last text handed to setTrackTitle, even when no view existed yet. It is compared with the
     * no_track string to decide whether a new title may overwrite it, and it is saved so the title
     * survives recreation.
     */
    private String statusText;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * showingTrackInfo and the trackInfo fields hold the content of track-info dialog 2. They are
     * filled before showDialog(2), read in onPrepareDialog, and saved and restored so the dialog
     * can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * Track whose info is being fetched while progress dialog 3 is up. It is saved under
     * GettingTrackInfo, and a non-null value on restore counts as restoring.
     */
    AudioItem pendingItem;
    /**
     * Passed to TrackLabels.getLabel as the fallback share label when no track text could be
     * built.
     */
    int currentIndex = -1;
    /**
     * The running info fetch. Cancelling dialog 3 and onDestroy cancel it and set it to null; each
     * completion path also sets it to null.
     */
    TrackInfoTask infoTask;
    /**
     * URL whose stream-info fetch last reported an error. isNewError compares against it, so a
     * second request for the same stream shows empty info at once instead of fetching again.
     */
    volatile String lastBadHtml;
    /**
     * Carries a sound request (1 ringtone, 2 notification, 3 alarm) and its track index across the
     * write-settings screen and the storage permission prompt. Both fields return to -1 when the
     * request finishes, is declined or is cancelled.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Blinks the current time while playback is paused
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Applies the stored flag and then flips it, so successive ticks alternate the
                // label between visible and invisible. showTrackTitle stops the timer and forces
                // the label visible.
                currentTimeView
                        .setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and current-time label from the service. It reposts itself on the
     * seek bar every 1000 ms while the service reports playing, so the loop ends by itself at the
     * first tick after playback stops. updatePlaybackUi starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                final int position = audioService.getCurrentPosition();

                // A position of -1 means the service has none; the label then reads 0:00 instead
                // of a formatted time.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Expands the refresh item's action view as a spinner. When the options menu has not been
     * built yet, refreshItem is null, so the request is only recorded in progressStartPending for
     * onCreateOptionsMenu to replay.
     */
    private void toggleRefreshSpinner() {
        boolean postpone = refreshItem == null;

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }

        progressStartPending = postpone;
    }

    /**
     * Collapses the spinner and drops any recorded request, so a menu rebuilt later does not
     * restart it.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        progressStartPending = false;
    }

    /**
     * Brings the whole control strip in line with the service. The seek bar is looked up again on
     * each call because onStop sets the field to null. When the service is missing or playing
     * another playlist, everything resets to an idle state and the rows are rebound. Otherwise the
     * bar is enabled and, once the service is prepared, it takes its range, position and times
     * from the service, and the one-second updater starts while audio plays.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar == null) {
            return;
        }

        if (audioService == null || !isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            showTrackTitle();

            RecyclerView.Adapter adapter = trackList.getAdapter();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            return;
        }

        seekBar.setEnabled(true);

        if (audioService.isPrepared()) {
            seekBar.setMax(audioService.getDuration());

            // The service's now-playing text is only written when no title exists yet or the title
            // still reads no_track, so text already set by a broadcast or an error is not
            // overwritten.
            if (trackTitleView == null
                    || statusText == null
                    || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            final int position = audioService.getCurrentPosition();

            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            }
            else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }

            final int duration = audioService.getDuration();

            if (duration != -1) {
                setTotalTime(TimeFormatter.format(duration));
            }
            else {
                setTotalTime("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
        else {
            seekBar.setProgress(0);
        }

        // Seeks only on user drags and only while the service plays this playlist; for another
        // playlist the drag moves just the time label.
        seekBar
                .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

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
                });

        updatePlayPauseButtons(audioService.isPlaying());
    }

    private AudioCacheService cacheService;
    private CacheSyncTask cacheTask;
    private boolean cacheServiceBound;
    private AdHelper cachedState;

    /**
     * The manager reads the list from its static holder, so setLoadedPlaylist must come before
     * startService. The SAVE action and the filename extra select where it is written.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(
                "com.mivorio.dev897117.app1027671.Audio588501.PlaylistManager.action.SAVE", null, this,
                Audio588501_PlaylistManager.class);
        saveIntent
                .putExtra(
                        "com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME",
                        "Audio588501_playlist.json");
        Audio588501_PlaylistManager.setLoadedPlaylist(playlist);

        startService(saveIntent);
    }

    /**
     * The blink timer stops and the time view is forced visible, so the time stands shown outside
     * a pause.
     */
    private void showTrackTitle() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds share text as the title with a parenthesised tail of album, artist and year, skipping
     * empty parts; remote tracks then append their URL. Example: title Song, no album, artist
     * Band, year 1999 gives "Song (Band, 1999)". A track without a title falls back to its URL,
     * and a null track leaves an empty description. The result is always passed through the
     * listening_to string.
     */
    private String describeTrack(AudioItem track) {
        String desc = "";

        if (track != null) {
            String title = track.title;

            if (title != null && title.length() > 0) {
                final String album = track.album;
                final String artist = track.artist;
                final String year = track.year;

                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";

                    if (hasAlbum) {
                        title += album;

                        if (hasArtist) {
                            title += ", " + artist;
                        }

                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        title += artist;

                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                if (track.isRemote()) {
                    desc = (title.length() > 0 ? title + " " : title) + track.url;
                }
                else {
                    desc = title;
                }
            }
            else if (track.url != null && track.url.length() > 0) {
                desc = track.url;
            }
        }

        return getString(R.string.listening_to, desc);
    }

    /**
     * Asks the manager to read the saved playlist file unless it is older than maxAge
     * milliseconds. The receiver registered in onStart handles the PLAYLIST_LOADED and
     * PLAYLIST_NOT_LOADED broadcasts that answer it.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent(
                "com.mivorio.dev897117.app1027671.Audio588501.PlaylistManager.action.LOAD", null, this,
                Audio588501_PlaylistManager.class);
        loadIntent
                .putExtra(
                        "com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME",
                        "Audio588501_playlist.json");
        loadIntent
                .putExtra(
                        "com.mivorio.dev897117.app1027671.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAge);

        startService(loadIntent);
    }

    /**
     * Fills the dialog 2 fields for a stream. Only an info object other than
     * ShoutcastInfo.empty(), compared by identity, adds the song title under the track title and
     * the status, listener, peak, maximum and bitrate lines joined by the platform line separator.
     * Album, artist and year are cleared in every case, so those sections stay hidden.
     */
    private void showTrackInfo(AudioItem track, ShoutcastInfo info) {
        String linesep = System.getProperty("line.separator");
        String heading;

        if (info != null && info != ShoutcastInfo.empty()) {
            heading = track.title;

            if (info.getSongTitle().length() > 0) {
                heading += linesep + linesep + info.getSongTitle();
            }

            trackInfoShoutcast = getString(info.online != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline);
            trackInfoShoutcast += linesep
                    + getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners);
            trackInfoShoutcast += linesep
                    + getString(R.string.metadata_peak_listeners,
                    info.peakListeners);
            trackInfoShoutcast += linesep
                    + getString(R.string.metadata_max_listeners,
                    info.maxListeners);
            trackInfoShoutcast += linesep
                    + getString(R.string.metadata_bitrate, info.bitrate);
        }
        else {
            heading = track.title;
            trackInfoShoutcast = "";
        }

        trackInfoTitle = heading;
        trackInfoAlbum = "";
        trackInfoArtist = "";
        trackInfoYear = "";
        trackInfoDescription = track.description;
    }

    /**
     * Clears the fetch state at once but posts the dialog swap to the handler. removeDialog(3),
     * the field updates and showDialog(2) therefore run later, in that order, on the handler's
     * thread. Scroll position resets to the top for the new content.
     */
    private void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo info) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    showTrackInfo(item, info);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewError(item.url);
                }
            });
        }
    }

    /**
     * Applies the mode to the local list and to the service's list. The service's list is
     * reshuffled only when it is not the same playlist as the local one, which was just shuffled.
     * The mode is persisted under PLAYLIST_MODE with a synchronous commit, and the toast is
     * skipped for a null or empty message.
     */
    private void setShuffleMode(ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist playing = audioService != null ? audioService.getPlaylist()
                : null;

        if (playing != null) {
            playing.shuffleMode = mode;

            if (mode == ShuffleMode.SHUFFLE
                    && (playlist != null ? !playing.isSamePlaylist(playlist)
                    : true)) {
                playing.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * A controls value of -1 leaves the strip background unchanged. The indicator value goes to
     * applyThemeColor, where -1 means the colour is derived from the toolbar theme.
     */
    @Override
    protected final void applyColors(int controls, int indicators) {
        if (controls != -1) {
            this.controlsColor = controls;

            LinearLayout controlContainer = (LinearLayout) findViewById(R.id.music_controls);

            if (controlContainer != null) {
                controlContainer.setBackgroundColor(controlsColor);
            }
        }

        applyThemeColor(indicators);
    }

    /**
     * Group ids encode the action and the item id carries the track index; onContextItemSelected
     * decodes both. Group 6 is info, 1 ringtone (only on devices with phone service), 2
     * notification, 3 alarm and 4 share. An invalid index builds no menu at all.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }

        AudioItem item = playlist.getItem(index);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (showRingtoneAction && hasCellularService()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }

        if (showNotificationAction) {
            menu.add(2, index, 0,
                    R.string.audio_context_menu_notification_sound);
        }

        if (showAlarmAction) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (showShareAction) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * Lower-cases the activity type, giving audio_event.
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio588501_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return adGate.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Request code 50 comes back from the write-settings screen opened by requestWriteSettings. If
     * writing is now allowed and a request is still pending, it moves on to the storage permission
     * step; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1
                        && pendingTrackIndex != -1) {
                    requestStoragePermissionAndSet(pendingPermissionRequest, pendingTrackIndex);
                }
            }
            else {
                pendingPermissionRequest = -1;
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
     * Transport presses become action intents to the service. Previous and next go to the service
     * only while it plays this playlist; otherwise they move the local cursor and rebind rows, or
     * toast when there is no list. Shuffle toggles between its two modes, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        final int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // The playlist is handed over before the PLAY intent so the service plays this
                // list, starting at the local current index or 0 when no list exists.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.mivorio.dev897117.app1027671.extra.TRACK_INDEX", playlist != null ? playlist
                        .getCurrentIndex() : 0);
                intent.putExtra(
                        "com.mivorio.dev897117.app1027671.extra.PLAYER_TYPE",
                        0);
                startService(intent);

                eventName();
                getString(R.string.Audio588501_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio588501");
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = trackList.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.next(AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = trackList.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            ShuffleMode mode = getShuffleMode();

            if (mode == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            RepeatMode mode = getRepeatMode();

            switch (mode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * The item id is the track index, and -1 means a menu entry not built by
     * onCreateItemContextMenu, which goes to the superclass. Groups 11 to 19 are handled here as
     * well even though that method does not add them. Some cases break out and still return true,
     * while others return true straight away.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int index = item.getItemId();

        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        final int groupId = item.getGroupId();

        switch (groupId) {
            // Sound requests need two grants. When system settings are already writable, it goes
            // straight to the storage permission step; otherwise the write-settings screen is
            // asked for first. The group number serves as the request type in both paths.
            case 1:
                if (showRingtoneAction) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(1, index);
                    }
                    else {
                        requestWriteSettings(
                                1,
                                index);
                    }
                }
                break;

            case 2:
                if (showNotificationAction) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(2, index);
                    }
                    else {
                        requestWriteSettings(
                                2,
                                index);
                    }
                }
                break;

            case 3:
                if (showAlarmAction) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(3, index);
                    }
                    else {
                        requestWriteSettings(
                                3,
                                index);
                    }
                }
                break;

            case 4:
                if (showShareAction) {
                    String url;
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);

                        if (track != null) {
                            // The share text comes from describeTrack. A zero-length result falls
                            // back to a label from TrackLabels for currentIndex.
                            url = describeTrack(track);

                            if (url.length() == 0) {
                                url = getString(R.string.listening_to,
                                        TrackLabels
                                                .getLabel(this, currentIndex));
                            }

                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", url);
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            case 6:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(index);

                    if (selected != null) {
                        pendingItem = selected;
                        showDialog(3);
                    }
                }

                break;

            // Plays a track after caching it. The AudioService PLAY intent, with track index,
            // playlist id, manager prefix, title and a pending intent to reload the saved
            // playlist, is wrapped in a PendingIntent for the cache service to fire when it
            // autoplays. Live streams and tracks that cannot be downloaded are skipped.
            case 11:
                if (playlist == null) {
                    break;
                }

                AudioItem track = playlist.getItem(index);

                if (track == null || !track.isDownloadable() || track.type.isLiveStream()) {
                    break;
                }

                Intent intent;
                // Each PendingIntent takes a fresh request code. PendingIntents to the same
                // component with equal request codes are treated as one and extras do not tell
                // them apart, so a shared code could make one playback request collide with
                // another.
                final int requestCode = RequestCodes.next();
                Playlist currentPlaylist = playlist;
                String title = track.title;
                intent = new Intent(
                        "com.mivorio.dev897117.app1027671.audio.action.PLAY",
                        null,
                        this,
                        AudioService.class);
                intent.putExtra(
                        "com.mivorio.dev897117.app1027671.extra.TRACK_INDEX",
                        index);
                intent.putExtra(
                        "com.mivorio.dev897117.app1027671.extra.PLAYER_TYPE",
                        0);

                if (currentPlaylist != null) {
                    intent.putExtra(
                            "com.mivorio.dev897117.app1027671.extra.PLAYLIST_ID",
                            currentPlaylist.id);
                }

                intent.putExtra(
                        "com.mivorio.dev897117.app1027671.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio588501_PlaylistManager.getActionPrefix());

                if (title != null && !title.isEmpty()) {
                    intent.putExtra(
                            "com.mivorio.dev897117.app1027671.extra.TITLE",
                            title);
                }

                Intent loadIntent = Audio588501_PlaylistManager.createLoadIntent(this,
                        "Audio588501_playlist.json");
                intent.putExtra(
                        "com.mivorio.dev897117.app1027671.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);

                if (pendingIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    break;
                }

                // When the cache service is not bound yet, the download is sent as an intent with
                // the track URL and autoplay on. When it is bound, the call is made directly.
                if (cacheService == null) {
                    intent = new Intent(
                            "com.mivorio.dev897117.app1027671.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra(
                            "com.mivorio.dev897117.app1027671.extra.FROM_URI",
                            track.url);
                    intent.putExtra(
                            "com.mivorio.dev897117.app1027671.extra.AUTOPLAY",
                            true);
                    intent.putExtra(
                            "com.mivorio.dev897117.app1027671.extra.AUTOPLAY_INTENT",
                            pendingIntent);
                    startService(intent);
                }
                else {
                    cacheService.downloadFile(track.url, false, true, pendingIntent);
                }

                eventName();
                getString(R.string.Audio588501_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio588501");

                return true;

            // Download without autoplay, through the bound service when there is one and through
            // an intent otherwise. Live streams and tracks that cannot be downloaded are skipped.
            case 12:
                if (playlist == null) {
                    break;
                }

                track = playlist.getItem(index);

                if (track == null || !track.isDownloadable() || track.type.isLiveStream()) {
                    break;
                }

                if (cacheService == null) {
                    intent = new Intent(
                            "com.mivorio.dev897117.app1027671.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra(
                            "com.mivorio.dev897117.app1027671.extra.FROM_URI",
                            track.url);
                    intent.putExtra(
                            "com.mivorio.dev897117.app1027671.extra.AUTOPLAY",
                            false);
                }
                else {
                    cacheService.download(track.url);
                    break;
                }

                startService(intent);

                return true;

            // Cancelling needs the bound cache service; without one nothing happens.
            case 13:
                if (playlist == null || cacheService == null) {
                    break;
                }

                track = playlist.getItem(index);

                if (track == null) {
                    break;
                }

                cacheService.cancelDownload(track.url);
                break;

            // Deletes the cached copy, directly when bound and through a DELETE intent otherwise.
            case 19:
                if (playlist == null) {
                    break;
                }

                track = playlist.getItem(index);

                if (track == null) {
                    break;
                }

                if (cacheService == null) {
                    intent = new Intent(
                            "com.mivorio.dev897117.app1027671.AudioCache.action.DELETE",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra(
                            "com.mivorio.dev897117.app1027671.extra.FROM_URI",
                            track.url);
                    startService(intent);
                }
                else {
                    cacheService.deleteCachedFile(track.url);
                    break;
                }

                return true;

            case 14:
            case 15:
                playTrack(index);

                eventName();
                getString(R.string.Audio588501_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio588501");
                break;

            // Pause and stop apply only when the service holds this playlist and the index is
            // valid. Auto-resume is turned off and the start position is reset first, so the
            // service does not pick up where it left off.
            case 16:
                if (audioService == null || playlist == null
                        || !playlist.isSamePlaylist(audioService.getPlaylist())
                        || !playlist.isValidIndex(index)) {
                    break;
                }

                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(intent);
                break;

            case 17:
                if (audioService == null || playlist == null
                        || !playlist.isSamePlaylist(audioService.getPlaylist())
                        || !playlist.isValidIndex(index)) {
                    break;
                }

                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
                break;

            // Resets a track's saved progress to 0. When the service is playing this playlist it
            // also seeks to 0. Rows are rebound only when something was reset.
            case 18:
                if (audioService == null || playlist == null) {
                    break;
                }

                boolean deleted = false;

                if (playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isValidIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    audioService.seekTo(0);

                    if (cacheService != null) {
                        String uri = playlist.getUri(index);
                        cacheService.setItemProgress(uri, 0);
                    }

                    deleted = true;
                }
                else if (cacheService != null) {
                    String uri = playlist.getUri(index);
                    cacheService.setItemProgress(uri, 0);
                    deleted = true;
                }

                if (deleted) {
                    RecyclerView.Adapter adapter = trackList.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Negative indexes are ignored; any other index is played and logged as a Play event.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);

        eventName();
        getString(R.string.Audio588501_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio588501");
    }

    /**
     * Builds the screen, restores saved fields and chooses how the playlist arrives. If the
     * manager is not already loading, an expandable list is requested from the saved file, while a
     * plain one is built from resource arrays and shown at once. If the manager is loading, the
     * expandable flag is recomputed only on a fresh start, because the saved state already holds
     * it, and the spinner shows while it expands.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio588501_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking a
            // new one.
            stub.setInflatedId(View.NO_ID);
            View inflatedContent = stub.inflate();

            if (inflatedContent == null) {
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

        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true); // improves performance
        trackLayout = new LinearLayoutManager(this);
        trackList.setLayoutManager(trackLayout);

        boolean restoring;

        if (savedInstanceState != null) {
            // A restore counts as restoring when the info dialog was open or a fetch was under
            // way, since either way the saved list must be read again without an age limit.
            restoring = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoring;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null) {
                restoring = true;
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

            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoring = false;
        }

        final Intent launchIntent = getIntent();

        if (launchIntent != null) {
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        if (!Audio588501_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist
                    .isExpandable(
                            this,
                            R.array.Audio588501_track_types,
                            R.array.Audio588501_track_files);

            if (playlistExpandable) {
                needsRefresh = true;
                // Max age 0 while restoring, otherwise 24 * 60 * 60000 = 86,400,000 ms, one day.
                loadPlaylist(restoring || showingTrackInfo ? 0
                        : 24 * 60 * 60000);
            }
            else {
                PlaylistExpander expander = new PlaylistExpander(
                        this);
                // The path becomes Audio588501/playlist_88; startPlaylistExpand sets the same
                // value.
                expander.path = "Audio588501/playlist_" + 88;
                expander = expander
                        .fromResources(
                                this,
                                R.array.Audio588501_track_files,
                                R.array.Audio588501_track_titles,
                                R.array.Audio588501_track_descriptions,
                                R.array.Audio588501_track_types);
                expander.expandMode = ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshTrackList();
            }
        }
        else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist
                        .isExpandable(
                                this,
                                R.array.Audio588501_track_types,
                                R.array.Audio588501_track_files);
                needsRefresh = playlistExpandable;
            }

            if (Audio588501_PlaylistManager
                    .isExpanding(this)) {
                toggleRefreshSpinner();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(
                this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();

        if (display != null) {
            displayRotation = display
                    .getRotation();
        }

        applyThemeColor(-1);
    }

    /**
     * A value of -1 derives the accent from the foreground colour of the toolbar theme, and leaves
     * the previous accent when that theme attribute resolves to 0. iconColor is a secondary colour
     * based on the accent. Play, pause, previous, next, title and times take the accent, while
     * shuffle and repeat take iconColor so they look inactive until their icon updaters switch
     * them to the accent.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int backgroundThemeId = ThemeUtils.getAttrResourceId(this,
                    R.attr.toolbar_theme);
            if (backgroundThemeId != 0) {
                color = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(
                        this, backgroundThemeId));
                accentColor = color;
            }
        }
        else {
            accentColor = color;
        }

        iconColor = accentColor;
        int backgroundThemeId = ThemeUtils.getAttrResourceId(this,
                R.attr.toolbar_theme);

        if (backgroundThemeId != 0) {
            iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(
                    this, backgroundThemeId), accentColor);
        }

        ImageView indicator = (ImageView) findViewById(R.id.play);

        if (indicator != null) {
            indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        indicator = (ImageView) findViewById(R.id.pause);

        if (indicator != null) {
            indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);

        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }

        TextView textView = (TextView) findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        indicator = (ImageView) findViewById(R.id.prev);

        if (indicator != null) {
            indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        indicator = (ImageView) findViewById(R.id.next);

        if (indicator != null) {
            indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        indicator = (ImageView) findViewById(R.id.indicator_shuffle);

        if (indicator != null) {
            indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        indicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (indicator != null) {
            indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Applies the mode to the service and the local list, updates the icon and persists it under
     * REPEAT_MODE. A null or empty message skips the toast.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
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
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev897117.app1027671.AudioActivity", MODE_PRIVATE);
    }

    /**
     * loadRepeatMode returns null only when getPrefs does. The stored value, OFF when none was
     * saved, therefore normally takes precedence over the playlist and service values below.
     */
    private Playlist.RepeatMode getRepeatMode() {
        RepeatMode mode = loadRepeatMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same precedence as getRepeatMode: the stored mode, SEQUENTIAL when none was saved, then the
     * playlist, the service and finally SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        ShuffleMode mode = loadShuffleMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * The stored string goes straight to valueOf, so it must be one of the enum constant names
     * written by setRepeatMode; any other string makes valueOf throw.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();

        return prefs != null ? RepeatMode.valueOf(prefs.getString(
                "REPEAT_MODE", RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();

        return prefs != null ? ShuffleMode.valueOf(prefs.getString(
                "PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Set only when needsRefresh holds as the menu is built. null means no refresh item, which
     * toggleRefreshSpinner takes as a reason to postpone.
     */
    private MenuItem refreshItem;

    /**
     * The share item is forced onto the action bar when sharing is enabled and removed otherwise.
     * The refresh item is kept only for expandable lists, and a spinner request recorded before
     * the menu existed starts now. The final inflation step is left to the superclass's
     * createOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareOption) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needsRefresh) {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressStartPending) {
                toggleRefreshSpinner();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(menuInflater, menu);
    }

    /**
     * Cancels any running info fetch and drops the service reference before the superclass tears
     * down.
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
     * Refresh saves the scroll position before re-expanding, so the list returns to the same rows.
     * The share text prefers the service's now-playing text plus a remote URL while it is
     * prepared, then describeTrack of the local current track, then a TrackLabels label.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                saveListState();
                startPlaylistExpand();

                eventName();
                getString(R.string.Audio588501_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio588501");

                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;

            case R.id.share:
                String text = "";
                String desc;

                if (audioService != null && audioService.isPrepared()) {
                    desc = audioService.getNowPlayingText();

                    // The now-playing text is used only when it is non-empty and is not the
                    // no_track placeholder.
                    if (desc != null && desc.length() > 0
                            && !desc.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, desc);
                    }

                    AudioItem track = audioService.getCurrentItem();

                    if (track != null && track.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }

                        text += track.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeTrack(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            TrackLabels.getLabel(this, currentIndex));
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", text);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;

            default:
                break;
        }

        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Each pause stores the first fully visible row and the playlist state, which
     * restoreListPosition reads back.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retaining = false;
    }

    /**
     * Fills a dialog each time it is prepared. For dialog 2 each section of artist, album, year,
     * stream status and description shows its heading, rule and text only when the text is
     * non-empty. For dialog 3 the info fetch is started here, so it runs again whenever the
     * framework prepares that dialog, including after recreation with pendingItem restored.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        TextView textView;
        View headingView, lineView;

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                textView = (TextView) trackInfoView
                        .findViewById(R.id.title_text);

                if (textView != null) {
                    String title = trackInfoTitle != null
                            && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title);

                    textView.setText(title);
                }

                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView
                        .findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
                }
                else {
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

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
                }
                else {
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

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
                }
                else {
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
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null
                        && trackInfoShoutcast.length() > 0) {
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
                }
                else {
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
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView
                        .findViewById(R.id.description_text);

                if (trackInfoDescription != null
                        && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out; scrolling straight away would act on the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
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
        }
        else if (id == 3) {
            final AudioItem trackItem = pendingItem;

            if (trackItem != null) {
                // Live streams get their info from an HtmlFetchTask. A URL whose last fetch failed
                // skips the network and shows empty stream info straight away.
                if (trackItem.type.isLiveStream()) {
                    if (isNewError(trackItem.url)) {
                        pendingItem = trackItem;
                        HtmlFetchTask.LoadCallback callback = new HtmlFetchTask.LoadCallback() {
                            @Override
                            public void onCancelled() {
                                infoTask = null;
                                pendingItem = null;
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }

                            @Override
                            public void onLoaded(ShoutcastInfo info) {
                                showTrackInfoDialog(trackItem,
                                        info != null ? info : ShoutcastInfo.empty());
                            }

                            @Override
                            public void onError(String url, int code) {
                                // The failing URL is remembered before the dialog shows, so the
                                // next request for this stream takes the isNewError shortcut.
                                lastBadHtml = url;
                                showTrackInfoDialog(trackItem, ShoutcastInfo.empty());
                            }
                        };

                        HtmlFetchTask fetchTask = new HtmlFetchTask(
                                callback);
                        infoTask = fetchTask;
                        fetchTask.execute(new String[]{trackItem.url});
                        return;
                    }

                    showTrackInfoDialog(trackItem, ShoutcastInfo.empty());
                    return;
                }

                pendingItem = trackItem;
                TrackInfoListener callback = new TrackInfoListener() {
                    @Override
                    public void onCancelled() {
                        infoTask = null;
                        pendingItem = null;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }

                    // A null result falls back to the item's own title with empty artist, album
                    // and year. In both cases the description comes from the item and the scroll
                    // resets.
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        infoTask = null;
                        pendingItem = null;
                        removeDialog(3);

                        if (info != null) {
                            trackInfoTitle = info.title;
                            trackInfoArtist = info.artist;
                            trackInfoAlbum = info.album;
                            trackInfoYear = info.year;
                        }
                        else {
                            trackInfoTitle = trackItem.title;
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                        }

                        trackInfoShoutcast = "";
                        trackInfoDescription = trackItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };

                // Bundled assets are read through an AssetFileDescriptor with AssetInfoTask; every
                // other track goes to MetadataFetchTask with its URL.
                if (trackItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(
                            callback);
                    infoTask = assetTask;

                    try {
                        String url = trackItem.url;
                        String folder = playlist != null ? playlist.folder : null;

                        // A non-empty playlist folder is prefixed. Example: folder music and URL
                        // a.mp3 open music/a.mp3.
                        if (folder != null && !"".equals(folder)) {
                            url = folder + "/" + url;
                        }

                        AssetFileDescriptor assetDescriptor = getAssets()
                                .openFd(url);
                        assetTask.execute(new AssetFileDescriptor[]{assetDescriptor});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    trackInfoTitle = trackItem.title;
                                    trackInfoArtist = "";
                                    trackInfoAlbum = "";
                                    trackInfoYear = "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = trackItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }

                        return;
                    }
                }

                MetadataFetchTask remoteTask = new MetadataFetchTask(callback);
                infoTask = remoteTask;
                remoteTask.execute(new String[]{trackItem.url});
                return;
            }

            // With no pending item there is nothing to fetch, so the progress dialog is removed on
            // the next handler turn.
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
     * Checks the submenu entry that matches the current shuffle mode and repeat mode. Repeat modes
     * other than ONE_TRACK and ALL_TRACKS check the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            MenuItem subItem;
            SubMenu submenu = item.getSubMenu();

            if (submenu != null) {
                subItem = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);

                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            MenuItem subItem;
            SubMenu submenu = item.getSubMenu();

            if (submenu != null) {
                int mode = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        mode = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        mode = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                subItem = submenu.findItem(mode);

                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Reads from the activity's own preferences file, which getPreferences keeps separate from the
     * file returned by getPrefs. A missing key scrolls to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);

            if (trackLayout != null) {
                trackLayout.scrollToPosition(position);
            }
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, for example in
     * an empty list, and that is stored as 0. The playlist's player state and current index are
     * written in the same commit.
     */
    private void saveListState() {
        if (trackLayout == null) {
            return;
        }

        int position = trackLayout.findFirstCompletelyVisibleItemPosition();

        if (position == -1) {
            position = 0;
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putInt("listIndex", position);

                if (playlist != null) {
                    editor.putString("playerState",
                            playlist.playerState.name());
                    editor.putInt("currentTrack",
                            playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * The request code is the sound type set in requestStoragePermissionAndSet: 1 ringtone, 2
     * notification, 3 alarm. A grant applies it to the pending track. The pending request is
     * cleared afterwards whether or not permission was granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex,
                            RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex,
                            RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);
        }

        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable lists refresh on restart. An EXPANDED status re-expands from resources, and
     * a SAVED status reloads the file with a one-day age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (!playlistExpandable) {
            return;
        }

        AdManager.refresh();
        PlaylistStatus status = Audio588501_PlaylistManager
                .readStatus(this);

        if (status == PlaylistStatus.EXPANDED) {
            startPlaylistExpand();
        }
        else if (status == PlaylistStatus.SAVED) {
            loadPlaylist(24 * 60 * 60000);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The dialog's scroll offset is read live only while the info dialog is showing; otherwise no
     * TrackInfoScrollY key is written and onCreate restores 0. The pending item is stored only
     * when a fetch is under way.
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
                outState.putInt("TrackInfoScrollY",
                        trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription",
                trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady",
                progressStartPending);
        outState.putBoolean("NeedRefreshAction",
                needsRefresh);
        outState.putBoolean("PlaylistIsExpandable",
                playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the cache and audio services with BIND_AUTO_CREATE and registers three local
     * receivers. Each receiver is created only when its field is null, so a second onStart without
     * an onStop does not register twice. updatePlaybackUi at the end usually runs before the
     * service connects and shows the idle state, and onServiceConnected repeats it.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (!cacheServiceBound) {
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev897117.app1027671.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra(
                    "com.mivorio.dev897117.app1027671.extra.PLAYER_TYPE",
                    0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev897117.app1027671.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev897117.app1027671.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev897117.app1027671.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver,
                        filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.mivorio.dev897117.app1027671.Audio588501.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter
                    .addAction("com.mivorio.dev897117.app1027671.Audio588501.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter
                    .addAction("com.mivorio.dev897117.app1027671.Audio588501.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter
                    .addAction("com.mivorio.dev897117.app1027671.Audio588501.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter
                    .addAction("com.mivorio.dev897117.app1027671.Audio588501.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver,
                        playlistFilter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Reverses onStart: unbinds both services, unregisters the receivers and cancels the cache
     * task. An expandable list is saved unless the manager is already saving. View caches are set
     * to null so the next updatePlaybackUi looks the views up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        showTrackTitle();
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (playlistExpandable
                && !Audio588501_PlaylistManager
                .isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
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
        stopRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The local cursor moves first, even when playback cannot start, because a missing track or a
     * missing service returns early. The service then gets the list and a PLAY intent for the
     * index. The title view reference is dropped so setTrackTitle looks it up again. When not yet
     * bound, the PLAY intent itself is used to bind.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();

            AudioItem track = adapter != null ? (AudioItem) adapter
                    .getItem(trackIndex) : null;

            if (track == null || audioService == null) {
                return;
            }
        }

        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoResume(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this,
                audioService.getClass());
        intent.putExtra("com.mivorio.dev897117.app1027671.extra.TRACK_INDEX", trackIndex);
        startService(intent);

        trackTitleView = null;

        if (serviceBound) {
            updatePlaybackUi();
        }
        else {
            bindRequested = true;
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
    }

    /**
     * Creates the adapter on the first call, with this activity as both click listeners, and swaps
     * the list into it afterwards. Autoplay happens only when the service is preparing, or is
     * paused on a different playlist. Example: AutoPlayTrack 3 with the service paused on another
     * list plays track 3. The index is cleared whether or not it played.
     */
    private void refreshTrackList() {
        if (trackList == null) {
            return;
        }

        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio588501));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList
                    .getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean same = playlist.isSamePlaylist(audioService.getPlaylist());

                if ((audioService.getState() == PlaybackState.Preparing)
                        || (audioService.isPaused() && !same)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else {
                if (!autoPlayPending) {
                    return;
                }

                final boolean same = playlist.isSamePlaylist(audioService.getPlaylist());

                if ((audioService.getState() == PlaybackState.Preparing)
                        || (audioService.isPaused() && !same)) {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    // Hands the freshly loaded playlist to the service, keeping the playing track selected
    private void syncServicePlaylist(Playlist loaded) {
        if (audioService == null || loaded == null) {
            return;
        }

        Playlist serviceList = audioService.getPlaylist();

        if (serviceList != null) {

            // The service holds a different object. If it is not the same playlist, the method
            // returns without calling setPlaylist, so the service keeps its own list.
            if (serviceList != playlist) {
                if (!serviceList.isSamePlaylist(loaded)) {
                    return;
                }

                // The service list's index is trusted only when the item it points to matches the
                // service's current item. Otherwise the current item is searched in the loaded
                // list, first as an item and then by URL. Example: the playing track sits at index
                // 4 in the old list and index 2 in the reloaded one, so indexOf finds 2.
                int trackIndex = serviceList.getCurrentIndex();

                if (trackIndex == -1
                        || !AudioItem.areSame(serviceList.getItem(trackIndex), audioService.getCurrentItem())) {
                    AudioItem current = audioService.getCurrentItem();

                    if (current != null) {
                        trackIndex = loaded.indexOf(current);

                        if (trackIndex == -1) {
                            trackIndex = loaded.indexOfUri(current.url);
                        }
                    }
                    else {
                        trackIndex = -1;
                    }
                }

                if (loaded.isValidIndex(trackIndex)) {
                    loaded.setCurrentIndex(trackIndex);
                }
            }

            // The loaded list takes over the service's playback state before it replaces the
            // service's list.
            loaded.playerState = audioService.getState();
        }

        audioService.setPlaylist(loaded);
        audioService.startPosition = 0;
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path the service gives for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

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
     * Records the request and asks the user first. OK opens the system write-settings screen for
     * this package with request code 50, which onActivityResult handles. Cancel, any other button
     * and back-cancelling drop the request.
     */
    private void requestWriteSettings(int requestType, int trackIndex) {
        pendingPermissionRequest = requestType;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev897117.app1027671"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * With storage permission already granted the sound is set at once. Without it, a rationale
     * dialog comes first when the system suggests one, and otherwise the permission is requested
     * directly. The request type is the request code, so onRequestPermissionsResult can tell which
     * sound to set.
     */
    private void requestStoragePermissionAndSet(int requestType,
                                                final int trackIndex) {
        pendingPermissionRequest = requestType;
        pendingTrackIndex = trackIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat
                    .shouldShowRequestPermissionRationale(
                            this,
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat
                                                .requestPermissions(
                                                        Audio588501.this,
                                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        pendingPermissionRequest);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }

            ActivityCompat
                    .requestPermissions(
                            this,
                            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            requestType);
            return;
        }

        switch (requestType) {
            case 1:
                setTrackAsSound(trackIndex,
                        RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setTrackAsSound(trackIndex,
                        RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Checks run in order: storage mounted, a playlist exists, the index gives an item, the item
     * is not a live stream, and ringtones also need phone service. Only then does
     * SetRingtoneService receive the item, the playlist folder and the RingtoneManager type.
     */
    private void setTrackAsSound(int trackIndex, int soundType) {
        if (!isStorageMounted()) {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;

        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(soundType)), Toast.LENGTH_LONG)
                    .show();
            return;
        }

        if (!hasCellularService() && soundType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra(
                "com.mivorio.dev897117.app1027671.SetRingtoneService.AUDIO_ITEM",
                item);
        intent.putExtra(
                "com.mivorio.dev897117.app1027671.SetRingtoneService.AUDIO_FOLDER",
                playlist.folder);
        intent.putExtra(
                "com.mivorio.dev897117.app1027671.SetRingtoneService.RINGTONE_TYPE",
                soundType);
        startService(intent);
    }

    /**
     * Maps the three RingtoneManager types to display names and throws for any other value.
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
                throw new IllegalArgumentException("Invalid type: "
                        + String.valueOf(soundType));
        }

        return getString(resId);
    }

    /**
     * statusText is updated even when no view is found, so saved state and the no_track
     * comparisons follow the latest title.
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

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Hides play and shows pause only when the flag is true and the service holds this playlist;
     * otherwise the reverse. Exactly one of the two found buttons is visible afterwards.
     */
    private void updatePlayPauseButtons(boolean isPrepared) {
        boolean isPlaying = isPrepared && isPlayingThisPlaylist();
        ImageButton button = playButton;

        if (button == null) {
            button = (ImageButton) findViewById(R.id.play);
            playButton = button;
        }

        if (button != null) {
            if (isPlaying) {
                button.setVisibility(View.GONE);
            }
            else {
                button.setVisibility(View.VISIBLE);
            }
        }

        button = pauseButton;

        if (button == null) {
            button = (ImageButton) findViewById(R.id.pause);
            pauseButton = button;
        }

        if (button != null) {
            if (isPlaying) {
                button.setVisibility(View.VISIBLE);
            }
            else {
                button.setVisibility(View.GONE);
            }
        }
    }

    /**
     * OFF uses the plain repeat icon in the muted iconColor. ONE_TRACK uses the repeat-one icon
     * and ALL_TRACKS the plain icon, both in the accent. Any other value falls back to the OFF
     * look.
     */
    private void updateRepeatIcon(RepeatMode mode) {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);

        if (button != null) {
            switch (mode) {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SHUFFLE only recolours to the accent and keeps whatever drawable is set. SEQUENTIAL and any
     * other value reset the shuffle icon in iconColor.
     */
    private void updateShuffleIcon(ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(accentColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                    shuffleIndicator
                            .setImageDrawable(getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(iconColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator
                            .setImageDrawable(getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(iconColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The check most playback paths depend on: the service exists, a local list exists, and the
     * service's list is the same playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * OK and Cancel share one listener and are told apart by the which argument, BUTTON_POSITIVE
     * or BUTTON_NEGATIVE.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);

        builder.create().show();
    }

    /**
     * Settings.System.canWrite exists from API 23. Below that, writing settings needs no runtime
     * grant, so it is treated as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ?
                true : Settings.System.canWrite(this);
    }

    /**
     * A missing TelephonyManager counts as phone service. Otherwise phone type NONE, as on a
     * Wi-Fi-only device, hides the ringtone menu entry and makes setTrackAsSound refuse ringtones.
     */
    private boolean hasCellularService() {
        TelephonyManager phone = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        if (phone == null) {
            return true;
        }

        return phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Publishes a playlist built from the path and modes through setLoadedPlaylist before starting
     * the EXPAND service. The intent passes the four resource array ids and the file name and asks
     * for a save after expanding. The spinner starts here; a PLAYLIST_EXPANDED broadcast or an
     * ERROR_EXPANDING status stops it.
     */
    private void startPlaylistExpand() {
        final Intent expandIntent = new Intent(
                "com.mivorio.dev897117.app1027671.Audio588501.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio588501_PlaylistManager.class);
        final PlaylistExpander expander = new PlaylistExpander(this);
        expander.path = "Audio588501/playlist_" + 88;
        expander.expandMode = ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Playlist placeholder = expander.build();
        Audio588501_PlaylistManager.setLoadedPlaylist(placeholder);
        expandIntent
                .putExtra(
                        "com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio588501_track_files);
        expandIntent
                .putExtra(
                        "com.mivorio.dev897117.app1027671.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio588501_track_titles);
        expandIntent
                .putExtra(
                        "com.mivorio.dev897117.app1027671.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio588501_track_descriptions);
        expandIntent
                .putExtra(
                        "com.mivorio.dev897117.app1027671.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio588501_track_types);
        expandIntent
                .putExtra(
                        "com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME",
                        "Audio588501_playlist.json");
        expandIntent
                .putExtra(
                        "com.mivorio.dev897117.app1027671.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        true);

        startService(expandIntent);
        toggleRefreshSpinner();
    }

    /**
     * Dialog 2 inflates the info layout into trackInfoView, which onPrepareDialog and
     * onSaveInstanceState read. Both OK and cancel clear showingTrackInfo, so the dialog is not
     * restored later. Dialog 3 is an indeterminate progress dialog whose cancel stops the running
     * fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                final LayoutInflater inflater = LayoutInflater
                        .from(this);
                trackInfoView = inflater.inflate(
                        R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;

            case 3:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling with no task running leaves the dialog to close by itself and
                        // keeps pendingItem.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * A null or empty message shows nothing. The Toast is created once with empty text and then
     * reused, so its text is replaced on each call.
     */
    private void showToast(String message) {
        if (message == null || message.length() == 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * False for a null URL, so a live stream without a URL goes straight to the empty-info dialog.
     */
    private boolean isNewError(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState());
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.mivorio.dev897117.app1027671.SetRingtoneService.RINGTONE_SET"
                    .equals(action)) {
                "com.mivorio.dev897117.app1027671.SetRingtoneService.ERROR"
                        .equals(action);
            }
        }
    }

    /**
     * Loaded and expanded lists replace the local one and take the stored repeat and shuffle
     * modes. They are then synced to the service, rebound and shown in the icons. autoPlay is
     * worked out before the replacement: it holds when the service exists and has no list, or
     * holds one that isSamePlaylist matches with the old local list. NOT_LOADED starts an
     * expansion from resources, and an ERROR with status ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev897117.app1027671.Audio588501.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                final boolean autoPlay = !(audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist()
                        .isSamePlaylist(playlist));
                final RepeatMode repeatMode = getRepeatMode();
                final ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedList = Audio588501_PlaylistManager
                        .getLoadedPlaylist();

                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded list is saved again at once; an expanded one is not, because its
                    // intent already asked the manager to save after expanding.
                    savePlaylist();

                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();

                    // A service that is paused on this playlist when the list arrives gets its
                    // blink timer started. This matches the Paused handling in
                    // AudioServiceReceiver.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev897117.app1027671.Audio588501.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                startPlaylistExpand();
            }
            else if ("com.mivorio.dev897117.app1027671.Audio588501.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                final boolean autoPlay = !(audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist()
                        .isSamePlaylist(playlist));
                final RepeatMode repeatMode = getRepeatMode();
                final ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedList = Audio588501_PlaylistManager
                        .getLoadedPlaylist();

                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshSpinner();
            }
            else if (!"com.mivorio.dev897117.app1027671.Audio588501.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.mivorio.dev897117.app1027671.Audio588501.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status string must name a PlaylistStatus constant, since it goes straight to
                // valueOf.
                String statusString = intent
                        .getStringExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus
                            .valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service holds this playlist. STATE_CHANGED names a
     * PlaybackState: Preparing shows the now-playing title and resets progress, Playing refreshes
     * everything, Paused starts the blink timer, and Stopped resets progress and blanks the title
     * unless it already reads no_track. The rows are rebound after any state change.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            RecyclerView.Adapter adapter;
            String errorMessage;

            if ("com.mivorio.dev897117.app1027671.broadcast.STATE_CHANGED"
                    .equals(action)) {
                String stateTxt = intent
                        .getStringExtra("com.mivorio.dev897117.app1027671.extra.STATE");
                intent.getIntExtra(
                        "com.mivorio.dev897117.app1027671.extra.PLAYER_TYPE",
                        0);

                switch (PlaybackState.valueOf(stateTxt)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService
                                    .getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        showTrackTitle();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        showTrackTitle();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }

                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        showTrackTitle();

                        if (statusText != null
                                && !statusText
                                .equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                adapter = trackList.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev897117.app1027671.broadcast.POSITION_CHANGED"
                    .equals(action)) {
                if (seekBar != null) {
                    final int position = intent
                            .getIntExtra(
                                    "com.mivorio.dev897117.app1027671.extra.SEEK_POSITION",
                                    0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter
                            .format(position));
                }
            }
            else if ("com.mivorio.dev897117.app1027671.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String titleText = intent
                        .getStringExtra("com.mivorio.dev897117.app1027671.extra.NOW_PLAYING_TEXT");

                // Empty text becomes no_track. While stopped, with a real title on screen, the new
                // text is replaced by an empty title.
                if (titleText == null || titleText.length() == 0) {
                    titleText = getString(R.string.no_track);
                }
                else if (audioService != null
                        && audioService.getState() == PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    titleText = "";
                }

                setTrackTitle(titleText);
            }
            else if (!"com.mivorio.dev897117.app1027671.broadcast.TRACK_CHANGED"
                    .equals(action)
                    && "com.mivorio.dev897117.app1027671.broadcast.ERROR"
                    .equals(action)) {
                errorMessage = intent
                        .getStringExtra("com.mivorio.dev897117.app1027671.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * After binding, the controls are refreshed and a service paused on this playlist starts the
     * blink timer. A non-empty service list that matches the local one replaces it, so both share
     * one object; a service without a list, or with an empty one, takes the local list instead.
     * Any pending autoplay then runs and the shuffle and repeat icons update.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();

            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == PlaybackState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();

                    if (serviceList != null && serviceList.size() != 0) {
                        if (playlist.isSamePlaylist(serviceList)) {
                            playlist = serviceList;
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) trackList
                                    .getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(serviceList);
                            }
                        }
                    }
                    else {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                    }

                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    }
                    else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cache service switches to the shared file before merging this activity's own
            // cache file into it; mergeAndDelete runs second.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio588501_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cachedState = null;
        }
    };

    /**
     * Brings cache records in line with the files on disk and with playback, off the UI thread.
     * owner must be assigned before execute, because doInBackground reads it without a check. The
     * loop stops early when the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {
        Audio588501 owner;

        @Override
        protected final Boolean doInBackground(Object[] params) {
            boolean updated = false;

            if (owner.playlist != null && owner.cacheService != null) {
                boolean keepCached = CachePrefs.isCacheEnabled();
                boolean queueDownloads = CachePrefs.isAutoDownloadEnabled();

                // With a service: a completed record whose file is gone, or whose caching is off,
                // is marked incomplete. A DOWNLOADED record becomes completed or NONE depending on
                // the file. A QUEUED record starts downloading when auto-download is on. A record
                // marked PLAYING or STREAMING that is not the current track becomes STOPPED.
                if (owner.audioService != null) {
                    boolean isSameList = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem current = isSameList ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int size = owner.playlist.size();

                    for (int i = 0; i < size
                            && !this.isCancelled(); ++i) {
                        AudioItem track = owner.playlist.getItem(i);

                        if (track == null) {
                            continue;
                        }

                        String url = track.url;
                        boolean isCurrent = track.isSameAs(current);

                        if (owner.cacheService.hasItem(url)) {
                            CacheItem item = owner.cacheService.getCacheItem(url);

                            if (item.completed) {
                                if (!(keepCached && owner.cachedFileExists(item.fileName))) {
                                    owner.cacheService.setItemCompleted(url, false);
                                    updated = true;
                                }
                            }
                            else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                if (keepCached && owner.cachedFileExists(item.fileName)) {
                                    owner.cacheService.setItemCompleted(url, true);
                                }
                                else {
                                    owner.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                }

                                updated = true;
                            }

                            CacheItem.CacheState state = item.state;

                            if (queueDownloads && state == CacheItem.CacheState.QUEUED) {
                                if (track.isDownloadable() && !track.type.isLiveStream()) {
                                    owner.cacheService.download(track.url);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING)
                                    && (!isSameList || !isCurrent)) {
                                owner.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                updated = true;
                            }
                        }

                        // The current track's record follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused. A stopped service leaves the record
                        // unchanged.
                        if (isSameList && isCurrent) {
                            CacheItem.CacheState newState;

                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    newState = CacheItem.CacheState.STREAMING;
                                }
                                else {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            }
                            else {
                                if (!owner.audioService.isPaused()) {
                                    continue;
                                }

                                newState = CacheItem.CacheState.PAUSED;
                            }

                            owner.cacheService.setItemState(url, newState);
                            updated = true;
                        }
                    }
                }
                else {
                    // Without a service only completion is reconciled: completed records keep
                    // their flag only when caching is on and the file exists, and DOWNLOADED
                    // records become completed or NONE. Playback states are left untouched.
                    int size = owner.playlist.size();

                    for (int i = 0; i < size
                            && !this.isCancelled(); ++i) {
                        AudioItem track = owner.playlist.getItem(i);

                        if (track == null) {
                            continue;
                        }

                        String url = track.url;

                        if (owner.cacheService.hasItem(url)) {
                            CacheItem item = owner.cacheService.getCacheItem(url);

                            if (item.completed) {
                                if (keepCached && owner.cachedFileExists(item.fileName)) {
                                    continue;
                                }

                                owner.cacheService.setItemCompleted(url, false);
                            }
                            else {
                                if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }

                                if (keepCached && owner.cachedFileExists(item.fileName)) {
                                    owner.cacheService.setItemCompleted(url, true);
                                }
                                else {
                                    owner.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                }
                            }

                            updated = true;
                        }
                    }
                }
            }
            else if (owner.playlist != null) {
                AudioCacheService service = owner.cacheService;
            }

            return updated;
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // The rows are rebound only when the pass changed a record and was not cancelled.
            if (!this.isCancelled() && result &&
                    owner.trackList != null) {
                RecyclerView.Adapter adapter = owner.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
