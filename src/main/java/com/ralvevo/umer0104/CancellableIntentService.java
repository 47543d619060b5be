/*
 * Base for the worker services. Each request runs on the IntentService worker thread, and
 * onDestroy sets a volatile flag that subclasses poll to stop early. Subclasses built with
 * inForeground true post an ongoing notification in onCreate. broadcast copies the request's
 * extras into a local broadcast of the given action; result and send let a subclass add extras
 * before sending.
 */
package com.ralvevo.umer0104;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * The services that download, save, load and update for AudioCacheService. Work in progress when
 * the service is destroyed stops and reports CANCELLED. Results are local broadcasts that carry
 * the extras of their request.
 */
abstract class CancellableIntentService extends IntentService {

    /**
     * Written by onDestroy on the main thread and read by the worker, hence volatile; nothing here
     * clears it.
     */
    volatile boolean cancelled;

    /**
     * Set for the services started with ContextCompat.startForegroundService: they show a
     * notification on the channel that AudioCacheService creates until they stop.
     */
    private final boolean inForeground;

    CancellableIntentService(String name, boolean inForeground) {
        super(name);
        this.inForeground = inForeground;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (inForeground) {
            final Notification notification = new NotificationCompat.Builder(this, "audio_cache")
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_notify_sync)
                    .setOngoing(true)
                    .build();
            // The notification id comes from resources and is the same for every foreground
            // subclass.
            startForeground(R.id.audio_cache_file_notification, notification);
        }
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    void broadcast(Intent request, String action) {
        send(result(request, action));
    }

    static Intent result(Intent request, String action) {
        final Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras(Intent) copies all of the request's extras, so receivers can match a result to
        // its request.
        broadcastIntent.putExtras(request);
        return broadcastIntent;
    }

    void send(Intent broadcastIntent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
