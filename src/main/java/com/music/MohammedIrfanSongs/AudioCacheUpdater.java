/*
 * Marks one song as cached in a cache file and saves that file, as a foreground IntentService. It
 * uses the service's live map when one is registered under that name, else loads the file, else
 * starts an empty map. The answer broadcast carries the request's extras back.
 */
package com.music.MohammedIrfanSongs;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records KEY as cached at PATH in the cache file AUDIO_CACHE_FILENAME, which is not
 * the one AudioCacheService has open, saves that file and answers SAVED or ERROR with the extras it
 * was given.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA_PREFIX = "com.music.MohammedIrfanSongs.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForeground(this, 3);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA_PREFIX + "KEY");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    // The service holds no map under this name, so the one on disk is updated
                    // instead.
                    map = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file starts a new map holding only this song.
                    map = new AudioCacheMap(null);
                }
            }
            // Only the file's name is stored, since getPath joins it to getDirectory(); a song
            // that had another file name loses that old file.
            map.setFileName(key, new File(intent.getStringExtra(EXTRA_PREFIX + "PATH")).getName());
            map.setCached(key, true);
            map.save(this, filename);
        } catch (IOException e) {
            result = "ERROR";
        }
        AudioCacheSaver.answer(this, "com.music.MohammedIrfanSongs.AudioCacheUpdater.broadcast." + result, intent);
    }
}
