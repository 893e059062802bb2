/*
 * A stateless check on the external storage state; AudioCacheMap keeps its cache directory on that
 * storage.
 */
package com.music.MohammedIrfanSongs;

import android.os.Environment;

final class CacheSettings {
    private CacheSettings() {
    }

    /**
     * The cache lives on external storage, which can be used only while it is mounted.
     */
    static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
