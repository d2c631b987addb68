/*
 * Records a downloaded audio item in an on-disk cache map, working through queued intents on a
 * background worker thread. A SET_DOWNLOADED request loads the named AudioCacheMap file, marks the
 * entry for the given key as downloaded at the given path, and saves the map back. It then reports
 * the result as a local SAVED, CANCELLED or ERROR broadcast that carries the request's extras.
 * onStartCommand runs on the main thread before each intent is queued: on Android O and later it
 * puts the service in the foreground, and on CANCEL it trips the shared cancelSignal that the
 * worker passes to load and save. onCreate must run first, because it sets up the broadcast
 * manager and the notification channel.
 */
package com.mivorio.dev897117.app1027671;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {

    /**
     * Signal for the load or save that is running now. The worker thread sets it in
     * onHandleIntent, and the main thread cancels it from onStartCommand or onDestroy; it is null
     * between steps.
     */
    private CancelSignal cancelSignal;

    /**
     * The same id names the channel created in onCreate and the channel the notification is built
     * on in onStartCommand, so the two must match.
     */
    private static String channelId = "audio_cache";
    private static int notificationId = R.id.audio_cache_save_notification;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Set just before startForeground so that onHandleIntent and onDestroy call stopForeground
     * only while the service is in the foreground.
     */
    private boolean isForeground;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * The request's extras are copied onto the broadcast so receivers can tell which file, key and
     * path the result refers to.
     */
    private void sendCancelledBroadcast(Intent intent)
    {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev897117.app1027671.AudioCacheUpdater.broadcast.CANCELLED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            localIntent.putExtras(intent.getExtras());
        localBroadcastManager.sendBroadcast(localIntent);
    }

    private void sendErrorBroadcast(Intent intent)
    {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev897117.app1027671.AudioCacheUpdater.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            localIntent.putExtras(intent.getExtras());
        localBroadcastManager.sendBroadcast(localIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // NotificationChannel exists only from Android O, the same level at which onStartCommand
        // goes to the foreground on this channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel audioCacheChannel = new NotificationChannel(channelId, name, importance);
            audioCacheChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            audioCacheChannel.setShowBadge(false);
            audioCacheChannel.enableLights(false);
            audioCacheChannel.enableVibration(false);
            nm.createNotificationChannel(audioCacheChannel);
        }
    }

    @Override
    public void onDestroy() {
        // Cancels any load or save still in progress so the worker can see the cancel when the
        // service is destroyed mid-request.
        if (cancelSignal != null) {
            cancelSignal.cancel();
            cancelSignal = null;
        }
        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Every early exit breaks out of this labelled block, so each request, successful or not,
        // ends with the foreground teardown below.
        handling:
        {
            if (intent != null) {
                final String action = intent.getAction();
                if ("com.mivorio.dev897117.app1027671.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
                    String filename = intent.getStringExtra("com.mivorio.dev897117.app1027671.extra.AUDIO_CACHE_FILENAME");
                    // The filename, key and path extras must all be non-empty; if any is missing,
                    // the nesting is skipped and the request ends with the error broadcast.
                    if ((filename != null) && (filename.length() > 0)) {
                        String key = intent.getStringExtra("com.mivorio.dev897117.app1027671.extra.KEY");
                        if ((key != null) && (key.length() > 0)) {
                            String path = intent.getStringExtra("com.mivorio.dev897117.app1027671.extra.PATH");
                            if ((path != null) && (path.length() > 0)) {
                                AudioCacheMap acm = new AudioCacheMap();

                                // A new signal is made for each request and published in the field
                                // so that a CANCEL arriving through onStartCommand can reach this
                                // load.
                                cancelSignal = new CancelFlag();

                                try {
                                    acm.load(this, filename, cancelSignal);
                                    // The field is checked for null again because onDestroy clears
                                    // it from the main thread.
                                    if ((cancelSignal != null) && cancelSignal.isCancelled()) {
                                        sendCancelledBroadcast(intent);
                                        cancelSignal = null;
                                        break handling;
                                    }
                                    cancelSignal = null;
                                } catch (FileNotFoundException fnex) {
                                    // A missing file is not an error here
                                } catch (IOException ioex) {
                                    ioex.printStackTrace();
                                    sendErrorBroadcast(intent);
                                    cancelSignal = null;
                                    break handling;
                                }

                                // Reached after a normal load or a missing file; a cancelled load
                                // or another IO error has already left the block.
                                acm.setPath(key, path);
                                acm.setCompleted(key, true);
                                acm.setState(key, CacheItem.CacheState.DOWNLOADED);

                                if ((filename != null) && (filename.length() > 0)) {
                                    // A local reference is kept so the cancel check after save
                                    // still works if onDestroy clears the field in the meantime.
                                    CancelSignal saveSignal = new CancelFlag();
                                    cancelSignal = saveSignal;
                                    try {
                                        acm.save(this, filename, saveSignal);
                                        if (saveSignal.isCancelled()) {
                                            sendCancelledBroadcast(intent);
                                            break handling;
                                        }
                                        cancelSignal = null;

                                        // Notify on success
                                        Intent localIntent = new Intent();
                                        localIntent.setAction("com.mivorio.dev897117.app1027671.AudioCacheUpdater.broadcast.SAVED");
                                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                        if (intent != null)
                                            localIntent.putExtras(intent.getExtras());
                                        localBroadcastManager.sendBroadcast(localIntent);
                                        break handling;
                                    } catch (IOException ioex) {
                                        // A failed save is not reported here; control falls out of
                                        // the nested blocks to the error broadcast.
                                        ioex.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                    // Reached when an extra is missing or empty, or when save threw an
                    // IOException.
                    sendErrorBroadcast(intent);
                } else if ("com.mivorio.dev897117.app1027671.AudioCacheUpdater.action.CANCEL".equals(action)) {
                    // Nothing to do here, onStartCommand does actual canceling.
                }
            }
        }
        // Leaves the foreground after each handled intent, so the notification shows only while a
        // request is being worked on.
        if (isForeground)
        {
            stopForeground(true);
            isForeground = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for each start, before super queues the intent to
        // onHandleIntent. This lets a CANCEL act at once instead of waiting behind the running
        // request.
        if (intent != null) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();
                isForeground = true;
                startForeground(notificationId, notification);
            }

            final String action = intent.getAction();
            // The CANCEL intent is still passed to super and queued, but onHandleIntent does
            // nothing with it.
            if ((action != null) && action.equals("com.mivorio.dev897117.app1027671.AudioCacheUpdater.action.CANCEL"))
            {
                if (cancelSignal != null)
                    cancelSignal.cancel();
                stopForeground(true);
                isForeground = false;
                // stopSelf leads to onDestroy, which cancels and clears the signal again and skips
                // stopForeground because the flag is already false.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
