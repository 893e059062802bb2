/*
 * Carries one stream title string from the metadata task to its listener.
 */
package com.music.MohammedIrfanSongs;

/**
 * What a stream says it is playing now: the StreamTitle of its ICY metadata.
 */
final class ShoutcastInfo {
    final String title;

    ShoutcastInfo(String title) {
        this.title = title;
    }
}
