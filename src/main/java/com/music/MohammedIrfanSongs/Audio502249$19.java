package com.music.MohammedIrfanSongs;

import android.widget.Toast;

final class Audio502249$19 implements Runnable {
    final Audio502249 activity;

    Audio502249$19(final Audio502249 audio) {
        this.activity = audio;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
