/*
 * Runs as an IntentService, so downloads are handled one after another on its worker thread, while
 * cancels are recorded on the main thread as they arrive. Each request is checked against the
 * cancel map first. The response must then have status 200 and an allowed MIME type before its
 * body is copied to the file in 8 KiB chunks. The cancel check is repeated after every chunk, and
 * a cancelled or failed download deletes its partial file.
 */
package com.obvavik.mohamedtablawi;

import android.content.Intent;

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
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time, and broadcasts DOWNLOADING,
 * PROGRESS, then DOWNLOADED, CANCELLED or ERROR. A CANCEL stops the download of its URI that is
 * running, and those queued before it.
 */
public class FileDownloader extends CacheFileService {
    static final String ACTION_CANCEL = "com.obvavik.mohamedtablawi.FileDownloader.action.CANCEL";
    private static final String EXTRA_ACCEPT_HEADER = "com.obvavik.mohamedtablawi.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.obvavik.mohamedtablawi.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = "com.obvavik.mohamedtablawi.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.obvavik.mohamedtablawi.extra.TOTAL_BYTES";
    /**
     * Progress is broadcast once at least this many bytes have arrived since the last report; with
     * 8 KiB reads, that is every eighth full read.
     */
    private static final long PROGRESS_STEP = 64 * 1024;
    /**
     * The time of the latest cancel for each URI. A request stamped no later than it is cancelled.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A cancel is recorded here on the main thread, while the worker thread runs a download.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if (fromUri != null) {
                // A cancel without a timestamp is stamped with the time it arrives, so it covers
                // every request for that URI made up to now.
                cancelTimes.put(fromUri, intent.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = cancelTimes.get(fromUri);
        // A request read with no timestamp counts as 0, so any recorded cancel for its URI stops
        // it; after onDestroy, every request is stopped.
        return cancelled || cancelTime != null && cancelTime >= timestamp;
    }

    private void replyError(Intent request, String message) {
        reply("ERROR", new Intent(request).putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        long timestamp = intent.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, 0L);
        // Requests queued behind a cancel are refused here without opening a connection.
        if (isCancelled(fromUri, timestamp)) {
            reply("CANCELLED", intent);
            return;
        }
        File file = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        reply("DOWNLOADING", intent);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status but 200 is reported with its code and message, before any file is opened.
            if (code != HttpURLConnection.HTTP_OK) {
                replyError(intent, getString(R.string.download_http_error, code, connection.getResponseMessage()));
                return;
            }
            String type = connection.getContentType();
            // Parameters and case are dropped before the refused list is checked: "Audio/MPEG;
            // charset=x" becomes "audio/mpeg", and a missing type becomes empty.
            String mimeType = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.ROOT);
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (refused != null && refused.contains(mimeType)) {
                replyError(intent, getString(R.string.download_refused_type, mimeType));
                return;
            }
            long total = connection.getContentLengthLong();
            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long bytes = 0;
                long reported = 0;
                // read returns -1 at the end of the body; the loop also ends after the chunk in
                // which a cancel was seen.
                for (int n; !stopped && (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    // With a total of 100000, reports go out at 65536 and at 100000; when the
                    // length is unknown, total is -1, so only the step applies.
                    if (bytes - reported >= PROGRESS_STEP || bytes == total) {
                        reported = bytes;
                        reply("PROGRESS", new Intent(intent)
                                .putExtra(EXTRA_PROGRESS_BYTES, bytes)
                                .putExtra(EXTRA_TOTAL_BYTES, total));
                    }
                    stopped = isCancelled(fromUri, timestamp);
                }
            }
            if (stopped) {
                // A cancelled download's partial file is removed before CANCELLED is sent.
                file.delete();
                reply("CANCELLED", intent);
            } else {
                reply("DOWNLOADED", intent);
            }
        } catch (IOException e) {
            // An I/O failure may leave the file partly written, so it is deleted before the error
            // goes out.
            file.delete();
            replyError(intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
