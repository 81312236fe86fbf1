/*
 * Keeps an in-memory audio cache map for one named cache file at a time, starts downloads through
 * a separate downloader service, and has separate saver and loader services write and read maps by
 * file name. Those helpers answer with local broadcasts, and four inner receivers turn them into
 * state changes on the current map, rebroadcasts to the app, and updates to the pending-URL set
 * and the active download count that keeps the foreground notification up. A static name-to-map
 * table is the hand-off point: a map is put there before a saver starts and read from there after
 * a loader reports LOADED. Change and save timestamps decide whether a save is needed. Saves run
 * when the last tracked download ends, on destroy, or on request.
 */
package com.m.arrafifrajendra.lagutimuroffline;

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

public class AudioCacheService
        extends Service implements CacheListener {
    /**
     * Passed as the first constructor argument to every AudioCacheMap this service creates, and
     * exposed to the package through defaultCacheSize().
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;
    /**
     * Static, so it outlives any one service instance and is shared through putCache and getCache.
     * It stays null until the first putCache with a non-empty name, and then becomes a
     * ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    private CacheListener.StatusListener listener;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the file whose loader is running, or "" when none is running. startLoader skips a
     * repeat request for this name, and the loader receiver acts on CANCELLED, FILE_NOT_FOUND and
     * ERROR only when the name matches.
     */
    private String loadingFileName;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the file whose saver is running, or "" when none is running. startSaver skips a
     * second save of this name, and the saver receiver ignores results for any other name.
     */
    private String savingFileName;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Set to saveStartTime, not to the finish time, when a save succeeds. Example: a save starts
     * at 1000, a status change lands at 1500, and SAVED arrives at 2000. lastSaveTime becomes 1000
     * while lastChangeTime is 1500, so hasChanges stays true and the change made during the save
     * is written by a later save.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    private long saveStartTime;
    private String currentFileName = "";
    /**
     * A load to run once the current save ends. Each saver receiver branch starts a loader for it,
     * and startLoader clears it when it launches that name.
     */
    private String pendingLoadFileName = "";
    /**
     * Keys of downloads this service started or saw reach DOWNLOADING. It is created lazily and
     * set back to null when emptied, so null means nothing is pending.
     */
    private Set<String> pendingUrls;
    private LocalBroadcastManager broadcastManager;
    /**
     * Attached to every map this service makes current, including maps taken from the static
     * table. A deletion result becomes a DELETED broadcast on success, or an ERROR broadcast
     * naming the path on failure.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult(String key, String path, boolean wasDeleted) {
            if (wasDeleted) {
                AudioCacheService.this.broadcastDeleted(key, path);
            } else {
                AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Created without a status listener; onCreate attaches statusListener before any download can
     * change state.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, this.deleteListener);
    /**
     * Every state change stamps lastChangeTime, making hasChanges true until a save started
     * after it completes.
     */
    private CacheListener.StatusListener statusListener = new CacheListener.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.ItemState status) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            // The state travels as its enum name string, and the item key travels in the FILE
            // extra rather than FROM_URI.
            AudioCacheService.this.broadcastManager.sendBroadcast(new Intent().setAction("com.m.sampledev.lagutimuroffline.AudioCache.broadcast.STATUS_CHANGE").addCategory("android.intent.category.DEFAULT").putExtra("com.m.sampledev.lagutimuroffline.extra.STATUS", status.name()).putExtra("com.m.sampledev.lagutimuroffline.extra.FILE", key));
            if (AudioCacheService.this.listener != null) {
                AudioCacheService.this.listener.onStatusChanged(key, status);
            }
        }
    };
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Raised once per foreground notification shown by startDownload, and lowered by the receivers
     * when a tracked download ends. It is clamped at 0, and reaching 0 triggers a save and removes
     * the foreground notification.
     */
    private int activeDownloads;

    static int defaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Every call reuses the same notification id, so concurrent downloads share one foreground
     * notification while the counter records how many are outstanding.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * An empty or null name is ignored. ConcurrentHashMap rejects null keys and values, so a null
     * cache is stored as a removal of the entry instead.
     */
    public static void putCache(String fileName, AudioCacheMap cache) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cache != null) {
            cacheMaps.put(fileName, cache);
        } else {
            cacheMaps.remove(fileName);
        }
    }

    /**
     * Returns null for an empty name, before any putCache call, or when nothing is stored under
     * the name.
     */
    public static AudioCacheMap getCache(String fileName) {
        if (fileName == null || fileName.length() <= 0 || cacheMaps == null) {
            return null;
        }
        return cacheMaps.get(fileName);
    }

    /**
     * Stores the flag "notfound_" plus the name in the private "AudioCacheService" preferences;
     * apply() writes it asynchronously. mergeAndDelete reads this flag and skips such files from
     * then on. There is no code here that clears it.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (preferences == null) {
            return;
        }
        SharedPreferences.Editor editor = preferences.edit();
        if (editor == null) {
            return;
        }
        editor.putBoolean("notfound_" + fileName, true);
        editor.apply();
    }

    /**
     * The map is published in the static table before the saver starts, because only the file name
     * travels in the intent. saveStartTime is taken here and later becomes lastSaveTime.
     * startForegroundService is used, so on Android O and later the saver must go to the
     * foreground soon after it starts.
     */
    private void startSaver(String fileName, AudioCacheMap cache) {
        if (fileName == null || fileName.length() <= 0 || cache == null) {
            return;
        }
        // A second save of a file that is already being saved is dropped and does not wait.
        // Changes made meanwhile stay counted by hasChanges.
        if (fileName.equals(savingFileName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        putCache(fileName, cache);
        intent.putExtra("com.m.sampledev.lagutimuroffline.extra.FILENAME", fileName);
        savingFileName = fileName;
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Makes the map stored under fileName the current one. If none is stored, an empty map is
     * created, published, and filled later by the loader; its LOADED result calls back here with
     * copyList true. If a map is stored and copyList is set, the items of the previous current map
     * are merged into it, unless it is that same object.
     */
    private void switchFile(String fileName, boolean copyList) {
        AudioCacheMap previousCache = cacheMap;
        AudioCacheMap newCache = getCache(fileName);
        if (newCache == null) {
            cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
            cacheMap.statusListener = statusListener;
            putCache(fileName, cacheMap);
            startLoader(fileName);
        } else {
            newCache.deleteListener = deleteListener;
            newCache.statusListener = statusListener;
            if (copyList) {
                if (previousCache != null) {
                    if (newCache != previousCache) {
                        newCache.mergeFrom(previousCache);
                    }
                }
            }
            cacheMap = newCache;
        }
        // Set in both branches, so the receivers can match incoming file names against the new
        // name even while its load is still running.
        currentFileName = fileName;
    }

    /**
     * Reads the flag written by markNotFound. It returns false for an empty name or when the flag
     * was never written.
     */
    private static boolean isMarkedNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return false;
        }
        SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (preferences == null) {
            return false;
        }
        return preferences.getBoolean("notfound_" + fileName, false);
    }

    private void saveIfChanged() {
        if (hasChanges()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    private void broadcastAlreadyCached(String key, String path) {
        this.broadcastManager.sendBroadcast(new Intent().setAction("com.m.sampledev.lagutimuroffline.AudioCache.broadcast.ALREADY_IN_CACHE").addCategory("android.intent.category.DEFAULT").putExtra("com.m.sampledev.lagutimuroffline.extra.FROM_URI", key).putExtra("com.m.sampledev.lagutimuroffline.extra.TO_PATH", path));
    }

    /**
     * Publishes the current map under the current name, then saves that name. selectItem calls
     * this before switching so the outgoing file is written with its own items.
     */
    private void saveCurrent() {
        putCache(currentFileName, cacheMap);
        saveFile(currentFileName);
    }

    /**
     * Both stamps start at 0, so this stays false until some status change or load stamps
     * lastChangeTime.
     */
    private boolean hasChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and then reused; progress updates change this same builder. The "audio_cache" id
     * matches the channel that onCreate creates on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache").setContentTitle(
                    getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download).setTicker("")
                    .setOnlyAlertOnce(true).setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Always passes the current map, whatever name is given. A SAVE_CACHE request for another name
     * therefore writes the current items under that name.
     */
    private void saveFile(String fileName) {
        startSaver(fileName, cacheMap);
    }

    /**
     * ArraySet keeps one entry per key, so marking the same key again has no effect.
     */
    private void markPending(String key) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(key);
    }

    /**
     * Requests for an empty name, or for a name already loading, do nothing. The loader is started
     * with startService, not as a foreground service. Its reply comes through
     * AudioCacheLoaderReceiver.
     */
    final void startLoader(String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        if (fileName.equals(loadingFileName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.m.sampledev.lagutimuroffline.extra.FILENAME", fileName);
        loadingFileName = fileName;
        startService(intent);
        if (fileName.equals(pendingLoadFileName)) {
            pendingLoadFileName = "";
        }
    }

    public final void setItemProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public final void setItemStateAt(String key, int position, CacheItem.ItemState status) {
        if (cacheMap != null) {
            cacheMap.setStateAt(key, position, status);
        }
    }

    public final void setItemState(String key, CacheItem.ItemState status) {
        if (cacheMap != null) {
            cacheMap.setState(key, status);
        }
    }

    final void broadcastDownloaded(String key, String path) {
        this.broadcastManager.sendBroadcast(new Intent().setAction("com.m.sampledev.lagutimuroffline.AudioCache.broadcast.DOWNLOADED").addCategory("android.intent.category.DEFAULT").putExtra("com.m.sampledev.lagutimuroffline.extra.FROM_URI", key).putExtra("com.m.sampledev.lagutimuroffline.extra.TO_PATH", path));
    }

    public final void setItemFlag(String key, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setFlag(key, flag);
        }
    }

    /**
     * Returns true when the key is already pending (no second download), when a cached copy still
     * exists on disk (state READY plus an ALREADY_IN_CACHE broadcast), or after handing the
     * download to FileDownloader. Returns false when there is no map, the key is empty, or there
     * is no connectivity. isPending runs before the other checks and handles a null key itself.
     */
    public final boolean startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(key)) {
            return true;
        }
        if (cacheMap == null) {
            return false;
        }
        if (key == null || key.length() <= 0) {
            return false;
        }
        // A key flagged as cached whose file has gone missing falls through and is downloaded
        // again. With overwrite set, the cached copy is never used.
        if (!overwrite) {
            if (cacheMap.isFileCached(key)) {
                String path = cacheMap.getPath(key);
                if (new File(path).exists()) {
                    cacheMap.setState(key, CacheItem.ItemState.READY);
                    broadcastAlreadyCached(key, path);
                    return true;
                }
            }
        }
        // Checked after the cache lookup, so items already on disk are still served without a
        // network.
        if (!ConnectivityChecker.isAvailable()) {
            return false;
        }
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // Adds to activeDownloads before the item is queued. The matching decrement happens in a
        // receiver when the download is cancelled, fails, or completes.
        showForegroundNotification(notification);
        cacheMap.setState(key, CacheItem.ItemState.QUEUED);
        File cacheDirectory = new File(cacheMap.getDirectory());
        // Any failure of mkdirs is ignored here. The directory may already exist.
        cacheDirectory.mkdirs();
        // The temp path is kept in the map item, while the downloader is given the final path as
        // TO_PATH.
        final String tempPath = cacheMap.createTempPath(key);
        cacheMap.setTempPath(key, tempPath);
        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra("com.m.sampledev.lagutimuroffline.extra.FROM_URI", key);
        downloadIntent.putExtra("com.m.sampledev.lagutimuroffline.extra.TO_PATH", cacheMap.getPath(key));
        downloadIntent.putExtra("com.m.sampledev.lagutimuroffline.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.m.sampledev.lagutimuroffline.extra.AUTOPLAY", autoplay);
        // FileDownloaderReceiver reads this same extra from downloader broadcasts. It uses it to
        // decide whether a result belongs to the current map or must be sent to AudioCacheUpdater
        // for another file.
        downloadIntent.putExtra("com.m.sampledev.lagutimuroffline.extra.AUDIO_CACHE_FILENAME", currentFileName);
        downloadIntent.putExtra("com.m.sampledev.lagutimuroffline.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            downloadIntent.putExtra("com.m.sampledev.lagutimuroffline.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        downloadIntent.putExtra("com.m.sampledev.lagutimuroffline.extra.OVERWRITE", overwrite);
        // The downloader receives a list of MIME types to refuse; the only entry here is
        // text/html.
        ArrayList<String> unacceptableTypes = new ArrayList<>();
        unacceptableTypes.add("text/html");
        downloadIntent.putStringArrayListExtra("com.m.sampledev.lagutimuroffline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
        startService(downloadIntent);
        // From here on, repeat calls for this key return true at the isPending check until a
        // receiver removes the key.
        markPending(key);
        return true;
    }

    /**
     * Returns "" once onDestroy has cleared the map.
     */
    public final String getCurrentPath() {
        return cacheMap != null ? cacheMap.getDirectory() : "";
    }

    final void broadcastDeleted(String key, String path) {
        this.broadcastManager.sendBroadcast(new Intent().setAction("com.m.sampledev.lagutimuroffline.AudioCache.broadcast.DELETED").addCategory("android.intent.category.DEFAULT").putExtra("com.m.sampledev.lagutimuroffline.extra.FROM_URI", key).putExtra("com.m.sampledev.lagutimuroffline.extra.TO_PATH", path));
    }

    /**
     * Sends an ERROR broadcast with no message extra and an empty FILE extra, unlike
     * broadcastErrorMessage.
     */
    final void broadcastError() {
        this.broadcastManager.sendBroadcast(new Intent().setAction("com.m.sampledev.lagutimuroffline.AudioCache.broadcast.ERROR").addCategory("android.intent.category.DEFAULT").putExtra("com.m.sampledev.lagutimuroffline.extra.FILE", ""));
    }

    /**
     * Asks the loader to read fileName with MERGE_AND_DELETE set. When it reports LOADED, the
     * loader receiver merges the current items into that map, makes it current under the current
     * name, and deletes the file. Files flagged as not found and the current file are skipped. A
     * null name is not guarded against.
     */
    public final void mergeAndDelete(String fileName) {
        if (fileName.length() <= 0) {
            return;
        }
        if (isMarkedNotFound(this, fileName)) {
            return;
        }
        if (fileName.equals(currentFileName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.m.sampledev.lagutimuroffline.extra.FILENAME", fileName);
        intent.putExtra("com.m.sampledev.lagutimuroffline.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }

    final void broadcastErrorMessage(String key, String message) {
        this.broadcastManager.sendBroadcast(new Intent().setAction("com.m.sampledev.lagutimuroffline.AudioCache.broadcast.ERROR").addCategory("android.intent.category.DEFAULT").putExtra("com.m.sampledev.lagutimuroffline.extra.ERROR_MESSAGE", message).putExtra("com.m.sampledev.lagutimuroffline.extra.FILE", key));
    }

    /**
     * Cases: an empty name, or the name that is already current, does nothing. When a current name
     * exists, its map is saved first and the new file starts without copying items. When no name
     * was set yet, items collected in the unnamed map are merged into the new file's map. When
     * there is no map (after onDestroy), the switch happens without copying.
     */
    public final void selectItem(String fileName) {
        if (fileName.length() <= 0) {
            return;
        }
        if (cacheMap != null) {
            if (fileName.equals(currentFileName)) {
                return;
            }
            if (currentFileName != null) {
                if (currentFileName.length() > 0) {
                    saveCurrent();
                    switchFile(fileName, false);
                    return;
                }
            }
            switchFile(fileName, true);
            return;
        }
        switchFile(fileName, false);
    }

    /**
     * Returns false for a null key or when nothing is pending.
     */
    final boolean isPending(String key) {
        return this.pendingUrls != null && key != null && this.pendingUrls.contains(key);
    }

    /**
     * Shortcut for a download without overwrite or autoplay, so an existing cached copy is reused.
     */
    public final boolean enqueueDownload(String key) {
        return startDownload(key, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled; other states return silently. This only
     * sends CANCEL to the downloader. The CANCELLED state and the counter change arrive later
     * through FileDownloaderReceiver.
     */
    public final void cancelDownload(String key) {
        if (cacheMap == null) {
            return;
        }
        if (key == null || key.length() <= 0) {
            return;
        }
        CacheItem.ItemState status = cacheMap.getState(key);
        if (status != CacheItem.ItemState.QUEUED) {
            if (status != CacheItem.ItemState.DOWNLOADING) {
                return;
            }
        }
        Intent cancelIntent = new Intent("com.m.sampledev.lagutimuroffline.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
        cancelIntent.putExtra("com.m.sampledev.lagutimuroffline.extra.FROM_URI", key);
        cancelIntent.putExtra("com.m.sampledev.lagutimuroffline.extra.TIMESTAMP", System.currentTimeMillis());
        cancelIntent.putExtra("com.m.sampledev.lagutimuroffline.extra.AUDIO_CACHE_FILENAME", currentFileName);
        startService(cancelIntent);
    }

    /**
     * Returns false when there is no map, the key is empty, or the item is not cached. Otherwise
     * it returns true at once: an existing file is deleted in the background and the outcome is
     * reported by broadcast. A file already missing is marked uncached and READY with no
     * broadcast. A null or empty path changes nothing.
     */
    public final boolean deleteItem(String key) {
        if (cacheMap == null) {
            return false;
        }
        if (key == null || key.length() <= 0) {
            return false;
        }
        if (!cacheMap.isFileCached(key)) {
            return false;
        }
        final String path = cacheMap.getPath(key);
        if (path != null) {
            if (path.length() > 0) {
                if (new File(path).exists()) {
                    new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public final void onResult(boolean success) {
                            // On success the item is kept in the map and reset to READY and
                            // uncached, so a later download can reuse it.
                            if (success) {
                                cacheMap.setFlag(key, false);
                                cacheMap.setState(key, CacheItem.ItemState.READY);
                                broadcastDeleted(key, path);
                            } else {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                } else {
                    cacheMap.setFlag(key, false);
                    cacheMap.setState(key, CacheItem.ItemState.READY);
                }
            }
        }
        return true;
    }

    /**
     * Falls back to CacheItem.empty() when the map was cleared in onDestroy, so callers receive an
     * item instead of null.
     */
    public final CacheItem getItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean containsItem(String key) {
        return cacheMap != null && cacheMap.containsItem(key);
    }

    public final boolean isFileCached(String key) {
        return cacheMap != null && cacheMap.isFileCached(key);
    }

    public final String getItemPath(String key) {
        return cacheMap != null ? cacheMap.getPath(key) : "";
    }

    public final String getItemTempPath(String key) {
        return cacheMap != null ? cacheMap.getTempPath(key) : "";
    }

    final void broadcastLoaded(String fileName) {
        this.broadcastManager.sendBroadcast(new Intent().setAction("com.m.sampledev.lagutimuroffline.AudioCache.broadcast.LOADED").addCategory("android.intent.category.DEFAULT").putExtra("com.m.sampledev.lagutimuroffline.extra.FILENAME", fileName));
    }

    final void broadcastCancelled(String fileName) {
        this.broadcastManager.sendBroadcast(new Intent().setAction("com.m.sampledev.lagutimuroffline.AudioCache.broadcast.CANCELLED").addCategory("android.intent.category.DEFAULT").putExtra("com.m.sampledev.lagutimuroffline.extra.FILENAME", fileName));
    }

    /**
     * Each bind returns a new ServiceBinder wrapping this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * broadcastManager is set first because every receiver registration below uses it. The
     * notification channel must exist on Android O and later before startDownload posts a
     * notification with its id. Each receiver is registered only when its field is null, and the
     * saver and loader registrations also reset the matching in-flight name.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // On a fresh instance the field initializer has already built a map; this also replaces
        // the AudioCacheMap.EMPTY sentinel.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
        }
        cacheMap.statusListener = statusListener;
        if (this.downloaderReceiver == null) {
            // Accepts the five downloader outcomes; the DEFAULT category matches the category
            // every sender here adds.
            IntentFilter downloaderIntentFilter = new IntentFilter("com.m.sampledev.lagutimuroffline.FileDownloader.broadcast.DOWNLOADED");
            downloaderIntentFilter.addAction("com.m.sampledev.lagutimuroffline.FileDownloader.broadcast.DOWNLOADING");
            downloaderIntentFilter.addAction("com.m.sampledev.lagutimuroffline.FileDownloader.broadcast.PROGRESS");
            downloaderIntentFilter.addAction("com.m.sampledev.lagutimuroffline.FileDownloader.broadcast.CANCELLED");
            downloaderIntentFilter.addAction("com.m.sampledev.lagutimuroffline.FileDownloader.broadcast.ERROR");
            downloaderIntentFilter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            this.broadcastManager.registerReceiver(this.downloaderReceiver, downloaderIntentFilter);
        }
        if (this.saverReceiver == null) {
            // Saver results: SAVED, CANCELLED and ERROR.
            IntentFilter saverIntentFilter = new IntentFilter("com.m.sampledev.lagutimuroffline.AudioCacheSaver.broadcast.SAVED");
            saverIntentFilter.addAction("com.m.sampledev.lagutimuroffline.AudioCacheSaver.broadcast.CANCELLED");
            saverIntentFilter.addAction("com.m.sampledev.lagutimuroffline.AudioCacheSaver.broadcast.ERROR");
            saverIntentFilter.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver();
            this.broadcastManager.registerReceiver(this.saverReceiver, saverIntentFilter);
            this.savingFileName = "";
        }
        if (this.loaderReceiver == null) {
            // Loader results, including FILE_NOT_FOUND, which the merge-and-delete path uses to
            // flag files.
            IntentFilter loaderIntentFilter = new IntentFilter("com.m.sampledev.lagutimuroffline.AudioCacheLoader.broadcast.LOADED");
            loaderIntentFilter.addAction("com.m.sampledev.lagutimuroffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderIntentFilter.addAction("com.m.sampledev.lagutimuroffline.AudioCacheLoader.broadcast.CANCELLED");
            loaderIntentFilter.addAction("com.m.sampledev.lagutimuroffline.AudioCacheLoader.broadcast.ERROR");
            loaderIntentFilter.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            this.broadcastManager.registerReceiver(this.loaderReceiver, loaderIntentFilter);
            this.loadingFileName = "";
        }
        if (this.updaterReceiver == null) {
            // Results of AudioCacheUpdater, which records downloads for files other than the
            // current one.
            IntentFilter updaterIntentFilter = new IntentFilter("com.m.sampledev.lagutimuroffline.AudioCacheUpdater.broadcast.SAVED");
            updaterIntentFilter.addAction("com.m.sampledev.lagutimuroffline.AudioCacheUpdater.broadcast.CANCELLED");
            updaterIntentFilter.addAction("com.m.sampledev.lagutimuroffline.AudioCacheUpdater.broadcast.ERROR");
            updaterIntentFilter.addCategory("android.intent.category.DEFAULT");
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            this.broadcastManager.registerReceiver(this.updaterReceiver, updaterIntentFilter);
        }
    }

    /**
     * Receivers are unregistered first, so no helper result can change state during teardown.
     * Clearing savingFileName before saveIfChanged means a save still running for the current file
     * does not block this final one. Its SAVED reply is no longer received.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFileName = "";
        }
        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }
        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        saveIfChanged();
        // The map may still be held in the static table after this service is gone, so its
        // listeners are detached to stop it calling back here.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        // With the map null, the public accessors return their defaults ("", false, or
        // CacheItem.empty()).
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * START only starts the service, and SET_ITEM is accepted but does nothing. Unknown actions
     * are ignored. START_NOT_STICKY stops the system from restarting the service with a null
     * intent after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (!action.equals("com.m.sampledev.lagutimuroffline.AudioCache.action.START")) {
            if (action.equals("com.m.sampledev.lagutimuroffline.AudioCache.action.SAVE_CACHE")) {
                String fileName = intent.getStringExtra("com.m.sampledev.lagutimuroffline.extra.FILENAME");
                // A missing or empty name falls back to the current file; with no current file,
                // startSaver later ignores the empty name.
                if (fileName == null || fileName.length() == 0) {
                    if (currentFileName != null) {
                        if (currentFileName.length() > 0) {
                            fileName = currentFileName;
                        }
                    }
                }
                // Without ONLY_IF_CHANGED the save always runs; with it, only when a status change
                // is newer than the last successful save.
                if (!intent.getBooleanExtra("com.m.sampledev.lagutimuroffline.extra.ONLY_IF_CHANGED", false) || hasChanges()) {
                    saveFile(fileName);
                }
            } else if (action.equals("com.m.sampledev.lagutimuroffline.AudioCache.action.LOAD_CACHE")) {
                // Same fallback as SAVE_CACHE; startLoader then ignores an empty name or a name
                // already loading.
                String fileName = intent.getStringExtra("com.m.sampledev.lagutimuroffline.extra.FILENAME");
                if (fileName == null || fileName.length() == 0) {
                    if (currentFileName != null) {
                        if (currentFileName.length() > 0) {
                            fileName = currentFileName;
                        }
                    }
                }
                startLoader(fileName);
            } else if (!action.equals("com.m.sampledev.lagutimuroffline.AudioCache.action.SET_ITEM")) {
                if (action.equals("com.m.sampledev.lagutimuroffline.AudioCache.action.DOWNLOAD")) {
                    String fromUri = intent.getStringExtra("com.m.sampledev.lagutimuroffline.extra.FROM_URI");
                    boolean overwrite = intent.getBooleanExtra("com.m.sampledev.lagutimuroffline.extra.OVERWRITE", false);
                    boolean autoplay = intent.getBooleanExtra("com.m.sampledev.lagutimuroffline.extra.AUTOPLAY", false);
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.m.sampledev.lagutimuroffline.extra.AUTOPLAY_INTENT");
                    startDownload(fromUri, overwrite, autoplay, autoplayIntent);
                } else if (action.equals("com.m.sampledev.lagutimuroffline.AudioCache.action.DELETE")) {
                    String fromUri = intent.getStringExtra("com.m.sampledev.lagutimuroffline.extra.FROM_URI");
                    deleteItem(fromUri);
                }
            }

        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }


    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Handles AudioCacheUpdater results for downloads that finished while their cache file was not
     * current. Only keys still in pendingUrls change the download counter. Keys not pending still
     * get a DOWNLOADED broadcast on SAVED.
     */
    public class AudioCacheUpdaterReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.m.sampledev.lagutimuroffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.m.sampledev.lagutimuroffline.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }
                String path = intent.getStringExtra("com.m.sampledev.lagutimuroffline.extra.PATH");
                // Autoplay fires before the pending check, so it also runs for downloads this
                // service is not tracking. A cancelled PendingIntent is ignored.
                if (intent.getBooleanExtra("com.m.sampledev.lagutimuroffline.extra.AUTOPLAY", false)) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.m.sampledev.lagutimuroffline.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                }
                if (!isPending(key)) {
                    broadcastDownloaded(key, path);
                    return;
                }
                if (pendingUrls != null) {
                    pendingUrls.remove(key);
                    if (pendingUrls.isEmpty()) {
                        pendingUrls = null;
                    }
                }
                broadcastDownloaded(key, path);
                // Counterpart of the increment in showForegroundNotification. At zero the count is
                // clamped, unsaved changes are written, and stopForeground(true) also removes the
                // notification.
                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            } else if ("com.m.sampledev.lagutimuroffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.m.sampledev.lagutimuroffline.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }
                if (!isPending(key)) {
                    return;
                }
                if (pendingUrls != null) {
                    pendingUrls.remove(key);
                    if (pendingUrls.isEmpty()) {
                        pendingUrls = null;
                    }
                }
                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            } else if ("com.m.sampledev.lagutimuroffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.m.sampledev.lagutimuroffline.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }
                if (!isPending(key)) {
                    return;
                }
                if (pendingUrls != null) {
                    pendingUrls.remove(key);
                    if (pendingUrls.isEmpty()) {
                        pendingUrls = null;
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

    /**
     * isCurrent is computed once from the echoed cache file name. A result is applied to the
     * current map when its file is current or the map already holds the key. While this receiver
     * is registered, cacheMap is never null: it is cleared only in onDestroy, after unregistering.
     */
    public class FileDownloaderReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.m.sampledev.lagutimuroffline.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = fileName != null && fileName.equals(currentFileName);
            if ("com.m.sampledev.lagutimuroffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.m.sampledev.lagutimuroffline.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrent || cacheMap.containsItem(key)) {
                        String path = intent.getStringExtra("com.m.sampledev.lagutimuroffline.extra.TO_PATH");
                        cacheMap.setState(key, CacheItem.ItemState.DOWNLOADING);
                        // Also adds keys whose download was started elsewhere, so later results
                        // for them are treated as tracked.
                        markPending(key);
                        broadcastManager.sendBroadcast(new Intent().setAction("com.m.sampledev.lagutimuroffline.AudioCache.broadcast.DOWNLOADING").addCategory("android.intent.category.DEFAULT").putExtra("com.m.sampledev.lagutimuroffline.extra.FROM_URI", key).putExtra("com.m.sampledev.lagutimuroffline.extra.TO_PATH", path));
                    }
                }
            }
            // Starts a new if chain; the action matches at most one branch, so only one of them
            // runs.
            if ("com.m.sampledev.lagutimuroffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.m.sampledev.lagutimuroffline.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrent || cacheMap.containsItem(key)) {
                        String path = intent.getStringExtra("com.m.sampledev.lagutimuroffline.extra.TO_PATH");
                        // The flag marks the item as cached, and deleteItem later clears it.
                        cacheMap.setFlag(key, true);
                        cacheMap.setState(key, CacheItem.ItemState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.m.sampledev.lagutimuroffline.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.m.sampledev.lagutimuroffline.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Taken before the key leaves pendingUrls, because isPending would be
                        // false afterwards and the counter would never drop.
                        boolean tracked = isCurrent || isPending(key);
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        if (tracked) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs whenever the file is not current, even if the block above already
                    // updated the current map because it shared the key. The updater then writes
                    // the result into the named file.
                    if (!isCurrent) {
                        // The download belongs to another cache file: let the updater record it there
                        final String path = intent.getStringExtra("com.m.sampledev.lagutimuroffline.extra.TO_PATH");
                        if (fileName != null && !fileName.isEmpty() && key != null && !key.isEmpty()
                                && path != null && !path.isEmpty()) {
                            Intent serviceIntent = new Intent("com.m.sampledev.lagutimuroffline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // The downloader's extras, such as AUTOPLAY and its PendingIntent, are
                            // copied first; the three puts below then set the updater's own keys.
                            if (intent != null) {
                                serviceIntent.putExtras(intent.getExtras());
                            }
                            serviceIntent.putExtra("com.m.sampledev.lagutimuroffline.extra.AUDIO_CACHE_FILENAME", fileName);
                            serviceIntent.putExtra("com.m.sampledev.lagutimuroffline.extra.KEY", key);
                            serviceIntent.putExtra("com.m.sampledev.lagutimuroffline.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            } else if ("com.m.sampledev.lagutimuroffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.m.sampledev.lagutimuroffline.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // The notification shows the last path segment. Example: "/x/y/song.mp3" gives
                    // "song.mp3", and "a\\b.mp3" with no '/' falls back to '\\' and gives "b.mp3".
                    // Byte counts are cast to int, so values beyond Integer.MAX_VALUE do not
                    // survive the cast.
                    if (isCurrent || cacheMap.containsItem(key)) {
                        long progress = intent.getLongExtra("com.m.sampledev.lagutimuroffline.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.m.sampledev.lagutimuroffline.extra.TOTAL_BYTES", 0);
                        String name = intent.getStringExtra("com.m.sampledev.lagutimuroffline.extra.TO_PATH");
                        if (name == null) {
                            name = "";
                        } else {
                            int index = name.lastIndexOf('/');
                            if (index < 0) {
                                index = name.lastIndexOf('\\');
                            }
                            if (index >= 0) {
                                name = name.substring(index + 1);
                            }
                        }
                        notificationBuilder = getNotificationBuilder()
                                .setContentText(name)
                                .setProgress((int) total, (int) progress, false);

                        Notification notification = notificationBuilder.build();
                        // Uses the same id as startForeground, so this updates the foreground
                        // notification instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.m.sampledev.lagutimuroffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.m.sampledev.lagutimuroffline.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // Bookkeeping happens only inside this match, so a cancellation whose key is
                    // neither current nor in the map leaves the counter unchanged.
                    if (isCurrent || cacheMap.containsItem(key)) {
                        cacheMap.setState(key, CacheItem.ItemState.CANCELLED);
                        boolean tracked = isCurrent || isPending(key);
                        if (tracked) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(key);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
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
            } else if ("com.m.sampledev.lagutimuroffline.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.m.sampledev.lagutimuroffline.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrent || cacheMap.containsItem(key)) {
                        cacheMap.setState(key, CacheItem.ItemState.ERROR);
                        String error = intent.getStringExtra("com.m.sampledev.lagutimuroffline.extra.ERROR_MESSAGE");
                        // A downloader message is passed on with the key; otherwise the generic
                        // error broadcast with an empty FILE is sent.
                        if (error != null && error.length() > 0) {
                            broadcastErrorMessage(key, error);
                        } else {
                            broadcastError();
                        }
                    }
                    // A download for a file left still ends here when the current map lacks the
                    // key, as no updater takes its error.
                    boolean tracked = isCurrent || isPending(key);
                    if (tracked) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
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

    /**
     * Normal LOADED results apply only when the file is still current, so a load finishing after
     * the user switched elsewhere leaves the current map alone. The MERGE_AND_DELETE variants come
     * from mergeAndDelete and never touch loadingFileName.
     */
    public class AudioCacheLoaderReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.m.sampledev.lagutimuroffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.m.sampledev.lagutimuroffline.extra.FILENAME");
                if (fileName == null || fileName.length() <= 0) {
                    return;
                }
                if (intent.getBooleanExtra("com.m.sampledev.lagutimuroffline.extra.MERGE_AND_DELETE", false)) {
                    boolean merged = false;
                    // The loaded map takes in the current items and becomes current. It is
                    // published under the current name, not the loaded one, and the source file is
                    // deleted, flagged as not found, and dropped from the static table. If no map
                    // was stored under fileName, nothing changes and nothing is broadcast.
                    if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
                        AudioCacheMap loadedCache = getCache(fileName);
                        if (loadedCache != null) {
                            loadedCache.deleteListener = deleteListener;
                            loadedCache.statusListener = statusListener;
                            if (loadedCache != cacheMap && cacheMap != null) {
                                loadedCache.mergeFrom(cacheMap);
                            }
                            cacheMap = loadedCache;
                            putCache(currentFileName, cacheMap);
                            File file = getFileStreamPath(fileName);
                            final String path = file.getAbsolutePath();
                            if (file.exists()) {
                                // The merged file is removed; the outcome is not reported
                                new FileDeleter(new FileDeleter.DeleteCallback() {
                                    @Override
                                    public final void onResult(boolean success) {
                                    }
                                }).execute(path);
                            }
                            markNotFound(AudioCacheService.this, fileName);
                            if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
                                cacheMaps.remove(fileName);
                            }
                            merged = true;
                        }
                        if (merged) {
                            // Stamping a change makes hasChanges true, so the next save writes the
                            // merged map under the current name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                        return;
                    }
                    return;
                }
                if (fileName.equals(currentFileName)) {
                    // Takes the map the loader published under this name. If it is a different
                    // object from the placeholder made in switchFile, items gathered since then
                    // are merged into it.
                    switchFile(fileName, true);
                    if (fileName.equals(pendingLoadFileName)) {
                        pendingLoadFileName = "";
                    }
                    // Counts the load as an unsaved change. Example: lastSaveTime 0 and a load at
                    // 5000 make hasChanges true, so the next saveIfChanged writes this file.
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(fileName);
                    loadingFileName = "";
                }
            } else if ("com.m.sampledev.lagutimuroffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.m.sampledev.lagutimuroffline.extra.FILENAME");
                if (fileName == null || !fileName.equals(loadingFileName)) {
                    return;
                }
                broadcastCancelled(fileName);
                loadingFileName = "";
            } else if ("com.m.sampledev.lagutimuroffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.m.sampledev.lagutimuroffline.extra.FILENAME");
                // For merge requests, a missing file is only flagged, so later mergeAndDelete
                // calls for it return early.
                if (intent.getBooleanExtra("com.m.sampledev.lagutimuroffline.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                    return;
                } else if (fileName == null || !fileName.equals(loadingFileName)) {
                    return;
                } else {
                    broadcastError();
                    loadingFileName = "";
                    return;
                }
            } else if ("com.m.sampledev.lagutimuroffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.m.sampledev.lagutimuroffline.extra.FILENAME");
                // Merge-request errors are ignored. The file is not flagged, so a later
                // mergeAndDelete tries it again.
                if (intent.getBooleanExtra("com.m.sampledev.lagutimuroffline.extra.MERGE_AND_DELETE", false)) {
                    return;
                }
                if (fileName == null) {
                    return;
                }
                if (!fileName.equals(loadingFileName)) {
                    return;
                }
                broadcastError();
                loadingFileName = "";
            }
        }
    }

    public class AudioCacheSaverReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the reply for the save in flight counts. Success moves lastSaveTime to that
            // save's start time, and a queued load, if any, is started now that the save is done.
            if ("com.m.sampledev.lagutimuroffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.m.sampledev.lagutimuroffline.extra.FILENAME");
                if (fileName == null) {
                    return;
                }
                if (!fileName.equals(savingFileName)) {
                    return;
                }
                lastSaveTime = saveStartTime;
                broadcastManager.sendBroadcast(new Intent().setAction("com.m.sampledev.lagutimuroffline.AudioCache.broadcast.SAVED").addCategory("android.intent.category.DEFAULT").putExtra("com.m.sampledev.lagutimuroffline.extra.FILENAME", fileName));
                savingFileName = "";
                if (pendingLoadFileName != null) {
                    if (pendingLoadFileName.length() > 0) {
                        startLoader(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.m.sampledev.lagutimuroffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.m.sampledev.lagutimuroffline.extra.FILENAME");
                if (fileName == null) {
                    return;
                }
                if (!fileName.equals(savingFileName)) {
                    return;
                }
                broadcastCancelled(fileName);
                savingFileName = "";
                if (pendingLoadFileName != null) {
                    if (pendingLoadFileName.length() > 0) {
                        startLoader(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.m.sampledev.lagutimuroffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.m.sampledev.lagutimuroffline.extra.FILENAME");
                if (fileName == null) {
                    return;
                }
                if (!fileName.equals(savingFileName)) {
                    return;
                }
                broadcastError();
                savingFileName = "";
                if (pendingLoadFileName != null) {
                    if (pendingLoadFileName.length() > 0) {
                        startLoader(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }
}
