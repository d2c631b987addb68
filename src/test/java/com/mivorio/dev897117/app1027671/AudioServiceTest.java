/*
 * Tests AudioService directly, without any page. Each test builds the service, gives it a playlist
 * of bundled assets and sends it actions through onStartCommand. A local receiver records state
 * names and error messages in order. The shadow media player treats every source as a one-second
 * track, so advancing the main looper's clock by 1000 ms ends the current track and lets the
 * completion logic pick the next one. The last tests also cover TimeFormatter and BlinkTimer.
 */
package com.mivorio.dev897117.app1027671;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Asset folder of the bundled playlist; the load test also uses it as the playlist id.
     */
    private static final String FOLDER = "Audio588484/playlist_72";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> states = new ArrayList<String>();
    private final List<String> errors = new ArrayList<String>();
    private AudioService service;

    @Before
    public void setUp() {
        // Host setup: every data source the shadow player opens is a one-second track.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                if (AudioService.BROADCAST_ERROR.equals(intent.getAction())) {
                    // Errors and states go to separate lists so each test can compare the exact
                    // sequence it expects.
                    errors.add(intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
                } else {
                    states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
                }
            }
        }, filter);
        service = Robolectric.buildService(AudioService.class).create().get();
    }

    private static Playlist playlist(String... files) {
        String[] types = new String[files.length];
        Arrays.fill(types, "asset");
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(FOLDER, "Tracks");
        // The same array is passed for the first three arguments, so each file name fills all
        // three roles.
        return expander.expand(files, files, files, types).build();
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, context, AudioService.class);
        // A negative index means the action carries no track index extra at all.
        if (trackIndex >= 0) {
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
        }
        service.onStartCommand(intent, 0, 1);
        // Idling lets the service's posted steps, such as preparing and starting, run before the
        // test checks anything.
        ShadowLooper.idleMainLooper();
    }

    /** Lets the playing one-second track run to its end. */
    private void finishTrack() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    private String playing() {
        return service.getCurrentItem().url;
    }

    @Test
    public void twoBundledTracks_playPauseAndResume() {
        service.setPlaylist(playlist("track_1.mp3", "track_2.mp3"));
        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        assertEquals("track_2.mp3", service.getNowPlayingText());
        assertEquals(1000, service.getDuration());
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        send(service.getPlayAction(), 1);
        // Resuming passes through no Preparing state, so the list reads Preparing, Playing,
        // Paused, Playing.
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"), states);

        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void endOfTrack_followsRepeatMode() {
        Playlist p = playlist("track_1.mp3", "track_2.mp3");
        service.setPlaylist(p);
        send(service.getPlayAction(), 0);
        // With the default repeat mode, track 1 ends into track 2, and track 2, the last one, ends
        // into Stopped.
        finishTrack();
        assertEquals("track_2.mp3", playing());
        assertTrue(service.isPlaying());
        finishTrack();
        assertTrue(service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 1);
        finishTrack();
        // ALL_TRACKS wraps from the last track back to the first.
        assertEquals("track_1.mp3", playing());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        finishTrack();
        // ONE_TRACK replays the same file instead of moving on.
        assertEquals("track_1.mp3", playing());
        assertTrue(service.isPlaying());
    }

    @Test
    public void nextAndPrevious_followRepeatAndShuffle() {
        Playlist p = playlist("track_1.mp3", "track_2.mp3", "track_3.mp3");
        service.setPlaylist(p);
        send(service.getPlayAction(), 2);
        send(service.getNextAction(), -1);
        // Next on the last track, without repeat, stays on track_3.
        assertEquals("track_3.mp3", playing());
        send(service.getPreviousAction(), -1);
        assertEquals("track_2.mp3", playing());

        // The modes are set on the playlist object itself, the same one the service was given.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        send(service.getPlayAction(), 0);
        send(service.getPreviousAction(), -1);
        // With ALL_TRACKS, previous from the first track wraps round to the last.
        assertEquals("track_3.mp3", playing());

        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // After shuffling, three nexts visit every track once, and the final one is track_3.
        p.shuffle();
        HashSet<String> visited = new HashSet<String>();
        for (int i = 0; i < 3; i++) {
            send(service.getNextAction(), -1);
            visited.add(playing());
        }
        assertEquals(3, visited.size());
        assertEquals("track_3.mp3", playing());
    }

    @Test
    public void badItem_givesErrorBroadcast() {
        service.setPlaylist(playlist("missing.mp3"));
        send(service.getPlayAction(), 0);
        assertEquals(Arrays.asList("Unable to play missing.mp3"), errors);
        assertTrue(service.isStopped());
    }

    @Test
    public void binder_handsBackTheRunningService() {
        ServiceBinder binder = (ServiceBinder) service.onBind(new Intent(AudioService.ACTION_START));
        // The binder's serviceRef hands back the very same service instance.
        assertSame(service, binder.serviceRef.get());
    }

    @Test
    public void playWithoutPlaylist_loadsItThroughThePagesManager() throws Exception {
        Playlist saved = playlist("track_1.mp3", "track_2.mp3");
        // The playlist is saved under the file name the load intent reads.
        new Playlist.PlaylistLoader(saved).save(context, "Audio588484_playlist.json");
        Intent load = Audio588484_PlaylistManager.createLoadIntent(context, "Audio588484_playlist.json");
        Intent play = new Intent(service.getPlayAction(), null, context, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, FOLDER)
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(context, 1, load, 0));
        service.onStartCommand(play, 0, 1);

        // The service fires that PendingIntent; the test takes the resulting start from the shadow
        // queue and runs the manager's handler by hand.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(Audio588484_PlaylistManager.class).create().get().onHandleIntent(started);
        ShadowLooper.idleMainLooper();
        assertEquals(FOLDER, service.getPlaylist().id);
        // Once the list is loaded, the requested index 1 plays, which shows the saved list reached
        // the service.
        assertEquals("track_2.mp3", playing());
        assertTrue(service.isPlaying());
    }

    @Test
    public void timeFormatter_showsHoursOnlyFromOneHour() {
        // 7999 ms is 7 whole seconds; 3599000 is one second short of an hour, so it stays in m:ss.
        assertEquals("0:07", TimeFormatter.format(7999));
        assertEquals("59:59", TimeFormatter.format(3599000));
        assertEquals("1:02:03", TimeFormatter.format(3723000));
    }

    @Test
    public void blinkTimer_runsBetweenStartAndStop() {
        int[] runs = new int[1];
        BlinkTimer timer = new BlinkTimer(() -> runs[0]++);
        timer.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        timer.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // Two runs happen during the started second, and none after stop.
        assertEquals(2, runs[0]);
    }
}
