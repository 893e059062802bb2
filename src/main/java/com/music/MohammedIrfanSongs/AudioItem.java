/*
 * An immutable playlist entry; isStream is the test that keeps streams out of caching and out of
 * the cache-status line.
 */
package com.music.MohammedIrfanSongs;

/**
 * One song of a playlist, as the song arrays give it: its file URL, title, description and type.
 */
final class AudioItem {
    static final String TYPE_STREAM = "stream";

    final String file;
    final String title;
    final String description;
    final String type;

    AudioItem(String file, String title, String description, String type) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    boolean isStream() {
        // Calling equals on the constant makes a null type count as not a stream.
        return TYPE_STREAM.equals(type);
    }
}
