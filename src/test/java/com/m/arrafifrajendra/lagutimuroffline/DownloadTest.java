/*
 * Exercises the AudioCacheService download path end to end against a local HTTP server. The tests
 * enqueue URLs, run the helper services the service asks for, and then check broadcasts,
 * notification progress, item states and the bytes written to disk. The server sends the first
 * half of each body at once. For slow.mp3 it holds the second half until the test counts down
 * release, which lets a test observe a download while it is still in progress. Creating the
 * service, running started services and pumping the main looper all come from the base class.
 */
package com.m.arrafifrajendra.lagutimuroffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class DownloadTest extends ServiceTestBase {
    /**
     * Both bodies are filled from fixed seeds, so every run serves the same bytes and the saved
     * files can be compared byte for byte.
     */
    private static final byte[] SLOW = new byte[100000];
    private static final byte[] TWO = new byte[30000];
    /**
     * The slow.mp3 handler waits on this latch between the two halves. Each test instance gets a
     * fresh latch, so releasing it in one test has no effect on another.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    /**
     * The handler thread overwrites this on every request, so it only ever holds the Accept header
     * of the latest request.
     */
    private String acceptHeader;

    static {
        new Random(1).nextBytes(SLOW);
        new Random(2).nextBytes(TWO);
    }

    /**
     * Serves slow.mp3 (half, then the rest once released), two.mp3, page.html and a 404.
     */
    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back after start to build base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets other requests be answered while a slow.mp3 handler is blocked on
        // release.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
            // Every path other than the two songs gets the small HTML body, and that includes
            // missing.mp3.
            byte[] body = path.endsWith("slow.mp3") ? SLOW : path.endsWith("two.mp3") ? TWO : "<html></html>".getBytes();
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The full length is declared before any data, e.g. 100000 for slow.mp3, which the
            // notification's progress maximum is later checked against.
            exchange.sendResponseHeaders(path.endsWith("missing.mp3") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, 0, body.length / 2);
                // Flushing makes the first half, e.g. 50000 of 100000 bytes, reach the client
                // before the handler blocks.
                out.flush();
                if (body == SLOW) {
                    // The 10 second bound keeps a test that never releases from blocking the
                    // handler thread indefinitely.
                    release.await(10, TimeUnit.SECONDS);
                }
                out.write(body, body.length / 2, body.length - body.length / 2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // Releasing first lets any handler still blocked on slow.mp3 finish before the server
        // stops.
        release.countDown();
        server.stop(0);
    }

    private PendingIntent autoplay() {
        // autoplaySent detects this pending intent by its "play" action among the recorded
        // broadcasts.
        return PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
    }

    private boolean autoplaySent() {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("play".equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void twoSongsDownloadIntoTheCurrentFile() throws Exception {
        String fileName = newFileName();
        service.selectItem(fileName);
        runStartedServices();
        String slow = base + "/songs/slow.mp3";
        String two = base + "/songs/two.mp3";
        controller.withIntent(new Intent(PREFIX + "AudioCache.action.DOWNLOAD")
                .putExtra(PREFIX + "extra.FROM_URI", slow)
                .putExtra(PREFIX + "extra.AUTOPLAY", true)
                .putExtra(PREFIX + "extra.OVERWRITE", true)
                .putExtra(PREFIX + "extra.AUTOPLAY_INTENT", autoplay())).startCommand(0, 1);
        // Peeking leaves the FileDownloader intent queued, so the next runStartedServices still
        // runs it.
        assertTrue(nextStarted(FileDownloader.class).getBooleanExtra(PREFIX + "extra.OVERWRITE", false));
        // The second song is queued while the first one is stalled halfway through its body.
        assertTrue(service.enqueueDownload(two));
        runStartedServices();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Any progress seen here can only come from the first half, because the rest is still held
        // back.
        await(() -> {
            Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            return shown != null && shown.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
        });
        assertEquals(SLOW.length, shadowOf(notifications).getNotification(R.id.audio_download_notification)
                .extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertNotNull(received("DOWNLOADING", slow));
        release.countDown();

        await(() -> received("DOWNLOADED", two) != null);
        assertNotNull(received("DOWNLOADED", slow));
        assertArrayEquals(SLOW, Files.readAllBytes(new File(service.getItemPath(slow)).toPath()));
        assertArrayEquals(TWO, Files.readAllBytes(new File(service.getItemPath(two)).toPath()));
        assertTrue(service.isFileCached(two));
        assertEquals(CacheItem.ItemState.DOWNLOADED, service.getItem(slow).getState());
        // This is whichever request came last, because the handler overwrites the field on each
        // request.
        assertEquals("audio/*", acceptHeader);
        assertTrue(autoplaySent());
        assertEquals(fileName, nextStarted(AudioCacheSaver.class).getStringExtra(PREFIX + "extra.FILENAME"));
    }

    @Test
    public void htmlAnswersHttpErrorsAndNoConnectivityFail() throws Exception {
        String page = base + "/page.html";
        String missing = base + "/songs/missing.mp3";
        service.enqueueDownload(page);
        service.enqueueDownload(missing);
        runStartedServices();
        // The HTML page is answered with 200 but still fails, on its content type rather than its
        // status.
        await(() -> received("ERROR", "HTTP 404 Not Found") != null);
        assertNotNull(received("ERROR", "Unacceptable content type text/html; charset=utf-8"));
        assertEquals(CacheItem.ItemState.ERROR, service.getItem(page).getState());
        assertEquals(CacheItem.ItemState.ERROR, service.getItem(missing).getState());
        assertFalse(new File(service.getItemPath(page)).exists());

        assertFalse(service.enqueueDownload(""));
        setConnectivity(false);
        try {
            // The finally block restores connectivity even when this assertion fails.
            assertFalse(service.enqueueDownload(base + "/songs/two.mp3"));
        } finally {
            setConnectivity(true);
        }
    }

    @Test
    public void aCachedSongIsNotFetchedAgain() throws Exception {
        String key = base + "/songs/two.mp3";
        File file = new File(service.getItemPath(key));
        file.getParentFile().mkdirs();
        // An empty file together with the item flag is what this test sets up as an already cached
        // song.
        new FileOutputStream(file).close();
        service.setItemFlag(key, true);
        assertTrue(service.enqueueDownload(key));
        assertNotNull(received("ALREADY_IN_CACHE", key));
        assertEquals(CacheItem.ItemState.READY, service.getItem(key).getState());
        // Nothing is downloaded, so no FileDownloader start and no download notification are
        // expected.
        assertNull(nextStarted(FileDownloader.class));
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void aCancelledDownloadLeavesNoFile() throws Exception {
        String key = base + "/songs/slow.mp3";
        service.enqueueDownload(key);
        runStartedServices();
        File temp = new File(service.getItemTempPath(key));
        // A non-empty temp file means the download is midway through its body and blocked on
        // release.
        await(() -> temp.length() > 0);
        service.cancelDownload(key);
        runStartedServices();
        await(() -> !temp.exists());
        assertEquals(CacheItem.ItemState.CANCELLED, service.getItem(key).getState());
        assertFalse(new File(service.getItemPath(key)).exists());
    }

    @Test
    public void aDownloadForAFileLeftIsRecordedInThatFile() throws Exception {
        String first = newFileName();
        String key = base + "/songs/two.mp3";
        service.selectItem(first);
        runStartedServices();
        String missing = base + "/songs/missing.mp3";
        // The first file is current when this download starts.
        service.startDownload(key, false, true, autoplay());
        service.enqueueDownload(missing);
        // A new file is selected before the queued services run, so both downloads finish while
        // another file is current.
        service.selectItem(newFileName());
        runStartedServices();
        await(() -> !service.isPending(missing));
        // nextStarted only peeks, so this polls until an AudioCacheUpdater is at the head of the
        // started queue.
        await(() -> nextStarted(AudioCacheUpdater.class) != null);
        runStartedServices();
        assertNotNull(received("DOWNLOADED", key));
        assertTrue(autoplaySent());

        // Putting null for first before reselecting it means the check below sees the state the
        // service restores for that file.
        AudioCacheService.putCache(first, null);
        service.selectItem(first);
        runStartedServices();
        assertTrue(service.isFileCached(key));
    }
}
