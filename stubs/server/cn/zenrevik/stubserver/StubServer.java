// Stand-in for the app's remote servers: one local HTTP server answering every host the app calls, from stubs/catalog.json.
package cn.zenrevik.stubserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;

/**
 * Routes by Host header (port stripped) and path. Requests whose Host is not one of the app's
 * names (e.g. 127.0.0.1:18080) are routed by path alone.
 *
 * <p>System properties: {@code stub.catalog} (default {@code stubs/catalog.json}, relative to the
 * working directory), {@code stub.log} (default {@code target/stub-log.txt}), {@code stub.verbose}.
 */
public final class StubServer {

    public static final String SERVICE_HOST = "service.audiobook.example";
    public static final String MOBILE_HOST = "mobile.audiobook.example";
    public static final String CDN_HOST = "cdn.audiobook.example";
    public static final String API_HOST = "api.audiobook.example";
    public static final String CAROUSEL_HOST = "tingshu.example";
    public static final String LOG_HOST = "log.tracker.example";
    public static final String APK_HOST = "apk.download.example";
    public static final String BROWSER_APK_HOST = "downloads.example";

    private static final int MAX_LOGGED = 200;
    private static final int COLOR_COVER = 0x3C78B4;
    private static final int COLOR_CATEGORY = 0x46A046;
    private static final int COLOR_HOME_CATEGORY = 0x8C50A0;
    private static final int COLOR_CAROUSEL = 0xDC8C28;

    private final int requestedPort;
    private final Path catalogPath;
    private final Path logPath;
    private final boolean verbose = Boolean.getBoolean("stub.verbose");
    private final Deque<String> posts = new ArrayDeque<>();
    private volatile Catalog catalog;
    private HttpServer server;
    private ExecutorService pool;

    public StubServer(int port) {
        this(port, Paths.get(System.getProperty("stub.catalog", "stubs/catalog.json")));
    }

    public StubServer(int port, Path catalogFile) {
        this.requestedPort = port;
        this.catalogPath = catalogFile;
        this.logPath = Paths.get(System.getProperty("stub.log", "target/stub-log.txt"));
    }

    /** Loads the catalogue and starts listening on 127.0.0.1:port (0 picks a free port). */
    public static StubServer start(int port) {
        StubServer s = new StubServer(port);
        s.open();
        return s;
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        StubServer s = args.length > 1 ? new StubServer(port, Paths.get(args[1])) : new StubServer(port);
        s.open();
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("stub server on 127.0.0.1:" + s.port() + ", catalogue " + s.catalogPath.toAbsolutePath());
    }

    public synchronized void open() {
        if (server != null) return;
        try {
            catalog = new Catalog(catalogPath);
            server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort), 50);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        pool.shutdownNow();
        server = null;
    }

    /** The port actually bound. */
    public synchronized int port() {
        return server == null ? requestedPort : server.getAddress().getPort();
    }

    /** The raw form bodies of the last log POSTs, oldest first. */
    public List<String> loggedPosts() {
        synchronized (posts) {
            return new ArrayList<>(posts);
        }
    }

    /** The last log POSTs, form-decoded (UTF-8). */
    public List<Map<String, String>> loggedForms() {
        List<Map<String, String>> out = new ArrayList<>();
        for (String body : loggedPosts()) out.add(formDecode(body));
        return out;
    }

    public void clearLoggedPosts() {
        synchronized (posts) {
            posts.clear();
        }
    }

    // ------------------------------------------------------------------ routing

    private void handle(HttpExchange ex) throws IOException {
        try {
            String host = hostOf(ex);
            String path = ex.getRequestURI().getRawPath();
            if (verbose) System.err.println("[stub] " + ex.getRequestMethod() + " " + host + " " + ex.getRequestURI());
            switch (effectiveHost(host, path)) {
                case SERVICE_HOST: service(ex, path); break;
                case MOBILE_HOST: mobile(ex, path); break;
                case CDN_HOST: cdn(ex, path); break;
                case CAROUSEL_HOST: carousel(ex, path); break;
                case LOG_HOST: log(ex, host, path); break;
                case APK_HOST:
                case BROWSER_APK_HOST: apk(ex, path); break;
                default: notFound(ex);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", "server error".getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static String hostOf(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Host");
        if (h == null) return "";
        h = h.trim().toLowerCase(Locale.ROOT);
        int colon = h.lastIndexOf(':');
        if (colon > 0 && h.indexOf(']') < colon) h = h.substring(0, colon);
        return h;
    }

    private static String effectiveHost(String host, String path) {
        switch (host) {
            case SERVICE_HOST: case MOBILE_HOST: case CDN_HOST: case API_HOST:
            case CAROUSEL_HOST: case LOG_HOST: case APK_HOST: case BROWSER_APK_HOST:
                return host;
            default:
                if (path.startsWith("/service/")) return SERVICE_HOST;
                if (path.equals("/mobi.s")) return MOBILE_HOST;
                if (path.startsWith("/tingshu/offprint/images/")) return CAROUSEL_HOST;
                if (path.startsWith("/tingshu/")) return CDN_HOST;
                if (path.startsWith("/log/")) return LOG_HOST;
                if (path.startsWith("/android/")) return APK_HOST;
                return "";
        }
    }

    // ------------------------------------------------------------------ service.audiobook.example

    private void service(HttpExchange ex, String path) throws IOException {
        Map<String, String> q = formDecode(ex.getRequestURI().getRawQuery());
        String act = q.getOrDefault("act", "");
        Catalog c = catalog;
        if (path.equals("/service/getlist.edt.php")) {
            switch (act) {
                case "catlist": json(ex, signed(categoryList(c, intOr(q.get("id"), Integer.MIN_VALUE)))); return;
                case "alone_cat": json(ex, signed(bookList(c, intOr(q.get("id"), Integer.MIN_VALUE), q.get("type")))); return;
                case "detail": json(ex, detail(c, intOr(q.get("id"), Integer.MIN_VALUE))); return;
                case "gettime": text(ex, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date())); return;
                default: notFound(ex); return;
            }
        }
        if (path.equals("/service/search.v3.php")) {
            String kw = q.getOrDefault("q", "").trim();
            switch (act) {
                case "q": json(ex, Collections.singletonMap("list", search(c, kw))); return;
                case "expand": json(ex, Collections.singletonMap("list", suggestions(c, kw))); return;
                default: notFound(ex); return;
            }
        }
        if (path.equals("/service/getshare.php") && act.equals("getbook")) {
            Catalog.Book b = c.book(intOr(q.get("id"), Integer.MIN_VALUE));
            if (b == null) { notFound(ex); return; }
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("Id", b.id);
            m.put("Name", b.name);
            m.put("Artist", b.artist);
            m.put("Count", b.chapters.size());
            Catalog.Category cat = c.category(b.category);
            m.put("Cat", cat == null ? "" : cat.name);
            m.put("Img", b.img);
            json(ex, m);
            return;
        }
        notFound(ex);
    }

    /** Children of a category; unknown id gives an empty list. */
    private static List<Object> categoryList(Catalog c, int id) {
        List<Object> list = new ArrayList<>();
        for (Catalog.Category cat : c.children(id)) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("Id", cat.id);
            m.put("Name", cat.name);
            m.put("Type", cat.type);
            int episodes = 0; // the app shows it as "共N回"
            for (Catalog.Book b : c.booksUnder(cat.id)) episodes += b.chapters.size();
            m.put("Count", episodes);
            m.put("Img", cat.img);
            list.add(m);
        }
        return list;
    }

    /** Books filed under a category (and its sub-categories), ordered by the rank type. */
    private static List<Object> bookList(Catalog c, int id, String type) {
        List<Catalog.Book> books = c.category(id) == null ? new ArrayList<>() : c.booksUnder(id);
        if ("new".equals(type)) {
            books.sort(Comparator.comparing((Catalog.Book b) -> b.update).reversed());
        } else if (!"rcmd".equals(type)) { // hot (the only type the app sends) and anything else
            books.sort(Comparator.comparingInt((Catalog.Book b) -> b.popularity).reversed());
        }
        List<Object> list = new ArrayList<>();
        for (Catalog.Book b : books) list.add(bookJson(b));
        return list;
    }

    private static Map<String, Object> bookJson(Catalog.Book b) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("Id", b.id);
        m.put("Name", b.name);
        m.put("Artist", b.artist);
        m.put("Count", b.chapters.size());
        m.put("PlCntAll", b.popularity);
        m.put("Type", 2);
        m.put("State", b.state);
        m.put("Img", b.img);
        if (!b.update.isEmpty()) m.put("Update", b.update);
        if (!b.user.isEmpty()) m.put("User", b.user);
        return m;
    }

    /**
     * A book's chapters, summary and related books. No "ret"/"sign": the app would otherwise keep
     * the list for a year without asking again. Unknown id: an empty chapter list ("Empty data").
     */
    private static Map<String, Object> detail(Catalog c, int id) {
        Map<String, Object> m = new LinkedHashMap<>();
        Catalog.Book b = c.book(id);
        if (b == null) {
            m.put("Chapters", new ArrayList<>());
            return m;
        }
        m.put("Ni", b.ni);
        m.put("Summary", b.summary);
        if (!b.create.isEmpty()) m.put("Create", b.create);
        List<Object> chapters = new ArrayList<>();
        List<Catalog.Chapter> order = new ArrayList<>(b.chapters);
        if (b.ni == 2) Collections.reverse(order); // Ni 2: sent newest first, the app reverses it back
        for (Catalog.Chapter ch : order) {
            Map<String, Object> cm = new LinkedHashMap<>();
            cm.put("Id", ch.id);
            cm.put("Name", ch.name);
            cm.put("Duration", ch.duration);
            cm.put("Path", ch.path);
            cm.put("Bitrate", Media.BITRATE_KBPS);
            chapters.add(cm);
        }
        m.put("Chapters", chapters);
        List<Object> related = new ArrayList<>();
        for (int rid : b.related) {
            Catalog.Book r = c.book(rid);
            if (r != null && r != b) related.add(bookJson(r));
        }
        m.put("RelatedBooks", related);
        return m;
    }

    private static List<Object> search(Catalog c, String kw) {
        List<Object> list = new ArrayList<>();
        if (kw.isEmpty()) return list;
        String k = kw.toLowerCase(Locale.ROOT);
        for (Catalog.Book b : c.books) {
            if (b.name.toLowerCase(Locale.ROOT).contains(k) || b.artist.toLowerCase(Locale.ROOT).contains(k))
                list.add(bookJson(b));
        }
        return list;
    }

    private static List<Object> suggestions(Catalog c, String kw) {
        Set<String> out = new LinkedHashSet<>();
        if (kw.isEmpty()) return new ArrayList<>();
        String k = kw.toLowerCase(Locale.ROOT);
        for (Catalog.Book b : c.books) if (b.name.toLowerCase(Locale.ROOT).contains(k)) out.add(b.name);
        for (Catalog.Book b : c.books) if (b.artist.toLowerCase(Locale.ROOT).contains(k)) out.add(b.artist);
        List<Object> list = new ArrayList<>(out);
        return list.size() > 10 ? list.subList(0, 10) : list;
    }

    /** {"ret":200,"sign":<crc of the list>,"list":[...]} for a non-empty list, else {"list":[]}. */
    private static Map<String, Object> signed(List<Object> list) {
        Map<String, Object> m = new LinkedHashMap<>();
        if (!list.isEmpty()) {
            CRC32 crc = new CRC32();
            crc.update(Json.write(list).getBytes(StandardCharsets.UTF_8));
            m.put("ret", 200);
            m.put("sign", Long.toHexString(crc.getValue()));
        }
        m.put("list", list);
        return m;
    }

    // ------------------------------------------------------------------ mobile.audiobook.example

    private void mobile(HttpExchange ex, String path) throws IOException {
        if (!path.equals("/mobi.s")) { notFound(ex); return; }
        String rawQ = rawParam(ex.getRequestURI().getRawQuery(), "q");
        if (rawQ == null || rawQ.isEmpty()) { send(ex, 400, "text/plain; charset=utf-8", bytes("missing q")); return; }
        Map<String, String> p;
        try {
            p = Codec.params(Codec.decryptQuery(rawQ));
        } catch (Exception e) {
            send(ex, 400, "text/plain; charset=utf-8", bytes("bad q"));
            return;
        }
        String type = p.getOrDefault("type", "");
        if (type.equals("convert_url2") || type.equals("convert_url")) {
            Catalog.Chapter ch = catalog.chapter(intOr(p.get("rid"), Integer.MIN_VALUE));
            if (ch == null) { // no url= line: the app reports URL_PARSE_ERROR
                text(ex, "result=error\r\nmsg=unknown rid\r\n");
                return;
            }
            String fmt = p.getOrDefault("format", "");
            if (!fmt.matches("[A-Za-z0-9]{1,8}")) fmt = "aac";
            String url = "http://" + audioAuthority(ex) + "/tingshu/audio/" + ch.id + "." + fmt;
            // The format= value repeats the requested format, falling back to aac when it is
            // absent or not 1 to 8 letters and digits. The /tingshu/audio/ URL it points to is
            // always answered with WAV bytes typed audio/wav.
            text(ex, "format=" + fmt + "\r\nbitrate=" + Media.BITRATE_KBPS + "\r\nurl=" + url + "\r\n");
            return;
        }
        if (type.equals("ipdomain")) {
            String ip = ex.getRemoteAddress().getAddress().getHostAddress();
            send(ex, 200, "text/plain; charset=GBK",
                    ("RESULT=1\r\nIP=" + ip + "\r\nDOMAIN=" + MOBILE_HOST + "\r\n").getBytes(Charset.forName("GBK")));
            return;
        }
        notFound(ex);
    }

    /** cdn host name with the port the client used, or the literal Host when it is not one of ours. */
    private String audioAuthority(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Host");
        String name = hostOf(ex);
        if (h == null || h.isEmpty()) return "127.0.0.1" + (port() == 80 ? "" : ":" + port());
        if (!effectiveHost(name, "").isEmpty()) {
            String portPart = h.trim().substring(name.length());
            return CDN_HOST + portPart;
        }
        return h.trim();
    }

    // ------------------------------------------------------------------ cdn.audiobook.example

    private void cdn(HttpExchange ex, String rawPath) throws IOException {
        Catalog c = catalog;
        String[] seg = rawPath.substring(1).split("/", -1);
        if (seg.length < 3 || !seg[0].equals("tingshu")) { notFound(ex); return; }
        switch (seg[1]) {
            case "img": { // /tingshu/img/<Id%100>/<Img>.jpg
                if (seg.length != 4 || !seg[3].endsWith(".jpg")) break;
                String img = decode(seg[3].substring(0, seg[3].length() - 4));
                if (c.bookByCover(intOr(seg[2], -1), img) == null) break;
                image(ex, 120, COLOR_COVER);
                return;
            }
            case "alone_catimg": // /tingshu/alone_catimg/<Img>
            case "elder_catimg": {
                if (seg.length != 3 || c.categoryByImg(decode(seg[2])) == null) break;
                image(ex, 64, seg[1].equals("alone_catimg") ? COLOR_CATEGORY : COLOR_HOME_CATEGORY);
                return;
            }
            case "res": { // /tingshu/res/<keyed book id>/<Path>
                if (seg.length < 4) break;
                Catalog.Book b;
                try {
                    b = c.book(Integer.parseInt(Codec.decodeKeyed(seg[2])));
                } catch (RuntimeException e) {
                    b = null;
                }
                if (b == null) break;
                String rest = rawPath.substring(("/tingshu/res/" + seg[2] + "/").length());
                Catalog.Chapter ch = c.chapterByPath(b, rest);
                if (ch == null) ch = c.chapterByPath(b, decode(rest));
                if (ch == null) break;
                audio(ex, ch);
                return;
            }
            case "audio": { // /tingshu/audio/<rid>.<fmt>, the url= of convert_url2
                if (seg.length != 3) break;
                int dot = seg[2].indexOf('.');
                Catalog.Chapter ch = c.chapter(intOr(dot < 0 ? seg[2] : seg[2].substring(0, dot), Integer.MIN_VALUE));
                if (ch == null) break;
                audio(ex, ch);
                return;
            }
            default:
                break;
        }
        notFound(ex);
    }

    /** Whole file, or 206 for "Range: bytes=N-[M]" (M clamped to the last byte). */
    private static void audio(HttpExchange ex, Catalog.Chapter ch) throws IOException {
        byte[] data = Media.wav(ch.id, ch.duration);
        long len = data.length;
        Headers h = ex.getResponseHeaders();
        h.set("Accept-Ranges", "bytes");
        h.set("Content-Type", "audio/wav");
        String range = ex.getRequestHeaders().getFirst("Range");
        long from = 0, to = len - 1;
        boolean partial = false;
        if (range != null && range.trim().startsWith("bytes=")) {
            // Only the first range of a multi-range header is served, as a single 206 part. HTTP
            // also lets a server answer several ranges at once as multipart/byteranges.
            String spec = range.trim().substring(6).split(",")[0].trim();
            int dash = spec.indexOf('-');
            try {
                if (dash == 0) { // suffix: last N bytes
                    long n = Long.parseLong(spec.substring(1).trim());
                    from = Math.max(0, len - n);
                    partial = true;
                } else if (dash > 0) {
                    from = Long.parseLong(spec.substring(0, dash).trim());
                    String end = spec.substring(dash + 1).trim();
                    if (!end.isEmpty()) to = Math.min(len - 1, Long.parseLong(end));
                    partial = true;
                }
            } catch (NumberFormatException e) {
                partial = false;
                from = 0;
                to = len - 1;
            }
            if (partial && (from >= len || from > to)) {
                h.set("Content-Range", "bytes */" + len);
                send(ex, 416, null, new byte[0]);
                return;
            }
        }
        if (partial) {
            h.set("Content-Range", "bytes " + from + "-" + to + "/" + len);
            byte[] part = new byte[(int) (to - from + 1)];
            System.arraycopy(data, (int) from, part, 0, part.length);
            send(ex, 206, null, part);
        } else {
            send(ex, 200, null, data);
        }
    }

    // ------------------------------------------------------------------ other hosts

    private void carousel(HttpExchange ex, String rawPath) throws IOException {
        String prefix = "/tingshu/offprint/images/";
        // Carousel names come from the app's resources, not from the catalogue: any name is served.
        if (!rawPath.startsWith(prefix) || rawPath.length() == prefix.length()
                || rawPath.indexOf('/', prefix.length()) >= 0) {
            notFound(ex);
            return;
        }
        image(ex, 240, COLOR_CAROUSEL);
    }

    private void log(HttpExchange ex, String host, String path) throws IOException {
        if (!path.equals("/log/log.php") && !path.equals("/log/playlog.php")) { notFound(ex); return; }
        if (!ex.getRequestMethod().equalsIgnoreCase("POST")) {
            ex.getResponseHeaders().set("Allow", "POST");
            send(ex, 405, "text/plain; charset=utf-8", bytes("POST only"));
            return;
        }
        String body;
        try (InputStream in = ex.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        synchronized (posts) {
            posts.addLast(body);
            while (posts.size() > MAX_LOGGED) posts.removeFirst();
            String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date())
                    + "\t" + (host.isEmpty() ? LOG_HOST : host) + path + "\t" + body.replace("\r", "").replace("\n", " ") + "\n";
            try {
                Path parent = logPath.toAbsolutePath().getParent();
                if (parent != null) Files.createDirectories(parent);
                Files.write(logPath, line.getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException e) {
                System.err.println("[stub] cannot write " + logPath + ": " + e);
            }
        }
        text(ex, "ok");
    }

    private void apk(HttpExchange ex, String rawPath) throws IOException {
        String prefix = "/android/";
        if (!rawPath.startsWith(prefix) || rawPath.length() == prefix.length()) { notFound(ex); return; }
        send(ex, 200, "application/vnd.android.package-archive", Media.apk(decode(rawPath.substring(prefix.length()))));
    }

    // ------------------------------------------------------------------ helpers

    private static void image(HttpExchange ex, int size, int rgb) throws IOException {
        send(ex, 200, "image/png", Media.png(size, rgb));
    }

    private static void json(HttpExchange ex, Object o) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", bytes(Json.write(o)));
    }

    private static void text(HttpExchange ex, String s) throws IOException {
        send(ex, 200, "text/plain; charset=utf-8", bytes(s));
    }

    private static void notFound(HttpExchange ex) throws IOException {
        send(ex, 404, "text/plain; charset=utf-8", bytes("not found"));
    }

    /** Always sends Content-Length (also for HEAD, without a body). */
    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        Headers h = ex.getResponseHeaders();
        if (type != null) h.set("Content-Type", type);
        if (ex.getRequestMethod().equalsIgnoreCase("HEAD")) {
            h.set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static int intOr(String s, int dflt) {
        if (s == null) return dflt;
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /** Form-decodes a query string or form body ('+' is a space); the first value of a name wins. */
    static Map<String, String> formDecode(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null) return m;
        for (String part : s.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            String k = eq < 0 ? part : part.substring(0, eq);
            String v = eq < 0 ? "" : part.substring(eq + 1);
            try {
                m.putIfAbsent(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                m.putIfAbsent(k, v);
            }
        }
        return m;
    }

    /** A query parameter exactly as sent (no decoding), e.g. the Base64 q of mobi.s. */
    private static String rawParam(String rawQuery, String name) {
        if (rawQuery == null) return null;
        for (String part : rawQuery.split("&")) {
            if (part.startsWith(name + "=")) return part.substring(name.length() + 1);
        }
        return null;
    }
}
