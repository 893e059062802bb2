/*
 * Drives AudioCacheService and its helper services end to end under Robolectric. Each test serves
 * a real MP3 over loopback, sends intents through Phone and waits on the local broadcasts the
 * services send. Tests check the downloaded file, the cache map's status for the URL, the
 * broadcast extras and that the service leaves the foreground. Broadcasts.await returns the newest
 * matching intent already recorded, so tests clear the received list before waiting for a second
 * broadcast of the same action.
 */
package com.music.MohammedIrfanSongs;

import static com.music.MohammedIrfanSongs.Fixtures.AUDIO_CACHE;
import static com.music.MohammedIrfanSongs.Fixtures.EXTRA;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private Fixtures.Broadcasts broadcasts;
    private AudioCacheService cache;
    private String song;

    /**
     * The receiver is registered before the service is created, so broadcasts sent during creation
     * are recorded. The initial ERROR is then consumed and the list emptied, giving each test a
     * clean record.
     */
    @Before
    public void boot() throws Exception {
        Phone.boot();
        song = Fixtures.songHost(folder.getRoot()) + "song.mp3";
        broadcasts = Fixtures.Broadcasts.listen(AUDIO_CACHE + "broadcast.DOWNLOADING", AUDIO_CACHE + "broadcast.DOWNLOADED",
                AUDIO_CACHE + "broadcast.ALREADY_IN_CACHE", AUDIO_CACHE + "broadcast.DELETED", AUDIO_CACHE + "broadcast.ERROR",
                AUDIO_CACHE + "broadcast.SAVED", AUDIO_CACHE + "broadcast.LOADED",
                "com.music.MohammedIrfanSongs.FileDownloader.broadcast.PROGRESS",
                "com.music.MohammedIrfanSongs.AudioCacheUpdater.broadcast.SAVED");
        cache = Phone.service(AudioCacheService.class);
        cache.setCurrentFile("cache", false);
        broadcasts.await(AUDIO_CACHE + "broadcast.ERROR"); // no cache file yet
        broadcasts.received.clear();
    }

    /**
     * Sends the URL as both the source and the file name extra.
     */
    private void start(String action, String url) {
        context.startService(new Intent(AUDIO_CACHE + "action." + action, null, context, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", url).putExtra(EXTRA + "FILENAME", url));
    }

    /**
     * Waits only for DOWNLOADED, so a download that fails instead makes the phone time out after
     * ten seconds.
     */
    private String download(String url) throws Exception {
        start("DOWNLOAD", url);
        return broadcasts.await(AUDIO_CACHE + "broadcast.DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
    }

    @Test
    public void downloadCachesTheSongOnce() throws Exception {
        String path = download(song);

        // The last PROGRESS broadcast reports the whole file: progress and total both equal the
        // served file's size.
        assertNotNull(broadcasts.last(AUDIO_CACHE + "broadcast.DOWNLOADING"));
        Intent progress = broadcasts.last("com.music.MohammedIrfanSongs.FileDownloader.broadcast.PROGRESS");
        long size = new File(folder.getRoot(), "song.mp3").length();
        assertEquals(size, progress.getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
        assertEquals(size, progress.getLongExtra(EXTRA + "TOTAL_BYTES", 0));
        assertArrayEquals(Files.readAllBytes(new File(folder.getRoot(), "song.mp3").toPath()), Files.readAllBytes(new File(path).toPath()));
        assertTrue(cache.isCached(song));
        assertEquals(path, cache.getItemPath(song));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(song).status);
        assertTrue(shadowOf(cache).isForegroundStopped());

        // A second request for the same URL is not fetched again. ALREADY_IN_CACHE carries the
        // first path, and the service leaves the foreground again.
        start("DOWNLOAD", song);
        assertEquals(path, broadcasts.await(AUDIO_CACHE + "broadcast.ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aDownloadThatCannotStartLeavesTheForeground() {
        // An empty URL, and next unmounted external storage, both make enqueue return false, and
        // each time the foreground is left.
        assertFalse(cache.enqueue(""));
        assertTrue(shadowOf(cache).isForegroundStopped());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertFalse(cache.enqueue(song));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aDownloadAnsweredWithHtmlFails() throws Exception {
        // page.html is served as text/html, so the download is refused. The ERROR broadcast names
        // the URL and the content type, the item is marked ERROR, and nothing stays at the path
        // the map assigns it.
        String page = song.replace("song.mp3", "page.html");
        start("DOWNLOAD", page);
        Intent error = broadcasts.await(AUDIO_CACHE + "broadcast.ERROR");
        assertEquals(page, error.getStringExtra(EXTRA + "FILE"));
        assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.Status.ERROR, cache.getItem(page).status);
        assertFalse(cache.isCached(page));
        assertFalse(new File(cache.cacheMap.getPath(page)).exists());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String path = download(song);
        // Deleting sends the removed path and returns the item's status to READY; the entry itself
        // is kept.
        start("DELETE", song);
        assertEquals(path, broadcasts.await(AUDIO_CACHE + "broadcast.DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(song));
        assertEquals(CacheItem.Status.READY, cache.getItem(song).status);
    }

    @Test
    public void overwritingReplacesTheCachedFile() throws Exception {
        String oldPath = download(song);
        broadcasts.received.clear();
        // This intent has no FILENAME extra. With OVERWRITE the cached copy is deleted first, so
        // the DELETED broadcast from this request carries the old path while a new file is
        // written.
        context.startService(new Intent(AUDIO_CACHE + "action.DOWNLOAD", null, context, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", song).putExtra(EXTRA + "OVERWRITE", true));
        String newPath = broadcasts.await(AUDIO_CACHE + "broadcast.DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        assertEquals(oldPath, broadcasts.last(AUDIO_CACHE + "broadcast.DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(oldPath).exists());
        assertTrue(new File(newPath).exists());
    }

    @Test
    public void theCacheMapIsSavedOnlyIfChangedAndLoadsBack() throws Exception {
        // The first save runs unconditionally and is awaited. The ONLY_IF_CHANGED request after it
        // is then delivered, with the phone running until no started service is waiting.
        start("SAVE_CACHE", "");
        broadcasts.await(AUDIO_CACHE + "broadcast.SAVED");
        broadcasts.received.clear();
        Intent onlyIfChanged = new Intent(AUDIO_CACHE + "action.SAVE_CACHE", null, context, AudioCacheService.class)
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        context.startService(onlyIfChanged);
        Phone.runUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() == null);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());

        download(song); // saves the changed map when the download ends
        broadcasts.await(AUDIO_CACHE + "broadcast.SAVED");
        broadcasts.received.clear();

        // A change made while the map is being saved is saved again.
        cache.save("cache");
        // The pause gives the save begun by cache.save time to start, so setStatus lands while it
        // runs.
        Thread.sleep(5);
        cache.cacheMap.setStatus(song, CacheItem.Status.READY);
        broadcasts.await(AUDIO_CACHE + "broadcast.SAVED");
        broadcasts.received.clear();
        // This request must still produce SAVED, which requires the change made during the earlier
        // save to count as unsaved.
        context.startService(onlyIfChanged);
        broadcasts.await(AUDIO_CACHE + "broadcast.SAVED");

        // Dropping the shared map for "cache" and the service's own map forces setCurrentFile to
        // read the file back, which must hold the downloaded song.
        AudioCacheService.putCacheMap("cache", null);
        cache.cacheMap = new AudioCacheMap(null);
        cache.setCurrentFile("cache", true);
        broadcasts.await(AUDIO_CACHE + "broadcast.LOADED");
        assertTrue(cache.isCached(song));

        // Loading a file name that was never saved sends ERROR.
        start("LOAD_CACHE", "missing");
        assertNotNull(broadcasts.await(AUDIO_CACHE + "broadcast.ERROR"));
    }

    @Test
    public void anOldCacheFileIsMergedIntoTheCurrentOneAndDeleted() throws Exception {
        // An older map is written under another file name with the song cached as old.mp3, then
        // handed to AudioCacheLoader to merge.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setFileName(song, "old.mp3");
        old.setCached(song, true);
        old.save(context, "old");

        context.startService(new Intent(context, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "old").putExtra(EXTRA + "MERGE_AND_DELETE", true));
        // The LOADED broadcast names the merged file, and the current map now points the song at
        // old.mp3. The old file is reported as not found and is finally removed from app storage.
        assertEquals("old", broadcasts.await(AUDIO_CACHE + "broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(cache.isCached(song));
        assertTrue(cache.getItemPath(song).endsWith("old.mp3"));
        assertTrue(AudioCacheService.wasNotFound(context, "old"));
        Phone.runUntil(() -> !context.getFileStreamPath("old").exists());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception {
        // The target path lies in the current cache directory, but the download is recorded in the
        // map file "other". The current map stays unchanged, while the map read back from "other"
        // has the song at that path.
        String path = cache.cacheMap.getDirectory() + "/other.mp3";
        context.startService(new Intent(context, FileDownloader.class).putExtra(EXTRA + "FROM_URI", song)
                .putExtra(EXTRA + "TO_PATH", path).putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "other"));
        broadcasts.await("com.music.MohammedIrfanSongs.AudioCacheUpdater.broadcast.SAVED");

        assertFalse(cache.isCached(song));
        AudioCacheMap other = AudioCacheMap.load(context, "other");
        assertTrue(other.isCached(song));
        assertEquals(path, other.getPath(song));
        assertEquals(path, broadcasts.last(AUDIO_CACHE + "broadcast.DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
    }
}
