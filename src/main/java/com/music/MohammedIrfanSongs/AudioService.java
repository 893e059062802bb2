/*
 * Plays one song of a playlist with a single reused MediaPlayer. A PLAY intent carries the index,
 * and play resolves it against the static playlist, which falls back to the manager's current
 * playlist. It reads a cached song from its local file and anything else from its URL, and
 * playback starts in onPrepared once the asynchronous prepare finishes.
 */
package com.music.MohammedIrfanSongs;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * The player: plays the song of the playlist it is started for, from the audio cache when the song
 * is cached there and from its URL otherwise.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {
    private static final String ACTION_PLAY = "com.music.MohammedIrfanSongs.AudioService.action.PLAY";
    private static final String EXTRA_INDEX = "com.music.MohammedIrfanSongs.AudioService.extra.INDEX";
    /**
     * The playlist that play requests index into; null until one is loaded or played.
     */
    private static volatile Playlist playlist;
    MediaPlayer player;

    static Intent createPlayIntent(Context context, int index) {
        // The index is the song's position in the playlist, the same position the activity's list
        // shows it at.
        return new Intent(ACTION_PLAY, null, context, AudioService.class).putExtra(EXTRA_INDEX, index);
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    /**
     * The expanded playlist replaces the old one, so songs are played from the manager's current
     * playlist from then on.
     */
    static void onPlaylistExpanded(Playlist old) {
        // An identity test: only the exact replaced playlist is dropped, so the next play fetches
        // the manager's current one.
        if (playlist == old) {
            playlist = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            play(intent.getIntExtra(EXTRA_INDEX, 0));
        }
        // A service killed by the system is not restarted with a null intent.
        return START_NOT_STICKY;
    }

    private void play(int index) {
        if (playlist == null) {
            playlist = Audio502249_PlaylistManager.getCurrentPlaylist();
        }
        // The index is used as given; it must be within playlist.items.
        AudioItem item = playlist.items.get(index);
        // Records which song is playing on the playlist object itself.
        playlist.currentIndex = index;
        AudioCacheMap cache = AudioCacheService.getCacheMap(Audio502249.CACHE_FILENAME);
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
        }
        // reset returns the player to its idle state, the only state in which setDataSource may be
        // called, and stops the previous song.
        player.reset();
        try {
            // A cached song plays from its file path under the cache directory, anything else from
            // its URL.
            player.setDataSource(cache != null && cache.isCached(item.file) ? cache.getPath(item.file) : item.file);
            // Preparing without blocking the main thread; onPrepared starts playback once ready.
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
