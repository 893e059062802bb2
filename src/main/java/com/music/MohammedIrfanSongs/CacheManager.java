/*
 * Declares only StatusListener, which AudioCacheMap.setStatus calls on each change.
 */
package com.music.MohammedIrfanSongs;

/**
 * The audio cache as its clients see it.
 */
interface CacheManager {
    interface StatusListener {
        void onStatusChanged(String url, CacheItem.Status status);
    }
}
