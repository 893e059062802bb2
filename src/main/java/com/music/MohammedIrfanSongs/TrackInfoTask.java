/*
 * Runs TrackInfo.read on a background thread. Back on the main thread, it sends a failure to the
 * Runnable and any other result, null included, to the callback.
 */
package com.music.MohammedIrfanSongs;

import android.os.AsyncTask;

/**
 * Reads a song file's tags off the main thread, then hands them to the callback, or runs onError
 * when the file cannot be read.
 */
class TrackInfoTask extends AsyncTask<String, Void, TrackInfo> {
    private final TrackInfoCallback callback;
    private final Runnable onError;
    /**
     * Written only in doInBackground and read in onPostExecute. It separates a read error from a
     * file without tags, since both yield a null result.
     */
    private boolean failed;

    TrackInfoTask(TrackInfoCallback callback, Runnable onError) {
        this.callback = callback;
        this.onError = onError;
    }

    @Override
    protected TrackInfo doInBackground(String... paths) {
        try {
            return TrackInfo.read(paths[0]);
        } catch (Exception e) {
            failed = true;
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        if (failed) {
            onError.run();
        } else {
            callback.onTrackInfo(trackInfo);
        }
    }
}
