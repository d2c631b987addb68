/*
 * Each of these pages opens from the dashboard, plays, then goes through the full control run.
 * Audio588503 also checks track info for a stream whose status can't be fetched. Audio588506
 * checks the state it saves when left before anything plays.
 */
package com.mivorio.dev897117.app1027671;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Pages Audio588501, 588502, 588503, 588505, 588506 and 588507, each opened from the dashboard. */
public class Pages588501To588507Test extends PageTest
{
    @Test
    public void audio588501() throws Exception {
        usesItsControls(opensListsAndPlays("Audio588501"));
    }

    @Test
    public void audio588502() throws Exception {
        usesItsControls(opensListsAndPlays("Audio588502"));
    }

    @Test
    public void audio588503() throws Exception {
        usesItsControls(opensListsAndPlays("Audio588503"));
    }

    @Test
    public void audio588505() throws Exception {
        usesItsControls(opensListsAndPlays("Audio588505"));
    }

    @Test
    public void audio588506() throws Exception {
        usesItsControls(opensListsAndPlays("Audio588506"));
    }

    @Test
    public void audio588507() throws Exception {
        usesItsControls(opensListsAndPlays("Audio588507"));
    }

    /** 588503's renamed HtmlInfoCallback: an unreachable stream still shows the track, without station info. */
    @Test
    public void audio588503_streamWithoutStatusPageStillShowsItsTrackInfo() throws Exception {
        Audio588503 page = (Audio588503) opensListsAndPlays("Audio588503");
        // Position 2 is the third track. The wait ends once showingTrackInfo is set.
        pickTrackInfo(page, 2, () -> page.showingTrackInfo);
        assertTrue(page.showingTrackInfo);
        assertEquals("", page.trackInfoShoutcast);
        assertEquals(app.getResources().getStringArray(R.array.Audio588503_track_titles)[2], page.trackInfoTitle);
    }

    /** A page left before anything played saves its list state: a new playlist's player state is Stopped. */
    @Test
    public void audio588506_leftBeforePlayingSavesItsListState() {
        // Built without the dashboard, so no playlist manager runs and nothing plays. It is paused
        // and stopped right after setup.
        Activity page = Robolectric.buildActivity(Audio588506.class).setup().pause().stop().get();
        // The activity's own private preferences must hold "Stopped" under "playerState".
        assertEquals("Stopped", page.getPreferences(Context.MODE_PRIVATE).getString("playerState", null));
    }
}
