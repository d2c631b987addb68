/*
 * Stands in for the media store with MediaProvider, registered under MediaStore.AUTHORITY. It then
 * runs SetRingtoneService.onHandleIntent on the test thread with an AudioItem, a folder and a
 * ringtone type, and reads the action of the last local broadcast. The tests cover bundled assets
 * for each of the three types, a download from a local HTTP server, a completed entry in the audio
 * cache and a missing asset. Each check follows a default ringtone URI or the first inserted row
 * back to the file the service wrote.
 */
package com.mivorio.dev897117.app1027671;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /** The media store: keeps inserted rows and answers their MIME type. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Row ids are 1-based positions in this list: the first insert returns id 1, and getType
         * reads rows.get(id - 1). An id of 0 or one past the end throws IndexOutOfBoundsException.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }
        @Override public String getType(Uri uri) {
            return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private MediaProvider media;
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() {
        // setUp runs before every test, so each test starts with an empty provider and its first
        // insert is rows.get(0).
        media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        IntentFilter filter = new IntentFilter(SetRingtoneService.broadcastRingtoneSet);
        filter.addAction(SetRingtoneService.broadcastError);
        // The DEFAULT category is added because a filter matches only intents whose categories it
        // all contains.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { received.add(intent); }
        }, filter);
    }

    private String setSound(String url, int type) {
        // ASSET is the default kind, so the URL is a file name inside the folder set below.
        return setSound(url, AudioItem.Type.ASSET, type);
    }

    private String setSound(String url, AudioItem.Type kind, int type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.extraAudioItem, new AudioItem(url, "Track " + type, "", kind));
        intent.putExtra(SetRingtoneService.extraAudioFolder, "Audio588484/playlist_72");
        intent.putExtra(SetRingtoneService.extraRingtoneType, type);
        // The IntentService is built but its work is invoked directly, so it finishes before the
        // looper is idled to deliver the broadcast.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        ShadowLooper.idleMainLooper();
        // If the service sent no broadcast at all, get(-1) throws IndexOutOfBoundsException
        // instead of returning an action.
        return received.get(received.size() - 1).getAction();
    }

    @Test
    public void eachTypeBecomesTheDefaultOfThatType() {
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] flags = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        // The three arrays are parallel: for i = 1, track_2.mp3 becomes the notification sound,
        // flagged IS_NOTIFICATION and saved under DIRECTORY_NOTIFICATIONS.
        for (int i = 0; i < types.length; i++) {
            assertEquals(SetRingtoneService.broadcastRingtoneSet, setSound("track_" + (i + 1) + ".mp3", types[i]));
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(), types[i]);
            // The default URI's id leads back to the inserted row, which shows that the row the
            // service inserted is the one set as default.
            ContentValues row = media.rows.get((int) ContentUris.parseId(uri) - 1);
            assertTrue(row.getAsBoolean(flags[i]));
            File file = new File(row.getAsString(MediaStore.MediaColumns.DATA));
            assertEquals(Environment.getExternalStoragePublicDirectory(folders[i]), file.getParentFile());
            assertTrue(file.length() > 0);
        }
    }

    @Test
    public void remoteFileIsDownloaded() throws Exception {
        // Port 0 lets the system choose a free port; the handler answers with a declared length of
        // 100 and 100 zero bytes.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/remote.mp3", exchange -> {
            exchange.sendResponseHeaders(200, 100);
            exchange.getResponseBody().write(new byte[100]);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/remote.mp3";
            assertEquals(SetRingtoneService.broadcastRingtoneSet, setSound(url, AudioItem.Type.FILE, RingtoneManager.TYPE_ALARM));
        } finally {
            server.stop(0);
        }
        File file = new File(media.rows.get(0).getAsString(MediaStore.MediaColumns.DATA));
        // The saved file takes the last segment of the URL as its name and holds all 100
        // downloaded bytes.
        assertEquals("remote.mp3", file.getName());
        assertEquals(100, file.length());
    }

    @Test
    public void cachedFileIsUsedForARemoteTrack() throws Exception {
        // The cached file has 50 bytes, unlike the 100 served in the test above, so a 50-byte
        // result proves the copy came from the cache entry, which is marked completed.
        File cached = File.createTempFile("cached", ".mp3");
        Files.write(cached.toPath(), new byte[50]);
        String url = "http://127.0.0.1:1/cached.mp3";
        AudioCacheMap cache = new AudioCacheMap();
        cache.setPath(url, cached.getAbsolutePath());
        cache.setCompleted(url, true);
        AudioCacheService.putCacheMap("audio_cache.dat", cache);
        try {
            assertEquals(SetRingtoneService.broadcastRingtoneSet, setSound(url, AudioItem.Type.FILE, RingtoneManager.TYPE_RINGTONE));
        } finally {
            // The cache map is static, so it is cleared in finally to keep it from reaching other
            // tests even if the assert fails.
            AudioCacheService.putCacheMap("audio_cache.dat", null);
        }
        assertEquals(50, new File(media.rows.get(0).getAsString(MediaStore.MediaColumns.DATA)).length());
    }

    @Test
    public void missingAssetGivesError() {
        // A missing asset gives the error broadcast, its message names the file, and no default
        // ringtone is set, so the URI stays null.
        assertEquals(SetRingtoneService.broadcastError, setSound("missing.mp3", RingtoneManager.TYPE_RINGTONE));
        assertTrue(received.get(0).getStringExtra(SetRingtoneService.extraErrorMessage).contains("missing.mp3"));
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(), RingtoneManager.TYPE_RINGTONE));
    }
}
