package com.mivorio.dev897117.app1027671;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Pages 588501-588507 opened from the dashboard: they list their tracks and play a tapped one. */
@RunWith(RobolectricTestRunner.class)
public class PagesP10Test
{
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private ActivityController<? extends Activity> controller;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(AudioService.ACTION_START, null, app, AudioService.class),
                new ComponentName(app, AudioService.class), service.onBind(null));
    }

    /** Runs the services the page started: its playlist manager and the audio service. */
    private void runStartedServices() throws Exception {
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            String name = next.getComponent().getClassName();
            if (name.endsWith("_PlaylistManager")) {
                Object manager = Robolectric.buildService(Class.forName(name).asSubclass(android.app.Service.class)).create().get();
                manager.getClass().getDeclaredMethod("onHandleIntent", Intent.class).invoke(manager, next);
            } else if (name.equals(AudioService.class.getName())) {
                service.onStartCommand(next, 0, 1);
            }
            ShadowLooper.idleMainLooper();
        }
    }

    /** Opens the page from its dashboard entry and lets its playlist load. */
    private Activity open(int titleRes, Class<? extends Activity> page) throws Exception {
        MainActivity dashboard = DashboardTest.startDashboard();
        DashboardTest.tapEntry(dashboard, app.getString(titleRes));
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(page.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(page, intent).setup();
        Activity activity = controller.get();
        ShadowLooper.idleMainLooper();
        runStartedServices();
        return activity;
    }

    /** Taps the row showing the title and checks that the service plays it and the page shows pause. */
    private void tapAndPlay(Activity activity, String title) throws Exception {
        View row = DashboardTest.findRow(activity.findViewById(R.id.recycler), title);
        assertNotNull("no row " + title, row);
        ((View) row.getParent()).performClick();
        ShadowLooper.idleMainLooper();
        runStartedServices();
        assertTrue(service.isPlaying());
        assertEquals(title, service.getCurrentItem().title);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void audio588501_listsItsTracksAndPlaysATappedOne() throws Exception {
        Activity page = open(R.string.Audio588501_activity_title, Audio588501.class);
        tapAndPlay(page, "Saffron Glow");
    }

    @Test
    public void audio588502_listsItsTracksAndPlaysATappedOne() throws Exception {
        tapAndPlay(open(R.string.Audio588502_activity_title, Audio588502.class), "Tidal Dusk");
    }

    @Test
    public void audio588503_listsItsTracksAndPlaysATappedOne() throws Exception {
        tapAndPlay(open(R.string.Audio588503_activity_title, Audio588503.class), "Velvet Pulse");
    }

    @Test
    public void audio588505_listsItsTracksAndPlaysATappedOne() throws Exception {
        tapAndPlay(open(R.string.Audio588505_activity_title, Audio588505.class), "Amber Glow");
    }

    @Test
    public void audio588506_listsItsTracksAndPlaysATappedOne() throws Exception {
        tapAndPlay(open(R.string.Audio588506_activity_title, Audio588506.class), "Harbor Dusk");
    }

    @Test
    public void audio588507_listsItsTracksAndPlaysATappedOne() throws Exception {
        tapAndPlay(open(R.string.Audio588507_activity_title, Audio588507.class), "Meadow Pulse");
    }

    /** 588503's renamed HtmlInfoCallback: an unreachable stream still shows the track, without station info. */
    @Test
    public void audio588503_streamWithoutStatusPageStillShowsItsTrackInfo() throws Exception {
        Audio588503 page = (Audio588503) open(R.string.Audio588503_activity_title, Audio588503.class);
        RoboMenuItem item = new RoboMenuItem(2);
        item.setGroupId(6);
        page.onContextItemSelected(item);
        for (int i = 0; i < 100 && !page.showingTrackInfo; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(page.showingTrackInfo);
        assertEquals("", page.trackInfoShoutcast);
        assertTrue(page.trackInfoTitle.startsWith(app.getResources().getStringArray(R.array.Audio588503_track_titles)[2]));
    }

    /** A page left before anything played saves its list state: a new playlist's player state is Stopped. */
    @Test
    public void audio588506_leftBeforePlayingSavesItsListState() throws Exception {
        Activity page = open(R.string.Audio588506_activity_title, Audio588506.class);
        controller.pause().stop();
        assertEquals("Stopped", page.getPreferences(Context.MODE_PRIVATE).getString("playerState", null));
    }
}
