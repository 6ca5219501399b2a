// Stand-in for the tracker's server (socket protocol on port 9093 and the /app/ HTTP scripts), for tests; not the real one.
package server;

import com.sun.net.httpserver.HttpExchange;
import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.Pattern;
import static java.nio.charset.StandardCharsets.UTF_8;

public class TrackerServer {
    public static class User {
        public final int id;
        public final String login, password, secret;
        public String imei;
        public final List<Point> points = new CopyOnWriteArrayList<>();
        public volatile String status;          // three flags, e.g. "110" (service, info service, photo service)
        public volatile int unsent;             // count of unsent points from the last status
        public volatile byte[] settings;        // raw 23 bytes of the last 't' record
        public final List<Photo> photos = new CopyOnWriteArrayList<>();

        User(int id, String login, String password) {
            this.id = id; this.login = login; this.password = password; secret = String.valueOf(rnd());
        }
    }
    public record Point(float lon, float lat, float alt, long time, long mtime, float speed, float acc, float az, boolean gps) {}
    public record Photo(String name, float lon, float lat, long time) {} // name: file name (without .jpg) in photoDir
    public record Entry(long id, int author, String login, String text, long time, long secret) {}
    public record Shared(int author, float lon, float lat, String text, long time) {}
    public static class Link {
        public long id, secret;
        public int user, hide, unlim;
        public String name, begda, endda, tz;
    }

    public static final Map<Integer, User> users = new ConcurrentSkipListMap<>();
    public static final List<Entry> logbook = new CopyOnWriteArrayList<>();
    public static final List<Shared> shared = new CopyOnWriteArrayList<>();
    public static final Map<Long, Link> links = new ConcurrentSkipListMap<>();
    public static final File photoDir;
    static int nextUser = 1000;
    static long nextEntry = 1, nextLink = 1;
    static final Random random = new Random();
    static ServerSocket server;
    static Thread acceptor;
    static final Set<Socket> open = ConcurrentHashMap.newKeySet();

    static {
        try {
            photoDir = Files.createTempDirectory("stub-photos").toFile();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static long rnd() { return 1 + (random.nextLong() >>> 2); }

    public static synchronized User addUser(String login, String password) {
        User u = new User(nextUser++, login, password);
        users.put(u.id, u);
        return u;
    }

    /** A logbook entry by that user, now. */
    public static synchronized Entry post(User u, String text, long secret) {
        Entry e = new Entry(nextEntry++, u.id, u.login, text, System.currentTimeMillis() / 1000, secret);
        logbook.add(e);
        return e;
    }

    public static User byLogin(String login) {
        for (User u : users.values()) if (u.login.equals(login)) return u;
        return null;
    }

    // ---------- socket server ----------

    public static synchronized void startSocket() {
        if (server != null && !server.isClosed()) return;
        try {
            ServerSocket s = new ServerSocket();
            s.setReuseAddress(true);
            s.bind(new InetSocketAddress("127.0.0.1", 9093));
            server = s;
            acceptor = Stubs.daemon(() -> {
                try {
                    while (true) {
                        Socket c = s.accept();
                        Stubs.daemon(() -> session(c)).start();
                    }
                } catch (IOException closed) { }
            });
            acceptor.start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Closes the listening socket and any open sessions. */
    public static synchronized void stopSocket() {
        try {
            if (server != null) server.close();
            for (Socket c : open) c.close();
            if (acceptor != null) acceptor.join(); // the port is free once accept() has returned
        } catch (IOException | InterruptedException e) { }
    }

    static void session(Socket s) {
        open.add(s);
        try (s) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
            in.readByte();
            in.readShort();
            User u = users.get(in.readInt());
            in.readByte();
            out.write(u == null ? 'e' : 'o');
            out.flush();
            if (u == null) return;
            int cmd;
            while ((cmd = in.read()) >= 0) {
                byte[] rec = new byte[in.readUnsignedShort()];
                in.readFully(rec);
                ByteBuffer b = ByteBuffer.wrap(rec);
                long now = System.currentTimeMillis() / 1000;
                switch (cmd) {
                    case 'p' -> u.points.add(new Point(b.getFloat(), b.getFloat(), b.getFloat(), b.getLong(), b.getLong(),
                            b.getFloat(), b.getFloat(), b.getFloat(), b.get() == '0'));
                    case 'b' -> {
                        b.getFloat(); b.getFloat();
                        long secret = b.getLong();
                        post(u, rest(b), secret);
                    }
                    case 'z' -> shared.add(new Shared(u.id, b.getFloat(), b.getFloat(), rest(b), now));
                    case 's' -> {
                        u.status = new String(rec, 0, 3, UTF_8);
                        u.unsent = b.getInt(3);
                    }
                    case 't' -> u.settings = rec;
                    case 'l' -> {
                        long max = b.getLong();
                        for (Entry e : logbook) if (e.id() > max) {
                            out.write(1);
                            writeStr(out, e.login());
                            writeStr(out, e.text());
                            out.writeInt((int) e.id());
                            out.writeInt(e.author());
                            out.writeLong(e.time());
                        }
                        out.write(0);
                    }
                    case 'f' -> {
                        float lon = b.getFloat(), lat = b.getFloat();
                        long time = b.getLong();
                        String name = rest(b);
                        out.write(1);
                        out.flush();
                        byte[] img = new byte[in.readInt()];
                        in.readFully(img);
                        Files.write(new File(photoDir, name + ".jpg").toPath(), img);
                        u.photos.add(new Photo(name, lon, lat, time));
                    }
                    default -> { return; }
                }
                if (cmd != 'l') out.write('o');
                out.flush();
            }
        } catch (IOException e) {
        } finally {
            open.remove(s);
        }
    }

    static String rest(ByteBuffer b) {
        return new String(b.array(), b.position(), b.remaining(), UTF_8);
    }

    static void writeStr(DataOutputStream out, String s) throws IOException {
        byte[] a = s.getBytes(UTF_8);
        out.writeShort(a.length);
        out.write(a);
    }

    // ---------- HTTP: /app/*.php ----------

    static void http(HttpExchange x) throws IOException {
        String body = new String(x.getRequestBody().readAllBytes(), UTF_8);
        String r = answer(x.getRequestURI().getPath().substring(5), Stubs.form(x.getRequestURI().getRawQuery()),
                body, x.getRequestHeaders().getFirst("Content-Type"));
        if (r == null) Stubs.send(x, 404, "text/plain", new byte[0]);
        else Stubs.send(x, 200, (r.startsWith("{") || r.startsWith("[") ? "application/json" : "text/plain") + "; charset=utf-8", r.getBytes(UTF_8));
    }

    static synchronized String answer(String script, Map<String, String> q, String body, String type) {
        String login = q.getOrDefault("login", ""), pw = q.getOrDefault("password", "");
        switch (script) {
            case "regimei.php": {
                String imei = q.getOrDefault("imei", "");
                if (imei.isEmpty()) return err("Нет IMEI");
                for (User u : users.values()) if (imei.equals(u.imei)) return account(u);
                String l = "imei" + imei.substring(Math.max(0, imei.length() - 6));
                User u = addUser(byLogin(l) == null ? l : l + nextUser, imei);
                u.imei = imei;
                return account(u);
            }
            case "login.php": {
                if (login.isEmpty() || pw.isEmpty()) return err("Пустой логин или пароль");
                User u = byLogin(login);
                if (u == null) return err("Нет такого логина");
                return pw.equals(u.password) ? account(u) : err("Неверный пароль");
            }
            case "reg.php":
                if (login.isEmpty() || pw.isEmpty()) return err("Пустой логин или пароль");
                return byLogin(login) != null ? err("Логин занят") : account(addUser(login, pw));
            case "link_generate55.php": {
                Map<String, String> f = multipart(type, body);
                User u = users.get(Integer.parseInt(f.getOrDefault("id", "0").trim()));
                if (u == null) return "Неизвестный пользователь";
                Link l = new Link();
                l.id = nextLink++;
                l.secret = rnd();
                l.user = u.id;
                set(l, f);
                l.name = Stubs.dec(l.name);
                links.put(l.id, l);
                return "[\"ok\"," + l.id + "]";
            }
            case "link_update55.php": {
                Map<String, String> f = Stubs.form(body);
                Link l = links.get(Long.parseLong(f.getOrDefault("lid", "0")));
                if (l == null) return "Ссылка не найдена";
                set(l, f);
                return "ok";
            }
            case "link_delete.php":
                return links.remove(Long.parseLong(Stubs.form(body).getOrDefault("lid", "0"))) == null ? "Ссылка не найдена" : "ok";
            case "link_list.php": {
                StringJoiner j = new StringJoiner(",", "[", "]");
                int id = Integer.parseInt(q.getOrDefault("id", "0"));
                for (Link l : links.values()) if (l.user == id)
                    j.add("{\"id\":" + l.id + ",\"name\":" + Stubs.q(l.name) + ",\"begda\":" + Stubs.q(l.begda)
                            + ",\"endda\":" + Stubs.q(l.endda) + ",\"hide\":" + l.hide + ",\"unlim\":" + l.unlim + ",\"s\":" + l.secret + "}");
                return j.toString();
            }
            case "get_around.php": {
                StringJoiner j = new StringJoiner(",", "[", "]");
                for (User u : users.values()) if (!u.points.isEmpty()) {
                    Point p = u.points.get(u.points.size() - 1);
                    j.add("{\"i\":" + u.id + ",\"l\":" + Stubs.q(u.login) + ",\"n\":" + p.lon() + ",\"t\":" + p.lat() + ",\"tm\":" + p.time() + "}");
                }
                return j.toString();
            }
            default:
                return null;
        }
    }

    static String account(User u) {
        return "{\"login\":" + Stubs.q(u.login) + ",\"id\":" + u.id + ",\"secret\":" + Stubs.q(u.secret) + "}";
    }

    static String err(String text) { return "{\"error\":" + Stubs.q(text) + "}"; }

    static void set(Link l, Map<String, String> f) {
        l.name = f.getOrDefault("name", l.name);
        l.begda = f.getOrDefault("begda", l.begda);
        l.endda = f.getOrDefault("endda", l.endda);
        l.tz = f.getOrDefault("tz", l.tz);
        l.hide = Integer.parseInt(f.getOrDefault("hide", "" + l.hide));
        l.unlim = Integer.parseInt(f.getOrDefault("unlim", "" + l.unlim));
    }

    /** Form fields of a multipart/form-data body, split on the boundary of the Content-Type. */
    static Map<String, String> multipart(String type, String body) {
        Map<String, String> m = new HashMap<>();
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        for (String part : body.split(Pattern.quote(boundary))) {
            int n = part.indexOf("name=\""), v = part.indexOf("\r\n\r\n");
            if (n < 0 || v < 0) continue;
            String value = part.substring(v + 4);
            m.put(part.substring(n + 6, part.indexOf('"', n + 6)), value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value);
        }
        return m;
    }
}
