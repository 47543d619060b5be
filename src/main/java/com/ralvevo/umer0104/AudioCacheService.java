/*
 * Keeps an in-memory map of audio items keyed by source URI, downloads missing files by starting
 * FileDownloader, and saves or loads whole maps by starting AudioCacheSaver and AudioCacheLoader
 * under a cache file name. Those workers answer through local broadcasts. Four inner receivers,
 * registered in onCreate and removed in onDestroy, turn the answers into item status changes,
 * bookkeeping and this service's own broadcasts. The shared state is currentCache with
 * currentFileName, a static registry of maps by file name, pendingUris with activeDownloads (which
 * keep the foreground download notification up until the last download ends), and lastChangeTime
 * against lastSaveTime, which decides whether a save is due. Saves and loads of a name already in
 * flight are dropped, using savingFileName and loadingFileName.
 */
package com.ralvevo.umer0104;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.ralvevo.umer0104.AudioCacheMap.FileDeleteListener;
import com.ralvevo.umer0104.CacheItem.CacheItemStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi by delegating each query and setter to currentCache. Once onDestroy has
 * set that map to null, the queries return false, an empty string or an empty item instead.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * One id serves both channel creation in onCreate and the shared notification builder. On API
     * 26 and later a notification is shown only on a channel that exists, so the two uses must
     * stay equal.
     */
    private static final String AUDIO_CACHE_NOTIFICATION_CHANNEL_ID = "audio_cache";

    /**
     * Static, so it outlives any one service instance: onDestroy detaches and drops currentCache
     * but leaves registry entries in place. It is created lazily by registerCache, and findCache
     * returns null until then.
     */
    private static Map<String,AudioCacheMap> cacheRegistry = null;

    /**
     * Name whose save is in flight, or empty. startSaver skips a second save of the same name, and
     * saver broadcasts for any other name are ignored. It is reset to empty in onCreate and
     * onDestroy.
     */
    private String savingFileName;

    /**
     * Name whose load is in flight, or empty. Loader broadcasts are matched against it, and
     * loadCache skips a repeat request for it.
     */
    private String loadingFileName;

    /**
     * Name the in-memory map belongs to. It is empty until switchCache sets it. SAVE_CACHE and
     * LOAD_CACHE commands without a name fall back to it, and it is stamped on every download
     * intent so downloader replies can be matched to this map.
     */
    String currentFileName = "";
    /**
     * Name of a load to run once the current save ends. Each saver outcome for the saving name
     * starts loadCache with it when it is non-empty, then clears it. Starting or finishing a load
     * of that name also clears it.
     */
    private String queuedFileName = "";

    /**
     * Delete listener handed to each map this service creates or adopts. A successful removal of a
     * map's file becomes a DELETED broadcast; a failure becomes an error broadcast carrying the
     * localized message with the path.
     */
    private FileDeleteListener cacheEventListener = new FileDeleteListener() {

        @Override
        public void onFileDeleted(String key, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Field initializers run in textual order, so itemStatusListener is still null here while
     * cacheEventListener is already set. That is why onCreate attaches the status listener
     * afterwards.
     */
    AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), cacheEventListener);
    /**
     * Set by a bound client through setCacheStatusListener; null when no client listens.
     */
    private CacheStatusListener externalListener;

    /**
     * Stamped by every item status change and by each completed load or merge. hasUnsavedChanges
     * compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Stamped only when a SAVED broadcast for savingFileName arrives. Example: a change at 1000 ms
     * and a save at 900 ms count as unsaved; equal times count as saved.
     */
    private long lastSaveTime;

    /**
     * Each receiver field is non-null only while that receiver is registered. onCreate registers a
     * receiver only when its field is null, and onDestroy unregisters it and nulls the field.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Process-local broadcast manager. All worker results arrive through it and all of this
     * service's own broadcasts leave through it.
     */
    LocalBroadcastManager broadcastManager;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * URIs whose download was handed off or seen starting, each counted once in activeDownloads.
     * It is created lazily and set back to null when emptied, which isPending treats as empty.
     */
    private Set<String> pendingUris;

    private NotificationManager notificationManager;
    /**
     * Built once by getDownloadNotificationBuilder and reused, so text and progress set by one
     * caller stay on it for the next.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads holding the foreground notification. Each decrement clamps it at zero,
     * and reaching zero removes the notification with stopForeground(true).
     */
    private int activeDownloads;

    public AudioCacheService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Return a binder linked to this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * The broadcast manager is fetched first because every receiver below registers with it. The
     * channel is created before any foreground notification can be posted.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from API 26. This one has low importance, is hidden on the lock
        // screen, and shows no badge, lights or vibration, so frequent progress updates stay
        // quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //set Notification Channel
            NotificationChannel mChannel = new NotificationChannel(AUDIO_CACHE_NOTIFICATION_CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }

        // Replaces the map when it is missing or is the shared EMPTY instance, so the status
        // listener below is never attached to EMPTY.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(defaultCacheSize(), cacheEventListener);
        }
        // Must happen here rather than in the field initializer, since itemStatusListener was
        // still null when currentCache was built.
        currentCache.statusListener = itemStatusListener;

        // Listens for the five FileDownloader result actions; FileDownloaderReceiver tells them
        // apart.
        if (downloaderReceiver == null) {
            // setup broadcast receiver
            final IntentFilter actionFilter = new IntentFilter("com.example.app.FileDownloader.broadcast.DOWNLOADED");
            actionFilter.addAction("com.example.app.FileDownloader.broadcast.DOWNLOADING");
            actionFilter.addAction("com.example.app.FileDownloader.broadcast.PROGRESS");
            actionFilter.addAction("com.example.app.FileDownloader.broadcast.CANCELLED");
            actionFilter.addAction("com.example.app.FileDownloader.broadcast.ERROR");
            actionFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, actionFilter);
            }
        }

        // Listens for the three save outcomes, and starts with no save in flight.
        if (saverReceiver == null) {
            // setup broadcast receiver
            final IntentFilter actionFilter = new IntentFilter("com.example.app.AudioCacheSaver.broadcast.SAVED");
            actionFilter.addAction("com.example.app.AudioCacheSaver.broadcast.CANCELLED");
            actionFilter.addAction("com.example.app.AudioCacheSaver.broadcast.ERROR");
            actionFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, actionFilter);
                savingFileName = "";
            }
        }

        // Listens for the four load outcomes, and starts with no load in flight.
        if (loaderReceiver == null) {
            // setup broadcast receiver
            final IntentFilter actionFilter = new IntentFilter("com.example.app.AudioCacheLoader.broadcast.LOADED");
            actionFilter.addAction("com.example.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            actionFilter.addAction("com.example.app.AudioCacheLoader.broadcast.CANCELLED");
            actionFilter.addAction("com.example.app.AudioCacheLoader.broadcast.ERROR");
            actionFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, actionFilter);
                loadingFileName = "";
            }
        }

        // Listens for the answers to SET_DOWNLOADED requests, which the downloader receiver sends
        // for replies stamped with another cache file.
        if (updaterReceiver == null) {
            // setup broadcast receiver
            final IntentFilter actionFilter = new IntentFilter("com.example.app.AudioCacheUpdater.broadcast.SAVED");
            actionFilter.addAction("com.example.app.AudioCacheUpdater.broadcast.CANCELLED");
            actionFilter.addAction("com.example.app.AudioCacheUpdater.broadcast.ERROR");
            actionFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, actionFilter);
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Returning true makes the system call onRebind, rather than onBind, when clients bind to this
     * instance again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // All clients have unbound with unbindService()
        return true;
    }

    /**
     * Receivers are removed first so no late worker broadcast reaches a service being torn down.
     * The listeners are detached from the map because it can stay in the static registry after
     * this instance is gone.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run before currentCache is set to null below: startSaver needs both a non-null map
        // and currentFileName, and registers the map under that name for the saver.
        saveIfChanged();

        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;

        super.onDestroy();
    }

    /**
     * START and SET_ITEM only start the service. START_NOT_STICKY tells the system not to recreate
     * the service after killing it unless further start requests are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("com.example.app.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.example.app.AudioCache.action.SAVE_CACHE")) {
            // Falls back to currentFileName when the extra is missing or empty. If both are empty
            // the name stays null or empty, and startSaver then does nothing.
            String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
            if ((filename == null) || (filename.length() == 0)) {
                if ((currentFileName != null) && (currentFileName.length() > 0)) {
                    filename = currentFileName;
                }
            }
            // With ONLY_IF_CHANGED set, the save is skipped unless lastChangeTime is later than
            // lastSaveTime; without it, the save is requested regardless.
            final boolean onlyIfChanged = intent.getBooleanExtra("com.example.app.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveToCache(filename);
            }
        } else if (action.equals("com.example.app.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
            // The same fallback as for saving. loadCache ignores a null or empty result, and a
            // name already loading.
            if ((filename == null) || (filename.length() == 0)) {
                if ((currentFileName != null) && (currentFileName.length() > 0)) {
                    filename = currentFileName;
                }
            }
            loadCache(filename);
        } else if (action.equals("com.example.app.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.example.app.AudioCache.action.DOWNLOAD")) {
            // Extras missing from the intent give a null uri, false for both flags and a null
            // autoplay intent. download accepts each of these.
            final String uri = intent.getStringExtra("com.example.app.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.example.app.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.example.app.extra.AUTOPLAY", false);
            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.app.extra.AUTOPLAY_INTENT");
            download(uri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.example.app.AudioCache.action.DELETE")) {
            final String uri = intent.getStringExtra("com.example.app.extra.FROM_URI");
            deleteCacheFile(uri);
        }
        return START_NOT_STICKY;
    }

    /**
     * Returns true when a map exists, the key is non-empty, ConnectivityChecker reports a
     * connection and the key is cached. True means the request was taken: the file may still be
     * deleted later, or not at all when the stored path is empty. In every other case it returns
     * false without touching the map.
     */
    public boolean deleteCacheFile(final String key) {
        if (currentCache != null) {
            if ((key != null) && (key.length() > 0)) {
                if (ConnectivityChecker.isConnected()) {
                    if (currentCache.isCached(key)) {
                        final String cachedFilePath = currentCache.getPath(key);
                        if ((cachedFilePath != null) && (cachedFilePath.length() > 0)) {
                            final File f = new File(cachedFilePath);
                            if (f.exists()) {
                                // FileDeleteTask reports its outcome through the callback. The map
                                // is updated and DELETED is broadcast only there, using the path
                                // captured before the task was started.
                                final FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {

                                    @Override
                                    public void onDeleted(boolean success) {
                                        if (success) {
                                            // The service may have been destroyed meanwhile.
                                            if (currentCache != null) {
                                                currentCache.setCached(key, false);
                                                currentCache.setStatus(key, CacheItemStatus.READY);
                                            }
                                            broadcastDeleted(key, cachedFilePath);
                                        } else {
                                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, cachedFilePath));
                                        }
                                    }

                                });
                                task.execute(cachedFilePath);
                            } else {
                                // The file is already gone, so the entry is brought in line at
                                // once: marked not cached and READY. No DELETED broadcast is sent
                                // in this case.
                                currentCache.setCached(key, false);
                                currentCache.setStatus(key, CacheItemStatus.READY);
                            }
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * A plain request: no overwrite and no autoplay. The result is whatever download returns for
     * the uri.
     */
    public boolean requestDownload(final String uri) {
        return download(uri, false, false, null);
    }

    /**
     * Returns true if the uri is already pending, is already cached with its file present (unless
     * overwrite is set), or a download was submitted. Otherwise it returns false. The foreground
     * notification and activeDownloads are raised before any of these checks, and lowered again
     * when no download was submitted.
     */
    public boolean download(final String uri, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent) {
        boolean result = false;
        // A uri already pending returns true at the bottom without touching the counter or the
        // notification, so repeated requests for one uri are counted once.
        if (!isPending(uri)) {
            // Display a progress notification while downloading.
            final NotificationCompat.Builder builder = getDownloadNotificationBuilder()
                .setContentText("")
                ;

            // This raises activeDownloads before any check; the block after the checks gives the
            // increment back when nothing became pending. Example: a cached uri with its file
            // present moves the count 0 to 1, returns true, is not pending, and drops it back to
            // 0. A submitted download leaves the count at 1 until a result receiver lowers it.
            startForegroundNotification(builder.build());
            // Submit an intent to FileDownloader
            final AudioCacheMap cache = currentCache;
            if (cache != null) {
                if ((uri != null) && (uri.length() > 0)) {
                    // overwrite skips this check. A cached entry whose file has vanished also
                    // falls through, and is downloaded again.
                    if (!overwrite && cache.isCached(uri)) {
                        final String cachePath = cache.getPath(uri);
                        final File f = new File(cachePath);
                        if (f.exists()) {
                            currentCache.setStatus(uri, CacheItemStatus.READY);
                            broadcastAlreadyInCache(uri, cachePath);
                            result = true;
                        }
                    }
                    if (!result) {
                        // File is not in cache and not currently downloading
                        if (ConnectivityChecker.isConnected()) {
                            // Setting the status through the map fires itemStatusListener, which
                            // stamps lastChangeTime and broadcasts STATUS_CHANGE.
                            currentCache.setStatus(uri, CacheItemStatus.QUEUED);
                            // Ensure the directory exists
                            final File dir = new File(cache.getDirectory());
                            // Creates the map's directory, including parents, before a path inside
                            // it is chosen.
                            dir.mkdirs();
                            // The fresh path is stored in the map first, so TO_PATH below reads
                            // back the stored value.
                            final String tempPath = cache.createPath(uri);
                            cache.setPath(uri, tempPath);
                            final Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);
                            downloadIntent.putExtra("com.example.app.extra.FROM_URI", uri);
                            downloadIntent.putExtra("com.example.app.extra.TO_PATH", cache.getPath(uri));
                            downloadIntent.putExtra("com.example.app.extra.ACCEPT_HEADER", "audio/*"); // Accept all audio files
                            downloadIntent.putExtra("com.example.app.extra.AUTOPLAY", autoplay);
                            // The downloader receiver compares this extra on incoming broadcasts
                            // with currentFileName, to tell replies for the map in memory from
                            // replies for another cache file.
                            downloadIntent.putExtra("com.example.app.extra.AUDIO_CACHE_FILENAME", currentFileName);
                            downloadIntent.putExtra("com.example.app.extra.TIMESTAMP", System.currentTimeMillis());
                            if (autoplayIntent != null) {
                                downloadIntent.putExtra("com.example.app.extra.AUTOPLAY_INTENT", autoplayIntent);
                            }
                            // The downloader is given false whatever the overwrite argument was;
                            // that argument only governs the cache check above.
                            downloadIntent.putExtra("com.example.app.extra.OVERWRITE", false);
                            // text/html is listed as unacceptable, alongside the audio Accept
                            // header above.
                            final ArrayList<String> blockedTypes = new ArrayList<String>();
                            blockedTypes.add("text/html");
                            downloadIntent.putStringArrayListExtra("com.example.app.extra.UNACCEPTABLE_MIME_TYPES", blockedTypes);
                            startService(downloadIntent);
                            // The uri becomes pending only once the downloader has been started,
                            // which is what keeps the counter increment in the check below.
                            addPendingUri(uri);
                            result = true;
                        }
                    }
                }
            }
            // A submitted download keeps its increment; any other outcome gives it back. The
            // notification is removed when no downloads remain.
            if (!isPending(uri)) {
                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    stopForeground(true);
                }
            }
        } else {
            result = true;
        }
        return result;
    }

    /**
     * A reply is handled when it is stamped with currentFileName, or when the current map already
     * has an item for its uri; anything else is dropped. A DOWNLOADED reply stamped with another
     * name is also forwarded to AudioCacheUpdater, so that file's map can record it.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            boolean isCurrentCache = false;
            // A missing stamp never matches, so such replies depend on the hasItem check alone.
            final String cacheFilename = intent.getStringExtra("com.example.app.extra.AUDIO_CACHE_FILENAME");
            if ((cacheFilename != null) && cacheFilename.equals(currentFileName)) {
                isCurrentCache = true;
            }

            if ("com.example.app.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String uri = intent.getStringExtra("com.example.app.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    boolean ok = isCurrentCache;
                    if (!ok) {
                        ok = currentCache.hasItem(uri);
                    }
                    if (ok) {
                        // The path comes from the downloader's extra and is only passed on in the
                        // DOWNLOADING broadcast; the map keeps the path set in download.
                        final String path = intent.getStringExtra("com.example.app.extra.TO_PATH");
                        // Update cache to signal that the download has started.
                        currentCache.setStatus(uri, CacheItemStatus.DOWNLOADING);
                        // The uri is tracked and counted even when the download was started
                        // elsewhere, so later results can find it pending.
                        if (!isPending(uri)) {
                            addPendingUri(uri);
                            activeDownloads++;
                        }
                        broadcastDownloading(uri, path);
                    }
                }
            } else if ("com.example.app.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String uri = intent.getStringExtra("com.example.app.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    boolean isOkay = isCurrentCache;
                    if (!isOkay) {
                        isOkay = currentCache.hasItem(uri);
                    }
                    if (isOkay) {
                        final String path = intent.getStringExtra("com.example.app.extra.TO_PATH");
                        // The item is marked cached before its status changes, so listeners told
                        // of DOWNLOADED already see it cached.
                        currentCache.setCached(uri, true);
                        currentCache.setStatus(uri, CacheItemStatus.DOWNLOADED);
                        // Send the autoplay intent if requested
                        final boolean autoplay = intent.getBooleanExtra("com.example.app.extra.AUTOPLAY", false);
                        if (autoplay) {
                            // The autoplay PendingIntent travels inside the downloader's
                            // broadcast. A cancelled one is dropped without any report.
                            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.app.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignored
                                }
                            }
                        }
                        // Decided before the uri is removed from pendingUris below, because
                        // isPending would be false afterwards. Example: a reply stamped with
                        // another file for a uri that is pending here is counted down; one neither
                        // current nor pending leaves the counter alone.
                        boolean decrementDownloads = isCurrentCache;
                        if (!decrementDownloads) {
                            decrementDownloads = isPending(uri);
                        }
                        if (pendingUris != null) {
                            pendingUris.remove(uri);
                            if (pendingUris.isEmpty()) {
                                pendingUris = null;
                            }
                        }
                        broadcastDownloaded(uri, path);
                        if (decrementDownloads) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // When the last download ends, any status changes are saved first
                                // and the foreground notification is then removed.
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs apart from the block above, so a reply stamped with another file whose
                    // uri also exists in the current map updates this map and is still forwarded.
                    // Forwarding needs a non-empty stamp, uri and path.
                    if (!isCurrentCache) {
                        final String path = intent.getStringExtra("com.example.app.extra.TO_PATH");
                        if ((cacheFilename != null) && !cacheFilename.isEmpty() &&
                            (uri != null) && !uri.isEmpty() && (path != null) && !path.isEmpty()) {
                            Intent setDownloadedIntent = new Intent(
                                    "com.example.app.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    AudioCacheService.this.getApplicationContext(),
                                    AudioCacheUpdater.class
                            );
                            if (intent != null) {
                                // The original extras are copied first, so the three explicit
                                // extras that follow replace any of the same name.
                                setDownloadedIntent.putExtras(intent.getExtras());
                            }
                            setDownloadedIntent.putExtra("com.example.app.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            setDownloadedIntent.putExtra("com.example.app.extra.KEY", uri);
                            setDownloadedIntent.putExtra("com.example.app.extra.PATH", path);
                            // ContextCompat uses startForegroundService on API 26 and later and
                            // plain startService before. The updater's answer arrives at
                            // AudioCacheUpdaterReceiver.
                            ContextCompat.startForegroundService(AudioCacheService.this, setDownloadedIntent);
                        }
                    }
                }
            } else if ("com.example.app.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Progress only updates the shared notification; the map, the pending set and the
                // counter are left alone.
                final String uri = intent.getStringExtra("com.example.app.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    boolean isOkay = isCurrentCache;
                    if (!isOkay) {
                        isOkay = currentCache.hasItem(uri);
                    }
                    if (isOkay) {
                        // Missing extras default to 0, and the casts below keep only the low 32
                        // bits of each count.
                        final long progressBytes = intent.getLongExtra("com.example.app.extra.PROGRESS_BYTES", 0L);
                        final long totalBytes = intent.getLongExtra("com.example.app.extra.TOTAL_BYTES", 0L);
                        final String path = intent.getStringExtra("com.example.app.extra.TO_PATH");
                        // The title is the last path segment after '/', or after a backslash when
                        // there is no '/'. Example: a path ending in /cache/a.mp3 gives a.mp3. A
                        // path with neither separator is shown whole, and a null path gives an
                        // empty title.
                        String title = "";
                        if (path != null) {
                            title = path;
                            int slash = title.lastIndexOf('/');
                            if (slash < 0) {
                                slash = title.lastIndexOf('\\');
                            }
                            if (slash >= 0) {
                                title = title.substring(slash + 1);
                            }
                        }
                        final NotificationCompat.Builder builder = getDownloadNotificationBuilder()
                                .setContentText(title)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                ;
                        // Uses the same id as startForeground, so it replaces the foreground
                        // notification in place instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, builder.build());
                    }
                }
            } else if ("com.example.app.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra("com.example.app.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    boolean isOkay = isCurrentCache;
                    if (!isOkay) {
                        isOkay = currentCache.hasItem(uri);
                    }
                    if (isOkay) {
                        // Unlike DOWNLOADED, the uri leaves pendingUris only inside the decrement
                        // branch below. A reply that is neither current nor pending keeps the set
                        // as it is.
                        currentCache.setStatus(uri, CacheItemStatus.CANCELLED);
                        boolean decrementDownloads = isCurrentCache;
                        if (!decrementDownloads) {
                            decrementDownloads = isPending(uri);
                        }
                        if (decrementDownloads) {
                            if (pendingUris != null) {
                                pendingUris.remove(uri);
                                if (pendingUris.isEmpty()) {
                                    pendingUris = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.example.app.FileDownloader.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("com.example.app.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    boolean isOkay = isCurrentCache;
                    if (!isOkay) {
                        isOkay = currentCache.hasItem(uri);
                    }
                    if (isOkay) {
                        currentCache.setStatus(uri, CacheItemStatus.ERROR);
                        // A reply with a message becomes an error broadcast naming the uri; one
                        // without becomes the general error with an empty file field.
                        final String message = intent.getStringExtra("com.example.app.extra.ERROR_MESSAGE");
                        if ((message != null) && (message.length() > 0)) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.example.app.AudioCache.broadcast.ERROR");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.example.app.extra.FILE", uri);
                            broadcastIntent.putExtra("com.example.app.extra.ERROR_MESSAGE", message);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            broadcastError();
                        }
                        // The same counting rule as for cancellations: current-file replies and
                        // pending uris release one download each.
                        boolean decrementDownloads = isCurrentCache;
                        if (!decrementDownloads) {
                            decrementDownloads = isPending(uri);
                        }
                        if (decrementDownloads) {
                            if (pendingUris != null) {
                                pendingUris.remove(uri);
                                if (pendingUris.isEmpty()) {
                                    pendingUris = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A null map removes the name's entry, and a null or empty name is ignored. ConcurrentHashMap
     * rejects null keys and values, and these checks keep both out.
     */
    public static void registerCache(final String filename, final AudioCacheMap cache) {
        if ((filename != null) && (filename.length() > 0)) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheRegistry != null) {
                if (cache != null) {
                    cacheRegistry.put(filename, cache);
                } else {
                    cacheRegistry.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name or before anything was registered, as well as for an unknown
     * name.
     */
    public static AudioCacheMap findCache(final String filename) {
        if ((filename != null) && (filename.length() > 0) && (cacheRegistry != null)) {
            return cacheRegistry.get(filename);
        }
        return null;
    }

    /**
     * Writes true under "notfound_" plus the name into the private preferences file
     * "AudioCacheService". Example: the name a.cache gives the key notfound_a.cache. apply()
     * commits in memory and writes to disk asynchronously.
     */
    private static void markNotFound(final Context context, final String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            final SharedPreferences preferences =
                    context.getSharedPreferences(
                    "AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor prefsEditor = preferences.edit();
                if (prefsEditor != null) {
                    prefsEditor.putBoolean("notfound_" + filename, true);
                    prefsEditor.apply();
                }
            }
        }
    }

    /**
     * Loader replies come in two modes. With MERGE_AND_DELETE, a loaded file is folded into the
     * map in memory and then deleted. Without it, a load completes a switch to that file. Replies
     * of the second kind are dropped unless they match the file being loaded (or, for LOADED, the
     * current file).
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.example.app.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0)) {
                    final boolean merge = intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        if ((filename != null) && (filename.length() > 0)) {
                            // A file is never merged into itself; copyCacheAndDelete repeats this
                            // check.
                            if (!filename.equals(currentFileName)) {
                                if (copyCacheAndDelete(filename)) {
                                    // Stamped only when the merge found a registered map, so the
                                    // merged content counts as unsaved.
                                    lastChangeTime = System.currentTimeMillis();
                                    broadcastLoaded(filename);
                                }
                            }
                        }
                    } else if (filename.equals(currentFileName) || filename.equals(loadingFileName)) {
                        switchCache(filename, true);
                        if (filename.equals(queuedFileName)) {
                            queuedFileName = "";
                        }
                        // Marks the switched-in map as unsaved, so the next saveIfChanged writes
                        // it under its name.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFileName = "";
                    }
                }
            } else if ("com.example.app.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
                if ((filename != null) && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if ("com.example.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
                final boolean merge = intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false);
                if (merge) {
                    // In merge mode a missing file is only recorded in preferences: nothing is
                    // broadcast and loadingFileName is left alone.
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if ((filename != null) && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.example.app.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
                final boolean merge = intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false);
                // Errors in merge mode are dropped without any broadcast.
                if (!merge) {
                    if ((filename != null) && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Capacity handed to each AudioCacheMap this service creates, in onCreate, in the field
     * initializer and in switchCache.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Every outcome for the name being saved clears savingFileName and starts the queued load, if
     * any. Replies for other names are ignored. Only SAVED stamps lastSaveTime, so after a cancel
     * or error the changes still count as unsaved.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.example.app.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFileName)) {
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFileName = "";
                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        // loadCache already clears queuedFileName when the names match; the
                        // explicit clear also covers a name loadCache skipped because it was
                        // already loading.
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.example.app.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.example.app.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the answers to SET_DOWNLOADED. The map in memory is not touched here: only autoplay,
     * the DOWNLOADED broadcast and the pending and counter bookkeeping are done.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.example.app.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.example.app.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    final String path = intent.getStringExtra("com.example.app.extra.PATH");
                    // Send the autoplay intent if requested
                    final boolean autoplay = intent.getBooleanExtra("com.example.app.extra.AUTOPLAY", false);
                    if (autoplay) {
                        final PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.app.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignored
                            }
                        }
                    }
                    // isPending returns true only when pendingUris is non-null, so the removal
                    // below cannot meet a null set.
                    if (isPending(key)) {
                        pendingUris.remove(key);
                        if (pendingUris.isEmpty()) {
                            pendingUris = null;
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // A key this service was not tracking is still announced as downloaded,
                        // but the counter is left alone.
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.example.app.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.example.app.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isPending(key)) {
                        pendingUris.remove(key);
                        if (pendingUris.isEmpty()) {
                            pendingUris = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.example.app.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.example.app.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isPending(key)) {
                        pendingUris.remove(key);
                        if (pendingUris.isEmpty()) {
                            pendingUris = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * The comparison is strict. Both times start at 0, so a new service reports no changes until a
     * status change, load or merge stamps lastChangeTime.
     */
    private boolean hasUnsavedChanges() {
        boolean hasUnsavedChanges = false;
        if (lastChangeTime > lastSaveTime) {
            hasUnsavedChanges = true;
        }
        return hasUnsavedChanges;
    }

    /**
     * Saves under currentFileName; while that name is empty, startSaver does nothing and the
     * changes stay pending.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFileName, currentCache);
        }
    }

    /**
     * The map is registered under the name before the saver is started, because the intent carries
     * only the file name. A save for a different name while another is running overwrites
     * savingFileName, and the first save's replies are then ignored.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if ((filename != null) && (filename.length() > 0) && (cache != null)) {
            if (!filename.equals(savingFileName)) {
                final Intent saveIntent = new Intent(this, AudioCacheSaver.class);
                registerCache(filename, cache);
                saveIntent.putExtra("com.example.app.extra.FILENAME", filename);
                savingFileName = filename;
                ContextCompat.startForegroundService(this, saveIntent);
            }
        }
    }

    /**
     * loadingFileName is set before the loader starts, so its replies can be matched, and a second
     * request for the same name is skipped until a reply clears it.
     */
    final void loadCache(String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            if (!filename.equals(loadingFileName)) {
                final Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.example.app.extra.FILENAME", filename);
                loadingFileName = filename;
                startService(loadIntent);
                if (filename.equals(queuedFileName)) {
                    queuedFileName = "";
                }
            }
        }
    }

    /**
     * Returns true only when the name differs from currentFileName and a map is registered under
     * it. Example: with current file main and loaded file old, the map registered as old gets
     * merge(currentCache), becomes currentCache and is registered under main. The file old in the
     * app's files directory is then deleted, notfound_old is set, and old leaves the registry.
     */
    private boolean copyCacheAndDelete(String filename) {
        boolean ok = false;
        if ((filename != null) && (filename.length() > 0)) {
            if (!filename.equals(currentFileName)) {
                final AudioCacheMap fromCache = findCache(filename);
                if (fromCache != null) {
                    if (fromCache != null) {
                        // Listeners are re-attached because the map may last have been owned by a
                        // destroyed instance, which detached them.
                        fromCache.deleteListener = cacheEventListener;
                        fromCache.statusListener = itemStatusListener;
                        if ((fromCache != currentCache) && (currentCache != null)) {
                            fromCache.merge(currentCache);
                        }
                        currentCache = fromCache;
                        registerCache(currentFileName, currentCache);
                    }
                    // getFileStreamPath resolves the name inside the app's private files
                    // directory. The deletion result is not used.
                    final File f = getFileStreamPath(filename);
                    final String zipPath = f.getAbsolutePath();
                    if (f.exists()) {
                        final FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public void onDeleted(boolean isSuccessful) {
                                // the result is ignored
                            }
                        });
                        task.execute(zipPath);
                    }
                    markNotFound(this, filename);
                    if (filename != null) {
                        if (filename.length() > 0) {
                            if (cacheRegistry != null) {
                                cacheRegistry.remove(filename);
                            }
                        }
                    }
                    ok = true;
                }
            }
        }
        return ok;
    }

    /**
     * When no map is registered, a fresh empty map is installed and registered, a load is started,
     * and the merge flag has no effect. Otherwise the registered map gets this service's listeners
     * and, when merge is set and it is not already current, absorbs the current map. Both branches
     * end by making the name current.
     */
    final void switchCache(final String filename, final boolean merge) {
        AudioCacheMap cache = findCache(filename);
        if (cache == null) {
            cache = new AudioCacheMap(defaultCacheSize(), cacheEventListener);
            cache.statusListener = itemStatusListener;
            currentCache = cache;
            registerCache(filename, cache);
            loadCache(filename);
        } else {
            cache.deleteListener = cacheEventListener;
            cache.statusListener = itemStatusListener;
            if (merge && (currentCache != null)) {
                if (cache != currentCache) {
                    cache.merge(currentCache);
                }
            }
            currentCache = cache;
        }
        currentFileName = filename;
    }

    /**
     * Each status change from a map stamps lastChangeTime, which makes it count toward the next
     * save. The local STATUS_CHANGE broadcast is sent before the bound client's listener runs.
     */
    private CacheStatusListener itemStatusListener = new CacheStatusListener() {

        @Override
        public void onStatusChanged(final String key, final CacheItemStatus status) {
            lastChangeTime = System.currentTimeMillis();
            //broadcast for internal use
            broadcastStatusChange(key, status);
            //notify external listener
            if (externalListener != null) {
                externalListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Each call raises activeDownloads and must be balanced by one decrement, either in download
     * or in a result receiver; otherwise the notification outlives the downloads.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Created once and shared. download sets only the content text, so a progress bar left by an
     * earlier PROGRESS update stays on the next notification built from it.
     */
    private NotificationCompat.Builder getDownloadNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), AUDIO_CACHE_NOTIFICATION_CHANNEL_ID)
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
                ;
        }
        return notificationBuilder;
    }

    @Override
    public boolean isCached(String key) {
        boolean result = false;
        if (currentCache != null) {
            result = currentCache.isCached(key);
        }
        return result;
    }

    @Override
    public String getCachedPath(String key) {
        // Empty when there is no map; otherwise whatever the map's getPath returns.
        String result = "";
        if (currentCache != null) {
            result = currentCache.getPath(key);
        }
        return result;
    }

    public String getItemKey(String path) {
        String result = "";
        if (currentCache != null) {
            result = currentCache.getKey(path);
        }
        return result;
    }

    @Override
    public boolean hasItem(String key) {
        boolean result = false;
        if (currentCache != null) {
            result = currentCache.hasItem(key);
        }
        return result;
    }

    /**
     * Returns CacheItem.empty() rather than null when there is no map.
     */
    public CacheItem getItem(String key) {
        CacheItem item;
        if (currentCache != null) {
            item = currentCache.getItem(key);
        } else {
            item = CacheItem.empty();
        }
        return item;
    }

    public String getCurrentCacheDirectory() {
        String result = "";
        if (currentCache != null) {
            result = currentCache.getDirectory();
        }
        return result;
    }

    public void setItemSize(String key, int size) {
        if (currentCache != null) {
            currentCache.setSize(key, size);
        }
    }

    /**
     * keep is stored through setCached, the same flag isCached reports.
     */
    public void setItemKeep(String key, boolean keep) {
        if (currentCache != null) {
            currentCache.setCached(key, keep);
        }
    }

    public void setItemStatus(String key, CacheItemStatus status) {
        if (currentCache != null) {
            currentCache.setStatus(key, status);
        }
    }

    public void setItemSizeAndStatus(String key, int size, CacheItemStatus status) {
        if (currentCache != null) {
            // Sets both values in one call to the map, rather than through setSize followed by
            // setStatus.
            currentCache.setSizeAndStatus(key, size, status);
        }
    }

    /**
     * A bound client's listener, told of every status change after the local broadcast.
     */
    public void setCacheStatusListener(CacheStatusListener listener) {
        externalListener = listener;
    }

    /**
     * The set is created on first use. Adding a uri already present changes nothing, since it is a
     * Set.
     */
    private void addPendingUri(final String uri) {
        if (pendingUris == null) {
            pendingUris = new ArraySet<String>();
        }
        pendingUris.add(uri);
    }

    /**
     * Null-safe for both the set and the uri, so callers need no checks of their own.
     */
    boolean isPending(final String uri) {
        return ((pendingUris != null) && (uri != null) && pendingUris.contains(uri));
    }

    /**
     * Saves the map in memory under the given name, which startSaver also registers for that map.
     */
    void saveToCache(String filename) {
        startSaver(filename, currentCache);
    }

    void broadcastSaved(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.app.AudioCache.broadcast.SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.app.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    void broadcastLoaded(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.app.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.app.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    void broadcastError() {
        // Empty file string indicates a general error
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.app.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.app.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * FILE carries the item key here, while the general error above sends it empty.
     */
    void broadcastErrorMessage(final String fileID, final String message) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.app.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.app.extra.ERROR_MESSAGE", message);
        broadcastIntent.putExtra("com.example.app.extra.FILE", fileID);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The status travels as its enum name, so receivers can rebuild it with
     * CacheItemStatus.valueOf.
     */
    void broadcastStatusChange(String key, CacheItemStatus status) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.app.AudioCache.broadcast.STATUS_CHANGE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.app.extra.STATUS", status.name());
        broadcastIntent.putExtra("com.example.app.extra.FILE", key);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    void broadcastDownloading(final String fromUri, final String toPath) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.app.AudioCache.broadcast.DOWNLOADING");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.app.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.example.app.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Uses the FROM_URI and TO_PATH keys, as the DOWNLOADING, ALREADY_IN_CACHE and DELETED
     * broadcasts do.
     */
    void broadcastDownloaded(final String fromUri, final String toPath) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.app.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.app.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.example.app.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent by download when a cached file is found and no download is started.
     */
    private void broadcastAlreadyInCache(final String fromUri, final String toPath) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.app.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.app.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.example.app.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    void broadcastDeleted(String key, String path) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.app.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.app.extra.FROM_URI", key);
        broadcastIntent.putExtra("com.example.app.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Used for cancelled saves and loads alike; the name tells listeners which file it was.
     */
    void broadcastCancelled(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.app.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.app.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

}
