package com.mivorio.dev897117.app1027671;

import org.junit.Test;

/** Pages Audio588512, 588513, 588517, 588519, 588520 and 588521, each opened from the dashboard. */
public class Issue11PagesTest extends PageTest
{
    @Test
    public void audio588512() throws Exception {
        opensListsAndPlays("Audio588512");
    }

    @Test
    public void audio588513() throws Exception {
        opensListsAndPlays("Audio588513");
    }

    @Test
    public void audio588517() throws Exception {
        opensListsAndPlays("Audio588517");
    }

    @Test
    public void audio588519() throws Exception {
        opensListsAndPlays("Audio588519");
    }

    @Test
    public void audio588520() throws Exception {
        opensListsAndPlays("Audio588520");
    }

    @Test
    public void audio588521() throws Exception {
        opensListsAndPlays("Audio588521");
    }
}
