/*
 * Serves download requests as a started service: each start either queues a Download on a single
 * worker thread or cancels one by URL. A Download fetches over HTTP into a temp file, reports
 * progress at most every half second, and under the service lock renames the file into place and
 * sends DOWNLOADED, so completion and cancellation exclude each other through the downloads map.
 * Every reply is a local broadcast carrying FROM_URI, TO_PATH and the cache file name. The service
 * stops itself when the map is empty, using the latest start id.
 */
package com.m.arrafifrajendra.lagutimuroffline;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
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
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI requests one at a time on a worker thread. Each writes to the item's temp
 * path and moves the file to TO_PATH only when complete. CANCEL stops a queued or running
 * request at once. Every reply echoes AUDIO_CACHE_FILENAME as received.
 */
public class FileDownloader extends Service {
    /**
     * Minimum gap between PROGRESS replies; one more is sent after the read loop ends without an
     * exception.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;
    /**
     * One worker thread, so downloads run in arrival order and never overlap; a queued one waits
     * for all before it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Queued and running downloads by key, guarded by this service. A download leaves it when it
     * is cancelled or has moved its file, so a cancel and a completion never both happen.
     */
    private final Map<String, Download> downloads = new HashMap<>();
    /**
     * Updated under the lock on every start, so stopSelf below uses the newest id.
     */
    private int lastStartId;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // FROM_URI is both the URL that is fetched and the key in downloads.
        String key = intent.getStringExtra("com.m.sampledev.lagutimuroffline.extra.FROM_URI");
        synchronized (this) {
            lastStartId = startId;
            // A cancel for an unknown or finished URL does nothing and sends no reply.
            if ("com.m.sampledev.lagutimuroffline.FileDownloader.action.CANCEL".equals(intent.getAction())) {
                Download download = downloads.remove(key);
                if (download != null) {
                    // Removed and flagged under the same lock the completion block takes, so the
                    // download can no longer be moved into place after this.
                    download.cancel();
                }
            } else {
                Download download = new Download(intent);
                downloads.put(key, download);
                executor.execute(download);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Downloads already queued still run after shutdown; only new submissions are refused.
        executor.shutdown();
        super.onDestroy();
    }

    /**
     * The state of one request: run executes on the worker thread while cancel comes from
     * onStartCommand on the main thread, which is why the shared fields are volatile.
     */
    private final class Download implements Runnable {
        private final Intent request;
        private final String key;
        private final String toPath;
        private volatile boolean cancelled;
        /**
         * Set once fetch opens the connection, so cancel on the other thread can disconnect it.
         */
        private volatile HttpURLConnection connection;

        Download(Intent request) {
            this.request = request;
            this.key = request.getStringExtra("com.m.sampledev.lagutimuroffline.extra.FROM_URI");
            this.toPath = request.getStringExtra("com.m.sampledev.lagutimuroffline.extra.TO_PATH");
        }

        /**
         * Called with the service locked. Closing the connection ends a blocked read.
         */
        void cancel() {
            cancelled = true;
            HttpURLConnection running = connection;
            if (running != null) {
                running.disconnect();
            }
            // CANCELLED goes out at once, before the worker notices; after that the worker's own
            // DOWNLOADED and ERROR replies are both skipped.
            send(new Intent("com.m.sampledev.lagutimuroffline.FileDownloader.broadcast.CANCELLED"));
        }

        @Override
        public void run() {
            // Derived from TO_PATH by the same rule as AudioCacheMap, so /dir/song.mp3 downloads
            // into /dir/song.mp3.tmp.
            File temp = new File(AudioCacheMap.tempPathOf(toPath));
            try {
                // A download cancelled while still queued skips the network and the DOWNLOADING
                // reply.
                if (!cancelled) {
                    send(new Intent("com.m.sampledev.lagutimuroffline.FileDownloader.broadcast.DOWNLOADING"));
                    fetch(temp);
                }
                // Under the service lock a cancel either came first, and the file is not moved, or
                // comes later and finds the download already gone from the map.
                synchronized (FileDownloader.this) {
                    if (!cancelled) {
                        // A failed rename becomes an IOException, so it takes the ERROR path below
                        // and the temp file is deleted.
                        if (!temp.renameTo(new File(toPath))) {
                            throw new IOException("Unable to move " + temp + " to " + toPath);
                        }
                        // Removed while still holding the lock, so a later CANCEL for this URL
                        // finds nothing to cancel.
                        downloads.remove(key);
                        PendingIntent autoplayIntent = request.getParcelableExtra("com.m.sampledev.lagutimuroffline.extra.AUTOPLAY_INTENT");
                        send(new Intent("com.m.sampledev.lagutimuroffline.FileDownloader.broadcast.DOWNLOADED")
                                .putExtra("com.m.sampledev.lagutimuroffline.extra.AUTOPLAY", request.getBooleanExtra("com.m.sampledev.lagutimuroffline.extra.AUTOPLAY", false))
                                .putExtra("com.m.sampledev.lagutimuroffline.extra.AUTOPLAY_INTENT", autoplayIntent));
                    }
                }
            } catch (IOException e) {
                // After a cancel, the IOException caused by the disconnect is not reported.
                if (!cancelled) {
                    send(new Intent("com.m.sampledev.lagutimuroffline.FileDownloader.broadcast.ERROR")
                            .putExtra("com.m.sampledev.lagutimuroffline.extra.ERROR_MESSAGE", e.getMessage()));
                }
            } finally {
                // Runs on every exit; after a successful rename the temp file no longer exists and
                // this does nothing.
                temp.delete();
                synchronized (FileDownloader.this) {
                    // Removes only its own entry, so a newer Download registered under the same
                    // URL stays.
                    if (downloads.get(key) == this) {
                        downloads.remove(key);
                    }
                    // When no download is queued or running, the service stops for the latest
                    // start id.
                    if (downloads.isEmpty()) {
                        stopSelf(lastStartId);
                    }
                }
            }
        }

        private void fetch(File temp) throws IOException {
            // The key is opened as a URL, so FROM_URI must be absolute; a malformed one throws
            // MalformedURLException, an IOException, and ends as ERROR.
            HttpURLConnection http = (HttpURLConnection) new URL(key).openConnection();
            // Published before any blocking call, so a cancel from this point on can disconnect
            // it.
            connection = http;
            try {
                String accept = request.getStringExtra("com.m.sampledev.lagutimuroffline.extra.ACCEPT_HEADER");
                if (accept != null) {
                    http.setRequestProperty("Accept", accept);
                }
                // Sends the request. Codes of 400 and above, such as 404, become an IOException
                // whose message is the ERROR reply's ERROR_MESSAGE.
                int code = http.getResponseCode();
                if (code >= HttpURLConnection.HTTP_BAD_REQUEST) {
                    throw new IOException("HTTP " + code + " " + http.getResponseMessage());
                }
                String type = http.getContentType();
                ArrayList<String> unacceptableTypes = request.getStringArrayListExtra("com.m.sampledev.lagutimuroffline.extra.UNACCEPTABLE_MIME_TYPES");
                // Only the media type is compared: for "Text/HTML; charset=utf-8" the check uses
                // "text/html", so list entries must be lower case to match.
                if (type != null && unacceptableTypes != null
                        && unacceptableTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                    throw new IOException("Unacceptable content type " + type);
                }
                // getContentLength gives -1 when the length is unknown; the clamp turns that into
                // a TOTAL_BYTES of 0.
                long total = Math.max(http.getContentLength(), 0);
                long bytes = 0;
                // Starting at 0 makes the first chunk report at once, since the current time is
                // far past 0.
                long lastReport = 0;
                try (InputStream in = http.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                    byte[] buffer = new byte[8192];
                    // cancelled is checked before each read, so a cancel between reads ends the
                    // loop normally, and the completion block then skips the move.
                    for (int count; !cancelled && (count = in.read(buffer)) >= 0; ) {
                        out.write(buffer, 0, count);
                        bytes += count;
                        // With the 500 ms gap, a 10 second transfer sends about 20 PROGRESS
                        // replies plus the final one.
                        if (System.currentTimeMillis() - lastReport >= PROGRESS_INTERVAL_MILLIS) {
                            lastReport = System.currentTimeMillis();
                            progress(bytes, total);
                        }
                    }
                }
                // The final report has the full byte count and is also sent when the loop ended
                // because of a cancel.
                progress(bytes, total);
            } finally {
                // Runs on every exit, including the HTTP status and content type errors.
                http.disconnect();
            }
        }

        private void progress(long bytes, long total) {
            send(new Intent("com.m.sampledev.lagutimuroffline.FileDownloader.broadcast.PROGRESS")
                    .putExtra("com.m.sampledev.lagutimuroffline.extra.PROGRESS_BYTES", bytes)
                    .putExtra("com.m.sampledev.lagutimuroffline.extra.TOTAL_BYTES", total));
        }

        private void send(Intent reply) {
            // Every reply gets the DEFAULT category and the request's identifying extras, so
            // receivers can match it to its request; AUDIO_CACHE_FILENAME is copied as received,
            // even when null.
            LocalBroadcastManager.getInstance(FileDownloader.this).sendBroadcast(reply.addCategory("android.intent.category.DEFAULT")
                    .putExtra("com.m.sampledev.lagutimuroffline.extra.FROM_URI", key)
                    .putExtra("com.m.sampledev.lagutimuroffline.extra.TO_PATH", toPath)
                    .putExtra("com.m.sampledev.lagutimuroffline.extra.AUDIO_CACHE_FILENAME", request.getStringExtra("com.m.sampledev.lagutimuroffline.extra.AUDIO_CACHE_FILENAME")));
        }
    }
}
