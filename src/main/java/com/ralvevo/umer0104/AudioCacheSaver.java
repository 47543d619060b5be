/*
 * Saves a registered cache in the background under a foreground notification. The map registered
 * under the request's FILENAME is written to the app's private file of the same name, and the
 * outcome is broadcast.
 */
package com.ralvevo.umer0104;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the cache registered under FILENAME to the app's private file of that name, then
 * broadcasts SAVED, ERROR (no cache registered, or writing failed) or CANCELLED.
 */
public class AudioCacheSaver extends CancellableIntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver", true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
        final AudioCacheMap cache = AudioCacheService.findCache(filename);
        // ERROR stays unless a later branch replaces it, so both a missing cache and a failed
        // write end with it.
        String action = "com.example.app.AudioCacheSaver.broadcast.ERROR";
        // Checked once, before writing; a cancel during the write does not stop it.
        if (cancelled) {
            action = "com.example.app.AudioCacheSaver.broadcast.CANCELLED";
        } else if (cache != null) {
            try {
                cache.write(getFileStreamPath(filename));
                action = "com.example.app.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        broadcast(intent, action);
    }
}
