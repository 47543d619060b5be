/*
 * Tests how audio cache files are saved, loaded, merged and updated through AudioCacheService and
 * its worker services AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater and FileDownloader.
 * Each test prepares a cache file, a bound service or both, runs the worker service that the
 * request queued, then waits on a Broadcasts watcher for the result. It checks the service's
 * in-memory state, and it also reads the file back into a fresh AudioCacheMap, so the assertions
 * see only what was written to disk. Each test creates its Broadcasts watcher before it starts the
 * work that sends the awaited broadcast, and tearDown resets Broadcasts after every test.
 */
package com.ralvevo.umer0104;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.ralvevo.umer0104.CacheItem.CacheItemStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class CacheFilesTest {

    /**
     * One cache key shared by saveFile and the tests, so that a map written by one step can be
     * looked up by another.
     */
    private static final String KEY = "http://127.0.0.1/a.mp3";

    /**
     * File names in these tests are resolved with getFileStreamPath, so every cache file lives in
     * the application's private files directory.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Writes a map in which KEY is cached at a fixed path to the named private file. It returns
     * the File so a test can later check whether the file was deleted.
     */
    private File saveFile(String filename) throws Exception {
        final AudioCacheMap cache = new AudioCacheMap(4, null);
        cache.setPath(KEY, "/audio/a.mp3");
        cache.setCached(KEY, true);
        final File file = app.getFileStreamPath(filename);
        cache.write(file);
        return file;
    }

    /**
     * Reads the named file into a new, unshared map, so the result reflects the file contents and
     * not any cache that a service has registered.
     */
    private AudioCacheMap readFile(String filename) throws Exception {
        final AudioCacheMap cache = new AudioCacheMap(4, null);
        cache.read(app.getFileStreamPath(filename));
        return cache;
    }

    /**
     * Builds an explicit intent for AudioCacheLoader that carries the file name and the
     * merge-and-delete flag, so tests can run the loader directly without going through the
     * service.
     */
    private static Intent loadIntent(String filename, boolean mergeAndDelete) {
        return new Intent(RuntimeEnvironment.getApplication(), AudioCacheLoader.class)
                .putExtra("com.example.app.extra.FILENAME", filename)
                .putExtra("com.example.app.extra.MERGE_AND_DELETE", mergeAndDelete);
    }

    @After
    public void tearDown() {
        Broadcasts.reset();
    }

    @Test
    public void saveWritesTheCacheToThePrivateFileOfItsName() throws Exception {
        // Binding first gives the service a current cache. setItemKeep then adds KEY to it, so the
        // saved file has an item to check.
        final AudioCacheService service = AudioCacheServiceTest.bind();
        service.setItemKeep(KEY, true);
        final Broadcasts broadcasts = new Broadcasts("com.example.app.AudioCache.broadcast.SAVED");

        // The service only queues the save. The next line runs the queued AudioCacheSaver, because
        // under Robolectric a started service is recorded but not run.
        service.onStartCommand(new Intent("com.example.app.AudioCache.action.SAVE_CACHE")
                .putExtra("com.example.app.extra.FILENAME", "saved.cache"), 0, 1);
        Broadcasts.startNext(AudioCacheSaver.class);

        assertEquals("saved.cache", broadcasts.await("com.example.app.AudioCache.broadcast.SAVED")
                .getStringExtra("com.example.app.extra.FILENAME"));
        // The file is read back independently, which proves the saver wrote KEY as cached and not
        // just broadcast success.
        assertTrue(readFile("saved.cache").isCached(KEY));
    }

    @Test
    public void switchCacheLoadsTheFileAndMakesItsItemsCurrent() throws Exception {
        saveFile("switched.cache");
        final AudioCacheService service = AudioCacheServiceTest.bind();
        final Broadcasts broadcasts = new Broadcasts("com.example.app.AudioCache.broadcast.LOADED");

        // The switch only starts the load. Service state is asserted only after the LOADED
        // broadcast, because before that the items are not yet current.
        service.switchCache("switched.cache", false);
        Broadcasts.startNext(AudioCacheLoader.class);

        broadcasts.await("com.example.app.AudioCache.broadcast.LOADED");
        assertTrue(service.isCached(KEY));
        assertEquals("/audio/a.mp3", service.getCachedPath(KEY));
        // The current cache must be the very map registered under the file name, not a copy of its
        // items.
        assertEquals(service.currentCache, AudioCacheService.findCache("switched.cache"));
    }

    @Test
    public void loadCacheOfAnotherFileMakesThatFileCurrent() throws Exception {
        saveFile("other.cache");
        final AudioCacheService service = AudioCacheServiceTest.bind();
        final Broadcasts broadcasts = new Broadcasts("com.example.app.AudioCache.broadcast.LOADED");

        service.onStartCommand(new Intent("com.example.app.AudioCache.action.LOAD_CACHE")
                .putExtra("com.example.app.extra.FILENAME", "other.cache"), 0, 1);
        Broadcasts.startNext(AudioCacheLoader.class);

        // The plain LOAD_CACHE action without a merge flag must also update currentFileName to the
        // loaded file.
        broadcasts.await("com.example.app.AudioCache.broadcast.LOADED");
        assertTrue(service.isCached(KEY));
        assertEquals("other.cache", service.currentFileName);
    }

    @Test
    public void aMergeLoadAdoptsTheFileWithTheCurrentItemsThenDeletesIt() throws Exception {
        final File file = saveFile("old.cache");
        final AudioCacheService service = AudioCacheServiceTest.bind();
        // An item that exists only in the current cache, so the test can check that a merge keeps
        // it next to the items loaded from the file.
        service.setItemStatus("http://127.0.0.1/current.mp3", CacheItemStatus.QUEUED);
        final Broadcasts broadcasts = new Broadcasts("com.example.app.AudioCache.broadcast.LOADED");

        // The loader is started directly with merge-and-delete set, bypassing the service's own
        // start handling.
        Robolectric.buildService(AudioCacheLoader.class, loadIntent("old.cache", true)).create().startCommand(0, 1);

        broadcasts.await("com.example.app.AudioCache.broadcast.LOADED");
        assertTrue(service.isCached(KEY));
        assertTrue(service.hasItem("http://127.0.0.1/current.mp3"));
        // Deletion is polled rather than asserted at once, because it is expected after the LOADED
        // broadcast and may not have happened when the broadcast arrives.
        Broadcasts.waitUntil("the file's deletion", () -> !file.exists());
        // After a merge load, the deleted file is expected to be flagged in the service's shared
        // preferences under a key made from its name.
        assertTrue(app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_old.cache", false));
    }

    @Test
    public void aDownloadTaggedForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        // A local server that returns 100 zero bytes as audio/mpeg, which is enough for the
        // download to succeed.
        final HttpServer server = FileDownloaderTest.serve(200, "audio/mpeg", new byte[100]);
        try {
            final AudioCacheService service = AudioCacheServiceTest.bind();
            // Two empty maps are registered under file names, so the download can be tagged for
            // one cache while the other is current.
            AudioCacheService.registerCache("first.cache", new AudioCacheMap(4, null));
            AudioCacheService.registerCache("second.cache", new AudioCacheMap(4, null));
            // The download is requested while first.cache is current, then the cache is switched
            // to second.cache before the downloader runs. The finished item therefore belongs to a
            // cache that is no longer current.
            service.switchCache("first.cache", false);
            final String uri = FileDownloaderTest.uri(server);
            service.requestDownload(uri);
            service.switchCache("second.cache", false);
            final Broadcasts broadcasts = new Broadcasts("com.example.app.AudioCache.broadcast.DOWNLOADED");

            Broadcasts.startNext(FileDownloader.class);
            // FileDownloader starts AudioCacheUpdater only after its own work finishes. The test
            // waits until that start is recorded before it runs it.
            Broadcasts.waitUntil("AudioCacheUpdater", () -> shadowOf(app).peekNextStartedService() != null);
            Broadcasts.startNext(AudioCacheUpdater.class);

            final String path = broadcasts.await("com.example.app.AudioCache.broadcast.DOWNLOADED")
                    .getStringExtra("com.example.app.extra.TO_PATH");
            // The result is checked in the file of the cache that was current when the download
            // was requested.
            final AudioCacheMap recorded = readFile("first.cache");
            assertTrue(recorded.isCached(uri));
            assertEquals(path, recorded.getPath(uri));
            assertEquals(CacheItemStatus.DOWNLOADED, recorded.getItem(uri).status);
            // The cache that is current now must not gain the item, so the record went only to
            // first.cache.
            assertFalse(service.hasItem(uri));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void theLoaderReportsAMissingFileAnUnreadableFileAndEchoesMergeAndDelete() throws Exception {
        AudioCacheServiceTest.bind();
        final Broadcasts broadcasts = new Broadcasts("com.example.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND",
                "com.example.app.AudioCacheLoader.broadcast.ERROR");
        // Creates a file whose bytes are not a readable cache file, so the loader reaches its
        // error path rather than its not-found path.
        final FileOutputStream out = new FileOutputStream(app.getFileStreamPath("broken.cache"));
        out.write("not a zip".getBytes("UTF-8"));
        out.close();

        // Two loaders run: a merge load of a file that does not exist, and a plain load of the
        // unreadable file. Each one must send its own broadcast.
        Robolectric.buildService(AudioCacheLoader.class, loadIntent("missing.cache", true)).create().startCommand(0, 1);
        Robolectric.buildService(AudioCacheLoader.class, loadIntent("broken.cache", false)).create().startCommand(0, 1);

        // The not-found broadcast must echo the merge-and-delete flag of its request, here true.
        assertTrue(broadcasts.await("com.example.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND")
                .getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false));
        assertEquals("broken.cache", broadcasts.await("com.example.app.AudioCacheLoader.broadcast.ERROR")
                .getStringExtra("com.example.app.extra.FILENAME"));
        // A merge load of a missing file is only recorded.
        assertTrue(app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_missing.cache", false));
    }

    @Test
    public void theSaverReportsAnErrorWhereNoCacheIsRegistered() throws Exception {
        // No service is bound and nothing is registered under the name, so the saver has no map to
        // write.
        final Broadcasts broadcasts = new Broadcasts("com.example.app.AudioCacheSaver.broadcast.ERROR");

        Robolectric.buildService(AudioCacheSaver.class, new Intent()
                .putExtra("com.example.app.extra.FILENAME", "unregistered.cache")).create().startCommand(0, 1);

        assertEquals("unregistered.cache", broadcasts.await("com.example.app.AudioCacheSaver.broadcast.ERROR")
                .getStringExtra("com.example.app.extra.FILENAME"));
        // The error must leave no file behind under the requested name.
        assertFalse(app.getFileStreamPath("unregistered.cache").exists());
    }

    @Test
    public void eachServiceDestroyedBeforeItsWorkReportsCancelled() throws Exception {
        saveFile("cancelled.cache");
        // Registers the map read from the file under the same name, so the updater would have a
        // registered cache to change if it ran its work.
        AudioCacheService.registerCache("cancelled.cache", readFile("cancelled.cache"));
        final Broadcasts broadcasts = new Broadcasts("com.example.app.AudioCacheSaver.broadcast.CANCELLED",
                "com.example.app.AudioCacheLoader.broadcast.CANCELLED", "com.example.app.AudioCacheUpdater.broadcast.CANCELLED");
        // One intent carries every extra that the saver, the loader and the updater read, so the
        // same intent can drive all three.
        final Intent intent = new Intent("com.example.app.AudioCacheUpdater.action.SET_DOWNLOADED")
                .putExtra("com.example.app.extra.FILENAME", "cancelled.cache")
                .putExtra("com.example.app.extra.AUDIO_CACHE_FILENAME", "cancelled.cache")
                .putExtra("com.example.app.extra.KEY", "http://127.0.0.1/b.mp3");

        // Each service is created and destroyed before onHandleIntent is called directly. Work
        // that arrives after destruction must report CANCELLED instead of running.
        Robolectric.buildService(AudioCacheSaver.class, intent).create().destroy().get().onHandleIntent(intent);
        Robolectric.buildService(AudioCacheLoader.class, intent).create().destroy().get().onHandleIntent(intent);
        Robolectric.buildService(AudioCacheUpdater.class, intent).create().destroy().get().onHandleIntent(intent);

        broadcasts.await("com.example.app.AudioCacheSaver.broadcast.CANCELLED");
        broadcasts.await("com.example.app.AudioCacheLoader.broadcast.CANCELLED");
        broadcasts.await("com.example.app.AudioCacheUpdater.broadcast.CANCELLED");
        // The cancelled updater must not have added b.mp3 to the cache file.
        assertFalse(readFile("cancelled.cache").hasItem("http://127.0.0.1/b.mp3"));
    }
}
