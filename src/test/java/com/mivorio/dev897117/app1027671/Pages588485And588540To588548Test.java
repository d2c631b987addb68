/*
 * Each page test opens the page from the dashboard with opensListsAndPlays and hands the returned
 * activity to usesItsControls, so both shared flows from PageTest run per page. Two extra tests
 * cover track info on a stream whose lookup fails and a lookup that completes after its page was
 * recreated.
 */
package com.mivorio.dev897117.app1027671;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Pages Audio588485, 588540, 588541, 588544, 588545 and 588548, each opened from the dashboard. */
public class Pages588485And588540To588548Test extends PageTest
{
    @Test
    public void audio588485() throws Exception {
        usesItsControls(opensListsAndPlays("Audio588485"));
    }

    /** 588485's renamed StreamInfoCallback: an unreachable stream still shows the track, without station info. */
    @Test
    public void audio588485_streamWithoutStatusPageStillShowsItsTrackInfo() throws Exception {
        Audio588485 page = (Audio588485) opensListsAndPlays("Audio588485");
        // Position 2 is the third listed track; the wait polls up to 100 times, 20 ms apart,
        // because the stream's status lookup runs on a background thread.
        pickTrackInfo(page, 2, () -> page.showingTrackInfo);
        assertTrue(page.showingTrackInfo);
        // An empty value here means no station info was filled in.
        assertEquals("", page.trackInfoShoutcast);
        assertEquals(app.getResources().getStringArray(R.array.Audio588485_track_titles)[2], page.trackInfoTitle);
    }

    @Test
    public void audio588540() throws Exception {
        usesItsControls(opensListsAndPlays("Audio588540"));
    }

    @Test
    public void audio588541() throws Exception {
        usesItsControls(opensListsAndPlays("Audio588541"));
    }

    @Test
    public void audio588544() throws Exception {
        usesItsControls(opensListsAndPlays("Audio588544"));
    }

    @Test
    public void audio588545() throws Exception {
        usesItsControls(opensListsAndPlays("Audio588545"));
    }

    @Test
    public void audio588548() throws Exception {
        usesItsControls(opensListsAndPlays("Audio588548"));
    }

    /** Turning the device while 588548 looks up track info: the old page's lookup shows nothing on it. */
    @Test
    public void audio588548_lookupOfATurnedPageShowsNothingOnIt() throws Exception {
        // Called before the page opens so the lookup queues on the paused executor instead of
        // running at once.
        prepareDevice();
        MainActivity dashboard = DashboardTest.startDashboard();
        DashboardTest.tapEntry(dashboard, app.getString(R.string.Audio588548_activity_title));
        Intent opened = shadowOf(dashboard).getNextStartedActivity();
        ActivityController<Audio588548> controller = Robolectric.buildActivity(Audio588548.class, opened).setup();
        Audio588548 page = controller.get();
        runPlaylistManager();
        pickFromRowMenu(page, app.getResources().getStringArray(R.array.Audio588548_track_titles)[0],
                R.string.audio_context_menu_track_info);
        // The dialog shown while the lookup is pending, kept to compare after the result lands.
        Integer waiting = shadowOf(page).getLastShownDialogId();
        // Recreation builds a new activity; page still refers to the old one.
        controller.recreate();
        // Releases the queued lookup only now, after the turn, so its result reaches a replaced
        // page.
        background.runAll();
        ShadowLooper.idleMainLooper();
        assertEquals(waiting, shadowOf(page).getLastShownDialogId());
    }
}
