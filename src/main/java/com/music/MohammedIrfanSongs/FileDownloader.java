/*
 * Downloads FROM_URI to TO_PATH over HTTP on the worker thread. It first checks the status code
 * and refuses the content types listed in UNACCEPTABLE_MIME_TYPES. It then streams the body to the
 * file, broadcasting progress in 64 KiB steps. Any IOException deletes the target and answers
 * ERROR, and every broadcast goes through AudioCacheSaver.answer, so it carries the request's
 * extras.
 */
package com.music.MohammedIrfanSongs;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI into TO_PATH over HTTP, one request at a time. Every broadcast carries the
 * extras the request came with: DOWNLOADING, PROGRESS with PROGRESS_BYTES and TOTAL_BYTES, then
 * DOWNLOADED, or ERROR with ERROR_MESSAGE.
 */
public class FileDownloader extends IntentService {
    private static final String BROADCAST_PREFIX = "com.music.MohammedIrfanSongs.FileDownloader.broadcast.";
    private static final String EXTRA_PREFIX = "com.music.MohammedIrfanSongs.extra.";
    /**
     * Progress is broadcast at least this many bytes apart, plus once at the exact end when the
     * length is known.
     */
    private static final int PROGRESS_STEP = 64 * 1024;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        File target = new File(intent.getStringExtra(EXTRA_PREFIX + "TO_PATH"));
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA_PREFIX + "FROM_URI")).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER"));
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // Any status other than 200, redirects included, fails the download.
                    throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
                }
                // Drops parameters, so "audio/mpeg; charset=x" becomes "audio/mpeg"; a missing
                // type becomes the string "null" instead of throwing.
                String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
                ArrayList<String> unacceptables = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
                if (unacceptables != null && unacceptables.contains(type)) {
                    throw new IOException("Unacceptable content type " + type);
                }
                // This is -1 when the server sends no length, and then no final-length report is
                // made.
                long totalBytes = connection.getContentLengthLong();
                AudioCacheSaver.answer(this, BROADCAST_PREFIX + "DOWNLOADING", intent);
                // Creates the cache directory if needed before the file is opened.
                target.getParentFile().mkdirs();
                try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(target)) {
                    byte[] buffer = new byte[8192];
                    long progressBytes = 0, reportedBytes = 0;
                    for (int count; (count = input.read(buffer)) > 0; ) {
                        output.write(buffer, 0, count);
                        progressBytes += count;
                        // With 8192-byte reads of a 150 KiB file, reports go out at 64 KiB and at
                        // 128 KiB, then at 150 KiB because the total is reached.
                        if (progressBytes - reportedBytes >= PROGRESS_STEP || progressBytes == totalBytes) {
                            reportedBytes = progressBytes;
                            // A copy of the request, so the progress extras never pile up on the
                            // intent used for later answers.
                            AudioCacheSaver.answer(this, BROADCAST_PREFIX + "PROGRESS", new Intent(intent)
                                    .putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", progressBytes).putExtra(EXTRA_PREFIX + "TOTAL_BYTES", totalBytes));
                        }
                    }
                }
            } finally {
                // Runs on success and on failure, so the connection is released before the result
                // is broadcast.
                connection.disconnect();
            }
            AudioCacheSaver.answer(this, BROADCAST_PREFIX + "DOWNLOADED", intent);
        } catch (IOException e) {
            // A failure at any step removes the partial file, so a half-written file is never left
            // as a download.
            target.delete();
            // The message is the exception's toString, which includes its class name.
            AudioCacheSaver.answer(this, BROADCAST_PREFIX + "ERROR", new Intent(intent).putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", e.toString()));
        }
    }
}
