package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for every outside REST server the app calls (learning API, mall, common, docs, pay, chat, meetings,
 * file service). One JDK HttpServer on this machine; each outside base is a path prefix on it
 * (see {@link #PREFIXES}). State lives in memory, seeded from one JSON data file, and every answer is read from it.
 * Start it alone with {@code java -cp ... standin.StandInServer [port] [data.json]}.
 */
public class StandInServer {

    /** Path prefix of each outside base on this server. */
    public static final String[] PREFIXES = {"api", "mall", "common", "pic", "docs", "pay", "chat", "zoom", "files"};

    /** Answers a call; null hands it on to the next route that matches (two areas on one path). */
    public interface Handler {
        Reply handle(Call call) throws Exception;
    }

    /** One request: method, path variables, query, headers and body. */
    public static class Call {
        public final String method;
        public final String path;
        public final Map<String, String> vars = new LinkedHashMap<>();
        public final Map<String, String> query = new LinkedHashMap<>();
        public final Map<String, String> headers = new LinkedHashMap<>();
        public final byte[] body;

        Call(String method, String path, String rawQuery, byte[] body) {
            this.method = method;
            this.path = path;
            this.body = body;
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    if (pair.isEmpty()) continue;
                    int eq = pair.indexOf('=');
                    query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
                }
            }
        }

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        public JsonObject json() {
            String t = text().trim();
            return t.startsWith("{") ? JsonParser.parseString(t).getAsJsonObject() : new JsonObject();
        }

        /** The token the app sends in its "Token" header, or "" without one. */
        public String token() {
            String t = headers.get("token");
            return t == null ? "" : t;
        }
    }

    /** An answer: status, headers, body. */
    public static class Reply {
        public final int status;
        public final byte[] body;
        public final Map<String, String> headers = new LinkedHashMap<>();

        public Reply(int status, byte[] body, String contentType) {
            this.status = status;
            this.body = body;
            headers.put("Content-Type", contentType);
        }

        public static Reply json(int status, Object value) {
            String text = value instanceof String ? (String) value : GSON.toJson(value);
            return new Reply(status, text.getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        }

        public static Reply ok(Object value) {
            return json(200, value);
        }

        /** An error in the shape the app's callers read: {"error":{"key":..,"message":..}}. */
        public static Reply error(int status, String key, String message) {
            JsonObject e = new JsonObject();
            e.addProperty("key", key);
            e.addProperty("message", message);
            JsonObject o = new JsonObject();
            o.add("error", e);
            return json(status, o);
        }

        /** A file, honouring a "Range: bytes=a-b" header with 206 and Content-Range. */
        public static Reply file(Call call, byte[] data, String contentType) {
            String range = call.headers.get("range");
            Matcher m = range == null ? null : Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range);
            if (m == null || !m.find()) {
                Reply r = new Reply(200, "HEAD".equals(call.method) ? new byte[0] : data, contentType);
                r.headers.put("Content-Length-Full", String.valueOf(data.length));
                r.headers.put("Accept-Ranges", "bytes");
                return r;
            }
            int from = m.group(1).isEmpty() ? Math.max(0, data.length - Integer.parseInt(m.group(2))) : Integer.parseInt(m.group(1));
            int to = m.group(1).isEmpty() || m.group(2).isEmpty() ? data.length - 1 : Math.min(data.length - 1, Integer.parseInt(m.group(2)));
            if (from >= data.length) {
                return new Reply(416, new byte[0], contentType);
            }
            byte[] part = new byte[to - from + 1];
            System.arraycopy(data, from, part, 0, part.length);
            Reply r = new Reply(206, "HEAD".equals(call.method) ? new byte[0] : part, contentType);
            r.headers.put("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
            r.headers.put("Accept-Ranges", "bytes");
            return r;
        }
    }

    private static class Route {
        final String method;
        final Pattern pattern;
        final List<String> names = new ArrayList<>();
        final Handler handler;

        Route(String method, String template, Handler handler) {
            this.method = method;
            this.handler = handler;
            Matcher m = Pattern.compile("\\{(\\w+)\\}").matcher(template);
            StringBuilder regex = new StringBuilder();
            int last = 0;
            while (m.find()) {
                regex.append(Pattern.quote(template.substring(last, m.start()))).append("([^/]+)");
                names.add(m.group(1));
                last = m.end();
            }
            regex.append(Pattern.quote(template.substring(last)));
            // File paths in any case, as the app's file server takes them (see fileName).
            pattern = Pattern.compile(regex + "/?", template.startsWith("/files/") ? Pattern.CASE_INSENSITIVE : 0);
        }
    }

    /** Writes the null members the routes put in (a plain Gson would leave them out). */
    static final Gson GSON = new GsonBuilder().serializeNulls().create();

    private final List<Route> routes = new ArrayList<>();
    private final JsonObject state;
    private HttpServer http;

    public StandInServer(JsonObject seed) {
        this.state = seed;
        // Each area registers its paths here.
        ZoomApi.register(this);
        LearningApi.register(this);
        PlayApi.register(this);
        TabsApi.register(this);
        DownloadApi.register(this);
        ChatApi.register(this);
        BfsApi.register(this);
        WebApi.register(this);
    }

    public static StandInServer fromFile(String path) throws IOException {
        String text = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        return new StandInServer(JsonParser.parseString(text).getAsJsonObject());
    }

    /** The whole state; callers synchronize on it. */
    public JsonObject state() {
        return state;
    }

    /** Registers a handler for METHOD and a path such as "/api/orgs/{org}/messages" ("*" matches any method). */
    public StandInServer route(String method, String template, Handler handler) {
        routes.add(new Route(method, template, handler));
        return this;
    }

    public StandInServer start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
        http.start();
        return this;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The root URL every base is pointed at, e.g. http://127.0.0.1:8089/ */
    public String url() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        if (http != null) http.stop(0);
    }

    /** Requests being answered now, and when the last one was answered (System.nanoTime). */
    private final java.util.concurrent.atomic.AtomicInteger busy = new java.util.concurrent.atomic.AtomicInteger();
    private volatile long lastAnswered = System.nanoTime();

    /** Milliseconds since the server last answered; 0 while it is answering. A host waits for its quiet. */
    public long quietMillis() {
        return busy.get() > 0 ? 0 : (System.nanoTime() - lastAnswered) / 1000000;
    }

    private void serve(HttpExchange ex) throws IOException {
        busy.incrementAndGet();
        try {
            answer(ex);
        } finally {
            lastAnswered = System.nanoTime();
            busy.decrementAndGet();
        }
    }

    private void answer(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Call call = new Call(ex.getRequestMethod(), ex.getRequestURI().getRawPath(), ex.getRequestURI().getRawQuery(), readAll(ex.getRequestBody()));
            ex.getRequestHeaders().forEach((k, v) -> call.headers.put(k.toLowerCase(), v.isEmpty() ? "" : v.get(0)));
            reply = dispatch(call);
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.error(500, "server.error", String.valueOf(e));
        }
        reply.headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
        boolean empty = reply.body.length == 0 || "HEAD".equals(ex.getRequestMethod());
        if ("HEAD".equals(ex.getRequestMethod()) && reply.headers.containsKey("Content-Length-Full")) {
            ex.getResponseHeaders().set("Content-Length", reply.headers.get("Content-Length-Full"));
        }
        ex.sendResponseHeaders(reply.status, empty ? -1 : reply.body.length);
        if (!empty) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(reply.body);
            }
        }
        ex.close();
    }

    Reply dispatch(Call call) throws Exception {
        String path = decode(call.path);
        boolean pathMatched = false;
        for (Route r : routes) {
            Matcher m = r.pattern.matcher(path);
            if (!m.matches()) continue;
            pathMatched = true;
            if (!r.method.equals("*") && !r.method.equals(call.method)
                    && !("HEAD".equals(call.method) && "GET".equals(r.method))) continue;
            for (int i = 0; i < r.names.size(); i++) call.vars.put(r.names.get(i), m.group(i + 1));
            synchronized (state) {
                Reply reply = r.handler.handle(call);
                if (reply != null) return reply;
            }
        }
        return Reply.error(pathMatched ? 405 : 404, "server.notfound", call.method + " " + path);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    /** The stored file's name (a key of files) that path names regardless of case; path itself when none does. */
    static String fileName(JsonObject files, String path) {
        for (String name : files.keySet()) if (name.equalsIgnoreCase(path)) return name;
        return path;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        String data = args.length > 1 ? args[1] : "stubs/data/seed.json";
        StandInServer s = fromFile(data).start(port);
        System.out.println("stand-in server on " + s.url());
    }
}
