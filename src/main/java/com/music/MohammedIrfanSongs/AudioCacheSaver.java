/*
 * Writes the map that AudioCacheService holds for FILENAME to that app file on the worker thread,
 * as a foreground service, and broadcasts SAVED or ERROR. Its two static helpers are shared by the
 * other cache services: startForeground for the required notification, and answer for broadcasts
 * that carry back the request's extras.
 */
package com.music.MohammedIrfanSongs;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME into that app file, and answers
 * SAVED or ERROR with the extras it was given.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * A service started with startForegroundService must go to the foreground at once.
     */
    static void startForeground(Service service, int notificationId) {
        // The notification uses channel "audio_cache" and the app name, and serves only to meet
        // the foreground requirement.
        service.startForeground(notificationId, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
    }

    /**
     * Sends the outcome of a request to AudioCacheService with the request's extras, as the cache
     * services and FileDownloader all answer.
     */
    static void answer(Service service, String action, Intent request) {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras lets receivers match an answer to its request, for example
        // by FILENAME or FROM_URI.
        LocalBroadcastManager.getInstance(service).sendBroadcast(broadcast.putExtras(request));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Id 2 here and 3 in AudioCacheUpdater keep the two services' notifications apart.
        startForeground(this, 2);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.music.MohammedIrfanSongs.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        try {
            if (map == null) {
                // A name with no registered map answers ERROR like a failed write, since
                // FileNotFoundException is an IOException.
                throw new FileNotFoundException(filename);
            }
            map.save(this, filename);
            answer(this, "com.music.MohammedIrfanSongs.AudioCacheSaver.broadcast.SAVED", intent);
        } catch (IOException e) {
            answer(this, "com.music.MohammedIrfanSongs.AudioCacheSaver.broadcast.ERROR", intent);
        }
    }
}
