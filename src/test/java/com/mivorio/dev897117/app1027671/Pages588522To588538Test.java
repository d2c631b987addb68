package com.mivorio.dev897117.app1027671;

import org.junit.Test;

/** Pages Audio588522, 588526, 588531, 588535, 588536 and 588538, each opened from the dashboard. */
public class Pages588522To588538Test extends PageTest
{
    @Test
    public void audio588522() throws Exception {
        usesItsControls(opensListsAndPlays("Audio588522"));
    }

    @Test
    public void audio588526() throws Exception {
        usesItsControls(opensListsAndPlays("Audio588526"));
    }

    @Test
    public void audio588531() throws Exception {
        usesItsControls(opensListsAndPlays("Audio588531"));
    }

    @Test
    public void audio588535() throws Exception {
        usesItsControls(opensListsAndPlays("Audio588535"));
    }

    @Test
    public void audio588536() throws Exception {
        usesItsControls(opensListsAndPlays("Audio588536"));
    }

    @Test
    public void audio588538() throws Exception {
        usesItsControls(opensListsAndPlays("Audio588538"));
    }
}
