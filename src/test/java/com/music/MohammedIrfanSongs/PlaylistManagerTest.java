/*
 * Robolectric tests that drive the playlist manager service only through intents and check what it
 * broadcasts back. Before each test, Phone is booted and a Fixtures.Broadcasts listener is
 * registered for five broadcast actions, all built from the manager's prefix. A test sets or
 * clears the manager's static current playlist and starts action intents that all name the file
 * "songs". It then awaits a broadcast and checks its extras, the shared current playlist,
 * readStatus, or the saved file read back through Playlist.Serializer. The received list is
 * cleared between steps so that a later await only matches new broadcasts.
 */
package com.music.MohammedIrfanSongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The action strings come from getPrefix, so they follow the manager's prefix; for example,
     * LOADED is that prefix followed by "broadcast.PLAYLIST_LOADED".
     */
    private static final String PREFIX = Audio502249_PlaylistManager.getPrefix();
    private static final String LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ERROR = PREFIX + "broadcast.ERROR";

    /**
     * The same application context starts the service and opens the app's private files that the
     * service writes.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private Fixtures.Broadcasts broadcasts;

    @Before
    public void boot() {
        Phone.boot();
        broadcasts = Fixtures.Broadcasts.listen(LOADED, NOT_LOADED, EXPANDED, SAVED, ERROR);
    }

    /**
     * Builds an explicit intent for the manager service with the action PREFIX + "action." + name
     * and no data URI; every action carries the filename "songs", so save and load use the same
     * file.
     */
    private Intent action(String name) {
        return new Intent(PREFIX + "action." + name, null, context, Audio502249_PlaylistManager.class)
                .putExtra(Audio502249_PlaylistManager.EXTRA_FILENAME, "songs");
    }

    private Intent expand() {
        // Points at four resource arrays and asks for a save after expanding, so a successful
        // expand ends with a SAVED broadcast.
        return action("EXPAND")
                .putExtra(Audio502249_PlaylistManager.EXTRA_FILES_RES_ID, R.array.song_files)
                .putExtra(Audio502249_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.song_titles)
                .putExtra(Audio502249_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.song_descriptions)
                .putExtra(Audio502249_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.song_types)
                .putExtra(Audio502249_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
    }

    /**
     * Expands an empty playlist from the song arrays and saves it as "songs".
     */
    private Playlist expandedAndSaved() throws Exception {
        // Sets an empty playlist with id "list" first, because expanding with no current playlist
        // ends in ERROR_EXPANDING, as expandAndSaveFailWithoutAPlaylist checks.
        Audio502249_PlaylistManager.setCurrentPlaylist(new Playlist.Expander("list", "Songs").build());
        context.startService(expand());
        broadcasts.await(SAVED);
        // Clears the setup's broadcasts so that the caller's next await cannot match the EXPANDED
        // or SAVED broadcasts sent here.
        broadcasts.received.clear();
        // Returns the manager's own current playlist object, which callers later change in place
        // or compare with assertSame.
        return Audio502249_PlaylistManager.getCurrentPlaylist();
    }

    private String statusOf(Intent broadcast) {
        return broadcast.getStringExtra(Audio502249_PlaylistManager.EXTRA_STATUS);
    }

    @Test
    public void expandBuildsThePlaylistFromTheArraysThenSavesIt() throws Exception {
        Playlist empty = new Playlist.Expander("list", "Songs").build();
        // A non-default index, repeat flag and position are set so the test can show that
        // expanding keeps them instead of resetting them.
        empty.currentIndex = 2;
        empty.repeat = true;
        empty.position = 1234;
        Audio502249_PlaylistManager.setCurrentPlaylist(empty);
        context.startService(expand());
        broadcasts.await(SAVED);

        // EXPANDED is the first broadcast received, so it arrives before the SAVED broadcast of
        // the save that follows.
        assertEquals(EXPANDED, broadcasts.received.get(0).getAction());
        Playlist playlist = Audio502249_PlaylistManager.getCurrentPlaylist();
        assertEquals("list", playlist.id);
        assertEquals(4, playlist.items.size());
        assertEquals("Song two", playlist.items.get(1).title);
        assertTrue(playlist.items.get(3).isStream());
        assertEquals(2, playlist.currentIndex);
        assertTrue(playlist.repeat);
        assertEquals(1234, playlist.position);
        assertEquals(PlaylistStatus.SAVED, Audio502249_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void expandAndSaveFailWithoutAPlaylist() throws Exception {
        // No current playlist is set in this test, so the expand fails and reports its reason in
        // the ERROR broadcast's status extra.
        context.startService(expand());
        assertEquals("ERROR_EXPANDING", statusOf(broadcasts.await(ERROR)));
        // Cleared so that the await for the save's ERROR cannot return the expand's earlier ERROR
        // broadcast.
        broadcasts.received.clear();
        context.startService(action("SAVE"));
        assertEquals("ERROR_SAVING", statusOf(broadcasts.await(ERROR)));
    }

    @Test
    public void saveWritesAFileThatLoadsBack() throws Exception {
        Playlist playlist = expandedAndSaved();
        // Shuffle is changed on the live playlist after it was first saved, so the file shows true
        // only if SAVE writes the current in-memory playlist.
        playlist.shuffle = true;
        context.startService(action("SAVE"));
        assertEquals("songs", broadcasts.await(SAVED).getStringExtra(Audio502249_PlaylistManager.EXTRA_FILENAME));

        // Reads the file directly, without the service; the state DONE means the whole file was
        // parsed.
        Playlist.Serializer file = new Playlist.Serializer();
        file.load(context, "songs");
        assertEquals(Playlist.State.DONE, file.state);
        assertEquals("list", file.id);
        assertTrue(file.shuffle);
        assertEquals(4, file.items.size());
        AudioItem stream = file.items.get(3);
        assertEquals(playlist.items.get(3).file, stream.file);
        assertEquals("Radio", stream.title);
        assertEquals("A radio stream", stream.description);
        assertTrue(stream.isStream());
    }

    @Test
    public void loadGivesTheSavedPlaylist() throws Exception {
        expandedAndSaved();
        // Clearing the current playlist makes sure the four items checked below can only come from
        // the file.
        Audio502249_PlaylistManager.setCurrentPlaylist(null);
        context.startService(Audio502249_PlaylistManager.createLoadIntent(context, "songs"));
        assertEquals("list", broadcasts.await(LOADED).getStringExtra(Audio502249_PlaylistManager.EXTRA_PLAYLIST_ID));
        assertEquals(4, Audio502249_PlaylistManager.getCurrentPlaylist().items.size());
        assertEquals(PlaylistStatus.FRESH, Audio502249_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void loadTellsWhyNothingWasLoaded() throws Exception {
        context.startService(Audio502249_PlaylistManager.createLoadIntent(context, "missing"));
        assertEquals("NOT_FOUND", statusOf(broadcasts.await(NOT_LOADED)));

        // An empty filename gives an ERROR broadcast with ERROR_LOADING, not the NOT_LOADED
        // broadcast that a missing file gives.
        context.startService(Audio502249_PlaylistManager.createLoadIntent(context, ""));
        assertEquals("ERROR_LOADING", statusOf(broadcasts.await(ERROR)));

        expandedAndSaved();
        // Sleeps 20 ms and then loads with a maximum age of 10 ms, so the file written just before
        // is older than allowed (20 > 10) and the load reports STALE.
        Thread.sleep(20);
        context.startService(action("LOAD").putExtra(Audio502249_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 10L));
        assertEquals("STALE", statusOf(broadcasts.await(NOT_LOADED)));
        broadcasts.received.clear();

        // A truncated file leaves the serializer FAILED without an exception.
        try (FileOutputStream output = context.openFileOutput("songs", Context.MODE_PRIVATE)) {
            // Three bytes replace the saved playlist; the load then reports LOADING in a
            // NOT_LOADED broadcast rather than an ERROR broadcast.
            output.write(new byte[] {0, 0, 1});
        }
        context.startService(action("LOAD"));
        assertEquals("LOADING", statusOf(broadcasts.await(NOT_LOADED)));
    }

    @Test
    public void cancelStopsALoadOrAnExpandAndKeepsThePlaylist() throws Exception {
        Playlist playlist = expandedAndSaved();
        context.startService(Audio502249_PlaylistManager.createLoadIntent(context, "songs"));
        // CANCEL is started right after the load; the test expects CANCELLED_LOADING and no LOADED
        // broadcast at all.
        context.startService(action("CANCEL"));
        assertEquals("CANCELLED_LOADING", statusOf(broadcasts.await(ERROR)));
        assertNull(broadcasts.last(LOADED));
        broadcasts.received.clear();

        context.startService(expand());
        context.startService(action("CANCEL"));
        assertEquals("CANCELLED_EXPANDING", statusOf(broadcasts.await(ERROR)));
        assertNull(broadcasts.last(EXPANDED));
        // assertSame shows that the cancelled expand left the very same playlist object in place
        // rather than a new one.
        assertSame(playlist, Audio502249_PlaylistManager.getCurrentPlaylist());
    }
}
