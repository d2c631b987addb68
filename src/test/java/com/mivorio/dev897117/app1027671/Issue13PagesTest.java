package com.mivorio.dev897117.app1027671;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

/** Pages Audio588485, 588540, 588541, 588544, 588545 and 588548, each opened from the dashboard. */
public class Issue13PagesTest extends PageTest
{
    @Test
    public void audio588485() throws Exception {
        usesItsControls(opensListsAndPlays("Audio588485"));
    }

    /** 588485's renamed StreamInfoCallback: an unreachable stream still shows the track, without station info. */
    @Test
    public void audio588485_streamWithoutStatusPageStillShowsItsTrackInfo() throws Exception {
        Audio588485 page = (Audio588485) opensListsAndPlays("Audio588485");
        RoboMenuItem trackInfo = new RoboMenuItem(2);
        trackInfo.setGroupId(6);
        page.onContextItemSelected(trackInfo);
        for (int i = 0; i < 100 && !page.showingTrackInfo; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(page.showingTrackInfo);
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
}
