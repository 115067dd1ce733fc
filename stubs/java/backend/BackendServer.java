// Stand-in for the app's server, used for local runs and tests: an HTTP server on loopback that
// answers the app's API (under /api/), its card tokenizer (under /tokenizer/) and the shopping
// library's API (under /shop/), keeping its state in memory.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Start with {@link #start(int)}; every thread it makes is a daemon, so it ends with the run.
 */
public final class BackendServer {

    private final HttpServer server;
    private final ExecutorService executor;
    private final Store store;
    private final Router router;

    private BackendServer(HttpServer server, ExecutorService executor, Store store, Router router) {
        this.server = server;
        this.executor = executor;
        this.store = store;
        this.router = router;
    }

    /**
     * Binds 127.0.0.1 on the port (0 = a free one), loads the seed data and starts answering.
     */
    public static BackendServer start(int port) throws IOException {
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        Router router = new Router();
        Store store = new Store();
        AppApi.register(router, store, ShopApi.register(router, store));
        server.createContext("/", router);
        ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "backend-stand-in");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        // The server's dispatcher thread takes the daemon flag of the thread that starts it.
        Thread starter = new Thread(server::start);
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return new BackendServer(server, executor, store, router);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    /**
     * Makes every access token issued so far expired, as time would.
     */
    public void expireAccessTokens() {
        store.expireAccessTokens();
    }

    /** How many requests reached the path so far (e.g. "GET /api/users/me/balance", no query); for tests. */
    public int requests(String methodAndPath) {
        return router.counts.getOrDefault(methodAndPath, 0);
    }

    /** The text of the verification charge on the statement of the newest saved card ending in last4, or null; for tests. */
    public String statementText(String last4) {
        String text = null;
        for (Store.User user : store.users.values()) {
            for (Map.Entry<Long, String> charge : user.softDescriptors.entrySet()) {
                if (last4.equals(str(user.cards.get(charge.getKey()), "last4"))) {
                    text = charge.getValue();
                }
            }
        }
        return text;
    }

    /** While refusing, every request is answered 503, as by a server that is down; for tests. */
    public void refuse(boolean refusing) {
        router.refusing = refusing;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    //region HTTP plumbing

    interface Handler {
        Object handle(Req req) throws Exception;
    }

    /** An answer other than 200 with a JSON body. */
    static final class Resp {
        final int status;
        final JsonElement body;
        final String location;

        Resp(int status, JsonElement body, String location) {
            this.status = status;
            this.body = body;
            this.location = location;
        }
    }

    /** Thrown by handlers; answered as {"message": ...} plus the extra fields. */
    static final class HttpError extends RuntimeException {
        final int status;
        final JsonObject body;

        HttpError(int status, String message) {
            this(status, message, new JsonObject());
        }

        HttpError(int status, String message, JsonObject extra) {
            super(message);
            this.status = status;
            this.body = extra;
            extra.addProperty("message", message);
        }
    }

    static final class Req {
        final String method;
        final String path;
        final Map<String, String> query;
        final Map<String, String> form;
        final JsonObject json;
        final String body;
        final HttpExchange exchange;
        Matcher match;

        Req(HttpExchange exchange, String path, String body) {
            this.exchange = exchange;
            this.method = exchange.getRequestMethod();
            this.path = path;
            this.body = body;
            this.query = parseForm(exchange.getRequestURI().getRawQuery());
            String type = header("Content-Type");
            this.form = type != null && type.startsWith("application/x-www-form-urlencoded") ? parseForm(body) : new HashMap<>();
            JsonObject parsed = null;
            if (type != null && type.startsWith("application/json") && !body.isEmpty()) {
                JsonElement element = JsonParser.parseString(body);
                parsed = element.isJsonObject() ? element.getAsJsonObject() : null;
            }
            this.json = parsed != null ? parsed : new JsonObject();
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        String group(int i) {
            return match.group(i);
        }

        /** A form field, else a JSON string field, else a query parameter; null when absent or empty. */
        String param(String name) {
            String value = form.get(name);
            if (value == null && json.has(name) && !json.get(name).isJsonNull()) {
                JsonElement element = json.get(name);
                value = element.isJsonPrimitive() ? element.getAsString() : element.toString();
            }
            if (value == null) {
                value = query.get(name);
            }
            return value == null || value.isEmpty() ? null : value;
        }

        String required(String name) {
            String value = param(name);
            if (value == null) {
                throw new HttpError(400, "Missing " + name);
            }
            return value;
        }

        /** The server's own address as the client reached it. */
        String origin() {
            String host = header("Host");
            return "http://" + (host != null ? host : "127.0.0.1:" + exchange.getLocalAddress().getPort());
        }
    }

    static final class Router implements HttpHandler {
        private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
        private final List<Object[]> routes = new ArrayList<>();
        final Map<String, Integer> counts = new ConcurrentHashMap<>();
        volatile boolean refusing;

        void add(String method, String pathRegex, Handler handler) {
            routes.add(new Object[]{method, Pattern.compile(pathRegex), handler});
        }

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            try {
                // Clients join base urls and paths with an extra "/" at times: "//" counts as "/".
                // The raw target, not URI.getPath: a target starting with "//" would lose its first segment as a host.
                String target = exchange.getRequestURI().toString();
                String path = URLDecoder.decode(target.replaceAll("[?#].*", "").replace("+", "%2B"), "UTF-8").replaceAll("/{2,}", "/");
                if (path.length() > 1 && path.endsWith("/")) {
                    path = path.substring(0, path.length() - 1);
                }
                counts.merge(exchange.getRequestMethod() + " " + path, 1, Integer::sum);
                if (refusing) {
                    throw new HttpError(503, "Service unavailable");
                }
                Req req = new Req(exchange, path, read(exchange.getRequestBody()));
                boolean pathKnown = false;
                for (Object[] route : routes) {
                    Matcher matcher = ((Pattern) route[1]).matcher(path);
                    if (matcher.matches()) {
                        pathKnown = true;
                        if (route[0].equals(req.method)) {
                            req.match = matcher;
                            Object result;
                            synchronized (this) {
                                result = ((Handler) route[2]).handle(req);
                            }
                            send(exchange, result);
                            return;
                        }
                    }
                }
                throw new HttpError(pathKnown ? 405 : 404, pathKnown ? "Method not allowed" : "Not found: " + path);
            } catch (HttpError e) {
                if (e.status == 401) {
                    exchange.getResponseHeaders().set("WWW-Authenticate", "Bearer");
                }
                write(exchange, e.status, e.body);
            } catch (Exception e) {
                write(exchange, e instanceof IllegalArgumentException || e instanceof com.google.gson.JsonParseException ? 400 : 500,
                        obj("message", String.valueOf(e.getMessage())));
            } finally {
                exchange.close();
            }
        }

        private static void send(HttpExchange exchange, Object result) throws IOException {
            if (result instanceof Resp) {
                Resp resp = (Resp) result;
                if (resp.location != null) {
                    exchange.getResponseHeaders().set("Location", resp.location);
                }
                write(exchange, resp.status, resp.body);
            } else {
                write(exchange, 200, (JsonElement) result);
            }
        }

        /** A null body goes out empty, which the app reads as a Void answer. */
        private static void write(HttpExchange exchange, int status, JsonElement body) throws IOException {
            if (body == null) {
                exchange.sendResponseHeaders(status, -1);
                return;
            }
            byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }

        private static String read(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    static Map<String, String> parseForm(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            try {
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                map.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                throw new HttpError(400, "Bad form encoding");
            }
        }
        return map;
    }

    //endregion

    //region JSON helpers

    /** A JSON object from name, value pairs; null values are left out. */
    static JsonObject obj(Object... pairs) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] != null) {
                object.add((String) pairs[i], json(pairs[i + 1]));
            }
        }
        return object;
    }

    static JsonArray arr(Iterable<?> values) {
        JsonArray array = new JsonArray();
        for (Object value : values) {
            array.add(json(value));
        }
        return array;
    }

    static JsonElement json(Object value) {
        if (value instanceof JsonElement) {
            return (JsonElement) value;
        }
        if (value instanceof String) {
            return new JsonPrimitive((String) value);
        }
        if (value instanceof Number) {
            return new JsonPrimitive((Number) value);
        }
        if (value instanceof Boolean) {
            return new JsonPrimitive((Boolean) value);
        }
        if (value instanceof Iterable) {
            return arr((Iterable<?>) value);
        }
        throw new IllegalStateException("No JSON form for " + value);
    }

    static String str(JsonObject object, String name) {
        JsonElement element = object == null ? null : object.get(name);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    static BigDecimal num(JsonObject object, String name) {
        JsonElement element = object == null ? null : object.get(name);
        return element == null || element.isJsonNull() ? null : element.getAsBigDecimal();
    }

    static boolean bool(JsonObject object, String name) {
        JsonElement element = object == null ? null : object.get(name);
        return element != null && !element.isJsonNull() && element.getAsBoolean();
    }

    //endregion
}
