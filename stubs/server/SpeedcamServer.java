// Stand-in for the tracker's speed-camera update server (/speedcam/), for tests; not the real one.
package server;

import com.sun.net.httpserver.HttpExchange;
import java.io.*;
import java.nio.file.*;
import java.sql.*;
import java.util.List;
import java.util.zip.*;

public class SpeedcamServer {
    static byte[] zip;
    static String zipVersion;

    static void handle(HttpExchange x) throws IOException {
        switch (x.getRequestURI().getPath()) {
            case "/speedcam/speedcam.zip.ver" -> Stubs.send(x, 200, "text/plain", version().getBytes());
            case "/speedcam/speedcam.zip" -> Stubs.send(x, 200, "application/zip", zip());
            default -> Stubs.send(x, 404, "text/plain", new byte[0]);
        }
    }

    static List<String> lines() throws IOException {
        return Files.readAllLines(Path.of(Stubs.dir(), "speedcam.csv"));
    }

    /** Digits of the line "#version 20261201". */
    public static String version() throws IOException {
        return lines().stream().filter(l -> l.startsWith("#version")).findFirst().get().replaceAll("\\D", "");
    }

    /** A zip with one entry speedcam.db: an SQLite file built from speedcam.csv, again when its version changes. */
    public static synchronized byte[] zip() throws IOException {
        String ver = version();
        if (zip != null && ver.equals(zipVersion)) return zip;
        File db = File.createTempFile("speedcam", ".db");
        db.delete();
        db.deleteOnExit();
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db); Statement s = c.createStatement()) {
            s.execute("create table speedcam(idx integer, x real, y real, type integer, speed integer, dirtype integer,"
                    + " direction integer, distance integer, angle integer, note text, source integer)");
            PreparedStatement ins = c.prepareStatement("insert into speedcam values(?,?,?,?,?,?,?,?,?,?,?)");
            for (String row : lines()) {
                if (row.isBlank() || row.startsWith("#") || row.startsWith("idx")) continue;
                String[] f = row.split(";");
                for (int i = 0; i < 11; i++) ins.setString(i + 1, f[i].trim()); // column affinity makes numbers of numeric text
                ins.executeUpdate();
            }
            s.execute("create table stat(n text, c integer)");
            s.execute("insert into stat select case type when 1 then 'Камеры скорости' when 2 then 'Камеры на светофорах'"
                    + " when 3 then 'Мобильные посты' else 'Прочие камеры' end, count(*) from speedcam group by type order by type");
        } catch (SQLException e) {
            throw new IOException(e);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(bytes)) {
            z.putNextEntry(new ZipEntry("speedcam.db"));
            z.write(Files.readAllBytes(db.toPath()));
        }
        zipVersion = ver;
        return zip = bytes.toByteArray();
    }
}
