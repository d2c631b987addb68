/*
 * Each test opens one Audio page by name through the inherited opensListsAndPlays helper and
 * passes the returned Activity straight to usesItsControls, so all six pages go through the same
 * checks kept in PageTest. The extra Audio588519 test registers a fake title tag with
 * Robolectric's ShadowMediaMetadataRetriever for one bundled asset. It then picks the track-info
 * item from two rows' menus. After each pick it runs the queued background work and then the main
 * looper, before reading either the dialog's title field or the latest toast.
 */
package com.mivorio.dev897117.app1027671;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Pages Audio588512, 588513, 588517, 588519, 588520 and 588521, each opened from the dashboard. */
public class Pages588512To588521Test extends PageTest
{
    @Test
    public void audio588512() throws Exception {
        usesItsControls(opensListsAndPlays("Audio588512"));
    }

    @Test
    public void audio588513() throws Exception {
        usesItsControls(opensListsAndPlays("Audio588513"));
    }

    @Test
    public void audio588517() throws Exception {
        usesItsControls(opensListsAndPlays("Audio588517"));
    }

    @Test
    public void audio588519() throws Exception {
        usesItsControls(opensListsAndPlays("Audio588519"));
    }

    @Test
    public void audio588520() throws Exception {
        usesItsControls(opensListsAndPlays("Audio588520"));
    }

    @Test
    public void audio588521() throws Exception {
        usesItsControls(opensListsAndPlays("Audio588521"));
    }

    /** Audio588519 shows a bundled track's title tag only, and a toast when the file has none. */
    @Test
    public void audio588519TrackInfoIsTheTitleTag() throws Exception {
        prepareDevice();
        Activity page = opensListsAndPlays("Audio588519");
        DataSource asset;
        try (AssetFileDescriptor file = app.getAssets().openFd("Audio588519/playlist_105/track_1.mp3")) {
            // The shadow retriever returns registered metadata only for a data source equal to
            // this one. The key is "asset@" followed by the track's start offset inside the
            // packaged assets, so the page must open that same asset for the tag to be found.
            asset = DataSource.toDataSource("asset@" + file.getStartOffset());
        }
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Chime Tag");
        pickFromRowMenu(page, "Harbor Chime", R.string.audio_context_menu_track_info);
        // The queued background work runs first and the main looper is idled second, so the result
        // has been produced and then delivered before the dialog is looked up; the second pick
        // repeats the same pair.
        background.runAll();
        ShadowLooper.idleMainLooper();
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("Chime Tag", ((TextView) info.findViewById(R.id.title_text)).getText().toString());

        // No metadata is registered for this row's track, so no title comes back and the page
        // shows the could_not_get_track_info toast instead of a dialog.
        pickFromRowMenu(page, "Lantern Glow", R.string.audio_context_menu_track_info);
        background.runAll();
        ShadowLooper.idleMainLooper();
        assertEquals(page.getString(R.string.could_not_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
