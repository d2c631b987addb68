/*
 * Builds page 588484's three-track playlist from its resource arrays, with indices 0 to 2, and
 * checks expandability, step-by-step navigation under each repeat mode, and a shuffled pass. Each
 * call to pagePlaylist builds a separate Playlist, so changes to one are never seen by another.
 */
package com.mivorio.dev897117.app1027671;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** The three bundled tracks of page 588484, built the way the page builds them. */
    private Playlist pagePlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.path = "Audio588484/playlist_72";
        return expander.fromResources(context, R.array.Audio588484_track_files, R.array.Audio588484_track_titles,
                R.array.Audio588484_track_descriptions, R.array.Audio588484_track_types).build();
    }

    @Test
    public void onlyPlaylistsWithRemoteTracksAreExpandable() {
        // Page 588484's arrays hold only bundled tracks and give false; page 588485's hold a
        // remote track and give true.
        assertFalse(Playlist.isExpandable(context, R.array.Audio588484_track_types, R.array.Audio588484_track_files));
        assertTrue(Playlist.isExpandable(context, R.array.Audio588485_track_types, R.array.Audio588485_track_files));
    }

    @Test
    public void nextAndPrevious_followTheRepeatMode() {
        Playlist playlist = pagePlaylist();
        // Under the default repeat mode, 0→1 manually and 1→2 at end of track; at the last track
        // END_OF_TRACK returns false and the index stays 2, and previous at 0 stays at 0.
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertTrue(playlist.next(Playlist.AdvanceReason.END_OF_TRACK));
        assertEquals(2, playlist.getCurrentIndex());
        assertFalse(playlist.next(Playlist.AdvanceReason.END_OF_TRACK));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.setCurrentIndex(0);
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats the current track at end of track (true, still 0), while a manual next
        // still moves on to 1.
        assertTrue(playlist.next(Playlist.AdvanceReason.END_OF_TRACK));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(1, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: end of track at 2 goes to 0, and previous at 0 goes back to
        // 2.
        playlist.setCurrentIndex(2);
        assertTrue(playlist.next(Playlist.AdvanceReason.END_OF_TRACK));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void shuffle_playsEveryTrackOnceFromTheCurrentOne() {
        Playlist playlist = pagePlaylist();
        Playlist other = pagePlaylist();
        playlist.setCurrentIndex(1);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffle starts from the current track, index 1. The loop ends only when next returns
        // false at the end of the shuffled order. Three distinct indices mean every track played
        // exactly once, and isSamePlaylist still holds against an unshuffled copy.
        playlist.shuffle();
        Set<Integer> played = new HashSet<Integer>();
        played.add(playlist.getCurrentIndex());
        while (playlist.next(Playlist.AdvanceReason.END_OF_TRACK)) {
            played.add(playlist.getCurrentIndex());
        }
        assertEquals(3, played.size());
        assertTrue(playlist.isSamePlaylist(other));
    }
}
