/*
 * Audio player screen: it lists a playlist in a RecyclerView, shows a control bar with play,
 * pause, previous, next, a seek bar, time labels and shuffle and repeat indicators, and drives
 * playback by sending intents to a bound AudioService. The playlist is either built at once from
 * four resource arrays or, when those describe an expandable list, loaded or expanded by a
 * playlist manager service that answers with local broadcasts; loaded and expanded playlists are
 * then synced to the audio service. Service broadcasts and a self-repeating one-second runnable
 * keep the controls current, while a bound AudioCacheService handles the cache actions of the row
 * context menu. Bindings and receivers follow onStart and onStop, shuffle and repeat modes persist
 * in preferences, and the track info dialog, ringtone permission flow and title survive recreation
 * through the instance bundle.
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

public class Audio588538 
    extends MivorioActivity
    implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.TrackClickListener
{
    private static boolean sFirstLaunch = true;
    /**
     * Static, so one gate instance is shared by every instance of this screen for the lifetime of
     * the process; shouldShowAds asks it with the key "none".
     */
    private static MivorioActivity.AdGate adHelper = new MivorioActivity.AdGate();

    /**
     * Builds the event key by lower-casing the screen type and appending a suffix: "Audio" becomes
     * "audio", giving "audio_event". Each play or refresh path calls it just before logging
     * through Analytics.
     */
    private static String analyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }
    
    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio588538_activity_title);
    }
    
    /**
     * The views that onCreate looks up later (the music controls stub, the recycler view, the ad
     * container and the control buttons) must exist in this layout.
     */
    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }
    
    /**
     * Lets the base class refresh its own ads first, then reloads the banner into the same content
     * ad container that onCreate fills.
     */
    @Override
    public final void refreshAds()
    {
        super.refreshAds();
        
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Delegates to the shared static gate, so the answer is the same for every instance of this
     * screen.
     */
    @Override
    protected final boolean shouldShowAds()
    {
        return adHelper.isAllowed(this, "none");
    }

    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Last background color accepted by applyColors; it keeps its default until applyColors is
     * called with a value other than -1.
     */
    private int backgroundColor;

    /**
     * Stores the text in statusText even when the title view cannot be found, because statusText
     * is saved in the instance bundle and is compared with the no-track string by
     * refreshPlaybackUi and by the Stopped and now-playing broadcast handling. The view is looked
     * up lazily and is cleared in onStop and playTrack, so the next call finds it again.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }
    
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; it is null until binding
     * completes, so each playback path checks it before use.
     */
    private AudioService audioService;

    private TextView trackTitleView;

    /**
     * Cached lazily by setCurrentTimeText; the blink timer toggles its visibility while playback
     * is paused.
     */
    private TextView currentTimeView;

    private TextView totalTimeView;

    /**
     * Same lazy lookup as setTrackTitle: the view is found once and reused, and the text is
     * dropped without error if the layout has no such view.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }
    
    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * Shows exactly one of the play and pause buttons. The flag is first combined with
     * isPlayingThisPlaylist, so when the service holds a different playlist this screen shows the
     * play button even while that other list is playing: isPlaying true with a foreign playlist
     * becomes false, play is visible and pause is gone.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        isPlaying = isPlaying && isPlayingThisPlaylist();
        
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        
        if (playButton != null)
        {
            if (isPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
 
        if (pauseButton != null)
        {
            if (isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looked up again by each refreshPlaybackUi and cleared in onStop; progressRunnable and the
     * position broadcast skip their updates while it is null.
     */
    private SeekBar seekBar;

    /**
     * Brings the seek bar, time labels, title and play/pause buttons in line with the service.
     * When the service is bound and holds this playlist, the bar is enabled and filled from the
     * service's position and duration; otherwise everything is reset to the idle no-track state
     * and the list is redrawn. Called from onStart, onServiceConnected, playTrack, the playlist
     * receiver and the Playing state broadcast.
     */
    private void refreshPlaybackUi()
    {
        // Fetched on every call rather than reused, because onStop nulls the field and the
        // controls are inflated from a stub.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);
                
                // Duration and position are only read once the service reports the track as
                // prepared; before that the bar just stays at zero.
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    
                    // If we are playing but the track title is empty...
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        // ...refresh the track title.
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // A position of -1 from the service means none is available yet, so the bar
                    // and label are shown at the start instead of the raw value.
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        
                        setCurrentTimeText("0:00");
                    }
                    
                    // The total label uses the same rule as the position: -1 is shown as 0:00.
                    int total = audioService.getDuration();
                    if (total != -1)
                    {
                        setTotalTimeText(TimeFormatter.format(total));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }

                    // If we are playing then go ahead and start a progress timer.
                    if (audioService.isPlaying())
                    {
                        // The runnable re-posts itself every second for as long as the service
                        // keeps playing, so this one post starts the whole update chain.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                
                // Replaced on every refresh. Only user drags are acted on; the service is asked to
                // seek only when it still holds this playlist, but the current-time label follows
                // the thumb in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingThisPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                    
                    @Override
                    public final void onStartTrackingTouch(SeekBar bar)
                    {
                    }
                    
                    @Override
                    public final void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                });
                
                // Returning here skips the idle reset below, which only runs when there is no
                // service or the service holds another playlist.
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            
            // Idle state: the bar is disabled and zeroed, both times read 0:00, the title shows
            // the no-track text and any paused blink is stopped so the time label is left visible.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            
            updatePlayPauseButtons(false);
            
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            
            setTrackTitle(getString(R.string.no_track));
            
            resetBlink();
            
            // Redraws the rows so no item keeps a playing or paused highlight; recyclerView is
            // expected to be set, which onCreate does.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Used when the service reports Stopped; unlike the idle path of refreshPlaybackUi it leaves
     * the bar enabled and the total time unchanged.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        
        setCurrentTimeText("0:00");
    }

    /**
     * Runs on the UI thread through View.postDelayed on the seek bar. Each run copies the service
     * position into the bar and label, then schedules itself again a second later only while the
     * service is playing, so pausing or stopping ends the chain.
     */
    private final Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    
                    // Keep updating while playing.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Track index requested by the launching intent extra AutoPlayTrack, or -1 for none. It is
     * consumed once, by onServiceConnected or refreshPlaylistView, whichever first finds both a
     * playlist and a service, and is then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * The list this screen shows. It may be built from resources in onCreate, replaced by the
     * manager's loaded or expanded playlist, or swapped for the service's own copy in
     * onServiceConnected when both describe the same playlist.
     */
    private Playlist playlist;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * All three receivers of this screen are registered through this local manager, so only
     * broadcasts sent through LocalBroadcastManager in this process reach them.
     */
    private LocalBroadcastManager localBroadcastManager;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * When true, track 0 is played once a playlist and a service are both available; onCreate
     * starts it as false, and it is cleared once acted on.
     */
    private boolean pendingAutoPlay;

    /**
     * True when the resource arrays describe a playlist that the manager service must expand. It
     * decides whether the playlist is loaded, saved and refreshed through the manager, and it is
     * kept across recreation in the bundle.
     */
    private boolean playlistExpandable;

    private AdHelper playbackHelper;

    /**
     * Index handed to TrackLabels.getLabel to build the fallback share text when no description of
     * the item could be made.
     */
    int currentIndex = -1;

    /**
     * Contents of the track info dialog (dialog 2). They are filled by fillTrackInfo or by the
     * metadata listener in onPrepareDialog, read each time the dialog is prepared, and saved and
     * restored with the instance bundle so the dialog survives rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * True while the track info dialog is open; its OK button and cancel clear it. onCreate uses
     * it to load the saved playlist with a zero maximum age.
     */
    boolean showingTrackInfo;
    /**
     * Inflated once in onCreateDialog(2); onPrepareDialog fills it and onSaveInstanceState reads
     * its scroll position.
     */
    private View trackInfoView;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Last text passed to setTrackTitle, saved as StatusText and restored in onCreate.
     */
    private String statusText;

    /**
     * Whether the options menu keeps the refresh item; onCreate sets it whenever the playlist is
     * expandable.
     */
    private boolean needRefreshAction;

    /**
     * Deferred request from stopRefreshAnimation made before the options menu existed;
     * onCreateOptionsMenu replays it, and it is saved in the bundle so the request survives
     * recreation.
     */
    private boolean startProgressWhenReady;

    private MenuItem refreshMenuItem;

    /**
     * Rotation of the default display captured in onCreate, or -1 when no display is available.
     */
    private int displayRotation = -1;

    /**
     * Marks the start of a playlist expansion by expanding the refresh item's action view. When
     * the menu has not been created yet the request is remembered in startProgressWhenReady, and
     * onCreateOptionsMenu calls this method again once the item exists.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            // The menu item isn't available yet; apply once the options menu is created.
            startProgressWhenReady = true;
        }
    }
    
    /**
     * Counterpart of stopRefreshAnimation, called when an expansion ends or fails and in onStop.
     * It collapses the refresh item's action view and also drops any deferred request, so a menu
     * rebuilt later does not re-enter the expanding state.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {            
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        
        startProgressWhenReady = false;
    }

    /**
     * Dispatches context menu commands for a playlist row. Each entry carries the row position as
     * its item id and the action code as its group id, so item id -1 or an unknown group goes to
     * the base class. Group 6 shows track info, 1 to 3 set a ringtone, notification or alarm
     * sound, 4 shares, 11 to 13 and 19 manage the cache, and 14 to 18 control playback. Every
     * handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();
        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }
        
        // Set only by the play actions, so the analytics event at the end is logged at most once
        // per command.
        boolean logPlay = false;
        
        switch (item.getGroupId())
        {
        // The item is stored before the progress dialog is shown because onPrepareDialog(3) reads
        // pendingTrackItem to choose and start the fetch.
        case 6:
            // Track info
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null)
                {
                    pendingTrackItem = audioItem;
                    
                    // Show an alert dialog with a progress spinner.
                    showDialog(3);
                }
            }
            break;
                
        // The three sound types share one flow: if system settings are already writable the
        // storage permission step runs next, otherwise the user is first sent to grant settings
        // access. The group number doubles as the type code 1, 2 or 3 used by the permission
        // callbacks.
        case 1:
            // Ringtone
            if (ringtoneEnabled)
            {
                if (canWriteSettings())
                {
                    requestRingtonePermission(1, position);
                }
                else
                {
                    requestSettingsPermission(1, position);
                }
            }
            break;
            
        case 2:
            // Notification sound
            if (notificationEnabled)
            {
                if (canWriteSettings())
                {
                    requestRingtonePermission(2, position);
                }
                else
                {
                    requestSettingsPermission(2, position);
                }
            }
            break;
            
        case 3:
            // Alarm sound
            if (alarmEnabled)
            {
                if (canWriteSettings())
                {
                    requestRingtonePermission(3, position);
                }
                else
                {
                    requestSettingsPermission(3, position);
                }
            }
            break;
            
        case 4:
            // Share
            if (shareEnabled)
            {
                // Stays null when there is no playlist or no item at the row, in which case an
                // error toast is shown instead of the chooser.
                Intent intent = null;
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        // Figure out the text
                        String text = describeNowPlaying(audioItem);
                        if (text.length() == 0)
                        {
                            text = getString(R.string.listening_to, TrackLabels.getLabel(this, currentIndex));
                        }
                        
                        // Set up the intent
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);                                                         
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                
                // Show the share chooser
                if (intent != null)
                {
                    startActivity(intent);
                }
            }
            break;

        // Cache and play applies only to remote items that are not live streams. A PLAY intent for
        // this position is built with the playlist id, the manager's action prefix, a title when
        // present and a pending load intent for the saved playlist file, then wrapped as a
        // PendingIntent and handed to the cache service as the autoplay intent of this download.
        case 11:
            // Cache and play
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
                {
                    // Every PendingIntent here takes a fresh code from RequestCodes.next(); with
                    // flags 0 an existing PendingIntent with the same code and an equal intent
                    // would be returned with its old extras, so distinct codes keep each request's
                    // track index and title.
                    int requestCode = RequestCodes.next();
                    
                    Playlist playlist = this.playlist;
                    String label1 = audioItem.title;

                    Intent intentAutoPlay = new Intent("com.mivorio.dev897117.app1027671.audio.action.PLAY", null, this, AudioService.class);
                    intentAutoPlay.putExtra("com.mivorio.dev897117.app1027671.extra.TRACK_INDEX", position);
                    intentAutoPlay.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYER_TYPE", 0);
                    
                    if (playlist != null)
                    {
                        intentAutoPlay.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYLIST_ID", playlist.id);
                    }
                    
                    intentAutoPlay.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYLIST_MANAGER_PREFIX", Audio588538_PlaylistManager.getActionPrefix());
                    if (label1 != null && !label1.isEmpty())
                    {
                        intentAutoPlay.putExtra("com.mivorio.dev897117.app1027671.extra.TITLE", label1);
                    }
                    
                    Intent intentLoad = Audio588538_PlaylistManager.createLoadIntent(this, "Audio588538_playlist.json");
                    intentAutoPlay.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), intentLoad, 0));
                    
                    PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, intentAutoPlay, 0);
                    if (autoPlayIntent != null)
                    {
                        // Calls the bound cache service directly when it is connected; otherwise
                        // the same URL and autoplay intent travel in a DOWNLOAD intent that starts
                        // the service.
                        if (audioCacheService != null)
                        {
                            audioCacheService.downloadFile(audioItem.url, false, true, autoPlayIntent);
                        }
                        else
                        {
                            Intent intent = new Intent("com.mivorio.dev897117.app1027671.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev897117.app1027671.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.mivorio.dev897117.app1027671.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev897117.app1027671.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(intent);
                        }
                        logPlay = true;
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }                    
                }
            }
            break;

        case 12:
            // Cache
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(position);
                // Same remote, non-live rule as cache and play, but with AUTOPLAY false and no
                // playback intent.
                if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
                {
                    if (audioCacheService == null)
                    {
                        Intent intent = new Intent("com.mivorio.dev897117.app1027671.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev897117.app1027671.extra.FROM_URI", audioItem.url);
                        intent.putExtra("com.mivorio.dev897117.app1027671.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                    else
                    {
                        audioCacheService.download(audioItem.url);
                    }
                }
            }
            break;

        // Cancelling needs the bound cache service; without it the command does nothing.
        case 13:
            if (playlist != null && audioCacheService != null)
            {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null)
                {
                    audioCacheService.cancelDownload(audioItem.url);
                }
            }
            break;

        // Both play groups start the row through playTrack, which highlights it and sends the play
        // intent.
        case 14:
        case 15:
            playTrack(position);
            logPlay = true;
            break;

        case 16:
            // Pause
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
            {
                // Pause and stop only act when the service holds this playlist and the row is its
                // current track; otherwise the command is ignored. Both clear startPosition and
                // auto-resume on the service before sending their action.
                audioService.startPosition = 0;
                
                audioService.setAutoResume(false);
                
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            break;

        case 17:
            // Stop
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
            {
                audioService.startPosition = 0;
                
                audioService.setAutoResume(false);
                
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;

        case 18:
            // Restart
            if (audioService != null && playlist != null)
            {
                // Restart seeks the service to 0 only for the current track, and separately zeroes
                // the row's saved progress in the cache service whenever that service is bound;
                // either case triggers a redraw of the list.
                boolean isCurrentTrack = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    isCurrentTrack = true;
                    audioService.startPosition = 0;
                    
                    audioService.setAutoResume(false);
                    
                    audioService.seekTo(0);
                }
                
                if (audioCacheService != null)
                {
                    String fileId = playlist.getUri(position);
                    audioCacheService.setItemProgress(fileId, 0);
                    isCurrentTrack = true;
                }
                
                if (isCurrentTrack)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

        // Deletes through the bound cache service, or starts the service with a DELETE intent for
        // the item URL when it is not bound.
        case 19:
            // Delete the cached file
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null)
                {
                    if (audioCacheService == null)
                    {
                        Intent intent = new Intent("com.mivorio.dev897117.app1027671.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev897117.app1027671.extra.FROM_URI", audioItem.url);
                        startService(intent);
                    }
                    else
                    {
                        audioCacheService.deleteCachedFile(audioItem.url);
                    }
                }
            }
            break;
            
        default:
            return super.onContextItemSelected(item);
        }
        
        // Reached with logPlay true only from groups 11, 14 and 15.
        if (logPlay)
        {
            // Analytics
            analyticsEventName();
            getString(R.string.Audio588538_activity_title);
            Analytics.logEvent("Audio", "Play", "Audio588538");
        }
        
        return true;
    }

    /**
     * Asks the manager service to load the saved playlist file. The answer arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast in PlaylistManagerReceiver, and the second
     * one triggers expandPlaylist. onCreate passes 0 while the track info dialog is showing or
     * being fetched and 86400000 otherwise; onRestart passes 86400000.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intentLoad = new Intent("com.mivorio.dev897117.app1027671.Audio588538.PlaylistManager.action.LOAD", null, this, Audio588538_PlaylistManager.class);
        intentLoad.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME", "Audio588538_playlist.json");
        intentLoad.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        
        startService(intentLoad);
    }
    
    /**
     * The SAVE intent carries only the file name, so the current playlist is first placed in the
     * manager's static loaded-playlist slot; the two steps must stay in this order.
     */
    private void savePlaylist()
    {
        Intent intentSave = new Intent("com.mivorio.dev897117.app1027671.Audio588538.PlaylistManager.action.SAVE", null, this, Audio588538_PlaylistManager.class);
        intentSave.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME", "Audio588538_playlist.json");

        Audio588538_PlaylistManager.setLoadedPlaylist(playlist);
        
        startService(intentSave);
    }
    
    /**
     * Starts a rebuild of the playlist from the resource arrays. A fresh playlist stub with the
     * current shuffle and repeat modes and this class as owner goes into the manager's static
     * slot, then the EXPAND intent names the four arrays and the file, and asks for a save
     * afterwards. The result comes back as PLAYLIST_EXPANDED or ERROR, and the refresh item stays
     * in its expanding state until then.
     */
    private void expandPlaylist()
    {
        Intent intentExpand = new Intent("com.mivorio.dev897117.app1027671.Audio588538.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio588538_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio588538/playlist_123";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        
        Audio588538_PlaylistManager.setLoadedPlaylist(playlistExpander.build());
        
        intentExpand.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILES_RES_ID", R.array.Audio588538_track_files);
        intentExpand.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio588538_track_titles);
        intentExpand.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio588538_track_descriptions);
        intentExpand.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio588538_track_types);
        intentExpand.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME", "Audio588538_playlist.json");
        intentExpand.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        
        startService(intentExpand);
        
        stopRefreshAnimation();
    }

    /**
     * URL for which the live stream info fetch is not repeated: isNewHtml returns false for it,
     * and onPrepareDialog then shows the dialog without fetching. Declared volatile and saved in
     * the bundle under the key LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * Fills the dialog fields for an item without file metadata. With non-empty stream info the
     * title becomes the item title, two line separators and the stream's song title, and the
     * stream text lists status, current and unique listeners, peak, maximum and bitrate one per
     * line. Example: item "Radio A" with song "Song B" gives "Radio A", a blank line, "Song B";
     * with an empty song title it is just "Radio A". Without info the stream text is empty, which
     * hides that section. Artist, album and year are always cleared.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo)
    {
        String message;
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty())
        {
            String eol = System.getProperty("line.separator");
            
            trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0 ? item.title + eol + eol + shoutcastInfo.getSongTitle() : item.title;
            
            message = new StringBuilder()
                .append(getString(shoutcastInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(eol)
                .append(getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners)).append(eol)
                .append(getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners)).append(eol)
                .append(getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners)).append(eol)
                .append(getString(R.string.metadata_bitrate, shoutcastInfo.bitrate)).toString();
        }
        else
        {
            trackInfoTitle = item.title;
            message = "";
        }
        
        trackInfoShoutcast = message;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Callback of the live stream fetch. The task and pending item are cleared at once, so the
     * progress dialog's cancel and onSaveInstanceState no longer see a fetch in progress, and the
     * dialog swap is posted to the handler so it runs on the UI thread: the progress dialog is
     * removed, the fields filled, the scroll reset and the info dialog shown.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo)
    {
        trackInfoTask = null;
        pendingTrackItem = null;
        
        if (handler != null)
        {
            // Show the result on the UI thread.
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);
                    
                    fillTrackInfo(item, shoutcastInfo);
                    trackInfoScrollY = 0;
                    
                    showingTrackInfo = true;
                    
                    showDialog(2);
                    
                    isNewHtml(item.url);
                }
            });
        }
    }
    
    /**
     * Item whose information is being fetched while the progress dialog is up. It is saved as
     * GettingTrackInfo so that after recreation onPrepareDialog(3) again has an item to fetch for,
     * and it is cleared when the result arrives, on cancel and in onDestroy.
     */
    AudioItem pendingTrackItem;

    private boolean blinkState = false;
    
    /**
     * Each tick flips the current-time label between visible and invisible, producing the blink
     * used while playback is paused; startBlink and resetBlink control it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (blinkState)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                
                blinkState = !blinkState;
            }
        }
    });
    
    /**
     * Stops the blink and forces the label visible so it is not left hidden; it does nothing
     * before the time view has been looked up.
     */
    private void resetBlink()
    {
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlink()
    {
        if (blinkTimer != null)
        {
            blinkTimer.start();
        }
    }
    
    /**
     * Builds the "listening to" text for an item. With a title, whichever of artist, album and
     * year are present are added in brackets, in that order and comma separated; remote items then
     * get a space and their URL. Example: title "Song", artist "A", no album, year "1999" gives
     * "Song (A, 1999)". Without a title the URL alone is used, and a null item gives an empty
     * text. The result is always wrapped in the listening_to string.
     */
    private String describeNowPlaying(AudioItem item)
    {
        String text = "";
        
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                
                if (hasArtist || hasAlbum || hasYear)
                {
                    // Track Name (Artist, Album, Year), leaving out whatever is missing.
                    String details = title + " (";
                    
                    if (hasArtist)
                    {
                        details += artist;
                        if (hasAlbum)
                        {
                            details += ", " + album;
                        }
                        if (hasYear)
                        {
                            details += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        details += album;
                        if (hasYear)
                        {
                            details += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        details += year;
                    }
                    
                    title = details + ")";
                }
                
                if (item.isRemote())
                {
                    text = (title.length() > 0 ? title + " " : title) + item.url;
                }
                else
                {
                    text = title;
                }
            }
            else if (item.url != null && item.url.length() > 0)
            {
                text = item.url;
            }
        }
        
        return getString(R.string.listening_to, text);
    }
    
    /**
     * Plays a row. The playlist's current index is set first so the row is highlighted even when
     * nothing can be played. Playback needs both an adapter item at the index and a service: the
     * service gets this playlist, its start position and auto-resume are reset, and a PLAY intent
     * carrying the index is started.
     */
    private void playTrack(int index)
    {
        // Highlight the track.
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem chosen = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if (chosen != null && audioService != null)
        {
            // Assign the current playlist to the service.
            audioService.setPlaylist(playlist);
            
            audioService.startPosition = 0;
            
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            
            // Specify the index we want to play.
            intent.putExtra("com.mivorio.dev897117.app1027671.extra.TRACK_INDEX", index);
            startService(intent);
            
            // Forces setTrackTitle to look the title view up again.
            trackTitleView = null;
            
            // When not bound yet, the same intent is used to bind, and the UI refresh is left to
            // onServiceConnected.
            if (!serviceBound)
            {
                serviceBindPending = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            
            refreshPlaybackUi();
        }
    }

    /**
     * True for any non-null URL except the one stored in lastBadHtml.
     */
    private boolean isNewHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }
    
    /**
     * One listener handles both OK and Cancel and tells them apart by the which argument; the
     * cancel listener covers back presses and outside taps.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        
        builder
            .setMessage(msg)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
        ;
        
        builder.create().show();
    }
    
    /**
     * Pending sound request: the type is 1 ringtone, 2 notification or 3 alarm, the item id is the
     * row position, and -1 in both means none. The type also serves as the request code for
     * requestPermissions, so onRequestPermissionsResult maps codes 1 to 3 back to the same sound
     * types. Each path that ends the flow resets both to -1.
     */
    private int permissionType = -1;
    private int permissionItemId = -1;
    
    /**
     * First step when system settings are not writable. OK opens the system screen that manages
     * this app's write-settings access with request code 50, and onActivityResult continues the
     * pending request if access was granted; Cancel or dismissing clears the pending request.
     */
    private void requestSettingsPermission(int type, int itemId)
    {
        permissionType = type;
        permissionItemId = itemId;
        
        // Ask the user to allow modifying system settings.
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev897117.app1027671"));
                            startActivityForResult(intent, 50);
                            break;
                        // Cancel, or any other button, drops the pending request.
                        default:
                            permissionType = -1;
                            permissionItemId = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        permissionType = -1;
                        permissionItemId = -1;
                    }
                }
            );
    }

    /**
     * Second step, reached once settings are writable. Without the external storage write
     * permission the system request is made, after a rationale dialog if the user has declined
     * before, and the answer arrives in onRequestPermissionsResult. With the permission already
     * granted the sound is applied at once and the pending request cleared.
     */
    private void requestRingtonePermission(int type, int itemId)
    {
        permissionType = type;
        permissionItemId = itemId;
        
        // Check if the WRITE_EXTERNAL_STORAGE permission is already available.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // WRITE_EXTERNAL_STORAGE permission has not been granted.
            
            // Explain first if the user denied the request before.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Request the external storage write permission.
                                    ActivityCompat.requestPermissions(Audio588538.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionType);                                    
                                    break;
                                default:
                                case DialogInterface.BUTTON_NEGATIVE:
                                    permissionType = -1;
                                    permissionItemId = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                permissionType = -1;
                                permissionItemId = -1;
                            }
                        }
                    );
                // Returning keeps the system request below from also being made while the
                // rationale dialog is open.
                return;
            }
            
            // Request for external storage write permission.
            ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionType);
            return;
        }
        
        // External storage access has already been granted previously.  Just do it.
        switch (type)
        {
        case 1:
            applyAudioAs(itemId, RingtoneManager.TYPE_RINGTONE);
            break;
        case 2:
            applyAudioAs(itemId, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3:
            applyAudioAs(itemId, RingtoneManager.TYPE_ALARM);
            break;                
        default:
            break;
        }
        
        // Only the direct path clears the request here; the other paths clear it in the dialog
        // listeners or the permission callback.
        permissionType = -1;
        permissionItemId = -1;
    }

    /**
     * Request codes 1 to 3 are the sound types set by requestRingtonePermission. An empty grant
     * array, which the platform delivers when the request is interrupted, is treated as a denial.
     * The pending request is cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults)
    {
        switch (requestCode)
        {
        case 1:
            // Received permission result for ringtone permission.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                applyAudioAs(permissionItemId, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case 2:
            // Received permission result for notification permission.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                applyAudioAs(permissionItemId, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case 3:
            // Received permission result for alarm permission.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                applyAudioAs(permissionItemId, RingtoneManager.TYPE_ALARM);
            }
            break;
            
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        
        permissionType = -1;
        permissionItemId = -1;
    }
    
    /**
     * Code 50 is the write-settings screen opened by requestSettingsPermission. The result code is
     * not used; canWriteSettings is asked again instead, and on success the flow resumes at the
     * storage permission step with the saved type and row.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (permissionType != -1 && permissionItemId != -1)
                {
                    requestRingtonePermission(permissionType, permissionItemId);
                }
            }
            else
            {
                permissionType = -1;
                permissionItemId = -1;
            }
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException, and the callers here only pass the three types.
     */
    private String ringtoneTypeName(int type)
    {
        int id;
        switch (type)
        {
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
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        
        return getString(id);
    }
    
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    
    /**
     * Checks run in order: external storage must be mounted, a playlist must exist, the position
     * must be valid, the item must not be a live stream, and a ringtone additionally needs
     * telephony. Each failure shows its own toast. On success SetRingtoneService receives the
     * item, the playlist folder and the type.
     */
    private void applyAudioAs(int position, int type)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    
                    if (!hasPhoneService() &&
                            type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev897117.app1027671.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev897117.app1027671.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev897117.app1027671.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Registered in onStart and unregistered in onStop for the RINGTONE_SET and ERROR broadcasts
     * of the set ringtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev897117.app1027671.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev897117.app1027671.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }
    
    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;

    /**
     * Keeps onStart from calling bindService again while a bind from onStart or playTrack is
     * outstanding; onStop clears it only when the service was bound.
     */
    private boolean serviceBindPending = false;

    /**
     * Connection to the audio service. On connect it takes the service from the binder, refreshes
     * the controls, starts the blink if this playlist is paused, reconciles the two playlists and
     * runs any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder must be a ServiceBinder; its serviceRef yields the service instance.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            
            refreshPlaybackUi();
            
            // Set up blinking time display if paused
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startBlink();
            }
            
            // If the service already holds a non-empty copy of this same playlist, that copy
            // replaces the local one so index and state match the player; if the service's
            // playlist is missing or empty, the local playlist is handed over. A different
            // non-empty playlist on the service is left alone.
            if (playlist != null && audioService != null)
            {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(audioServicePlaylist))
                    {
                        // Use the audio service's copy of this playlist.
                        playlist = audioServicePlaylist;
                        
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        
                        // Refresh the playlist UI.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }
                else
                {
                    // Give the audio service the current playlist we want to play.
                    audioService.setPlaylist(playlist);
                    
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                
                // Auto-play from the launching intent takes precedence over pendingAutoPlay, and
                // both flags are cleared after one attempt.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay)
                {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            
            // Indicators are redrawn last, from the stored modes.
            updateModeIndicators();
        }
        
        // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Bound in onStart and unbound in onStop; null until the connection callback runs.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Running info fetch for the progress dialog, kept so the dialog's cancel and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Adds entries whose item id is the row position and whose group id is the action code read by
     * onContextItemSelected. An invalid position produces no entries; the header falls back to a
     * generic title when the row has no item, and the ringtone entry is offered only on devices
     * with telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            
            if (ringtoneEnabled && hasPhoneService())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    /**
     * Negative positions are ignored; any other row is played and one Play event is logged.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }
        
        playTrack(position);
        
        // Analytics
        analyticsEventName();
        getString(R.string.Audio588538_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio588538");
    }
    
    /**
     * Connection to the cache service. On connect it selects the file audio_cache.dat and passes
     * this screen's own cache file name to mergeAndDelete; on disconnect it clears the bound flag
     * and playbackHelper.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheServiceBound = true;
            
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio588538_cache.dat");
        }
        
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            
            playbackHelper = null;
        }
    };

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path the cache service resolves for it.
     */
    private boolean isCachedFile(String filename)
    {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getFilePath(filename)).exists();
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping its current track.
     * When the service holds a different object that is not the same playlist, nothing changes.
     * Otherwise the service's current index is reused if the item there still matches the
     * service's current item; if not, that item is searched in the new list by item and then by
     * URL. Example: the service's item has URL U and sits at index 5 of the new list, so the
     * search yields 5.
     */
    private void syncPlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                if (servicePlaylist != playlist)
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    
                    // Carry the service's current track over to the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.url);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    
                    // Invalid indices, including -1 when the item was not found, leave the new
                    // playlist's current index untouched.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                
                // The player state is copied so the list rows show the service's state.
                newPlaylist.playerState = audioService.getState();
            }
            
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }
    
    /**
     * Receives the playlist manager's load, expand, save and error broadcasts. Loaded and expanded
     * playlists replace the local one, inherit the stored shuffle and repeat modes, are synced to
     * the service and redrawn; a failed load starts an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev897117.app1027671.Audio588538.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist is replaced: true when the service is bound and
                // either has no playlist or holds the same playlist as the previous local one,
                // false when there is no service.
                boolean isServicePlaylist = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                
                // Modes are read from preferences before the swap because the loaded file may
                // carry other modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio588538_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    
                    syncPlaylist(playlist);
                    
                    refreshPlaylistView();
                    
                    updateModeIndicators();
                    
                    // Writes the loaded playlist back through the manager.
                    savePlaylist();
                    
                    // audioService is non-null here because isServicePlaylist is false whenever it
                    // is null.
                    if (isServicePlaylist)
                    {
                        // Give the audio service the current playlist we want to play.
                        audioService.setPlaylist(playlist);
                        
                        audioService.startPosition = 0;
                    }

                    // Reflect any changes.
                    refreshPlaybackUi();
                    
                    // After the controls are refreshed, a paused service on this playlist starts
                    // the blink.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlink();
                    }
                }
            }
            else if ("com.mivorio.dev897117.app1027671.Audio588538.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved playlist, so it is rebuilt from the resources.
                expandPlaylist();
            }
            else if ("com.mivorio.dev897117.app1027671.Audio588538.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Use the expanded playlist as our new playlist, replacing the local one.
                boolean isServicePlaylist = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                
                Playlist newPlaylist = Audio588538_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    
                    syncPlaylist(playlist);
                    
                    refreshPlaylistView();

                    updateModeIndicators();
                    
                    if (isServicePlaylist)
                    {
                        // Give the audio service the current playlist we want to play.
                        audioService.setPlaylist(playlist);
                        
                        audioService.startPosition = 0;
                    }
                }

                // Runs whether or not a playlist was returned, so the refresh item leaves its
                // expanding state.
                startRefreshAnimation();
            }
            else if ("com.mivorio.dev897117.app1027671.Audio588538.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev897117.app1027671.Audio588538.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.STATUS");
                
                if (status != null)
                {
                    // The status extra must name a PlaylistStatus constant, since valueOf throws
                    // IllegalArgumentException otherwise. Only ERROR_EXPANDING changes anything:
                    // it ends the refresh item's expanding state.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                    case ERROR_EXPANDING:
                        startRefreshAnimation();
                        break;
                        
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Receives the audio service's state, position, title, track and error broadcasts; all of them
     * are ignored unless the service holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
            {
                return;
            }
            
            if ("com.mivorio.dev897117.app1027671.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.mivorio.dev897117.app1027671.extra.STATE");
                intent.getIntExtra("com.mivorio.dev897117.app1027671.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState constant name; a missing or unknown
                // name makes valueOf throw.
                switch (AudioService.PlaybackState.valueOf(stateName))
                {
                // Preparing shows the pause button and zeroes the position before any duration is
                // known.
                case Preparing:
                    if (audioService != null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    
                    updatePlayPauseButtons(true);
                    resetBlink();
                    
                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                    
                // Stopped resets the position, shows the play button and ends the blink.
                case Stopped:
                    resetSeekBar();
                    
                    updatePlayPauseButtons(false);
                    
                    resetBlink();
                    
                    // Clear the title until the next track reports its own.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle("");
                    }
                    break;
                    
                // Playing runs the full refresh, which sets the bar maximum and starts the
                // one-second progress chain.
                case Playing:
                    refreshPlaybackUi();
                    updatePlayPauseButtons(true);
                    
                    resetBlink();
                    break;
                    
                // Paused keeps the position and starts the blink.
                case Paused:
                    updatePlayPauseButtons(false);
                    
                    startBlink();
                    break;
                    
                default:
                    break;
                }
                
                // Refresh the status for each item.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev897117.app1027671.broadcast.POSITION_CHANGED".equals(action))
            {
                // A missing extra reads as position 0.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.mivorio.dev897117.app1027671.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev897117.app1027671.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty or missing text becomes the no-track string. While the service is stopped
                // and the title already differs from that string, the new text is replaced with an
                // empty one, which keeps the title blank as the Stopped case left it.
                String text = intent.getStringExtra("com.mivorio.dev897117.app1027671.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0)
                {
                    // Keep the title cleared while stopped.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }
                else
                {
                    text = getString(R.string.no_track);
                }

                setTrackTitle(text);
            }
            else if ("com.mivorio.dev897117.app1027671.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev897117.app1027671.broadcast.ERROR".equals(action))
            {
                // Errors are shown in the title line; a missing message leaves the title
                // unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev897117.app1027671.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
    
    /**
     * Compares playlists, not playback: it is true whenever the service holds the same playlist as
     * this screen, even when it is stopped or paused.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    
    /**
     * Background pass that brings each playlist entry's cache record in line with the files on
     * disk and, when the service is bound, with the player. The activity field must be set before
     * execute, since there is no constructor. doInBackground returns true when any record changed,
     * and onPostExecute then redraws the list unless the task was cancelled; cancelling also stops
     * the loop between items.
     */
    final class CacheSyncTask
        extends AsyncTask<Object, Object, Object>
    {
        Audio588538 activity;
        
        @Override
        protected final Object doInBackground(Object ... params)
        {
            boolean result = false;

            // Bring the cache state of each track in line with the player and the files on disk.

            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // When CachePrefs.isCacheEnabled is false, isCached below is false for every
                // entry, so completed records are reset and DOWNLOADED records drop to NONE.
                boolean wifiOnly = CachePrefs.isCacheEnabled();
                boolean autocache = CachePrefs.isAutoDownloadEnabled();
                
                if (activity.audioService != null)
                {
                    boolean thisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For another playlist AudioItem.empty() is compared instead of a real item,
                    // and thisPlaylist false also keeps the player-state mirroring below from
                    // running.
                    AudioItem currentItem = thisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String fileId = item.url;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            
                            if (activity.audioCacheService.hasItem(fileId))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileId);
                                // A completed record loses its completed flag when the file is
                                // gone; a DOWNLOADED record is promoted to completed when the file
                                // exists and is otherwise reset to NONE.
                                if (cacheItem.completed)
                                {
                                    // Caching is paused; clear that state if the file is gone.
                                    boolean isCached = wifiOnly && activity.isCachedFile(cacheItem.fileName);
                                    if (!isCached)
                                    {
                                        activity.audioCacheService.setItemCompleted(fileId, false);
                                        result = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean isCached = wifiOnly && activity.isCachedFile(cacheItem.fileName);
                                    if (isCached)
                                    {
                                        activity.audioCacheService.setItemCompleted(fileId, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemState(fileId, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                
                                // State read from the record fetched above, before the updates of
                                // this iteration.
                                CacheItem.CacheState internalState = cacheItem.state;
                                
                                // With auto-download on, queued remote entries that are not live
                                // streams are downloaded.
                                if (autocache && internalState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isRemote() && !item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.download(item.url);
                                    }
                                }
                                else if ((internalState == CacheItem.CacheState.PLAYING || internalState == CacheItem.CacheState.STREAMING)
                                        && (!thisPlaylist || !isCurrentItem))
                                {
                                    // Entries still marked PLAYING or STREAMING that are not the
                                    // service's current item of this playlist are moved to
                                    // STOPPED.
                                    activity.audioCacheService.setItemState(fileId, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                            
                            if (thisPlaylist && isCurrentItem)
                            {
                                // Mirror the player status for the current item.
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setItemState(fileId, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemState(fileId, CacheItem.CacheState.PLAYING);
                                    }
                                    
                                    result = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemState(fileId, CacheItem.CacheState.PAUSED);
                                    
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the service only the file checks run; no state is mirrored or
                    // stopped and nothing is queued for download.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String fileId = item.url;
                            if (activity.audioCacheService.hasItem(fileId))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileId);
                                if (cacheItem.completed)
                                {
                                    boolean isCached = wifiOnly && activity.isCachedFile(cacheItem.fileName);
                                    if (!isCached)
                                    {
                                        activity.audioCacheService.setItemCompleted(fileId, false);
                                        result = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean isCached = wifiOnly && activity.isCachedFile(cacheItem.fileName);
                                    if (isCached)
                                    {
                                        activity.audioCacheService.setItemCompleted(fileId, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemState(fileId, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }
            
            return result;
        }
        
        @Override
        protected final void onCancelled()
        {            
        }
        
        /**
         * result is the Boolean from doInBackground; the list is redrawn only if something
         * changed, the task was not cancelled and the view still exists.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            boolean refresh = ((Boolean)result).booleanValue();
            if (!isCancelled() && refresh && activity.recyclerView != null)
            {
                // Update the list
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Builds the controls, restores saved fields and chooses how the playlist is obtained; service
     * binding and receivers wait for onStart.
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        
        // Needed before onStart registers the receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        
        setActivityTitle(R.string.Audio588538_activity_title);
        
        // Inflates the music controls into the stub; -1 as the inflated id keeps the id of the
        // inflated layout's root, and a failed inflate hides the stub.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        
        // Transport and mode buttons all route to onClick; a button missing from the layout is
        // skipped.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }
        
        // recyclerView must exist in the layout; it is dereferenced without a null check here and
        // in later list refreshes.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        boolean restoringTrackInfo;
        // restoringTrackInfo becomes true when the info dialog was open or its fetch was still
        // pending.
        if (bundle != null)
        {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
            {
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
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }
        
        Intent intent = getIntent();
        if (intent != null)
        {
            // Row to play once the service and playlist are ready, or -1.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        
        pendingAutoPlay = false;
        
        // When no load is running in the manager, an expandable playlist is loaded from its saved
        // file and shows the refresh item, while a fixed one is built from the four resource
        // arrays and shown at once. If a load is already in progress no new one starts; a fresh
        // start only recomputes the expandable flag, and an ongoing expansion puts the refresh
        // item into its expanding state.
        if (!Audio588538_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio588538_track_types, R.array.Audio588538_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Zero maximum age while track info is being shown or fetched, 86400000 otherwise.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else
            {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Audio588538/playlist_123";
                Playlist.PlaylistExpander expander = playlistExpander.fromResources(this,
                        R.array.Audio588538_track_files,
                        R.array.Audio588538_track_titles,
                        R.array.Audio588538_track_descriptions,
                        R.array.Audio588538_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        }
        else
        {
            if (bundle == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio588538_track_types, R.array.Audio588538_track_files);
            }
            
            if (Audio588538_PlaylistManager.isExpanding(this))
            {
                stopRefreshAnimation();
            }
        }
        
        // Hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        
        Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
        {
            displayRotation = defaultDisplay.getRotation();
        }
        
        // -1 asks applyThemeColors to derive the accent color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Binds both services and registers the three receivers, each at most once thanks to the flag
     * and null checks, then refreshes the controls; onStop undoes each step.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        if (!cacheServiceBound)
        {
            // The flag records whether bindService succeeded; onStop unbinds only in that case.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }
        
        // Get the player type
        playerType = PodcastPreferences.getPlayerType(this);
        
        // The START intent is used for binding; the connection callback does the rest of the
        // setup.
        if (!serviceBound && !serviceBindPending)
        {
            // Bind to AudioService
            serviceBindPending = true;
            Intent intent = new Intent("com.mivorio.dev897117.app1027671.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        
        // Receivers are created only when the field is null, and onStop nulls them after
        // unregistering, so each start registers one of each.
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev897117.app1027671.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev897117.app1027671.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev897117.app1027671.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev897117.app1027671.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev897117.app1027671.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        
        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev897117.app1027671.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev897117.app1027671.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev897117.app1027671.Audio588538.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev897117.app1027671.Audio588538.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev897117.app1027671.Audio588538.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev897117.app1027671.Audio588538.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev897117.app1027671.Audio588538.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        
        // Run now because the seek bar and title references were cleared in onStop; if the service
        // is not bound yet this shows the idle state until onServiceConnected refreshes again.
        refreshPlaybackUi();
    }
    
    /**
     * Reverses onStart. An expandable playlist is saved unless the manager is already saving, the
     * cache sync task is cancelled, the audio service is unbound with both bind flags reset, all
     * three receivers are unregistered, cached views are dropped and the refresh item leaves its
     * expanding state.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        resetBlink();
        if (cacheServiceBound)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        
        if (playlistExpandable && !Audio588538_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }
        
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        
        if (serviceBound)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        
        trackTitleView = null;
        seekBar = null;
        
        startRefreshAnimation();
    }

    /**
     * Saves the list scroll position, current track and player state each time the screen loses
     * focus.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        
        saveListPosition();
        
        retainingInstance = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Cancels a running info fetch and drops the pending item before the base class tears the
     * screen down.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        
        pendingTrackItem = null;
        audioService = null;
        
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Keys here must match the ones onCreate reads. GettingTrackInfo is written only while a fetch
     * is pending, and TrackInfoScrollY only while the info dialog is showing with its view
     * inflated, so onCreate reads 0 otherwise.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        
        if (pendingTrackItem != null)
        {
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Handles the control bar. Play hands this playlist to the service and plays its current
     * index, or 0 without a playlist. Pause and stop send the matching service action. Previous
     * and next go to the service when it holds this playlist; otherwise they move the local
     * playlist's current index and redraw the list, and with no playlist a toast is shown. The
     * shuffle button toggles between sequential and shuffle, and the repeat button cycles through
     * its three modes.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }
        
        int id = view.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev897117.app1027671.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYER_TYPE", 0);
                startService(intent);
                
                // Analytics
                analyticsEventName();
                getString(R.string.Audio588538_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio588538");
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev)
        {
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            
            if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            
            if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle)
        {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            // Cycle off -> one track -> all tracks -> off.
            switch (getRepeatMode())
            {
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

    /**
     * Creates the managed dialogs: 2 is the track info dialog built around an inflated view and
     * filled in onPrepareDialog, and 3 is an indeterminate progress dialog shown while track info
     * is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                .setCancelable(true)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface di, int which)
                    {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface di)
                    {
                        showingTrackInfo = false;
                    }
                })
                .create();
            break;
            
        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog cancels the fetch and removes the dialog, so the next
            // showDialog(3) creates it again and onPrepareDialog starts a new fetch.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface di)
                {
                    if (trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackItem = null;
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
     * Dialog 2 is filled from the trackInfo fields each time it is shown. Dialog 3 starts the
     * fetch for pendingTrackItem: live streams use HtmlFetchTask unless their URL equals
     * lastBadHtml, assets use AssetInfoTask on the opened asset, and other items use
     * MetadataFetchTask on the URL. Results reach showTrackInfo or the listener, which swap the
     * progress dialog for dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        
        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    // An empty or missing title shows the track_has_no_title string.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, stream info and description each have a heading, a divider
                // line and a text view; all three are shown only when the text is non-empty and
                // hidden otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }
                
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }
                
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }
                
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        
                        // Restore the previous scroll position.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so the scroll runs after the dialog has been laid out with
                            // the new text.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            final AudioItem item = pendingTrackItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    // A URL equal to lastBadHtml skips the fetch and shows the dialog with empty
                    // stream info.
                    if (isNewHtml(item.url))
                    {
                        pendingTrackItem = item;
                        HtmlFetchTask shoutcastTask = new HtmlFetchTask(new HtmlFetchTask.LoadCallback()
                        {
                            @Override
                            public void onLoaded(ShoutcastInfo shoutcastInfo)
                            {
                                showTrackInfo(item, shoutcastInfo);
                            }
                        });
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{ item.url });
                        return;
                    }
                    
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                
                pendingTrackItem = item;
                TrackInfoListener listener = new TrackInfoListener()
                {
                    @Override
                    public void onTrackInfo(TrackInfo info)
                    {
                        // A null result keeps the item title and leaves artist, album and year
                        // empty; a fetched title is used only when non-empty.
                        String title = (info != null) ? info.title : null;
                        String artist = (info != null) ? info.artist : "";
                        String album = (info != null) ? info.album : "";
                        String year = (info != null) ? info.year : "";
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        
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
                };
                
                if (item.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try
                    {
                        String uri = item.url;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "music" and URL "a.mp3" give "music/a.mp3"; a null or
                        // empty folder leaves the URL as the asset path.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(path) });
                        return;
                    }
                    catch (IOException ex)
                    {
                        // If the asset cannot be opened, the dialog is still shown with what the
                        // item itself carries, posted through the handler so it runs on the UI
                        // thread.
                        ex.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null)
                        {
                            // Show what we know about the track without the file's metadata.
                            handler.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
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
                
                MetadataFetchTask urlTask = new MetadataFetchTask(listener);
                trackInfoTask = urlTask;
                urlTask.execute(new String[]{ item.url });
                return;
            }
            
            // Without a pending item there is nothing to fetch, so the progress dialog is removed
            // on a later UI pass.
            if (handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Keeps or removes the share and refresh items according to the flags, and replays a deferred
     * expanding state now that the refresh item exists. Returns the result of the base class's
     * createOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        
        if (shareActionEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                stopRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.createOptionsMenu(menuInflater, menu);
    }

    /**
     * Items left unhandled fall through to the base class, which includes the two shuffle items
     * after their mode is set.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId())
        {
        // Only shows the no_current_track toast.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
            
        // Saves the scroll position before rebuilding the playlist and logs a Refresh event.
        case R.id.refresh:
            saveListPosition();
            expandPlaylist();
            
            // Analytics
            analyticsEventName();
            getString(R.string.Audio588538_activity_title);
            Analytics.logEvent("Audio", "Refresh", "Audio588538");
            handled = true;
            break;
            
        // The repeat items need a playlist; without one they are left to the base class.
        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
                break;
            }
            handled = false;
            break;
            
        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
                break;
            }
            handled = false;
            break;
            
        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
                break;
            }
            handled = false;
            break;
            
        // Share text comes from the service when it has a prepared track: the now-playing text
        // wrapped in listening_to unless it is empty or the no-track string, followed by the URL
        // for remote items. Example: text "Song" and remote URL U give the listening text for
        // "Song", a space, then U. Otherwise the playlist's current item is described, and an
        // empty result falls back to the track label.
        case R.id.share:
            String text = "";
            if (audioService != null && audioService.isPrepared())
            {
                String nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                {
                    text = getString(R.string.listening_to, nowPlaying);
                }
                
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote())
                {
                    if (text.length() > 0)
                    {
                        text = text + " ";
                    }
                    text = text + currentItem.url;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                text = describeNowPlaying(playlist.getCurrentItem());
            }
            
            String shareText = text.length() == 0 ? getString(R.string.listening_to, TrackLabels.getLabel(this, currentIndex)) : text;
            
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);
            handled = true;
            break;
            
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
            
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
            
        // Stop is reported handled even when no service is bound.
        case R.id.stop:
            if (audioService != null)
            {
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
     * Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
     * is shown; a repeat mode outside ONE_TRACK and ALL_TRACKS checks Off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }
        
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                int checkedId = R.id.repeat_mode_off;
                switch (getRepeatMode())
                {
                case ONE_TRACK:
                    checkedId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    checkedId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Feature switches for the share action, the context menu entries and the sound types; all
     * start enabled.
     */
    private boolean shareActionEnabled = true;
    private boolean shareEnabled = true;
    private boolean alarmEnabled = true;
    private boolean notificationEnabled = true;
    private boolean ringtoneEnabled = true;

    /**
     * Accent tint for the main controls and text; applyThemeColors replaces this initial value.
     */
    private int accentColor = -536870913;

    /**
     * Tint for the shuffle and repeat indicators while their mode is off, derived from the accent
     * by applyThemeColors.
     */
    private int secondaryColor = -536870913;

    /**
     * Created with the activity on the UI thread; fetch callbacks post dialog changes through it.
     */
    private final Handler handler = new Handler();

    /**
     * Private preferences file holding PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev897117.app1027671.AudioActivity", Context.MODE_PRIVATE);
    }
    
    /**
     * Returns the stored shuffle mode, SEQUENTIAL when none is stored, and null only when no
     * preferences object is returned. A stored name that is not a ShuffleMode constant makes
     * valueOf throw.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        
        return null;
    }

    /**
     * Same as loadShuffleMode, with the key REPEAT_MODE and OFF as the default.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        
        return null;
    }

    /**
     * The preference value comes first; the playlist, then the service, then OFF are consulted
     * only when loadRepeatMode returns null. Because a missing key already yields OFF, the usual
     * result is the stored mode or OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        
        return mode;
    }

    /**
     * Same order as getRepeatMode, with SEQUENTIAL as the last resort.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        
        return mode;
    }

    /**
     * Reads listIndex from this activity's private preferences and scrolls there; with nothing
     * saved it scrolls to the top.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when findFirstCompletelyVisibleItemPosition
     * returns -1 because no row is fully visible, plus the playlist's player state name and
     * current index. commit writes synchronously.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1)
            {
                firstVisible = 0;
            }
            
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so it is reported as allowed.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Devices reporting PHONE_TYPE_NONE get no ringtone entry in the menu and are refused by
     * applyAudioAs; a missing TelephonyManager counts as having phone service.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    /**
     * A background of -1 keeps the current one; the color goes to applyThemeColors, where -1 again
     * means derive from the theme.
     */
    @Override
    protected final void applyColors(int backgroundColor, int color)
    {
        if (backgroundColor != -1)
        {
            this.backgroundColor = backgroundColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(this.backgroundColor);
            }
        }
        
        applyThemeColors(color);
    }

    /**
     * With -1 the accent becomes the foreground color of the toolbar theme when that attribute is
     * set, otherwise the previous accent stays. The secondary color is then derived from the same
     * theme and the accent, falling back to the accent. Transport buttons and the time and title
     * text take the accent; the shuffle and repeat indicators take the secondary color until
     * updateModeIndicators tints an active mode.
     */
    private void applyThemeColors(int color)
    {
        if (color == -1)
        {
            // Derive the colors from the toolbar theme.
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                color = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                accentColor = color;
            }
        }
        else
        {
            accentColor = color;
        }
        
        secondaryColor = accentColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }
        
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null)
        {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null)
        {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(accentColor);
        }
        
        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null)
        {
            timeCurrent.setTextColor(accentColor);
        }
        
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null)
        {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null)
        {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        
        ImageView indicatorShuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null)
        {
            indicatorShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        
        ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null)
        {
            indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        
        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null)
        {
            timeTotal.setTextColor(accentColor);
        }
    }
    
    /**
     * Creates the adapter on the first call, with this screen as its click listeners, and later
     * just gives it the new playlist. The saved scroll position is restored, then a pending
     * auto-play runs if a service is bound: it plays only when the service is stopped or paused on
     * another playlist, so a playing service, or one paused on this playlist, is left as is.
     * autoPlayTrack is cleared after one attempt even if nothing played; pendingAutoPlay is
     * cleared only when its branch was taken.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
        {
            return;
        }
        
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio588538));
        }
        else
        {
            // Assign the new playlist to the adapter.
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        
        // Load the scroll position
        restoreListPosition();
        
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                // Play if the service is idle, or paused on another playlist.
                boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                
                // We only want to do this once.
                autoPlayTrack = -1;
            }
            else if (pendingAutoPlay)
            {
                boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist))
                {
                    playTrack(0);
                }
            }
            else return;
            
            pendingAutoPlay = false;
        }
    }

    /**
     * Redraws both indicators from the stored modes.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }
    
    /**
     * OFF uses the plain repeat icon in the secondary color, ONE_TRACK the repeat-one icon in the
     * accent color, and ALL_TRACKS the plain icon in the accent color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null)
        {
            int color;
            switch (mode)
            {
            case OFF:
                indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = secondaryColor;
                break;
            case ONE_TRACK:
                indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = accentColor;
                break;
            case ALL_TRACKS:
                indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicatorRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = accentColor;
                break;
            default:
                indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            
            indicatorRepeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * SEQUENTIAL sets the shuffle icon in the secondary color; SHUFFLE keeps the current icon and
     * tints it with the accent.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton indicatorShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null)
        {
            int color;
            switch (mode)
            {
            case SEQUENTIAL:
                indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = secondaryColor;
                break;
            case SHUFFLE:
                color = accentColor;
                break;
            default:
                indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicatorShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            indicatorShuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * Applies the mode to the local playlist, reshuffling it for SHUFFLE, and to the service's
     * playlist, which is reshuffled only when its order differs from the local one or there is no
     * local playlist. The mode is then shown, stored under PLAYLIST_MODE and announced when a
     * message is given; the menu callers pass null to stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        
        Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioPlaylist != null)
        {
            audioPlaylist.shuffleMode = mode;
            
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !audioPlaylist.hasSameOrder(playlist) : true))
            {
                audioPlaylist.shuffle();
            }
        }
            
        updateShuffleIndicator(mode);
        
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }
    
    /**
     * Updates the service, the local playlist, the indicator and the stored REPEAT_MODE, then
     * shows the message if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        
        updateRepeatIndicator(mode);
        
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Single toast reused by showToast.
     */
    private Toast toast = null;

    /**
     * Reuses one toast so a new mode message replaces the previous one instead of queuing behind
     * it; empty messages are ignored.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            // Reuse a single toast so that messages replace each other.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
    
    /**
     * When returning to an expandable playlist, ads are refreshed and the manager's saved status
     * decides the next step: EXPANDED rebuilds the playlist, SAVED reloads the file with a nonzero
     * maximum age, and any other status leaves the playlist as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
       
        // If this playlist can be expanded... 
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio588538_PlaylistManager.loadStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }
    
    @Override
    protected void onUserLeaveHint()
    {
    }
}
