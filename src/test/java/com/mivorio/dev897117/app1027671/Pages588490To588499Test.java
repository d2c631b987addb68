/*
 * Audio pages whose run, after opening and playing the second track, first checks pause, previous
 * and share and then goes through the full control run. pausesGoesBackAndShares works on the same
 * activity and the same AudioService throughout, so each step starts from the state the one before
 * left.
 */
package com.mivorio.dev897117.app1027671;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

/**
 * Pages Audio588490, 588491, 588492, 588493, 588494 and 588499, each opened from the dashboard:
 * besides listing and playing, pause swaps the buttons back, previous plays the first track and
 * share names it.
 */
public class Pages588490To588499Test extends PageTest
{
    private void pausesGoesBackAndShares(String page) throws Exception {
        Activity activity = opensListsAndPlays(page);
        String[] titles = app.getResources().getStringArray(
                app.getResources().getIdentifier(page + "_track_titles", "array", app.getPackageName()));

        // Pause reaches the service only when deliver hands it the intent.
        activity.findViewById(R.id.pause).performClick();
        deliver();
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());

        // From the second track, previous must land on the first one, both in the service and in
        // the page's title view.
        activity.findViewById(R.id.prev).performClick();
        deliver();
        assertEquals(titles[0], service.getCurrentItem().title);
        assertEquals(titles[0], ((TextView) activity.findViewById(R.id.track_title)).getText().toString());

        // The share item is picked straight, without building the page's menu. Its text must be
        // exactly "Listening to " and the title.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to " + titles[0], sent.getStringExtra(Intent.EXTRA_TEXT));
        // Continues on the same activity and service, with the first track current.
        usesItsControls(activity);
    }

    @Test
    public void audio588490() throws Exception {
        pausesGoesBackAndShares("Audio588490");
    }

    @Test
    public void audio588491() throws Exception {
        pausesGoesBackAndShares("Audio588491");
    }

    @Test
    public void audio588492() throws Exception {
        pausesGoesBackAndShares("Audio588492");
    }

    @Test
    public void audio588493() throws Exception {
        pausesGoesBackAndShares("Audio588493");
    }

    @Test
    public void audio588494() throws Exception {
        pausesGoesBackAndShares("Audio588494");
    }

    @Test
    public void audio588499() throws Exception {
        pausesGoesBackAndShares("Audio588499");
    }
}
