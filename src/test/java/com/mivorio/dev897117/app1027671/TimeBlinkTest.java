/*
 * Runs once for each of four pages and checks that the current-time label stays shown during
 * playback and blinks while paused. Every data source the shadow player sees is given a 60-second
 * length. Visibility is sampled over two seconds of main-looper time after the page opens, after
 * pause and after play.
 */
package com.mivorio.dev897117.app1027671;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The current time stands shown while a page plays and blinks while it is paused. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TimeBlinkTest extends PageTest
{
    @Parameters(name = "{0}")
    public static Collection<Object[]> pages() {
        // Each inner array supplies one constructor argument, and the "{0}" in the name labels
        // each run with the page name.
        return Arrays.asList(new Object[][]{{"Audio588494"}, {"Audio588501"}, {"Audio588512"}, {"Audio588520"}});
    }

    private final String name;

    public TimeBlinkTest(String name) {
        this.name = name;
    }

    @Test
    public void currentTimeBlinksOnlyWhilePaused() throws Exception {
        // ShadowMediaPlayer needs media info for any source it is asked to play; this gives every
        // source 60000 ms of length and 0 ms of preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        Activity page = opensListsAndPlays(name);
        // A single-value set means the label never changed during the two seconds; while paused
        // both values must appear.
        assertEquals("playing", Set.of(View.VISIBLE), timeVisibility(page));
        page.findViewById(R.id.pause).performClick();
        deliver();
        assertEquals("paused", Set.of(View.VISIBLE, View.INVISIBLE), timeVisibility(page));
        page.findViewById(R.id.play).performClick();
        deliver();
        assertEquals("playing again", Set.of(View.VISIBLE), timeVisibility(page));
    }

    /** The visibilities the current-time label takes as the main looper runs for two seconds. */
    private static Set<Integer> timeVisibility(Activity page) {
        // Eight steps of 250 ms cover 2000 ms. The set keeps only distinct values, so a blink that
        // alternates within that time yields {VISIBLE, INVISIBLE}, and a label hidden throughout
        // yields {INVISIBLE}.
        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < 8; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            seen.add(page.findViewById(R.id.time_current).getVisibility());
        }
        return seen;
    }
}
