/*
 * Runs one HTTP request in the background that asks for interleaved ICY metadata. It skips the
 * first block of audio bytes, reads the length-prefixed metadata block after it and extracts the
 * title with a regular expression. doInBackground records html and errorCode in fields.
 * onPostExecute, on the main thread, then reports either the title or those fields to the
 * listener.
 */
package com.music.MohammedIrfanSongs;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Asks a stream for its ICY metadata and reads the StreamTitle of the first metadata block. An
 * HTML answer goes to onError with the HTML and ERROR_HTML; any other failure with ERROR_STREAM.
 */
class StreamMetadataTask extends AsyncTask<String, Void, ShoutcastInfo> {
    interface PlaybackListener {
        void onTrackResult(ShoutcastInfo trackInfo);

        void onError(String html, int code);
    }

    static final int ERROR_HTML = -1;
    static final int ERROR_STREAM = -2;
    private static final Pattern STREAM_TITLE = Pattern.compile("StreamTitle='(.*?)';");

    private final PlaybackListener listener;
    private String html;
    private int errorCode;

    StreamMetadataTask(PlaybackListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        // Starts as ERROR_STREAM, so every early return or IOException reports a stream error
        // unless the HTML branch changes it.
        errorCode = ERROR_STREAM;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            // Without this request header a server does not interleave metadata or send
            // icy-metaint.
            connection.setRequestProperty("Icy-MetaData", "1");
            try {
                // For codes of 400 and above the body comes from the error stream, so an HTML
                // error page can still be captured.
                InputStream input = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
                // String.valueOf turns a missing content type into the text "null", which fails
                // the check instead of throwing.
                if (String.valueOf(connection.getContentType()).startsWith("text/html")) {
                    html = readAll(input);
                    errorCode = ERROR_HTML;
                    return null;
                }
                // The number of audio bytes before each metadata block. It is 0 when the header is
                // absent, which ends the task with ERROR_STREAM.
                int metaint = connection.getHeaderFieldInt("icy-metaint", 0);
                if (input == null || metaint <= 0) {
                    return null;
                }
                DataInputStream stream = new DataInputStream(input);
                stream.readFully(new byte[metaint]);
                // The byte after the audio gives the metadata length in 16-byte units: a value of
                // 3 means 48 bytes follow, and 0 gives an empty block with no title.
                byte[] metadata = new byte[stream.readUnsignedByte() * 16];
                stream.readFully(metadata);
                // The non-greedy group stops at the first quote-semicolon, so StreamTitle='A -
                // B';StreamUrl=''; yields A - B.
                Matcher title = STREAM_TITLE.matcher(new String(metadata, StandardCharsets.UTF_8));
                return title.find() ? new ShoutcastInfo(title.group(1)) : null;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Collects the whole body 4 KB at a time and decodes it as UTF-8, whatever charset the server
     * named.
     */
    private static String readAll(InputStream input) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = input.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    @Override
    protected void onPostExecute(ShoutcastInfo trackInfo) {
        // A null result covers no metadata, no title match and an IOException alike; errorCode
        // tells them apart only as HTML versus stream.
        if (trackInfo != null) {
            listener.onTrackResult(trackInfo);
        } else {
            listener.onError(html, errorCode);
        }
    }
}
