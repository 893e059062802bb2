/*
 * Tests the Audio502249 screen together with its playlist manager, player service and cache
 * service, all started through Phone against songs served on loopback. A test either lets the
 * screen build its default playlist or writes a playlist file first. It then drives list clicks
 * and context menu items, and reads the result from the rendered rows, the player's data source,
 * dialogs, toasts and fields of the activity.
 */
package com.music.MohammedIrfanSongs;

import static com.music.MohammedIrfanSongs.Fixtures.AUDIO_CACHE;
import static com.music.MohammedIrfanSongs.Fixtures.EXTRA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.ContextMenu;
import android.widget.AdapterView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private String host;

    @Before
    public void boot() throws Exception {
        Phone.boot();
        host = Fixtures.songHost(folder.getRoot());
    }

    /**
     * Launches the screen on a saved playlist of the host's song, its stream and its HTML page.
     */
    private Audio502249 launchWithHostSongs() throws Exception {
        // The file is written before launch, so the screen loads these three rows instead of
        // building its default list. The page row is typed as a stream so that it is played like
        // the radio row.
        Playlist.Expander songs = new Playlist.Expander("songs", "Songs").expand(
                new String[] {host + "song.mp3", host + "stream", host + "page.html"},
                new String[] {"Song", "Radio", "Page"}, new String[] {"A song", "A radio", "A page"},
                new String[] {"mp3", "stream", "stream"});
        // Mode 0 is MODE_PRIVATE, which replaces any existing file.
        try (DataOutputStream output = new DataOutputStream(context.openFileOutput(Audio502249.PLAYLIST_FILENAME, 0))) {
            new Playlist.Serializer(songs.build()).write(output);
        }
        Audio502249 activity = Phone.launch();
        Phone.runUntil(() -> activity.getListAdapter().getCount() == 3);
        return activity;
    }

    /**
     * Feeds the handler a menu item whose menu info carries the row position, as a long press on
     * that row would.
     */
    private static void select(Audio502249 activity, int position, int menuId) {
        activity.onContextItemSelected(new RoboMenuItem(menuId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, position);
            }
        });
    }

    private static String trackInfo() throws Exception {
        // ProgressDialog is also an AlertDialog, so the wait skips it and takes the first other
        // dialog. The reset clears it so the next call waits for a fresh one.
        Phone.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ShadowAlertDialog.reset();
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void theFirstLaunchBuildsThePlaylistAndTheNextLoadsIt() throws Exception {
        // No playlist file exists after boot, so the first launch expands the built-in list and
        // saves it. The screen's first line is the empty now-playing text, hence the leading
        // newline.
        Audio502249 first = Phone.launch();
        Phone.runUntil(() -> Audio502249_PlaylistManager.readStatus(first) == PlaylistStatus.SAVED
                && first.getListAdapter().getCount() == 4);
        assertEquals("\nSong one | Not downloaded\nSong two | Not downloaded\nSong three | Not downloaded\nRadio | ",
                Phone.screen(first));

        // The second launch finds the saved file and reports FRESH.
        Audio502249 next = Phone.launch();
        Phone.runUntil(() -> Audio502249_PlaylistManager.readStatus(next) == PlaylistStatus.FRESH
                && next.getListAdapter().getCount() == 4);
    }

    @Test
    public void aSongPlaysFromItsUrlThenFromTheCacheOnceDownloaded() throws Exception {
        Audio502249 activity = launchWithHostSongs();
        // Before any download, the player takes the song's URL as its source.
        activity.getListView().performItemClick(null, 0, 0);
        Phone.runUntil(() -> Phone.service(AudioService.class).player != null
                && shadowOf(Phone.service(AudioService.class).player).isReallyPlaying());
        AudioService player = Phone.service(AudioService.class);
        assertEquals(DataSource.toDataSource(host + "song.mp3"), shadowOf(player.player).getDataSource());

        // The download is sent with AUTOPLAY and this play intent. The wait ends only once the
        // player's source has switched to the cached file's path.
        PendingIntent play = PendingIntent.getService(context, 0, AudioService.createPlayIntent(context, 0), PendingIntent.FLAG_IMMUTABLE);
        context.startService(new Intent(AUDIO_CACHE + "action.DOWNLOAD", null, context, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", host + "song.mp3").putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", play));
        AudioCacheService cache = Phone.service(AudioCacheService.class);
        Phone.runUntil(() -> cache.isCached(host + "song.mp3")
                && DataSource.toDataSource(cache.getItemPath(host + "song.mp3")).equals(shadowOf(player.player).getDataSource()));
        assertTrue(Phone.screen(activity).contains("Song | Downloaded"));
    }

    @Test
    public void trackInfoShowsTheTagsOfTheCachedFileOrWhatThePlaylistSays() throws Exception {
        Audio502249 activity = launchWithHostSongs();
        select(activity, 0, 1); // Download
        AudioCacheService cache = Phone.service(AudioCacheService.class);
        Phone.runUntil(() -> cache.isCached(host + "song.mp3"));

        // Menu item 3 opens the track info dialog. For the cached song, it joins the playlist's
        // title and description with the ID3v1 fields of the fixture MP3.
        select(activity, 0, 3);
        assertEquals("Title: Song\nArtist: Artist\nAlbum: Album\nYear: 2001\nDescription: A song", trackInfo());
        assertTrue(activity.showingTrackInfo);

        // The stream row has no cached file, so only the playlist's title and description show.
        select(activity, 1, 3);
        assertEquals("Title: Radio\nDescription: A radio", trackInfo());

        // Replacing the cached bytes with text makes the tag read fail, so a toast appears instead
        // of a dialog.
        Files.write(Paths.get(cache.getItemPath(host + "song.mp3")), "not an mp3".getBytes());
        select(activity, 0, 3);
        Phone.runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aStreamShowsWhatItPlaysAndAnHtmlAnswerIsKept() throws Exception {
        Audio502249 activity = launchWithHostSongs();
        // The now-playing line starts with the row title followed by what the stream reports.
        activity.getListView().performItemClick(null, 1, 1);
        Phone.runUntil(() -> Phone.screen(activity).startsWith("Radio: song.mp3\n"));

        // The page row is answered with text/html, and the screen keeps that body in lastBadHtml.
        activity.getListView().performItemClick(null, 2, 2);
        Phone.runUntil(() -> activity.lastBadHtml != null);
        assertEquals("<html>Sign in</html>", activity.lastBadHtml);
    }
}
