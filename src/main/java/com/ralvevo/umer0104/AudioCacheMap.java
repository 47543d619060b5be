/*
 * Keeps cache items in a LinkedHashMap in access order, with a fixed capacity set at construction.
 * Lookups through get count as use and move an item to the end. Setters create a missing item
 * through item(), and that can push out the eldest. Eviction deletes the evicted item's file and
 * reports it to the delete listener, while status changes go to statusListener. write and read
 * store the items as one JSON array inside a zip entry, so reading into a fresh map keeps the
 * least-recently-used order.
 */
package com.ralvevo.umer0104;

import android.os.Environment;

import com.ralvevo.umer0104.CacheItem.CacheItemStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * The cache's items by key (the download uri), least recently used first. Adding an item to a
 * full map drops the least recently used one and deletes its file. The services that save, load
 * and update cache files use it from their worker threads, so every access is synchronized.
 */
public class AudioCacheMap {

    /**
     * Called after an evicted item's file was found and a delete was tried; deleted is the result
     * of File.delete.
     */
    public interface FileDeleteListener {
        void onFileDeleted(String key, String path, boolean deleted);
    }

    /**
     * Its capacity is 0, so it stays empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Package-visible and set from outside. setStatus calls it while holding this map's lock, and
     * removeEldestEntry calls the delete listener under the same lock.
     */
    CacheStatusListener statusListener;
    FileDeleteListener deleteListener;

    private final LinkedHashMap<String, CacheItem> items;

    /**
     * capacity is the most items kept; a put that makes the size exceed it removes one item.
     */
    public AudioCacheMap(final int capacity, FileDeleteListener listener) {
        deleteListener = listener;
        // Access order: every get moves the item to the end, so the eldest is the least recently
        // used.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {

            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // LinkedHashMap calls this after each put of a new key, so size() already counts
                // that key: with capacity 2, the third key gives size 3 and the eldest is removed.
                if (size() <= capacity) {
                    return false;
                }
                final CacheItem item = eldest.getValue();
                final File f = new File(item.path);
                // An item with an empty path, or whose file is missing, is dropped without a
                // delete and without calling the listener.
                if ((item.path.length() > 0) && f.exists()) {
                    final boolean deleted = f.delete();
                    if (deleteListener != null) {
                        deleteListener.onFileDeleted(item.key, item.path, deleted);
                    }
                }
                // With capacity 0 the item just added is itself the eldest, so EMPTY drops every
                // put at once.
                return true;
            }
        };
    }

    /**
     * The item of the key, added with default values when the key is unknown.
     */
    private CacheItem item(String key) {
        // get, not containsKey, so finding the item also marks it most recently used.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            // This put can evict the eldest item and delete its file. On EMPTY the returned item
            // is already out of the map, so setters store nothing.
            items.put(key, item);
        }
        return item;
    }

    /**
     * Returns a copy, so callers can iterate without the lock. It is ordered least recently used
     * first, and building it leaves the order unchanged.
     */
    synchronized List<CacheItem> items() {
        return new ArrayList<CacheItem>(items.values());
    }

    public synchronized boolean hasItem(String key) {
        // containsKey does not count as use, unlike isCached, getPath and getItem.
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        final CacheItem item = items.get(key);
        return (item != null) && item.cached;
    }

    /**
     * Gives "" both for an unknown key and for an item without a path.
     */
    public synchronized String getPath(String key) {
        final CacheItem item = items.get(key);
        return (item != null) ? item.path : "";
    }

    /**
     * A linear scan; iterating the values leaves the access order as it is. The first match wins,
     * and the result is "" when no item has the path.
     */
    public synchronized String getKey(String path) {
        for (CacheItem item : items.values()) {
            if (item.path.equals(path)) {
                return item.key;
            }
        }
        return "";
    }

    /**
     * Never null: an unknown key gives a fresh keyless item that is not in the map, so changes
     * made to it are lost.
     */
    public synchronized CacheItem getItem(String key) {
        final CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    /**
     * Setters first add an unknown key with defaults, so calling one can evict another item.
     */
    public synchronized void setCached(String key, boolean cached) {
        item(key).cached = cached;
    }

    public synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    public synchronized void setSize(String key, int size) {
        item(key).size = size;
    }

    /**
     * Only a status that differs from the item's current one calls statusListener.
     */
    public synchronized void setStatus(String key, CacheItemStatus status) {
        final CacheItem item = item(key);
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    public synchronized void setSizeAndStatus(String key, int size, CacheItemStatus status) {
        setSize(key, size);
        setStatus(key, status);
    }

    /**
     * Not synchronized, since it reads no map state; this method does not create the directory.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
    }

    /**
     * A path in getDirectory() named after the uri's last segment, for example
     * "http://host/a/b.mp3?x=1" gives "b.mp3", or "1_b.mp3" where a key has that path or a file is
     * already there.
     */
    public synchronized String createPath(String uri) {
        String name = uri.replaceAll("[?#].*", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // A uri ending in "/" leaves an empty name here.
        if (name.length() == 0) {
            name = "audio";
        }
        final String directory = getDirectory();
        File f = new File(directory, name);
        // The number rises until neither a file nor a key uses the path: with b.mp3 and 1_b.mp3
        // taken, 2_b.mp3 is returned.
        for (int i = 1; f.exists() || (getKey(f.getAbsolutePath()).length() > 0); i++) {
            f = new File(directory, i + "_" + name);
        }
        return f.getAbsolutePath();
    }

    /**
     * Puts each item of other into this map, replacing an item of the same key.
     */
    public void merge(AudioCacheMap other) {
        // Copies other under its own lock before taking this map's lock, so the two locks are
        // never held together.
        final List<CacheItem> otherItems = other.items();
        synchronized (this) {
            for (CacheItem item : otherItems) {
                // Stores the item object itself, so both maps then share it. A new key may evict
                // the eldest and delete its file.
                items.put(item.key, item);
            }
        }
    }

    /**
     * Writes the items, least recently used first, as a JSON array in the one entry of a zip
     * file.
     */
    public void write(File file) throws IOException {
        // The JSON is built from a snapshot before the file is opened, so a JSONException leaves
        // the file untouched.
        final JSONArray array = new JSONArray();
        try {
            for (CacheItem item : items()) {
                array.put(new JSONObject()
                        .put("key", item.key)
                        .put("path", item.path)
                        .put("cached", item.cached)
                        .put("status", item.status.name())
                        .put("size", item.size));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // FileOutputStream replaces any earlier content of the file.
        final ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
        try {
            zip.putNextEntry(new ZipEntry("items.json"));
            zip.write(array.toString().getBytes("UTF-8"));
            zip.closeEntry();
        } finally {
            // Closing finishes the zip even when writing failed.
            zip.close();
        }
    }

    /**
     * Adds the items of a file that write made. FileNotFoundException where there is no file.
     */
    public void read(File file) throws IOException {
        final ZipInputStream zip = new ZipInputStream(new FileInputStream(file));
        try {
            // Only the first entry is read; a zip with no entries is an IOException, not an empty
            // map.
            if (zip.getNextEntry() == null) {
                throw new IOException("No items in " + file);
            }
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final byte[] buffer = new byte[8192];
            int n;
            while ((n = zip.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            // Text that is not a JSON array throws JSONException, which is rethrown below as an
            // IOException.
            final JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            // Items are applied one at a time, so a bad object at position i leaves the items
            // before it added. A key already in the map is updated in place and moved to the end.
            // A file with more items than the capacity evicts its first items, deleting their
            // files.
            synchronized (this) {
                for (int i = 0; i < array.length(); i++) {
                    final JSONObject o = array.getJSONObject(i);
                    final CacheItem item = item(o.getString("key"));
                    item.path = o.getString("path");
                    item.cached = o.getBoolean("cached");
                    // valueOf throws IllegalArgumentException for an unknown name, which is caught
                    // below together with the JSON errors.
                    item.status = CacheItemStatus.valueOf(o.getString("status"));
                    item.size = o.getInt("size");
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        } finally {
            zip.close();
        }
    }
}
