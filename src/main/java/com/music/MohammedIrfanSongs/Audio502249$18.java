package com.music.MohammedIrfanSongs;

final class Audio502249$18 implements Runnable {
    final Audio502249 activity;
    final AudioItem item;

    Audio502249$18(final Audio502249 audio, final AudioItem audioItem) {
        this.activity = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio502249.access$4900(this.activity);
        Audio502249.access$5200(this.activity);
        this.activity.trackInfoTitle = item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = item.description;
        Audio502249.access$4700(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
