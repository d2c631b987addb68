/*
 * Writes the map that AudioCacheService holds under a file name to that file, inside an
 * IntentService. From API 26 it runs as a foreground service showing a "saving" notification. The
 * outcome goes out as a local broadcast carrying the file name.
 */
package com.mivorio.dev897117.app1027671;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the map AudioCacheService published under a file name to that file, in the foreground,
 * and broadcasts SAVED, CANCELLED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * The field is volatile because onDestroy sets the cancel flag on the main thread while save
     * runs on the worker.
     */
    private volatile CancelSignal cancelSignal;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService from API 26, so it must enter the foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The notification uses the "audio_cache" channel. This code does not create that
            // channel.
            Notification notification = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.audio_notification_saving))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(R.drawable.ic_save_white_24dp)
                    .setShowWhen(false)
                    .build();
            // onStartCommand runs on the main thread as each start request arrives, before the
            // intent is queued for onHandleIntent.
            startForeground(R.id.audio_cache_save_notification, notification);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A save still running is cancelled. save checks the signal only once, before it opens the
        // file.
        if (cancelSignal != null)
            cancelSignal.cancel();
        // This removes the saving notification. Before API 26 the service never entered the
        // foreground.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.extraFilename);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // ERROR is the result when no map is held under this name, or when save throws an
        // IOException.
        String result = "ERROR";
        if (map != null) {
            cancelSignal = new CancelFlag();
            try {
                map.save(this, filename, cancelSignal);
                // The result is taken from the signal after save returns, so a cancel seen by save
                // reports CANCELLED.
                result = cancelSignal.isCancelled() ? "CANCELLED" : "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
            cancelSignal = null;
        }

        Intent localIntent = new Intent("com.mivorio.dev897117.app1027671.AudioCacheSaver.broadcast." + result);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(AudioCacheService.extraFilename, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }
}
