/*
 * Tests FileDownloader through AudioCacheService against a local HttpServer: a successful
 * download, a refused content type and an HTTP error. The service queues FileDownloader on a
 * download request, and the test runs it. Results are checked in the item status, the cached path
 * and file contents, and the broadcasts awaited through Broadcasts. serve and uri are also used by
 * other test classes to get a server and a matching URI.
 */
package com.ralvevo.umer0104;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import com.ralvevo.umer0104.CacheItem.CacheItemStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    /**
     * Set on the server's handler thread and read on the test thread. volatile makes the last
     * Accept header received visible to the assertion.
     */
    static volatile String acceptHeader;

    private HttpServer server;

    /**
     * A server on 127.0.0.1 that answers every request with the given status, type and body.
     */
    static HttpServer serve(final int code, final String contentType, final byte[] body) throws IOException {
        // Binding to port 0 lets the system pick a free port. uri reads the port back from the
        // server address.
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // The fixed length is body.length. A zero-length body would make HttpServer use
            // chunked encoding, but every body used here is non-empty.
            exchange.sendResponseHeaders(code, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    /**
     * Builds a URI on the server's bound port. The last path segment becomes the cached file's
     * name, song.mp3.
     */
    static String uri(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/music/song.mp3";
    }

    @After
    public void stopServer() {
        // Stops the server with no delay and resets Broadcasts after each test. Every test assigns
        // the server field before anything else.
        server.stop(0);
        Broadcasts.reset();
    }

    private static Intent downloadIntent(String uri) {
        return new Intent("com.example.app.AudioCache.action.DOWNLOAD").putExtra("com.example.app.extra.FROM_URI", uri);
    }

    @Test
    public void aDownloadIsFetchedIntoTheCacheAndPlayedWhenAsked() throws Exception {
        final byte[] bytes = new byte[50000];
        // The byte pattern repeats every 256 bytes, so a truncated or shifted copy fails the array
        // comparison.
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) i;
        }
        server = serve(200, "audio/mpeg", bytes);
        final String uri = uri(server);
        final AudioCacheService service = AudioCacheServiceTest.bind();
        final Broadcasts broadcasts = new Broadcasts("com.example.app.AudioCache.broadcast.DOWNLOADING",
                "com.example.app.AudioCache.broadcast.DOWNLOADED", "com.example.app.AudioCache.broadcast.ALREADY_IN_CACHE");
        final PendingIntent play = PendingIntent.getBroadcast(service, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);

        service.onStartCommand(downloadIntent(uri).putExtra("com.example.app.extra.AUTOPLAY", true)
                .putExtra("com.example.app.extra.AUTOPLAY_INTENT", play), 0, 1);
        // Right after the request, and before the downloader runs, the item is already in the
        // cache as QUEUED.
        assertEquals(CacheItemStatus.QUEUED, service.getItem(uri).status);
        Broadcasts.startNext(FileDownloader.class);

        broadcasts.await("com.example.app.AudioCache.broadcast.DOWNLOADING");
        final Intent downloaded = broadcasts.await("com.example.app.AudioCache.broadcast.DOWNLOADED");
        final String path = service.getCachedPath(uri);
        assertEquals(path, downloaded.getStringExtra("com.example.app.extra.TO_PATH"));
        // The file is stored in the current cache directory under the URI's last path segment.
        assertEquals(new File(service.getCurrentCacheDirectory(), "song.mp3").getPath(), path);
        assertArrayEquals(bytes, Files.readAllBytes(new File(path).toPath()));
        assertEquals("audio/*", acceptHeader);
        assertTrue(service.isCached(uri));
        assertEquals(CacheItemStatus.DOWNLOADED, service.getItem(uri).status);
        assertEquals("test.PLAY", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
        // The service must have left the foreground state once the download finished.
        assertTrue(shadowOf(service).isForegroundStopped());

        assertTrue(service.requestDownload(uri));
        assertEquals(path, broadcasts.await("com.example.app.AudioCache.broadcast.ALREADY_IN_CACHE")
                .getStringExtra("com.example.app.extra.TO_PATH"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void aRefusedContentTypeIsAnErrorAndLeavesNoFile() throws Exception {
        // The server returns text/html with a charset parameter. The expected message names only
        // the media type, without the parameter.
        server = serve(200, "text/html; charset=utf-8", "<html></html>".getBytes("UTF-8"));
        final AudioCacheService service = AudioCacheServiceTest.bind();
        final Broadcasts broadcasts = new Broadcasts("com.example.app.FileDownloader.broadcast.ERROR",
                "com.example.app.AudioCache.broadcast.ERROR");

        service.onStartCommand(downloadIntent(uri(server)), 0, 1);
        Broadcasts.startNext(FileDownloader.class);

        final Intent refused = broadcasts.await("com.example.app.FileDownloader.broadcast.ERROR");
        assertEquals("Unacceptable content type: text/html", refused.getStringExtra("com.example.app.extra.ERROR_MESSAGE"));
        // The refusal reports the target path, and no file may exist there afterwards.
        assertFalse(new File(refused.getStringExtra("com.example.app.extra.TO_PATH")).exists());
        // The downloader's own ERROR broadcast is relayed as a cache ERROR with the same message,
        // and the item goes to ERROR.
        assertEquals("Unacceptable content type: text/html", broadcasts.await("com.example.app.AudioCache.broadcast.ERROR")
                .getStringExtra("com.example.app.extra.ERROR_MESSAGE"));
        assertEquals(CacheItemStatus.ERROR, service.getItem(uri(server)).status);
    }

    @Test
    public void anHttpErrorLeavesTheItemInError() throws Exception {
        server = serve(404, "text/plain", "missing".getBytes("UTF-8"));
        final AudioCacheService service = AudioCacheServiceTest.bind();
        final Broadcasts broadcasts = new Broadcasts("com.example.app.AudioCache.broadcast.ERROR");

        // Here the download is requested through requestDownload, not through a start intent.
        assertTrue(service.requestDownload(uri(server)));
        Broadcasts.startNext(FileDownloader.class);

        // The HTTP status is reported as a message with the code and reason, the item is in ERROR
        // and the URI is not cached.
        assertEquals("HTTP 404 Not Found", broadcasts.await("com.example.app.AudioCache.broadcast.ERROR")
                .getStringExtra("com.example.app.extra.ERROR_MESSAGE"));
        assertEquals(CacheItemStatus.ERROR, service.getItem(uri(server)).status);
        assertFalse(service.isCached(uri(server)));
    }
}
