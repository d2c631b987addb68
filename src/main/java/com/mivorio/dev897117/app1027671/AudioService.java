/*
 * Plays the current track of a Playlist with one MediaPlayer. It is driven by PLAY, PAUSE, STOP,
 * NEXT and PREVIOUS intents sent to onStartCommand, which the notification buttons also send. Each
 * change goes out as a local broadcast for the pages: state, position after a seek, now-playing
 * text, track change and error. A PLAY for a playlist the service lacks fires the page's load
 * PendingIntent and records the wanted playlist and index. When a playlist manager hands the
 * loaded playlist over through the static running reference, playlistArrived starts that track.
 * Bound pages get the service through ServiceBinder and call its getters and seekTo.
 */
package com.mivorio.dev897117.app1027671;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/** The background player: plays the current track of its playlist and reports its state to the pages. */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared. Stopped is the state before any track
     * and after stop.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.mivorio.dev897117.app1027671.";

    /**
     * onStartCommand dispatches on these actions. Any other action, or a null intent, only returns
     * START_NOT_STICKY.
     */
    static final String ACTION_START = PREFIX + "audio.action.START";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";

    /**
     * These go out through broadcast(), which adds CATEGORY_DEFAULT to each.
     */
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /**
     * play reads PLAYER_TYPE, TRACK_INDEX, PLAYLIST_ID, TITLE and PLAYLIST_LOAD_INTENT from the
     * PLAY intent. STATE and PLAYER_TYPE go out with every state broadcast, SEEK_POSITION after a
     * seek, and ERROR_MESSAGE on failure.
     */
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";

    /**
     * This channel is created in buildNotification on API 26 and later.
     */
    private static final String CHANNEL_ID = "audio_playback";

    /** The created service, to which the playlist managers' hooks hand their playlists. */
    private static AudioService running;

    /** Where the next prepared track starts, in milliseconds; used once. */
    public int startPosition;

    /** Whether a playlist handed over by a playlist manager starts playing at the requested track. */
    private boolean autoResume;
    /**
     * This is the playlist id play asked for while waiting on its load intent. A null id accepts
     * whatever playlist is handed over.
     */
    private String pendingPlaylistId;
    /**
     * -1 when the PLAY intent had no TRACK_INDEX. It is applied only if the playlist that arrives
     * reports it as valid.
     */
    private int pendingIndex = -1;

    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    /**
     * This is true from onPrepared until releasePlayer. getDuration, getCurrentPosition and seekTo
     * check it first, because the player may be null or not yet prepared.
     */
    private boolean prepared;
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";
    /**
     * Kept from the last PLAY intent that carried EXTRA_PLAYER_TYPE, otherwise left as before, and
     * sent with every state broadcast.
     */
    private int playerType;

    /** A playlist manager loaded a playlist: the running service takes it if it has none or awaits it. */
    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /** A playlist manager expanded a playlist: handed over like a loaded one. */
    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * The hand-over is posted to the main looper, so playlistArrived runs on the main thread, as
     * onCreate, onDestroy and onStartCommand do. A null playlist, or no service when the post
     * runs, drops it.
     */
    private static void handOver(final Playlist playlist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if ((running != null) && (playlist != null)) {
                    running.playlistArrived(playlist);
                }
            }
        });
    }

    private void playlistArrived(Playlist p) {
        // For example, after play asked for playlist "b" at index 3, playlist "b" arriving sets
        // index 3 and plays it. Playlist "a" arriving is ignored if the service already holds a
        // playlist.
        boolean awaited = autoResume && ((pendingPlaylistId == null) || pendingPlaylistId.equals(p.id));
        if (!awaited && (playlist != null)) {
            return;
        }
        playlist = p;
        if (awaited) {
            // autoResume is cleared before playing, so a later hand-over does not restart
            // playback.
            autoResume = false;
            if (p.isValidIndex(pendingIndex)) {
                p.setCurrentIndex(pendingIndex);
            }
            if (p.isValidIndex(p.getCurrentIndex())) {
                playCurrent();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This is the target of the static hand-over hooks until onDestroy.
        running = this;
    }

    @Override
    public void onDestroy() {
        // The player is released and the notification removed first. The static reference is
        // cleared only if it still points here, so a newer instance is not lost.
        releasePlayer();
        stopForeground(true);
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this service.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent falls through every branch and changes nothing.
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // next returns false when there is nothing to advance to, and then the current player
            // is left as it is. NEXT passes MANUAL, while the end of a track passes END_OF_TRACK.
            if ((playlist != null) && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                playCurrent();
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                // The current track is prepared again after previous(), even if the index did not
                // change.
                playlist.previous();
                playCurrent();
            }
        }
        // The system does not restart a killed service on its own; playback starts again only with
        // a new intent.
        return START_NOT_STICKY;
    }

    /**
     * Plays the track at TRACK_INDEX (or the playlist's current one), resuming it when it is the
     * paused track. When the service lacks the named playlist, it sends PLAYLIST_LOAD_INTENT and
     * plays once the page's playlist manager hands the playlist over.
     */
    private void play(Intent intent) {
        // Without the extra, the previous player type is kept.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // The playlist is loaded when a load intent came with the request and either the service
        // has no playlist or PLAYLIST_ID names another one. For example, holding "a" with a
        // request for "b" and index 3 sends the load intent and waits.
        if ((loadIntent != null)
                && ((playlist == null) || ((playlistId != null) && !playlistId.equals(playlist.id)))) {
            autoResume = true;
            pendingPlaylistId = playlistId;
            pendingIndex = index;
            String title = intent.getStringExtra(EXTRA_TITLE);
            if (title != null) {
                // The title shows as now-playing text while the playlist loads.
                setNowPlayingText(title);
            }
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // If the load intent cannot be sent, nothing is awaited, so a later hand-over is
                // not played automatically. pendingPlaylistId and pendingIndex stay as they are.
                autoResume = false;
            }
            // This returns before touching the player, so any current track keeps playing until
            // the new playlist arrives.
            return;
        }
        if (playlist == null) {
            return;
        }
        // A PLAY without TRACK_INDEX, like the notification's play button, uses the playlist's
        // current index.
        if (index < 0) {
            index = playlist.getCurrentIndex();
        }
        if (!playlist.isValidIndex(index)) {
            return;
        }
        // Asking again for the track the player already holds does not restart it. A paused track
        // resumes, and a track that is preparing or playing is left alone.
        if ((player != null) && AudioItem.areSame(playlist.getItem(index), currentItem)) {
            playlist.setCurrentIndex(index);
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        playlist.setCurrentIndex(index);
        playCurrent();
    }

    private void pause() {
        // Only a playing track is paused. A track still preparing is left alone, so pause is never
        // called on an unprepared player.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    /** Stops playback; the service ends once no page is bound to it. */
    private void stop() {
        // The player is released before the state changes to Stopped, which also removes the
        // foreground notification. stopSelf comes last.
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    /** Prepares the playlist's current track; it starts once prepared. */
    private void playCurrent() {
        // Any earlier player is released first, so only one MediaPlayer exists and prepared goes
        // back to false until onPrepared.
        releasePlayer();
        AudioItem item = playlist.getCurrentItem();
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Asset names are relative to the playlist folder. Folder "music" with url "a.mp3"
                // opens "music/a.mp3"; a null or empty folder opens "a.mp3".
                String path = ((folder == null) || folder.isEmpty()) ? item.url : folder + "/" + item.url;
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // setDataSource has already taken the descriptor, so it is closed here.
                afd.close();
            } else {
                player.setDataSource(item.url);
            }
        } catch (IOException e) {
            // fail calls stop, which releases the new player before the error broadcast goes out.
            fail();
            return;
        }
        // The track starts in onPrepared. Until then the state stays Preparing.
        player.prepareAsync();
        // The text is set before setState, so the notification built there already shows the new
        // title.
        setNowPlayingText(item.title);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        setState(PlaybackState.Preparing);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    /** The current track cannot be played: playback stops and the pages get the error message. */
    private void fail() {
        stop();
        // An empty or null title falls back to the URL in the error message.
        String title = ((currentItem.title != null) && !currentItem.title.isEmpty()) ? currentItem.title : currentItem.url;
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play_track, title));
        broadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // The seek offset applies once and is reset, so the next track starts at 0. The seek also
        // triggers onSeekComplete, which broadcasts the new position.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
            startPosition = 0;
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // When next returns false at the end of the playlist, playback stops and the service ends.
        if ((playlist != null) && playlist.next(Playlist.AdvanceReason.END_OF_TRACK)) {
            playCurrent();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, mp.getCurrentPosition());
        broadcast(intent);
    }

    private void setState(PlaybackState value) {
        // The state is stored before the notification is built, so its play or pause button
        // matches the new state. The playlist gets a copy in playerState.
        state = value;
        if (playlist != null) {
            playlist.playerState = value;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, value.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
        // Every state except Stopped keeps the service in the foreground. Each change also
        // rebuilds the notification.
        if (value == PlaybackState.Stopped) {
            stopForeground(true);
        } else {
            startForeground(R.id.audio_playback_notification, buildNotification());
        }
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** The ongoing-playback notification; its buttons send the service's own actions. */
    private Notification buildNotification() {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // NotificationManager ignores creating a channel whose id already exists, so this runs
            // on every rebuild without adding channels.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        // While paused, the second button shows play and sends ACTION_PLAY; otherwise it shows
        // pause and sends ACTION_PAUSE.
        boolean paused = (state == PlaybackState.Paused);
        // Actions are numbered in the order they are added: 0 previous, 1 play or pause, 2 next, 3
        // stop. The compact view shows 1 and 2.
        return builder.setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setOngoing(true)
                .addAction(android.R.drawable.ic_media_previous, getString(R.string.audio_notification_previous),
                        actionIntent(ACTION_PREVIOUS))
                .addAction(paused ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause,
                        getString(paused ? R.string.audio_notification_play : R.string.audio_notification_pause),
                        actionIntent(paused ? ACTION_PLAY : ACTION_PAUSE))
                .addAction(android.R.drawable.ic_media_next, getString(R.string.audio_notification_next),
                        actionIntent(ACTION_NEXT))
                .addAction(android.R.drawable.ic_delete, getString(R.string.audio_notification_stop),
                        actionIntent(ACTION_STOP))
                .setStyle(new Notification.MediaStyle().setShowActionsInCompactView(1, 2))
                .build();
    }

    private PendingIntent actionIntent(String action) {
        // Every action uses request code 0. Intents with different actions count as different, so
        // each button keeps its own PendingIntent.
        return PendingIntent.getService(this, 0, new Intent(action, null, this, AudioService.class), 0);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // This replaces the playlist without touching the player, so currentItem and playback
        // continue.
        this.playlist = playlist;
    }

    /** The track the player holds (the last one started), or null before any. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, this reports OFF, and setRepeatMode is ignored.
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist, this reports SEQUENTIAL.
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Whether a playlist handed over by a playlist manager starts playing at the requested track. */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Whether the current track comes from the network rather than the app's assets. */
    public boolean isStreaming() {
        // FILE and STREAM items count as remote; ASSET items do not.
        return (currentItem != null) && currentItem.isRemote();
    }

    /** Whether the player holds a prepared track (playing or paused). */
    public boolean isPrepared() {
        return prepared;
    }

    /** The track's length in milliseconds, or -1 without a prepared track. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /** The position in the track in milliseconds, or -1 without a prepared track. */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int ms) {
        // A seek before onPrepared is ignored. A completed seek broadcasts the new position.
        if (prepared) {
            player.seekTo(ms);
        }
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * These return the action strings onStartCommand handles, so pages can build matching intents.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
