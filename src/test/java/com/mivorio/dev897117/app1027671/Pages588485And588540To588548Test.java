/*
 * Each of these pages opens from the dashboard, plays its second track, then goes through the
 * whole control run in usesItsControls. Audio588485 has one more test: track info for the third
 * track must still show when the stream's status can't be fetched.
 */
package com.mivorio.dev897117.app1027671;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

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
        // Position 2 is the third track. The wait ends once the page sets showingTrackInfo.
        pickTrackInfo(page, 2, () -> page.showingTrackInfo);
        assertTrue(page.showingTrackInfo);
        // Station info is left as an empty string, while the title still comes from the third
        // track title.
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
