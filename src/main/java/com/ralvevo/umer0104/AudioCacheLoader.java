/*
 * Loads a saved cache file in the background. The file named by the request is read into a fresh
 * map of the default capacity. That map is registered with AudioCacheService only when reading
 * succeeded and no cancel arrived. Exactly one result broadcast follows.
 */
package com.ralvevo.umer0104;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a new AudioCacheMap and registers it under that
 * name, then broadcasts LOADED, FILE_NOT_FOUND, ERROR or CANCELLED. Each result echoes the
 * request's MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends CancellableIntentService {

    public AudioCacheLoader() {
        // false: loading runs without a foreground notification.
        super("AudioCacheLoader", false);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
        // There is no delete listener, so items this map evicts while reading are not reported.
        final AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        String action;
        try {
            // A cancel does not interrupt the read itself; cancelled is checked only after read
            // returns.
            cache.read(getFileStreamPath(filename));
            // A load cancelled while reading registers nothing.
            if (cancelled) {
                action = "com.example.app.AudioCacheLoader.broadcast.CANCELLED";
            } else {
                AudioCacheService.registerCache(filename, cache);
                action = "com.example.app.AudioCacheLoader.broadcast.LOADED";
            }
        } catch (FileNotFoundException e) {
            action = "com.example.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            action = "com.example.app.AudioCacheLoader.broadcast.ERROR";
        }
        broadcast(intent, action);
    }
}
