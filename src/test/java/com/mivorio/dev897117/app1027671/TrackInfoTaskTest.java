/*
 * Replaces the AsyncTask executor with a PausedExecutorService, so execute only queues the work;
 * finish then runs the queue and idles the main looper to deliver results. Tag lookups for an
 * asset file descriptor and remote URLs are answered by metadata or exceptions registered with
 * ShadowMediaMetadataRetriever. Shoutcast lookups hit local HttpServers that answer /7.html, and
 * every callback is recorded as a string in calls. Because nothing runs before finish, a task can
 * be cancelled while it is still queued.
 */
package com.mivorio.dev897117.app1027671;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    private final PausedExecutorService background = new PausedExecutorService();
    /**
     * Callbacks are appended in delivery order, and the asserts compare the whole list, so order
     * matters as much as content.
     */
    private final List<String> calls = new ArrayList<>();
    /**
     * Every server started by statusServer is kept here so tearDown can stop it even when an
     * assert fails.
     */
    private final List<HttpServer> servers = new ArrayList<>();

    /** Records every callback of a live-stream task. */
    private final HtmlFetchTask.LoadCallback streamCallback = new HtmlFetchTask.LoadCallback() {
        @Override
        public void onLoaded(ShoutcastInfo info) {
            // Seven fields joined with commas in a fixed order, so the expected string below maps
            // 3,1,7,100,2,128 to current, online, peak, max, unique and bitrate.
            calls.add("loaded " + info.currentListeners + "," + info.online + "," + info.peakListeners + ","
                    + info.maxListeners + "," + info.uniqueListeners + "," + info.bitrate + "," + info.getSongTitle());
        }

        @Override
        public void onError(String url, int code) {
            calls.add("error " + url + " " + code);
        }

        @Override
        public void onCancelled() {
            calls.add("cancelled");
        }
    };

    @Before
    public void setUp() {
        // This must happen before any execute in a test; otherwise tasks would go to the normal
        // executor.
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    @After
    public void tearDown() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
    }

    /** Starts a local server whose status page /7.html answers with status and body; returns its stream URL. */
    private String statusServer(int status, String body) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] bytes = body.getBytes("UTF-8");
            // In the JDK HttpServer a length of 0 means a chunked body of any size, so an empty
            // body is sent as -1, meaning no body at all.
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        servers.add(server);
        // The handler answers only /7.html while the returned URL names the stream, so a
        // successful load shows the task asks for /7.html on the stream's host and port.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    /** Runs the task's background part, then delivers its result on the main looper. */
    private void finish() {
        // The background work runs first so its result is posted, and the looper is then idled to
        // hand it to the callback.
        background.runAll();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void tagsOfBundledAndRemoteTracksReachTheListener() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[64]);
        }
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
        // The source uses the same descriptor, offset 0 and length as the AssetFileDescriptor; the
        // tags are found only if the task passes the retriever a source equal to this one.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), 0, file.length());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Morning");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Days");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Folk");
        // These URLs point at port 8000, but the shadow retriever answers from what is registered
        // for the URL with an empty header map.
        String remote = "http://127.0.0.1:8000/remote.mp3";
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(remote, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Far Artist");
        String broken = "http://127.0.0.1:8000/broken.mp3";
        // Setting this source throws, and the task then delivers null, as the last assert shows.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken, new HashMap<String, String>()),
                new IllegalArgumentException("unreadable"));

        List<TrackInfo> infos = new ArrayList<>();
        // The three tasks run in the order they were queued, so infos holds the asset, the remote
        // and the broken results at positions 0, 1 and 2.
        new AssetInfoTask(infos::add).execute(asset);
        new MetadataFetchTask(infos::add).execute(new String[]{remote});
        new MetadataFetchTask(infos::add).execute(broken);
        finish();

        assertEquals(3, infos.size());
        TrackInfo tags = infos.get(0);
        assertEquals("Morning|The Band|Days|2001|Folk",
                tags.title + "|" + tags.artist + "|" + tags.album + "|" + tags.year + "|" + tags.genre);
        assertEquals("Far Artist", infos.get(1).artist);
        assertNull(infos.get(2));
    }

    @Test
    public void statusPageGivesShoutcastInfo() throws Exception {
        // The title itself holds a comma and an HTML entity. The expected output shows that
        // everything after the sixth comma becomes the song title, with &amp; turned into &.
        String stream = statusServer(200, "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>3,1,7,100,2,128,Band &amp; Co - Song, Part 2</body></html>");
        new HtmlFetchTask(streamCallback).execute(stream);
        finish();
        assertEquals(List.of("loaded 3,1,7,100,2,128,Band & Co - Song, Part 2"), calls);
    }

    @Test
    public void failedOrCancelledLookupGivesNoInfo() throws Exception {
        int closedPort;
        // Binding port 0 and closing at once yields a port with nothing listening, for the
        // unreachable case.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String unreachable = "http://127.0.0.1:" + closedPort + "/";
        String notShoutcast = statusServer(200, "<html><body>Welcome</body></html>");
        String missing = statusServer(404, "");
        for (String stream : new String[]{unreachable, notShoutcast, missing}) {
            new HtmlFetchTask(streamCallback).execute(stream);
        }
        // A callback without onError is shown the stream without status.
        List<ShoutcastInfo> shown = new ArrayList<>();
        new HtmlFetchTask(shown::add).execute(unreachable);
        finish();
        // Each failure has its own code: -2 for an unreachable host, -1 for a page that is not a
        // Shoutcast status page, and -3 for the HTTP 404.
        assertEquals(List.of("error " + unreachable + " -2", "error " + notShoutcast + " -1",
                "error " + missing + " -3"), calls);
        // Without an onError override, the unreachable stream reaches onLoaded with
        // ShoutcastInfo.empty(), and that value must compare equal to a fresh empty().
        assertEquals(List.of(ShoutcastInfo.empty()), shown);

        calls.clear();
        HtmlFetchTask task = new HtmlFetchTask(streamCallback);
        task.execute(notShoutcast);
        // The task is still queued on the paused executor, so only onCancelled fires and neither
        // onLoaded nor onError is called.
        task.cancel(true);
        finish();
        assertEquals(List.of("cancelled"), calls);
    }
}
