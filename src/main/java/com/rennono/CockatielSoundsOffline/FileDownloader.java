package com.rennono.CockatielSoundsOffline;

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
import java.util.HashMap;
import java.util.Map;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, asking with ACCEPT_HEADER and refusing a
 * Content-Type in UNACCEPTABLE_MIME_TYPES. Reports DOWNLOADING, PROGRESS (PROGRESS_BYTES,
 * TOTAL_BYTES, 0 when unknown), then DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE); each
 * broadcast carries the request's extras. CANCEL drops the URL's queued request or stops its
 * running one at once. No partial file is left after a cancel or an error.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.example.CockatielSoundsOffline.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.example.CockatielSoundsOffline.FileDownloader.broadcast.";
    private static final String EXTRA_ACCEPT_HEADER = "com.example.CockatielSoundsOffline.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.example.CockatielSoundsOffline.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = "com.example.CockatielSoundsOffline.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.example.CockatielSoundsOffline.extra.TOTAL_BYTES";
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    // Guards queued, runningUrl and connection, shared by the main and the worker thread.
    private final Object lock = new Object();
    // Requests not started yet, by URL.
    private final Map<String, Intent> queued = new HashMap<>();
    private String runningUrl;
    private HttpURLConnection connection;
    private volatile boolean cancelled;

    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    /**
     * Handles CANCEL here on the main thread, so it acts at once rather than after the running
     * download. Every intent still goes to super, which stops the service when all are handled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancel(intent);
        } else if (intent != null) {
            synchronized (lock) {
                queued.put(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI), intent);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void cancel(Intent cancel) {
        String url = cancel.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        Intent request;
        synchronized (lock) {
            if (url != null && url.equals(runningUrl)) {
                // The worker sees the flag, deletes the partial file and broadcasts CANCELLED. The
                // connection is closed on its own thread, to end a read that waits for data.
                cancelled = true;
                final HttpURLConnection running = connection;
                if (running != null) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            running.disconnect();
                        }
                    }).start();
                }
                return;
            }
            request = queued.remove(url);
        }
        // A queued request never runs. With none, as when a saved status outlived its download,
        // the cancel itself is answered, so the item still leaves QUEUED.
        broadcast(result("CANCELLED", request != null ? request : cancel));
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null || ACTION_CANCEL.equals(request.getAction())) {
            return;
        }
        String url = request.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        synchronized (lock) {
            // Skipped when cancelled while queued, or replaced by a later request for its URL.
            if (queued.get(url) != request) {
                return;
            }
            queued.remove(url);
            runningUrl = url;
            cancelled = false;
        }
        broadcast(result("DOWNLOADING", request));
        String toPath = request.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        String error = toPath != null ? download(request, url, new File(toPath)) : "No destination for " + url;
        boolean stopped;
        synchronized (lock) {
            stopped = cancelled;
            runningUrl = null;
            connection = null;
        }
        if ((stopped || error != null) && toPath != null) {
            new File(toPath).delete();
        }
        if (stopped) {
            broadcast(result("CANCELLED", request));
        } else if (error != null) {
            broadcast(result("ERROR", request).putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, error));
        } else {
            broadcast(result("DOWNLOADED", request));
        }
    }

    /**
     * Fetches url into file. Returns null when done or cancelled, otherwise the error message.
     */
    private String download(Intent request, String url, File file) {
        HttpURLConnection http = null;
        try {
            http = (HttpURLConnection) new URL(url).openConnection();
            synchronized (lock) {
                connection = http;
            }
            http.setConnectTimeout(15000);
            http.setReadTimeout(30000);
            String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                http.setRequestProperty("Accept", accept);
            }
            int code = http.getResponseCode();
            if (code < 200 || code >= 300) {
                return "HTTP " + code + " " + http.getResponseMessage() + ": " + url;
            }
            String type = http.getContentType() != null ? http.getContentType().split(";")[0].trim() : "";
            ArrayList<String> refused = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            for (int i = 0; refused != null && i < refused.size(); i++) {
                if (type.equalsIgnoreCase(refused.get(i))) {
                    return "Unacceptable content type " + type + ": " + url;
                }
            }
            long total = Math.max(http.getContentLength(), 0);
            long done = 0;
            long lastProgress = 0;
            byte[] buffer = new byte[16384];
            try (InputStream in = http.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                for (int count; !cancelled && (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                    done += count;
                    if (System.currentTimeMillis() - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgress = System.currentTimeMillis();
                        broadcast(progress(request, done, total));
                    }
                }
            }
            if (cancelled) {
                return null;
            }
            broadcast(progress(request, done, total));
            return total > 0 && done < total ? "Incomplete download (" + done + " of " + total + " bytes): " + url : null;
        } catch (IOException | ClassCastException e) {
            return cancelled ? null : e.toString();
        } finally {
            if (http != null) {
                http.disconnect();
            }
        }
    }

    private Intent progress(Intent request, long done, long total) {
        return result("PROGRESS", request).putExtra(EXTRA_PROGRESS_BYTES, done).putExtra(EXTRA_TOTAL_BYTES, total);
    }

    private Intent result(String name, Intent request) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent.putExtras(request);
    }

    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
