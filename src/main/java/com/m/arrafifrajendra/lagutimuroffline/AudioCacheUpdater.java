/*
 * Applies a finished download to a cache file that may not be loaded: it takes the registered map,
 * else reads the saved file, else starts an empty map, marks KEY as a cached DOWNLOADED file at
 * PATH and writes the file back. It runs in the foreground with AudioCacheSaver's notification and
 * replies SAVED or ERROR by local broadcast, passing the autoplay extras through on success. An
 * intent with any other action only leaves the foreground and stops.
 */
package com.m.arrafifrajendra.lagutimuroffline;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a download finished for a cache file that is no longer current: KEY becomes cached and
 * DOWNLOADED at PATH in that file's list, registered or on disk, and the file is written.
 */
public class AudioCacheUpdater extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Entered before the action check, so even an ignored intent shows the notification
        // briefly.
        startForeground(AudioCacheSaver.NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
        if ("com.m.sampledev.lagutimuroffline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            String fileName = intent.getStringExtra("com.m.sampledev.lagutimuroffline.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra("com.m.sampledev.lagutimuroffline.extra.KEY");
            String path = intent.getStringExtra("com.m.sampledev.lagutimuroffline.extra.PATH");
            // The action is set only once the outcome is known; KEY is part of both replies.
            Intent reply = new Intent().addCategory("android.intent.category.DEFAULT").putExtra("com.m.sampledev.lagutimuroffline.extra.KEY", key);
            try {
                AudioCacheMap cache = AudioCacheService.getCache(fileName);
                // A map read or created here is used only for this update and is not registered
                // with AudioCacheService.
                if (cache == null) {
                    cache = getFileStreamPath(fileName).exists()
                            ? AudioCacheLoader.read(this, fileName)
                            : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
                PendingIntent autoplayIntent = intent.getParcelableExtra("com.m.sampledev.lagutimuroffline.extra.AUTOPLAY_INTENT");
                // Each setter creates the entry if it is absent; for a map read or created here
                // statusListener is unset, so setState reports to no one.
                cache.setPath(key, path);
                cache.setFlag(key, true);
                cache.setState(key, CacheItem.ItemState.DOWNLOADED);
                // Written even when the map is the registered one, so the file on disk matches
                // memory for this key.
                AudioCacheSaver.write(this, fileName, cache);
                // PATH, AUTOPLAY (false when absent) and AUTOPLAY_INTENT are forwarded only on
                // success; the ERROR reply carries only KEY.
                reply.setAction("com.m.sampledev.lagutimuroffline.AudioCacheUpdater.broadcast.SAVED")
                        .putExtra("com.m.sampledev.lagutimuroffline.extra.PATH", path)
                        .putExtra("com.m.sampledev.lagutimuroffline.extra.AUTOPLAY", intent.getBooleanExtra("com.m.sampledev.lagutimuroffline.extra.AUTOPLAY", false))
                        .putExtra("com.m.sampledev.lagutimuroffline.extra.AUTOPLAY_INTENT", autoplayIntent);
            } catch (IOException e) {
                reply.setAction("com.m.sampledev.lagutimuroffline.AudioCacheUpdater.broadcast.ERROR");
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
        }
        stopForeground(true);
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
