package com.mivorio.dev897117.app1027671;

import org.junit.Test;

/** Pages Audio588540, 588541, 588544, 588545 and 588548, each opened from the dashboard. */
public class Issue13PagesTest extends PageTest
{
    @Test
    public void audio588540() throws Exception {
        opensListsAndPlays("Audio588540");
    }

    @Test
    public void audio588541() throws Exception {
        opensListsAndPlays("Audio588541");
    }

    @Test
    public void audio588544() throws Exception {
        opensListsAndPlays("Audio588544");
    }

    @Test
    public void audio588545() throws Exception {
        opensListsAndPlays("Audio588545");
    }

    @Test
    public void audio588548() throws Exception {
        opensListsAndPlays("Audio588548");
    }
}
