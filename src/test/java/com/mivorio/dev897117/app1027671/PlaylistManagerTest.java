/*
 * Drives Audio588485_PlaylistManager by calling onHandleIntent with action intents and catches
 * every local broadcast it sends in a receiver registered in setUp. The helper handle clears the
 * list, runs one intent, drains the main looper and insists on exactly one reply. The first test
 * expands the page's base playlist from its four resource arrays, saves it, clears the static
 * current playlist and loads it back, checking that AudioService instances see the same object.
 * The second test covers a missing file, a stale file and an expansion after a cancel. The static
 * current playlist set in setUp is state shared by the manager, the services and the test.
 */
package com.mivorio.dev897117.app1027671;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extras are read under this prefix plus a key. The test spells the names out itself, so a
     * different prefix in the manager would make getStringExtra return null and fail the asserts.
     */
    private static final String EXTRA = "com.mivorio.dev897117.app1027671.PlaylistManager.extra.";
    private static final String FILE = "Audio588485_playlist.json";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<Intent>();
    private Audio588485_PlaylistManager manager;

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        // All five actions are registered, including the error one, so any reply lands in received
        // and handle can insist there is exactly one.
        for (String action : new String[] {Audio588485_PlaylistManager.BROADCAST_ERROR,
                Audio588485_PlaylistManager.BROADCAST_PLAYLIST_LOADED,
                Audio588485_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED,
                Audio588485_PlaylistManager.BROADCAST_PLAYLIST_SAVED,
                Audio588485_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED}) {
            filter.addAction(action);
        }
        // An IntentFilter matches only if every category of the intent is in the filter, so this
        // is what lets broadcasts carrying CATEGORY_DEFAULT through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // The service is created by Robolectric, but its intents are fed by direct calls to
        // onHandleIntent, so each one runs to completion on the test thread.
        manager = Robolectric.buildService(Audio588485_PlaylistManager.class).create().get();
        // The page hands over its base playlist (key only) before asking for expansion.
        Playlist.PlaylistExpander base = new Playlist.PlaylistExpander(context);
        base.path = "Audio588485/playlist_73";
        Audio588485_PlaylistManager.setCurrentPlaylist(base.build());
    }

    /** Runs one intent on the manager and returns the broadcast it sent. */
    private Intent handle(Intent intent) {
        received.clear();
        manager.onHandleIntent(intent);
        // LocalBroadcastManager delivers through a main-looper handler, so the receiver sees the
        // broadcast only after this idle.
        ShadowLooper.idleMainLooper();
        assertEquals(1, received.size());
        return received.get(0);
    }

    private Intent expandIntent() {
        return new Intent(Audio588485_PlaylistManager.ACTION_EXPAND)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio588485_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio588485_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio588485_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio588485_track_types);
    }

    private Intent loadIntent(long maxAge) {
        return new Intent(Audio588485_PlaylistManager.ACTION_LOAD).putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    @Test
    public void expandSaveAndLoad_giveBackThePagesTracks() throws Exception {
        // This service exists before the expansion; the assertSame below shows the expanded
        // playlist object also reaches an AudioService that was already running.
        AudioService idle = Robolectric.buildService(AudioService.class).create().get();
        Intent expanded = handle(expandIntent());
        assertEquals(Audio588485_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED, expanded.getAction());
        assertEquals("Audio588485/playlist_73", expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist playlist = Audio588485_PlaylistManager.getCurrentPlaylist();
        assertSame(playlist, idle.getPlaylist());
        String[] titles = context.getResources().getStringArray(R.array.Audio588485_track_titles);
        assertEquals(titles.length, playlist.size());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], playlist.getItem(i).title);
        }
        // Track 0 is a bundled asset and track 2 a live stream. Opening folder + "/" + url from
        // the assets throws IOException if that path is absent, which fails the test.
        assertTrue(playlist.getItem(0).isAsset());
        assertTrue(playlist.getItem(2).type.isLiveStream());
        context.getAssets().open(playlist.folder + "/" + playlist.getItem(0).url).close();

        Intent saved = handle(new Intent(Audio588485_PlaylistManager.ACTION_SAVE).putExtra(EXTRA + "FILENAME", FILE));
        assertEquals(Audio588485_PlaylistManager.BROADCAST_PLAYLIST_SAVED, saved.getAction());

        // With the current playlist cleared, only the saved file can supply the one checked next;
        // the new service shows that a service created after the clear is also given the loaded
        // playlist.
        Audio588485_PlaylistManager.setCurrentPlaylist(null);
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        Intent loaded = handle(Audio588485_PlaylistManager.createLoadIntent(context, FILE));
        assertEquals(Audio588485_PlaylistManager.BROADCAST_PLAYLIST_LOADED, loaded.getAction());
        assertEquals("Audio588485/playlist_73", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist reloaded = Audio588485_PlaylistManager.getCurrentPlaylist();
        assertTrue(reloaded.isSamePlaylist(playlist));
        assertEquals(playlist.getItem(2).url, reloaded.getItem(2).url);
        assertSame(reloaded, service.getPlaylist());
        // Right after the save the file is within any age limit the manager applies, so the status
        // reads FRESH.
        assertEquals(PlaylistStatus.FRESH, Audio588485_PlaylistManager.readStatus(manager));
    }

    @Test
    public void missingStaleAndCancelled_reportTheirStatus() throws Exception {
        // Nothing has been saved in this test, so a load with max age 0 answers NOT_FOUND rather
        // than STALE.
        Intent missing = handle(loadIntent(0));
        assertEquals(Audio588485_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED, missing.getAction());
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

        new Playlist.PlaylistLoader(Audio588485_PlaylistManager.getCurrentPlaylist()).save(context, FILE);
        // The file is at least 5 ms old by the time it is loaded with a 1 ms limit, for example 5
        // > 1, so the load reports STALE.
        Thread.sleep(5);
        assertEquals("STALE", handle(loadIntent(1)).getStringExtra(EXTRA + "STATUS"));

        // The cancel goes through onStartCommand, not onHandleIntent, and the next expansion still
        // reports CANCELLED_EXPANDING on BROADCAST_ERROR, so the cancel carries over to the next
        // handled request.
        manager.onStartCommand(new Intent(Audio588485_PlaylistManager.ACTION_CANCEL), 0, 1);
        Intent cancelled = handle(expandIntent());
        assertEquals(Audio588485_PlaylistManager.BROADCAST_ERROR, cancelled.getAction());
        assertEquals("CANCELLED_EXPANDING", cancelled.getStringExtra(EXTRA + "STATUS"));
    }
}
