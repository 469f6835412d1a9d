/*
 * Runs a local audio download cache as an Android service. Intents to onStartCommand and public
 * methods ask it to load, save, download or delete, and it hands each job to a separate worker:
 * AudioCacheLoader, AudioCacheSaver, FileDownloader, AudioCacheUpdater, or FileDeleteTask for
 * files. The workers' results come back as local broadcasts to four inner receivers registered in
 * onCreate. Those receivers update the current AudioCacheMap in `cache` and re-announce each
 * outcome through this class's own BROADCAST_* actions. Maps are shared across instances through
 * the static `caches` registry, keyed by cache file name, and currentFileName names the map in
 * use. A counter of active downloads keeps the service in the foreground with a progress
 * notification, and status changes mark the cache dirty so it is saved when the counter reaches
 * zero or the service is destroyed.
 */
package com.mivorio.dev378700.app441919;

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
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements PlaylistLoadTask {
    /**
     * Actions matched by onStartCommand; an intent whose action matches none of the handled ones
     * only starts the service.
     */
    public static final String ACTION_START = "com.mivorio.dev378700.app441919.AudioCache.action.START";
    public static final String ACTION_SET_ITEM = "com.mivorio.dev378700.app441919.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.mivorio.dev378700.app441919.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.mivorio.dev378700.app441919.AudioCache.action.DELETE";
    public static final String ACTION_LOAD_CACHE = "com.mivorio.dev378700.app441919.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SAVE_CACHE = "com.mivorio.dev378700.app441919.AudioCache.action.SAVE_CACHE";
    /**
     * Actions this service sends through LocalBroadcastManager with CATEGORY_DEFAULT, so a
     * receiver's filter must list that category to match them.
     */
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev378700.app441919.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev378700.app441919.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.mivorio.dev378700.app441919.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_DELETED = "com.mivorio.dev378700.app441919.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev378700.app441919.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_LOADED = "com.mivorio.dev378700.app441919.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev378700.app441919.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_STATUS_CHANGE = "com.mivorio.dev378700.app441919.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_SAVED = "com.mivorio.dev378700.app441919.AudioCache.broadcast.SAVED";
    /**
     * Extra keys shared with the worker services. EXTRA_AUDIO_CACHE_FILENAME goes out with each
     * download request and is compared with currentFileName when downloader broadcasts arrive.
     */
    public static final String EXTRA_FROM_URI = "com.mivorio.dev378700.app441919.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev378700.app441919.extra.TO_PATH";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev378700.app441919.extra.OVERWRITE";
    public static final String EXTRA_AUTOPLAY = "com.mivorio.dev378700.app441919.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev378700.app441919.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev378700.app441919.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev378700.app441919.extra.TIMESTAMP";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev378700.app441919.extra.ERROR_MESSAGE";
    public static final String EXTRA_STATUS = "com.mivorio.dev378700.app441919.extra.STATUS";
    public static final String EXTRA_FILE = "com.mivorio.dev378700.app441919.extra.FILE";
    public static final String EXTRA_FILENAME = "com.mivorio.dev378700.app441919.extra.FILENAME";
    public static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev378700.app441919.extra.MERGE_AND_DELETE";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.mivorio.dev378700.app441919.extra.ONLY_IF_CHANGED";
    /**
     * SharedPreferences file holding one boolean per cache file, keyed by PREF_NOTFOUND_PREFIX
     * plus the file name. The flag is set once a merge-and-delete load has consumed that file or
     * failed to find it.
     */
    private static final String PREFS_NAME = "AudioCacheService";
    private static final String PREF_NOTFOUND_PREFIX = "notfound_";
    /**
     * Set in onCreate; every broadcast helper and receiver registration goes through it, so none
     * of them may run before onCreate.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    /**
     * Built lazily by getNotificationBuilder and reused, so the foreground notification and the
     * progress updates share one builder and one id.
     */
    private NotificationCompat.Builder notificationBuilder;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * URIs of downloads started here or reported as started. The field is null rather than empty
     * when there are none, because every removal path resets an emptied set to null.
     */
    private Set<String> pendingDownloads;
    /**
     * Counts addForegroundNotification calls not yet matched by a finish, cancel or error. The
     * value is floored at zero, and reaching zero triggers saveIfChanged and stopForeground.
     */
    private int activeDownloads;
    /**
     * Dirty tracking. lastChangeTime is stamped by statusListener and by completed loads;
     * lastSaveTime is stamped only by a successful save of savingFileName. Both start at 0, so a
     * fresh instance counts as clean.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Name being saved or loaded right now, or empty. startSaver and startLoading refuse a second
     * request for the same name until the matching receiver clears it.
     */
    private String savingFileName;
    private String loadingFileName;
    /**
     * Cache file whose map is in `cache`. While it is empty, save and load requests without a file
     * name do nothing.
     */
    private String currentFileName = "";
    /**
     * File to load once the running save ends; every saver outcome starts loading it and then
     * clears it.
     */
    private String queuedFileName = "";
    /**
     * Static, so registrations outlive a single service instance. It is created lazily as a
     * ConcurrentHashMap, which rejects null keys and values; registerCache and getCache therefore
     * never pass nulls to it.
     */
    private static Map<String, AudioCacheMap> caches;

    @Nullable
    @Override
    public IBinder onBind(Intent i) {
        // Each bind returns a new binder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent i) {
        // Returning true makes the system call onRebind instead of onBind when clients bind again
        // after all of them have unbound.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent i) {
        super.onTaskRemoved(i);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Obtained first because the receiver registrations below go through it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only on API 26 and later. The channel id "audio_cache" must
        // match the one in getNotificationBuilder, and the channel is kept quiet: low importance,
        // hidden on the lock screen, and no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // A null map or AudioCacheMap.EMPTY is replaced with a real map wired to deleteListener,
        // so later code can work on `cache` directly.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        // statusListener is declared after `cache`, so the field initializer cannot pass it; it is
        // attached here instead.
        cache.statusListener = statusListener;

        // listen for file downloader broadcasts
        if (downloaderReceiver == null) {
            // Start, progress, finish, cancel and error broadcasts from the downloader all go to
            // one receiver, which routes them by action.
            IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app441919.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev378700.app441919.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev378700.app441919.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev378700.app441919.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev378700.app441919.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        // listen for cache saver broadcasts
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app441919.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev378700.app441919.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev378700.app441919.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Starting with an empty name matches the idle state the saver receiver restores
                // after each outcome.
                savingFileName = "";
            }
        }

        // listen for cache loader broadcasts
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app441919.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev378700.app441919.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev378700.app441919.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev378700.app441919.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        // listen for cache updater broadcasts
        if (updaterReceiver == null) {
            // Outcomes of AudioCacheUpdater requests, which FileDownloaderReceiver sends for
            // downloads tagged with another cache file.
            IntentFilter filter = new IntentFilter("com.mivorio.dev378700.app441919.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev378700.app441919.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev378700.app441919.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // The receivers are removed first, so no late worker broadcast reaches the service while
        // it tears down its state.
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
        // Must run before `cache` is nulled. startSaver registers this map under currentFileName,
        // so the map stays reachable through the registry after this instance is gone.
        saveIfChanged();
        // Listeners are detached so that a map still held in the static registry no longer calls
        // back into the destroyed service.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    /**
     * Saves the current map under currentFileName only when a change is newer than the last
     * completed save. An empty currentFileName makes startSaver do nothing.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSaver(currentFileName, cache);
        }
    }

    @Override
    public int onStartCommand(Intent i, int flags, int startId) {
        String action = i.getAction();
        if (action.equals(ACTION_START)) {

        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String fileName = i.getStringExtra(EXTRA_FILENAME);
            // A missing or empty EXTRA_FILENAME falls back to currentFileName. For example, with
            // no extra while "a" is current, "a" is saved; if both names are empty, saveFile does
            // nothing.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // With EXTRA_ONLY_IF_CHANGED true, the save runs only when hasChangedSinceSave holds;
            // without that extra, the save is unconditional.
            if (!i.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || hasChangedSinceSave()) {
                saveFile(fileName);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String fileName = i.getStringExtra(EXTRA_FILENAME);
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // startLoading drops the request when the same name is already loading.
            startLoading(fileName);
        } else if (action.equals(ACTION_SET_ITEM)) {

        } else if (action.equals(ACTION_DOWNLOAD)) {
            // The autoplay PendingIntent, if any, travels with the download request and is sent
            // when the finished download is reported back.
            startDownload(
                    i.getStringExtra(EXTRA_FROM_URI),
                    i.getBooleanExtra(EXTRA_OVERWRITE, false),
                    i.getBooleanExtra(EXTRA_AUTOPLAY, false),
                    i.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        } else if (action.equals(ACTION_DELETE)) {
            deleteCache(i.getStringExtra(EXTRA_FROM_URI));
        }
        // If the system kills the service after this returns, it is not recreated until a new
        // start request arrives, so counters and pending sets start fresh.
        return START_NOT_STICKY;
    }

    @NonNull
    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused. Ongoing keeps the notification from being swiped away, and
        // setOnlyAlertOnce keeps later progress updates silent.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Creates the set on first use. Adding a URI that is already present changes nothing, because
     * the set holds each value once.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    final boolean isPendingDownload(String key) {
        // False for null keys and whenever nothing is pending, since an emptied set is replaced by
        // null.
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    private static boolean isNotFound(@NonNull Context context, @NonNull String fileName) {
        // Holds the stored not-found flag; null or empty names and missing keys give false.
        boolean found = false;
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                found = prefs.getBoolean(PREF_NOTFOUND_PREFIX + fileName, false);
            }
        }
        return found;
    }

    private static void markNotFound(@NonNull Context context, @NonNull String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // apply updates the in-memory preferences at once and writes to disk in the
                    // background, so an isNotFound call right after this one already sees true.
                    editor.putBoolean(PREF_NOTFOUND_PREFIX + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    final void startLoading(String fileName) {
        // Empty names and a name already in loadingFileName are ignored. For example, two
        // ACTION_LOAD_CACHE intents for "a" in a row start one loader; a new request for "a" goes
        // through only after a loader outcome for "a" clears loadingFileName.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent i = new Intent(this, AudioCacheLoader.class);
            i.putExtra(EXTRA_FILENAME, fileName);

            // Set before the loader is started, so any call for the same name that arrives before
            // the outcome is refused.
            loadingFileName = fileName;
            startService(i);
            // Loading the queued name now satisfies the queue, so the name is cleared to keep a
            // finishing save from loading it a second time.
            if (fileName.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }

    private void startSaver(String fileName, @NonNull AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0 && map != null) {
            // One save per name runs at a time; AudioCacheSaverReceiver clears savingFileName on
            // SAVED, CANCELLED or ERROR. A request for a different name starts anyway and replaces
            // savingFileName. For example, while "a" is saving, a request for "b" starts, and the
            // later SAVED for "a" no longer matches, so it is ignored.
            if (!fileName.equals(savingFileName)) {
                Intent i = new Intent(this, AudioCacheSaver.class);
                // The map is registered under the name before the saver starts, so
                // getCache(fileName) returns this exact map.
                registerCache(fileName, map);

                i.putExtra(EXTRA_FILENAME, fileName);
                savingFileName = fileName;
                // On API 26 and later, ContextCompat uses startForegroundService, which obliges
                // the started service to call startForeground soon after; on older versions it is
                // a plain startService.
                android.support.v4.content.ContextCompat.startForegroundService(this, i);
            }
        }
    }

    private void saveFile(String fileName) {
        startSaver(fileName, this.cache);
    }

    private void addForegroundNotification(Notification notification) {
        // Each started download adds one to the counter and reuses the same notification id, so
        // several downloads share a single foreground notification that PROGRESS updates
        // overwrite.
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Size argument passed to every AudioCacheMap constructed in this class.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * With no registered map, the current map (kept when canWrite) or a fresh one is registered
     * and filled by an asynchronous load. It is registered first so that getCache(fileName)
     * returns it while the load is running. currentFileName is updated in both branches.
     */
    private void selectCache(String fileName, boolean canWrite) {
        AudioCacheMap map = getCache(fileName);
        if (map == null) {
            // Without canWrite, the previous map's entries must not carry into the new file, so a
            // fresh map replaces `cache`. The old map object remains reachable only through its
            // own registration, if it has one.
            if (!canWrite || this.cache == null) {
                this.cache = new AudioCacheMap(defaultCacheSize(), this.deleteListener);
            }
            this.cache.statusListener = this.statusListener;
            registerCache(fileName, this.cache);
            // Skipped inside startLoading when the same name is already loading.
            startLoading(fileName);
        } else {
            map.deleteListener = this.deleteListener;
            map.statusListener = this.statusListener;
            // Merging is skipped when the registered map already is the current one. That happens,
            // for example, when LOADED arrives and the registry still holds the map registered in
            // the branch above.
            if (canWrite && this.cache != null && map != this.cache) {
                map.merge(this.cache);
            }
            this.cache = map;
        }
        this.currentFileName = fileName;
    }

    /**
     * Each broadcast helper builds a new intent with CATEGORY_DEFAULT and sends it through
     * LocalBroadcastManager, so only receivers in this app process see it. EXTRA_TO_PATH may be
     * null.
     */
    final void broadcastDownloaded(@NonNull String fromUri, @Nullable String toPath) {
        Intent i = new Intent();

        i.setAction(BROADCAST_DOWNLOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FROM_URI, fromUri);
        i.putExtra(EXTRA_TO_PATH, toPath);

        broadcastManager.sendBroadcast(i);
    }

    private void broadcastAlreadyInCache(@NonNull String fromUri, @Nullable String toPath) {
        Intent i = new Intent();

        i.setAction(BROADCAST_ALREADY_IN_CACHE);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FROM_URI, fromUri);
        i.putExtra(EXTRA_TO_PATH, toPath);

        broadcastManager.sendBroadcast(i);
    }

    final void broadcastDeleted(@NonNull String fromUri, @Nullable String toPath) {
        Intent i = new Intent();

        i.setAction(BROADCAST_DELETED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FROM_URI, fromUri);
        i.putExtra(EXTRA_TO_PATH, toPath);

        broadcastManager.sendBroadcast(i);
    }

    /**
     * Generic error with an empty EXTRA_FILE and no EXTRA_ERROR_MESSAGE. Loader, saver and
     * downloader failures that carry nothing more specific end here.
     */
    final void broadcastError() {
        Intent i = new Intent();

        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILE, "");

        broadcastManager.sendBroadcast(i);
    }

    /**
     * content goes in EXTRA_FILE and the text in EXTRA_ERROR_MESSAGE. The callers shown here pass
     * an item URI with an unable_to_delete_file string.
     */
    final void broadcastErrorMessage(String content, String message) {
        Intent i = new Intent();

        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_ERROR_MESSAGE, message);
        i.putExtra(EXTRA_FILE, content);

        broadcastManager.sendBroadcast(i);
    }

    /**
     * Sent after a normal load of the current file and after a merge-and-delete swap.
     */
    final void broadcastLoaded(String fileName) {
        Intent i = new Intent();

        i.setAction(BROADCAST_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, fileName);

        broadcastManager.sendBroadcast(i);
    }

    final void broadcastCancelled(String fileName) {
        Intent i = new Intent();

        i.setAction(BROADCAST_CANCELLED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, fileName);

        broadcastManager.sendBroadcast(i);
    }

    // a null cache removes the registration for the file
    public static void registerCache(String file, @Nullable AudioCacheMap cache) {
        // Null or empty names are ignored, so the registry never holds an empty key.
        if (file != null && file.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (cache != null) {
                    caches.put(file, cache);
                } else {
                    // ConcurrentHashMap rejects null values, so a null map means the registration
                    // is removed.
                    caches.remove(file);
                }
            }
        }
    }

    public static AudioCacheMap getCache(String file) {
        // Returns null for empty names, before the first registration, and for names never
        // registered or already removed.
        return (file != null && file.length() > 0 && caches != null) ? caches.get(file) : null;
    }

    /**
     * Returns true when the URI is already pending, when a download was sent to FileDownloader, or
     * when the file is already cached. Returns false when `cache` is null, the URI is empty, or
     * caching is disabled and a download would be needed.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        boolean started = false;
        if (isPendingDownload(fromUri)) {
            started = true;
        } else {
            // The notification is built before the checks and is used only if a download starts.
            // setContentText("") clears the file name left by the last PROGRESS update.
            Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();

            if (cache != null && fromUri != null && fromUri.length() > 0) {
                // A download is needed when overwrite is requested, when the item is not marked
                // downloaded, or when its file is gone from disk. For example, an item marked
                // downloaded whose file was removed is fetched again.
                if (overwrite || !cache.isDownloaded(fromUri) || !new File(cache.getFilePath(fromUri)).exists()) {
                    // With caching disabled nothing is changed and false is returned, even though
                    // the item needs downloading.
                    if (CachePreferences.isCacheEnabled()) {
                        cache.setState(fromUri, CacheItem.CacheState.QUEUED);
                        // mkdirs creates the directory and any missing parents, and does nothing
                        // when they already exist.
                        new File(cache.getDirectory()).mkdirs();
                        String fileName = cache.createFileName(fromUri);
                        // getFilePath is read for EXTRA_TO_PATH only after setFileName has stored
                        // the new name.
                        cache.setFileName(fromUri, fileName);

                        Intent i = new Intent(this, FileDownloader.class);
                        i.putExtra(EXTRA_FROM_URI, fromUri);
                        i.putExtra(EXTRA_TO_PATH, cache.getFilePath(fromUri));
                        i.putExtra("com.mivorio.dev378700.app441919.extra.ACCEPT_HEADER", "audio/*");
                        i.putExtra(EXTRA_AUTOPLAY, autoplay);
                        // Tags the request with the file that is current now. If another file is
                        // current when the result arrives, FileDownloaderReceiver also forwards
                        // the result to AudioCacheUpdater.
                        i.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                        i.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                        if (pendingIntent != null) {
                            i.putExtra(EXTRA_AUTOPLAY_INTENT, pendingIntent);
                        }
                        i.putExtra(EXTRA_OVERWRITE, false);
                        ArrayList<String> badMimeTypes = new ArrayList<>();
                        badMimeTypes.add("text/html");
                        i.putStringArrayListExtra("com.mivorio.dev378700.app441919.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);
                        // The counter and foreground notification come first, then the downloader
                        // request, then the pending mark. That mark makes a repeat call for the
                        // same URI return true without starting a second download.
                        addForegroundNotification(notification);
                        startService(i);
                        addPendingDownload(fromUri);
                        started = true;
                    }
                } else {
                    // The file is already present, so its state goes to READY and listeners get
                    // BROADCAST_ALREADY_IN_CACHE with the existing path instead of a new download.
                    String toPath = cache.getFilePath(fromUri);
                    cache.setState(fromUri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    started = true;
                }
            }
        }
        return started;
    }

    /**
     * Plain download: no overwrite and no autoplay.
     */
    public final boolean queueDownload(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    public final void cancelDownload(String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // Only queued or downloading items get a cancel request. The downloader's CANCELLED
            // broadcast is then handled in FileDownloaderReceiver, which updates the state and
            // counters.
            CacheItem.CacheState state = cache.getState(fromUri);
            if (state == CacheItem.CacheState.QUEUED ||
                    state == CacheItem.CacheState.DOWNLOADING) {
                Intent i = new Intent("com.mivorio.dev378700.app441919.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                i.putExtra(EXTRA_FROM_URI, fromUri);
                i.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                i.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                startService(i);
            }
        }
    }

    public final boolean deleteCache(String fromUri) {
        boolean deleting = false;
        // Returns true for any downloaded item while caching is enabled, even when the path is
        // empty (nothing changes) or the deletion later fails. The real outcome arrives as
        // BROADCAST_DELETED or BROADCAST_ERROR.
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            if (CachePreferences.isCacheEnabled()) {
                if (cache.isDownloaded(fromUri)) {
                    final String path = cache.getFilePath(fromUri);
                    if (path != null && path.length() > 0) {
                        if (new File(path).exists()) {
                            // The callback updates the map only on success, so a failed delete
                            // leaves the item marked downloaded and sends the
                            // unable_to_delete_file error instead.
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onFileDeleted(boolean success) {
                                    if (success) {
                                        cache.setDownloaded(fromUri, false);
                                        cache.setState(fromUri, CacheItem.CacheState.READY);
                                        broadcastDeleted(fromUri, path);
                                    } else {
                                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            task.execute(path);
                        } else {
                            // The file is already gone, so the flags are reset at once and no
                            // BROADCAST_DELETED is sent.
                            cache.setDownloaded(fromUri, false);
                            cache.setState(fromUri, CacheItem.CacheState.READY);
                        }
                    }
                    deleting = true;
                }
            }
        }
        return deleting;
    }

    public final void mergeAndDelete(String fileName) {
        // Skips empty names, names already marked not found, and the current file. No
        // loadingFileName guard applies, so each call sends another request to AudioCacheLoader;
        // the reply is handled in the merge branch of AudioCacheLoaderReceiver.
        if (fileName.length() > 0 && !isNotFound(this, fileName) && !fileName.equals(currentFileName)) {
            Intent i = new Intent(this, AudioCacheLoader.class);
            i.putExtra(EXTRA_FILENAME, fileName);
            i.putExtra(EXTRA_MERGE_AND_DELETE, true);
            startService(i);
        }
    }

    /**
     * Item mutators delegate to the current map and do nothing once `cache` is null after
     * onDestroy.
     */
    public final void setItemProgress(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    public final void setItemProgressStatus(String key, int progress, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setProgressAndState(key, progress, state);
        }
    }

    public final void setItemStatus(String key, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setState(key, state);
        }
    }

    public final void setItemFlag(String key, boolean flag) {
        if (cache != null) {
            cache.setDownloaded(key, flag);
        }
    }

    /**
     * Read accessors fall back to an empty item, false, or "" when no map is set.
     */
    public final CacheItem getItem(String key) {
        return cache != null ? cache.getItem(key) : CacheItem.empty();
    }

    public final boolean hasItem(String key) {
        return cache != null ? cache.contains(key) : false;
    }

    public final boolean isDownloaded(String key) {
        return cache != null ? cache.isDownloaded(key) : false;
    }

    public final String getFilePath(String key) {
        return cache != null ? cache.getFilePath(key) : "";
    }

    public final String getFileName(String key) {
        return cache != null ? cache.getFileName(key) : "";
    }

    public final String getCacheDirectory() {
        String directory = "";
        if (cache != null) {
            directory = cache.getDirectory();
        }
        return directory;
    }

    /**
     * There are three cases. If the name is already current, nothing happens. If another file is
     * current, that file is saved and the new one is selected without carrying entries over; for
     * example, with "a" current, selecting "b" saves "a", then selectCache("b", false) adopts a
     * registered map for "b" or starts a fresh one and loads it. If no file is current, the new
     * file keeps the entries gathered so far.
     */
    public final void selectFile(String fileName) {
        if (fileName.length() > 0) {
            boolean selected = false;
            if (cache != null) {
                if (fileName.equals(currentFileName)) {
                    selected = true;
                } else if (currentFileName != null && currentFileName.length() > 0) {
                    saveCurrent();
                } else {
                    selectCache(fileName, true);
                    selected = true;
                }
            }
            // Reached after saveCurrent, or when `cache` is null.
            if (!selected) {
                selectCache(fileName, false);
            }
        }
    }

    private void saveCurrent() {
        // Registering first keeps the map reachable under its own name once selectCache replaces
        // `cache`.
        registerCache(currentFileName, cache);
        saveFile(currentFileName);
    }

    final void broadcastDownloading(@NonNull String fromUri, @Nullable String toPath) {
        Intent i = new Intent();

        i.setAction(BROADCAST_DOWNLOADING);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FROM_URI, fromUri);
        i.putExtra(EXTRA_TO_PATH, toPath);

        broadcastManager.sendBroadcast(i);
    }

    /**
     * Handles AudioCacheUpdater's SAVED reply. It does not touch `cache`; it only fires autoplay,
     * settles the counters and re-announces the download.
     */
    private void onItemDownloaded(@NonNull String fromUri, @Nullable String toPath, @NonNull Intent intent) {
        // if we have been told to autoplay, do so
        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
            PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            if (pendingIntent != null) {
                try {
                    // CanceledException means the PendingIntent was cancelled by its creator;
                    // autoplay is then skipped.
                    pendingIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // Nothing
                }
            }
        }
        boolean decrementCounter = false;
        // Decrements only while the URI is still pending, which happens when
        // FileDownloaderReceiver skipped the URI because the current map does not hold it. When
        // that receiver handled the URI, it already removed the pending mark, so no second
        // decrement occurs.
        if (isPendingDownload(fromUri)) {
            if (pendingDownloads != null) {
                pendingDownloads.remove(fromUri);
                if (pendingDownloads.isEmpty()) {
                    pendingDownloads = null;
                }
            }
            broadcastDownloaded(fromUri, toPath);
            decrementCounter = true;
        } else {
            broadcastDownloaded(fromUri, toPath);
        }
        if (decrementCounter) {
            // The counter is floored at zero. For example, two downloads give 2; the first finish
            // gives 1 and the notification stays; the second gives 0, so a dirty cache is saved
            // and stopForeground(true) removes the notification.
            --activeDownloads;
            if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
            }
        }
    }

    /**
     * Same bookkeeping as onItemDownloaded, without autoplay or a broadcast.
     */
    private void onItemCancelled(@NonNull String fromUri) {
        boolean decrementCounter = false;
        if (isPendingDownload(fromUri)) {
            if (pendingDownloads != null) {
                pendingDownloads.remove(fromUri);
                if (pendingDownloads.isEmpty()) {
                    pendingDownloads = null;
                }
            }
            decrementCounter = true;
        }
        if (decrementCounter) {
            --activeDownloads;
            if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
            }
        }
    }

    /**
     * Updater errors only settle the counters; no BROADCAST_ERROR is sent from here.
     */
    private void onItemError(@NonNull String fromUri) {
        boolean decrementCounter = false;
        if (isPendingDownload(fromUri)) {
            if (pendingDownloads != null) {
                pendingDownloads.remove(fromUri);
                if (pendingDownloads.isEmpty()) {
                    pendingDownloads = null;
                }
            }
            decrementCounter = true;
        }
        if (decrementCounter) {
            --activeDownloads;
            if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
            }
        }
    }

    private boolean hasChangedSinceSave() {
        // The check is strictly newer, so a change stamped in the same millisecond as the recorded
        // save counts as saved. For example, a change at 1000 and a save at 1500 give false;
        // another change at 1600 gives true.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Given to every map created or adopted here, so each deletion a map reports becomes
     * BROADCAST_DELETED, or BROADCAST_ERROR with the unable_to_delete_file text naming the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Field initializers run in textual order, so this line must stay below deleteListener or the
     * map would receive a null listener. statusListener is attached later, in onCreate.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteListener);

    /**
     * Each state change reported by a map stamps lastChangeTime, so the next saveIfChanged writes
     * the cache. It then broadcasts STATUS_CHANGE with the state name in EXTRA_STATUS and the key
     * in EXTRA_FILE, and forwards the change to `listener` when one is set.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState state) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            Intent i = new Intent();
            i.setAction(BROADCAST_STATUS_CHANGE);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra(AudioCacheService.EXTRA_STATUS, state.name());
            i.putExtra(AudioCacheService.EXTRA_FILE, key);
            AudioCacheService.this.broadcastManager.sendBroadcast(i);
            if (AudioCacheService.this.listener != null) {
                AudioCacheService.this.listener.onStatusChanged(key, state);
            }
        }
    };

    /**
     * Optional extra observer; when it is null, forwarding is skipped.
     */
    private StatusListener listener;

    /**
     * Outside the merge path, outcomes count only for the current file or for loadingFileName, so
     * a stale reply for another name changes nothing.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev378700.app441919.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                boolean swap = false;

                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.length() > 0) {

                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                        if (!fileName.equals(currentFileName)) {
                            // Works only if a map is registered under the merged name; with no
                            // such map, nothing changes and no LOADED is broadcast.
                            AudioCacheMap loadedCache = AudioCacheService.getCache(fileName);
                            if (loadedCache != null) {
                                loadedCache.deleteListener = deleteListener;
                                loadedCache.statusListener = statusListener;
                                if (loadedCache != cache && cache != null) {
                                    // The loaded map absorbs the current one and becomes current.
                                    // It is registered under currentFileName, so it now stands for
                                    // the current file.
                                    loadedCache.merge(cache);
                                }
                                cache = loadedCache;
                                AudioCacheService.registerCache(currentFileName, cache);

                                // getFileStreamPath resolves the name in the app's private files
                                // directory. The merged file is deleted there because its entries
                                // now live in the current map.
                                File file = getFileStreamPath(fileName);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onFileDeleted(boolean success) {
                                            // nothing to do once the merged cache file is gone
                                        }
                                    });
                                    task.execute(path);
                                }
                                // Marked not found so mergeAndDelete skips this name from now on,
                                // even before the deletion finishes.
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName.length() > 0 && AudioCacheService.caches != null) {
                                    // The registration for the merged name is dropped; its map
                                    // lives on as `cache`.
                                    caches.remove(fileName);
                                }
                                swap = true;
                            }
                        }
                        if (swap) {
                            // A merge counts as a change, so the current file is dirty and is
                            // written at the next saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFileName)) {
                        // selectCache adopts the map registered for this name, merging in the
                        // previous map only when it is a different object.
                        selectCache(fileName, true);
                        if (fileName.equals(queuedFileName)) {
                            queuedFileName = "";
                        }
                        // Marks the cache changed, so the next saveIfChanged writes the loaded
                        // file back even without item changes.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev378700.app441919.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Only the load in progress counts; cancels for other names are ignored.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev378700.app441919.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A missing merge source is marked so it is not requested again. A missing normal
                // load is reported as a generic error.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev378700.app441919.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Merge-and-delete failures send nothing and leave the name unmarked, so
                // mergeAndDelete may request it again.
                if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Routes each AudioCacheUpdater outcome to the matching onItem* method; replies without a KEY
     * are dropped.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev378700.app441919.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // the key is the uri of the downloaded item
                String uri = intent.getStringExtra("com.mivorio.dev378700.app441919.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev378700.app441919.extra.PATH");

                    // dispatch the event
                    onItemDownloaded(uri, path, intent);
                }
            } else if ("com.mivorio.dev378700.app441919.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // the key is the uri of the downloaded item
                String uri = intent.getStringExtra("com.mivorio.dev378700.app441919.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    onItemCancelled(uri);
                }
            } else if ("com.mivorio.dev378700.app441919.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // the key is the uri of the downloaded item
                String uri = intent.getStringExtra("com.mivorio.dev378700.app441919.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    onItemError(uri);
                }
            }
        }
    }

    /**
     * A broadcast applies to the current map when its cache file name equals currentFileName or
     * when the current map already holds the URI. Other broadcasts are ignored, except for the
     * DOWNLOADED forwarding to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            final String audioCacheFile = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // A missing EXTRA_AUDIO_CACHE_FILENAME never counts as the current file.
            final boolean isCurrentFile = audioCacheFile != null && audioCacheFile.equals(currentFileName);

            // The action checks are separate if statements, but the action strings all differ, so
            // at most one block runs.
            if ("com.mivorio.dev378700.app441919.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cache.contains(fromUri))) {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                    cache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                    // Marks the URI pending, so startDownload calls for it return early while it
                    // runs.
                    addPendingDownload(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }

            if ("com.mivorio.dev378700.app441919.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    boolean decrementCounter = false;

                    if (isCurrentFile || cache.contains(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                        cache.setDownloaded(fromUri, true);
                        cache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);

                        // if we have been told to autoplay, do so
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Nothing
                                }
                            }
                        }
                        // For example, a current-file result or one whose URI is pending lowers
                        // the counter. A URI held by the current map but tagged with another file
                        // and no longer pending does not.
                        if (!isCurrentFile && !isPendingDownload(fromUri)) {
                            decrementCounter = false;
                        } else {
                            decrementCounter = true;
                        }
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                    }

                    if (decrementCounter) {
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }

                    // Results tagged with another cache file go to AudioCacheUpdater, even when
                    // the block above also applied them to the current map. For example, for a
                    // download started for "a" that finishes while "b" is current and b's map
                    // lacks the URI, only this path runs; the updater's SAVED reply then reaches
                    // onItemDownloaded, which settles the counter.
                    if (!isCurrentFile) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        String key = audioCacheFile;

                        // All three strings must be non-empty, or nothing is forwarded.
                        if (key != null && !key.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent updaterIntent = new Intent("com.mivorio.dev378700.app441919.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies every extra from the downloader, including the autoplay
                                // flag and PendingIntent, into the updater request.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, audioCacheFile);
                            updaterIntent.putExtra("com.mivorio.dev378700.app441919.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.mivorio.dev378700.app441919.extra.PATH", toPath);
                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            // Only the file name part of EXTRA_TO_PATH is shown; for example, "/x/audio/abc.mp3"
            // becomes "abc.mp3". A backslash is tried when there is no slash, and a path with
            // neither is shown whole.
            if ("com.mivorio.dev378700.app441919.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cache.contains(fromUri))) {
                    long bytesRead = intent.getLongExtra("com.mivorio.dev378700.app441919.extra.PROGRESS_BYTES", 0);
                    long contentLength = intent.getLongExtra("com.mivorio.dev378700.app441919.extra.TOTAL_BYTES", 0);
                    String fileName = intent.getStringExtra(EXTRA_TO_PATH);
                    if (fileName != null) {
                        int lastSlashIndex = fileName.lastIndexOf('/');
                        if (lastSlashIndex < 0) {
                            lastSlashIndex = fileName.lastIndexOf('\\');
                        }
                        if (lastSlashIndex >= 0) {
                            fileName = fileName.substring(lastSlashIndex + 1);
                        }
                    } else {
                        fileName = "";
                    }

                    // Missing byte extras default to 0, giving setProgress(0, 0, false). Using the
                    // foreground notification's id makes this update replace that notification
                    // instead of adding another.
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) contentLength, (int) bytesRead, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.mivorio.dev378700.app441919.FileDownloader.broadcast.CANCELLED".equals(action)) {
                boolean decrementCounter = false;

                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cache.contains(fromUri))) {
                    // The state changes for any accepted URI, but the counter moves only for
                    // current-file or pending URIs.
                    cache.setState(fromUri, CacheItem.CacheState.CANCELLED);

                    if (isCurrentFile || isPendingDownload(fromUri)) {
                        decrementCounter = true;
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                    }

                    if (decrementCounter) {
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.mivorio.dev378700.app441919.FileDownloader.broadcast.ERROR".equals(action)) {
                boolean decrementCounter = false;

                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cache.contains(fromUri))) {
                    cache.setState(fromUri, CacheItem.CacheState.ERROR);

                    // A downloader message goes in EXTRA_FILE with no EXTRA_ERROR_MESSAGE, unlike
                    // broadcastErrorMessage. Without a message, the generic error is sent.
                    String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (message != null && message.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(AudioCacheService.BROADCAST_ERROR);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(AudioCacheService.EXTRA_FILE, message);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }

                    if (isCurrentFile || isPendingDownload(fromUri)) {
                        decrementCounter = true;
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                    }

                    if (decrementCounter) {
                        --activeDownloads;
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
     * Acts only on outcomes for savingFileName, so a reply from a save replaced by one for another
     * name is ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev378700.app441919.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Only a successful save advances lastSaveTime. Cancelled or failed saves
                    // leave the cache dirty, so saveIfChanged writes it again later.
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(BROADCAST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFileName = "";
                    // Every outcome frees the saver and then starts the load that was waiting
                    // behind this save.
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoading(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.mivorio.dev378700.app441919.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoading(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.mivorio.dev378700.app441919.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoading(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }
}
