// Stand-in for the park's server (not the real one). It answers the app's ajax.php actions from
// the data files in a data folder and keeps users, sessions and showroom changes in memory.
// Binds 127.0.0.1 only. Run: java -cp gson.jar:classes stubserver.ParkServer DATA_DIR [PORT]
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ParkServer {

    private static final int MAX_BODY = 32 * 1024 * 1024;
    private static final Pattern UPLOAD_IMAGE = Pattern.compile("/showroom/(thumb/)?([0-9A-Za-z_-]+)\\.jpg");

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Content content;
    private final Showroom showroom;
    private final HttpServer http;
    private final ExecutorService pool;
    private volatile boolean verbose;

    private ParkServer(File dataDir, int port) throws IOException {
        content = new Content(dataDir);
        showroom = new Showroom(dataDir, content);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "park-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
    }

    /** Reads the data folder and starts serving; port 0 takes any free port. */
    public static ParkServer start(File dataDir, int port) {
        try {
            ParkServer s = new ParkServer(dataDir, port);
            s.http.start();
            return s;
        } catch (IOException e) {
            throw new IllegalStateException("cannot start the park server: " + e.getMessage(), e);
        }
    }

    /** "http://127.0.0.1:PORT", without a trailing slash. */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: stubserver.ParkServer DATA_DIR [PORT]");
            System.exit(2);
        }
        ParkServer s = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        s.verbose = true;
        System.out.println(s.baseUrl());
        System.out.flush();
        Thread.currentThread().join();
    }

    // ---- HTTP ----------------------------------------------------------------------------

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            if (verbose) {
                System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI());
            }
            if (path.endsWith("/ajax.php")) {
                sendJson(ex, ajax(ex));
            } else if (path.startsWith("/images/")) {
                sendJpeg(ex, content.imageBytes(decode(path.substring("/images/".length()))));
            } else {
                Matcher m = UPLOAD_IMAGE.matcher(path);
                sendJpeg(ex, m.matches() ? showroom.uploadImage(m.group(2)) : null);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            sendJson(ex, error("server error: " + e));
        } finally {
            ex.close();
        }
    }

    private JsonObject ajax(HttpExchange ex) throws IOException {
        Map<String, String> q = parseQuery(ex.getRequestURI().getRawQuery());
        byte[] raw = readBody(ex.getRequestBody());
        if (raw == null) {
            return error("request body too large");
        }
        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
        String ajaxAction = q.getOrDefault("ajax_action", "");
        String action = q.getOrDefault("app_action", "");
        String base = baseUrl();
        String imagePath = base + "/images/";

        if (Multipart.isMultipart(contentType)) {
            if (!"userapp".equals(ajaxAction) || !"showroom_upload".equals(action)) {
                return error("multipart data is only taken by showroom_upload");
            }
            if (!String.valueOf(content.parkId).equals(q.get("park_id"))) {
                return error("unknown park_id");
            }
            return showroom.upload(Multipart.parse(raw, contentType));
        }
        JsonObject body = parseBody(new String(raw, StandardCharsets.UTF_8));
        if (content.checkHandshake && !content.handshakeMd5.equals(Util.str(body, "handshake"))) {
            return error("handshake failed");
        }
        if ("register_handy".equals(ajaxAction)) {
            return showroom.registerHandy(body);
        }
        if (!"userapp".equals(ajaxAction)) {
            return error("unknown ajax_action: " + ajaxAction);
        }
        if (!String.valueOf(content.parkId).equals(q.get("park_id"))) {
            return error("unknown park_id");
        }
        switch (action) {
            case "info":
                return content.info(imagePath);
            case "status":
                return content.status(imagePath);
            case "news":
                return content.news(imagePath);
            case "weather":
                return content.weather();
            case "galleries":
                return content.galleries(imagePath);
            case "gallery_detail": {
                JsonObject a = content.galleryDetail(q.getOrDefault("cat_id", ""), imagePath);
                return a != null ? a : error("no gallery with cat_id " + q.getOrDefault("cat_id", ""));
            }
            case "podcasts":
                return content.podcasts(imagePath);
            case "showroom_overview":
                return showroom.overview(q, body, base);
            case "showroom_detail": {
                JsonObject a = showroom.detail(q.getOrDefault("qup_id", ""), body, base);
                return a != null ? a : error("no upload with qup_id " + q.getOrDefault("qup_id", ""));
            }
            case "register":
                return showroom.register(body);
            case "login":
                return showroom.login(body, base);
            case "facebook_connect":
                return showroom.facebookConnect(body, base);
            case "showroom_like":
                return showroom.like(body);
            case "follow":
                return showroom.follow(body);
            case "showroom_share":
                return showroom.share(body);
            case "post_comment":
                return showroom.comment(body);
            case "showroom_delete":
                return showroom.delete(body);
            case "showroom_upload":
                return error("showroom_upload takes multipart/form-data");
            default:
                return error("unknown app_action: " + action);
        }
    }

    private static JsonObject error(String why) {
        JsonObject o = new JsonObject();
        o.addProperty("error", why);
        return o;
    }

    /** The body is raw JSON whatever the Content-Type says; form-encoded fields are taken too. */
    private static JsonObject parseBody(String s) {
        String t = s.trim();
        if (t.isEmpty()) {
            return new JsonObject();
        }
        try {
            JsonElement e = JsonParser.parseString(t);
            if (e.isJsonObject()) {
                return e.getAsJsonObject();
            }
        } catch (RuntimeException ignored) {
            // not JSON: fall through to form fields
        }
        JsonObject o = new JsonObject();
        for (Map.Entry<String, String> f : parseQuery(t).entrySet()) {
            o.addProperty(f.getKey(), f.getValue());
        }
        return o;
    }

    /** Lenient: empty pieces ("?&a=b", "a=b&&c") are skipped, a name without "=" gets "". */
    static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) {
            return q;
        }
        for (String piece : raw.split("[&;]")) {
            if (piece.isEmpty()) {
                continue;
            }
            int eq = piece.indexOf('=');
            String k = decode(eq < 0 ? piece : piece.substring(0, eq)).trim();
            String v = eq < 0 ? "" : decode(piece.substring(eq + 1)).trim();
            if (!k.isEmpty()) {
                q.put(k, v);
            }
        }
        return q;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    private static byte[] readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
            if (out.size() > MAX_BODY) {
                return null;
            }
        }
        return out.toByteArray();
    }

    private void sendJson(HttpExchange ex, JsonObject o) throws IOException {
        byte[] b = gson.toJson(o).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(ex, 200, b);
    }

    private static void sendJpeg(HttpExchange ex, byte[] jpeg) throws IOException {
        if (jpeg == null) {
            ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            send(ex, 404, "not found\n".getBytes(StandardCharsets.UTF_8));
        } else {
            ex.getResponseHeaders().set("Content-Type", "image/jpeg");
            send(ex, 200, jpeg);
        }
    }

    private static void send(HttpExchange ex, int code, byte[] b) throws IOException {
        boolean head = "HEAD".equalsIgnoreCase(ex.getRequestMethod());
        ex.sendResponseHeaders(code, head ? -1 : b.length);
        if (!head) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(b);
            }
        }
    }
}
