/*
 * Receives a key and its new status from AudioCacheMap.setStatus, only when the status actually
 * changes.
 */
package com.ralvevo.umer0104;

import com.ralvevo.umer0104.CacheItem.CacheItemStatus;

public interface CacheStatusListener {
    void onStatusChanged(String key, CacheItemStatus status);
}
