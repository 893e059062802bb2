/*
 * Loads the named cache file on the IntentService worker thread and registers the resulting map
 * with AudioCacheService under that file name. It then broadcasts the outcome with the request's
 * own extras, so receivers can tell which file it was.
 */
package com.music.MohammedIrfanSongs;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME, registers its map with AudioCacheService and answers LOADED,
 * FILE_NOT_FOUND or ERROR, with FILENAME and MERGE_AND_DELETE as it was given them.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST_PREFIX = "com.music.MohammedIrfanSongs.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.music.MohammedIrfanSongs.extra.FILENAME");
        // FileNotFoundException is caught before IOException, its superclass, so a missing file
        // gets its own answer instead of ERROR.
        String result = "LOADED";
        try {
            // On failure nothing is registered, so whatever map the service held under this name
            // is left alone.
            AudioCacheService.putCacheMap(filename, AudioCacheMap.load(this, filename));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        AudioCacheSaver.answer(this, BROADCAST_PREFIX + result, intent);
    }
}
