/*
 * Runs each download request on the service's single worker thread, while cancel requests are
 * recorded on the main thread as they arrive, so the two threads share only the cancelTimes map.
 * onHandleIntent checks that map before connecting and before each buffer is written. It reports
 * each stage as a local broadcast: DOWNLOADING, then PROGRESS, then one of CANCELLED, ERROR or
 * DOWNLOADED. Broadcasts go through the manager set in onCreate, which runs before any intent is
 * handled.
 */
package com.selvolin.dev1;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time. The bytes go to a temp file
 * beside TO_PATH, which is renamed to TO_PATH only when the download is complete, so a failed or
 * cancelled download leaves no file. Every broadcast carries the extras of its request.
 */
public class FileDownloader extends IntentService {

    /**
     * Progress is broadcast once the bytes since the last report reach 64 KiB; with full 8192-byte
     * reads that is every eighth read, so a 200 KiB file reports 64, 128 and 192 KiB, then 200 KiB
     * at the end.
     */
    private static final int PROGRESS_STEP_BYTES = 64 * 1024;

    /**
     * The TIMESTAMP of the latest CANCEL for each URI. A download requested at or before that time
     * is stopped, whether it is running or still queued.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancel is taken here, because a queued request waits behind the running one. The CANCEL
     * intent still goes on to the queue, where onHandleIntent skips it, so the service stops only
     * after its last request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.selvolin.dev1.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String fromUri = intent.getStringExtra("com.selvolin.dev1.extra.FROM_URI");
            if (fromUri != null) {
                // A cancel without TIMESTAMP uses the current time, so it stops every request for
                // the URI stamped at or before now; a later cancel replaces the earlier time.
                cancelTimes.put(fromUri, intent.getLongExtra("com.selvolin.dev1.extra.TIMESTAMP", System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = cancelTimes.get(fromUri);
        // At or before: a cancel stamped 1000 stops requests stamped 900 or 1000, but not one
        // stamped 1100.
        return cancelTime != null && cancelTime >= timestamp;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || "com.selvolin.dev1.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra("com.selvolin.dev1.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.selvolin.dev1.extra.TO_PATH");
        // A request without TIMESTAMP counts as 0, so any recorded cancel for its URI stops it.
        long timestamp = intent.getLongExtra("com.selvolin.dev1.extra.TIMESTAMP", 0);
        // Catches requests cancelled while they waited in the queue, before any connection is
        // opened.
        if (isCancelled(fromUri, timestamp)) {
            broadcast(intent, "com.selvolin.dev1.FileDownloader.broadcast.CANCELLED");
            return;
        }
        broadcast(intent, "com.selvolin.dev1.FileDownloader.broadcast.DOWNLOADING");
        File tempFile = new File(toPath + AudioCacheMap.TEMP_SUFFIX);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.selvolin.dev1.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Sends the request; a status outside 2xx ends with ERROR before the temp file is
            // created.
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                broadcastError(intent, getString(R.string.download_failed_status, code));
                return;
            }
            // "text/html; charset=utf-8" is compared as "text/html".
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.selvolin.dev1.extra.UNACCEPTABLE_MIME_TYPES");
            // The base type is lowercased, so only lowercase entries in the list can match.
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                broadcastError(intent, getString(R.string.download_unacceptable_type, type));
                return;
            }
            // The length is -1 when the server sends none; it only decides whether TOTAL_BYTES is
            // sent.
            long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            long reportedBytes = 0;
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(tempFile);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // Checked before writing, so the buffer read after a cancel is dropped.
                    if (isCancelled(fromUri, timestamp)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, n);
                    progressBytes += n;
                    if (progressBytes - reportedBytes >= PROGRESS_STEP_BYTES) {
                        reportedBytes = progressBytes;
                        broadcastProgress(intent, progressBytes, totalBytes);
                    }
                }
            } finally {
                // The output is closed before the temp file is renamed or deleted.
                out.close();
                in.close();
            }
            if (cancelled) {
                tempFile.delete();
                broadcast(intent, "com.selvolin.dev1.FileDownloader.broadcast.CANCELLED");
                return;
            }
            // Sent even when no 64 KiB step was reached, so receivers see the final byte count.
            broadcastProgress(intent, progressBytes, totalBytes);
            if (!tempFile.renameTo(new File(toPath))) {
                tempFile.delete();
                broadcastError(intent, getString(R.string.download_not_saved, toPath));
                return;
            }
            broadcast(intent, "com.selvolin.dev1.FileDownloader.broadcast.DOWNLOADED");
        } catch (IOException e) {
            tempFile.delete();
            broadcastError(intent, e.toString());
        } finally {
            // Runs on every early return above as well.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private Intent createBroadcast(Intent request, String action) {
        Intent i = new Intent(action);
        // An intent with this category matches only receivers whose filter lists the default
        // category.
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras lets receivers match a broadcast to its request by
        // FROM_URI, TO_PATH or TIMESTAMP.
        i.putExtras(request);
        return i;
    }

    private void broadcast(Intent request, String action) {
        broadcastManager.sendBroadcast(createBroadcast(request, action));
    }

    /** An unknown total (-1 from the connection) is left out. */
    private void broadcastProgress(Intent request, long progressBytes, long totalBytes) {
        Intent i = createBroadcast(request, "com.selvolin.dev1.FileDownloader.broadcast.PROGRESS");
        i.putExtra("com.selvolin.dev1.extra.PROGRESS_BYTES", progressBytes);
        if (totalBytes >= 0) {
            i.putExtra("com.selvolin.dev1.extra.TOTAL_BYTES", totalBytes);
        }
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastError(Intent request, String message) {
        Intent i = createBroadcast(request, "com.selvolin.dev1.FileDownloader.broadcast.ERROR");
        i.putExtra("com.selvolin.dev1.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(i);
    }
}
