/*
 * Stand-in for the app's HTTP API, which cannot be had here: guest login, the FCM token and afid
 * binds, the update policy (bundle info) and the files it points at. It is not compiled into the
 * app; run it on its own with the JDK alone:
 *
 *     java stubs/api/ApiServer.java [port]        (port 8080 by default, where the app's settings point)
 *
 * POST /user/auth/v1/guest/login issues a uid per deviceId and fresh access and refresh tokens at
 * each login; the binds need an access token it issued, sent raw in Authorization, and record what
 * they bind; GET /app/bundle-info serves bundle-info.json beside this file, with ${base} replaced
 * by this server's own address; any other GET serves a file under files/ beside this file, honouring
 * a Range header. It keeps its state in memory only.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer {
    private static Path dir;
    private static final AtomicLong nextUid = new AtomicLong(100001);
    private static final Map<String, Long> uidByDevice = new ConcurrentHashMap<>();
    /** Issued access token -> uid. */
    private static final Map<String, Long> uidByToken = new ConcurrentHashMap<>();
    /** What each uid has bound, by kind ("fcmToken", "afid"). */
    private static final Map<Long, Map<String, String>> bindings = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        dir = Path.of(ApiServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", ApiServer::handle);
        server.start();
        System.out.println("API stand-in on http://localhost:" + port + ", files from " + dir);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            System.out.println(method + " " + exchange.getRequestURI());
            if (method.equals("POST") && path.equals("/user/auth/v1/guest/login")) {
                guestLogin(exchange);
            } else if (method.equals("POST") && path.equals("/user/v1/user/fcmToken/bind")) {
                bind(exchange, "fcmToken");
            } else if (method.equals("POST") && path.equals("/user/v1/user/afid/bind")) {
                bind(exchange, "afid");
            } else if (method.equals("GET") && path.equals("/app/bundle-info")) {
                String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
                String policy = Files.readString(dir.resolve("bundle-info.json")).replace("${base}", base);
                send(exchange, 200, "application/json", policy.getBytes(StandardCharsets.UTF_8));
            } else if (method.equals("GET")) {
                file(exchange, path);
            } else {
                json(exchange, 405, 405, "method not allowed", null);
            }
        } catch (RuntimeException e) {
            json(exchange, 500, 500, String.valueOf(e), null);
        }
    }

    private static void guestLogin(HttpExchange exchange) throws IOException {
        String deviceId = field(body(exchange), "deviceId");
        if (deviceId == null || deviceId.isEmpty()) {
            json(exchange, 200, 1001, "deviceId required", null);
            return;
        }
        long uid = uidByDevice.computeIfAbsent(deviceId, id -> nextUid.getAndIncrement());
        String accessToken = UUID.randomUUID().toString().replace("-", "");
        String refreshToken = UUID.randomUUID().toString().replace("-", "");
        uidByToken.put(accessToken, uid);
        json(exchange, 200, 0, "ok", "{\"uid\":" + uid + ",\"accessToken\":\"" + accessToken
                + "\",\"refreshToken\":\"" + refreshToken + "\",\"deviceId\":" + quote(deviceId) + "}");
    }

    private static void bind(HttpExchange exchange, String kind) throws IOException {
        String token = exchange.getRequestHeaders().getFirst("Authorization");
        Long uid = token == null ? null : uidByToken.get(token.trim());
        if (uid == null) {
            json(exchange, 401, 401, "unknown or missing Authorization token", null);
            return;
        }
        String value = field(body(exchange), kind);
        if (value == null || value.isEmpty()) {
            json(exchange, 200, 1002, kind + " required", null);
            return;
        }
        bindings.computeIfAbsent(uid, u -> new ConcurrentHashMap<>()).put(kind, value);
        System.out.println("  uid " + uid + " bound " + bindings.get(uid));
        json(exchange, 200, 0, "ok", "{\"uid\":" + uid + ",\"" + kind + "\":" + quote(value) + "}");
    }

    /** Serves files/<path>; "Range: bytes=a-b", "a-" or "-n" gets 206 with Content-Range, or 416 past the end. */
    private static void file(HttpExchange exchange, String path) throws IOException {
        Path root = dir.resolve("files").normalize();
        Path file = root.resolve(path.substring(1)).normalize();
        if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            json(exchange, 404, 404, "not found: " + path, null);
            return;
        }
        long size = Files.size(file);
        long start = 0;
        long end = size - 1;
        int status = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range.trim());
        if (m != null && m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
            if (m.group(1).isEmpty()) {
                start = Math.max(0, size - Long.parseLong(m.group(2)));
            } else {
                start = Long.parseLong(m.group(1));
                if (!m.group(2).isEmpty()) end = Math.min(end, Long.parseLong(m.group(2)));
            }
            if (start >= size || start > end) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + size);
                send(exchange, 416, null, new byte[0]);
                return;
            }
            status = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + size);
        }
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        exchange.getResponseHeaders().set("Content-Type", contentType(file.toString()));
        long length = end - start + 1;
        exchange.sendResponseHeaders(status, length == 0 ? -1 : length);
        if (length == 0) return;
        try (RandomAccessFile in = new RandomAccessFile(file.toFile(), "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(start);
            byte[] buffer = new byte[64 * 1024];
            for (long left = length; left > 0; ) {
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                if (n < 0) break;
                out.write(buffer, 0, n);
                left -= n;
            }
        }
    }

    private static String contentType(String name) {
        String lower = name.toLowerCase();
        if (lower.endsWith(".apk")) return "application/vnd.android.package-archive";
        if (lower.endsWith(".zip")) return "application/zip";
        if (lower.endsWith(".png")) return "image/png";
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
        if (lower.endsWith(".webp")) return "image/webp";
        if (lower.endsWith(".gif")) return "image/gif";
        if (lower.endsWith(".html")) return "text/html; charset=utf-8";
        if (lower.endsWith(".json")) return "application/json";
        if (lower.endsWith(".js")) return "application/javascript";
        return "application/octet-stream";
    }

    private static String body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** A top-level string field of a flat JSON object, unescaped; null when absent. */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : null;
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void json(HttpExchange exchange, int status, int code, String msg, String data) throws IOException {
        String body = "{\"code\":" + code + ",\"msg\":" + quote(msg) + (data == null ? "" : ",\"data\":" + data) + "}";
        send(exchange, status, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        if (type != null) exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
