/*
 * Receives the result of one tag read, on the main thread when TrackInfoTask calls it.
 */
package com.music.MohammedIrfanSongs;

interface TrackInfoCallback {
    /**
     * Gets the tags of a song's file, or null when the file has none.
     */
    void onTrackInfo(TrackInfo trackInfo);
}
