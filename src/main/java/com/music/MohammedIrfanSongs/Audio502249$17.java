package com.music.MohammedIrfanSongs;

final class Audio502249$17 implements TrackInfoCallback {
    final Audio502249 activity;
    final AudioItem item;

    Audio502249$17(final Audio502249 audio, final AudioItem audioItem) {
        this.activity = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // All six track-info fields are rewritten before dialog 2 opens, so none keeps a previous
        // track's value.
        this.activity.removeDialog(3);
        Audio502249.access$4900(this.activity);
        this.activity.trackInfoTitle = item.title;

        // A null result still opens the dialog, with artist, album and year left blank.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }

        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio502249.access$4700(this.activity);
        this.activity.showingTrackInfo = true;
        Audio502249.access$5200(this.activity);
        this.activity.showDialog(2);
    }
}
