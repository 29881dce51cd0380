/*
 * Runs download jobs one at a time on the IntentService worker thread. onHandleIntent reads the
 * source URI, target path and options from the job intent, and downloadFile resolves the target
 * file, holds a Wi-Fi lock and passes the transfer to HttpDownloader. Local broadcasts report
 * downloading, progress, done, error or cancel, each copying the job intent's extras so receivers
 * can match them to their request. Cancel requests reach onStartCommand on the main thread and set
 * the volatile cancelled flag and the listener's stopped flag. currentUrl and timestamp describe
 * the running job so a cancel can be matched against it.
 */
package com.cymelin.moksaib;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    LocalBroadcastManager localBroadcastManager;
    private volatile String currentUrl;
    private volatile long timestamp;
    private volatile boolean cancelled;
    ProgressListener progressListener;
    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the downloaded file, or the existing file untouched when overwrite is false. Returns
     * null on null arguments or after an IOException, which is reported as an ERROR broadcast. The
     * IllegalArgumentException for an unnameable directory target is not caught here.
     */
    private File downloadFile(String uriString, String filename, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        if (uriString == null || filename == null)
            return null;

        File file = new File(filename);

        // A directory target takes its name from the URI, e.g. directory /sdcard/Download and a
        // URI ending in /files/report.pdf give /sdcard/Download/report.pdf.
        if (file.isDirectory()) {
            String guessedFilename = URLUtil.guessFileName(uriString, null, null);
            if (guessedFilename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }

            file = new File(file, guessedFilename);
        }

        // No download and no DOWNLOADING broadcast here, yet onHandleIntent still sends DOWNLOADED
        // for the returned file.
        if (!overwrite && file.exists()) {
            return file;
        }

        WifiManager.WifiLock wifiLock = null;
        try {
            WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            if (wifiLock != null) {
                // Without reference counting, the single release in finally frees the lock however
                // often it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException ex) {
                    ex.printStackTrace();
                }
            }

            String path = file.getAbsolutePath();
            Intent intent = new Intent();
            intent.setAction("com.cymelin.moksaib.FileDownloader.broadcast.DOWNLOADING");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (originalIntent != null) {
                Bundle extras = originalIntent.getExtras();
                intent.putExtras(extras);
            }

            intent.putExtra("com.cymelin.moksaib.extra.FROM_URI", uriString);
            intent.putExtra("com.cymelin.moksaib.extra.TO_PATH", path);
            localBroadcastManager.sendBroadcast(intent);

            // Stored in the field so onStartCommand and onDestroy, on another thread, can set its
            // stopped flag for this transfer.
            progressListener = new ProgressListener(uriString, new Intent(originalIntent));
            HttpDownloader.download(uriString, file, acceptHeader, unacceptableMimeTypes, progressListener);
            return file;
        } catch (IOException ex) {
            ex.printStackTrace();
            broadcastError(uriString, ex.getMessage(), originalIntent);
        } finally {
            // Runs on success, on IOException and on any unchecked exception, so the lock never
            // outlives the job.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return null;
    }

    /**
     * Sends CANCELLED with the job's extras and its URI, with no path, since the download did not
     * finish.
     */
    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.cymelin.moksaib.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            Bundle extras = originalIntent.getExtras();
            if (extras != null) {
                intent.putExtras(extras);
            }
        }

        intent.putExtra("com.cymelin.moksaib.extra.FROM_URI", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with the job's extras, the URI, which may be null when the job lacked one, and
     * the message.
     */
    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.cymelin.moksaib.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            Bundle extras = originalIntent.getExtras();
            if (extras != null) {
                intent.putExtras(extras);
            }
        }

        intent.putExtra("com.cymelin.moksaib.extra.FROM_URI", fromUri);
        intent.putExtra("com.cymelin.moksaib.extra.ERROR_MESSAGE", errorMessage);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; all broadcasts below go through this instance.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stops a transfer still running on the worker thread when the service is torn down.
        cancelled = true;
        if (progressListener != null) progressListener.stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel request is handled in onStartCommand and is no download job.
        if ("com.cymelin.moksaib.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
        // Cleared per job, because a cancel that stopped the previous job left it true.
        cancelled = false;
        currentUrl = intent.getStringExtra("com.cymelin.moksaib.extra.FROM_URI");
        // A missing timestamp reads as 0, which turns off the age check in onStartCommand.
        timestamp = intent.getLongExtra("com.cymelin.moksaib.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.cymelin.moksaib.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.cymelin.moksaib.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.cymelin.moksaib.extra.UNACCEPTABLE_MIME_TYPES");
        // Missing extra means overwrite, so an existing file is downloaded again by default.
        boolean overwrite = intent.getBooleanExtra("com.cymelin.moksaib.extra.OVERWRITE", true);
        if (currentUrl == null || toPath == null) {
            broadcastError(currentUrl, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File file = downloadFile(currentUrl, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Checked before the file, so a stopped transfer reports CANCELLED even when downloadFile
        // returned a file.
        if (cancelled) {
            broadcastCancelled(currentUrl, intent);
            return;
        }

        if (file != null) {
            Intent downloadedIntent = new Intent();
            downloadedIntent.setAction("com.cymelin.moksaib.FileDownloader.broadcast.DOWNLOADED");
            downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                Bundle extras = intent.getExtras();
                downloadedIntent.putExtras(extras);
            }

            downloadedIntent.putExtra("com.cymelin.moksaib.extra.FROM_URI", currentUrl);
            downloadedIntent.putExtra("com.cymelin.moksaib.extra.TO_PATH", file.getAbsolutePath());
            localBroadcastManager.sendBroadcast(downloadedIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;
        // The action is assigned inside the condition so that both the null intent and the null
        // action skip the cancel handling.
        if (intent != null && (action = intent.getAction()) != null) {
            if (action.equals("com.cymelin.moksaib.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.cymelin.moksaib.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.cymelin.moksaib.extra.TIMESTAMP", 0);
                // A cancel request older than the current download is ignored.
                boolean timestampOkay = true;
                // Example: a cancel stamped 100 against a job stamped 200 is ignored; if either
                // stamp is 0, it is accepted.
                if (timestamp != 0 && this.timestamp != 0) {
                    if (timestamp < this.timestamp) {
                        timestampOkay = false;
                    }
                }

                // Without a URI the request cancels whatever is downloading.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(currentUrl) && timestampOkay)) {
                    // An empty URI never matches. A match sets both flags: stopped ends the
                    // transfer, and cancelled picks the final broadcast.
                    cancelled = true;
                    if (progressListener != null) progressListener.stopped = true;
                }
            }
        }

        // The cancel intent is still queued by super, and onHandleIntent then discards it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * One instance per download, carrying the job's URI and a copy of its intent into every
     * PROGRESS broadcast.
     */
    final class ProgressListener implements HttpDownloader.ProgressCallback {
        private String fromUri;
        private Intent originalIntent;
        private long totalBytes;
        boolean stopped;

        ProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int chunkSize() {
            // Reports every 5% of the total but never more often than every 2 MiB. For example,
            // 100 MiB gives 5 MiB, while 10 MiB or an unknown total of 0 gives 2 MiB.
            return Math.max((int)(totalBytes * 0.05), 2*1024*1024);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            if (!stopped) {
                Intent intent = new Intent();
                intent.setAction("com.cymelin.moksaib.FileDownloader.broadcast.PROGRESS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    Bundle extras = originalIntent.getExtras();
                    intent.putExtras(extras);
                }

                intent.putExtra("com.cymelin.moksaib.extra.FROM_URI", fromUri);
                intent.putExtra("com.cymelin.moksaib.extra.PROGRESS_BYTES", progressBytes);
                intent.putExtra("com.cymelin.moksaib.extra.TOTAL_BYTES", totalBytes);
                localBroadcastManager.sendBroadcast(intent);
            }
            // Once stopped, no PROGRESS broadcast is sent, and true is returned to the downloader
            // as the stop signal.
            return stopped;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // Stays 0 until set, and PROGRESS broadcasts before then carry a total of 0.
            this.totalBytes = totalBytes;
        }
    }
}
