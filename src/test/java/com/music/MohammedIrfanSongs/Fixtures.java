/*
 * Builds the inputs the Robolectric tests share: a synthetic MP3 with known ID3v1 fields, a
 * loopback HTTP host serving it along with an HTML page, and a receiver that records every local
 * broadcast it was registered for so tests can poll for them. The constants are the prefixes of
 * the app's extra names and AudioCache action names.
 */
package com.music.MohammedIrfanSongs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.SongServer;

/**
 * What the tests share: a song host on a free loopback port, MP3 files, and a recorder of local
 * broadcasts.
 */
final class Fixtures {
    static final String EXTRA = "com.music.MohammedIrfanSongs.extra.";
    static final String AUDIO_CACHE = "com.music.MohammedIrfanSongs.AudioCache.";

    /**
     * An MP3 of silent frames that ends in an ID3v1 tag.
     */
    static byte[] mp3(String title, String artist, String album, String year) {
        // Twenty blocks of 417 bytes, each starting with the same four header bytes and otherwise
        // zero, are followed by the 128-byte ID3v1 tag: 8340 + 128 = 8468 bytes.
        byte[] song = new byte[20 * 417 + 128];
        for (int frame = 0; frame < 20; frame++) {
            System.arraycopy(new byte[] {(byte) 0xFF, (byte) 0xFB, (byte) 0x90, 0}, 0, song, frame * 417, 4);
        }
        int tag = 20 * 417;
        System.arraycopy("TAG".getBytes(StandardCharsets.ISO_8859_1), 0, song, tag, 3);
        String[] fields = {title, artist, album, year};
        // ID3v1 offsets within the tag: title, artist and album are 30-byte slots at 3, 33 and 63,
        // and the year is a 4-byte slot at 93. Unused bytes stay zero, and a longer value would
        // run into the next slot.
        int[] offsets = {3, 33, 63, 93};
        for (int i = 0; i < fields.length; i++) {
            byte[] field = fields[i].getBytes(StandardCharsets.ISO_8859_1);
            System.arraycopy(field, 0, song, tag + offsets[i], field.length);
        }
        return song;
    }

    /**
     * Serves song.mp3, a page.html and the stream from folder; gives the host's base URL.
     */
    static String songHost(File folder) throws IOException {
        Files.write(new File(folder, "song.mp3").toPath(), mp3("Song", "Artist", "Album", "2001"));
        Files.write(new File(folder, "page.html").toPath(), "<html>Sign in</html>".getBytes(StandardCharsets.UTF_8));
        // Port 0 lets the system pick a free port, which is read back from the server's address to
        // build the URL.
        HttpServer server = SongServer.start(folder.toPath(), 0);
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    static final class Broadcasts extends BroadcastReceiver {
        final List<Intent> received = new ArrayList<>();

        /**
         * Registers with the application's LocalBroadcastManager. Phone.boot replaces that
         * manager, so listen must be called after boot.
         */
        static Broadcasts listen(String... actions) {
            IntentFilter filter = new IntentFilter();
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            Arrays.stream(actions).forEach(filter::addAction);
            Broadcasts broadcasts = new Broadcasts();
            LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(broadcasts, filter);
            return broadcasts;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }

        /**
         * Scans from the newest, so a repeated action gives the latest intent. received keeps
         * growing until a test clears it.
         */
        Intent last(String action) {
            for (int i = received.size() - 1; i >= 0; i--) {
                if (received.get(i).getAction().equals(action)) {
                    return received.get(i);
                }
            }
            return null;
        }

        /**
         * Runs the phone until the broadcast comes, and gives it.
         */
        Intent await(String action) throws Exception {
            // Returns at once if a matching broadcast is already in received, even one recorded
            // before the call.
            Phone.runUntil(() -> last(action) != null);
            return last(action);
        }
    }
}
