/*
 * Background download service that handles one request at a time: each request names a source URI
 * and a target path, and the worker thread resolves the target file, holds a Wi-Fi lock while
 * Downloader.start runs, and reports the outcome as local broadcasts (DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR). Each broadcast carries the request's own extras. Cancel
 * requests are acted on in onStartCommand, which runs on the main thread, so the current URI,
 * timestamp and cancel flags are volatile fields shared with the worker. The inner listener turns
 * Downloader callbacks into progress broadcasts and passes the cancel flag back through its return
 * value.
 */
package com.ixlerel.dev333579.app652890;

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
     * Listener for the current download, replaced on each download so that onStartCommand and
     * onDestroy can flag the running one as cancelled.
     */
    DownloadListener progressListener;
    LocalBroadcastManager broadcastManager;
    /**
     * URI and timestamp of the latest request read by onHandleIntent; onStartCommand compares
     * cancel requests against them.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Set by a matching cancel request or by onDestroy, and checked after downloadFile returns to
     * choose CANCELLED over DOWNLOADED.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file on success, or without downloading when the file exists and
     * overwrite is false; returns null after an IOException (with an ERROR broadcast) or when
     * either argument is null.
     */
    private File downloadFile(final String fromUri, final String toPath, final String acceptHeader,
                                final Collection<String> unacceptableMimeTypes, final boolean overwrite, final Intent intent) {
        File saveFile = null;
        if (fromUri != null && toPath != null) saveFile = new File(toPath);
        if (saveFile != null) {
            // A directory target gets a file name guessed from the URI by URLUtil, and the
            // download goes to that name inside the directory.
            if (saveFile.isDirectory()) {
                String guessedFileName = URLUtil.guessFileName(fromUri, null, null);
                if (guessedFileName == null) {
                    // Neither downloadFile nor onHandleIntent catches this exception.
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                } else {
                    saveFile = new File(saveFile, guessedFileName);
                }
            }
            // The existing file is returned untouched, so onHandleIntent still reports it as
            // DOWNLOADED.
            if (!overwrite && saveFile.exists()) return saveFile;
            WifiManager.WifiLock wifiLock = null;
            try {
                WifiManager wifiMan = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                wifiLock = wifiMan.createWifiLock(WifiManager.WIFI_MODE_FULL, "AppBuilder-FileDownloader");
                if (wifiLock != null) {
                    // Not reference-counted, so the single release in finally undoes the acquire.
                    wifiLock.setReferenceCounted(false);
                    // A failed acquire is only logged, and the download continues without the
                    // lock.
                    try { wifiLock.acquire(); } catch (UnsupportedOperationException ex) { ex.printStackTrace(); }
                }
                Intent broadcast = new Intent();
                broadcast.setAction("com.ixlerel.dev333579.app652890.FileDownloader.broadcast.DOWNLOADING");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // The request's extras are copied first so the FROM_URI and TO_PATH put below
                // override same-named ones; TO_PATH is the resolved absolute path, which differs
                // from the request's when a directory was given.
                if (intent != null) broadcast.putExtras(intent.getExtras());
                broadcast.putExtra("com.ixlerel.dev333579.app652890.extra.FROM_URI", fromUri);
                broadcast.putExtra("com.ixlerel.dev333579.app652890.extra.TO_PATH", saveFile.getAbsolutePath());
                broadcastManager.sendBroadcast(broadcast);
                // Stored in the field before the download starts so a cancel arriving meanwhile
                // can reach it.
                progressListener = new DownloadListener(fromUri, new Intent(intent));
                Downloader.start(fromUri, saveFile, acceptHeader, unacceptableMimeTypes, progressListener);
                return saveFile;
            } catch (IOException e) {
                e.printStackTrace();
                broadcastError(fromUri, e.getMessage(), intent);
            } finally {
                // Runs on every exit path, including success, IOException and unchecked
                // exceptions.
                if (wifiLock != null) if (wifiLock.isHeld()) wifiLock.release();
            }
        }
        return null;
    }

    private void broadcastCancelled(final String fromUri, final Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.ixlerel.dev333579.app652890.FileDownloader.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) broadcast.putExtras(intent.getExtras());
        broadcast.putExtra("com.ixlerel.dev333579.app652890.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(final String fromUri, final String errorMessage, final Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.ixlerel.dev333579.app652890.FileDownloader.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) broadcast.putExtras(intent.getExtras());
        broadcast.putExtra("com.ixlerel.dev333579.app652890.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.ixlerel.dev333579.app652890.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        if (progressListener != null) progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel request was handled in onStartCommand, and its queued intent has nothing to
        // download.
        if ("com.ixlerel.dev333579.app652890.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
        fromUri = intent.getStringExtra("com.ixlerel.dev333579.app652890.extra.FROM_URI");
        // A missing timestamp reads as 0, which turns off the age check in onStartCommand.
        timestamp = intent.getLongExtra("com.ixlerel.dev333579.app652890.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.ixlerel.dev333579.app652890.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.ixlerel.dev333579.app652890.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.ixlerel.dev333579.app652890.extra.UNACCEPTABLE_MIME_TYPES");
        // Existing files are overwritten unless the request says otherwise.
        boolean overwrite = intent.getBooleanExtra("com.ixlerel.dev333579.app652890.extra.OVERWRITE", true);
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        File saveFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // A cancel wins even if a file was returned; a null file without a cancel sends nothing
        // here because downloadFile already broadcast the error.
        if (cancelled) broadcastCancelled(fromUri, intent);
        else if (saveFile != null) {
            String fullFilePath = saveFile.getAbsolutePath();
            Intent broadcast = new Intent();
            broadcast.setAction("com.ixlerel.dev333579.app652890.FileDownloader.broadcast.DOWNLOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) broadcast.putExtras(intent.getExtras());
            broadcast.putExtra("com.ixlerel.dev333579.app652890.extra.FROM_URI", fromUri);
            broadcast.putExtra("com.ixlerel.dev333579.app652890.extra.TO_PATH", fullFilePath);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    @Override
    public int onStartCommand(Intent intent, final int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.ixlerel.dev333579.app652890.FileDownloader.action.CANCEL")) {
                String uri = intent.getStringExtra("com.ixlerel.dev333579.app652890.extra.FROM_URI");
                long newTimestamp = intent.getLongExtra("com.ixlerel.dev333579.app652890.extra.TIMESTAMP", 0);
                // Ignore cancel requests older than the download currently running
                boolean doCancel = (newTimestamp == 0 || timestamp == 0 || !(newTimestamp < timestamp ));
                // A null URI cancels whatever is running, whatever the timestamp; an empty URI
                // never matches. Example: if the running download is stamped 500, a cancel stamped
                // 400 is ignored, while one stamped 500 or 0 cancels.
                if ( uri == null || (uri.length() > 0 && uri.equals(fromUri) && doCancel )) {
                    cancelled = true;
                    if (progressListener != null) progressListener.cancelled = true;
                    broadcastCancelled(fromUri, intent);
                    // Stops the whole service, not only this start ID.
                    stopSelf();
                }
            }
        }
        // The cancel intent is still handed to IntentService as well, which queues it like any
        // other intent and lets onHandleIntent skip it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Callback passed to Downloader.start; onProgress's return value is how the cancel flag
     * reaches the running download.
     */
    final class DownloadListener implements Downloader.Callback {
        private String fromUri;
        private Intent originalIntent;
        private long totalBytes;
        volatile boolean cancelled;

        DownloadListener(final String fromUri, final Intent intent) {
            this.fromUri = fromUri;
            this.originalIntent = intent;
        }

        @Override
        public final int getBufferSize() {
            // Five percent of the total with a floor of 2,097,152 bytes: 100,000,000 total gives
            // 5,000,000, while 10,000,000 gives 500,000 and so falls back to 2,097,152.
            return Math.max((int) (0.05 * totalBytes), 2097152);
        }

        @Override
        public final boolean onProgress(long currentBytes) {
            // Once cancelled, no more PROGRESS broadcasts are sent and true is returned.
            if (!cancelled) {
                Intent broadcast = new Intent();
                broadcast.setAction("com.ixlerel.dev333579.app652890.FileDownloader.broadcast.PROGRESS");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) broadcast.putExtras(originalIntent.getExtras());
                broadcast.putExtra("com.ixlerel.dev333579.app652890.extra.FROM_URI", fromUri);
                broadcast.putExtra("com.ixlerel.dev333579.app652890.extra.PROGRESS_BYTES", currentBytes);
                broadcast.putExtra("com.ixlerel.dev333579.app652890.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(broadcast);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // Until this is called totalBytes is 0, so PROGRESS reports a total of 0 and the
            // buffer stays at its minimum.
            this.totalBytes = totalBytes;
        }
    }
}
