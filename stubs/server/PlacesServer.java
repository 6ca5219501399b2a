// Stand-in for the public places API the app asks for nearest places (path "/"), for tests; not the real one.
package server;

import com.sun.net.httpserver.HttpExchange;
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.zip.GZIPOutputStream;
import static java.nio.charset.StandardCharsets.UTF_8;

public class PlacesServer {
    static void handle(HttpExchange x) throws IOException {
        Map<String, String> q = Stubs.form(x.getRequestURI().getRawQuery());
        if (!x.getRequestURI().getPath().equals("/") || !"place.getnearest".equals(q.get("function"))) {
            Stubs.send(x, 404, "text/plain", new byte[0]);
            return;
        }
        byte[] body = nearest(Double.parseDouble(q.get("lat")), Double.parseDouble(q.get("lon")),
                Integer.parseInt(q.getOrDefault("count", "50")), q.get("category")).getBytes(UTF_8);
        String ae = x.getRequestHeaders().getFirst("Accept-Encoding");
        if (ae != null && ae.contains("gzip")) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            try (GZIPOutputStream z = new GZIPOutputStream(b)) { z.write(body); }
            body = b.toByteArray();
            x.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        Stubs.send(x, 200, "application/json; charset=utf-8", body);
    }

    /** {"places":[...]} of places.csv (title;lat;lon;category), nearest first, at most count, of the category if given. */
    public static String nearest(double lat, double lon, int count, String category) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(Path.of(Stubs.dir(), "places.csv"))) {
            String[] f = line.split(";");
            if (f.length < 4 || !f[1].matches("[-\\d.]+")) continue; // header
            if (category == null || category.isEmpty() || category.equals(f[3].trim()))
                rows.add(new String[]{f[0], f[1], f[2], "" + Math.round(distance(lat, lon, Double.parseDouble(f[1]), Double.parseDouble(f[2])))});
        }
        rows.sort(Comparator.comparingLong(r -> Long.parseLong(r[3])));
        StringJoiner j = new StringJoiner(",", "{\"places\":[", "]}");
        for (String[] r : rows.subList(0, Math.min(count, rows.size())))
            j.add("{\"title\":" + Stubs.q(r[0]) + ",\"distance\":" + r[3] + ",\"location\":{\"lat\":" + r[1] + ",\"lon\":" + r[2] + "}}");
        return j.toString();
    }

    /** Haversine distance in metres on a sphere of radius 6372795 m. */
    public static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6372795 * Math.asin(Math.sqrt(a));
    }
}
