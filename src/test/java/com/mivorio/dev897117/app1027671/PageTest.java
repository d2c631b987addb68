package com.mivorio.dev897117.app1027671;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Base of the page tests: a page is opened from the dashboard as the app opens it, its playlist
 * manager runs on what the page asks of it, and the AudioService the page binds to is real.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PageTest
{
    protected final Application app = RuntimeEnvironment.getApplication();
    protected AudioService service;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(null));
    }

    /** Runs the page's playlist manager on what the page asked of it (load, expand). */
    protected void runPlaylistManager() throws Exception {
        ShadowLooper.idleMainLooper();
        for (Intent sent; (sent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = sent.getComponent() != null ? sent.getComponent().getClassName() : "";
            if (name.endsWith("_PlaylistManager")) {
                IntentService manager = (IntentService) Robolectric.buildService(
                        Class.forName(name).asSubclass(IntentService.class)).create().get();
                Method handle = manager.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(manager, sent);
                ShadowLooper.idleMainLooper();
            }
        }
    }

    /**
     * Opens the page's dashboard entry, checks that it lists its own tracks, taps the second row
     * and runs the play: the service reports Playing and the page swaps play for pause.
     */
    protected Activity opensListsAndPlays(String page) throws Exception {
        MainActivity dashboard = DashboardTest.startDashboard();
        int titlesId = app.getResources().getIdentifier(page + "_track_titles", "array", app.getPackageName());
        int labelId = app.getResources().getIdentifier(page + "_activity_title", "string", app.getPackageName());
        DashboardTest.tapEntry(dashboard, app.getString(labelId));
        Intent opened = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(getClass().getPackage().getName() + "." + page, opened.getComponent().getClassName());

        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(opened.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, opened).setup().get();
        runPlaylistManager();
        String[] titles = app.getResources().getStringArray(titlesId);
        View list = activity.findViewById(R.id.recycler);
        for (String title : titles)
            assertNotNull(page + " lists " + title, DashboardTest.findRow(list, title));

        ((View) DashboardTest.findRow(list, titles[1]).getParent()).performClick();
        Intent play = shadowOf(app).getNextStartedService();
        while (play != null && !AudioService.ACTION_PLAY.equals(play.getAction()))
            play = shadowOf(app).getNextStartedService();
        assertNotNull(page + " sends play", play);
        service.onStartCommand(play, 0, 1);
        ShadowLooper.idleMainLooper();
        assertEquals(titles[1], service.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        return activity;
    }
}
