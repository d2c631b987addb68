/*
 * Tests the audio cache service against a local HTTP server that answers every path with the same
 * short body. The body is typed as audio unless the path ends in .html. Robolectric does not run
 * the services that the cache service starts, so runStarted pulls them from the shadow queue and
 * calls onHandleIntent on the test thread. A local receiver collects every broadcast, and received
 * reads them back by action. Async tasks run inline through the overridden executor, and
 * java.io.tmpdir points at the app's cache directory while each test runs.
 */
package com.mivorio.dev897117.app1027671;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest
{
    /**
     * Every broadcast action is this prefix, then AudioCache.broadcast., then the event name.
     */
    private static final String PREFIX = "com.mivorio.dev897117.app1027671.";
    /**
     * Every response carries these bytes, so a downloaded file must equal them exactly.
     */
    private static final byte[] AUDIO = "ID3 short audio body".getBytes(StandardCharsets.UTF_8);

    private Application app;
    private HttpServer server;
    private String base;
    private String savedTmpDir;
    private final List<Intent> broadcasts = new ArrayList<>();
    private final List<Intent> started = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The pages' tests leave the shared map in memory; this test reads it from storage.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        // Android points java.io.tmpdir at the app's cache directory; the test does the same.
        savedTmpDir = System.getProperty("java.io.tmpdir");
        System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        // Running AsyncTasks on the calling thread makes their work finish inside the call that
        // started them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        // Port 0 lets the system pick a free port, which is read back below into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean html = exchange.getRequestURI().getPath().endsWith(".html");
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            // Every path, html included, gets status 200 and the full body; only the Content-Type
            // differs.
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADED", "DELETED", "SAVED", "LOADED", "ERROR"})
            filter.addAction(PREFIX + "AudioCache.broadcast." + action);
        // Every category an intent carries must be in the filter, so adding the default category
        // lets intents that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Restores tmpdir so that later tests in the same JVM see the original value.
        System.setProperty("java.io.tmpdir", savedTmpDir);
    }

    /** Runs the first started, not yet run service of the given class the way its worker thread would. */
    private void runStarted(Class<? extends IntentService> type) {
        // Moves the whole shadow queue into started first, so intents of other types are kept for
        // a later call rather than lost.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; )
            started.add(next);
        Intent intent = null;
        for (Intent candidate : started)
            if (candidate.getComponent().getClassName().equals(type.getName()) && intent == null)
                intent = candidate;
        started.remove(intent);
        IntentService service = Robolectric.buildIntentService(type, intent).create().get();
        // The handler is called on the concrete class, which this same-package test can reach.
        if (service instanceof FileDownloader)
            ((FileDownloader) service).onHandleIntent(intent);
        else if (service instanceof AudioCacheLoader)
            ((AudioCacheLoader) service).onHandleIntent(intent);
        else
            ((AudioCacheSaver) service).onHandleIntent(intent);
        // Idling delivers what the handler posted to the main looper, including its local
        // broadcasts.
        ShadowLooper.idleMainLooper();
    }

    /** The extra of each broadcast of the given action, in order. */
    private List<String> received(String action, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : broadcasts)
            if (intent.getAction().equals(PREFIX + "AudioCache.broadcast." + action))
                values.add(intent.getStringExtra(extra));
        return values;
    }

    /** Asks the service for a download, as a page does, and runs the downloader it starts. */
    private void download(AudioCacheService service, String url) {
        // The service only starts a FileDownloader here; runStarted then performs the transfer.
        service.onStartCommand(new Intent(AudioCacheService.actionDownload)
                .putExtra(AudioCacheService.extraFromUri, url), 0, 1);
        runStarted(FileDownloader.class);
    }

    @Test
    public void downloadsTwoFilesIntoTheCacheAndTheSavedMapLoadsBack() throws Exception {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService service = controller.get();
        // switchFile starts a loader for the named map file; it runs before any download so the
        // map is in place first.
        service.switchFile("audio_cache.dat");
        runStarted(AudioCacheLoader.class);
        String one = base + "one.mp3", two = base + "music/two.mp3";

        download(service, one);
        download(service, two);

        // Downloads finish in request order, because each one runs to completion inside download.
        assertEquals(Arrays.asList(one, two), received("DOWNLOADED", AudioCacheService.extraFromUri));
        for (String url : new String[] {one, two}) {
            assertTrue(service.isCached(url));
            assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(url).state);
            assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getFilePath(url)).toPath()));
        }

        // The first finished download started a save of the shared map; it writes both entries.
        runStarted(AudioCacheSaver.class);
        assertEquals(Arrays.asList("audio_cache.dat"), received("SAVED", AudioCacheService.extraFilename));
        // The path is kept to show that the reloaded map points the URL at the same file.
        String pathTwo = service.getFilePath(two);
        controller.destroy();

        // A new process: nothing in memory, the service reads the saved file.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService reloaded = Robolectric.buildService(AudioCacheService.class).create().get();
        reloaded.switchFile("audio_cache.dat");
        runStarted(AudioCacheLoader.class);
        assertEquals(Arrays.asList("audio_cache.dat"), received("LOADED", AudioCacheService.extraFilename));
        assertTrue(reloaded.isCached(one) && reloaded.isCached(two));
        assertEquals(pathTwo, reloaded.getFilePath(two));
    }

    @Test
    public void deleteRemovesTheFileAndTheCachedEntry() {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        String url = base + "gone.mp3";
        download(service, url);
        File file = new File(service.getFilePath(url));
        assertTrue(file.exists());

        // Delete needs no helper service; idling is enough to deliver the DELETED broadcast.
        service.onStartCommand(new Intent(AudioCacheService.actionDelete)
                .putExtra(AudioCacheService.extraFromUri, url), 0, 2);
        ShadowLooper.idleMainLooper();

        assertEquals(Arrays.asList(url), received("DELETED", AudioCacheService.extraFromUri));
        assertFalse(file.exists());
        assertFalse(service.isCached(url));
    }

    @Test
    public void refusedTypeAndUnreachableServerGiveErrors() throws Exception {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        String page = base + "page.html";
        download(service, page);
        // A text/html answer is refused: the error extra names the type, the entry is marked
        // ERROR, and no file is left behind.
        assertTrue(received("ERROR", AudioCacheService.extraFile).get(0).contains("text/html"));
        assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(page).state);
        assertFalse(new File(service.getFilePath(page)).exists());

        broadcasts.clear();
        int closedPort;
        // Binding port 0 and then closing the socket yields a port with nothing listening, so the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String unreachable = "http://127.0.0.1:" + closedPort + "/track.mp3";
        download(service, unreachable);
        // broadcasts was cleared, so exactly one error here comes from the unreachable server.
        assertEquals(1, received("ERROR", AudioCacheService.extraFile).size());
        assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(unreachable).state);
    }
}
