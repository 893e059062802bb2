/*
 * Keeps, per song URL, a CacheItem with file name, cached flag, status and progress, and persists
 * the first two in a private app file. Reads return an empty item for unknown songs. Every write
 * goes through item, which creates the entry first. setFileName also removes a song's previous
 * file and reports the deletion, and setStatus notifies statusListener.
 */
package com.music.MohammedIrfanSongs;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache of one cache file: for each song URL, its file in getDirectory(), whether it is
 * cached, its status and its download progress. It is written to and read from an app file.
 */
class AudioCacheMap {
    interface DeleteResultListener {
        void onDeleteResult(String url, String path, boolean success);
    }

    /**
     * A map with no delete listener and no entries unless something writes to it.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * A concurrent map, since AudioCacheUpdater changes maps on its worker thread while
     * AudioService reads them on the main thread; it takes no null keys.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();
    CacheManager.StatusListener statusListener;
    DeleteResultListener deleteListener;

    AudioCacheMap(DeleteResultListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Takes in the other map's entries for songs this one lacks or holds uncached.
     */
    void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            // A cached entry from other always replaces ours, and an uncached one only fills a
            // gap. For example, a song cached here but uncached there stays cached.
            if (entry.getValue().cached || !items.containsKey(entry.getKey())) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    boolean contains(String url) {
        return url != null && items.containsKey(url);
    }

    boolean isCached(String url) {
        return getItem(url).cached;
    }

    CacheItem getItem(String url) {
        CacheItem item = url != null ? items.get(url) : null;
        // Never returns null; the empty item for a missing URL is not stored, so changes to it are
        // lost, which is why the setters use item.
        return item != null ? item : CacheItem.empty();
    }

    private CacheItem item(String url) {
        // Stores an empty entry on first write; a null url throws here, unlike in contains and
        // getItem.
        return items.computeIfAbsent(url, key -> CacheItem.empty());
    }

    /**
     * The song's file in the cache directory, or "" when it has none.
     */
    String getPath(String url) {
        String fileName = getItem(url).fileName;
        return fileName.length() > 0 ? new File(getDirectory(), fileName).getPath() : "";
    }

    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "MohammedIrfanSongs").getPath();
    }

    /**
     * The last part of the URL's path, numbered when a file of that name is already there.
     */
    String newFileName(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        // A URL with no path segment, such as a bare host, gets the name "audio".
        if (name == null) {
            name = "audio";
        }
        String fileName = name;
        // If song.mp3 exists, 1_song.mp3 is tried, then 2_song.mp3, until a name is free.
        for (int i = 1; new File(getDirectory(), fileName).exists(); i++) {
            fileName = i + "_" + name;
        }
        return fileName;
    }

    /**
     * A file the song had under another name is deleted, and deleteListener is told.
     */
    void setFileName(String url, String fileName) {
        String oldPath = getPath(url);
        item(url).fileName = fileName;
        File oldFile = new File(oldPath);
        // A delete happens only when there was an old path, it differs from the new one and the
        // file is there. For example, renaming a.mp3 to 1_a.mp3 deletes a.mp3.
        if (oldPath.length() > 0 && !oldPath.equals(getPath(url)) && oldFile.exists()) {
            boolean success = oldFile.delete();
            if (deleteListener != null) {
                deleteListener.onDeleteResult(url, oldPath, success);
            }
        }
    }

    void setCached(String url, boolean cached) {
        item(url).cached = cached;
    }

    void setStatus(String url, CacheItem.Status status) {
        item(url).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(url, status);
        }
    }

    void setProgress(String url, int progress) {
        item(url).progress = progress;
    }

    /**
     * Stores each song's URL, file name and cached flag in the app file.
     */
    void save(Context context, String filename) throws IOException {
        try (DataOutputStream output = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            // Layout: entry count, then URL, file name and cached flag per entry; status and
            // progress are not written, so loaded items start READY at progress 0.
            output.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                output.writeUTF(entry.getKey());
                output.writeUTF(entry.getValue().fileName);
                output.writeBoolean(entry.getValue().cached);
            }
        }
    }

    /**
     * Reads a map that save stored; a missing file throws FileNotFoundException.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream input = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            // Reads the fields in the order save wrote them; a truncated file ends in an
            // IOException.
            for (int count = input.readInt(); count > 0; count--) {
                CacheItem item = map.item(input.readUTF());
                item.fileName = input.readUTF();
                item.cached = input.readBoolean();
            }
        }
        return map;
    }
}
