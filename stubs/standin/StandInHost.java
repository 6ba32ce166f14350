package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the hosts the app reaches over HTTP, which can't be had here: the GIF sticker host
 * (catalogue, preview GIFs, frame images) and the Google, Facebook and Instagram image sources.
 * Everything it answers is built by listing the files under its root (stubs/host): gifs/ holds
 * one folder a set (id.gif and id_0.png, id_1.png ...), images/ the photos of each source. It
 * listens on 127.0.0.1 and is reached as the app's HTTP proxy (http.proxyHost, http.proxyPort), so
 * the addresses in the app stay as they are.
 */
public class StandInHost {

    private final File root;
    private HttpServer server;

    public StandInHost(File root) {
        this.root = root;
    }

    /** Starts on a free port of 127.0.0.1 and points the JVM's HTTP traffic at it. */
    public int start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/sticker/fpev/", this::sticker);
        // Results are the file names in images/search that contain q, compared without case, not a
        // search of the web; with no q, every file there matches.
        server.createContext("/search", exchange -> list(exchange, "search", query(exchange)));
        // Answers a bare JSON array of addresses and checks no access token, while the Graph API
        // needs a token and returns photo objects inside a data field.
        server.createContext("/me/photos", exchange -> list(exchange, "facebook", ""));
        // No access token is checked here either; any request gets the whole folder.
        server.createContext("/users/self/media", exchange -> list(exchange, "instagram", ""));
        server.createContext("/images/", exchange -> file(exchange,
                new File(root, exchange.getRequestURI().getPath().substring(1))));
        server.start();
        int port = server.getAddress().getPort();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        return port;
    }

    public void stop() {
        server.stop(0);
    }

    private void sticker(HttpExchange exchange) throws IOException {
        String rest = exchange.getRequestURI().getPath().substring("/sticker/fpev/".length());
        if (!rest.equals("gifs.json")) {
            file(exchange, new File(new File(root, "gifs"), rest));
            return;
        }
        StringBuilder json = new StringBuilder("[");
        for (File set : sorted(new File(root, "gifs"))) {
            String id = set.getName();
            String base = base(exchange) + "/sticker/fpev/" + id + "/";
            List<String> frames = new ArrayList<>();
            for (int n = 0; new File(set, id + "_" + n + ".png").exists(); n++) {
                frames.add(quote(base + id + "_" + n + ".png"));
            }
            json.append(json.length() > 1 ? "," : "").append("{\"id\":").append(quote(id))
                    .append(",\"gif\":").append(quote(base + id + ".gif"))
                    .append(",\"frames\":[").append(String.join(",", frames)).append("]}");
        }
        send(exchange, "application/json", json.append("]").toString().getBytes(StandardCharsets.UTF_8));
    }

    /** A JSON array of the addresses of the images in images/folder whose names hold word. */
    private void list(HttpExchange exchange, String folder, String word) throws IOException {
        List<String> urls = new ArrayList<>();
        for (File image : sorted(new File(root, "images/" + folder))) {
            if (image.getName().toLowerCase().contains(word.toLowerCase())) {
                urls.add(quote(base(exchange) + "/images/" + folder + "/" + image.getName()));
            }
        }
        send(exchange, "application/json", ("[" + String.join(",", urls) + "]").getBytes(StandardCharsets.UTF_8));
    }

    private void file(HttpExchange exchange, File file) throws IOException {
        if (!file.getCanonicalPath().startsWith(root.getCanonicalPath()) || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        send(exchange, file.getName().endsWith(".gif") ? "image/gif" : "image/png", Files.readAllBytes(file.toPath()));
    }

    private static String query(HttpExchange exchange) {
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("q=")) {
                return URLDecoder.decode(pair.substring(2), StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    private static String base(HttpExchange exchange) {
        return "http://" + exchange.getRequestHeaders().getFirst("Host");
    }

    private static List<File> sorted(File dir) {
        File[] files = dir.listFiles();
        List<File> list = new ArrayList<>(Arrays.asList(files == null ? new File[0] : files));
        list.sort(null);
        return list;
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
