/*
 * Downloads one URL per queued intent into a file or directory on the IntentService worker thread
 * and reports each stage through local broadcasts: DOWNLOADING, PROGRESS, then DOWNLOADED, ERROR
 * or CANCELLED, each carrying the starting intent's extras and the source URI. onHandleIntent
 * reads the request extras and records the URI and timestamp of the running download. It then
 * calls downloadFile, which holds a Wi-Fi lock around UrlDownloader.download. A CANCEL intent acts
 * in onStartCommand on the main thread: it sets volatile flags on the service and on the current
 * ProgressTracker, which the worker sees through the tracker and after downloadFile returns.
 */
package com.miritix.winniemashaba;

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

public class FileDownloader extends IntentService {

    /**
     * Tracker of the download in progress, read from onStartCommand and onDestroy on another
     * thread to flag a cancel.
     */
    volatile ProgressTracker listener;
    LocalBroadcastManager broadcastManager;
    /**
     * Set by a matching cancel or by onDestroy, and checked after downloadFile returns so that
     * CANCELLED is chosen over DOWNLOADED.
     */
    private volatile boolean stopRequested;
    /**
     * URI and TIMESTAMP extra of the current request, which onStartCommand compares against a
     * cancel; a timestamp of 0 matches any cancel.
     */
    private volatile String downloadUri;
    private volatile long downloadTimestamp;
    /** Set once a cancel request has broadcast CANCELLED for the running download. */
    private volatile boolean cancelBroadcast;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the written file, or the existing file when overwrite is false. Returns null when
     * fromUri or targetPath is null or an IOException occurs; only the IOException case broadcasts
     * ERROR.
     */
    private File downloadFile(final String fromUri, String targetPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        if (fromUri == null || targetPath == null) {
            return null;
        }

        File toFile = new File(targetPath);
        // A directory target takes a file name guessed from the URI; the IllegalArgumentException
        // thrown when none is found is not caught here.
        if (toFile.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            toFile = new File(toFile, filename);
        }

        // Skips the network entirely, yet onHandleIntent still reports this existing file as
        // DOWNLOADED.
        if (!overwrite && toFile.exists()) {
            return toFile;
        }

        final WifiManager wifiManager = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally frees it. A failed
                // acquire is only logged and the download goes on without the lock.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            final String toPath = toFile.getAbsolutePath();
            Intent broadcast = new Intent()
                    .setAction("com.miritix.winniemashaba.FileDownloader.broadcast.DOWNLOADING")
                    .addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                broadcast.putExtras(intent.getExtras());
            }
            broadcastManager.sendBroadcast(broadcast
                    .putExtra("com.miritix.winniemashaba.extra.FROM_URI", fromUri)
                    .putExtra("com.miritix.winniemashaba.extra.TO_PATH", toPath));

            // A new tracker for each download, stored in listener before the transfer starts so
            // that a cancel arriving during it can reach the tracker.
            listener = new ProgressTracker(fromUri, new Intent(intent));
            UrlDownloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, listener);
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), intent);
            return null;
        } finally {
            // isHeld covers the case where acquire threw and the lock was never taken.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return toFile;
    }

    private void broadcastCancelled(final String fromUri, Intent intent) {
        Intent broadcast = new Intent()
                .setAction("com.miritix.winniemashaba.FileDownloader.broadcast.CANCELLED")
                .addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent.getExtras());
        }
        broadcastManager.sendBroadcast(broadcast
                .putExtra("com.miritix.winniemashaba.extra.FROM_URI", fromUri));
    }

    private void broadcastError(final String fromUri, String message, Intent intent) {
        Intent broadcast = new Intent()
                .setAction("com.miritix.winniemashaba.FileDownloader.broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent.getExtras());
        }
        broadcastManager.sendBroadcast(broadcast
                .putExtra("com.miritix.winniemashaba.extra.FROM_URI", fromUri)
                .putExtra("com.miritix.winniemashaba.extra.ERROR_MESSAGE", message));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stopping the service mid-download flags both the service and the running tracker, so the
        // worker reports CANCELLED once downloadFile returns.
        stopRequested = true;
        if (listener != null) {
            listener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel acts in onStartCommand; when it comes through the queue, nothing is downloaded.
        if ("com.miritix.winniemashaba.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        downloadUri = intent.getStringExtra("com.miritix.winniemashaba.extra.FROM_URI");
        downloadTimestamp = intent.getLongExtra("com.miritix.winniemashaba.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.miritix.winniemashaba.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.miritix.winniemashaba.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.miritix.winniemashaba.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true, so a request without the extra replaces any existing file.
        boolean overwrite = intent.getBooleanExtra("com.miritix.winniemashaba.extra.OVERWRITE", true);

        // Both extras are required; the ERROR broadcast sent here may carry a null FROM_URI.
        if (downloadUri == null || toPath == null) {
            broadcastError(downloadUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File file = downloadFile(downloadUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // A stop wins over success, even when a file came back. A cancel request broadcast it already.
        if (stopRequested) {
            if (!cancelBroadcast) {
                broadcastCancelled(downloadUri, intent);
            }
            return;
        }
        // Since both parameters were checked above, a null file here only follows an IOException,
        // which already broadcast ERROR, so nothing more is sent.
        if (file != null) {
            Intent broadcast = new Intent()
                    .setAction("com.miritix.winniemashaba.FileDownloader.broadcast.DOWNLOADED")
                    .addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                broadcast.putExtras(intent.getExtras());
            }
            broadcastManager.sendBroadcast(broadcast
                    .putExtra("com.miritix.winniemashaba.extra.FROM_URI", downloadUri)
                    .putExtra("com.miritix.winniemashaba.extra.TO_PATH", file.getAbsolutePath()));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.miritix.winniemashaba.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.miritix.winniemashaba.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.miritix.winniemashaba.extra.TIMESTAMP", 0);
                // Example: a cancel stamped 1500 matches a download stamped 1000, one stamped 900
                // does not, and a 0 on either side matches. An older cancel therefore cannot stop
                // a newer request for the same URI.
                boolean timestampMatched = timestamp == 0 || this.downloadTimestamp == 0 || timestamp >= this.downloadTimestamp;
                // A null FROM_URI cancels whatever is running, an empty one never matches, and
                // otherwise both the URI and the timestamp must match. CANCELLED is broadcast here
                // at once, and cancelBroadcast keeps onHandleIntent from sending it a second time.
                if (fromUri == null || fromUri.length() > 0 && fromUri.equals(this.downloadUri) && timestampMatched) {
                    stopRequested = true;
                    if (listener != null) {
                        listener.cancelled = true;
                    }
                    broadcastCancelled(this.downloadUri, intent);
                    cancelBroadcast = true;
                    stopSelf();
                }
            }
        }
        // The intent goes on to super, which queues it for onHandleIntent; that skips a cancel.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Sends PROGRESS broadcasts for one download and hands its cancel flag back to UrlDownloader
     * through the return value of onProgress.
     */
    private final class ProgressTracker implements UrlDownloader.ProgressListener {

        volatile boolean cancelled;
        private String fromUri;
        private Intent sourceIntent;
        /**
         * Stays 0 until setTotalBytes is called, and is sent as TOTAL_BYTES as it stands.
         */
        private long totalBytes;

        ProgressTracker(String fromUri, Intent sourceIntent) {
            this.fromUri = fromUri;
            this.sourceIntent = sourceIntent;
        }

        /**
         * Example: a 100 MB total gives 5 MB steps. A 10 MB total gives 524288 bytes, which is
         * raised to 2 MB. A total still at 0 gives 2 MB.
         */
        @Override
        public final int getProgressInterval() {
            // report every 5% of the total size, but at least every 2 MB
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no more PROGRESS is sent and true is returned on every call.
            if (!cancelled) {
                Intent broadcast = new Intent()
                        .setAction("com.miritix.winniemashaba.FileDownloader.broadcast.PROGRESS")
                        .addCategory(Intent.CATEGORY_DEFAULT);
                if (sourceIntent != null) {
                    broadcast.putExtras(sourceIntent.getExtras());
                }
                broadcastManager.sendBroadcast(broadcast
                        .putExtra("com.miritix.winniemashaba.extra.FROM_URI", fromUri)
                        .putExtra("com.miritix.winniemashaba.extra.PROGRESS_BYTES", progressBytes)
                        .putExtra("com.miritix.winniemashaba.extra.TOTAL_BYTES", totalBytes));
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long fileSize) {
            totalBytes = fileSize;
        }
    }
}
