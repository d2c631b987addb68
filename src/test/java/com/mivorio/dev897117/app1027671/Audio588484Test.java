/*
 * Exercises the Audio588484 page end to end. Each test opens it by tapping the Playlist 72 entry
 * on the dashboard and building the activity from the intent that tap started. The test then
 * drives the page through rows, buttons, menus and the seek bar, checking both the bound service
 * and the views. Helpers such as prepareDevice, deliver, row, sharedText, pickFromRowMenu and
 * usesItsControls, and the app, service and background fields, are inherited from PageTest or come
 * from DashboardTest.
 */
package com.mivorio.dev897117.app1027671;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The first page, opened from the dashboard, with the audio service bound as the system would. */
public class Audio588484Test extends PageTest
{
    private ActivityController<Audio588484> controller;
    private Audio588484 page;

    @Before
    public void openPage() {
        prepareDevice();

        MainActivity dashboard = DashboardTest.startDashboard();
        DashboardTest.tapEntry(dashboard, "Playlist 72");
        Intent opened = shadowOf(dashboard).getNextStartedActivity();
        // The page is built from the dashboard's own intent, so its title and extras are exactly
        // what a real tap delivers.
        controller = Robolectric.buildActivity(Audio588484.class, opened).setup();
        page = controller.get();
        // deliver is called after setup and again after every action that reaches the service,
        // before any view is read.
        deliver();
    }

    private String text(int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void openedFromTheDashboardItListsItsTracks() {
        assertEquals("Playlist 72", page.getTitle().toString());
        row(page, "Amber Dawn");
        row(page, "Granite Dusk");
        row(page, "Ember Echo");
        // Before anything plays, the title view shows the no-track string rather than a list
        // entry.
        assertEquals(page.getString(R.string.no_track), text(R.id.track_title));

        // Turning the device rebuilds the page from its saved state; leaving it unbinds.
        page = controller.recreate().get();
        ShadowLooper.idleMainLooper();
        row(page, "Ember Echo");
        controller.pause().stop().destroy();
        assertTrue(shadowOf(app).getUnboundServiceConnections().size() > 0);
    }

    @Test
    public void tappingARowPlaysItAndThePlayAndPauseButtonsSwap() throws Exception {
        row(page, "Granite Dusk").performClick();
        deliver();
        // The tap goes through to the service, which plays the second file of the list.
        assertTrue(service.isPlaying());
        assertEquals("track_2.mp3", service.getCurrentItem().url);
        assertEquals("Granite Dusk", text(R.id.track_title));
        assertEquals(View.VISIBLE, page.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.play).getVisibility());
        assertTrue(row(page, "Granite Dusk").isActivated());

        page.findViewById(R.id.pause).performClick();
        deliver();
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.pause).getVisibility());

        SeekBar seekBar = (SeekBar) page.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would call it, and 600
        // becomes the service's position.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 600, true);
        ShadowLooper.idleMainLooper();
        assertEquals(600, service.getCurrentPosition());

        // Next moves from track 2 to track 3, and the share text follows the new title.
        page.findViewById(R.id.next).performClick();
        deliver();
        assertEquals("track_3.mp3", service.getCurrentItem().url);
        assertEquals("Ember Echo", text(R.id.track_title));
        assertEquals("Listening to Ember Echo", sharedText(page));
        usesItsControls(page);
    }

    @Test
    public void trackInfoShowsTheBundledTracksTags() throws Exception {
        DataSource asset;
        // The metadata key is built from the asset's start offset, so the registered tags apply
        // only to a data source set from that same asset.
        try (AssetFileDescriptor file = app.getAssets().openFd("Audio588484/playlist_72/track_2.mp3")) {
            asset = DataSource.toDataSource("asset@" + file.getStartOffset());
        }
        // The tags the file's ID3 header holds.
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Summit Players");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Granite Sessions");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2013");

        pickFromRowMenu(page, "Granite Dusk", R.string.audio_context_menu_track_info);
        // Track info runs as a background task: runAll executes it, and idling delivers its
        // result, which opens the dialog.
        background.runAll();
        ShadowLooper.idleMainLooper();

        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("Granite Dusk", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("The Summit Players", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Granite Sessions", ((TextView) info.findViewById(R.id.album_text)).getText().toString());
        assertEquals("2013", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
        assertEquals("A short square tone at 237 Hz.", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        // The Shoutcast section stays hidden for a bundled file.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
    }

    @Test
    public void shareWithoutPlaybackDescribesTheListsCurrentTrack() {
        // With nothing playing, sharing describes the list's first track.
        assertEquals("Listening to Amber Dawn", sharedText(page));
    }

    @Test
    public void shuffleAndRepeatMenuItemsChangeTheModes() {
        // Menu items are passed straight to onOptionsItemSelected, so no menu needs to be
        // inflated. Setting ONE_TRACK here is what makes the single click below land on
        // ALL_TRACKS.
        page.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
        page.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

        // The repeat indicator steps on to the next mode and says so.
        page.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(page.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
    }
}
