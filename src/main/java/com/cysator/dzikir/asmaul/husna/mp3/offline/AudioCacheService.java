/*
 * Keeps an in-memory map of cached audio items for the current cache file. It hands downloads, map
 * saves and map loads to other services and updates that map from their local broadcasts. Commands
 * arrive as start intents in onStartCommand or as direct calls through the binder. FileDownloader
 * results update item status in cacheMap, and downloads tagged with a different cache file are
 * forwarded to AudioCacheUpdater. A count of active downloads keeps a foreground notification up;
 * when it reaches zero the map is saved if it changed since the last save began. Maps are shared
 * through a static registry keyed by cache file name.
 */
package com.cysator.dzikir.asmaul.husna.mp3.offline;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheManager {
    
    /**
     * Built lazily by getNotificationBuilder and then reused, so each progress update changes the
     * same notification instead of creating a new one.
     */
    private NotificationCompat.Builder notificationBuilder = null;
    /**
     * Source URIs of downloads in flight. Every removal site sets it back to null once it empties,
     * so null and empty mean the same thing and isPending checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Downloads started by download() and not yet finished. Each finish path decrements it and
     * clamps it at zero, then saves the map if it changed and leaves the foreground.
     */
    private int activeCount;
    private NotificationManager notificationManager;
    /**
     * Name of the cache file that cacheMap belongs to, with the empty string for none. SAVE_CACHE
     * and LOAD_CACHE fall back to it when their intent carries no file name.
     */
    String currentFile = "";
    /**
     * Cache file whose save is running. startSave refuses a second save of the same name, and
     * saver results for any other name are ignored. It is reset to empty whenever the saver
     * receiver is registered or removed.
     */
    private String savingFile;
    /**
     * Cache file whose load is running. loadFile skips a repeat request for it, and loader results
     * for other names are mostly ignored.
     */
    private String loadingFile;
    /**
     * Cache file to load once the running save ends. Each saver outcome loads it and then clears
     * it.
     */
    private String pendingFile = "";
    /**
     * Registry shared by every instance and reached through registerMap and getMap. It is created
     * on the first registration, and as a ConcurrentHashMap it allows access from more than one
     * thread.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Stamped on every status change and after a load, so the next saveCurrentIfChanged writes the
     * map.
     */
    private long lastChangeTime;
    /**
     * Copied from savingTime only when the saver reports SAVED. A cancelled or failed save leaves
     * the map counted as changed.
     */
    private long lastSavedTime;
    /**
     * Start time of the running save. Changes made while the save runs still count as unsaved: a
     * save starting at 1000, a change at 1500 and SAVED at 2000 give lastSavedTime 1000, which is
     * less than 1500.
     */
    private long savingTime;
    LocalBroadcastManager localBroadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Extra listener told about each status change after the STATUS_CHANGE broadcast, when it is
     * not null.
     */
    private StatusListener externalListener;

    /**
     * Used when the last active download finishes and on destroy, so the current map is written
     * only when something changed after the start of the last successful save.
     */
    private void saveCurrentIfChanged() {
        if (hasChangedSinceSave()) {
            startSave(currentFile, cacheMap);
        }
    }

    /**
     * The intent carries only the file name; the map itself is put into the static registry under
     * that name first. savingTime is stamped at the start, not at completion, for the reason given
     * at hasChangedSinceSave.
     */
    private void startSave(final String fileName, final AudioCacheMap acm) {
        // Silently does nothing for an empty name, a null map, or a file that is already being
        // saved.
        if (fileName == null || fileName.length() <= 0 || acm == null || fileName.equals(savingFile)) return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerMap(fileName, acm);
        intent.putExtra("com.cysator.dzikir.asmaul.husna.mp3.offline.extra.FILENAME", fileName);
        savingFile = fileName;
        savingTime = System.currentTimeMillis();
        // On Android 8 and later, a service started this way must call startForeground soon or the
        // platform stops it.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * A null map removes the entry for that name. A null or empty name is ignored entirely.
     */
    public static void registerMap(final String fileName, final AudioCacheMap map) {
        if (fileName == null || fileName.length() <= 0) return;
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (map != null) {
            cacheMaps.put(fileName, map);
        }
        else {
            cacheMaps.remove(fileName);
        }
    }

    /**
     * Returns null for an empty name, before any map was registered, or when nothing is registered
     * under that name.
     */
    public static AudioCacheMap getMap(final String fileName) {
        if (fileName == null || fileName.length() <= 0) return null;
        if (cacheMaps == null) return null;
        return cacheMaps.get(fileName);
    }

    /**
     * The channel id "audio_cache" matches the channel created in onCreate. Ongoing together with
     * only-alert-once lets repeated progress updates change the notification without alerting
     * again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache");
            notificationBuilder.setContentTitle(getString(R.string.status_downloading));
            notificationBuilder.setCategory(NotificationCompat.CATEGORY_SERVICE);
            notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
            notificationBuilder.setTicker("");
            notificationBuilder.setOnlyAlertOnce(true);
            notificationBuilder.setOngoing(true);
            notificationBuilder.setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Reads the flag written by markNotFound from the private preferences file named
     * "AudioCacheService", under the key "notfound_" plus the file name. It returns false for an
     * empty name or a name that was never marked.
     */
    static boolean isNotFound(final Context context, final String fileName) {
        if (fileName.length() <= 0) return false;
        SharedPreferences sp = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (sp == null) return false;
        return sp.getBoolean("notfound_" + fileName, false);
    }

    /**
     * apply() writes the flag asynchronously, so this call does not wait for the disk.
     */
    private static void markNotFound(final Context context, final String fileName) {
        if (fileName == null || fileName.length() <= 0) return;
        SharedPreferences sp = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (sp == null) return;
        SharedPreferences.Editor editor = sp.edit();
        if (editor == null) return;
        editor.putBoolean("notfound_" + fileName, true);
        editor.apply();
    }

    /**
     * Only a strictly later change counts. A save is stamped when it starts, and a change in the
     * same millisecond counts as saved: a change at 5000 and a save at 5000 gives false.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSavedTime;
    }

    /**
     * The set ignores duplicates, so a URI reported more than once is held only once.
     */
    private void trackPending(final String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Turns results of deletions done by the map into DELETED broadcasts on success and ERROR
     * broadcasts with a message on failure.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult(final String key, final String path, final boolean successful) {
            if (successful) {
                broadcastDeleted(key, path);
            }
            else {
                broadcastErrorWithMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Map for currentFile. It is replaced when the current file changes or a merging load
     * finishes, and set to null on destroy, which is why the public accessors check it for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    /**
     * Every status change stamps lastChangeTime, which marks the map for the next conditional
     * save. It then broadcasts STATUS_CHANGE carrying the status name and the item key.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(final String key, final CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.cysator.dzikir.asmaul.husna.mp3.offline.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.cysator.dzikir.asmaul.husna.mp3.offline.extra.STATUS", status.name());
            intent.putExtra("com.cysator.dzikir.asmaul.husna.mp3.offline.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);
            if (externalListener != null) {
                externalListener.onStatusChanged(key, status);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder that wraps this same service instance.
        return new ServiceBinder<>(AudioCacheService.this);
    }

    @Override
    public void onCreate() {
        // Each receiver is registered only while its field is null, so every receiver is
        // registered at most once per service lifetime.
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels are required in Android 8 or later
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The field initializer already created a map, so this replaces it only when it is null or
        // the shared EMPTY instance. The status listener is attached here because the initializer
        // does not attach it.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        cacheMap.statusListener = statusListener;
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cysator.dzikir.asmaul.husna.mp3.offline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.cysator.dzikir.asmaul.husna.mp3.offline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.cysator.dzikir.asmaul.husna.mp3.offline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.cysator.dzikir.asmaul.husna.mp3.offline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.cysator.dzikir.asmaul.husna.mp3.offline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cysator.dzikir.asmaul.husna.mp3.offline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.cysator.dzikir.asmaul.husna.mp3.offline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.cysator.dzikir.asmaul.husna.mp3.offline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, filter);
            // Clears any leftover name so startSave does not refuse a save it wrongly thinks is
            // running.
            savingFile = "";
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cysator.dzikir.asmaul.husna.mp3.offline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.cysator.dzikir.asmaul.husna.mp3.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.cysator.dzikir.asmaul.husna.mp3.offline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.cysator.dzikir.asmaul.husna.mp3.offline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFile = "";
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cysator.dzikir.asmaul.husna.mp3.offline.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.cysator.dzikir.asmaul.husna.mp3.offline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.cysator.dzikir.asmaul.husna.mp3.offline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so no loader, saver or download result reaches the service
        // while it is shutting down.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run before cacheMap is nulled below, because saveCurrentIfChanged hands cacheMap to
        // startSave.
        saveCurrentIfChanged();
        // The map may stay in the static registry after this service is gone, so its listeners are
        // cleared to stop it calling back into the destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the platform to call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action. START and SET_ITEM do nothing beyond getting the service
        // started.
        String action = intent.getAction();
        if (action.equals("com.cysator.dzikir.asmaul.husna.mp3.offline.AudioCache.action.START")) {
            // Nothing to do
        }
        else if (action.equals("com.cysator.dzikir.asmaul.husna.mp3.offline.AudioCache.action.SAVE_CACHE")) {
            String saveFileName = intent.getStringExtra("com.cysator.dzikir.asmaul.husna.mp3.offline.extra.FILENAME");
            // A missing or empty name falls back to currentFile. When both are empty, startSave
            // ignores the request.
            if ((saveFileName == null || saveFileName.length() == 0) && (currentFile != null && currentFile.length() > 0)) {
                saveFileName = currentFile;
            }
            boolean saveIfChanged = intent.getBooleanExtra("com.cysator.dzikir.asmaul.husna.mp3.offline.extra.ONLY_IF_CHANGED", false);
            // ONLY_IF_CHANGED skips the save when nothing changed since the start of the last
            // completed save.
            if (!saveIfChanged || hasChangedSinceSave()) {
                saveToCache(saveFileName);
            }
        }
        else if (action.equals("com.cysator.dzikir.asmaul.husna.mp3.offline.AudioCache.action.LOAD_CACHE")) {
            String loadFileName = intent.getStringExtra("com.cysator.dzikir.asmaul.husna.mp3.offline.extra.FILENAME");
            if ((loadFileName == null || loadFileName.length() == 0) && (currentFile != null && currentFile.length() > 0)) {
                loadFileName = currentFile;
            }
            loadFile(loadFileName);
        }
        else if (action.equals("com.cysator.dzikir.asmaul.husna.mp3.offline.AudioCache.action.SET_ITEM")) {
            // Ignored
        }
        else if (action.equals("com.cysator.dzikir.asmaul.husna.mp3.offline.AudioCache.action.DOWNLOAD")) {
            // OVERWRITE and AUTOPLAY default to false when the intent omits them.
            download(intent.getStringExtra("com.cysator.dzikir.asmaul.husna.mp3.offline.extra.FROM_URI"), intent.getBooleanExtra("com.cysator.dzikir.asmaul.husna.mp3.offline.extra.OVERWRITE", false), intent.getBooleanExtra("com.cysator.dzikir.asmaul.husna.mp3.offline.extra.AUTOPLAY", false), intent.getParcelableExtra("com.cysator.dzikir.asmaul.husna.mp3.offline.extra.AUTOPLAY_INTENT"));
        }
        else if (action.equals("com.cysator.dzikir.asmaul.husna.mp3.offline.AudioCache.action.DELETE")) {
            delete(intent.getStringExtra("com.cysator.dzikir.asmaul.husna.mp3.offline.extra.FROM_URI"));
        }
        // START_NOT_STICKY means the platform does not recreate the service after killing it
        // unless new start intents are waiting.
        return START_NOT_STICKY;
    }

    final void saveToCache(final String fileName) {
        startSave(fileName, cacheMap);
    }

    /**
     * The result comes back as a loader broadcast to AudioCacheLoaderReceiver. A repeat request
     * for the file already loading is dropped, and loading the pending file clears pendingFile.
     */
    final void loadFile(final String fileName) {
        if (fileName == null || fileName.length() <= 0) return;
        if (fileName.equals(loadingFile)) return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.cysator.dzikir.asmaul.husna.mp3.offline.extra.FILENAME", fileName);
        loadingFile = fileName;
        startService(intent);
        if (fileName.equals(pendingFile)) {
            pendingFile = "";
        }
    }

    /**
     * Progress, status and pin changes go to the current map and are dropped when there is none.
     */
    public final void setProgress(final String keyFromUri, final int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(keyFromUri, progress);
        }
    }

    public final void setStatus(final String keyFromUri, final CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(keyFromUri, status);
        }
    }

    public final void setPinned(final String keyFromUri, final boolean pinned) {
        if (cacheMap != null) {
            cacheMap.setPinned(keyFromUri, pinned);
        }
    }

    @Override
    public final boolean download(final String fromUri, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent) {
        if (isPending(fromUri)) return true;
        Notification notification = getNotificationBuilder().setContentText("").build();
        // Goes foreground before any early return, because callers may have started the service
        // with startForegroundService. endForegroundIfIdle then drops the notification when
        // nothing is active.
        startForeground(R.id.audio_download_notification, notification);
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0) return endForegroundIfIdle(false);

        // With overwrite off, a file that is listed and present on disk is only marked READY and
        // announced as ALREADY_IN_CACHE. A listed file missing from disk falls through and is
        // downloaded again.
        if (!overwrite && cacheMap.contains(fromUri)) {
            String filePath = cacheMap.getPath(fromUri);
            File f = new File(filePath);
            if (f.exists()) {
                cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                Intent intent = new Intent();
                intent.setAction("com.cysator.dzikir.asmaul.husna.mp3.offline.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.cysator.dzikir.asmaul.husna.mp3.offline.extra.FROM_URI", fromUri);
                intent.putExtra("com.cysator.dzikir.asmaul.husna.mp3.offline.extra.TO_PATH", filePath);
                localBroadcastManager.sendBroadcast(intent);
                return endForegroundIfIdle(true);
            }
        }

        // Offline leaves the item status unchanged and returns false.
        if (!NetworkChecker.isOnline()) return endForegroundIfIdle(false);

        cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
        // create the directory if it is not there
        File audioCacheDir = new File(cacheMap.getDirectory());
        audioCacheDir.mkdirs();
        // calculate the path
        String filePath = cacheMap.makePath(fromUri);
        cacheMap.setPath(fromUri, filePath);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.cysator.dzikir.asmaul.husna.mp3.offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.cysator.dzikir.asmaul.husna.mp3.offline.extra.TO_PATH", cacheMap.getPath(fromUri));
        intent.putExtra("com.cysator.dzikir.asmaul.husna.mp3.offline.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.cysator.dzikir.asmaul.husna.mp3.offline.extra.AUTOPLAY", autoplay);
        // Tags the download with the cache file that was current when it started, so
        // FileDownloaderReceiver can tell whether a result belongs to the current map.
        intent.putExtra("com.cysator.dzikir.asmaul.husna.mp3.offline.extra.AUDIO_CACHE_FILENAME", currentFile);
        intent.putExtra("com.cysator.dzikir.asmaul.husna.mp3.offline.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            intent.putExtra("com.cysator.dzikir.asmaul.husna.mp3.offline.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        intent.putExtra("com.cysator.dzikir.asmaul.husna.mp3.offline.extra.OVERWRITE", false);
        // Responses of type text/html are listed as unacceptable for an audio download.
        ArrayList<String> unacceptable = new ArrayList<>();
        unacceptable.add("text/html");
        intent.putStringArrayListExtra("com.cysator.dzikir.asmaul.husna.mp3.offline.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
        // Incremented before the downloader starts. It pairs with exactly one decrement in the
        // downloader or updater receivers.
        activeCount++;
        this.startService(intent);
        trackPending(fromUri);
        return true;
    }

    /**
     * Requests that start no download end the foreground notification unless downloads are in
     * flight.
     */
    private boolean endForegroundIfIdle(final boolean result) {
        if (activeCount <= 0) {
            stopForeground(true);
        }
        return result;
    }

    /**
     * A plain download with no overwrite and no autoplay.
     */
    @Override
    public final boolean downloadFile(final String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * ERROR with an empty FILE extra and no message, used when there is no specific key or text to
     * report.
     */
    void broadcastGenericError() {
        Intent intent = new Intent();
        intent.setAction("com.cysator.dzikir.asmaul.husna.mp3.offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cysator.dzikir.asmaul.husna.mp3.offline.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * False for a null URI or when nothing is pending.
     */
    boolean isPending(final String fromUri) {
        if (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri)) return true;
        return false;
    }

    void broadcastDownloaded(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.cysator.dzikir.asmaul.husna.mp3.offline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cysator.dzikir.asmaul.husna.mp3.offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.cysator.dzikir.asmaul.husna.mp3.offline.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastErrorWithMessage(final String fromUri, final String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.cysator.dzikir.asmaul.husna.mp3.offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cysator.dzikir.asmaul.husna.mp3.offline.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.cysator.dzikir.asmaul.husna.mp3.offline.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.cysator.dzikir.asmaul.husna.mp3.offline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cysator.dzikir.asmaul.husna.mp3.offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.cysator.dzikir.asmaul.husna.mp3.offline.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastLoaded(final String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.cysator.dzikir.asmaul.husna.mp3.offline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cysator.dzikir.asmaul.husna.mp3.offline.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(final String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.cysator.dzikir.asmaul.husna.mp3.offline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cysator.dzikir.asmaul.husna.mp3.offline.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public final boolean delete(final String fromUri) {
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0 || !NetworkChecker.isOnline()) return false;
        if (cacheMap.contains(fromUri)) {
            final String path = cacheMap.getPath(fromUri);
            if (path != null && path.length() > 0) {
                File f = new File(path);
                if (f.exists()) {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onResult(boolean successful) {
                            if (successful) {
                                cacheMap.setPinned(fromUri, false);
                                cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                                broadcastDeleted(fromUri, path);
                            }
                            else {
                                broadcastErrorWithMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    task.execute(path);
                }
                else {
                    cacheMap.setPinned(fromUri, false);
                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                }
            }
            else {
                return true;
            }
        }
        else return false;
        return true;
    }

    /**
     * Handles results from AudioCacheLoader. With MERGE_AND_DELETE, the loaded file's map absorbs
     * the current map and becomes current; the loaded file is then deleted, marked not found and
     * dropped from the registry. Without it, only a load of currentFile installs the map, through
     * setCurrentFile with merging.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cysator.dzikir.asmaul.husna.mp3.offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String loadedFilename = intent.getStringExtra("com.cysator.dzikir.asmaul.husna.mp3.offline.extra.FILENAME");
                if (loadedFilename == null || loadedFilename.length() <= 0) return;
                boolean mergeAndDelete = intent.getBooleanExtra("com.cysator.dzikir.asmaul.husna.mp3.offline.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // A merge load of the current file itself is skipped, so a map is never merged
                    // with its own source.
                    if (loadedFilename != null && loadedFilename.length() > 0 && !loadedFilename.equals(currentFile)) {
                        AudioCacheMap acm = getMap(loadedFilename);
                        if (acm != null) {
                            acm.deleteListener = deleteListener;
                            acm.statusListener = statusListener;
                            // Merges only distinct maps, and only when a current map exists to
                            // merge from.
                            if (acm != cacheMap && cacheMap != null) {
                                acm.mergeFrom(cacheMap);
                            }
                            cacheMap = acm;
                            // Registered under currentFile, not the loaded name, so
                            // getMap(currentFile) returns the merged map.
                            registerMap(currentFile, cacheMap);
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory. The result of the deletion is ignored.
                            File f = getFileStreamPath(loadedFilename);
                            String filePath = f.getAbsolutePath();
                            if (f.exists()) {
                                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                    @Override
                                    public void onResult(boolean successful) {
                                    }
                                });
                                task.execute(filePath);
                            }
                            // Afterwards isNotFound reports true for the merged-away file.
                            markNotFound(AudioCacheService.this, loadedFilename);
                            if (loadedFilename != null && loadedFilename.length() > 0 && cacheMaps != null) {
                                cacheMaps.remove(loadedFilename);
                            }
                            // Stamps a change so the merged content counts as unsaved and is
                            // written by the next conditional save.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(loadedFilename);
                        }
                    }
                }
                else {
                    // loadingFile is cleared only after setCurrentFile. If no map is registered,
                    // the loadFile call inside setCurrentFile then sees the same name still
                    // loading and returns without starting another load.
                    if (loadedFilename.equals(currentFile)) {
                        setCurrentFile(loadedFilename, true);
                        if (loadedFilename.equals(pendingFile)) {
                            pendingFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(loadedFilename);
                        loadingFile = "";
                    }
                    else if (loadedFilename.equals(loadingFile)) {
                        loadingFile = "";
                    }
                }
            }
            else if ("com.cysator.dzikir.asmaul.husna.mp3.offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.cysator.dzikir.asmaul.husna.mp3.offline.extra.FILENAME");
                // Cancellations for anything other than the file now loading are ignored.
                if (fileName == null || !fileName.equals(loadingFile)) return;
                broadcastCancelled(fileName);
                loadingFile = "";
            }
            else if ("com.cysator.dzikir.asmaul.husna.mp3.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.cysator.dzikir.asmaul.husna.mp3.offline.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.cysator.dzikir.asmaul.husna.mp3.offline.extra.MERGE_AND_DELETE", false);
                // A missing file in a merge load is only recorded as not found; clients get no
                // error.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                }
                else {
                    if (fileName == null || !fileName.equals(loadingFile)) return;
                    broadcastGenericError();
                    loadingFile = "";
                }
            }
            else if ("com.cysator.dzikir.asmaul.husna.mp3.offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final boolean mergeAndDelete = intent.getBooleanExtra("com.cysator.dzikir.asmaul.husna.mp3.offline.extra.MERGE_AND_DELETE", false);
                String fileName = intent.getStringExtra("com.cysator.dzikir.asmaul.husna.mp3.offline.extra.FILENAME");
                // Errors from merge loads are silent; other loads report a generic error only when
                // they match the file now loading.
                if (!mergeAndDelete && fileName != null && fileName.equals(loadingFile)) {
                    broadcastGenericError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheSaver for the file in savingFile and ignores other names.
     * Every outcome clears savingFile and starts the pending load, but only SAVED advances
     * lastSavedTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cysator.dzikir.asmaul.husna.mp3.offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.cysator.dzikir.asmaul.husna.mp3.offline.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // Uses the start time of the save, not the current time, so changes made while
                    // it ran still count as unsaved.
                    lastSavedTime = savingTime;
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.cysator.dzikir.asmaul.husna.mp3.offline.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.cysator.dzikir.asmaul.husna.mp3.offline.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(broadcast);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if ("com.cysator.dzikir.asmaul.husna.mp3.offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.cysator.dzikir.asmaul.husna.mp3.offline.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if ("com.cysator.dzikir.asmaul.husna.mp3.offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.cysator.dzikir.asmaul.husna.mp3.offline.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastGenericError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Returns CacheItem.empty() when there is no current map.
     */
    @Override
    public final CacheItem getItem(final String keyFromUri) {
        if (cacheMap != null) {
            return cacheMap.getItem(keyFromUri);
        }
        return CacheItem.empty();
    }

    @Override
    public boolean isTracked(final String keyFromUri) {
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.isTracked(keyFromUri);
        }
        return result;
    }

    @Override
    public boolean hasFile(final String keyFromUri) {
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.contains(keyFromUri);
        }
        return result;
    }

    /**
     * Empty string when there is no map; otherwise whatever the map returns for the key.
     */
    public String getFilePath(final String keyFromUri) {
        String result = "";
        if (cacheMap != null) {
            result = cacheMap.getPath(keyFromUri);
        }
        return result;
    }

    /**
     * When no map is registered for the name, a fresh empty map becomes current, is registered,
     * and a load of the file is requested; the old map's items are not carried over. Otherwise the
     * registered map takes this service's listeners and, when merge is set, folds in the old
     * current map. currentFile is updated last.
     */
    void setCurrentFile(final String filename, final boolean merge) {
        AudioCacheMap acm = getMap(filename);
        if (acm == null) {
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = statusListener;
            registerMap(filename, cacheMap);
            loadFile(filename);
        }
        else {
            acm.deleteListener = deleteListener;
            acm.statusListener = statusListener;
            if (merge && cacheMap != null && acm != cacheMap) {
                acm.mergeFrom(cacheMap);
            }
            cacheMap = acm;
        }
        currentFile = filename;
    }

    /**
     * Handles results from AudioCacheUpdater, which records downloads that belong to another cache
     * file. SAVED runs autoplay and announces DOWNLOADED; every action that matches a pending URI
     * also closes out that download's count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cysator.dzikir.asmaul.husna.mp3.offline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.cysator.dzikir.asmaul.husna.mp3.offline.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0) return;
                String toPath = intent.getStringExtra("com.cysator.dzikir.asmaul.husna.mp3.offline.extra.PATH");
                boolean autoplay = intent.getBooleanExtra("com.cysator.dzikir.asmaul.husna.mp3.offline.extra.AUTOPLAY", false);
                if (autoplay) {
                    final PendingIntent autoplayIntent = intent.getParcelableExtra("com.cysator.dzikir.asmaul.husna.mp3.offline.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            // A cancelled PendingIntent is ignored; the download is still treated
                            // as finished.
                            autoplayIntent.send();
                        }
                        catch (PendingIntent.CanceledException pie) {
                        }
                    }
                }
                // DOWNLOADED is broadcast either way; only a pending URI changes the count and may
                // end the foreground state.
                if (isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    broadcastDownloaded(fromUri, toPath);
                    // Clamped at zero, then a conditional save, then stopForeground(true), which
                    // also removes the notification. The same sequence ends every finished
                    // download.
                    activeCount--;
                    if (activeCount <= 0) {
                        activeCount = 0;
                        saveCurrentIfChanged();
                        stopForeground(true);
                    }
                }
                else {
                    broadcastDownloaded(fromUri, toPath);
                }
            }
            else if ("com.cysator.dzikir.asmaul.husna.mp3.offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.cysator.dzikir.asmaul.husna.mp3.offline.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0) return;
                if (isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeCount--;
                    if (activeCount <= 0) {
                        activeCount = 0;
                        saveCurrentIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.cysator.dzikir.asmaul.husna.mp3.offline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.cysator.dzikir.asmaul.husna.mp3.offline.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0) return;
                if (isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeCount--;
                    if (activeCount <= 0) {
                        activeCount = 0;
                        saveCurrentIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. thisAudioCache is true when the download was tagged with
     * the current cache file; other results are acted on only when the current map tracks the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.cysator.dzikir.asmaul.husna.mp3.offline.extra.AUDIO_CACHE_FILENAME");
            // Compared against currentFile at receipt, so a download tagged with a cache file that
            // has since stopped being current is no longer treated as this cache's.
            boolean thisAudioCache = (fileName != null && fileName.equals(currentFile));
            if ("com.cysator.dzikir.asmaul.husna.mp3.offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.cysator.dzikir.asmaul.husna.mp3.offline.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return;
                if (!thisAudioCache && !cacheMap.isTracked(fromUri))
                    return;
                String toPath = intent.getStringExtra("com.cysator.dzikir.asmaul.husna.mp3.offline.extra.TO_PATH");
                cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                // Also records downloads started elsewhere as pending; activeCount is not changed
                // here.
                trackPending(fromUri);
                Intent downloadingIntent = new Intent();
                downloadingIntent.setAction("com.cysator.dzikir.asmaul.husna.mp3.offline.AudioCache.broadcast.DOWNLOADING");
                downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                downloadingIntent.putExtra("com.cysator.dzikir.asmaul.husna.mp3.offline.extra.FROM_URI", fromUri);
                downloadingIntent.putExtra("com.cysator.dzikir.asmaul.husna.mp3.offline.extra.TO_PATH", toPath);
                localBroadcastManager.sendBroadcast(downloadingIntent);
            }
            if ("com.cysator.dzikir.asmaul.husna.mp3.offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.cysator.dzikir.asmaul.husna.mp3.offline.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return;
                if (thisAudioCache || cacheMap.isTracked(fromUri)) {
                    String toPath = intent.getStringExtra("com.cysator.dzikir.asmaul.husna.mp3.offline.extra.TO_PATH");
                    // The item is pinned and then set to DOWNLOADED, so the status broadcast
                    // reflects the pinned state.
                    cacheMap.setPinned(fromUri, true);
                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.cysator.dzikir.asmaul.husna.mp3.offline.extra.AUTOPLAY", false);
                    if (autoplay) {
                        final PendingIntent autoplayIntent = intent.getParcelableExtra("com.cysator.dzikir.asmaul.husna.mp3.offline.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException pie) {
                            }
                        }
                    }
                    // Decided before the URI leaves pendingDownloads, because isPending reads that
                    // set.
                    boolean count = thisAudioCache || isPending(fromUri);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    broadcastDownloaded(fromUri, toPath);
                    if (count) {
                        activeCount--;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // Runs whether or not the block above ran. A result tagged with another cache file
                // is forwarded to AudioCacheUpdater with all of its extras, plus KEY and PATH, but
                // only when the file name, URI and path are all non-empty.
                if (!thisAudioCache) {
                    // Record the download in the audio cache file it belongs to
                    String toPath = intent.getStringExtra("com.cysator.dzikir.asmaul.husna.mp3.offline.extra.TO_PATH");
                    String toFilename = intent.getStringExtra("com.cysator.dzikir.asmaul.husna.mp3.offline.extra.AUDIO_CACHE_FILENAME");
                    if (toFilename != null && toFilename.length() > 0 && fromUri != null && fromUri.length() > 0 && toPath != null && toPath.length() > 0) {
                        Intent updaterIntent = new Intent("com.cysator.dzikir.asmaul.husna.mp3.offline.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                getApplicationContext(), AudioCacheUpdater.class);
                        updaterIntent.putExtras(intent.getExtras());
                        updaterIntent.putExtra("com.cysator.dzikir.asmaul.husna.mp3.offline.extra.AUDIO_CACHE_FILENAME", fileName);
                        updaterIntent.putExtra("com.cysator.dzikir.asmaul.husna.mp3.offline.extra.KEY", fromUri);
                        updaterIntent.putExtra("com.cysator.dzikir.asmaul.husna.mp3.offline.extra.PATH", toPath);
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            }
            else if ("com.cysator.dzikir.asmaul.husna.mp3.offline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.cysator.dzikir.asmaul.husna.mp3.offline.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return;
                if (!thisAudioCache && !cacheMap.isTracked(fromUri))
                    return;
                // Both extras default to zero when missing, which makes a progress bar with a
                // maximum of zero.
                long progress = intent.getLongExtra("com.cysator.dzikir.asmaul.husna.mp3.offline.extra.PROGRESS_BYTES", 0);
                long finalsize = intent.getLongExtra("com.cysator.dzikir.asmaul.husna.mp3.offline.extra.TOTAL_BYTES", 0);
                String toPath = intent.getStringExtra("com.cysator.dzikir.asmaul.husna.mp3.offline.extra.TO_PATH");
                String basename = "";
                if (toPath != null) {
                    // Takes the last path part, trying '/' first and then '\\'. For example
                    // "/data/files/a1.mp3" gives "a1.mp3", and a path with neither separator is
                    // used whole.
                    int separator = toPath.lastIndexOf('/');
                    if (separator < 0) {
                        separator = toPath.lastIndexOf('\\');
                    }
                    basename = (separator >= 0) ? toPath.substring(separator + 1) : toPath;
                }
                // A determinate bar, updated on the same notification id used by startForeground.
                Notification notification = getNotificationBuilder().setContentText(basename).setProgress((int) finalsize, (int) progress, false).build();
                notificationManager.notify(R.id.audio_download_notification, notification);
            }
            else if ("com.cysator.dzikir.asmaul.husna.mp3.offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.cysator.dzikir.asmaul.husna.mp3.offline.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return;
                if (!thisAudioCache && !cacheMap.isTracked(fromUri))
                    return;
                // A tracked URI is marked CANCELLED even when it is not pending; the count changes
                // only for current-cache or pending downloads.
                cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                if (!thisAudioCache && !isPending(fromUri)) return;
                if (pendingDownloads != null) {
                    pendingDownloads.remove(fromUri);
                    if (pendingDownloads.isEmpty()) pendingDownloads = null;
                }
                activeCount--;
                if (activeCount <= 0) {
                    activeCount = 0;
                    saveCurrentIfChanged();
                    stopForeground(true);
                }
            }
            else if ("com.cysator.dzikir.asmaul.husna.mp3.offline.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.cysator.dzikir.asmaul.husna.mp3.offline.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return;
                if (!thisAudioCache && !cacheMap.isTracked(fromUri))
                    return;
                // Tracked failures are marked ERROR and reported with the downloader's message
                // when it has one, or with a generic error otherwise.
                cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                String errorMessage = intent.getStringExtra("com.cysator.dzikir.asmaul.husna.mp3.offline.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    broadcastErrorWithMessage(fromUri, errorMessage);
                }
                else {
                    broadcastGenericError();
                }
                // As with cancellations, only current-cache or pending downloads reduce the active
                // count.
                if (!thisAudioCache && !isPending(fromUri)) return;
                if (pendingDownloads != null) {
                    pendingDownloads.remove(fromUri);
                    if (pendingDownloads.isEmpty()) pendingDownloads = null;
                }
                activeCount--;
                if (activeCount <= 0) {
                    activeCount = 0;
                    saveCurrentIfChanged();
                    stopForeground(true);
                }
            }
        }
    }

}
