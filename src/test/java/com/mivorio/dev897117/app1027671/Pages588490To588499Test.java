package com.mivorio.dev897117.app1027671;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Pages 588490 … 588499, each opened from the dashboard with the audio service bound as the system would. */
@RunWith(RobolectricTestRunner.class)
public class Pages588490To588499Test
{
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService audio;
    private Activity page;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        audio = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
    }

    /** Taps the page's dashboard entry and starts the activity it asks for. */
    private void open(String label, Class<? extends Activity> pageClass) {
        MainActivity dashboard = DashboardTest.startDashboard();
        DashboardTest.tapEntry(dashboard, label);
        Intent opened = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(pageClass.getName(), opened.getComponent().getClassName());
        page = Robolectric.buildActivity(pageClass, opened).setup().get();
        deliver();
        assertEquals(label, page.getTitle().toString());
    }

    /** Hands the audio service and the playlist manager the intents the page started, as the system would. */
    private void deliver() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName()))
                audio.onStartCommand(intent, 0, 1);
            else if (name.endsWith("_PlaylistManager"))
                playlistManager(name, intent);
            ShadowLooper.idleMainLooper();
        }
    }

    private static void playlistManager(String name, Intent intent) {
        try {
            Class<? extends android.app.IntentService> manager = Class.forName(name).asSubclass(android.app.IntentService.class);
            java.lang.reflect.Method handle = manager.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(Robolectric.buildService(manager, intent).create().get(), intent);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private View row(String title) {
        View text = DashboardTest.findRow(page.findViewById(R.id.recycler), title);
        assertNotNull("no row " + title, text);
        return (View) text.getParent();
    }

    private String text(int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /**
     * The page lists its tracks; tapping a row plays that track, which the page shows, the play
     * button giving way to pause; pause swaps them back; next plays the following track; share
     * names it.
     */
    private void listsAndPlays(String[] titles, String[] files) {
        for (String title : titles)
            row(title);

        row(titles[0]).performClick();
        deliver();
        assertTrue(audio.isPlaying());
        assertEquals(files[0], audio.getCurrentItem().url);
        assertEquals(titles[0], text(R.id.track_title));
        assertEquals(View.VISIBLE, page.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.play).getVisibility());

        page.findViewById(R.id.pause).performClick();
        deliver();
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.pause).getVisibility());

        page.findViewById(R.id.next).performClick();
        deliver();
        assertEquals(files[1], audio.getCurrentItem().url);
        assertEquals(titles[1], text(R.id.track_title));

        page.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent sent = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to " + titles[1], sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void page588490ListsAndPlaysItsTracks() {
        open("Playlist 77", Audio588490.class);
        listsAndPlays(new String[]{"Meadow Chime", "Orchid Glow", "Downloadable Tone"},
                new String[]{"track_1.mp3", "track_2.mp3"});
    }

    @Test
    public void page588491ListsAndPlaysItsTracks() {
        open("Playlist 78", Audio588491.class);
        listsAndPlays(new String[]{"Cinder Dawn", "Summit Dusk", "Saffron Echo"},
                new String[]{"track_1.mp3", "track_2.mp3"});
    }

    @Test
    public void page588492ListsAndPlaysItsTracks() {
        open("Playlist 79", Audio588492.class);
        listsAndPlays(new String[]{"Willow Echo", "Drift Pulse", "Live Tone Radio"},
                new String[]{"track_1.mp3", "track_2.mp3"});
    }

    @Test
    public void page588493ListsAndPlaysItsTracks() {
        open("Playlist 80", Audio588493.class);
        listsAndPlays(new String[]{"Granite Chime", "Ember Glow", "Downloadable Tone"},
                new String[]{"track_1.mp3", "track_2.mp3"});
    }

    @Test
    public void page588494ListsAndPlaysItsTracks() {
        open("Playlist 81", Audio588494.class);
        listsAndPlays(new String[]{"Lantern Dawn", "Juniper Dusk", "Amber Echo"},
                new String[]{"track_1.mp3", "track_2.mp3"});
    }

    @Test
    public void page588499ListsAndPlaysItsTracks() {
        open("Playlist 86", Audio588499.class);
        listsAndPlays(new String[]{"Orchid Echo", "Quartz Pulse", "Live Tone Radio"},
                new String[]{"track_1.mp3", "track_2.mp3"});
    }
}
