// Stand-in for the tracker's servers (tracker HTTP + socket, speed-camera updates, places API), for tests; not the real one.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import static java.nio.charset.StandardCharsets.UTF_8;

public class Stubs {
    static HttpServer http;

    /** Starts the HTTP server (127.0.0.1:80) and the socket server (127.0.0.1:9093) if not running. */
    public static synchronized void start() {
        try {
            if (http == null) {
                http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
                http.createContext("/app/", TrackerServer::http);
                http.createContext("/speedcam/", SpeedcamServer::handle);
                http.createContext("/", PlacesServer::handle);
                http.setExecutor(Executors.newCachedThreadPool(Stubs::daemon));
                Thread t = daemon(http::start); // the dispatcher thread inherits daemon status
                t.start();
                t.join();
            }
            TrackerServer.startSocket();
        } catch (IOException | InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static String dir() { return System.getProperty("stubs.dir", "stubs"); }

    static Thread daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        return t;
    }

    static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        x.getResponseBody().write(body);
        x.close();
    }

    /** Parses a=1&b=2 (query or form body), URL-decoding values; empty pairs are skipped. */
    static Map<String, String> form(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s != null) for (String p : s.split("&")) {
            if (p.isEmpty()) continue;
            int i = p.indexOf('=');
            m.put(dec(i < 0 ? p : p.substring(0, i)), i < 0 ? "" : dec(p.substring(i + 1)));
        }
        return m;
    }

    static String dec(String s) { return URLDecoder.decode(s, UTF_8); }

    /** A JSON string literal. */
    static String q(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }
}
