/*
 * Loads a saved cache map in an IntentService, one intent at a time on its worker thread. The
 * resulting map is handed to AudioCacheService, and the outcome goes out as a local broadcast. The
 * loader never merges or deletes anything itself: it only echoes the merge flag back for the
 * receiver.
 */
package com.mivorio.dev897117.app1027671;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a cache map file on a worker thread, publishes the map with AudioCacheService.putCacheMap
 * and broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with the file name and merge flag.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * onDestroy runs on the main thread while onHandleIntent runs on the worker, so the field is
     * volatile. That lets the worker see a cancel the moment it happens.
     */
    private volatile CancelSignal cancelSignal;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        // A load still running is told to stop. load checks the signal after each buffer and
        // before parsing.
        if (cancelSignal != null)
            cancelSignal.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.extraFilename);
        String result;
        // Each intent gets a new flag, so a cancel from an earlier run cannot affect this one.
        cancelSignal = new CancelFlag();
        try {
            AudioCacheMap map = new AudioCacheMap();
            map.load(this, filename, cancelSignal);
            // A cancelled load is never published, so AudioCacheService keeps its earlier map for
            // this name.
            if (cancelSignal.isCancelled()) {
                result = "CANCELLED";
            } else {
                AudioCacheService.putCacheMap(filename, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // The signal is cleared once the work is done, so a later onDestroy has nothing to cancel.
        cancelSignal = null;

        // The outcome is the last part of the action. For example, a missing file broadcasts
        // "com.mivorio.dev897117.app1027671.AudioCacheLoader.broadcast.FILE_NOT_FOUND".
        Intent localIntent = new Intent("com.mivorio.dev897117.app1027671.AudioCacheLoader.broadcast." + result);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(AudioCacheService.extraFilename, filename);
        // The merge flag from the request is copied back, defaulting to false, so the receiver
        // knows what to do with the loaded map.
        localIntent.putExtra(AudioCacheService.extraMergeAndDelete,
                intent.getBooleanExtra(AudioCacheService.extraMergeAndDelete, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }
}
