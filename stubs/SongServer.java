/*
 * Stand-in for the songs' web host and its radio stream, for runs on this machine (loopback only).
 * It serves each file of a folder with Content-Length (audio/mpeg, or the type that the file's name
 * gives, such as text/html), and /stream as an endless ICY stream of the folder's .mp3 files that
 * sends icy-metaint and, in each metadata block, StreamTitle: the name of the file that is playing.
 *
 * Start: java stubs/SongServer.java FOLDER [PORT]   (the app's songs are at http://localhost:8765/)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class SongServer {
    static final int METAINT = 8192;

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Paths.get(args.length > 0 ? args[0] : "."), args.length > 1 ? Integer.parseInt(args[1]) : 8765);
        System.out.println("Serving on http://localhost:" + server.getAddress().getPort() + "/");
    }

    /** Serves the folder on the loopback address; port 0 takes a free one. */
    public static HttpServer start(Path folder, int port) throws IOException {
        Path root = folder.toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> serveFile(exchange, root));
        server.createContext("/stream", exchange -> serveStream(exchange, root));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    private static void serveFile(HttpExchange exchange, Path root) throws IOException {
        Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String type = URLConnection.guessContentTypeFromName(file.toString());
        exchange.getResponseHeaders().set("Content-Type", type != null ? type : "audio/mpeg");
        exchange.sendResponseHeaders(200, Files.size(file));
        try (OutputStream output = exchange.getResponseBody()) {
            Files.copy(file, output);
        }
    }

    /** Sends METAINT bytes of audio, then a metadata block, until the listener hangs up. */
    private static void serveStream(HttpExchange exchange, Path root) throws IOException {
        List<Path> songs;
        try (Stream<Path> files = Files.list(root)) {
            songs = files.filter(path -> path.toString().endsWith(".mp3")).sorted().collect(Collectors.toList());
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("icy-metaint", String.valueOf(METAINT));
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream output = exchange.getResponseBody()) {
            for (int song = 0; ; song = (song + 1) % Math.max(songs.size(), 1)) {
                String title = songs.isEmpty() ? "Silence" : songs.get(song).getFileName().toString();
                byte[] audio = songs.isEmpty() ? new byte[METAINT] : Files.readAllBytes(songs.get(song));
                for (int offset = 0; offset < audio.length; offset += METAINT) {
                    byte[] chunk = new byte[METAINT];
                    System.arraycopy(audio, offset, chunk, 0, Math.min(METAINT, audio.length - offset));
                    output.write(chunk);
                    byte[] text = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
                    int blocks = (text.length + 15) / 16;
                    output.write(blocks);
                    output.write(text);
                    output.write(new byte[blocks * 16 - text.length]);
                }
            }
        } catch (IOException hungUp) {
            exchange.close();
        }
    }
}
