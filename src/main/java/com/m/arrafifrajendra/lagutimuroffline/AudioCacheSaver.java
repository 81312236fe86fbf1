/*
 * Writes one registered cache map to app-private storage in the format AudioCacheMap.writeTo
 * defines, running in the foreground for the length of the write and answering with a local
 * broadcast. The static write and notification helpers are also used by AudioCacheUpdater.
 */
package com.m.arrafifrajendra.lagutimuroffline;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Writes the map registered under extra.FILENAME to the app's private file of that name and
 * replies SAVED or ERROR. Started in the foreground, so it shows a notification at once.
 */
public class AudioCacheSaver extends Service {
    /**
     * Shared with AudioCacheUpdater, so both services use the same notification slot.
     */
    static final int NOTIFICATION_ID = 1;

    static Notification foregroundNotification(Context context) {
        // Posts on the audio_cache channel, titled with that channel's string resource and shown
        // with the download-done icon.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build();
    }

    static void write(Context context, String fileName, AudioCacheMap cache) throws IOException {
        // An unregistered name is raised as FileNotFoundException, so callers handle it with their
        // other IOExceptions; onStartCommand turns it into ERROR.
        if (cache == null) {
            throw new FileNotFoundException("No cache is registered as " + fileName);
        }
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(fileName, MODE_PRIVATE)))) {
            cache.writeTo(out);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Entered first, so the notification is up for the whole write.
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
        String fileName = intent.getStringExtra("com.m.sampledev.lagutimuroffline.extra.FILENAME");
        String action = "com.m.sampledev.lagutimuroffline.AudioCacheSaver.broadcast.SAVED";
        try {
            write(this, fileName, AudioCacheService.getCache(fileName));
        } catch (IOException e) {
            action = "com.m.sampledev.lagutimuroffline.AudioCacheSaver.broadcast.ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent().setAction(action).addCategory("android.intent.category.DEFAULT").putExtra("com.m.sampledev.lagutimuroffline.extra.FILENAME", fileName));
        // Passing true removes the notification as the service leaves the foreground.
        stopForeground(true);
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
