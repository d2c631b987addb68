package com.mivorio.dev897117.app1027671;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Pages opened from the dashboard: each lists its own tracks, and a tapped row plays. */
@RunWith(RobolectricTestRunner.class)
public class AudioPagesTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(null));
    }

    /** Runs the services the app started: the audio service's commands and the playlist managers' work. */
    private void runStartedServices() throws Exception {
        ShadowLooper.idleMainLooper();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            if (cls == AudioService.class) {
                service.onStartCommand(intent, 0, 1);
            } else if (cls.getSimpleName().endsWith("_PlaylistManager")) {
                android.app.IntentService manager = (android.app.IntentService) Robolectric
                        .buildService((Class<android.app.IntentService>) cls, intent).create().get();
                java.lang.reflect.Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(manager, intent);
            }
            ShadowLooper.idleMainLooper();
        }
    }

    /** Opens the page from the dashboard, checks it lists its tracks, taps the second and checks it plays. */
    private void listsItsTracksAndPlaysATappedOne(String page) throws Exception {
        MainActivity dashboard = DashboardTest.startDashboard();
        int titleId = app.getResources().getIdentifier(page + "_activity_title", "string", app.getPackageName());
        DashboardTest.tapEntry(dashboard, app.getString(titleId));
        Intent opened = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(app.getPackageName() + "." + page, opened.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(opened.getComponent().getClassName()).asSubclass(Activity.class), opened).setup().get();
        runStartedServices();

        String[] titles = app.getResources().getStringArray(
                app.getResources().getIdentifier(page + "_track_titles", "array", app.getPackageName()));
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        assertEquals(titles.length, list.getAdapter().getItemCount());

        View title = DashboardTest.findRow(list, titles[1]);
        assertNotNull("no row " + titles[1], title);
        ((View) title.getParent()).performClick();
        runStartedServices();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(titles[1], service.getCurrentItem().title);
    }

    @Test
    public void audio588522() throws Exception {
        listsItsTracksAndPlaysATappedOne("Audio588522");
    }

    @Test
    public void audio588526() throws Exception {
        listsItsTracksAndPlaysATappedOne("Audio588526");
    }

    @Test
    public void audio588531() throws Exception {
        listsItsTracksAndPlaysATappedOne("Audio588531");
    }

    @Test
    public void audio588535() throws Exception {
        listsItsTracksAndPlaysATappedOne("Audio588535");
    }

    @Test
    public void audio588536() throws Exception {
        listsItsTracksAndPlaysATappedOne("Audio588536");
    }

    @Test
    public void audio588538() throws Exception {
        listsItsTracksAndPlaysATappedOne("Audio588538");
    }
}
