/*
 * Runs on the IntentService worker thread, one intent at a time. It reads the track, folder and
 * ringtone type from the extras and copies the audio into the public Ringtones, Notifications or
 * Alarms directory. It then registers the copy with the media store and makes it the system
 * default for that type. The outcome goes out as a local broadcast, either RINGTONE_SET or ERROR
 * with a formatted message, so only receivers inside this app see it.
 */
package com.mivorio.dev897117.app1027671;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/** Copies a track to shared storage and makes it the default ringtone, notification or alarm sound. */
public class SetRingtoneService extends IntentService {
    static final String extraAudioItem = "com.mivorio.dev897117.app1027671.SetRingtoneService.AUDIO_ITEM";
    static final String extraAudioFolder = "com.mivorio.dev897117.app1027671.SetRingtoneService.AUDIO_FOLDER";
    static final String extraRingtoneType = "com.mivorio.dev897117.app1027671.SetRingtoneService.RINGTONE_TYPE";
    static final String broadcastRingtoneSet = "com.mivorio.dev897117.app1027671.SetRingtoneService.RINGTONE_SET";
    static final String broadcastError = "com.mivorio.dev897117.app1027671.SetRingtoneService.ERROR";
    static final String extraErrorMessage = "com.mivorio.dev897117.app1027671.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = (AudioItem) intent.getParcelableExtra(extraAudioItem);
        String folder = intent.getStringExtra(extraAudioFolder);
        // Without the extra, the type falls back to the phone ringtone.
        int type = intent.getIntExtra(extraRingtoneType, RingtoneManager.TYPE_RINGTONE);

        Intent result;
        try {
            File file = copyTrack(item, folder, type);
            Uri uri = addToMediaStore(file, item.title, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(broadcastRingtoneSet);
        } catch (IOException e) {
            result = new Intent(broadcastError);
            result.putExtra(extraErrorMessage, getString(R.string.set_ringtone_error, e.getMessage()));
        }
        // A receiver's filter must list CATEGORY_DEFAULT as well, since every category of the
        // intent has to appear in the filter for it to match.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Bundled tracks come from the assets under the playlist folder; other tracks from the pages'
     * download cache when it holds them, else from their URL.
     */
    private File copyTrack(AudioItem item, String folder, int type) throws IOException {
        InputStream in;
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        if (item.isAsset()) {
            // Example: folder "f" and url "a.mp3" give the asset path "f/a.mp3"; a null or empty
            // folder uses the url alone.
            String path = ((folder != null) && (!"".equals(folder))) ? (folder + "/" + item.url) : item.url;
            in = getAssets().open(path);
        } else if ((cache != null) && cache.isCached(item.url)) {
            in = new FileInputStream(cache.getFilePath(item.url));
        } else {
            in = new URL(item.url).openStream();
        }

        // The mkdirs result is not checked, so a directory that cannot be created shows up as an
        // IOException when the output file is opened.
        File directory = Environment.getExternalStoragePublicDirectory(getDirectoryName(type));
        directory.mkdirs();
        // The copy is named after the URL's last path segment, so a later track with the same name
        // overwrites the earlier copy.
        File file = new File(directory, Uri.parse(item.url).getLastPathSegment());

        // try-with-resources closes both streams on every path; if the output cannot be opened,
        // the input opened above is still closed.
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
        return file;
    }

    private Uri addToMediaStore(File file, String title, int type) throws IOException {
        String path = file.getAbsolutePath();
        // The extension comes from the file URI, so ".../tone.mp3" gives "mp3", and MimeTypeMap
        // returns null for an unknown extension.
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        // Each flag is true only for its own type, and IS_MUSIC is always false.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        // A track set before has a row for the same file already; the new row replaces it.
        ContentResolver resolver = getContentResolver();
        // Picks the internal or external audio table from the file path, and deletes the row for
        // the same path first so the new one is the only one.
        Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
        resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        Uri uri = resolver.insert(table, values);
        // A null insert result is turned into an IOException so it reaches the error broadcast.
        if (uri == null) {
            throw new IOException("media store refused " + path);
        }
        return uri;
    }

    private static String getDirectoryName(int type) {
        // Any other value, TYPE_RINGTONE included, goes to the Ringtones directory.
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION: return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM: return Environment.DIRECTORY_ALARMS;
            default: return Environment.DIRECTORY_RINGTONES;
        }
    }
}
