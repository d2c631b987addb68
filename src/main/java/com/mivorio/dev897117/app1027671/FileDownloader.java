/*
 * Downloads one URL to a file per queued request on IntentService's worker thread, and reports
 * each stage to in-app receivers through local broadcasts: DOWNLOADING before the transfer,
 * PROGRESS from the transfer callback, then DOWNLOADED, ERROR or CANCELLED. Each broadcast carries
 * the triggering intent's extras plus the source URI. A matching CANCEL is handled on the main
 * thread in onStartCommand, which sets the shared volatile cancelled flag and the current
 * listener's flag while the worker may still be downloading. The worker checks the flag once the
 * transfer returns, and a Wi-Fi lock is held for the duration of each transfer.
 */
package com.mivorio.dev897117.app1027671;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class FileDownloader extends IntentService {

    /**
     * Set by a matching cancel or by onDestroy and read after the download returns; it is volatile
     * because onStartCommand writes it on the main thread while onHandleIntent runs on the worker
     * thread.
     */
    private volatile boolean cancelled;
    /**
     * Timestamp and URI of the request most recently started by onHandleIntent; a CANCEL compares
     * its own extras against these to decide whether it targets the running download.
     */
    private volatile long timestamp;
    private volatile String fromUri;

    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // instantiate local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

    }

    @Override
    public void onDestroy() {
        // Flags both the service and the in-flight transfer callback, so a running transfer sees
        // the cancel through reportProgress's return value.
        cancelled = true;
        if (listener != null) listener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // CANCEL intents reach here too because onStartCommand passes them on, but their work was
        // already done on the main thread.
        if ("com.mivorio.dev897117.app1027671.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        fromUri = intent.getStringExtra("com.mivorio.dev897117.app1027671.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.mivorio.dev897117.app1027671.extra.TIMESTAMP", 0);
        String toFile = intent.getStringExtra("com.mivorio.dev897117.app1027671.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev897117.app1027671.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra("com.mivorio.dev897117.app1027671.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true when the extra is absent, and a missing TIMESTAMP reads as 0,
        // which a cancel treats as matching any cancel time.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev897117.app1027671.extra.OVERWRITE", true);

        // validate
        if (fromUri == null || toFile == null) {
            sendError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        // do work
        File result = downloadFile(fromUri, toFile, acceptHeader, unacceptableTypes, overwrite, intent);

        // respond
        if (cancelled)  {
            sendCancelled(fromUri, intent);
        } else if (result != null) {
            sendDownloaded(fromUri, result.getAbsolutePath(), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (
                        action.equals("com.mivorio.dev897117.app1027671.FileDownloader.action.CANCEL")
                                ) {

                    final String targetUri = intent.getStringExtra("com.mivorio.dev897117.app1027671.extra.FROM_URI");
                    final long givenTimestamp = intent.getLongExtra("com.mivorio.dev897117.app1027671.extra.TIMESTAMP", 0);
                    // A cancel matches when either timestamp is unset (0) or the cancel is not
                    // older than the running request: with a request running at 500, a cancel
                    // stamped 400 is ignored, while 500 or 600 cancels it.
                    final boolean isSameTimestamp =
                            (givenTimestamp == 0)
                                    || (timestamp == 0)
                                    || givenTimestamp >= timestamp;

                    // A null target URI cancels whatever is running, an empty one never matches,
                    // and otherwise both URI and timestamp must match. stopSelf asks the whole
                    // service to stop, not just this request.
                    if (targetUri == null
                            || (targetUri.length() > 0
                            && targetUri.equals(fromUri)
                            && isSameTimestamp)) {
                        cancelled = true;
                        if (listener != null) listener.cancelled = true;
                        sendCancelled(fromUri, intent);
                        stopSelf();
                    }

                }
            }
        }

        // Every intent, CANCEL included, is still handed to IntentService and queued for
        // onHandleIntent, which skips CANCEL intents.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Replaced at the start of each download; the cancel paths in onStartCommand and onDestroy set
     * its flag.
     */
    DownloadListener2 listener;

    /**
     * Resolves the destination path, then streams the URL into it via HttpDownloader while holding
     * a Wi-Fi lock. A directory destination gets a filename guessed from the URL. Returns dest on
     * success, the existing file when overwrite is false, or null on null arguments or an
     * IOException; the IllegalArgumentException thrown for an unguessable filename is not caught
     * here.
     */
    private File downloadFile(String fromUrl, String toFile, String acceptHeader, Collection<String> unacceptableTypes, boolean overwrite, Intent intent) {
        File result = null;

        if (fromUrl == null || toFile == null) return result;

        File dest = new File(toFile);
        if (dest.isDirectory()) {
            final String filename = URLUtil.guessFileName(fromUrl, null, null);
            if (filename != null) {
                dest = new File(dest, filename);
            }
            else {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
        }

        // don't overwrite existing file if not specified
        if (!overwrite && dest.exists()) {
            return dest;
        }


        WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock lock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

        try {
            // keep the Wifi on while downloading
            if (lock != null) {
                // Not reference-counted, so the single release in finally fully undoes this
                // acquire.
                lock.setReferenceCounted(false);
                try {
                    lock.acquire();
                } catch (UnsupportedOperationException ex) {
                    // ignore and continue without lock
                    ex.printStackTrace();
                }
            }

            // fires this broadcast when we start
            {
                final Intent myIntent = new Intent();
                myIntent.setAction("com.mivorio.dev897117.app1027671.FileDownloader.broadcast.DOWNLOADING");
                myIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    // The original extras go in first, so the FROM_URI and TO_PATH put after them
                    // override the request's values, with TO_PATH becoming the resolved absolute
                    // path.
                    myIntent.putExtras(intent.getExtras());
                }
                myIntent.putExtra("com.mivorio.dev897117.app1027671.extra.FROM_URI", fromUrl);
                myIntent.putExtra("com.mivorio.dev897117.app1027671.extra.TO_PATH", dest.getAbsolutePath());
                broadcastManager.sendBroadcast(myIntent);
            }

            // A fresh listener for each download, holding its own copy of the request intent, is
            // published in the field so onStartCommand and onDestroy can flag it.
            listener = new DownloadListener2(fromUrl, new Intent(intent));
            HttpDownloader.download(fromUrl, dest, acceptHeader, unacceptableTypes, listener);

            result = dest;
        }
        catch (IOException e) {
            e.printStackTrace();

            sendError(fromUrl, e.getMessage(), intent);
        } finally {
            // isHeld guards against releasing a lock whose acquire failed above.
            if (lock != null && lock.isHeld()) {
                lock.release();
            }
        }

        return result;

    }

    /**
     * Transfer callback that sizes the copy buffer from the reported total, rebroadcasts progress,
     * and answers each progress report with its cancelled flag.
     */
    final class DownloadListener2 implements HttpDownloader.TransferCallback {

        private String fromUri;
        private Intent intent;
        private long totalBytes;
        /**
         * Package-private and written from the service's cancel paths on another thread.
         */
        boolean cancelled;

        DownloadListener2(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final int getBufferSize() {
            // Five percent of the total, with a 2 MiB floor: a 100 MB total gives a 5 MB buffer,
            // 10 MB gives 0.5 MB and so 2 MiB, and an unknown total of 0 also gives 2 MiB.
            final int bufSize = (int) (0.05d * totalBytes);
            return Math.max(bufSize, 2 * 1024 * 1024);
        }

        @Override
        public final boolean reportProgress(long bytesTransferred) {

            // Once cancelled, progress broadcasts stop, but the method keeps returning true.
            if (!cancelled) {

            final long total = totalBytes;

                // fires this broadcast when we have progress
            {
                final Intent myIntent = new Intent();
                myIntent.setAction("com.mivorio.dev897117.app1027671.FileDownloader.broadcast.PROGRESS");
                myIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    myIntent.putExtras(intent.getExtras());
                }
                myIntent.putExtra("com.mivorio.dev897117.app1027671.extra.FROM_URI", fromUri);
                myIntent.putExtra("com.mivorio.dev897117.app1027671.extra.PROGRESS_BYTES", bytesTransferred);
                // TOTAL_BYTES stays 0 until setTotalBytes has been called.
                myIntent.putExtra("com.mivorio.dev897117.app1027671.extra.TOTAL_BYTES", total);
                broadcastManager.sendBroadcast(myIntent);
            }

            }

            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    /**
     * Sent from onHandleIntent only when no cancel was flagged and a file was returned.
     */
    private void sendDownloaded(String fromUri, String pathTo, Intent intent) {
        final Intent myIntent = new Intent();
        myIntent.setAction("com.mivorio.dev897117.app1027671.FileDownloader.broadcast.DOWNLOADED");
        myIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            myIntent.putExtras(intent.getExtras());
        }
        myIntent.putExtra("com.mivorio.dev897117.app1027671.extra.FROM_URI", fromUri);
        myIntent.putExtra("com.mivorio.dev897117.app1027671.extra.TO_PATH", pathTo);
        broadcastManager.sendBroadcast(myIntent);
    }

    /**
     * ERROR carries either the invalid-parameters resource string or the IOException's message,
     * which may be null.
     */
    private void sendError(String fromUri, String errorMessage, Intent intent) {
        final Intent myIntent = new Intent();
        myIntent.setAction("com.mivorio.dev897117.app1027671.FileDownloader.broadcast.ERROR");
        myIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            myIntent.putExtras(intent.getExtras());
        }
        myIntent.putExtra("com.mivorio.dev897117.app1027671.extra.FROM_URI", fromUri);
        myIntent.putExtra("com.mivorio.dev897117.app1027671.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(myIntent);
    }

    /**
     * Called from onStartCommand with the cancel intent's extras and from onHandleIntent with the
     * request's extras, so receivers can see it in both forms.
     */
    private void sendCancelled(String fromUri, Intent intent) {
        final Intent myIntent = new Intent();
        myIntent.setAction("com.mivorio.dev897117.app1027671.FileDownloader.broadcast.CANCELLED");
        myIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            myIntent.putExtras(intent.getExtras());
        }
        myIntent.putExtra("com.mivorio.dev897117.app1027671.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(myIntent);
    }

}
