/*
 * A plain holder for one cache entry, whose package-visible fields AudioCacheMap sets directly. An
 * item starts with an empty path, not cached, READY and size 0.
 */
package com.ralvevo.umer0104;

/**
 * One entry of an AudioCacheMap, keyed by its download uri.
 */
public class CacheItem {

    public enum CacheItemStatus {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    String key;
    String path = "";
    boolean cached;
    CacheItemStatus status = CacheItemStatus.READY;
    int size;

    CacheItem(String key) {
        this.key = key;
    }

    /**
     * An item with no key, for lookups that find nothing.
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
