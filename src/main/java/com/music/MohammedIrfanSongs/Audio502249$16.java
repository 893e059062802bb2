package com.music.MohammedIrfanSongs;

final class Audio502249$16 implements StreamMetadataTask.PlaybackListener {
    final Audio502249 activity;
    final AudioItem item;

    Audio502249$16(final Audio502249 audio, final AudioItem audioItem) {
        this.activity = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackResult(final ShoutcastInfo trackInfo) {
        Audio502249.access$3200(this.activity, this.item, trackInfo);
    }

    @Override
    public final void onError(final String html, final int code) {
        // Only codes -3 and -1 keep the returned HTML in lastBadHtml; every other error code is
        // ignored.
        switch (code) {
            case -3:
            case -1:
                this.activity.lastBadHtml = html;
                break;
        }
    }
}
