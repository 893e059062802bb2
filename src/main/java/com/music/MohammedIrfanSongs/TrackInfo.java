/*
 * Opens an MP3 with mp3agic and copies three text fields into an immutable holder. They come from
 * the ID3v2 tag, or from the ID3v1 tag when there is no v2 tag.
 */
package com.music.MohammedIrfanSongs;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.io.IOException;
import java.util.Objects;

/**
 * The artist, album and year that an MP3 file's ID3 tags give.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String year;

    /**
     * Accepts either tag version, since mp3agic's ID3v2 extends ID3v1. A field the tag lacks
     * becomes an empty string, never null.
     */
    private TrackInfo(ID3v1 tag) {
        artist = Objects.toString(tag.getArtist(), "");
        album = Objects.toString(tag.getAlbum(), "");
        year = Objects.toString(tag.getYear(), "");
    }

    /**
     * Prefers the ID3v2 tag; null when the file has no tag.
     */
    static TrackInfo read(String path) throws IOException, UnsupportedTagException, InvalidDataException {
        Mp3File file = new Mp3File(path);
        ID3v1 tag = file.hasId3v2Tag() ? file.getId3v2Tag() : file.getId3v1Tag();
        return tag != null ? new TrackInfo(tag) : null;
    }
}
