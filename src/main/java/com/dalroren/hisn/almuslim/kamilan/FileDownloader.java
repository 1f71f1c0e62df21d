package com.dalroren.hisn.almuslim.kamilan;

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
 * IntentService runs jobs one at a time on a worker thread. Cancel requests are handled in
 * onStartCommand on the main thread so they can reach the job already running.
 */
public class FileDownloader extends IntentService {

    /*******************************/
    /* P U B L I C   C O N S T S   */
    /*******************************/

    public static final String ACTION_CANCEL = "com.dalroren.hisn.almuslim.kamilan.FileDownloader.action.CANCEL";

    public static final String EXTRA_FROM_URI = "com.dalroren.hisn.almuslim.kamilan.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.dalroren.hisn.almuslim.kamilan.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.dalroren.hisn.almuslim.kamilan.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.dalroren.hisn.almuslim.kamilan.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.dalroren.hisn.almuslim.kamilan.extra.OVERWRITE";
    public static final String EXTRA_PROGRESS_BYTES = "com.dalroren.hisn.almuslim.kamilan.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.dalroren.hisn.almuslim.kamilan.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "com.dalroren.hisn.almuslim.kamilan.extra.ERROR_MESSAGE";
    public static final String EXTRA_TIMESTAMP = "com.dalroren.hisn.almuslim.kamilan.extra.TIMESTAMP";

    public static final String BROADCAST_DOWNLOADING = "com.dalroren.hisn.almuslim.kamilan.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS = "com.dalroren.hisn.almuslim.kamilan.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADED = "com.dalroren.hisn.almuslim.kamilan.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "com.dalroren.hisn.almuslim.kamilan.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.dalroren.hisn.almuslim.kamilan.FileDownloader.broadcast.ERROR";

    /*****************************/
    /*         F I E L D S       */
    /*****************************/

    LocalBroadcastManager broadcastManager;
    /**
     * These are volatile because the worker thread writes them and onStartCommand reads them on
     * the main thread.
     */
    private volatile boolean cancelled;
    private volatile String fromUri;
    private volatile long timestamp;

    /**
     * Empty constructor
     * Note: This is required by Android
     */
    public FileDownloader() {
        // This name is given to the worker thread.
        super("FileDownloader");
    }

    /**
     * This does the actual file download
     * @param fromUri Resource to download
     * @param toPath Local file path where the download will be saved (Can be an existing directory or full file path)
     * @param acceptHeader (Optional) Value for an HTTP 'Accept' header. Can be NULL.
     * @param unacceptableMimeTypes (Optional) A list of content mime types which are invalid (e.g. 'text/html')
     * @param overwrite If TRUE, will overwrite existing file. Otherwise, the existing file won't be overwritten.
     * @param intent Intent which was passed to the service via startService()
     * @return Reference to the downloaded file if successful, otherwise NULL
     */
    private File downloadFile(final String fromUri, final String toPath, final String acceptHeader,
                              final Collection<String> unacceptableMimeTypes, final boolean overwrite, final Intent intent) {
        File localFile = null;
        if (fromUri != null && toPath != null) {

            // Check if local file is a path or directory
            File file = new File(toPath);
            // A directory target gets a file name guessed from the URI; any other path is used as
            // the full file name.
            if (file.isDirectory()) {

                // We've got a directory, let's try to determine filename
                final String fileName = URLUtil.guessFileName(fromUri, null, null);
                if (fileName == null) {
                    // This is thrown, not broadcast: it escapes onHandleIntent and no ERROR
                    // broadcast is sent.
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                file = new File(file, fileName);
            }

            // Do the download
            if (overwrite || !file.exists()) {
                // Acquire a WiFi lock whilst downloading
                WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                        .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
                try {
                    if (wifiLock != null) {
                        // The lock is not reference counted, so the single release in finally
                        // frees it however many times acquire ran.
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException e) {
                            // A failed acquire is only logged, and the download goes ahead without
                            // the lock.
                            e.printStackTrace();
                        }
                    }

                    // Broadcast to whoever had started this, that we're downloading now
                    final String absoluteLocalPath = file.getAbsolutePath();
                    final Intent broadcastDownloadingIntent = new Intent();
                    broadcastDownloadingIntent.setAction(BROADCAST_DOWNLOADING);
                    broadcastDownloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        // The caller's extras go in first, so the keys set after them override any
                        // same keys.
                        broadcastDownloadingIntent.putExtras(intent.getExtras());
                    }
                    broadcastDownloadingIntent.putExtra(EXTRA_FROM_URI, fromUri);
                    broadcastDownloadingIntent.putExtra(EXTRA_TO_PATH, absoluteLocalPath);
                    broadcastManager.sendBroadcast(broadcastDownloadingIntent);

                    // The listener is kept in a field so onDestroy and onStartCommand can flag
                    // cancellation to the running download.
                    progressListener = new DownloadListener(fromUri, new Intent(intent));

                    // Download the file!
                    Downloader.download(fromUri, file, acceptHeader, unacceptableMimeTypes, progressListener);
                    // This is reached only when download returns normally; an IOException leaves
                    // the result null.
                    localFile = file;

                } catch (IOException e) {
                    e.printStackTrace();

                    // The result stays null, so onHandleIntent sends no DOWNLOADED broadcast after
                    // this error.
                    broadcastError(fromUri, e.getMessage(), intent);

                } finally {
                    // The lock is released only if held, because acquire may have failed or been
                    // skipped.
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            } else {
                // When overwrite is false, the existing file is kept. No DOWNLOADING broadcast is
                // sent, but onHandleIntent still reports it as DOWNLOADED.
                localFile = file;
            }
        }
        return localFile;
    }

    /**
     * Used for broadcasting that a download was cancelled
     * @param url Originally specified URL which was requested to be downloaded
     * @param intent Original Intent that was sent when creating the intentservice/service
     */
    private void broadcastCancelled(String url, Intent intent) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction(BROADCAST_CANCELLED);
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            // Copies nothing from an intent with no extras, such as a bare cancel.
            cancelledIntent.putExtras(intent);
        }
        cancelledIntent.putExtra(EXTRA_FROM_URI, url);
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    /**
     * Used for broadcasting errors
     * @param fromUri The file URI that we've tried to download
     * @param errorMessage Error message
     * @param intent Original Intent that was sent when creating the intentservice/service
     */
    private void broadcastError(String fromUri, String errorMessage, Intent intent) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            // Copies nothing from an intent with no extras, such as a bare cancel.
            errorIntent.putExtras(intent);
        }
        errorIntent.putExtra(EXTRA_FROM_URI, fromUri);
        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(errorIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // This flags a download still running on the worker thread as cancelled when the service
        // is torn down.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand; it is no job.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // A cancel ends only the job it reached.
        cancelled = false;
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        // A value of 0 means no timestamp, and the cancel check then skips the age comparison.
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true when the extra is absent.
        final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (fromUri != null && toPath != null) {
            final File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

            // Cancellation is checked before the result, so a cancel wins even if a file was
            // produced.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);

            } else if (file != null) {
                final Intent downloadedIntent = new Intent();
                downloadedIntent.setAction(BROADCAST_DOWNLOADED);
                downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    downloadedIntent.putExtras(intent.getExtras());
                }
                downloadedIntent.putExtra(EXTRA_FROM_URI, fromUri);
                downloadedIntent.putExtra(EXTRA_TO_PATH, file.getAbsolutePath());
                broadcastManager.sendBroadcast(downloadedIntent);
            }
        } else {

            // This is sent when the URI or path is missing, so fromUri may be null here.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect while
        // the worker is busy.
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                final long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

                // Note: if either object has NO timestamp, we can't compare timestamps, so assume it's OK. Otherwise, check
                // that timestamp on the Cancel() call is not older than timestamp specified in this object
                final boolean timestampOk = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;

                // && binds tighter than ||. A cancel with no URI stops the current download
                // whatever its timestamp, and an empty URI never matches.
                if (fromUri == null || fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampOk) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    // This reports the URI being downloaded, not the one carried by the cancel
                    // intent.
                    broadcastCancelled(this.fromUri, intent);
                }
            }
        }
        // Every intent, a cancel included, is still passed on to the IntentService queue, which
        // skips a cancel and goes on with the jobs queued behind the cancelled one.
        return super.onStartCommand(intent, flags, startId);
    }

    volatile DownloadListener progressListener;
    /**
     * Receives Downloader callbacks, relays them as PROGRESS broadcasts and reports cancellation
     * through the return value of onProgress.
     */
    final class DownloadListener implements Downloader.ProgressListener {

        volatile boolean cancelled;
        private String fromUri;
        private Intent originalIntent;
        private long totalBytes;

        DownloadListener(final String fromUri, final Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        /**
         * For a 100 MiB total, 5% is 5,242,880 bytes. Below 40 MiB, including a total of 0, the 2
         * MiB floor of 2,097,152 applies.
         */
        @Override
        public final int getBufferSize() {
            // Note: make the buffer size 5% of total file size, or 2mb, whichever is bigger
            return Math.max((int)(this.totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(final long progressBytes) {
            // No progress is broadcast once cancelled.
            if (!cancelled) {
                final Intent intent = new Intent();
                intent.setAction(BROADCAST_PROGRESS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    intent.putExtras(originalIntent.getExtras());
                }
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(intent);
            }

            // This returns true once cancelled.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // Until this is called, totalBytes is 0 and progress broadcasts report a total of 0.
            this.totalBytes = totalBytes;
        }
    }
}
