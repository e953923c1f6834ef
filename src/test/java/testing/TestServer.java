/*
 * Tests register handlers per path with on, or with respond and json for fixed answers, and can
 * chain these calls; they then build addresses with url and read what arrived from requests. Each
 * exchange is first read into a Request and recorded, then passed to the handler, and closed
 * afterwards even when the handler throws. Handlers run on a cached thread pool while the test
 * reads on its own thread, which is why requests is a CopyOnWriteArrayList.
 */
package testing;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/**
 * An HTTP server on 127.0.0.1 and a free port for one test: each path answers through the handler
 * the test gives, and every request is recorded with its body.
 */
public final class TestServer implements AutoCloseable {
    public interface Handler {
        void handle(HttpExchange exchange, Request request) throws IOException;
    }

    public static final class Request {
        public final String method;
        public final String path;
        public final String query;
        public final com.sun.net.httpserver.Headers headers;
        public final byte[] body;

        Request(HttpExchange exchange) throws IOException {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            // null when the URI has no query.
            query = exchange.getRequestURI().getQuery();
            headers = exchange.getRequestHeaders();
            // The whole body is read here, so a handler must use body rather than the exhausted
            // request stream.
            body = exchange.getRequestBody().readAllBytes();
        }

        public String header(String name) {
            return headers.getFirst(name);
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    private final HttpServer server;
    private final List<Request> requests = new CopyOnWriteArrayList<>();

    public TestServer() throws IOException {
        // Port 0 lets the system pick a free port, and backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public TestServer on(String path, Handler handler) {
        // Contexts match by path prefix, so a handler also gets deeper paths unless a longer
        // context is registered; registering the same path twice throws IllegalArgumentException.
        server.createContext(path, exchange -> {
            try {
                Request request = new Request(exchange);
                requests.add(request);
                handler.handle(exchange, request);
            } finally {
                exchange.close();
            }
        });
        return this;
    }

    /** Answers every request on the path with the same status and body. */
    public TestServer respond(String path, int status, String contentType, byte[] body) {
        return on(path, (exchange, request) -> send(exchange, status, contentType, body));
    }

    public TestServer json(String path, int status, String json) {
        return respond(path, status, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    public List<Request> requests() {
        return requests;
    }

    public static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        // A length of -1 means no body, whereas 0 would announce a chunked response of unknown
        // length.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    @Override
    public void close() {
        // stop(0) closes the server without waiting for exchanges in progress.
        server.stop(0);
    }
}
