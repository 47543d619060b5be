/*
 * Marks one key as downloaded in a named cache file and writes the file back, on a worker thread
 * under a foreground notification. If a map is registered under that name, it is changed in place.
 * Otherwise the file, if it exists, is first read into a new map. An IOException from either
 * reading or writing gives ERROR.
 */
package com.ralvevo.umer0104;

import android.content.Intent;

import com.ralvevo.umer0104.CacheItem.CacheItemStatus;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: KEY becomes cached and
 * DOWNLOADED at PATH in the cache of AUDIO_CACHE_FILENAME (the registered one, else the file
 * read), and the file is written. SAVED, ERROR or CANCELLED carry the request's extras.
 */
public class AudioCacheUpdater extends CancellableIntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater", true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An intent with any other action is dropped without a broadcast.
        if ((intent == null) || !"com.example.app.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
        final String filename = intent.getStringExtra("com.example.app.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.example.app.extra.KEY");
        String action = "com.example.app.AudioCacheUpdater.broadcast.ERROR";
        if (cancelled) {
            action = "com.example.app.AudioCacheUpdater.broadcast.CANCELLED";
        } else {
            try {
                final File file = getFileStreamPath(filename);
                AudioCacheMap cache = AudioCacheService.findCache(filename);
                if (cache == null) {
                    cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                    // With no file, a new map holding only this key is written, which creates the
                    // file.
                    if (file.exists()) {
                        cache.read(file);
                    }
                }
                // Each setter adds the key when it is missing. setStatus also calls the map's
                // status listener when the status changes to DOWNLOADED.
                cache.setPath(key, intent.getStringExtra("com.example.app.extra.PATH"));
                cache.setCached(key, true);
                cache.setStatus(key, CacheItemStatus.DOWNLOADED);
                // The whole map is written, including every other item it holds.
                cache.write(file);
                action = "com.example.app.AudioCacheUpdater.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        broadcast(intent, action);
    }
}
