/*
 * Loads a saved cache list from app-private storage on request, gives the resulting map to
 * AudioCacheService and answers with a local broadcast so the requester learns the outcome. The
 * static read is also used by AudioCacheUpdater when no map is registered for a file.
 */
package com.m.arrafifrajendra.lagutimuroffline;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the app's private file named by extra.FILENAME into a new map, registers it under that
 * name and replies LOADED, FILE_NOT_FOUND or ERROR, echoing FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends Service {
    /**
     * Builds a map with the service's default size and no delete listener, so an entry trimmed
     * while reading is dropped without a report to anyone. The stream is closed even when readFrom
     * throws.
     */
    static AudioCacheMap read(Context context, String fileName) throws IOException {
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                context.openFileInput(fileName)))) {
            cache.readFrom(in);
        }
        return cache;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String fileName = intent.getStringExtra("com.m.sampledev.lagutimuroffline.extra.FILENAME");
        String action = "com.m.sampledev.lagutimuroffline.AudioCacheLoader.broadcast.LOADED";
        // A missing file gets its own reply and is not treated as a failure; only an IOException
        // while reading yields ERROR.
        if (!getFileStreamPath(fileName).exists()) {
            action = "com.m.sampledev.lagutimuroffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheService.putCache(fileName, read(this, fileName));
            } catch (IOException e) {
                action = "com.m.sampledev.lagutimuroffline.AudioCacheLoader.broadcast.ERROR";
            }
        }
        // MERGE_AND_DELETE is copied from the request, false when absent, so the reply carries the
        // caller's choice back with the file name.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent().setAction(action).addCategory("android.intent.category.DEFAULT").putExtra("com.m.sampledev.lagutimuroffline.extra.FILENAME", fileName).putExtra("com.m.sampledev.lagutimuroffline.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.m.sampledev.lagutimuroffline.extra.MERGE_AND_DELETE", false)));
        // Stopping by this start id is ignored if a newer request has been delivered meanwhile, so
        // that request still runs.
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
