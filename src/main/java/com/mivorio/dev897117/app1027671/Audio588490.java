/*
 * Shows a list of audio tracks in a RecyclerView with play, pause, previous, next, shuffle, repeat
 * and seek controls, and hands the actual playback to a bound AudioService and the downloads to a
 * bound AudioCacheService. An expandable playlist is loaded and expanded by the playlist manager
 * service, which reports back through local broadcasts to PlaylistManagerReceiver; any other
 * playlist is built at once from bundled resource arrays. onStart binds both services and
 * registers three receivers, and onStop undoes this and saves the playlist, so every service call
 * depends on the connection callbacks having set audioService or cacheService. Shuffle and repeat
 * modes are kept in shared preferences and written into both the local playlist and the service's
 * playlist. A per-track context menu drives playback, caching, sharing, a track-info dialog and
 * setting a track as ringtone, notification or alarm sound, the last behind two permission checks.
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
 * An activity to display a list of audio recordings along with playback controls.
 * Playback is done by the {@link AudioService} service, which
 * provides background Audio functionality.
 */
public class Audio588490
        extends MivorioActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.TrackClickListener {

    /**
     * Static variables and functions
     */
    private static boolean firstRun = true;
    /**
     * Static, so one gate is shared by every instance of this activity; shouldShowAds asks it
     * whether ads may be shown.
     */
    private static MivorioActivity.AdGate checker = new MivorioActivity.AdGate();

    /**
     * Obtained in onCreate and used by onStart and onStop to register and unregister the three
     * receivers, so it must exist before the first onStart, which the activity lifecycle
     * guarantees.
     */
    private LocalBroadcastManager mBroadcastManager;

    /**
     * Blinks the current time while playback is paused
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        // Each run flips the current-time view once. Starting from titleVisible false, the first
        // tick hides the text and the second shows it again, which makes the paused position
        // blink. showCurrentTime stops the timer and forces the view visible.
        @Override
        public void run() {
            // The view is looked up lazily by setCurrentTimeText, so blinking does nothing until a
            // time has been written at least once.
            if (currentTimeView != null) {
                if (titleVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleVisible = !titleVisible;
            }
        }
    });
    /**
     * Kept from the last applyColors call that passed a real colour; -1 leaves it unchanged.
     */
    private int backgroundColor;

    /**
     * Looked up again on every refreshPlaybackUi call and cleared in onStop, so each handler that
     * touches it checks it for null first.
     */
    private SeekBar seekBar;
    /**
     * The text last passed to setTrackTitle. It is saved and restored with the instance state, and
     * compared against the no_track placeholder to decide whether newer service text may overwrite
     * it.
     */
    private String statusText;

    /**
     * Utility functions...
     */
    private boolean isOwnPlaylistActive() {
        /**
         * Returns true if the audio service is playing this activity's playlist.
         */
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Tracks whether this application is bound to {@link AudioService}
     */
    private boolean serviceBound = false;
    /**
     * True from the moment a bind to AudioService is requested until onStop. Together with
     * serviceBound it keeps onStart from issuing a second bind while one is still pending.
     */
    private boolean serviceBinding = false;

    /**
     * Set from the return value of bindService, so a bind that fails is tried again on the next
     * onStart. The connection callbacks set it to true on connect and to false on disconnect.
     */
    private boolean cacheBound;
    /**
     * Null until cacheConnection connects. Every context-menu path falls back to sending an intent
     * to AudioCacheService when it is null.
     */
    private AudioCacheService cacheService;

    /**
     * Index passed to TrackLabels.getLabel to build the fallback share text when no other text
     * could be produced.
     */
    int playingIndex = -1;

    /**
     * Save some references to controls for performance
     */
    private ImageButton playButton;
    /**
     * Cached lazily alongside playButton; updatePlayPauseButtons keeps exactly one of the two
     * visible.
     */
    private ImageButton pauseButton;

    /**
     * Assigned in onCreate. playTrack, the receivers and several menu handlers call getAdapter on
     * it without a null check, so they rely on onCreate having run.
     */
    protected RecyclerView recyclerView;
    /**
     * Reused by saveListPosition and restoreListPosition to read and restore the first visible
     * row.
     */
    protected LinearLayoutManager layoutManager;

    // region Context Menu
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Each added item carries the track index as its item id and the action as its group id,
        // so onContextItemSelected can recover both. Nothing is added for an index the playlist
        // rejects.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem selection = playlist.getItem(index);
            // When a valid index still yields no item, a generic header is shown and the info
            // entry is left out, because there is nothing to look up.
            if (selection != null) {
                menu.setHeaderTitle(selection.title);
                menu.add(CONTEXT_MENU_INFO_BLOCK, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices that hasTelephony accepts, matching the
            // check setSound makes later.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(CONTEXT_MENU_RINGTONE_BLOCK, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CONTEXT_MENU_NOTIFICATION_BLOCK, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXT_MENU_ALARM_BLOCK, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_MENU_SHARE_BLOCK, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Routes a context-menu choice by its group id; the item id is the track index that
     * onCreateItemContextMenu stored.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        String text;

        Intent intent;

        // An id of -1 means the item was not created with a track index, so the superclass handles
        // it.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        // The group ids are the CONTEXT_MENU_* constants at the end of the class. Ringtone,
        // notification and alarm share one pattern: write-settings permission first, then the
        // storage check in setSoundWithPermission.
        switch (item.getGroupId()) {
            case CONTEXT_MENU_INFO_BLOCK:
                if (playlist != null) {
                    AudioItem selection = playlist.getItem(index);
                    if (selection != null) {
                        // pendingItem is stored before showDialog because onPrepareDialog reads it
                        // to start the info fetch for this track.
                        pendingItem = selection;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }

                break;
            case CONTEXT_MENU_RINGTONE_BLOCK:
                if (ringtoneEnabled) {
                    // On Android M and newer, changing system sounds needs the write-settings
                    // grant from the system screen. requestWriteSettingsPermission remembers the
                    // group and index so that onActivityResult can carry on once the user returns.
                    if (canWriteSettings()) {
                        setSoundWithPermission(CONTEXT_MENU_RINGTONE_BLOCK, index);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_RINGTONE_BLOCK, index);
                    }
                }
                break;
            case CONTEXT_MENU_NOTIFICATION_BLOCK:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(CONTEXT_MENU_NOTIFICATION_BLOCK, index);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_NOTIFICATION_BLOCK, index);
                    }
                }
                break;
            case CONTEXT_MENU_ALARM_BLOCK:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(CONTEXT_MENU_ALARM_BLOCK, index);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_ALARM_BLOCK, index);
                    }
                }
                break;
            case CONTEXT_MENU_SHARE_BLOCK:
                // Reset to null so that nothing is started when the playlist or the item is
                // missing; only the toast is shown in those cases.
                intent = null;
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem selection = playlist.getItem(index);
                        if (selection != null) {
                            // buildNowPlayingText wraps the title, details and URL in the
                            // listening_to string. The label for playingIndex is used only when
                            // that result comes back empty.
                            text = buildNowPlayingText(selection);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, TrackLabels.getLabel(this, playingIndex));
                            }
                            // A plain-text ACTION_SEND lets the user pick any app that accepts
                            // shared text.
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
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

            // Downloads the track and then starts playback. Live streams and items that are not
            // downloadable are skipped without any message.
            case CONTEXT_MENU_CACHE_AND_PLAY_BLOCK:
                if (playlist != null) {
                    AudioItem selection = playlist.getItem(index);
                    if (selection != null && selection.isDownloadable() && !selection.type.isLiveStream()) {
                        // A fresh request code keeps the pending intents for different tracks
                        // apart. PendingIntent treats intents that differ only in extras as the
                        // same, so reusing one code would overwrite an earlier track's extras.
                        int requestCode = RequestCodes.next();
                        Playlist localPlaylist = playlist;
                        String title = selection.title;

                        // intent that starts playback once the download is ready
                        intent = new Intent(ACTION_PLAY, null, this, AudioService.class);

                        // Player type 0 and the track index tell AudioService what to play once
                        // the download finishes; the playlist id is added only when a playlist
                        // exists.
                        intent.putExtra(EXTRA_TRACK_INDEX, index);
                        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                        if (localPlaylist != null) {
                            intent.putExtra(EXTRA_PLAYLIST_ID, localPlaylist.id);
                        }
                        intent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Audio588490_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra(EXTRA_TITLE, title);
                        }
                        // A second service PendingIntent, under its own request code, reloads the
                        // saved playlist file. It travels inside the play intent, so the service
                        // can get the playlist back even if this activity is gone.
                        Intent loadIntent = Audio588490_PlaylistManager.buildLoadIntent(this, PLAYLIST_FILENAME);
                        intent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        // The download is started only when the pending play intent exists;
                        // otherwise the user is told the service could not be started.
                        if (pendingIntent != null) {
                            // When bound, the service is called directly. Otherwise the same
                            // request is sent as an ACTION_CACHE_DOWNLOAD intent carrying the URL,
                            // autoplay true and the pending play intent.
                            if (cacheService != null) {
                                cacheService.downloadFile(selection.url, false, true, pendingIntent);
                            } else {
                                intent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI, selection.url);
                                intent.putExtra(EXTRA_AUTOPLAY, true);
                                intent.putExtra(EXTRA_AUTOPLAY_INTENT, pendingIntent);
                                startService(intent);
                            }

                            // track event
                            getEventName();
                            getString(R.string.Audio588490_activity_title);
                            // Logs a Play event with the fixed category and label; the same call
                            // follows every path in this class that starts playback.
                            Analytics.logEvent(ANALYTICS_CATEGORY, "Play", ANALYTICS_LABEL);
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Download only: the same item checks as above, but autoplay is false and no play
            // intent is attached.
            case CONTEXT_MENU_CACHE_BLOCK:
                if (playlist != null) {
                    AudioItem selection = playlist.getItem(index);
                    if (selection != null && selection.isDownloadable() && !selection.type.isLiveStream()) {
                        if (cacheService == null) {
                            intent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, selection.url);
                            intent.putExtra(EXTRA_AUTOPLAY, false);
                            startService(intent);
                        } else {
                            cacheService.download(selection.url);
                        }
                    }
                }
                break;

            case CONTEXT_MENU_QUEUE_CACHE_BLOCK:
                // Needs a bound cache service. The item is only marked QUEUED here; CacheSyncTask
                // downloads queued items when auto-download is enabled.
                if (playlist != null && cacheService != null) {
                    AudioItem selection = playlist.getItem(index);
                    if (selection != null) {
                        cacheService.setItemState(selection.url, CacheItem.CacheState.QUEUED);
                    }
                }
                break;

            case CONTEXT_MENU_PLAY_BLOCK:
            case CONTEXT_MENU_QUEUE_PLAY_BLOCK:
                // Both the play and the queue-play groups start playback at once through
                // playTrack.
                playTrack(index);
                // track event
                getEventName();
                getString(R.string.Audio588490_activity_title);
                Analytics.logEvent(ANALYTICS_CATEGORY, "Play", ANALYTICS_LABEL);
                break;

            case CONTEXT_MENU_PAUSE_BLOCK:
                // Acts only when the service is playing this activity's playlist and this exact
                // index is current. startPosition and auto-resume are reset before the pause
                // action is sent, so a later play does not jump back or resume by itself.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case CONTEXT_MENU_STOP_BLOCK:
                // Same guard and reset as pause, followed by the service's stop action.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case CONTEXT_MENU_SEEK_BLOCK:
                // seek to start of track
                boolean posChanged = false;
                // If this track is the one playing, the service seeks to 0 and the stored cache
                // progress is zeroed. Otherwise only the stored progress is reset, which needs a
                // bound cache service. The rows are redrawn only if something changed.
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(index), 0);
                        }
                        posChanged = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(index), 0);
                        posChanged = true;
                    }
                    if (posChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case CONTEXT_MENU_REMOVE_CACHE_BLOCK:
                // Deletes the cached file directly when the cache service is bound, or through an
                // ACTION_CACHE_DELETE intent when it is not.
                if (playlist != null) {
                    AudioItem selection = playlist.getItem(index);
                    if (selection != null) {
                        if (cacheService == null) {
                            intent = new Intent(ACTION_CACHE_DELETE, null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, selection.url);
                            startService(intent);
                        } else {
                            cacheService.deleteCachedFile(selection.url);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        // Returning true marks the item as consumed, so the superclass does not see it again.
        return true;
    }
    // endregion Context Menu

    // region App UI
    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio588490_activity_title);
    }

    /**
     * -1 for either colour means none was supplied. A missing background keeps the previous
     * controls colour, and a missing text colour makes applyThemeColors derive one from the
     * toolbar theme.
     */
    @Override
    protected final void applyColors(int appBarBackground, int titleTextColor) {
        if (appBarBackground != -1) {
            backgroundColor = appBarBackground;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(backgroundColor);
            }
        }

        applyThemeColors(titleTextColor);
    }

    /**
     * Main foreground colour for the controls: play, pause, previous, next, the title and both
     * time labels, and the indicator of any mode that is switched on.
     */
    private int shuffleColor;
    /**
     * Secondary colour for the shuffle and repeat indicators while their mode is off.
     */
    private int repeatColor;

    /**
     * With titleTextColor -1 and no toolbar_theme attribute, shuffleColor keeps its previous
     * value, which is the constructor's default on the first call, and repeatColor then copies it.
     * With a theme, repeatColor becomes the theme's secondary colour derived from shuffleColor.
     */
    private void applyThemeColors(int titleTextColor) {

        // Apply text colors
        if (titleTextColor == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                titleTextColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, theme));
                shuffleColor = titleTextColor;
            }
        } else {
            shuffleColor = titleTextColor;
        }

        repeatColor = shuffleColor;
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            repeatColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), shuffleColor);
        }

        // SRC_IN replaces the colour of every opaque pixel of the icon, so vector icons of any
        // original colour take the tint exactly.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(shuffleColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(shuffleColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }

        // Both indicators start with the secondary colour; updateShuffleIndicator and
        // updateRepeatIndicator later pick per mode.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(shuffleColor);
        }
    }
    // endregion App UI

    // region App Menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Builds the action bar: the share item is forced into the bar with its icon or removed,
        // and the refresh item is kept only when needRefreshAction is set.
        MenuInflater inflater = getMenuInflater();

        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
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
        // needRefreshAction is true only for expandable playlists, so bundled playlists never show
        // a refresh action.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            // startRefreshAnimation sets progressWhenReady when it ran before this menu existed;
            // the spinner is started now that the item is there.
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            // Cleared so that startRefreshAnimation and stopRefreshAnimation do not act on a
            // removed item.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }


    /**
     * Runs before each display of the menu and ticks the sub-items that match the current modes.
     * Any shuffle mode other than SEQUENTIAL ticks "on", and any repeat mode outside the two named
     * cases ticks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem submenu;
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subItem = item.getSubMenu();
            if (subItem != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = R.id.shuffle_mode_on;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                }
                submenu = subItem.findItem(id);
                if (submenu != null) {
                    submenu.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subItem = item.getSubMenu();
            if (subItem != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        break;
                }
                submenu = subItem.findItem(id);
                if (submenu != null) {
                    submenu.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }
    /**
     * Handles the action-bar items. handled tells whether the superclass still needs to see the
     * item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        Intent intent;

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved first so refreshList can return to it when the
                // expanded playlist arrives.
                saveListPosition();
                expandPlaylist();

                // track event
                getEventName();
                getString(R.string.Audio588490_activity_title);
                Analytics.logEvent(ANALYTICS_CATEGORY, "Refresh", ANALYTICS_LABEL);
                handled = true;
                break;
            case R.id.share:
                // Prefers the service's now-playing text while it is prepared, ignoring the
                // no_track placeholder, and appends the URL for a remote item. For example,
                // now-playing text "Song A" with a remote URL gives the listening_to text for
                // "Song A", a space, then the URL.
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    String asText = audioService.getNowPlayingText();
                    if (asText != null && asText.length() > 0 && !asText.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, asText);
                    }
                    AudioItem asItem = audioService.getCurrentItem();
                    if (asItem != null && asItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += asItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, TrackLabels.getLabel(this, playingIndex));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_all:
                // The repeat entries act only when a playlist exists; otherwise they are left to
                // the superclass.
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

            case R.id.stop:
                // The stop request is marked handled even when no service is bound, in which case
                // nothing happens.
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            default:
                break;
        }

        // The superclass sees the item only when no case above marked it handled.
        return handled || super.onOptionsItemSelected(item);
    }
    // endregion App Menu

    // region Onscreen Controls
    String trackInfoTitle;
    /**
     * These fields hold what the info dialog shows. They are filled by the fetch callbacks or by
     * setTrackInfo, read by onPrepareDialog, and kept across recreation through the instance
     * state.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Dispatches by view id for the control strip: playback buttons send service actions, and the
     * mode indicators cycle their modes.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            Intent intent;

            if (id == R.id.play) {
                // Hands this playlist to the service before asking it to play. The start index is
                // the playlist's current index, which can be -1 when nothing is selected, or 0
                // when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int startIndex;
                    if (playlist != null) {
                        startIndex = playlist.getCurrentIndex();
                    } else {
                        startIndex = 0;
                    }

                    intent.putExtra(EXTRA_TRACK_INDEX, startIndex);
                    intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                    startService(intent);

                    // track event
                    getEventName();
                    getString(R.string.Audio588490_activity_title);
                    Analytics.logEvent(ANALYTICS_CATEGORY, "Play", ANALYTICS_LABEL);
                }

            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.prev) {
                // When the service plays this playlist, it moves to the previous track itself.
                // Otherwise only the local current index moves and the rows are redrawn; nothing
                // starts playing.
                if (isOwnPlaylistActive()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.next) {
                // Same split as previous, with the local advance flagged as a manual skip.
                if (isOwnPlaylistActive()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes and confirms the new state with a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
                switch (getRepeatMode()) {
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
     * Applies the mode to the local playlist and to the service's playlist, then updates the
     * indicator, the stored preference and the toast. The local list is shuffled first, so when
     * the service holds a list already in the same order, hasSameOrder is true and it is not
     * shuffled a second time.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String text) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist remotePlaylist = null;
        if (audioService != null) {
            remotePlaylist = audioService.getPlaylist();
        }
        if (remotePlaylist != null) {
            remotePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean refresh = true;
                if (playlist != null) {
                    refresh = !remotePlaylist.hasSameOrder(playlist);
                }
                if (refresh) {
                    remotePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // commit writes synchronously, so getShuffleMode reads the new value straight after this
        // call.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * SEQUENTIAL resets the icon and shows the secondary colour. SHUFFLE keeps the current icon
     * and shows the main colour, so the mode that is switched on stands out.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;

            switch (mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = repeatColor;
                    break;
                case SHUFFLE:
                    color = shuffleColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * The service is told first, then the local playlist. The mode is persisted under
     * PREF_REPEAT_MODE so that getRepeatMode returns it from then on.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * OFF shows the plain repeat icon in the secondary colour. ONE_TRACK swaps in the repeat-one
     * icon and ALL_TRACKS the plain icon, both in the main colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;

            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = repeatColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = shuffleColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = shuffleColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            // The SRC_IN filter set here replaces any filter set earlier in the switch.
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Both modes are read through the preference-first getters, so the indicators follow the
     * stored values.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Shows pause only when playback is running and the service holds this activity's playlist.
     * For example, playing is true but another playlist is active, so the play button is shown.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isOwnPlaylistActive();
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
     * Reuses one Toast, so quick repeated toggles replace the visible text rather than queueing
     * several toasts.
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
    // endregion Onscreen Controls

    // region Listener Functions
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the context-menu group (1, 2 or 3) that setSoundWithPermission
        // passed in. A grant continues with the matching sound type for pendingTrackIndex; a
        // denial simply ends the request.
        switch (requestCode) {
            case CONTEXT_MENU_RINGTONE_BLOCK: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RINGTONE_TYPE_RINGTONE);
                }
                break;
            }
            case CONTEXT_MENU_NOTIFICATION_BLOCK: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION);
                }
                break;
            }
            case CONTEXT_MENU_ALARM_BLOCK: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RINGTONE_TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending request is cleared after any result, including codes passed to the
        // superclass.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;

    }
    /**
     * Tapping a row plays that track. Negative indexes, which identify no row, are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            // no action is possible
            return;
        }
        playTrack(index);

        // track event
        getEventName();
        getString(R.string.Audio588490_activity_title);
        Analytics.logEvent(ANALYTICS_CATEGORY, "Play", ANALYTICS_LABEL);
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return ANALYTICS_SCREEN_NAME;
    }

    /**
     * On return to the activity, an expandable playlist is refreshed according to the manager's
     * status: an expanded one is expanded again, and a saved one is reloaded if it is at most a
     * day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus pl_status = Audio588490_PlaylistManager.getStatus(this);
            if (pl_status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (pl_status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected final boolean shouldShowAds() {
        return checker.isAllowed(this, "none");
    }

    /**
     * Left empty, so the superclass's handling of this callback is not invoked.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void refreshAds() {
        // Reloads the banner into the content ad layout after the superclass refresh.
        super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    // endregion Listener Functions

    // region Activity Functions

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Registered in onStart and unregistered in onStop, like the other two receivers.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Track index and context-menu group of a sound request that is waiting for a permission; -1
     * means none. Every path through the permission flow, whether granted, denied or cancelled,
     * resets both.
     */
    private int pendingTrackIndex = -1;
    private int pendingPermissionType = -1;

    /**
     * Called after the user leaves the system write-settings screen. If the grant now holds, the
     * remembered request moves on to the storage-permission step; otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_REQUEST_WRITE_SETTINGS_CALLBACK) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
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
     * Builds the screen: inflates the control strip, wires the buttons, restores dialog and status
     * state, and then either starts loading the playlist or builds it from resources. Service
     * binding is left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio588490_activity_title);

        // Get buttons and resources for later use...
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is replaced by the controls layout. NO_ID leaves the inflated root with the id
        // from its own layout.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play, pause, previous, next and both indicators are routed to onClick.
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
        // Rows never change the list's own size, so RecyclerView can skip relayout when items
        // change.
        recyclerView.setHasFixedSize(true);    // individual items will not change the layout size
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // true while track info is shown or still being fetched
        boolean trackInfoPending;
        // The keys mirror onSaveInstanceState. trackInfoPending becomes true when the info dialog
        // was showing or a fetch was still running.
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

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        // check for intent data
        Intent intent = getIntent();
        if (intent != null) {
            // A track index supplied by the caller to play automatically; -1 when the extra is
            // absent. It is consumed by refreshList or by onServiceConnected, whichever has both a
            // playlist and a service first.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;


        // When the manager is not already loading, an expandable playlist is requested
        // asynchronously and arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. Any
        // other playlist is built here from the four resource arrays and shown at once.
        if (!Audio588490_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio588490_track_types, R.array.Audio588490_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A one-day maximum age is passed normally, and 0 instead when the activity is
                // being restored with the info dialog in play.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0);
            } else {
                // The playlist is built directly from the bundled track arrays
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = PLAYLIST_KEY;
                Playlist.PlaylistExpander configuration = builder.fromResources(this, R.array.Audio588490_track_files,
                        R.array.Audio588490_track_titles, R.array.Audio588490_track_descriptions,
                        R.array.Audio588490_track_types);
                // The stored shuffle and repeat modes are applied at build time so that the list
                // starts in the user's chosen order.
                configuration.expandMode = Playlist.ExpandMode.AUTOMATIC;
                configuration.shuffleMode = getShuffleMode();
                configuration.repeatMode = getRepeatMode();
                configuration.ownerClassName = getClass().getName();
                playlist = configuration.build();

                refreshList();
            }
        } else {
            // The manager is already loading. The expandable flags are recomputed only on a fresh
            // start, since a restore brought them back from the bundle, and the spinner is
            // restarted if an expansion is running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio588490_track_types, R.array.Audio588490_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio588490_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        /**
         * Volume keys control the music stream.
         */
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the banner into the content ad layout.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        // The current display rotation is recorded; it stays -1, as set in the constructor, when
        // no display is returned.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        if (disp != null) {
            displayRotation = disp.getRotation();
        }
        // -1 makes applyThemeColors take the text colour from the toolbar theme.
        applyThemeColors(-1);
    }
    /**
     * Creates the two managed dialogs: the track-info dialog and the indeterminate progress dialog
     * shown while info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        ProgressDialog progressDialog;
        View view;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                view = inflater.inflate(R.layout.audio_track_info, null);
                // Kept so that onPrepareDialog can fill the dialog's fields and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = view;
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                            .setView(view)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // OK and cancel both clear the flag, so a later save does not
                                    // record the dialog as open.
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
            case DIALOG_GETTING_TRACK_INFO:
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling aborts the running fetch and removes the dialog, so the next
                // showDialog creates it again and onPrepareDialog starts a new fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * Vertical scroll of the info text. It is saved on rotation, restored in onCreate, and reset
     * to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Runs on every showDialog. For the info dialog it fills the views from the trackInfo fields;
     * for the progress dialog it starts the fetch that will later replace it with the info dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView textView;
        View heading;
        View line;
        ScrollView scrollView;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Fills the views only while the flag says the dialog is meant to be open and its
                // view exists.
                if (showingTrackInfo && trackInfoView != null) {

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or missing title falls back to the track_has_no_title string.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Each optional section hides its heading, separator and text together when
                    // the value is null or empty, so no empty label is left on screen. The same
                    // pattern repeats for album, year, stream status and description.
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so that it runs after the dialog's views have
                            // been laid out and the content height is known.
                            scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                final ScrollView scrollView2 = scrollView;
                                scrollView2.post(new Runnable() {
                                    public void run() {
                                        scrollView2.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                // Live streams fetch their HTML status page, unless the URL equals the last one
                // recorded as bad, in which case empty info is shown straight away. Other items
                // read their tags from the asset or the remote file.
                final AudioItem selection = pendingItem;
                if (selection != null) {
                    if (selection.type.isLiveStream()) {
                        if (differsFromLastBadHtml(selection.url)) {
                            pendingItem = selection;
                            // The callback goes through showTrackInfo, which clears the fetch
                            // state and swaps the dialogs.
                            HtmlFetchTask.LoadCallback streamListener = new HtmlFetchTask.LoadCallback() {
                                @Override
                                public void onLoaded(ShoutcastInfo info) {
                                    showTrackInfo(selection, info);
                                }
                            };
                            HtmlFetchTask streamTask = new HtmlFetchTask(streamListener);
                            infoTask = streamTask;
                            streamTask.execute(new String[]{selection.url});
                            return;
                        }
                        showTrackInfo(selection, ShoutcastInfo.empty());
                        return;
                    }
                    pendingItem = selection;
                    // Shared by the asset and remote fetches. A null result still shows the
                    // dialog: the title falls back to the playlist item's title and the other
                    // fields stay null.
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            String title = (info != null) ? info.title : null;
                            String album = (info != null) ? info.album : null;
                            String artist = (info != null) ? info.artist : null;
                            String year = (info != null) ? info.year : null;
                            infoTask = null;
                            pendingItem = null;
                            // Empty tag titles also fall back to the item's title.
                            trackInfoTitle = title != null && title.length() > 0 ? title : selection.title;
                            trackInfoAlbum = album;
                            trackInfoArtist = artist;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = selection.description;
                            // Dialog changes are posted to the handler, which the constructor
                            // created on the activity's thread.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };
                    // Assets are opened inside the playlist folder when it is non-empty. For
                    // example, folder "music" and url "a.mp3" give "music/a.mp3".
                    if (selection.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        infoTask = assetTask;
                        try {
                            String uri = selection.url;
                            String folder = playlist != null ? playlist.folder : null;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                // show what the playlist itself knows about the track
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        setTrackInfo(selection, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    // Anything that is not an asset is read from its URL in the background.
                    MetadataFetchTask remoteTask = new MetadataFetchTask(listener);
                    infoTask = remoteTask;
                    remoteTask.execute(new String[]{selection.url});
                    return;
                }
                // With no pending item there is nothing to fetch, so the progress dialog is just
                // removed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;
            }
        }
    }
    /**
     * Writes everything onCreate reads back. The scroll offset is taken from the live view only
     * while the info dialog is open; otherwise no scroll value is written.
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
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the scroll position each time the activity leaves the foreground, and clears the
     * retained flag, which onRetainCustomNonConfigurationInstance sets again during a
     * configuration change.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainedInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Mirrors onStop: binds the cache and audio services, registers the three local receivers once
     * each, and shows the current playback state. Until onServiceConnected runs, audioService may
     * still be null and the controls show as idle.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (!cacheBound) {
            // With BIND_AUTO_CREATE the cache service is created if it is not already running.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Bind to AudioService
        playerType = PodcastPreferences.getPlayerType(this);
        // Player type 0 is sent with the start action. The connection callback sets serviceBound,
        // and serviceBinding blocks duplicate requests meanwhile.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent(ACTION_START, null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Listens for state, now-playing text, position, track and error broadcasts; the receiver
        // drops them unless the service plays this playlist.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
            filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(BROADCAST_POSITION_CHANGED);
            filter.addAction(BROADCAST_TRACK_CHANGED);
            filter.addAction(BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                mBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Listens for the two results from SetRingtoneService.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_RINGTONE_SET);
            filter.addAction(BROADCAST_RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                mBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Listens for all five playlist manager results.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_SAVED);
            filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
            filter.addAction(BROADCAST_PLAYLIST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                mBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }
    /**
     * Undoes onStart. The blink stops first, so the time stays visible, and an expandable playlist
     * is saved unless a save is already running. The cached title view and seek bar are dropped so
     * that the next start looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        showCurrentTime();
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        /**
         * Save the playlist...
         */
        if (playlistExpandable && !Audio588490_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        /**
         * Cancel any running cache synchronization...
         */
        if (cacheTask != null) {
            // A running cache sync is cancelled because its results would refresh a list that is
            // no longer on screen.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from service
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            mBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            mBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            mBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();

    }

    /**
     * Cancels any info fetch so its callback does not try to show a dialog after destruction, then
     * drops the service reference.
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
    // endregion Activity Functions

    // region Helper Functions
    private boolean hasTelephony() {
        // True when there is no TelephonyManager, or when the phone type is anything other than
        // NONE; devices without a phone radio report NONE.
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    /**
     * Before Android M there is no runtime check for system settings, so the grant is treated as
     * held.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }
    /**
     * One listener serves both buttons and tells them apart by the which argument. The cancel
     * listener covers back presses and taps outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }
    /**
     * Remembers the request, then offers the system's write-settings screen for this package. The
     * result comes back to onActivityResult under request code 50; declining or cancelling clears
     * the request.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialoginterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev897117.app1027671"));
                                startActivityForResult(intent, REQUEST_CODE_REQUEST_WRITE_SETTINGS_CALLBACK);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Do nothing (cancel)
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }
    /**
     * Second gate: the storage permission. Without it, the request code sent to the system is the
     * context-menu group, matched later in onRequestPermissionsResult. With it, the group is
     * mapped to a ringtone type: group 1 to type 1, group 2 to type 2, and group 3 (alarm) to type
     * 4. The mapping is needed because the alarm numbers differ.
     */
    private void setSoundWithPermission(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialoginterface, int i) {
                                switch (i) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request the permission.
                                        ActivityCompat.requestPermissions(Audio588490.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Do nothing (cancel)
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            switch (type) {
                case 1:
                    setSound(trackIndex, RINGTONE_TYPE_RINGTONE);
                    break;

                case 2:
                    setSound(trackIndex, RINGTONE_TYPE_NOTIFICATION);
                    break;

                case 3:
                    setSound(trackIndex, RINGTONE_TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared after a direct call too, since no permission callback will follow.
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }
    /**
     * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
     * and, for ringtones only, telephony available. Each failure shows its own toast. The work is
     * done by SetRingtoneService, which replies with a RINGTONE_SET or ERROR broadcast.
     */
    private void setSound(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem selection = null;
                if (playlist.isValidIndex(index)) {
                    selection = playlist.getItem(index);
                }
                if (selection != null) {
                    if (selection.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony()) {
                        if (ringtoneType == RINGTONE_TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra(EXTRA_RINGTONE_AUDIO_ITEM, selection);
                    intent.putExtra(EXTRA_RINGTONE_AUDIO_FOLDER, playlist.folder);
                    intent.putExtra(EXTRA_RINGTONE_TYPE, ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Only the MEDIA_MOUNTED state counts; a read-only mount or missing storage returns false.
     */
    private static boolean isExternalStorageMounted() {
        String state = android.os.Environment.getExternalStorageState();
        if (state != null && android.os.Environment.MEDIA_MOUNTED.equals(state))
            return true;
        return false;
    }
    /**
     * Maps the three ringtone type constants to their display names; any other value throws.
     */
    private String soundTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RINGTONE_TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RINGTONE_TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RINGTONE_TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
    }
    /**
     * "Audio" lower-cased plus a suffix gives "audio_event".
     */
    private static String getEventName() {
        return ANALYTICS_SCREEN_NAME.toLowerCase() + "_event";
    }

    /**
     * False for a null or empty name, or when no cache service is bound; otherwise checks that the
     * service's path for the name exists on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * A null URL also returns false, so a stream without a URL never starts an HTML fetch.
     */
    private boolean differsFromLastBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * info is compared by reference with the shared empty instance. With real info, the title
     * becomes the item title, two line separators and the song title; for example "Radio X" and
     * "Song" give "Radio X", a blank line, then "Song". Artist, album and year are set to empty
     * strings, so onPrepareDialog hides those sections.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcastText;
        if (info != null && info != ShoutcastInfo.empty()) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + newline + newline + info.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.online != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(newline)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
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
     * Clears the fetch state at once, then swaps the progress dialog for the info dialog on the
     * handler's thread.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastBadHtml(item.url);
                }
            });
        }
    }

    /**
     * Hands newPlaylist to the service while keeping the track that is playing current. Returns
     * without touching the service when it plays a list that neither is newPlaylist nor isSame
     * as it.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service has no playlist, newPlaylist is handed over without any index or state
        // copied.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                // When the service already holds newPlaylist itself, the index is not searched
                // for; only the state is copied.
                if (current != newPlaylist) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service list's current index is kept if its item is still the service's
                    // current item. Otherwise the playing item is searched for in newPlaylist,
                    // first by object and then by URL. For example, a playing URL found at index 3
                    // makes 3 the new current index.
                    int playingTrack = current.getCurrentIndex();
                    if (playingTrack == -1
                            || !AudioItem.areSame(current.getItem(playingTrack), audioService.getCurrentItem())) {
                        AudioItem now_playing = audioService.getCurrentItem();
                        if (now_playing != null) {
                            // find current play item
                            playingTrack = newPlaylist.indexOf(now_playing);

                            // An index that is still -1 fails isValidIndex, so newPlaylist keeps
                            // its own current index.
                            if (playingTrack == -1) { // wasn't found by object, look by URI
                                playingTrack = newPlaylist.indexOfUri(now_playing.url);
                            }
                        } else {
                            playingTrack = -1;
                        }
                    }
                    // make sure if is active
                    if (newPlaylist.isValidIndex(playingTrack)) {
                        newPlaylist.setCurrentIndex(playingTrack);
                    }
                }
                // Fix playback state
                newPlaylist.playerState = audioService.getState();
            }
            // startPosition 0 makes the next play start the track from its beginning.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Created and registered in onStart, unregistered and nulled in onStop.
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * Reacts only to drags by the user, not to progress set from code. The service seeks only when
     * it plays this playlist, but the time label follows the handle either way. The progress units
     * are those of the service's duration, which refreshPlaybackUi sets as the bar's maximum.
     */
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                // The user dragged the handle manually, updating the UI.
                if (audioService != null) {
                    if (isOwnPlaylistActive()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {}

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {}
    };

    /**
     * Every broadcast is dropped unless the service is playing this activity's playlist, which
     * also covers a null service. Each state change ends with a redraw of the rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isOwnPlaylistActive()) {
                // Ignore events while another playlist is playing
                return;
            }
            if (BROADCAST_STATE_CHANGED.equals(action)) {
                // get the new state and do something about it...
                String stateStr = intent.getStringExtra(EXTRA_STATE);
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // valueOf throws for a null extra or a name that is not a PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    // A new track is starting: show its text and the pause button, and reset the
                    // bar and the time to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showCurrentTime();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Paused keeps the position and starts the blinking time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    // The bar is looked up again if onStop cleared it. The title is blanked unless
                    // it already shows the no_track placeholder.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        showCurrentTime();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // make sure nothing shows in the title
                            setTrackTitle("");
                        }
                        break;
                    // refreshPlaybackUi sets the bar's maximum and schedules the once-a-second
                    // progress updates.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        showCurrentTime();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            } else if (BROADCAST_POSITION_CHANGED.equals(action)) {
                if (seekBar != null) {
                    // Positions arrive with the same units as the seek bar; 0 is used when the
                    // extra is missing.
                    int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            } else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                // Empty text becomes the no_track placeholder. Non-empty text is blanked while the
                // service is stopped and the title shows something other than the placeholder,
                // matching the Stopped case above.
                String newText = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                if (newText == null || newText.length() == 0) {
                    newText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // make sure nothing shows in the title
                            newText = "";
                        }
                    }
                }
                setTrackTitle(newText);
            } else if (BROADCAST_TRACK_CHANGED.equals(action)) {
                // nothing to do
            } else if (BROADCAST_ERROR.equals(action)) {
                String text = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                // The error message replaces the title only when one was sent.
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }
    /**
     * The binder is a ServiceBinder whose serviceRef yields the service. After a refresh of the
     * UI, the playlists are reconciled: a non-empty service playlist that isSame as ours replaces
     * ours, so its current index and state carry over, and an empty or missing one is given ours.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {

            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();
            if (audioService != null) {
                if (isOwnPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    // Start the blinking right away
                    if (blinkHelper != null) {
                        blinkHelper.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {

                // check to see if state has been changed since last call
                Playlist remotePlaylist = audioService.getPlaylist();

                // Make sure no other client of the service has
                // changed the playlist...
                if (remotePlaylist != null && remotePlaylist.size() != 0) {
                    // A non-empty service playlist that is not the same as ours is left alone, and
                    // both keep their own tracks.
                    boolean updated = playlist.isSamePlaylist(remotePlaylist);
                    if (updated) {
                        playlist = remotePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        // Update the adapter
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(remotePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // An explicit track index wins over the generic pending flag, and each is consumed
                // once so a later reconnect does not play again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Update the shuffle and repeat indicators
            updateModeIndicators();
        }
        // Only the bound flag is cleared here.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * switchFile is called before mergeAndDelete, so the merge of CACHE_FILE runs against the file
     * selected just before.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeAndDelete(CACHE_FILE);
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Any pending ad action is dropped together with the cache connection.
            cacheBound = false;
            pendingAction = null;
        }
    };
    /**
     * Updates the bar and time from the service and reschedules itself every 1000 ms while the
     * service reports playing; the chain ends on the first run after playback stops. A position of
     * -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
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
                        // Is playing, repost runnable
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * Looks the seek bar up again on each call. When the service plays this playlist, the bar is
     * enabled and set from its duration and position; otherwise the bar, times, title and buttons
     * are reset to idle. Nothing happens if the layout has no seek bar.
     */
    private void refreshPlaybackUi() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isOwnPlaylistActive()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service text is shown only when no title view has been cached, no status
                    // text exists, or the status is still the no_track placeholder, so an error
                    // message is not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        // only display this if we don't have something else
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getCurrentPosition();
                    String posString;
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        posString = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        posString = "0:00";
                    }
                    setCurrentTimeText(posString);

                    int duration = audioService.getDuration();
                    // Unknown durations of -1 show as "0:00" instead of a formatted negative time.
                    if (duration != -1) {
                        posString = TimeFormatter.format(duration);
                    } else {
                        posString = "0:00";
                    }
                    setTotalTimeText(posString);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(seekBarListener);

                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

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
     * Group ids for context-menu items. The item id holds the track index, so these ids alone
     * decide the action in onContextItemSelected.
     */
    private static final int CONTEXT_MENU_INFO_BLOCK = 6;
    private static final int CONTEXT_MENU_PLAY_BLOCK = 14;
    private static final int CONTEXT_MENU_QUEUE_PLAY_BLOCK = 15;
    private static final int CONTEXT_MENU_SEEK_BLOCK = 18;
    private static final int CONTEXT_MENU_PAUSE_BLOCK = 16;
    private static final int CONTEXT_MENU_STOP_BLOCK = 17;
    private static final int CONTEXT_MENU_CACHE_AND_PLAY_BLOCK = 11;
    private static final int CONTEXT_MENU_CACHE_BLOCK = 12;
    private static final int CONTEXT_MENU_QUEUE_CACHE_BLOCK = 13;
    private static final int CONTEXT_MENU_REMOVE_CACHE_BLOCK = 19;
    /**
     * Groups 1 to 3 double as permission request codes, which onRequestPermissionsResult switches
     * on.
     */
    private static final int CONTEXT_MENU_RINGTONE_BLOCK = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_BLOCK = 2;
    private static final int CONTEXT_MENU_ALARM_BLOCK = 3;
    private static final int CONTEXT_MENU_SHARE_BLOCK = 4;
    /**
     * Sound types sent to SetRingtoneService. The alarm type is 4, not 3, so
     * setSoundWithPermission converts group ids rather than passing them on.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;
    /**
     * Also returned by getActivityType as the screen name and lower-cased by getEventName.
     */
    protected static final String ANALYTICS_SCREEN_NAME = "Audio";
    private static final String ANALYTICS_CATEGORY = "Audio";
    private static final String ANALYTICS_LABEL = "Audio588490";
    /**
     * Stored in the TRACK_INFO_FILE preferences as enum names and read back with valueOf.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Name of the SharedPreferences file behind getPrefs.
     */
    private static final String TRACK_INFO_FILE = "com.mivorio.dev897117.app1027671.AudioActivity";
    /**
     * Intent extra keys. They must equal the keys that the receiving services read.
     */
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev897117.app1027671.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev897117.app1027671.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev897117.app1027671.extra.PLAYER_TYPE";
    private static final String EXTRA_TITLE = "com.mivorio.dev897117.app1027671.extra.TITLE";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev897117.app1027671.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev897117.app1027671.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_STATE = "com.mivorio.dev897117.app1027671.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.mivorio.dev897117.app1027671.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev897117.app1027671.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev897117.app1027671.extra.ERROR_MESSAGE";
    private static final String EXTRA_FROM_URI = "com.mivorio.dev897117.app1027671.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.mivorio.dev897117.app1027671.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev897117.app1027671.extra.AUTOPLAY_INTENT";
    /**
     * Service actions; playback actions other than START and PLAY are asked from the service
     * itself through its get*Action methods.
     */
    private static final String ACTION_START = "com.mivorio.dev897117.app1027671.audio.action.START";
    private static final String ACTION_PLAY = "com.mivorio.dev897117.app1027671.audio.action.PLAY";
    private static final String ACTION_CACHE_DOWNLOAD = "com.mivorio.dev897117.app1027671.AudioCache.action.DOWNLOAD";
    private static final String ACTION_CACHE_DELETE = "com.mivorio.dev897117.app1027671.AudioCache.action.DELETE";
    /**
     * Local broadcasts from AudioService, handled by AudioServiceReceiver.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev897117.app1027671.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev897117.app1027671.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev897117.app1027671.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev897117.app1027671.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev897117.app1027671.broadcast.ERROR";
    /**
     * Results from SetRingtoneService, handled by SetRingtoneReceiver.
     */
    private static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev897117.app1027671.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_RINGTONE_ERROR = "com.mivorio.dev897117.app1027671.SetRingtoneService.ERROR";
    private static final String EXTRA_RINGTONE_AUDIO_ITEM = "com.mivorio.dev897117.app1027671.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_RINGTONE_AUDIO_FOLDER = "com.mivorio.dev897117.app1027671.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev897117.app1027671.SetRingtoneService.RINGTONE_TYPE";
    /**
     * Actions sent to the playlist manager by savePlaylist, loadPlaylist and expandPlaylist.
     */
    private static final String ACTION_PLAYLIST_SAVE = "com.mivorio.dev897117.app1027671.Audio588490.PlaylistManager.action.SAVE";
    private static final String ACTION_PLAYLIST_LOAD = "com.mivorio.dev897117.app1027671.Audio588490.PlaylistManager.action.LOAD";
    private static final String ACTION_PLAYLIST_EXPAND = "com.mivorio.dev897117.app1027671.Audio588490.PlaylistManager.action.EXPAND";
    /**
     * Results from the playlist manager, handled by PlaylistManagerReceiver.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev897117.app1027671.Audio588490.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev897117.app1027671.Audio588490.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev897117.app1027671.Audio588490.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev897117.app1027671.Audio588490.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev897117.app1027671.Audio588490.PlaylistManager.broadcast.ERROR";
    /**
     * Extras for the playlist manager: file name, maximum age in milliseconds, the four resource
     * array ids, save-after-expanding and status.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_ARRAY_FILES_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_ARRAY_TITLES_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_ARRAY_DESCRIPTIONS_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_ARRAY_TYPES_RES_ID = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.STATUS";
    /**
     * File the manager saves to and loads from; also named in the reload intent built for
     * cache-and-play.
     */
    private static final String PLAYLIST_FILENAME = "Audio588490_playlist.json";
    /**
     * Path given to every playlist builder in this class.
     */
    private static final String PLAYLIST_KEY = "Audio588490/playlist_77";
    /**
     * Cache file merged once the cache service connects.
     */
    private static final String CACHE_FILE = "Audio588490_cache.dat";
    /**
     * Request code for the write-settings screen; it differs from the permission codes 1 to 3 used
     * for the storage request.
     */
    private static final int REQUEST_CODE_REQUEST_WRITE_SETTINGS_CALLBACK = 50;

    /**
     * Managed dialog ids used with showDialog and removeDialog.
     */
    protected static final int DIALOG_TRACK_INFO = 2;
    protected static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Asks for playback of track 0 once a playlist and a service are both available; onCreate
     * starts it as false.
     */
    private boolean autoPlayPending;
    private TextView currentTimeView;
    /**
     * volatile makes writes from other threads visible at once. The value is also kept across
     * recreation.
     */
    volatile String lastBadHtml;
    /**
     * Replaced wholesale by the playlist manager broadcasts, and by the service's copy when
     * onServiceConnected finds it is the same playlist.
     */
    private Playlist playlist;

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * True only between onRetainCustomNonConfigurationInstance and the next onPause, so it marks a
     * configuration-change recreation.
     */
    private boolean retainedInstance;
    /**
     * Decides whether the playlist goes through the manager (load, expand, save) or is built from
     * resources.
     */
    private boolean playlistExpandable;
    /**
     * Cleared when the cache service disconnects.
     */
    private AdHelper pendingAction;
    private PlayerType playerType;
    /**
     * Created on first use by showToast and then reused.
     */
    private Toast toast;
    /**
     * Looked up lazily by setTotalTimeText.
     */
    private TextView totalTimeView;
    /**
     * Cleared after a play request and in onStop, so the next setTrackTitle looks it up again.
     */
    private TextView trackTitleView;

    /**
     * Share menu configuration
     */
    private boolean shareMenuEnabled;

    /**
     * Context menu configuration
     */
    private boolean ringtoneEnabled;
    /**
     * Set to true in the constructor. Each flag gates its context-menu entry and the matching
     * handler.
     */
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    /**
     * Phase of the blink: whether the next timer tick shows or hides the time.
     */
    private boolean titleVisible;
    /**
     * Item whose info is being fetched. It is set before the progress dialog is shown, cleared
     * when results arrive or the fetch is cancelled, and parcelled on save.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * Set by audioConnection and nulled in onDestroy; most methods check it before use.
     */
    private AudioService audioService;
    /**
     * True while the info dialog should be open. It is saved with the instance state and guards
     * the filling of the dialog in onPrepareDialog.
     */
    boolean showingTrackInfo;

    private View trackInfoView;

    /**
     * Created in the constructor and used to post dialog changes from the fetch callbacks.
     */
    private final Handler handler;
    /**
     * -1 until onCreate reads the display's rotation.
     */
    private int displayRotation;
    /**
     * -1 means no automatic play was requested.
     */
    private int autoPlayTrack;

    /**
     * Sets the defaults the rest of the class assumes: stream player type, default colours until
     * applyThemeColors runs, every menu feature enabled, no pending auto-play, and a handler bound
     * to the constructing thread.
     */
    public Audio588490() {
        super();

        this.playerType = PlayerType.STREAM;

        this.toast = null;

        this.shuffleColor = 0xDFFFFFFF;
        this.repeatColor = 0xDFFFFFFF;

        this.serviceBound = false;
        this.serviceBinding = false;

        this.ringtoneEnabled = true;
        this.notificationEnabled = true;
        this.alarmEnabled = true;
        this.shareEnabled = true;
        this.titleVisible = false;
        this.shareMenuEnabled = true;

        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
    }

    /**
     * The playlist is passed through the manager's static setter, not inside the intent, and is
     * set before startService is called.
     */
    private void savePlaylist() {
        Intent intent = new Intent(ACTION_PLAYLIST_SAVE,
                null,
                this,
                Audio588490_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        Audio588490_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    /**
     * Looks the view up on first use; does nothing if the layout has no such view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }
    /**
     * Stops the blink and makes the time visible. It does nothing until currentTimeView has been
     * looked up, and the timer is then not stopped either.
     */
    private void showCurrentTime() {
        if (blinkHelper != null) {
            if (currentTimeView != null) {
                blinkHelper.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Selects the track locally, then sends a play intent to the service with that index. The item
     * comes from the adapter, so index is a row position. Without a bound service only the local
     * index changes. If the service is not bound the same intent is used to bind, otherwise the
     * controls are refreshed.
     */
    private void playTrack(int index) {
        // Start playing the track
        if (this.playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selection = null;
        if (adapter != null) {
            selection = (AudioItem) adapter.getItem(index);
        }
        if (selection != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra(EXTRA_TRACK_INDEX, index);

                startService(intent);
                trackTitleView = null;

                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            } // else, audio service is not started yet.
        }
    }

    /**
     * Returns the title plus any album, artist and year in parentheses, and the URL for remote
     * items, inside the listening_to string. For example, title "Song", album "LP", no artist and
     * year "1999" give "Song (LP, 1999)". An empty title falls back to the bare URL, with no
     * details added.
     */
    private String buildNowPlayingText(AudioItem selection) {
        String line1 = "";
        if (selection != null) {
            line1 = selection.title;
            if (line1 == null || line1.length() <= 0) {
                line1 = selection.url;
                if (line1 == null || line1.length() <= 0) {
                    line1 = "";
                }
            } else {
                String album = selection.album;
                String artist = selection.artist;
                String year = selection.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    line1 += " (";
                    if (hasAlbum) {
                        line1 += album;
                        if (hasArtist) {
                            line1 += ", " + artist;
                        }
                        if (hasYear) {
                            line1 += ", " + year;
                        }
                    } else if (hasArtist) {
                        line1 += artist;
                        if (hasYear) {
                            line1 += ", " + year;
                        }
                    } else if (hasYear) {
                        line1 += year;
                    }
                    line1 += ")";
                }
                if (selection.isRemote()) {
                    if (line1.length() > 0) {
                        line1 += " ";
                    }
                    line1 += selection.url;
                }
            }
        }
        return getString(R.string.listening_to, line1);
    }
    /**
     * Asks the manager for the saved playlist no older than maxAgeMillis. The answer arrives as
     * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(ACTION_PLAYLIST_LOAD,
                null,
                this,
                Audio588490_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);

        startService(intent);
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it sets
     * progressWhenReady so that onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshAnimation() {
        boolean show;

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            show = false;
        } else {
            show = true;
        }

        progressWhenReady = show;
    }
    /**
     * Collapses the spinner and drops any spinner start that was still waiting for the menu.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }
    /**
     * Gives the manager a fresh playlist with the stored modes, plus the four resource array ids,
     * and asks it to expand and then save. The result arrives as PLAYLIST_EXPANDED or as an ERROR
     * broadcast, both of which stop the spinner started here.
     */
    private void expandPlaylist() {
        Intent i = new Intent(ACTION_PLAYLIST_EXPAND,
                null,
                getApplicationContext(),
                Audio588490_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = PLAYLIST_KEY;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio588490_PlaylistManager.setCurrentPlaylist(builder.build());

        i.putExtra(EXTRA_ARRAY_FILES_RES_ID, R.array.Audio588490_track_files);
        i.putExtra(EXTRA_ARRAY_TITLES_RES_ID, R.array.Audio588490_track_titles);
        i.putExtra(EXTRA_ARRAY_DESCRIPTIONS_RES_ID, R.array.Audio588490_track_descriptions);
        i.putExtra(EXTRA_ARRAY_TYPES_RES_ID, R.array.Audio588490_track_types);
        i.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        i.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(i);

        // Make sure UI is updated
        startRefreshAnimation();
    }
    /**
     * Set when the spinner was requested before the refresh item existed; saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the menu keeps a refresh action; saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Creates the adapter on first call, with this activity as all three listeners, or swaps in
     * the current playlist, and then restores the scroll position. Auto-play runs only with a
     * service that is stopped or paused on another playlist. For example, autoPlayTrack 2 while
     * the service is paused on this playlist plays nothing, but the request is still consumed.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio588490));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        // Now, we will try to restore the old list position
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() == true && isCurrentPlaylist == false)) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() == true && isCurrentPlaylist == false)) {
                    playTrack(0);
                }
            } else {
                // Nothing to autoplay
                return;
            }
            autoPlayPending = false;
        }
    }
    /**
     * statusText is updated even when no title view exists, so the text survives into the saved
     * state.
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

    private SharedPreferences getPrefs() {
        return getSharedPreferences(TRACK_INFO_FILE, Context.MODE_PRIVATE);
    }

    /**
     * loadShuffleMode supplies SEQUENTIAL as its stored default, so the playlist and the service
     * are consulted only when it returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode ret = loadShuffleMode();
        if (ret == null) {
            if (playlist != null) {
                ret = playlist.shuffleMode;
            } else if (audioService != null) {
                ret = audioService.getShuffleMode();
            } else {
                ret = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return ret;
    }
    /**
     * Same chain as getShuffleMode, with OFF as the stored default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode ret = loadRepeatMode();
        if (ret == null) {
            if (playlist != null) {
                ret = playlist.repeatMode;
            } else if (audioService != null) {
                ret = audioService.getRepeatMode();
            } else {
                ret = Playlist.RepeatMode.OFF;
            }
        }
        return ret;
    }

    /**
     * The stored value is written with name() by setRepeatMode; valueOf throws for any string that
     * is not a RepeatMode constant.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode ret = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String value = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            ret = Playlist.RepeatMode.valueOf(value);
        }
        return ret;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode ret = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String value = prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            ret = Playlist.ShuffleMode.valueOf(value);
        }
        return ret;
    }

    /**
     * The refresh menu item while it exists; null when the menu has none or has not been created.
     */
    private MenuItem refreshItem;

    /**
     * Reads the activity's private preferences, separate from the TRACK_INFO_FILE ones, and
     * scrolls to the saved first row, or 0 when none is saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstVisibleIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleIndex);
            }
        }
    }

    /**
     * When no row is fully visible the index is -1 and 0 is stored. The playlist's player state
     * and current track are written under the same commit.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == -1) {
                firstVisibleIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleIndex);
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
     * A cache sync task to keep the cache in the state the user expects
     * **/
    final class CacheSyncTask extends AsyncTask {

        /**
         * The owning activity; it must be set before execute, because doInBackground dereferences
         * it.
         */
        Audio588490 activity;

        /**
         * Brings each playlist item's cache entry in line with the settings and with playback, and
         * returns whether any row needs redrawing. Every loop checks isCancelled at each item, so
         * a cancel in onStop stops it between items.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean refresh = false;

            // Confirm all active cache entries are synchronized with setting and
            // some extra maintenance tasks...
            if (activity.playlist != null && activity.cacheService != null) {
                // These two settings decide whether completed files stay marked and whether queued
                // items are downloaded.
                boolean onWiFi = CachePrefs.isCacheEnabled();
                boolean autoDownloadOnWifi = CachePrefs.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean play = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands in, so no
                    // item counts as the playing one.
                    AudioItem playing = play ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String URI = item.url;
                            boolean samePlaying = item.isSameAs(playing);
                            if (activity.cacheService.isCached(URI)) {
                                CacheItem state = activity.cacheService.getCacheItem(URI);
                                // A completed entry stays completed only while caching is enabled
                                // and its file still exists. A DOWNLOADED entry is promoted to
                                // completed under the same test, or reset to NONE.
                                if (state.completed) {
                                    // Should be auto-cached, check settings and update
                                    if (!(onWiFi && activity.cachedFileExists(state.fileName))) {
                                        activity.cacheService.setItemCompleted(URI, false);
                                        refresh = true;
                                    }
                                } else if (state.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (onWiFi && activity.cachedFileExists(state.fileName)) {
                                        activity.cacheService.setItemCompleted(URI, true);
                                    } else {
                                        // Mark the item as not downloaded
                                        activity.cacheService.setItemState(URI, CacheItem.CacheState.NONE);
                                    }
                                    refresh = true;
                                }
                                CacheItem.CacheState itemState = state.state;
                                // Queued downloadable items that are not live streams are started
                                // when auto-download is on. Entries still marked PLAYING or
                                // STREAMING are set to STOPPED unless they are the item the
                                // service is playing from this playlist.
                                if (autoDownloadOnWifi && itemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.url);
                                    }
                                } else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING)
                                        && (!play || !samePlaying)) {
                                    // Mark as not playing if the playlist is not playing
                                    // or this is not the track playing
                                    activity.cacheService.setItemState(URI, CacheItem.CacheState.STOPPED);
                                    refresh = true;
                                }
                            }
                            // The item the service is playing is marked STREAMING or PLAYING by
                            // how the service plays it, or PAUSED; a stopped service leaves its
                            // state unchanged.
                            if (play && samePlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemState(URI, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemState(URI, CacheItem.CacheState.PLAYING);
                                    }
                                    refresh = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemState(URI, CacheItem.CacheState.PAUSED);
                                    refresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the completion checks run; playback states are left
                    // as they are.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String URI = item.url;
                            if (activity.cacheService.isCached(URI)) {
                                CacheItem state = activity.cacheService.getCacheItem(URI);
                                if (state.completed) {
                                    // Should be auto-cached, check settings and update
                                    if (!(onWiFi && activity.cachedFileExists(state.fileName))) {
                                        activity.cacheService.setItemCompleted(URI, false);
                                        refresh = true;
                                    }
                                } else if (state.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (onWiFi && activity.cachedFileExists(state.fileName)) {
                                        activity.cacheService.setItemCompleted(URI, true);
                                    } else {
                                        // Mark the item as not downloaded
                                        activity.cacheService.setItemState(URI, CacheItem.CacheState.NONE);
                                    }
                                    refresh = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return refresh;
        }

        /**
         * Redraws the rows only when the task was not cancelled and reported a change.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean refresh = (Boolean) result;
            if (!isCancelled()) {
                if (refresh) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
            // Eat the resulting call to onPostExecute(result)
        }
    }

    /**
     * Receiver for ringtone set event.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Both ringtone results are recognised, but neither leads to any action.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BROADCAST_RINGTONE_SET.equals(action)) {
                // Nothing to do
            } else if (BROADCAST_RINGTONE_ERROR.equals(action)) {
                // Nothing to do
            }
        }
    }

    /**
     * Receiver for PlaylistManager events.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Adopts playlists that the manager has loaded or expanded, expands when loading failed,
         * and stops the spinner when expanding fails.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
                // Computed before the playlist field is replaced. It is true when the service
                // holds no playlist or one that isSame as ours, and false without a service.
                boolean isCurrentPlaylist = false;
                if (audioService != null) {
                    Playlist remotePlaylist = audioService.getPlaylist();
                    if (remotePlaylist != null) {
                        isCurrentPlaylist = remotePlaylist.isSamePlaylist(playlist);
                    } else {
                        isCurrentPlaylist = true;
                    }

                }

                // The stored modes override whatever the loaded playlist carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist remoteList = Audio588490_PlaylistManager.getCurrentPlaylist();
                if (remoteList != null) {
                    playlist = remoteList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateModeIndicators();

                    // Saves the loaded list back through the manager right after adopting it.
                    savePlaylist();

                    // isCurrentPlaylist can be true only when audioService was non-null above, so
                    // this dereference has a service.
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    // Update the state of the play/pause function for current track
                    if (audioService != null) {
                        if (isOwnPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                            // Start the blinking right away
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                        }
                    }
                }

                return;
            } else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // Expand the playlist URI to a real list of tracks
                expandPlaylist();
                return;
            } else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                boolean isCurrentPlaylist = false;
                if (audioService != null) {
                    Playlist remotePlaylist = audioService.getPlaylist();
                    if (remotePlaylist != null) {
                        isCurrentPlaylist = remotePlaylist.isSamePlaylist(playlist);
                    } else {
                        isCurrentPlaylist = true;
                    }

                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Handled like a load, except that nothing is saved here, since the expand request
                // already asked the manager to save.
                Playlist remoteList = Audio588490_PlaylistManager.getCurrentPlaylist();
                if (remoteList != null) {
                    playlist = remoteList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateModeIndicators();

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // remove refresh pending...
                stopRefreshAnimation();

                return;
            }
            else if (BROADCAST_PLAYLIST_SAVED.equals(action)) {
                // Nothing to do
                return;
            }
            // valueOf throws if the status extra is not a PlaylistStatus name. Only an
            // ERROR_EXPANDING status changes anything: it stops the spinner.
            if (BROADCAST_PLAYLIST_ERROR.equals(action)) {
                String stringStatus = intent.getStringExtra(EXTRA_STATUS);
                if (stringStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(stringStatus);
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
     * Receiver for AudioCacheService events.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * onReceive takes no action for any intent.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

}
