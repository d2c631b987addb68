/*
 * Opens six Audio pages by name through the inherited opensListsAndPlays helper and runs the
 * shared usesItsControls checks on each. For Audio588531 it also looks through otherServices, the
 * intents recorded as started, for one aimed at AudioCacheLoader that carries that page's cache
 * file name.
 */
package com.mivorio.dev897117.app1027671;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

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

    /** The page also binds the cache service, which merges the page's own cache into the shared one. */
    @Test
    public void audio588531() throws Exception {
        Activity page = opensListsAndPlays("Audio588531");
        // anyMatch ignores any other services the page starts, but both the class name and the
        // extraFilename value must match on the same intent; an intent without that extra gives
        // null and does not match.
        assertTrue(otherServices.stream().anyMatch(started ->
                started.getComponent().getClassName().equals(AudioCacheLoader.class.getName())
                        && "Audio588531_cache.dat".equals(started.getStringExtra(AudioCacheService.extraFilename))));
        usesItsControls(page);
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
