/*
 * Runs AudioCacheMap under Robolectric, either with no listener or with one that records
 * evictions. The tests check the empty answers for unknown keys and the file name createPath
 * derives from a uri. They also check how merge settles a key held by both maps. The last test
 * covers least-recently-used eviction, which deletes and reports only a file that exists.
 */
package com.ralvevo.umer0104;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    @Test
    public void unknownKeysGiveEmptyAnswersAndASetterAddsTheItem() {
        // With no listener and a capacity of four, nothing here is evicted.
        final AudioCacheMap map = new AudioCacheMap(4, null);
        assertFalse(map.hasItem("k"));
        assertFalse(map.isCached("k"));
        // An unknown key or path gives empty strings, and an unknown key gives an item whose key
        // is empty, never null.
        assertEquals("", map.getPath("k"));
        assertEquals("", map.getKey("/p"));
        assertEquals("", map.getItem("k").key);

        map.setPath("k", "/p");

        assertTrue(map.hasItem("k"));
        assertEquals("k", map.getKey("/p"));
    }

    @Test
    public void createPathNamesTheFileAfterTheUriAndSkipsATakenPath() {
        final AudioCacheMap map = new AudioCacheMap(4, null);
        final String path = map.createPath("http://127.0.0.1/music/b%20c.mp3?x=1");
        // The query is dropped and the percent sign becomes an underscore, so ".../b%20c.mp3?x=1"
        // gives "b_20c.mp3" inside the map's directory.
        assertEquals(new File(map.getDirectory(), "b_20c.mp3").getAbsolutePath(), path);

        map.setPath("other", path);

        // Once another key owns that path, the same uri must yield a different path, so two keys
        // never share a file.
        assertNotEquals(path, map.createPath("http://127.0.0.1/music/b%20c.mp3?x=1"));
    }

    @Test
    public void mergeAddsTheOtherItemsAndTheirsReplaceThoseOfTheSameKey() {
        final AudioCacheMap map = new AudioCacheMap(4, null);
        map.setPath("k1", "/a1");
        map.setPath("k2", "/a2");
        final AudioCacheMap other = new AudioCacheMap(4, null);
        other.setPath("k2", "/b2");
        other.setPath("k3", "/b3");

        map.merge(other);

        assertEquals("/a1", map.getPath("k1"));
        // k2 is in both maps and takes the other map's path.
        assertEquals("/b2", map.getPath("k2"));
        assertEquals("/b3", map.getPath("k3"));
    }

    @Test
    public void aFullMapDropsTheLeastRecentlyUsedItemAndDeletesAFileThatExists() throws Exception {
        final List<String> deleted = new ArrayList<String>();
        final AudioCacheMap map = new AudioCacheMap(2, (key, path, ok) -> deleted.add(key + " " + ok));
        final File file = File.createTempFile("audio", ".mp3");
        map.setPath("k1", file.getPath());
        map.setPath("k2", "/no/such/file.mp3");
        // Reading k1 makes it the most recently used, so k2 becomes the eldest item.
        map.isCached("k1");

        // The third item overflows the capacity of two and evicts k2; its file doesn't exist, so
        // the listener is not called.
        map.setPath("k3", "");
        assertFalse(map.hasItem("k2"));
        assertTrue(deleted.isEmpty());

        // The fourth item evicts k1, whose real file is deleted and reported with true.
        map.setPath("k4", "");
        assertFalse(map.hasItem("k1"));
        assertFalse(file.exists());
        assertEquals(List.of("k1 true"), deleted);
    }
}
