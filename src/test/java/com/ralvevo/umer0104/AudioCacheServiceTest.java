/*
 * Drives AudioCacheService under Robolectric, through its binder or through onStartCommand, and
 * checks what it does by the local broadcasts that Broadcasts collects. The helpers create a
 * service, plant an empty file as a kept cache entry, and replay broadcasts as FileDownloader
 * sends them. Each test builds its Broadcasts before acting and awaits the actions it expects.
 * tearDown then drops the broadcast manager so receivers don't leak into the next test.
 */
package com.ralvevo.umer0104;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.ralvevo.umer0104.CacheItem.CacheItemStatus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Serves as both the item key and the download uri in most tests.
     */
    private static final String KEY = "http://127.0.0.1/a.mp3";

    @SuppressWarnings("unchecked")
    static AudioCacheService bind() {
        final AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        return ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
    }

    static File cachedFile(AudioCacheService service, String key, String name) throws IOException {
        final File file = new File(service.getCurrentCacheDirectory(), name);
        // Parent folders are made first, so a name with a folder part such as "folder/inside.mp3"
        // can be created.
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        service.currentCache.setPath(key, file.getPath());
        service.setItemKeep(key, true);
        return file;
    }

    /**
     * Sends what FileDownloader sends: the action with the request's extras.
     */
    static void downloaderSends(String action, Intent request) {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication())
                .sendBroadcast(new Intent(action).putExtras(request));
        // Idling the main looper delivers the broadcast to the service's receivers before the
        // helper returns.
        ShadowLooper.idleMainLooper();
    }

    @After
    public void tearDown() {
        Broadcasts.reset();
    }

    @Test
    public void aBoundClientSetsItemsAndHearsEachStatusChange() throws Exception {
        final AudioCacheService service = bind();
        final Broadcasts broadcasts = new Broadcasts("com.example.app.AudioCache.broadcast.STATUS_CHANGE");
        final List<String> heard = new ArrayList<String>();
        service.setCacheStatusListener((key, status) -> heard.add(key + " " + status));

        service.setItemSizeAndStatus(KEY, 7, CacheItemStatus.QUEUED);
        service.setItemKeep(KEY, true);

        assertTrue(service.hasItem(KEY));
        // A kept item counts as cached here even though no file path was set for it.
        assertTrue(service.isCached(KEY));
        assertEquals(7, service.getItem(KEY).size);
        assertEquals(CacheItemStatus.QUEUED, service.getItem(KEY).status);
        final Intent change = broadcasts.await("com.example.app.AudioCache.broadcast.STATUS_CHANGE");
        assertEquals("QUEUED", change.getStringExtra("com.example.app.extra.STATUS"));
        assertEquals(KEY, change.getStringExtra("com.example.app.extra.FILE"));
        // Only the status change is heard: setting keep adds no second listener call.
        assertEquals(List.of(KEY + " QUEUED"), heard);
    }

    @Test
    public void deleteRemovesTheCachedFileAndLeavesTheItemReady() throws Exception {
        final AudioCacheService service = bind();
        final File file = cachedFile(service, KEY, "a.mp3");
        final Broadcasts broadcasts = new Broadcasts("com.example.app.AudioCache.broadcast.DELETED");

        // The DELETE action goes through onStartCommand with flags 0 and start id 1, as the system
        // would deliver it.
        service.onStartCommand(new Intent("com.example.app.AudioCache.action.DELETE")
                .putExtra("com.example.app.extra.FROM_URI", KEY), 0, 1);

        assertEquals(file.getPath(), broadcasts.await("com.example.app.AudioCache.broadcast.DELETED")
                .getStringExtra("com.example.app.extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isCached(KEY));
        // The item survives the delete with status READY; only the file and its cached state are
        // gone.
        assertEquals(CacheItemStatus.READY, service.getItem(KEY).status);
        // A uri the service has never seen gives false.
        assertFalse(service.deleteCacheFile("http://127.0.0.1/unknown.mp3"));
    }

    @Test
    public void aDeleteThatEndsAfterTheServiceIsDestroyedIsStillReported() throws Exception {
        // The controller is kept so the service can be destroyed while the delete it accepted may
        // still be running.
        final ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        final File file = cachedFile(controller.get(), KEY, "a.mp3");
        final Broadcasts broadcasts = new Broadcasts("com.example.app.AudioCache.broadcast.DELETED");

        // True means the delete was accepted; its outcome arrives only later as a broadcast.
        assertTrue(controller.get().deleteCacheFile(KEY));
        controller.destroy();

        assertEquals(file.getPath(), broadcasts.await("com.example.app.AudioCache.broadcast.DELETED")
                .getStringExtra("com.example.app.extra.TO_PATH"));
        assertFalse(file.exists());
    }

    @Test
    public void aFileThatCannotBeDeletedGivesAnError() throws Exception {
        final AudioCacheService service = bind();
        // A folder that holds a file can't be deleted as a file.
        final File folder = cachedFile(service, "http://127.0.0.1/other.mp3", "folder/inside.mp3").getParentFile();
        // KEY now points at the non-empty folder, so deleting it must fail.
        service.currentCache.setPath(KEY, folder.getPath());
        service.setItemKeep(KEY, true);
        final Broadcasts broadcasts = new Broadcasts("com.example.app.AudioCache.broadcast.ERROR");

        assertTrue(service.deleteCacheFile(KEY));

        final Intent error = broadcasts.await("com.example.app.AudioCache.broadcast.ERROR");
        assertEquals(service.getString(R.string.unable_to_delete_file, folder.getPath()),
                error.getStringExtra("com.example.app.extra.ERROR_MESSAGE"));
        // After the failed delete the item still counts as cached.
        assertTrue(service.isCached(KEY));
    }

    @Test
    public void aFullCacheDropsTheLeastRecentlyUsedItemAndDeletesItsFile() throws Exception {
        final AudioCacheService service = bind();
        final File file = cachedFile(service, KEY, "a.mp3");
        final Broadcasts broadcasts = new Broadcasts("com.example.app.AudioCache.broadcast.DELETED");

        // Adding as many new queued items as the cache holds pushes out KEY, the oldest one, and
        // its file is deleted and broadcast.
        for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++) {
            service.setItemStatus("http://127.0.0.1/" + i + ".mp3", CacheItemStatus.QUEUED);
        }

        assertEquals(KEY, broadcasts.await("com.example.app.AudioCache.broadcast.DELETED")
                .getStringExtra("com.example.app.extra.FROM_URI"));
        assertFalse(file.exists());
        assertFalse(service.hasItem(KEY));
    }

    @Test
    public void theDownloadNotificationLastsAsLongAsTheServicesOwnDownloads() throws Exception {
        final AudioCacheService service = bind();
        final ShadowService shadow = shadowOf(service);
        final File file = cachedFile(service, KEY, "a.mp3");

        // For an already cached uri the request succeeds without a download, so the service never
        // enters the foreground.
        assertTrue(service.requestDownload(KEY));
        assertTrue(shadow.isForegroundStopped());

        assertTrue(service.requestDownload("http://127.0.0.1/b.mp3"));
        // Takes the download request the service started, to send it back later as the end of its
        // own download.
        final Intent own = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertFalse(shadow.isForegroundStopped());
        // A download of the cached uri, started for another cache file, ends while the own one runs.
        final Intent other = new Intent()
                .putExtra("com.example.app.extra.FROM_URI", KEY)
                .putExtra("com.example.app.extra.TO_PATH", file.getPath())
                .putExtra("com.example.app.extra.AUDIO_CACHE_FILENAME", "other.cache");
        downloaderSends("com.example.app.FileDownloader.broadcast.DOWNLOADING", other);
        downloaderSends("com.example.app.FileDownloader.broadcast.DOWNLOADED", other);
        // That download ending keeps the foreground state, because the service's own download is
        // still running.
        assertFalse(shadow.isForegroundStopped());

        downloaderSends("com.example.app.FileDownloader.broadcast.DOWNLOADED", own);
        // Only the end of the service's own download stops the foreground.
        assertTrue(shadow.isForegroundStopped());
    }
}
