/*
 * Shows a fixed playlist of audio tracks and drives a bound playback service from the control
 * buttons and list rows. The service's state flows back into a seek bar, time labels, a title line
 * and the play, pause, shuffle and repeat indicators. The playlist is either built from
 * string-array resources in onCreate or loaded, expanded and saved by a separate playlist manager
 * service. That service hands the list over through a static setter and getter and reports back
 * with local broadcasts, which PlaylistManagerReceiver handles. onStart binds the playback and
 * cache services and registers the receivers, and onStop unbinds and unregisters them again. When
 * the playback service connects, the activity either adopts the service's copy of the same
 * playlist or hands the service its own, and isPlayingThisPlaylist gates most controls on that
 * match.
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

/**
 * Receives taps on the playback control buttons through onClick, and row taps and row context
 * menus from the playlist adapter through onItemClick and onCreateItemContextMenu. The row
 * position is the index used throughout to address the playlist.
 */
public class Audio588484
      extends MivorioActivity
      implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackClickListener
{
   /**
    * Track list; onCreate looks it up and many handlers dereference it without a null check, so it
    * must exist in audio_main. Its adapter is a PlaylistAdapter created the first time
    * refreshTrackList runs.
    */
   protected RecyclerView recyclerView;

   /**
    * Row index of the first completely visible row is read from here by saveListState and restored
    * through scrollToPosition by restoreListScroll.
    */
   protected LinearLayoutManager layoutManager;

   /**
    * The refresh entry of the options menu, or null when the menu has not been built yet or the
    * entry was removed because refreshNeeded was false.
    */
   private MenuItem refreshMenuItem;

   /**
    * Records a refresh animation that was asked for while refreshMenuItem was still null;
    * onCreateOptionsMenu replays it once the menu exists, and it is carried across recreation in
    * the saved state.
    */
   private boolean refreshSpinning;

   /**
    * True when the playlist comes from the playlist manager; decides whether onCreateOptionsMenu
    * keeps the refresh entry.
    */
   private boolean refreshNeeded;

   private boolean configChanging;

   /**
    * Index handed to TrackLabels.getLabel to build a share text when the other sources give an
    * empty string; starts at -1.
    */
   int currentTrackIndex = -1;

   /**
    * Request code of a ringtone, notification or alarm action waiting on a permission step, or -1
    * when nothing is pending; every result path resets it together with pendingPermissionTrack.
    */
   private int pendingPermissionCode = -1;

   /**
    * Playlist row the pending sound action applies to, or -1; it outlives the system settings
    * screen and the permission dialog so the action can resume afterwards.
    */
   private int pendingPermissionTrack = -1;

   /**
    * Last background color passed to applyColors, applied to the music_controls layout.
    */
   private int backgroundColor;

   private PlayerType streamType = PlayerType.STREAM;

   /**
    * The list shown in the recycler view. It may be a different object from the service's
    * playlist; isSamePlaylist decides whether both describe the same list.
    */
   private Playlist playlist;

   /**
    * Service instance taken from the binder in onServiceConnected; null before the first
    * connection and cleared again in onDestroy, so every use checks it.
    */
   private AudioService audioService;

   /**
    * Each receiver field is non-null only between its registration in onStart and its removal in
    * onStop; the null checks there keep a receiver from being registered twice.
    */
   private AudioServiceReceiver audioReceiver;

   private AudioCacheService cacheService;

   private SetRingtoneReceiver ringtoneReceiver;

   private PlaylistManagerReceiver playlistReceiver;

   /**
    * Local broadcast manager obtained in onCreate; onStart and onStop register and unregister the
    * three receivers with it, so onCreate must have run first.
    */
   private LocalBroadcastManager broadcastManager;

	/**
	 * One reused Toast so that repeated mode changes replace the text of the same toast through
	 * showToast.
	 */
	private Toast toast = null;

   /**
    * Tint for the play, pause, skip buttons, title and time labels; applyThemeColors replaces the
    * default from the theme or the toolbar color.
    */
   private int primaryColor = 0xdfffffff;

   /**
    * Tint for the shuffle and repeat indicators in their off state; applyThemeColors derives it
    * from primaryColor.
    */
   private int accentColor = 0xdfffffff;

   /**
    * Set by onServiceConnected and cleared by onServiceDisconnected and onStop; playTrack binds
    * again when it is false.
    */
   private boolean serviceBound = false;

   /**
    * Holds the bindService result from onStart, so a failed bind stays false and is retried on the
    * next start.
    */
   private boolean cacheBound;

   /**
    * Marks a playback service bind that is in flight, so onStart does not bind a second time
    * before onServiceConnected arrives; onStop clears it only when a bind had completed.
    */
   private boolean bindPending = false;

   /**
    * These four flags decide which entries onCreateItemContextMenu adds and whether
    * onContextItemSelected acts on them.
    */
   private boolean ringtoneAllowed = true;

   private boolean notificationAllowed = true;

   private boolean alarmAllowed = true;

   private boolean shareAllowed = true;

   /**
    * When true the share entry is pinned to the action bar with its own icon; when false it is
    * removed from the options menu.
    */
   private boolean shareInActionBar = true;

   /**
    * Visibility the blink runnable applies next to the current-time label; flipped on each run.
    */
   private boolean titleVisible = false;

   /**
    * Created while the activity is constructed on the main thread, so runnables posted by the
    * background info tasks run on the UI thread where the dialogs can be touched.
    */
   private final Handler handler = new Handler();

   /**
    * Cancelled and cleared in onStop so a running sync does not outlive the visible activity.
    */
   private CacheSyncTask cacheTask;

   private AdHelper pendingTask;

   private int displayRotation = -1;

   /**
    * Last text given to setTrackTitle. Several places compare it with the no_track string to
    * decide whether a new title may overwrite it, and it is saved in the instance state.
    */
   private String statusText;

   /**
    * Row index from the launching intent's AutoPlayTrack extra, or -1. It is consumed once, by
    * onServiceConnected or by refreshTrackList, whichever first has both a playlist and the
    * service.
    */
   private int autoPlayTrack = -1;

   /**
    * Views below are looked up lazily through findViewById; onStop and playTrack null some of them
    * so the next use looks them up again.
    */
   private SeekBar seekBar;

   private TextView currentTimeView;

   private TextView totalTimeView;

   private TextView trackTitleView;

   private ImageButton playButton;

   private ImageButton pauseButton;

   private static boolean firstRun = true;

   /**
    * Static, so the decision in shouldShowAds is shared by every instance of this activity.
    */
   private static MivorioActivity.AdGate adHelper = new MivorioActivity.AdGate();

   /**
    * Playback service binding. On connect it reconciles the activity's playlist with the
    * service's, applies a pending auto-play request, and refreshes the whole control strip.
    */
   private ServiceConnection serviceConnection = new ServiceConnection()
   {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder service)
      {
         // The cast assumes the service returns a ServiceBinder whose serviceRef points at the
         // AudioService instance.
         ServiceBinder binder = (ServiceBinder)service;
         audioService = (AudioService)(binder.serviceRef.get());
         serviceBound = true;

         // The UI is refreshed before the playlist is reconciled, so here it reflects whatever the
         // service was already playing.
         refreshPlaybackUi();

         // A paused service on this same playlist starts the blinking current-time label, matching
         // what the Paused broadcast does in AudioServiceReceiver.
         if ((audioService != null) && (isPlayingThisPlaylist()))
         {
            if (audioService.getState() == AudioService.PlaybackState.Paused) { if (blinkTask != null) blinkTask.start(); }
         }

         // Reconciliation: if the service already holds a non-empty playlist, the activity adopts
         // it only when it is the same list; if the service has none or an empty one, it is given
         // the activity's list. A different non-empty list in the service is left alone.
         if ((playlist != null) && (audioService != null))
         {
            Playlist p = audioService.getPlaylist();
            if ((p != null) && (p.size() != 0))
            {
               if (playlist.isSamePlaylist(p))
               {
                  // Adopting the service's object keeps the current index and shuffle order the
                  // service is actually using, and the adapter is switched to it so rows show the
                  // same order.
                  playlist = p;
                  audioService.startPosition = 0;
                  audioService.setAutoResume(false);

                  PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                  if (adapter != null)
                  {
                     adapter.setPlaylist(p);
                  }
               }
            }
            else
            {
               // The service gets the activity's list with startPosition 0 and auto-resume off
               // before any play intent reaches it.
               audioService.setPlaylist(playlist);
               audioService.startPosition = 0;
               audioService.setAutoResume(false);
            }

            // A launch request for a specific row wins over the first-track path; both clear
            // needsAutoPlayRefresh so neither fires twice.
            if (autoPlayTrack >= 0)
            {
               playTrack(autoPlayTrack);
               autoPlayTrack = -1;
               needsAutoPlayRefresh = false;
            }
            else if (needsAutoPlayRefresh)
            {
               playTrack(0);

               needsAutoPlayRefresh = false;
            }
         }

         // Indicators are redrawn from the saved modes, which getShuffleMode and getRepeatMode
         // read before any playlist or service value.
         updateShuffleIcon(getShuffleMode());
         updateRepeatIcon(getRepeatMode());
      }

      @Override
      public final void onServiceDisconnected(ComponentName arg0)
      {
         // Only the flag is cleared; onStart and playTrack test it to bind again.
         serviceBound = false;
      }
   };

   /**
    * Cache service binding. On connect the service is pointed at audio_cache.dat and then asked to
    * merge the activity-named cache file into it and delete that file, in that order.
    */
   private ServiceConnection cacheConnection = new ServiceConnection()
   {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder service)
      {
         ServiceBinder binder = (ServiceBinder)service;
         cacheService = (AudioCacheService)(binder.serviceRef.get());
         cacheBound = true;
         cacheService.switchFile("audio_cache.dat");
         cacheService.mergeAndDelete("Audio588484_cache.dat");
      }

      @Override
      public final void onServiceDisconnected(ComponentName arg0)
      {
         cacheBound = false;
         // pendingTask is dropped together with the connection it belonged to.
         pendingTask = null;
      }
   };

   // Blinks the current time while playback is paused
   private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
   {
      // Each run shows the label when titleVisible is true and hides it otherwise, then flips the
      // flag, so successive runs alternate visible and invisible.
      @Override
      public final void run()
      {
         if (currentTimeView != null)
         {
            currentTimeView.setVisibility((titleVisible) ? View.VISIBLE : View.INVISIBLE);
            titleVisible = !titleVisible;
         }
      }
   });

   /**
    * Progress loop: copies the service position into the seek bar and current-time label, then
    * schedules itself again one second later while the service is still playing.
    */
   private Runnable progressRunnable = new Runnable()
   {
      @Override
      public final void run()
      {
         if (audioService != null)
         {
            if (seekBar != null)
            {
               int position = audioService.getCurrentPosition();
               // A position of -1 means the service has none; the label then reads 0:00.
               if (position != -1)
               {
                  seekBar.setProgress(position);
                  setCurrentTimeText(TimeFormatter.format(position));
               }
               else
               {
                  seekBar.setProgress(position);
                  setCurrentTimeText("0:00");
               }

               if (audioService.isPlaying())
               {
                  // Posting through the seek bar keeps the loop on the UI thread. Once isPlaying
                  // turns false the loop ends, and refreshPlaybackUi must post it again to restart
                  // it.
                  seekBar.postDelayed(progressRunnable, 1000L);
               }
            }
         }
      }
   };

   /**
    * Expands the refresh item's action view when the menu exists; otherwise only records the
    * request in refreshSpinning, which onCreateOptionsMenu replays after it finds the item.
    */
   private void toggleRefreshAnimation()
   {
      if (refreshMenuItem != null)
      {
         MenuItemCompat.expandActionView(refreshMenuItem);
         refreshSpinning = false;
      }
      else
      {
         refreshSpinning = true;
      }
   }

   /**
    * Collapses the action view if the item exists and always clears the pending request, so a
    * later menu build does not restart the animation.
    */
   private void stopRefreshAnimation()
   {
      if (refreshMenuItem != null)
      {
         MenuItemCompat.collapseActionView(refreshMenuItem);
      }

      refreshSpinning = false;
   }

   /**
    * From Android M on, writing system settings needs a grant the user gives on a system screen,
    * checked with Settings.System.canWrite; below M the method reports true without asking.
    */
   private boolean canWriteSettings()
   {
      boolean rc = false;

      int os = Build.VERSION.SDK_INT;
      if (os >= Build.VERSION_CODES.M)
      {
         rc = Settings.System.canWrite(this);
      }
      else
      {
         rc = true;
      }

      return rc;
   }

   /**
    * Rebuilds the control strip from the service. When the service plays this playlist, it enables
    * seeking and fills the duration, position, title and buttons; otherwise it disables the bar
    * and resets the strip to 0:00 and the no-track title.
    */
   private void refreshPlaybackUi()
   {
      // The seek bar is looked up on every call because onStop nulls it.
      seekBar = (SeekBar)findViewById(R.id.seekbar);
      if (seekBar != null)
      {
         if ((audioService != null) && (isPlayingThisPlaylist()))
         {
            seekBar.setEnabled(true);
            // Duration and position are only read once the service reports the track prepared;
            // before that the bar just sits at zero.
            if (audioService.isPrepared())
            {
               seekBar.setMax(audioService.getDuration());

               // The title is replaced only when no title view is cached, no status text is known,
               // or the status still reads no_track. This keeps an error message or other status
               // on screen; playTrack nulls trackTitleView to force the replacement.
               if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track))))
               {
                  setTrackTitle(audioService.getNowPlayingText());
               }

               int pos = audioService.getCurrentPosition();
               String text;
               if (pos != -1)
               {
                  seekBar.setProgress(pos);
                  text = TimeFormatter.format(pos);
               }
               else
               {
                  seekBar.setProgress(0);
                  text = "0:00";
               }

               setCurrentTimeText(text);
               int total = audioService.getDuration();
               // A duration of -1 is shown as 0:00 rather than formatted.
               text = ((total != -1) ? TimeFormatter.format(total) : "0:00");
               setTotalTimeText(text);
               // Starts the one-second progress loop; the loop keeps itself going only while the
               // service keeps playing.
               if (audioService.isPlaying())
               {
                  seekBar.postDelayed(progressRunnable, 1000L);
               }
            }
            else
            {
               seekBar.setProgress(0);
            }

            // A new listener replaces the previous one on each refresh, so exactly one is
            // attached.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
               @Override
               public final void onProgressChanged(SeekBar v, int pos, boolean fromUser)
               {
                  // setProgress calls from the progress loop also land here with fromUser false;
                  // only real drags seek, which keeps the loop from feeding back into the player.
                  if (fromUser)
                  {
                     if (audioService != null)
                     {
                        // The drag moves playback only when the service is on this playlist, but
                        // the label follows the thumb either way.
                        if (isPlayingThisPlaylist()) audioService.seekTo(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                     }
                  }
               }

               @Override
               public final void onStartTrackingTouch(SeekBar v) {}

               @Override
               public final void onStopTrackingTouch(SeekBar v) {}
            });

            updatePlayPauseButtons(audioService.isPlaying());
         }
         else
         {
            // No service or a different playlist playing: everything is reset to the idle look,
            // the blink is stopped, and the adapter is told to redraw so rows match the new state.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetStatusBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
         }
      }
   }

   /**
    * Stores the playlist in the manager's static slot first, then starts the SAVE action naming
    * the JSON file; the manager reads the slot, so the order matters. Completion arrives as
    * PLAYLIST_SAVED.
    */
   private void savePlaylist()
   {
      Intent intent = new Intent("com.mivorio.dev897117.app1027671.Audio588484.PlaylistManager.action.SAVE",
                                 null,
                                 this,
                                 Audio588484_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME", "Audio588484_playlist.json");

      Audio588484_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   /**
    * Stopping the timer alone could leave the label in its invisible phase, so it is forced
    * visible afterwards.
    */
   private void resetStatusBlink()
   {
      if (blinkTask != null)
      {
         if (currentTimeView != null)
         {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
         }
      }
   }

   /**
    * Builds the share sentence for one item. The title is followed by the non-empty artist, album
    * and year in parentheses, joined by commas; remote items also append their URL; an item
    * without a title uses its URL alone. The result is always formatted into listening_to.
    */
   private String describeTrack(AudioItem item)
   {
      String s_1 = "";

      if (item != null)
      {
         String n = item.title;
         if ((n != null) && (n.length() > 0))
         {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;

            boolean ha = ((artist != null) && (artist.length() > 0));
            boolean hb = ((album != null) && (album.length() > 0));
            boolean hy = ((year != null) && (year.length() > 0));

            // Example: title Song, artist A, empty album, year 1999 gives Song (A, 1999); with
            // only an album Live it gives Song (Live); with none of the three the title stays
            // bare.
            if ((ha) || (hb) || (hy))
            {
               String s = n + " (";
               if (ha)
               {
                  s = s + artist;
                  if (hb) s = s + ", " + album;
                  if (hy) s = s + ", " + year;
               }
               else if (hb)
               {
                  s = s + album;
                  if (hy) s = s + ", " + year;
               }
               else if (hy)
               {
                  s = s + year;
               }

               n = s + ")";
            }

            s_1 = (item.isRemote()) ? (((n.length() > 0) ? n + " " : n) + item.url) : n;
         }
         else
         {
            // Without a title the URL is used as it is; with neither, the string inside
            // listening_to is empty.
            String s = item.url;
            if ((s != null) && (s.length() > 0))
            {
               s_1 = item.url;
            }
         }
      }

      return getString(R.string.listening_to, s_1);
   }

   /**
    * Asks the playlist manager to read the saved JSON file, passing maxAge in milliseconds. The
    * outcome comes back as PLAYLIST_LOADED, which adopts the list, or PLAYLIST_NOT_LOADED, which
    * starts a fresh expansion.
    */
   private void loadPlaylist(long maxAge)
   {
      Intent intent = new Intent("com.mivorio.dev897117.app1027671.Audio588484.PlaylistManager.action.LOAD",
                                 null,
                                 this,
                                 Audio588484_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME", "Audio588484_playlist.json");
      intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
      startService(intent);
   }

   /**
    * Track info dialog state. These fields are filled by the info callbacks, read by
    * onPrepareDialog, and carried across recreation through onSaveInstanceState and onCreate.
    */
   int trackInfoScrollY;
   boolean showingTrackInfo;
   private View trackInfoView;
   String trackTitle;
   String trackShoutcast;
   String trackArtist;
   String trackAlbum;
   String trackYear;
   String trackDescription;
   /**
    * Item whose info is being fetched; it is non-null while the waiting dialog is up and is
    * cleared by every completion and cancel path.
    */
   AudioItem pendingItem;
   /**
    * The running fetch task, kept so the progress dialog's cancel listener and onDestroy can
    * cancel it.
    */
   TrackInfoTask infoTask;
   /**
    * Last html string handed to the fetch task's onError; it is compared against by
    * isDifferentFromLastHtml and saved in the instance state.
    */
   volatile String lastHtml;

   /**
    * A null argument counts as not different, so it never starts a fetch.
    */
   private boolean isDifferentFromLastHtml(String html)
   {
      boolean differentFromLast =  (html != null) && (html.equals(lastHtml) == false);
      return differentFromLast;
   }

   /**
    * Shows stream info. It clears the task state at once, then posts the dialog work to the
    * handler, because the fetch callback that calls this need not run on the UI thread.
    */
   private void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
   {
      infoTask = null;
      pendingItem = null;

      if (handler != null)
      {
         handler.post(new Runnable()
         {
            @Override
            public final void run()
            {
               // The waiting dialog is removed rather than dismissed, so a later showDialog builds
               // a fresh one.
               removeDialog(DID_WAITING_FOR_TRACK_INFO);

               String extraInfo = "";

               // The empty instance is compared by identity and means no server data; that path
               // keeps only the item's title.
               if ((info != null) && (info != ShoutcastInfo.empty()))
               {
                  String newline = System.getProperty("line.separator");
                  // A non-empty song title is placed under the station title after a blank line,
                  // for example Radio X, an empty line, then Artist - Song.
                  if (info.getSongTitle().length() > 0)
                  {
                     trackTitle = item.title + newline + newline + info.getSongTitle();
                  }
                  else
                  {
                     trackTitle = item.title;
                  }

                  // A non-zero online value picks the online status string.
                  String status = getString(info.online != 0 ? R.string.metadata_status_online :
                        R.string.metadata_status_offline);
                  String listeners = getString(R.string.metadata_current_listeners,
                                               info.currentListeners,
                                               info.uniqueListeners);
                  String peakListeners = getString(R.string.metadata_peak_listeners,
                                                   info.peakListeners);
                  String maxListeners = getString(R.string.metadata_max_listeners,
                                                  info.maxListeners);
                  String bitrate = getString(R.string.metadata_bitrate, info.bitrate);

                  // The five status lines are joined with the platform line separator and shown in
                  // the dialog's shoutcast section.
                  extraInfo = status + newline +
                              listeners + newline +
                              peakListeners + newline +
                              maxListeners + newline +
                              bitrate;
               }
               else
               {
                  trackTitle = item.title;
               }

               trackShoutcast = extraInfo;
               // Streams carry no tags here, so the artist, album and year sections are emptied,
               // which hides them in onPrepareDialog.
               trackArtist = "";
               trackAlbum = "";
               trackYear = "";
               trackDescription = item.description;
               // A new dialog starts scrolled to the top; onPrepareDialog posts this value to the
               // scroll view.
               trackInfoScrollY = 0;

               showingTrackInfo = true;
               showDialog(DID_TRACK_INFO);
               isDifferentFromLastHtml(item.url);
            }
         });
      }
   }

   /**
    * Exactly one of play and pause is visible. Pause shows only when the service plays and is on
    * this playlist, so another list playing leaves the play button showing.
    */
   private void updatePlayPauseButtons(boolean playing)
   {
      boolean showPause = ((playing) && (isPlayingThisPlaylist()));

      if (playButton == null)
      {
         playButton = (ImageButton)findViewById(R.id.play);
      }

      if (playButton != null)
      {
         playButton.setVisibility((showPause) ? View.GONE : View.VISIBLE);
      }

      if (pauseButton == null)
      {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }

      if (pauseButton != null)
      {
         pauseButton.setVisibility((showPause) ? View.VISIBLE : View.GONE);
      }
   }

   @Override
   protected final String getActivityTitle()
   {
      return getString(R.string.Audio588484_activity_title);
   }

   @Override
   public final String[] getActivityClasses()
   {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected final String getActivityType()
   {
      return "Audio";
   }

   /**
    * A color of -1 leaves the background as it was; the toolbar color is always forwarded, where
    * -1 makes applyThemeColors derive the tints from the theme.
    */
   @Override
   protected final void applyColors(int color, int toolbarColor)
   {
      if (color != -1)
      {
         backgroundColor = color;
         LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
         if (layout != null)
         {
            layout.setBackgroundColor(backgroundColor);
         }
      }
      applyThemeColors(toolbarColor);
   }

   /**
    * False while the service is unbound or no playlist is loaded; otherwise true when the
    * service's playlist is the same list by isSamePlaylist, even when it is a different object.
    */
   private boolean isPlayingThisPlaylist()
   {
      return ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
   }

   /**
    * Each entry's item id is the row position and its group id the action, which
    * onContextItemSelected decodes. An invalid position or no playlist yields an empty menu.
    */
   @Override
   public final void onCreateItemContextMenu(ContextMenu menu, int position)
   {
      if ((playlist != null) && (playlist.isValidIndex(position)))
      {
         AudioItem item = playlist.getItem(position);
         if (item != null)
         {
            // The track info entry is offered only when the row has an item; otherwise the header
            // falls back to a generic title.
            menu.setHeaderTitle(item.title);

            menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
         }
         else
         {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         if (ringtoneAllowed)
         {
            // The ringtone entry needs a telephony radio as hasCellularRadio judges it;
            // notification, alarm and share depend only on their flags.
            if (hasCellularRadio() == true)
            {
               menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
         }

         if (notificationAllowed) menu.add(GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
         if (alarmAllowed) menu.add(GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
         if (shareAllowed) menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
      }
   }

   /**
    * Scrolls to the row index stored by saveListState, or to row 0 when nothing was stored.
    */
   private void restoreListScroll()
   {
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null)
      {
         int index = prefs.getInt(PREF_TRACKLIST_SCROLL_POSITION, 0);

         if (layoutManager != null)
         {
            layoutManager.scrollToPosition(index);
         }
      }
   }

   /**
    * Persists the first completely visible row, the player state name and the current index
    * through the activity's private preferences, with a synchronous commit.
    */
   private void saveListState()
   {
      if (layoutManager != null)
      {
         int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
         // When no row is completely visible, NO_POSITION (-1) is stored as 0 so restoreListScroll
         // always gets a valid index.
         if (firstVisible == RecyclerView.NO_POSITION) firstVisible = 0;

         SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
         if (prefs != null)
         {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
               editor.putInt(PREF_TRACKLIST_SCROLL_POSITION, firstVisible);

               // Playback state and current index are written only when a playlist exists; the
               // scroll index is written regardless.
               if (playlist != null)
               {
                  editor.putString(PREF_AUDIO_STATE, playlist.playerState.name());
                  editor.putInt(PREF_SELECTED_INDEX, playlist.getCurrentIndex());
               }

               editor.commit();
            }
         }
      }
   }

   @Override
   protected final boolean shouldShowAds()
   {
      return adHelper.isAllowed(this, "none");
   }

   /**
    * Checks in order that external storage is mounted, a playlist exists, the row holds an item,
    * the item is not a live stream, and a ringtone target has a phone radio. It then hands item,
    * folder and type to SetRingtoneService, whose result is broadcast to SetRingtoneReceiver.
    */
   private void setSystemSound(int trackIndex, int type)
   {
      if (isExternalStorageMounted())
      {
         if (playlist != null)
         {
            // An out-of-range index, such as a pending track of -1, ends in the could-not-get-item
            // toast.
            AudioItem item = (playlist.isValidIndex(trackIndex)) ? playlist.getItem(trackIndex) : null;

            if (item != null)
            {
               if (item.type.isLiveStream())
               {
                  // getSoundTypeName throws for anything but the three RingtoneManager types,
                  // which are the only ones the callers pass.
                  String typeName = getSoundTypeName(type);
                  String message = getString(R.string.unable_to_set_live_stream, typeName);
                  Toast.makeText(this, message, Toast.LENGTH_LONG).show();
               }
               else
               {
                  if ((hasCellularRadio() == false) && (type == RingtoneManager.TYPE_RINGTONE))
                  {
                     Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  }
                  else
                  {
                     Intent intent = new Intent(this, SetRingtoneService.class);
                     intent.putExtra("com.mivorio.dev897117.app1027671.SetRingtoneService.AUDIO_ITEM", item);
                     intent.putExtra("com.mivorio.dev897117.app1027671.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                     intent.putExtra("com.mivorio.dev897117.app1027671.SetRingtoneService.RINGTONE_TYPE", type);

                     startService(intent);
                  }
               }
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
         String typeName = getSoundTypeName(type);
         String message = getString(R.string.unable_to_set_no_external_storage, typeName);
         Toast.makeText(this, message, Toast.LENGTH_LONG).show();
      }
   }

   @Override
   public void onResume()
   {
      super.onResume();
   }

   /**
    * A named preferences file, separate from the activity's own getPreferences file, holding the
    * shuffle and repeat modes under PLAYLIST_MODE and REPEAT_MODE.
    */
   private SharedPreferences getPlayerPreferences()
   {
      return getSharedPreferences("com.mivorio.dev897117.app1027671.AudioActivity", Context.MODE_PRIVATE);
   }

   /**
    * Returns the stored shuffle mode, defaulting to SEQUENTIAL when none is stored, so it is null
    * only if no preferences object is returned. valueOf throws on a stored name that is not a
    * constant.
    */
   private Playlist.ShuffleMode getSavedShuffleMode()
   {
      Playlist.ShuffleMode mode = null;

      SharedPreferences prefs = getPlayerPreferences();
      if (prefs != null)
      {
         String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
         mode = Playlist.ShuffleMode.valueOf(modeName);
      }

      return mode;
   }

   /**
    * Priority is the saved mode, then the playlist's, then the service's, then SEQUENTIAL; the
    * fallbacks apply only when the saved mode is null.
    */
   private Playlist.ShuffleMode getShuffleMode()
   {
      Playlist.ShuffleMode mode = getSavedShuffleMode();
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
    * Same as the shuffle lookup, with OFF as the default when nothing is stored.
    */
   private Playlist.RepeatMode getSavedRepeatMode()
   {
      Playlist.RepeatMode mode = null;

      SharedPreferences prefs = getPlayerPreferences();
      if (prefs != null)
      {
         String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
         mode = Playlist.RepeatMode.valueOf(modeName);
      }

      return mode;
   }

   /**
    * Saved mode first, then the playlist, then the service, then OFF.
    */
   private Playlist.RepeatMode getRepeatMode()
   {
      Playlist.RepeatMode mode = getSavedRepeatMode();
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
    * Starts a fresh expansion. A skeleton playlist carrying path, modes and owner class goes into
    * the manager's static slot, and the manager fills it from the four resource arrays and saves
    * it as JSON. Completion arrives as PLAYLIST_EXPANDED and is handled by
    * expandAndUpdatePlaylist.
    */
   private void expandPlaylist()
   {
      Intent intent = new Intent("com.mivorio.dev897117.app1027671.Audio588484.PlaylistManager.action.EXPAND",
                                 null,
                                 getApplicationContext(),
                                 Audio588484_PlaylistManager.class);

      // The skeleton takes the current modes, so the rebuilt list keeps the user's shuffle and
      // repeat choice.
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.path = "Audio588484/playlist_72";
      expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
      expander.shuffleMode = getShuffleMode();
      expander.repeatMode = getRepeatMode();
      expander.ownerClassName = getClass().getName();

      Audio588484_PlaylistManager.setCurrentPlaylist(expander.build());

      intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILES_RES_ID", R.array.Audio588484_track_files);
      intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio588484_track_titles);
      intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio588484_track_descriptions);
      intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio588484_track_types);
      intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.FILENAME", "Audio588484_playlist.json");

      // The save flag makes the manager write the JSON file after expanding, so the next launch
      // can load it instead of expanding again.
      intent.putExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

      startService(intent);

      // Shows the spinner, or records it for when the menu exists; stopRefreshAnimation ends it on
      // PLAYLIST_EXPANDED or ERROR_EXPANDING.
      toggleRefreshAnimation();
   }

   // Hands the given playlist to the audio service, keeping the service's current track where possible
   private void syncServicePlaylist(Playlist p)
   {
      // With no service or no list there is nothing to hand over. When the service has no playlist
      // yet, p is handed over directly.
      if ((audioService != null) && (p != null))
      {
         Playlist ap = audioService.getPlaylist();
         if (ap != null)
         {
            // When the service already holds p itself, only the player state is copied below.
            if (ap != p)
            {
               // A different list in the service is left untouched and p is not handed over.
               if (!ap.isSamePlaylist(p))
               {
                  return;
               }

               // The service's own index is trusted only when it points at the item the service
               // reports as current. Otherwise that item is searched in p, first as an item and
               // then by its URL. Example: the service's list says index 3 but its current item
               // sits at row 7 of p, so p's index becomes 7.
               int currentId = ap.getCurrentIndex();
               if ((currentId == -1) || (!AudioItem.areSame(ap.getItem(currentId), audioService.getCurrentItem())))
               {
                  AudioItem lastKnownTrackPlayed = audioService.getCurrentItem();
                  if (lastKnownTrackPlayed != null)
                  {
                     currentId = p.indexOf(lastKnownTrackPlayed);
                     if (currentId == -1)
                     {
                        currentId = p.indexOfUri(lastKnownTrackPlayed.url);
                     }
                  }
                  else
                  {
                     currentId = -1;
                  }
               }

               // An index of -1, from no current item or no match, leaves p's own current index in
               // place.
               if (p.isValidIndex(currentId))
               {
                  p.setCurrentIndex(currentId);
               }
            }

            // Copying the player state keeps p's saved state in line with what the service is
            // doing.
            p.playerState = audioService.getState();
         }

         // Handing over restarts from position 0, matching the other places that give the service
         // a playlist.
         audioService.setPlaylist(p);
         audioService.startPosition = 0;
      }
   }

   /**
    * Adopts the list the manager just expanded. checkAudio is computed from the old playlist
    * before it is replaced: it is true when a service exists and either has no playlist or holds
    * the same list.
    */
   private void expandAndUpdatePlaylist()
   {
      boolean checkAudio = !((audioService == null) ||
                             ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSamePlaylist(playlist))));

      Playlist.RepeatMode repeatMode = getRepeatMode();
      Playlist.ShuffleMode shuffleMode = getShuffleMode();

      // A null list from the manager leaves the current playlist in place, but the spinner is
      // still stopped below.
      Playlist p = Audio588484_PlaylistManager.getCurrentPlaylist();
      if (p != null)
      {
         playlist = p;
         // The saved modes override whatever the expanded list carries.
         playlist.repeatMode = repeatMode;
         playlist.shuffleMode = shuffleMode;

         syncServicePlaylist(playlist);

         refreshTrackList();
         updateShuffleIcon(getShuffleMode());
         updateRepeatIcon(getRepeatMode());

         // The service is handed the list again here even if syncServicePlaylist already did so.
         if (checkAudio)
         {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
         }
      }

      stopRefreshAnimation();
   }

   /**
    * Creates the adapter on first use or swaps its playlist, restores the saved scroll position,
    * and then handles a pending auto-play request.
    */
   private void refreshTrackList()
   {
      if (recyclerView != null)
      {
         if (recyclerView.getAdapter() == null)
         {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                                                        this,
                                                        this,
                                                        playlist,
                                                        R.layout.audio_list_row_audio588484));
         }
         else
         {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null)
            {
               adapter.setPlaylist(playlist);
            }
         }

         // Scroll is restored after the adapter has its data, so the stored index refers to the
         // new rows.
         restoreListScroll();

         if ((playlist != null) && (audioService != null))
         {
            if (autoPlayTrack >= 0)
            {
               boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
               // Auto-play starts only when the service is stopped, or paused on a different list,
               // so a track of this list already playing or paused is not restarted. The request
               // is consumed either way.
               if ((audioService.isStopped()) || ((audioService.isPaused()) && (playingThis == false))) playTrack(autoPlayTrack);
               autoPlayTrack = -1;
            }
            else
            {
               // Without a pending refresh request there is nothing more to do, and the flag is
               // left as it is.
               if (!needsAutoPlayRefresh) return;

               boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
               if ((audioService.isStopped()) || ((audioService.isPaused()) && (playingThis == false))) playTrack(0);
            }

            needsAutoPlayRefresh = false;
         }
      }
   }

   /**
    * On return from the system write-settings screen, the grant is checked directly with
    * canWriteSettings rather than through resultCode. If granted, the remembered action continues
    * to the storage permission step; if not, it is dropped.
    */
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      switch (requestCode)
      {
         case RC_WRITE_SETTINGS_PERMISSION_REQUEST_CODE:
         {
            if (canWriteSettings())
            {
               if ((pendingPermissionCode != -1) && (pendingPermissionTrack != -1))
               {
                  requestStoragePermission(pendingPermissionCode, pendingPermissionTrack);
               }
            }
            else
            {
               pendingPermissionCode = -1;
               pendingPermissionTrack = -1;
            }
            break;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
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

      LinearLayout contentAd = (LinearLayout)findViewById(R.id.contentAdLayout);
      AdManager.loadBanner(this, contentAd);
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   /**
    * Play, pause and stop go to the service as start intents with its action strings. Previous and
    * next go to the service only when it plays this list; otherwise they move this list's cursor
    * and redraw the rows. The indicators toggle shuffle and cycle repeat.
    */
   @Override
   public void onClick(View v)
   {
      if (v != null)
      {
         int id = v.getId();
         if (id == R.id.play)
         {
            if (audioService != null)
            {
               // The play button first hands the current list to the service, then asks it to play
               // the current index, or row 0 when there is no playlist.
               audioService.setPlaylist(playlist);
               audioService.startPosition = 0;

               // The intent names the service's own class and action, so startService delivers it
               // to the same service instance the activity is bound to.
               Intent intent = new Intent(audioService.getPlayAction(),
                                          null,
                                          this,
                                          audioService.getClass());
               intent.putExtra("com.mivorio.dev897117.app1027671.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
               intent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYER_TYPE", 0);
               startService(intent);

               getEventName();
               getString(R.string.Audio588484_activity_title);
               Analytics.logEvent("Audio", "Play", "Audio588484");
            }
         }
         else if (id == R.id.pause)
         {
            if (audioService != null)
            {
               Intent intent = new Intent(audioService.getPauseAction(),
                            null,
                                          this,
                                          audioService.getClass());
               startService(intent);
            }
         }
         else if (id == R.id.stop)
         {
            if (audioService != null)
            {
               Intent intent = new Intent(audioService.getStopAction(),
                            null,
                                          this,
                                          audioService.getClass());
               startService(intent);
            }
         }
         else if (id == R.id.prev)
         {
            if (isPlayingThisPlaylist())
            {
               Intent intent = new Intent(audioService.getPreviousAction(),
                            null,
                                          this,
                                          audioService.getClass());
               startService(intent);
            }
            else
            {
               // Not playing this list: only the highlighted cursor moves, so a later Play starts
               // from the new row.
               if (playlist != null)
               {
                  playlist.previous();

                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null)
                  {
                     adapter.notifyDataSetChanged();
                  }
               }
               else
               {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
            }
         }
         else if (id == R.id.next)
         {
            if (isPlayingThisPlaylist())
            {
               Intent intent = new Intent(audioService.getNextAction(),
                            null,
                                          this,
                                          audioService.getClass());
               startService(intent);
            }
            else
            {
               if (playlist != null)
               {
                  playlist.next(Playlist.AdvanceReason.MANUAL);

                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null)
                  {
                     adapter.notifyDataSetChanged();
                  }
               }
               else
               {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
            }
         }
         else if (id == R.id.indicator_shuffle)
         {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, and any non-sequential mode turns it
            // off.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
            {
               setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
               setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
         }
         else if (id == R.id.indicator_repeat)
         {
            Playlist.RepeatMode mode = getRepeatMode();
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
            // naming the new mode.
            switch (mode)
            {
               case OFF:
               {
                  setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                  break;
               }
               case ONE_TRACK:
               {
                  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                  break;
               }
               case ALL_TRACKS:
               {
                  setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                  break;
               }
               default:
                  break;
            }
         }
      }
   }

   /**
    * A negative index, such as the adapter's -1 for no position, is ignored.
    */
   @Override
   public final void onItemClick(int trackIndex)
   {
      if (trackIndex < 0) return;

      playTrack(trackIndex);
      getEventName();
      getString(R.string.Audio588484_activity_title);
      Analytics.logEvent("Audio", "Play", "Audio588484");
   }

   /**
    * Starts a row. The playlist cursor moves first so the service's current index matches the row,
    * and the item comes from the adapter, so trackIndex is an adapter position. Without an adapter
    * item or a service nothing starts.
    */
   private void playTrack(int trackIndex)
   {
      if (playlist != null)
      {
         playlist.setCurrentIndex(trackIndex);
      }

      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

      AudioItem item = null;
      if (adapter != null) item = (AudioItem)adapter.getItem(trackIndex);

      if ((item != null) && (audioService != null))
      {
         // The service gets the list from position 0 with auto-resume off before the play intent
         // carrying the row index arrives.
         audioService.setPlaylist(playlist);
         audioService.startPosition = 0;
         audioService.setAutoResume(false);

         Intent intent = new Intent(audioService.getPlayAction(),
                                    null,
                                    this,
                                    audioService.getClass());
         intent.putExtra("com.mivorio.dev897117.app1027671.extra.TRACK_INDEX", trackIndex);
         startService(intent);

         // Clearing the cached title view makes refreshPlaybackUi put the new now-playing text in
         // the title.
         trackTitleView = null;

         // When not bound yet, the same intent is used to bind, and onServiceConnected performs
         // the UI refresh; when bound, the refresh happens here.
         if (!serviceBound)
         {
            bindPending = true;
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
         }
         else
         {
            refreshPlaybackUi();
         }
      }
   }

   /**
    * Applies the mode to the service, the playlist, the indicator and the saved preference, then
    * shows the message. A null or empty message, as the menu paths pass, skips the toast.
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

      updateRepeatIcon(mode);

      SharedPreferences prefs = getPlayerPreferences();
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }

      if ((message != null) && (message.length() > 0))
      {
         showToast(message);
      }
   }

   /**
    * Sets the mode on this list and shuffles it when turning shuffle on, then updates the
    * service's list. The indicator and preference are updated after both lists.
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

      Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
      if (servicePlaylist != null)
      {
         servicePlaylist.shuffleMode = mode;
         // The service's list is reshuffled only when hasSameOrder reports that its order differs
         // from the just-shuffled local list, or when there is no local list.
         if ((mode == Playlist.ShuffleMode.SHUFFLE) &&
             ((playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true))
         {
            servicePlaylist.shuffle();
         }
      }

      updateShuffleIcon(mode);

      SharedPreferences prefs = getPlayerPreferences();
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }

      if ((message != null) && (message.length() > 0))
      {
         showToast(message);
      }
   }

   /**
    * Creates the shared toast on first use and then only replaces its text, so quick repeated
    * messages reuse one toast.
    */
   private void showToast(String message)
   {
      if ((message != null) && (message.length() > 0))
      {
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

   /**
    * The same listener serves both buttons and tells them apart by whichButton; a back-press or
    * outside tap goes to cancelListener instead.
    */
   private void showConfirmDialog(String message,
                                  DialogInterface.OnClickListener listener,
                                  DialogInterface.OnCancelListener cancelListener)
   {
      new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
   }

   /**
    * Inflates the menu, pins or removes the share entry, and keeps the refresh entry only when
    * refreshNeeded. A spinner requested earlier is replayed now that the item exists.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getMenuInflater();

      inflater.inflate(R.menu.audio_list_options_menu, menu);

      if (shareInActionBar)
      {
         MenuItem item = menu.findItem(R.id.share);
         if (item != null)
         {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            if (item != null)
            {
               item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               item.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else
      {
         menu.removeItem(R.id.share);
      }

      // When the refresh entry is kept, a request recorded while the menu was missing is turned
      // into the actual animation.
      if (refreshNeeded)
      {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (refreshSpinning) toggleRefreshAnimation();
      }
      else
      {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.createOptionsMenu(inflater, menu);
   }

   /**
    * Checks the submenu entries that match the current shuffle and repeat modes each time the menu
    * opens.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      MenuItem item = menu.findItem(R.id.shuffle_mode);
      if (item != null)
      {
         SubMenu submenu = item.getSubMenu();
         if (submenu != null)
         {
            Playlist.ShuffleMode mode = getShuffleMode();

            item = submenu.findItem((mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (item != null)
            {
               item.setChecked(true);
            }
         }
      }

      item = menu.findItem(R.id.repeat_mode);
      if (item != null)
      {
         SubMenu submenu = item.getSubMenu();
         if (submenu != null)
         {
            Playlist.RepeatMode mode = getRepeatMode();

            // Any mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
            int id = R.id.repeat_mode_off;
            switch (mode)
            {
               case ONE_TRACK:
               {
                  id = R.id.repeat_mode_single;
                  break;
               }
               case ALL_TRACKS:
               {
                  id = R.id.repeat_mode_all;
                  break;
               }
               default:
                  break;
            }

            item = submenu.findItem(id);
            if (item != null)
            {
               item.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Handles share, refresh, stop, the mode submenus and the go-to-current-track entry. Anything
    * not marked handled falls through to the base class.
    */
   @Override
   public boolean onOptionsItemSelected(final MenuItem item)
   {
      boolean handled = false;

      int itemId = item.getItemId();
      switch (itemId)
      {
         case R.id.share:
         {
            String link = "";

            // Share text comes from the service when it has a prepared track: the now-playing text
            // unless it is no_track, plus the URL for a remote item. Otherwise it comes from the
            // playlist's current item through describeTrack.
            if ((audioService != null) && (audioService.isPrepared()))
            {
               String s1 = audioService.getNowPlayingText();

               if ((s1 != null) && (s1.length() > 0) && (!s1.equals(getString(R.string.no_track))))
               {
                  link = getString(R.string.listening_to, s1);
               }

               AudioItem item1 = audioService.getCurrentItem();
               if ((item1 != null) && (item1.isRemote()))
               {
                  if (link.length() > 0) link += " ";
                  link += item1.url;
               }
            }
            else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
            {
               link = describeTrack(playlist.getCurrentItem());
            }

            // If every source was empty, the label for currentTrackIndex is shared instead.
            if (link.length() == 0)
            {
               link = getString(R.string.listening_to, TrackLabels.getLabel(this, currentTrackIndex));
            }

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, link);
            startActivity(sendIntent);

            handled = true;
            break;
         }
         case R.id.refresh:
         {
            // The scroll position is saved before the list is rebuilt, so refreshTrackList can
            // restore it afterwards.
            saveListState();
            expandPlaylist();

            getEventName();
            getString(R.string.Audio588484_activity_title);
            Analytics.logEvent("Audio", "Refresh", "Audio588484");

            handled = true;
            break;
         }
         case R.id.stop:
         {
            if (audioService != null)
            {
               Intent intent = new Intent(audioService.getStopAction(),
                            null,
                                          this,
                                          audioService.getClass());
               startService(intent);
            }

            handled = true;
            break;
         }
         // The shuffle entries leave handled false, so the base class also receives the item after
         // the mode is set.
         case R.id.shuffle_mode_off:
         {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
         }
         case R.id.shuffle_mode_on:
         {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
         }
         // Repeat entries act only when a playlist exists; otherwise they fall through unhandled.
         case R.id.repeat_mode_off:
         {
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               handled = true;
            }
            break;
         }
         case R.id.repeat_mode_all:
         {
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               handled = true;
            }
            break;
         }
         case R.id.repeat_mode_single:
         {
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               handled = true;
            }
            break;
         }
         case R.id.goto_current_track:
         {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
         }
      }

      return handled || super.onOptionsItemSelected(item);
   }

   /**
    * For manager-built lists, a restart re-checks the manager's status: an EXPANDED status starts
    * a new expansion, and a SAVED status loads the file if it is at most one day old.
    */
   @Override
   protected void onRestart()
   {
      super.onRestart();

      if (playlistExpandable)
      {
         AdManager.refresh();
         PlaylistStatus status = Audio588484_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED)
         {
            expandPlaylist();
            return;
         }

         if (status == PlaylistStatus.SAVED)
         {
            loadPlaylist(ONE_DAY_MILLIS);
         }
      }
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
   }

   /**
    * Devices reporting PHONE_TYPE_NONE have no radio; a missing TelephonyManager is counted as
    * having one.
    */
   private boolean hasCellularRadio()
   {
      boolean rc = false;

      TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      if (telephonyManager != null)
      {
         if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
         {
            rc = true;
         }
      }
      else
      {
         rc = true;
      }

      return rc;
   }

   /**
    * A grant runs the remembered sound action for the remembered row. Every outcome, including
    * codes handed to the base class, clears the pending pair afterwards.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
   {
      switch (requestCode)
      {
         case RC_RINGTONE_PERMISSION_REQUEST_CODE:
         {
            // If request is cancelled, the result arrays are empty.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
               setSystemSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         }
         case RC_NOTIFICATION_PERMISSION_REQUEST_CODE:
         {
            // If request is cancelled, the result arrays are empty.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
               setSystemSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         }
         case RC_ALARM_PERMISSION_REQUEST_CODE:
         {
            // If request is cancelled, the result arrays are empty.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
               setSystemSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
            }
            break;
         }
         default:
         {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
         }
      }

      pendingPermissionCode = -1;
      pendingPermissionTrack = -1;
   }

   /**
    * Binds the cache service and the playback service, reads the player type, registers the three
    * local receivers, and redraws the controls.
    */
   @Override
   public void onStart()
   {
      super.onStart();
      if (!cacheBound)
      {
         cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
      }

      streamType = PodcastPreferences.getPlayerType(this);
      // The bind uses the START action with BIND_AUTO_CREATE, which creates the service if needed;
      // bindPending blocks a second bind until onStop.
      if ((serviceBound == false) && (bindPending == false))
      {
         bindPending = true;
         Intent intent = new Intent("com.mivorio.dev897117.app1027671.audio.action.START",
                                    null,
                                    this,
                                    AudioService.class);
         intent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYER_TYPE", 0);

         bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
      }

      if (audioReceiver == null)
      {
         // All five playback broadcasts go to one receiver, which ignores them while another
         // playlist is playing.
         IntentFilter filter = new IntentFilter("com.mivorio.dev897117.app1027671.broadcast.STATE_CHANGED");
         filter.addAction("com.mivorio.dev897117.app1027671.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.mivorio.dev897117.app1027671.broadcast.POSITION_CHANGED");
         filter.addAction("com.mivorio.dev897117.app1027671.broadcast.TRACK_CHANGED");
         filter.addAction("com.mivorio.dev897117.app1027671.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         audioReceiver = new AudioServiceReceiver();
         if (audioReceiver != null)
         {
            broadcastManager.registerReceiver(audioReceiver, filter);
         }
      }

      if (ringtoneReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.mivorio.dev897117.app1027671.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.mivorio.dev897117.app1027671.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null)
         {
            broadcastManager.registerReceiver(ringtoneReceiver, filter);
         }
      }

      if (playlistReceiver == null)
      {
         // Manager outcomes for load, not-loaded, save, expand and error arrive here; without this
         // registration an expansion started in onCreate would finish unseen.
         IntentFilter filter = new IntentFilter("com.mivorio.dev897117.app1027671.Audio588484.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.mivorio.dev897117.app1027671.Audio588484.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.mivorio.dev897117.app1027671.Audio588484.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.mivorio.dev897117.app1027671.Audio588484.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.mivorio.dev897117.app1027671.Audio588484.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null)
         {
            broadcastManager.registerReceiver(playlistReceiver, filter);
         }
      }

      // Refreshing here covers a service that is already bound; a new bind refreshes again in
      // onServiceConnected.
      refreshPlaybackUi();
   }

   /**
    * Tears down what onStart set up: stops the blink, unbinds both services, unregisters the
    * receivers and drops cached views. It also saves a manager-built playlist and cancels the
    * cache sync task.
    */
   @Override
   public void onStop()
   {
      super.onStop();
      resetStatusBlink();
      if (cacheBound)
      {
         unbindService(cacheConnection);
         cacheBound = false;
      }

      // The save is skipped while the manager is already saving or expanding.
      if ((playlistExpandable) && (!Audio588484_PlaylistManager.isSavingOrExpanding(this)))
      {
         savePlaylist();
      }

      if (cacheTask != null)
      {
         cacheTask.cancel(true);
         cacheTask = null;
      }

      // bindPending is cleared only with a completed bind, so a bind still in flight keeps onStart
      // from binding again.
      if (serviceBound)
      {
         unbindService(serviceConnection);
         serviceBound = false;
         bindPending = false;
      }

      if (audioReceiver != null)
      {
         broadcastManager.unregisterReceiver(audioReceiver);
         audioReceiver = null;
      }

      if (ringtoneReceiver != null)
      {
         broadcastManager.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }

      if (playlistReceiver != null)
      {
         broadcastManager.unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }

      // The title view and seek bar are looked up again after the next start.
      trackTitleView = null;
      seekBar = null;

      stopRefreshAnimation();
   }

   @Override
   protected void onUserLeaveHint()
   {
   }

   /**
    * Cancels a running info fetch before the activity goes away and drops the service reference.
    */
   @Override
   public void onDestroy()
   {
      if (infoTask != null)
      {
         infoTask.cancel(true);
         infoTask = null;
      }
      pendingItem = null;

      audioService = null;

      super.onDestroy();
   }

   /**
    * Every pause stores the scroll position and playback index, so they survive the activity being
    * killed.
    */
   @Override
   public void onPause()
   {
      super.onPause();
      saveListState();
      configChanging = false;
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      configChanging = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Saves the track info dialog state, the fetch in progress, the spinner flags, the
    * expandability and the status text; onCreate reads the same keys back.
    */
   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);

      if (pendingItem != null)
      {
         outState.putParcelable("GettingTrackInfo", pendingItem);
      }

      outState.putString("LastBad7Html", lastHtml);

      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The dialog's scroll offset is taken from the live scroll view, so a rotation reopens the
      // description at the same place.
      if ((showingTrackInfo) && (trackInfoView != null))
      {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null)
         {
            trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }
      outState.putString("TrackInfoTitle", trackTitle);
      outState.putString("TrackInfoAlbum", trackAlbum);
      outState.putString("TrackInfoArtist", trackArtist);
      outState.putString("TrackInfoYear", trackYear);
      outState.putString("TrackInfoShoutcast", trackShoutcast);
      outState.putString("TrackInfoDescription", trackDescription);

      outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
      outState.putBoolean("NeedRefreshAction", refreshNeeded);

      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

      outState.putString("StatusText", statusText);
   }

   /**
    * For the info dialog, fills each section and hides a section's heading, rule and text together
    * when its field is empty. For the waiting dialog, starts the fetch that will replace it.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);

      switch (id)
      {
         case DID_TRACK_INFO:
         {
            if ((showingTrackInfo) && (trackInfoView != null))
            {
               TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
               if (titleView != null)
               {
                  // An empty or missing title shows the track_has_no_title string.
                  String title = (trackTitle != null && trackTitle.length() > 0) ? trackTitle :
                                 getString(R.string.track_has_no_title);
                  titleView.setText(title);
               }

               View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
               View artistLineView = trackInfoView.findViewById(R.id.artist_line);
               TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
               if ((trackArtist != null) && (trackArtist.length() > 0))
               {
                  if (artistHeadingView != null) artistHeadingView.setVisibility(View.VISIBLE);
                  if (artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
                  if (artistView != null)
                  {
                     artistView.setText(trackArtist);
                     artistView.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (artistHeadingView != null) artistHeadingView.setVisibility(View.GONE);
                  if (artistLineView != null) artistLineView.setVisibility(View.GONE);
                  if (artistView != null) artistView.setVisibility(View.GONE);
               }

               View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
               View albumLineView = trackInfoView.findViewById(R.id.album_line);
               TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
               if ((trackAlbum != null) && (trackAlbum.length() > 0))
               {
                  if (albumHeadingView != null) albumHeadingView.setVisibility(View.VISIBLE);
                  if (albumLineView != null) albumLineView.setVisibility(View.VISIBLE);
                  if (albumView != null)
                  {
                     albumView.setText(trackAlbum);
                     albumView.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (albumHeadingView != null) albumHeadingView.setVisibility(View.GONE);
                  if (albumLineView != null) albumLineView.setVisibility(View.GONE);
                  if (albumView != null) albumView.setVisibility(View.GONE);
               }

               View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
               View yearLineView = trackInfoView.findViewById(R.id.year_line);
               TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
               if ((trackYear != null) && (trackYear.length() > 0))
               {
                  if (yearHeadingView != null) yearHeadingView.setVisibility(View.VISIBLE);
                  if (yearLineView != null) yearLineView.setVisibility(View.VISIBLE);
                  if (yearView != null)
                  {
                     yearView.setText(trackYear);
                     yearView.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (yearHeadingView != null) yearHeadingView.setVisibility(View.GONE);
                  if (yearLineView != null) yearLineView.setVisibility(View.GONE);
                  if (yearView != null) yearView.setVisibility(View.GONE);
               }

               View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
               View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
               TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
               if ((trackShoutcast != null) && (trackShoutcast.length() > 0))
               {
                  if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.VISIBLE);
                  if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.VISIBLE);
                  if (shoutcastView != null)
                  {
                     shoutcastView.setText(trackShoutcast);
                     shoutcastView.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.GONE);
                  if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.GONE);
                  if (shoutcastView != null) shoutcastView.setVisibility(View.GONE);
               }

               View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
               View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
               TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
               if ((trackDescription != null) && (trackDescription.length() > 0))
               {
                  if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.VISIBLE);
                  if (descriptionLineView != null) descriptionLineView.setVisibility(View.VISIBLE);
                  if (descriptionView != null)
                  {
                     descriptionView.setText(trackDescription);
                     descriptionView.setVisibility(View.VISIBLE);

                     final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                     if (scrollView != null)
                     {
                        // The scroll is posted so it runs after the new description is laid out;
                        // scrolling right away would be clamped to the old content height.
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
                  if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.GONE);
                  if (descriptionLineView != null) descriptionLineView.setVisibility(View.GONE);
                  if (descriptionView != null) descriptionView.setVisibility(View.GONE);
               }
            }
            break;
         }
         case DID_WAITING_FOR_TRACK_INFO:
         {
            // With no pending item the waiting dialog has nothing to fetch, so it is removed on
            // the next loop pass.
            final AudioItem item = pendingItem;
            if (item != null)
            {
               // Live streams get their server status page fetched; other items have their tags
               // read from the file.
               boolean useWebView = item.type.isLiveStream();
               if (useWebView)
               {
                  // A stream whose URL matches lastHtml skips the fetch and shows only its title
                  // and description.
                  boolean differentFromLast = isDifferentFromLastHtml(item.url);
                  if (differentFromLast)
                  {
                     pendingItem = item;
                     HtmlFetchTask.LoadCallback callback = new HtmlFetchTask.LoadCallback()
                     {
                        public void onLoaded(ShoutcastInfo info)
                        {
                           showTrackInfo(item, info);
                        }

                        // A stream whose server gives no status is remembered in lastHtml and
                        // shown with the item's own info; it is not fetched again.
                        public void onError(final String html, int code)
                        {
                           infoTask = null;
                           pendingItem = null;

                           if (html != null)
                           {
                              if (handler != null)
                              {
                                 handler.post(new Runnable()
                                 {
                                    @Override
                                    public final void run()
                                    {
                                       lastHtml = html;

                                       removeDialog(DID_WAITING_FOR_TRACK_INFO);

                                       trackTitle = item.title;
                                       trackShoutcast = "";
                                       trackArtist = item.artist;
                                       trackAlbum = item.album;
                                       trackYear = item.year;
                                       trackDescription = item.description;

                                       trackInfoScrollY = 0;

                                       showingTrackInfo = true;
                                       showDialog(DID_TRACK_INFO);
                                    }
                                 });
                              }
                           }
                           else
                           {
                              showTrackInfo(item, ShoutcastInfo.empty());
                           }
                        }
                     };

                     // The task is stored before execute so a cancel on the progress dialog can
                     // reach it.
                     HtmlFetchTask hft = new HtmlFetchTask(callback);
                     infoTask = hft;
                     hft.execute(new String[]{item.url});
                  }
                  else
                  {
                     showTrackInfo(item, ShoutcastInfo.empty());
                  }
               }
               else
               {
                  pendingItem = item;
                  TrackInfoListener callback = new TrackInfoListener()
                  {
                     // The file's tags fill the dialog; a file without tags shows title and
                     // description only.
                     public void onTrackInfo(TrackInfo info)
                     {
                        infoTask = null;
                        pendingItem = null;
                        removeDialog(DID_WAITING_FOR_TRACK_INFO);

                        trackTitle = item.title;
                        trackArtist = (info != null) ? info.artist : "";
                        trackAlbum = (info != null) ? info.album : "";
                        trackYear = (info != null) ? info.year : "";
                        trackShoutcast = "";
                        trackDescription = item.description;
                        trackInfoScrollY = 0;

                        showingTrackInfo = true;
                        showDialog(DID_TRACK_INFO);
                     }
                  };

                  // Bundled assets are opened through the asset manager, with the playlist folder
                  // prepended when set; for example folder songs and file a.mp3 gives songs/a.mp3.
                  if (item.isAsset())
                  {
                     AssetInfoTask ait = new AssetInfoTask(callback);
                     infoTask = ait;

                     try
                     {
                        String urlString = item.url;
                        String folder = (playlist != null) ? playlist.folder : null;
                        if ((folder != null) && (!"".equals(folder)))
                        {
                           urlString = folder + "/" + urlString;
                        }
                        // openFd throws IOException for a missing asset or one stored compressed
                        // in the package.
                        AssetFileDescriptor assetDescriptor = getAssets().openFd(urlString);
                        ait.execute(new AssetFileDescriptor[]{assetDescriptor});
                     }
                     catch (IOException e)
                     {
                        // On failure, the dialog is filled from the item's own fields instead of
                        // the file's tags.
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;

                        if (handler != null)
                        {
                           handler.post(new Runnable()
                           {
                              @Override
                              public final void run()
                              {
                                 trackTitle = item.title;
                                 trackArtist = item.artist;
                                 trackAlbum = item.album;
                                 trackYear = item.year;
                                 trackShoutcast = "";
                                 trackDescription = item.description;

                                 showingTrackInfo = false;
                                 showDialog(DID_TRACK_INFO);
                              }
                           });
                        }
                     }
                  }
                  else
                  {
                     // Any other item has its tags read from its URL by MetadataFetchTask.
                     MetadataFetchTask mft = new MetadataFetchTask(callback);
                     infoTask = mft;
                     mft.execute(new String[]{item.url});
                  }
               }
            }
            else
            {
               if (handler != null)
               {
                  handler.post(new Runnable()
                  {
                     @Override
                     public final void run()
                     {
                        removeDialog(DID_WAITING_FOR_TRACK_INFO);
                     }
                  });
               }
            }
            break;
         }
      }
   }

   /**
    * Builds the two dialogs on first use; onPrepareDialog fills them each time they are shown.
    */
   @Override
   protected Dialog onCreateDialog(int id)
   {
      Dialog dialog;

      switch (id)
      {
         case DID_WAITING_FOR_TRACK_INFO:
         {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;

            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog cancels the fetch and clears its state, so a late
            // result cannot open the info dialog.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public final void onCancel(DialogInterface dialog)
               {
                  if (infoTask != null)
                  {
                     infoTask.cancel(true);
                     infoTask = null;
                     pendingItem = null;
                     removeDialog(DID_WAITING_FOR_TRACK_INFO);
                  }
               }
            });
            break;
         }
         case DID_TRACK_INFO:
         {
            LayoutInflater factory = LayoutInflater.from(this);
            // The inflated view is kept in trackInfoView because onPrepareDialog and
            // onSaveInstanceState look up its children.
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);

            dialog = new AlertDialog.Builder(this)
                  .setCancelable(true)
                  .setView(trackInfoView)
                  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                  {
                     // Both dismiss paths clear showingTrackInfo so the dialog is not restored
                     // after recreation.
                     @Override
                     public final void onClick(DialogInterface dialog, int whichButton)
                     {
                        showingTrackInfo = false;
                     }
                  })
                  .setOnCancelListener(new DialogInterface.OnCancelListener()
                  {
                     @Override
                     public final void onCancel(DialogInterface dialog)
                     {
                        showingTrackInfo = false;
                     }
                  })
                  .create();
            break;
         }
         default:
         {
            // Other ids go to the base class.
            dialog = super.onCreateDialog(id);
            break;
         }
      }

      return dialog;
   }

   /**
    * Sequential mode shows the shuffle icon in the accent tint, and shuffle mode keeps the
    * drawable but tints it with the primary color.
    */
   private void updateShuffleIcon(Playlist.ShuffleMode mode)
   {
      ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null)
      {
         int color;
         switch (mode)
         {
            case SEQUENTIAL:
            {
               shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               color = accentColor;
               break;
            }
            case SHUFFLE:
            {
               color = primaryColor;
               break;
            }
            default:
            {
               shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
               return;
            }
         }
         shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Off uses the plain repeat icon in the accent tint, one-track uses the repeat-one icon, and
    * all-tracks uses the plain icon; the last two end with the primary tint.
    */
   private void updateRepeatIcon(Playlist.RepeatMode mode)
   {
      ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
      if (repeatButton != null)
      {
         int color;
         switch (mode)
         {
            case OFF:
            {
               repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               color = accentColor;
               break;
            }
            case ONE_TRACK:
            {
               repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               color = primaryColor;
               break;
            }
            case ALL_TRACKS:
            {
               repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
               color = primaryColor;
               break;
            }
            default:
            {
               repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
               return;
            }
         }
         repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      // The item id carries the track position and the group id selects the action; see
      // onCreateItemContextMenu. An id of -1 belongs to a menu this activity did not build.
      int position = item.getItemId();
      if (position == -1)
      {
         return super.onContextItemSelected(item);
      }

      // Track info stores the row's item and shows the waiting dialog, whose preparation starts
      // the fetch.
      int groupId = item.getGroupId();
      if (groupId == GROUP_TRACK_INFO)
      {
         if (playlist != null)
         {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
               pendingItem = audioItem;
               showDialog(DID_WAITING_FOR_TRACK_INFO);
            }
         }
         return true;
      }

      switch (groupId)
      {
         // Sound actions go straight to the storage permission step when settings can already be
         // written; otherwise the user is first sent to the write-settings screen, and
         // onActivityResult continues from there.
         case GROUP_RINGTONE:
         {
            if (ringtoneAllowed)
            {
               if (canWriteSettings() == true)
               {
                  requestStoragePermission(RC_RINGTONE_PERMISSION_REQUEST_CODE, position);
               }
               else
               {
                  requestWriteSettingsPermission(RC_RINGTONE_PERMISSION_REQUEST_CODE, position);
               }
            }
            break;
         }
         case GROUP_NOTIFICATION_SOUND:
         {
            if (notificationAllowed)
            {
               if (canWriteSettings() == true)
               {
                  requestStoragePermission(RC_NOTIFICATION_PERMISSION_REQUEST_CODE, position);
               }
               else
               {
                  requestWriteSettingsPermission(RC_NOTIFICATION_PERMISSION_REQUEST_CODE, position);
               }
            }
            break;
         }
         case GROUP_ALARM_SOUND:
         {
            if (alarmAllowed)
            {
               if (canWriteSettings() == true)
               {
                  requestStoragePermission(RC_ALARM_PERMISSION_REQUEST_CODE, position);
               }
               else
               {
                  requestWriteSettingsPermission(RC_ALARM_PERMISSION_REQUEST_CODE, position);
               }
            }
            break;
         }
         case GROUP_SHARE:
         {
            if (shareAllowed)
            {
               // intent stays null when the playlist or the row's item is missing, and a toast
               // explains which.
               Intent intent = null;

               if (playlist != null)
               {
                  AudioItem audioItem = playlist.getItem(position);
                  if (audioItem != null)
                  {
                     String link = describeTrack(audioItem);

                     if (link.length() == 0)
                     {
                        link = getString(R.string.listening_to, TrackLabels.getLabel(this, currentTrackIndex));
                     }

                     Intent sendIntent = new Intent(Intent.ACTION_SEND);
                     sendIntent.setType("text/plain");
                     sendIntent.putExtra(Intent.EXTRA_TEXT, link);
                     intent = sendIntent;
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

               if (intent != null)
               {
                  startActivity(intent);
               }
            }
            break;
         }
         // Download-and-play, for remote non-live items: a play intent for this row is wrapped in
         // a PendingIntent and handed to the cache service to fire once the file is cached. It
         // also carries a second PendingIntent that reloads the saved playlist.
         case GROUP_DOWNLOAD_AND_PLAY:
         {
            if (playlist != null)
            {
               AudioItem audioItem = playlist.getItem(position);
               if ((audioItem != null) && (audioItem.isRemote()) && (!audioItem.type.isLiveStream()))
               {
                  // Both PendingIntents take fresh request codes from RequestCodes.next, so they
                  // do not match and replace each other or earlier ones.
                  int initiateStreaming = RequestCodes.next();

                  Playlist pl = playlist;
                  String title = audioItem.title;

                  Intent intent = new Intent("com.mivorio.dev897117.app1027671.audio.action.PLAY",
                                             null,
                                             this,
                                             AudioService.class);
                  intent.putExtra("com.mivorio.dev897117.app1027671.extra.TRACK_INDEX", position);
                  intent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYER_TYPE", 0);

                  if (pl != null)
                  {
                     // The playlist id and the manager's action prefix let the service find the
                     // list when it starts from the PendingIntent.
                     intent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYLIST_ID", pl.id);
                  }
                  intent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYLIST_MANAGER_PREFIX", Audio588484_PlaylistManager.getActionPrefix());

                  if ((title != null) && (title.isEmpty() == false))
                  {
                     intent.putExtra("com.mivorio.dev897117.app1027671.extra.TITLE", title);
                  }

                  Intent loadLatestPlaylistIntent = Audio588484_PlaylistManager.createLoadIntent(this, "Audio588484_playlist.json");
                  intent.putExtra("com.mivorio.dev897117.app1027671.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, RequestCodes.next(), loadLatestPlaylistIntent, 0));

                  PendingIntent pi = PendingIntent.getService(this,
                                                              initiateStreaming,
                                                              intent,
                                                              0);

                  if (pi != null)
                  {
                     // A bound cache service is called directly; otherwise the DOWNLOAD action is
                     // sent with the same URL and autoplay intent.
                     if (cacheService != null)
                     {
                        cacheService.downloadFile(audioItem.url, false, true, pi);
                     }
                     else
                     {
                        Intent download = new Intent("com.mivorio.dev897117.app1027671.AudioCache.action.DOWNLOAD",
                                                     null,
                                                     getApplicationContext(),
                                                     AudioCacheService.class);
                        download.putExtra("com.mivorio.dev897117.app1027671.extra.FROM_URI", audioItem.url);
                        download.putExtra("com.mivorio.dev897117.app1027671.extra.AUTOPLAY", true);
                        download.putExtra("com.mivorio.dev897117.app1027671.extra.AUTOPLAY_INTENT", pi);

                        startService(download);
                     }

                     getEventName();
                     getString(R.string.Audio588484_activity_title);
                     Analytics.logEvent("Audio", "Play", "Audio588484");
                  }
                  else
                  {
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  }
               }
            }
            break;
         }
         case GROUP_DOWNLOAD:
         {
            if (playlist != null)
            {
               AudioItem audioItem = playlist.getItem(position);
               // Plain download of a remote non-live item, with autoplay off, directly or through
               // a DOWNLOAD intent when unbound.
               if ((audioItem != null) && (audioItem.isRemote()) && (!audioItem.type.isLiveStream()))
               {
                  if (cacheService != null)
                  {
                     cacheService.download(audioItem.url);
                  }
                  else
                  {
                     Intent intent = new Intent("com.mivorio.dev897117.app1027671.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                     intent.putExtra("com.mivorio.dev897117.app1027671.extra.FROM_URI", audioItem.url);
                     intent.putExtra("com.mivorio.dev897117.app1027671.extra.AUTOPLAY", false);

                     startService(intent);
                  }
               }
            }
            break;
         }
         case GROUP_CANCEL_DOWNLOAD:
         {
            // Cancelling needs the bound cache service; there is no intent fallback for this
            // action.
            if ((playlist != null) && (cacheService != null))
            {
               AudioItem audioItem = playlist.getItem(position);
               if (audioItem != null)
               {
                  cacheService.cancelDownload(audioItem.url);
               }
            }
            break;
         }
         // Both play groups start the row through playTrack.
         case GROUP_PLAY_TRACK:
         case GROUP_PLAY_ITEM:
         {
            playTrack(position);

            getEventName();
            getString(R.string.Audio588484_activity_title);
            Analytics.logEvent("Audio", "Play", "Audio588484");
            break;
         }
         case GROUP_PAUSE:
         {
            // Pause and stop act only when this row is the service's current item in this same
            // list.
            if ((audioService != null) && (playlist != null) &&
                (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(position)))
            {
               audioService.startPosition = 0;
               audioService.setAutoResume(false);

               Intent intent = new Intent(audioService.getPauseAction(),
                            null,
                                          this,
                                          audioService.getClass());
               startService(intent);
            }
            break;
         }
         case GROUP_STOP:
         {
            if ((audioService != null) && (playlist != null) &&
                (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(position)))
            {
               audioService.startPosition = 0;
               audioService.setAutoResume(false);

               Intent intent = new Intent(audioService.getStopAction(),
                            null,
                                          this,
                                          audioService.getClass());
               startService(intent);
            }
            break;
         }
         // Resetting progress seeks the service to 0 when the row is playing, and resets the
         // cached progress when a cache service is bound. Rows are redrawn only if something
         // changed.
         case GROUP_RESET_PROGRESS:
         {
            if ((audioService != null) && (playlist != null))
            {
               boolean refresh = false;
               if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(position)))
               {
                  audioService.startPosition = 0;
                  audioService.setAutoResume(false);
                  audioService.seekTo(0);

                  if (cacheService != null) cacheService.setItemProgress(playlist.getUri(position), 0);

                  refresh = true;
               }
               else if (cacheService != null)
               {
                  cacheService.setItemProgress(playlist.getUri(position), 0);

                  refresh = true;
               }

               if (refresh)
               {
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null)
                  {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            break;
         }
         // Deleting a cached file goes to the bound service, or through the DELETE intent when
         // unbound.
         case GROUP_DELETE_CACHED:
         {
            if (playlist != null)
            {
               AudioItem audioItem = playlist.getItem(position);
               if (audioItem != null)
               {
                  if (cacheService != null)
                  {
                     cacheService.deleteCachedFile(audioItem.url);
                  }
                  else
                  {
                     Intent intent = new Intent("com.mivorio.dev897117.app1027671.AudioCache.action.DELETE",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                     intent.putExtra("com.mivorio.dev897117.app1027671.extra.FROM_URI", audioItem.url);

                     startService(intent);
                  }
               }
            }
            break;
         }
         default:
         {
            return super.onContextItemSelected(item);
         }
      }

      return true;
   }

   /**
    * Matches the success and error broadcasts from SetRingtoneService; neither branch acts on
    * them.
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
    * Reacts to playlist manager results: a load adopts and saves the list, not-loaded starts an
    * expansion, an expansion adopts the new list, and an expansion error stops the spinner.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if ("com.mivorio.dev897117.app1027671.Audio588484.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // As in expandAndUpdatePlaylist, checkAudio is read against the old playlist before
            // the loaded one replaces it.
            boolean checkAudio = !((audioService == null) ||
                                   ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSamePlaylist(playlist))));

            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            Playlist p = Audio588484_PlaylistManager.getCurrentPlaylist();
            if (p != null)
            {
               playlist = p;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               syncServicePlaylist(playlist);

               refreshTrackList();
               updateShuffleIcon(getShuffleMode());
               updateRepeatIcon(getRepeatMode());
               // The adopted list, now carrying the saved modes and the service's state, is
               // written back to the file.
               savePlaylist();

               if (checkAudio)
               {
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
               }

               // The strip is refreshed, and a paused service on this list restarts the blink, as
               // on connect.
               refreshPlaybackUi();

               if ((audioService != null) && (isPlayingThisPlaylist()))
               {
                  if (audioService.getState() == AudioService.PlaybackState.Paused) { if (blinkTask != null) blinkTask.start(); }
               }
            }
         }
         else if ("com.mivorio.dev897117.app1027671.Audio588484.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            // No usable saved file: the list is rebuilt from the resource arrays.
            expandPlaylist();
         }
         else if ("com.mivorio.dev897117.app1027671.Audio588484.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            expandAndUpdatePlaylist();
         }
         else if ("com.mivorio.dev897117.app1027671.Audio588484.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
         {
         }
         else if ("com.mivorio.dev897117.app1027671.Audio588484.PlaylistManager.broadcast.ERROR".equals(action))
         {
            String error = intent.getStringExtra("com.mivorio.dev897117.app1027671.PlaylistManager.extra.STATUS");
            if (error != null)
            {
               // valueOf throws if the status string is not a PlaylistStatus constant.
               PlaylistStatus status = PlaylistStatus.valueOf(error);
               switch (status)
               {
                  case ERROR_EXPANDING:
                  {
                     stopRefreshAnimation();
                     break;
                  }
                  default:
                     break;
               }
            }
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
      }
   }

   /**
    * Mirrors the playback service's broadcasts into the strip and the rows; every broadcast is
    * dropped while the service is on another list.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if (!isPlayingThisPlaylist()) return;

         if ("com.mivorio.dev897117.app1027671.broadcast.STATE_CHANGED".equals(action))
         {
            String sstate = intent.getStringExtra("com.mivorio.dev897117.app1027671.extra.STATE");
            intent.getIntExtra("com.mivorio.dev897117.app1027671.extra.PLAYER_TYPE", 0);

            // Enum.valueOf throws for a null or unknown state name.
            AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(sstate);
            switch (state)
            {
               case Stopped:
               {
                  // The seek bar is looked up again because onStop may have nulled it.
                  if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
                  if (seekBar != null) seekBar.setProgress(0);
                  setCurrentTimeText("0:00");
                  updatePlayPauseButtons(false);
                  resetStatusBlink();

                  // A stopped player blanks the title unless it is showing no_track.
                  if (statusText != null)
                  {
                     if (!statusText.equals(getString(R.string.no_track)))
                     {
                        setTrackTitle("");
                     }
                  }
                  break;
               }
               // Preparing already shows the pause button and resets the time, so the strip looks
               // active before sound starts.
               case Preparing:
               {
                  if (audioService != null)
                  {
                     setTrackTitle(audioService.getNowPlayingText());
                  }
                  updatePlayPauseButtons(true);
                  resetStatusBlink();

                  if (seekBar != null) seekBar.setProgress(0);
                  setCurrentTimeText("0:00");
                  break;
               }
               // Playing refreshes the whole strip, which also restarts the one-second progress
               // loop.
               case Playing:
               {
                  refreshPlaybackUi();
                  updatePlayPauseButtons(true);
                  resetStatusBlink();
                  break;
               }
               case Paused:
               {
                  updatePlayPauseButtons(false);
                  if (blinkTask != null) blinkTask.start();
                  break;
               }
               default:
                  break;
            }

            // Rows are redrawn after every state change so the playing marker follows the service.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
         else if ("com.mivorio.dev897117.app1027671.broadcast.POSITION_CHANGED".equals(action))
         {
            if (seekBar != null)
            {
               // A missing position extra moves the bar to 0.
               int position = intent.getIntExtra("com.mivorio.dev897117.app1027671.extra.SEEK_POSITION", 0);
               seekBar.setProgress(position);
               setCurrentTimeText(TimeFormatter.format(position));
            }
         }
         else if ("com.mivorio.dev897117.app1027671.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
         {
            String titleText = intent.getStringExtra("com.mivorio.dev897117.app1027671.extra.NOW_PLAYING_TEXT");
            // Empty now-playing text becomes no_track; while stopped, any other status is replaced
            // by an empty title rather than the new text.
            if ((titleText == null) || (titleText.length() == 0))
            {
               titleText = getString(R.string.no_track);
            }
            else if (audioService != null)
            {
               if ((audioService.getState() == AudioService.PlaybackState.Stopped) &&
                   ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))))
               {
                  titleText = "";
               }
            }
            setTrackTitle(titleText);
         }
         else if ("com.mivorio.dev897117.app1027671.broadcast.TRACK_CHANGED".equals(action))
         {
         }
         else if ("com.mivorio.dev897117.app1027671.broadcast.ERROR".equals(action))
         {
            String errorMessage = intent.getStringExtra("com.mivorio.dev897117.app1027671.extra.ERROR_MESSAGE");
            // Error text replaces the title and becomes the status text.
            if (errorMessage != null) setTrackTitle(errorMessage);
         }
      }
   }

   // Brings the cache states of the playlist's items in line with the files and the player
   final class CacheSyncTask
      extends AsyncTask<Void, Void, Boolean>
   {
      /**
       * The activity whose playlist, cache service and audio service the task reads; it must be
       * set before execute.
       */
      Audio588484 activity;

      @Override
      protected final Boolean doInBackground(Void... ignored)
      {
         boolean changed = false;

         // Without a playlist or bound cache service there is nothing to check and the result is
         // false.
         if ((activity.playlist != null) && (activity.cacheService != null))
         {
            // With caching disabled, fileExists stays false below, so completed records become
            // incomplete and downloaded records reset to NONE.
            boolean keepItems = CachePrefs.isCacheEnabled();
            boolean autoDownload = CachePrefs.isAutoDownloadEnabled();

            if (activity.audioService != null)
            {
               // currentItemIsPlaying means the service is on this list, not that sound is
               // playing; when it is on another list the empty item is used as current item.
               boolean currentItemIsPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
               AudioItem currentItem = (currentItemIsPlaying) ? activity.audioService.getCurrentItem() : AudioItem.empty();
               int count = activity.playlist.size();

               // The loop stops early once the task is cancelled.
               for (int i = 0; (i < count) && (!isCancelled()); i++)
               {
                  AudioItem item = activity.playlist.getItem(i);
                  if (item != null)
                  {
                     String url = item.url;

                     boolean itemIsCurrent = item.isSameAs(currentItem);

                     if (activity.cacheService.hasItem(url))
                     {
                        CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                        // A record flagged complete but with no file behind it is marked incomplete.
                        if (cacheItem.completed)
                        {
                           boolean fileExists = false;
                           if (keepItems)
                           {
                              if ((activity.cacheService != null) &&
                                  (cacheItem.fileName != null) &&
                                  (cacheItem.fileName.length() > 0))
                              {
                                 String absoluteFilename = cacheItem.fileName;
                                 fileExists = new File(absoluteFilename).exists();
                              }
                           }

                           if (!fileExists)
                           {
                              activity.cacheService.setItemCompleted(url, false);
                              changed = true;
                           }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                           boolean fileExists = false;
                           if (keepItems)
                           {
                              if ((activity.cacheService != null) &&
                                  (cacheItem.fileName != null) &&
                                  (cacheItem.fileName.length() > 0))
                              {
                                 String absoluteFilename = cacheItem.fileName;
                                 fileExists = new File(absoluteFilename).exists();
                              }
                           }

                           if (fileExists)
                           {
                              activity.cacheService.setItemCompleted(url, true);
                           }
                           else
                           {
                              activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                           }
                           changed = true;
                        }

                        CacheItem.CacheState state = cacheItem.state;

                        // With auto-download on, queued remote non-live items start downloading.
                        if ((autoDownload) && (state == CacheItem.CacheState.QUEUED))
                        {
                           if ((item.isRemote()) && (item.type.isLiveStream() == false))
                           {
                              activity.cacheService.download(item.url);
                           }
                        }
                        else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                        {
                           // A PLAYING or STREAMING record that is not the service's current item
                           // is set to STOPPED.
                           if ((!currentItemIsPlaying) || (!itemIsCurrent))
                           {
                              activity.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                              changed = true;
                           }
                        }
                     }

                     // The current item's record follows the service: STREAMING or PLAYING while
                     // playing, PAUSED while paused. Any other state skips it without marking a
                     // change.
                     if ((currentItemIsPlaying) && (itemIsCurrent))
                     {
                        if (activity.audioService.isPlaying())
                        {
                           if (activity.audioService.isStreaming())
                           {
                              activity.cacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                           }
                           else
                           {
                              activity.cacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                           }
                        }
                        else if (activity.audioService.isPaused())
                        {
                           activity.cacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                        }
                        else
                        {
                           continue;
                        }
                        changed = true;
                     }
                  }
               }
            }
            else
            {
               // Without the playback service only the file checks run; playing states are left as
               // they are.
               int count = activity.playlist.size();

               for (int i = 0; (i < count) && (!isCancelled()); i++)
               {
                  AudioItem item = activity.playlist.getItem(i);
                  if (item != null)
                  {
                     String url = item.url;
                     if (activity.cacheService.hasItem(url))
                     {
                        CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                        if (cacheItem.completed)
                        {
                           boolean fileExists = false;
                           if (keepItems)
                           {
                              if ((activity.cacheService != null) &&
                                  (cacheItem.fileName != null) &&
                                  (cacheItem.fileName.length() > 0))
                              {
                                 String absoluteFilename = cacheItem.fileName;
                                 fileExists = new File(absoluteFilename).exists();
                              }
                           }

                           if (!fileExists)
                           {
                              activity.cacheService.setItemCompleted(url, false);
                              changed = true;
                           }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                           boolean fileExists = false;
                           if (keepItems)
                           {
                              if ((activity.cacheService != null) &&
                                  (cacheItem.fileName != null) &&
                                  (cacheItem.fileName.length() > 0))
                              {
                                 String absoluteFilename = cacheItem.fileName;
                                 fileExists = new File(absoluteFilename).exists();
                              }
                           }

                           if (fileExists)
                           {
                              activity.cacheService.setItemCompleted(url, true);
                           }
                           else
                           {
                              activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                           }
                           changed = true;
                        }
                     }
                  }
               }
            }
         }
         else if (activity.playlist != null)
         {
            AudioCacheService service = activity.cacheService;
         }

         // True tells onPostExecute to redraw the list.
         return changed;
      }

      @Override
      protected final void onCancelled() {}

      @Override
      protected final void onPostExecute(Boolean refreshList)
      {
         // A cancelled task or a missing list leaves the views alone.
         if ((!isCancelled()) && (refreshList) && (activity.recyclerView != null))
         {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
         }
      }
   }

   /**
    * The three text setters look their view up on first use and ignore the text when the view is
    * missing from the layout.
    */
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

   private void setTrackTitle(String trackTitle)
   {
      // statusText is updated even when no title view exists, so later comparisons still see the
      // latest text.
      statusText = trackTitle;

      if (trackTitleView == null)
      {
         trackTitleView = (TextView)findViewById(R.id.track_title);
      }

      if (trackTitleView != null)
      {
         trackTitleView.setText(trackTitle);
      }
   }

   /**
    * A color of -1 takes the primary tint from the foreground color of the toolbar theme; any
    * other value is used directly. The accent is then derived from the primary through the theme's
    * secondary color, and both tint the controls.
    */
   private void applyThemeColors(int toolbarCompatColor)
   {
      // When neither source applies, meaning -1 with no toolbar theme, primaryColor keeps its
      // previous value.
      if (toolbarCompatColor == -1)
      {
         int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
         if (themeId != 0)
         {
            int color = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeId));
            primaryColor = color;
         }
      }
      else
      {
         primaryColor = toolbarCompatColor;
      }

      // The accent starts equal to the primary and changes only when a toolbar theme exists.
      accentColor = primaryColor;

      int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (themeId != 0)
      {
         accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
      }

      ImageView playIcon = (ImageView)findViewById(R.id.play);
      if (playIcon != null)
      {
         playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
      if (pauseIcon != null)
      {
         pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }

      TextView trackIcon = (TextView)findViewById(R.id.track_title);
      if (trackIcon != null)
      {
         trackIcon.setTextColor(primaryColor);
      }

      TextView timeCurrent = (TextView)findViewById(R.id.time_current);
      if (timeCurrent != null)
      {
         timeCurrent.setTextColor(primaryColor);
      }

      ImageView prevIcon = (ImageView)findViewById(R.id.prev);
      if (prevIcon != null)
      {
         prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView nextIcon = (ImageView)findViewById(R.id.next);
      if (nextIcon != null)
      {
         nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView shuffleIconIcon = (ImageView)findViewById(R.id.indicator_shuffle);
      if (shuffleIconIcon != null)
      {
         shuffleIconIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
      if (repeatIcon != null)
      {
         repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }

      TextView timeTotal = (TextView)findViewById(R.id.time_total);
      if (timeTotal != null)
      {
         timeTotal.setTextColor(primaryColor);
      }
   }

   /**
    * Only MEDIA_MOUNTED counts; read-only or missing storage yields false.
    */
   private static boolean isExternalStorageMounted()
   {
      boolean rc = false;

      String state = Environment.getExternalStorageState();
      String mounted = Environment.MEDIA_MOUNTED;

      if (mounted.equals(state))
      {
         rc = true;
      }

      return rc;
   }

   /**
    * Remembers the action and row, asks the user to confirm, then opens the system write-settings
    * screen for this package. onActivityResult resumes from there, and a negative answer or cancel
    * drops the action.
    */
   private void requestWriteSettingsPermission(final int code, final int trackIndex)
   {
      pendingPermissionCode = code;
      pendingPermissionTrack = trackIndex;

      String message = getString(R.string.write_settings_permission_request);
      showConfirmDialog(message,
                        new DialogInterface.OnClickListener()
                        {
                           @Override
                           public final void onClick(DialogInterface dialog, int whichButton)
                           {
                              switch (whichButton)
                              {
                                 case DialogInterface.BUTTON_POSITIVE:
                                 {
                                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                    intent.setData(Uri.parse("package:com.mivorio.dev897117.app1027671"));
                                    startActivityForResult(intent, RC_WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
                                    break;
                                 }
                                 case DialogInterface.BUTTON_NEGATIVE:
                                 default:
                                 {
                                    pendingPermissionCode = -1;
                                    pendingPermissionTrack = -1;
                                    break;
                                 }
                              }
                           }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                           @Override
                           public final void onCancel(DialogInterface dialog)
                           {
                              pendingPermissionCode = -1;
                              pendingPermissionTrack = -1;
                           }
                        });
   }

   /**
    * Runs the sound action at once when storage writing is already granted. Otherwise it requests
    * the permission, after an explanation dialog when the system advises one, and
    * onRequestPermissionsResult finishes the action.
    */
   private void requestStoragePermission(int code, int trackIndex)
   {
      pendingPermissionCode = code;
      pendingPermissionTrack = trackIndex;

      int permissionCheck = ContextCompat.checkSelfPermission(this,
                                                              Manifest.permission.WRITE_EXTERNAL_STORAGE);
      if (permissionCheck != PackageManager.PERMISSION_GRANTED)
      {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
         {
            String message = getString(R.string.file_save_permission_request);
            showConfirmDialog(message,
                              new DialogInterface.OnClickListener()
                              {
                                 @Override
                                 public final void onClick(DialogInterface dialog, int whichButton)
                                 {
                                    switch (whichButton)
                                    {
                                       case DialogInterface.BUTTON_POSITIVE:
                                       {
                                          // pendingPermissionCode equals code at this point, so
                                          // the result returns under the same request code.
                                          ActivityCompat.requestPermissions(Audio588484.this,
                                                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                            pendingPermissionCode);
                                          break;
                                       }
                                       case DialogInterface.BUTTON_NEGATIVE:
                                       default:
                                       {
                                          pendingPermissionCode = -1;
                                          pendingPermissionTrack = -1;
                                          break;
                                       }
                                    }
                                 }
                              }, new DialogInterface.OnCancelListener()
                              {
                                 @Override
                                 public final void onCancel(DialogInterface dialog)
                                 {
                                    pendingPermissionCode = -1;
                                    pendingPermissionTrack = -1;
                                 }
                              });
         }
         else
         {
            ActivityCompat.requestPermissions(this,
                                              new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                              code);
         }
      }
      else
      {
         // The granted path performs the action here and clears the pending pair itself, since no
         // permission result will arrive.
         switch (code)
         {
            case RC_RINGTONE_PERMISSION_REQUEST_CODE:
            {
               setSystemSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
               break;
            }
            case RC_NOTIFICATION_PERMISSION_REQUEST_CODE:
            {
               setSystemSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
               break;
            }
            case RC_ALARM_PERMISSION_REQUEST_CODE:
            {
               setSystemSound(trackIndex, RingtoneManager.TYPE_ALARM);
               break;
            }
         }

         pendingPermissionCode = -1;
         pendingPermissionTrack = -1;
      }
   }

   /**
    * Set false in onCreate; when true, the service connection and refreshTrackList start row 0
    * once both playlist and service exist.
    */
   private boolean needsAutoPlayRefresh;
   /**
    * True when the resource arrays describe a list the playlist manager must expand; saved in the
    * instance state and checked in onStop and onRestart.
    */
   private boolean playlistExpandable;

   /**
    * Sets up the views and the control listeners, restores the dialog and status state, then gets
    * the playlist: it loads it through the manager, builds it from resources, or waits for a
    * manager job already running.
    */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      broadcastManager = LocalBroadcastManager.getInstance(this);

      setActivityTitle(R.string.Audio588484_activity_title);

      // setInflatedId(View.NO_ID) lets the inflated controls keep the id from their own layout.
      ViewStub mainstoreStub = (ViewStub)findViewById(R.id.music_controls);
      if (mainstoreStub != null)
      {
         mainstoreStub.setLayoutResource(R.layout.music_controls);
         mainstoreStub.setInflatedId(View.NO_ID);
         View inflatedView = mainstoreStub.inflate();

         if (inflatedView == null)
         {
            mainstoreStub.setVisibility(View.GONE);
         }
      }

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

      ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (shuffleIndicator != null)
      {
         shuffleIndicator.setOnClickListener(this);
      }

      ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
      if (repeatIndicator != null)
      {
         repeatIndicator.setOnClickListener(this);
      }

      recyclerView = (RecyclerView)findViewById(R.id.recycler);

      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      boolean restoringTrackInfo;
      // Restoring reads back the keys written by onSaveInstanceState; a fetch that was in progress
      // also counts as restoring track info.
      if (savedInstanceState != null)
      {
         restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         showingTrackInfo = restoringTrackInfo;

         lastHtml = savedInstanceState.getString("LastBad7Html");

         pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
         if (pendingItem != null) restoringTrackInfo = true;

         trackTitle = savedInstanceState.getString("TrackInfoTitle");
         trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackArtist = savedInstanceState.getString("TrackInfoArtist");
         trackYear = savedInstanceState.getString("TrackInfoYear");
         trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

         statusText = savedInstanceState.getString("StatusText");
         // The restored status is shown again right away.
         if (statusText != null) setTrackTitle(statusText);

         refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
      else
      {
         restoringTrackInfo = false;
      }

      Intent intent = getIntent();
      if (intent != null)
      {
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }

      needsAutoPlayRefresh = false;

      // When the manager is idle, an expandable list is loaded from its saved file; otherwise the
      // list is built synchronously from the resource arrays and shown at once.
      if (Audio588484_PlaylistManager.isLoadingOrExpanding(this) == false)
      {
         playlistExpandable = Playlist.isExpandable(this,
                                                    R.array.Audio588484_track_types,
                                                    R.array.Audio588484_track_files);
         if (playlistExpandable)
         {
            refreshNeeded = true;

            // A saved file up to one day old is accepted normally; maxAge 0 is passed while the
            // track info dialog is shown or being restored.
            loadPlaylist(((!showingTrackInfo) && (!restoringTrackInfo)) ? ONE_DAY_MILLIS : 0L);
         }
         else
         {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.path = "Audio588484/playlist_72";
            Playlist.PlaylistExpander loaded = expander.fromResources(this,
                                                                      R.array.Audio588484_track_files,
                                                                      R.array.Audio588484_track_titles,
                                                                      R.array.Audio588484_track_descriptions,
                                                                      R.array.Audio588484_track_types);
            // The locally built list gets the same mode and owner settings as the skeleton used by
            // expandPlaylist.
            loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
            loaded.shuffleMode = getShuffleMode();
            loaded.repeatMode = getRepeatMode();
            loaded.ownerClassName = getClass().getName();
            playlist = loaded.build();

            refreshTrackList();
         }
      }
      else
      {
         // A manager job is already running and will report through the broadcast receiver
         // registered in onStart. A fresh launch computes expandability here, while a restore
         // already read it from the bundle.
         if (savedInstanceState == null)
         {
            playlistExpandable = Playlist.isExpandable(this,
                                                       R.array.Audio588484_track_types,
                                                       R.array.Audio588484_track_files);
            refreshNeeded = playlistExpandable;
         }

         // A running expansion shows the spinner, or records it until the menu is built.
         if (Audio588484_PlaylistManager.isExpanding(this)) toggleRefreshAnimation();
      }

      // The volume keys adjust the music stream while this activity is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      LinearLayout contentAd = (LinearLayout)findViewById(R.id.contentAdLayout);
      AdManager.loadBanner(this, contentAd);

      Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null)
      {
         displayRotation = display.getRotation();
      }

      // -1 makes the tints come from the toolbar theme until applyColors supplies a color.
      applyThemeColors(-1);
   }

   /**
    * Lower-cases Audio and appends _event, giving audio_event.
    */
   private static String getEventName()
   {
      return ("Audio".toLowerCase() + "_event");
   }

   /**
    * Maps the three RingtoneManager types to their display names and throws
    * IllegalArgumentException for any other value.
    */
   private String getSoundTypeName(int soundType)
   {
      int id;

      switch (soundType)
      {
         case RingtoneManager.TYPE_RINGTONE: { id = R.string.ringtone; break; }
         case RingtoneManager.TYPE_NOTIFICATION: { id = R.string.notification_sound; break; }
         case RingtoneManager.TYPE_ALARM: { id = R.string.alarm_sound; break; }
         default: { throw new IllegalArgumentException("Invalid type: " + soundType); }
      }

      String name = getString(id);
      return name;
   }

   /**
    * Keys in the activity's own preferences file written by saveListState; only the scroll index
    * is read back, in restoreListScroll.
    */
   private static final String PREF_AUDIO_STATE                      = "playerState";
   private static final String PREF_SELECTED_INDEX                   = "currentTrack";
   private static final String PREF_TRACKLIST_SCROLL_POSITION        = "listIndex";

   /**
    * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000, the maximum age of a saved
    * playlist file accepted on load.
    */
   private static final long ONE_DAY_MILLIS = 86400000L;

   /**
    * Ids for showDialog, removeDialog and the dialog callbacks.
    */
   private static final int DID_TRACK_INFO             = 2;
   private static final int DID_WAITING_FOR_TRACK_INFO = 3;

   /**
    * Activity-result code for the write-settings screen, kept apart from the three codes below,
    * which serve as both the permission request codes and the pending action codes.
    */
   private static final int RC_WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;
   private static final int RC_RINGTONE_PERMISSION_REQUEST_CODE       = 1;
   private static final int RC_NOTIFICATION_PERMISSION_REQUEST_CODE   = 2;
   private static final int RC_ALARM_PERMISSION_REQUEST_CODE          = 3;

   // Context menu group ids
   private static final int GROUP_RINGTONE           = 1;
   private static final int GROUP_NOTIFICATION_SOUND = 2;
   private static final int GROUP_ALARM_SOUND        = 3;
   private static final int GROUP_SHARE              = 4;
   private static final int GROUP_TRACK_INFO         = 6;
   /**
    * Groups from 11 upward are handled by onContextItemSelected, though onCreateItemContextMenu
    * here adds only the ringtone, notification, alarm, share and track info groups.
    */
   private static final int GROUP_DOWNLOAD_AND_PLAY  = 11;
   private static final int GROUP_DOWNLOAD           = 12;
   private static final int GROUP_CANCEL_DOWNLOAD    = 13;
   private static final int GROUP_PLAY_TRACK         = 14;
   private static final int GROUP_PLAY_ITEM          = 15;
   private static final int GROUP_PAUSE              = 16;
   private static final int GROUP_STOP               = 17;
   private static final int GROUP_RESET_PROGRESS     = 18;
   private static final int GROUP_DELETE_CACHED      = 19;
}
