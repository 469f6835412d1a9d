/*
 * An IntentService that downloads one URL to a file for each queued intent and reports each stage
 * as a local broadcast. onHandleIntent reads the extras and calls downloadFile, which turns a
 * directory target into a guessed filename, holds a Wi‑Fi lock and passes the transfer to
 * DownloadHelper with a ProgressListener that broadcasts progress. Cancellation arrives as an
 * ACTION_CANCEL start command. onStartCommand checks it against the current sourceUri and
 * timestamp, then sets both this service's cancelled flag and the listener's flag, which
 * onProgress returns. Broadcasts carry the request's extras plus the source URI.
 */
package com.mivorio.dev378700.app441919;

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
    /** A broadcasted Intent action indicating the download has started */
    public static final String ACTION_DOWNLOADING = "com.mivorio.dev378700.app441919.FileDownloader.broadcast.DOWNLOADING";

    /** A broadcasted Intent action indicating the download completed successfully */
    public static final String ACTION_DOWNLOADED = "com.mivorio.dev378700.app441919.FileDownloader.broadcast.DOWNLOADED";

    /** A broadcasted Intent action indicating a download error happened */
    public static final String ACTION_ERROR = "com.mivorio.dev378700.app441919.FileDownloader.broadcast.ERROR";

    /** A broadcasted Intent action containing download progress information */
    public static final String ACTION_PROGRESS = "com.mivorio.dev378700.app441919.FileDownloader.broadcast.PROGRESS";

    /** A broadcasted Intent action indicating the download was cancelled */
    public static final String ACTION_CANCELLED = "com.mivorio.dev378700.app441919.FileDownloader.broadcast.CANCELLED";

    /** Sent to this service to cancel the current download. */
    public static final String ACTION_CANCEL = "com.mivorio.dev378700.app441919.FileDownloader.action.CANCEL";

    /** The String URL pointing to the resource to download. */
    public static final String EXTRA_FROM_URI = "com.mivorio.dev378700.app441919.extra.FROM_URI";

    /** The total size of the downloaded file */
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev378700.app441919.extra.TOTAL_BYTES";

    /** The downloaded size of the downloaded file */
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev378700.app441919.extra.PROGRESS_BYTES";

    /** The String destination file location for the downloaded file. Can be a directory. */
    public static final String EXTRA_TO_PATH = "com.mivorio.dev378700.app441919.extra.TO_PATH";

    /** The optional String Accept: header value */
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev378700.app441919.extra.ACCEPT_HEADER";

    /** User-specified unacceptable mime-types. Optional. */
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev378700.app441919.extra.UNACCEPTABLE_MIME_TYPES";

    /** An error message carried by the ACTION_ERROR broadcast */
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev378700.app441919.extra.ERROR_MESSAGE";

    /** Download overwrite flag. Defaults to true. */
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev378700.app441919.extra.OVERWRITE";

    /** The date/time of the request */
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev378700.app441919.extra.TIMESTAMP";

    /**
     * Set in onCreate and used by every send method, including the listener's progress broadcasts.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Replaced for each download before the transfer starts, so onStartCommand and onDestroy can
     * flag the transfer that is running.
     */
    ProgressListener listener;

    /**
     * Volatile because onHandleIntent writes these on the worker thread, while onStartCommand
     * reads them on the main thread to match cancel requests.
     */
    private volatile String sourceUri;
    private volatile long timestamp;
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file after a successful download, or the existing file when overwrite is
     * false and it already exists. Returns null for null arguments or after an IOException, once
     * an error broadcast has been sent. Throws IllegalArgumentException when no filename can be
     * guessed for a directory target.
     */
    private File downloadFile(String fromUri, String toFilename, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        if (fromUri == null || toFilename == null) {
            return null;
        }

        File toFile = new File(toFilename);
        // For example, a directory target of /sdcard/Download and a URL ending in /report.pdf give
        // /sdcard/Download/report.pdf.
        if (toFile.isDirectory()) {
            String suggestedFilename = URLUtil.guessFileName(fromUri, null, null);
            if (suggestedFilename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            toFile = new File(toFile, suggestedFilename);
        }

        // When the file exists and overwrite is false, nothing is fetched and the existing file is
        // returned, so the caller still broadcasts DOWNLOADED.
        if (overwrite || !toFile.exists()) {
            WifiManager manager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiManager.WifiLock wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL,"Mivorio-FileDownloader");
            try {
                if (wifiLock != null) {
                    // With reference counting off, one release frees the lock. If acquire fails,
                    // the error is only logged and the download goes ahead without the lock.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }

                try {
                    String toPath = toFile.getAbsolutePath();
                    sendDownloadingBroadcast(fromUri, toPath, intent);

                    // Stored in the field before the transfer begins so a cancel arriving
                    // meanwhile can reach it; the listener gets its own copy of the request
                    // intent.
                    listener = new ProgressListener(fromUri, new Intent(intent));
                    DownloadHelper.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, listener);
                } catch (IOException e) {
                    e.printStackTrace();
                    sendErrorBroadcast(fromUri, e.getMessage(), intent);
                    return null;
                }
            } finally {
                // isHeld guards the case where acquire threw and the lock was never taken.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }
        return toFile;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the active listener so the transfer sees cancellation at its
        // next progress callback.
        cancelled = true;
        if (listener != null) {
            listener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Kept in fields so onStartCommand can decide whether a cancel request targets this
        // download.
        sourceUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        boolean overwriteFlag = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        // A missing URL or path produces an error broadcast, whose source URI may itself be null.
        if (sourceUri == null || toPath == null) {
            sendErrorBroadcast(sourceUri, getString(R.string.error_invalid_parameters), intent);
        } else {
            File downloadedFile = downloadFile(sourceUri, toPath, acceptHeader, unacceptableMimeTypes, overwriteFlag, intent);
            // Cancellation takes precedence over the result, so no DOWNLOADED broadcast follows a
            // cancelled transfer even if a file was returned.
            if (cancelled) {
                sendCancelledBroadcast(sourceUri, intent);
                return;
            }
            // Null here means an error was already broadcast.
            if (downloadedFile != null) {
                sendDownloadedBroadcast(sourceUri, downloadedFile.getAbsolutePath(), intent);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel requests are handled here, on the main thread, instead of waiting in the queue
        // behind the running download.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long requestTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A cancel stamped earlier than the current request is ignored; for example,
                // request 1000 with cancel 900 fails the check. A zero on either side skips the
                // check.
                boolean timeOk = requestTimestamp == 0 || timestamp == 0 || requestTimestamp >= timestamp;
                // A cancel without a URL stops whatever is running, while an empty URL never
                // matches. Otherwise the URL must equal the current sourceUri.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(sourceUri) && timeOk)) {
                    cancelled = true;
                    if (listener != null) {
                        listener.cancelled = true;
                    }
                    // The broadcast reports the current sourceUri and carries the cancel intent's
                    // extras.
                    sendCancelledBroadcast(sourceUri, intent);
                    stopSelf();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Each send method copies the request's extras first, then writes its own keys so they replace
     * any same-named values from the request.
     */
    private void sendCancelledBroadcast(String fromUri, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null && intent.getExtras() != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendDownloadingBroadcast(String fromUri, String toPath, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_DOWNLOADING);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        // The path is the resolved absolute file, which can differ from the directory the request
        // named.
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendDownloadedBroadcast(String fromUri, String toPath, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendErrorBroadcast(String fromUri, String errorMessage, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null && intent.getExtras() != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The DownloadHelper callback for one download. It records the total size, sets how often
     * progress is reported, and turns its cancelled flag into the stop signal returned from
     * onProgress.
     */
    final class ProgressListener implements DownloadHelper.Callback {
        // The current download is cancelled, stop.
        boolean cancelled;

        private String fromUri;
        /**
         * Zero until setTotalBytes is called. For 100 MB the interval is 5,242,880 bytes, while 10
         * MB or an unknown size of 0 gives the 2 MB floor. Values too large for an int clamp to
         * Integer.MAX_VALUE in the cast.
         */
        private long totalBytes;
        private Intent sourceIntent;

        ProgressListener(String fromUri, Intent sourceIntent) {
            this.fromUri = fromUri;
            this.sourceIntent = sourceIntent;
        }

        // Set the total size of the downloaded file
        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        // Get the minimum number of bytes required to do a progress callback
        @Override
        public final int getProgressInterval() {
            // About 5% of the total, but at least 2 MB
            return Math.max((int) (totalBytes * 0.05d), 2097152);
        }

        // Broadcasts the progress; returns true when the download should stop
        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no progress broadcast is sent and the call just returns true.
            if (!cancelled) {
                FileDownloader downloader = FileDownloader.this;
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PROGRESS);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (sourceIntent != null) {
                    // Extras come from the copy of the original request, so receivers can tell
                    // which request this progress belongs to.
                    broadcastIntent.putExtras(sourceIntent.getExtras());
                }
                broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
                broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                downloader.broadcastManager.sendBroadcast(broadcastIntent);
            }
            // True tells DownloadHelper to stop the transfer.
            return cancelled;
        }
    }

}
