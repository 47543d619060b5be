/*
 * Key-based lookups on the audio cache: whether an item exists, whether it is cached, and the path
 * of its file.
 */
package com.ralvevo.umer0104;

/**
 * What a bound client asks of the audio cache.
 */
public interface AudioCacheApi {
    boolean isCached(String key);

    String getCachedPath(String key);

    boolean hasItem(String key);
}
