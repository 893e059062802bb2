/*
 * A mutable per-song record kept in AudioCacheMap. Its defaults (no file name, not cached, READY,
 * progress 0) are what an unknown song reports.
 */
package com.music.MohammedIrfanSongs;

/**
 * What the audio cache knows of one song: its file name in the cache directory, whether that file
 * holds the whole song, and where its download stands.
 */
final class CacheItem {
    enum Status {
        /**
         * The activity picks a song's status text from cache_statuses by ordinal, so this order
         * matters.
         */
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    String fileName = "";
    boolean cached;
    Status status = Status.READY;
    int progress;

    static CacheItem empty() {
        return new CacheItem();
    }
}
