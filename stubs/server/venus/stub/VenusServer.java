// Stand-in for the Venus backend: the HTTP side (REST API under /v2, web and H5 pages) and the start of the whole
// stand-in (HTTP server + chat socket + in-memory state). A small router; each area registers its routes in its own
// API class (AccountApi, ...). Every answer is computed from the Store and from what the client sends.
package venus.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VenusServer {

    public static final int DEFAULT_HTTP_PORT = 18080;
    public static final int DEFAULT_SOCKET_PORT = 18090;

    /** Code of the answer when the token is missing or unknown. */
    public static final int ERR_TOKEN = 40001;
    /** Code of the answer when the request body can't be read. */
    public static final int ERR_BAD_REQUEST = 40000;

    /** What a route does: returns a JSONObject / JSONArray (sent as JSON), an {@link Html} page or {@link Bytes}. */
    public interface Handler {
        Object handle(Request req) throws Exception;
    }

    /** Thrown by a handler to answer {"errcode":code,"errmsg":message} (HTTP 200). */
    public static class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public final int code;

        public ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** A small HTML page. */
    public static class Html {
        public final String text;

        public Html(String text) {
            this.text = text;
        }
    }

    /** Raw bytes with a content type (media downloads). */
    public static class Bytes {
        public final String contentType;
        public final byte[] data;

        public Bytes(String contentType, byte[] data) {
            this.contentType = contentType;
            this.data = data;
        }
    }

    /** One uploaded file of a multipart body. */
    public static class FilePart {
        public final String name;
        public final String filename;
        public final String contentType;
        public final byte[] data;

        FilePart(String name, String filename, String contentType, byte[] data) {
            this.name = name;
            this.filename = filename;
            this.contentType = contentType;
            this.data = data;
        }
    }

    private static class Route {
        final String method;
        final String pattern;
        final String[] segments;
        final Handler handler;
        final int literals;

        Route(String method, String pattern, Handler handler) {
            this.method = method;
            this.pattern = pattern;
            this.segments = split(pattern);
            this.handler = handler;
            int n = 0;
            for (String s : segments) {
                if (!isParam(s)) {
                    n++;
                }
            }
            this.literals = n;
        }

        /** The path parameters when the path matches, else null. */
        Map<String, String> match(String[] path) {
            if (path.length != segments.length) {
                return null;
            }
            Map<String, String> params = new HashMap<>();
            for (int i = 0; i < segments.length; i++) {
                String s = segments[i];
                if (isParam(s)) {
                    params.put(s.substring(1, s.length() - 1), decode(path[i]));
                } else if (!s.equals(path[i])) {
                    return null;
                }
            }
            return params;
        }

        static boolean isParam(String s) {
            return s.startsWith("{") && s.endsWith("}");
        }
    }

    private final Store store;
    private final ChatSocket socket;
    private final List<Route> routes = new ArrayList<>();
    private HttpServer http;
    private ExecutorService executor;
    private boolean verbose;

    /** Binds the HTTP port first, so that the catalogue's pictures get this server's address. */
    private VenusServer(JSONObject catalogue, int httpPort, int socketPort) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0);
        placePictures(catalogue, "http://127.0.0.1:" + httpPort());
        this.store = new Store(catalogue);
        this.socket = new ChatSocket(store, socketPort);
    }

    /** Starts the stand-in: loads the catalogue, opens the HTTP port and the chat socket port (0 = any free port). */
    public static VenusServer start(int httpPort, int socketPort) {
        VenusServer server;
        try {
            server = new VenusServer(Store.loadCatalogue(), httpPort, socketPort);
        } catch (IOException e) {
            throw new IllegalStateException("stand-in server: can't read the catalogue or bind its port: "
                    + e.getMessage(), e);
        }
        server.registerApis();
        try {
            server.open();
            server.socket.start();
        } catch (IOException e) {
            server.stop();
            throw new IllegalStateException("stand-in server failed to start: " + e.getMessage(), e);
        }
        return server;
    }

    /** The API classes of every area. */
    private void registerApis() {
        AccountApi.register(this);
        WebApi.register(this);
        MainApi.register(this);
        ChatApi.register(this);
        ProfileApi.register(this);
        WalletApi.register(this);
        ChatNowApi.register(this);
        PushApi.register(this);
        LectureApi.register(this);
        AreaApi.register(this);
    }

    /**
     * The catalogue names its pictures (headIcon, icon, imgUrl of its lists) by path (/static/...): each becomes an
     * address on this server, which serves the placeholder of that name beside the catalogue (static/..., one solid
     * shape each: their art is missing).
     */
    private void placePictures(JSONObject catalogue, String base) throws IOException {
        for (Iterator<String> keys = catalogue.keys(); keys.hasNext(); ) {
            JSONArray list = catalogue.optJSONArray(keys.next());
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject entry = list.optJSONObject(i);
                for (String field : new String[] {"headIcon", "icon", "imgUrl"}) {
                    String path = entry == null ? "" : entry.optString(field);
                    if (path.startsWith("/static/")) {
                        Store.put(entry, field, base + path);
                        Bytes picture = new Bytes("image/png", Store.dataFile(path.substring(1)));
                        route("GET", path, req -> picture);
                    }
                }
            }
        }
    }

    private void open() throws IOException {
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "venus-stub-http");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::serve);
        http.start();
    }

    public void stop() {
        socket.stop();
        if (http != null) {
            http.stop(0);
            http = null;
        }
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    public Store store() {
        return store;
    }

    public ChatSocket socket() {
        return socket;
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public int socketPort() {
        return socket.port();
    }

    /** Logs each request to stdout (the README's stand-alone run turns it on). */
    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
        socket.setVerbose(verbose);
    }

    /** Adds a route; pattern segments in braces are path parameters, e.g. /v2/users/infos/{type}/{id}. */
    public void route(String method, String pattern, Handler handler) {
        synchronized (routes) {
            routes.add(new Route(method.toUpperCase(), pattern, handler));
        }
    }

    // ------------------------------------------------------------------ answers

    /** {"errcode":code,"errmsg":message} */
    public static JSONObject error(int code, String message) {
        JSONObject json = new JSONObject();
        try {
            json.put("errcode", code);
            json.put("errmsg", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    /** {"errcode":0} for calls that answer nothing but success. */
    public static JSONObject ok() {
        return error(0, "");
    }

    /** A small HTML page with a title and a body (the body is HTML). */
    public static Html html(String title, String body) {
        return new Html("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<title>" + escape(title) + "</title></head>\n<body>\n" + body + "\n</body></html>\n");
    }

    public static String escape(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** One 0-based page of a list, Spring-Data style: content, last, first, totalElements, totalPages, number, size. */
    public static JSONObject page(List<?> all, int page, int size) {
        if (size <= 0) {
            size = 10;
        }
        if (page < 0) {
            page = 0;
        }
        int total = all.size();
        int from = Math.min(page * size, total);
        int to = Math.min(from + size, total);
        int pages = (total + size - 1) / size;
        JSONObject json = new JSONObject();
        try {
            json.put("content", new JSONArray(all.subList(from, to)));
            json.put("totalElements", total);
            json.put("totalPages", pages);
            json.put("number", page);
            json.put("size", size);
            json.put("numberOfElements", to - from);
            json.put("first", page == 0);
            json.put("last", page >= pages - 1);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    // ------------------------------------------------------------------ serving

    private void serve(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod().toUpperCase();
        String path = exchange.getRequestURI().getRawPath();
        String[] parts = split(path);
        Route found = null;
        Map<String, String> params = null;
        synchronized (routes) {
            for (Route r : routes) {
                if (!r.method.equals(method)) {
                    continue;
                }
                Map<String, String> p = r.match(parts);
                if (p != null && (found == null || r.literals > found.literals)) {
                    found = r;
                    params = p;
                }
            }
        }
        try {
            if (found == null) {
                log(method, exchange, 404);
                send(exchange, 404, "text/plain; charset=utf-8",
                        ("no such route: " + method + " " + path).getBytes(StandardCharsets.UTF_8));
                return;
            }
            Request req = new Request(this, exchange, params);
            Object answer;
            try {
                answer = found.handler.handle(req);
            } catch (ApiError e) {
                answer = error(e.code, e.getMessage());
            } catch (JSONException e) {
                answer = error(ERR_BAD_REQUEST, "请求格式错误");
            }
            log(method, exchange, 200);
            if (answer instanceof Html) {
                send(exchange, 200, "text/html; charset=utf-8", ((Html) answer).text.getBytes(StandardCharsets.UTF_8));
            } else if (answer instanceof Bytes) {
                send(exchange, 200, ((Bytes) answer).contentType, ((Bytes) answer).data);
            } else {
                if (answer == null) {
                    answer = ok();
                }
                send(exchange, 200, "application/json; charset=utf-8",
                        answer.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            System.err.println("venus stub: " + method + " " + path + " failed");
            e.printStackTrace();
            send(exchange, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private void log(String method, HttpExchange exchange, int status) {
        if (verbose) {
            System.out.println("http " + method + " " + exchange.getRequestURI() + " -> " + status);
        }
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    static String[] split(String path) {
        List<String> list = new ArrayList<>();
        for (String s : path.split("/")) {
            if (!s.isEmpty()) {
                list.add(s);
            }
        }
        return list.toArray(new String[0]);
    }

    static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    // ------------------------------------------------------------------ requests

    /** What a handler gets: path parameters, query, body (JSON object/array, flat form, multipart) and the caller. */
    public static class Request {
        private final VenusServer server;
        private final HttpExchange exchange;
        private final Map<String, String> pathParams;
        private final Map<String, String> query;
        private byte[] body;
        private Map<String, String> form;
        private List<FilePart> files;

        Request(VenusServer server, HttpExchange exchange, Map<String, String> pathParams) {
            this.server = server;
            this.exchange = exchange;
            this.pathParams = pathParams;
            this.query = parseUrlEncoded(exchange.getRequestURI().getRawQuery());
        }

        public Store store() {
            return server.store;
        }

        public ChatSocket socket() {
            return server.socket;
        }

        /** Prints a line of the stand-in's log (only when it runs verbose, as the README's stand-alone run does). */
        public void log(String text) {
            if (server.verbose) {
                System.out.println(text);
            }
        }

        public String method() {
            return exchange.getRequestMethod().toUpperCase();
        }

        public String path() {
            return exchange.getRequestURI().getPath();
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        /** A path parameter of the route pattern. */
        public String param(String name) {
            return pathParams.get(name);
        }

        /** A path parameter as a number; a non-number answers errcode ERR_BAD_REQUEST. */
        public long paramLong(String name) {
            try {
                return Long.parseLong(param(name));
            } catch (NumberFormatException e) {
                throw new ApiError(ERR_BAD_REQUEST, "参数错误：" + name);
            }
        }

        /** A query parameter, or null. */
        public String query(String name) {
            return query.get(name);
        }

        public String query(String name, String def) {
            String v = query.get(name);
            return v == null || v.isEmpty() ? def : v;
        }

        public int queryInt(String name, int def) {
            String v = query.get(name);
            if (v == null || v.isEmpty()) {
                return def;
            }
            try {
                return Integer.parseInt(v.trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }

        /** 0-based "page" query parameter. */
        public int page() {
            return queryInt("page", 0);
        }

        /** "size" query parameter (10 when absent). */
        public int size() {
            return queryInt("size", 10);
        }

        /** The caller's token (query parameter token=). */
        public String token() {
            return query.get("token");
        }

        /** The calling user, from token=; answers errcode ERR_TOKEN when it is missing or unknown. */
        public Store.User user() {
            Store.User user = server.store.userByToken(token());
            if (user == null) {
                throw new ApiError(ERR_TOKEN, "登录已失效，请重新登录");
            }
            return user;
        }

        public byte[] body() throws IOException {
            if (body == null) {
                try (InputStream in = exchange.getRequestBody()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                    }
                    body = out.toByteArray();
                }
            }
            return body;
        }

        public String bodyText() throws IOException {
            return new String(body(), StandardCharsets.UTF_8);
        }

        /** The body as a JSON object ({} when empty). */
        public JSONObject jsonBody() throws IOException {
            String text = bodyText().trim();
            if (text.isEmpty()) {
                return new JSONObject();
            }
            try {
                return new JSONObject(text);
            } catch (JSONException e) {
                throw new ApiError(ERR_BAD_REQUEST, "请求格式错误");
            }
        }

        /** The body as a JSON array ([] when empty). */
        public JSONArray jsonArrayBody() throws IOException {
            String text = bodyText().trim();
            if (text.isEmpty()) {
                return new JSONArray();
            }
            try {
                return new JSONArray(text);
            } catch (JSONException e) {
                throw new ApiError(ERR_BAD_REQUEST, "请求格式错误");
            }
        }

        /**
         * The body as flat name/value strings: a JSON object (what HttpKit.postJson/putJson send), a url-encoded
         * form, or the text parts of a multipart body.
         */
        public Map<String, String> form() throws IOException {
            if (form == null) {
                String type = contentType();
                if (type.startsWith("multipart/")) {
                    parseMultipart();
                } else {
                    String text = bodyText().trim();
                    if (type.contains("json") || text.startsWith("{")) {
                        form = new LinkedHashMap<>();
                        JSONObject json = jsonBody();
                        Iterator<String> keys = json.keys();
                        while (keys.hasNext()) {
                            String k = keys.next();
                            Object v = json.opt(k);
                            form.put(k, v == null || v == JSONObject.NULL ? null : String.valueOf(v));
                        }
                    } else {
                        form = parseUrlEncoded(text);
                    }
                }
            }
            return form;
        }

        /** One value of {@link #form()}, or null. */
        public String field(String name) throws IOException {
            return form().get(name);
        }

        /** The uploaded file part with this name (the app sends one named "fileUpload"), or null. */
        public FilePart file(String name) throws IOException {
            if (files == null) {
                parseMultipart();
            }
            for (FilePart f : files) {
                if (f.name.equals(name)) {
                    return f;
                }
            }
            return null;
        }

        public List<FilePart> files() throws IOException {
            if (files == null) {
                parseMultipart();
            }
            return Collections.unmodifiableList(files);
        }

        private String contentType() {
            String type = header("Content-Type");
            return type == null ? "" : type.toLowerCase();
        }

        private void parseMultipart() throws IOException {
            files = new ArrayList<>();
            if (form == null) {
                form = new LinkedHashMap<>();
            }
            String type = header("Content-Type");
            if (type == null || !type.toLowerCase().startsWith("multipart/")) {
                return;
            }
            String boundary = null;
            for (String piece : type.split(";")) {
                piece = piece.trim();
                if (piece.toLowerCase().startsWith("boundary=")) {
                    boundary = piece.substring("boundary=".length());
                    if (boundary.startsWith("\"") && boundary.endsWith("\"")) {
                        boundary = boundary.substring(1, boundary.length() - 1);
                    }
                }
            }
            if (boundary == null) {
                return;
            }
            byte[] data = body();
            byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(data, delimiter, 0);
            while (pos >= 0) {
                int start = pos + delimiter.length;
                if (start + 1 < data.length && data[start] == '-' && data[start + 1] == '-') {
                    break; // closing delimiter
                }
                start = skipLineBreak(data, start);
                int next = indexOf(data, delimiter, start);
                if (next < 0) {
                    break;
                }
                int end = next;
                if (end >= 2 && data[end - 2] == '\r' && data[end - 1] == '\n') {
                    end -= 2;
                } else if (end >= 1 && data[end - 1] == '\n') {
                    end -= 1;
                }
                readPart(data, start, end);
                pos = next;
            }
        }

        private void readPart(byte[] data, int start, int end) {
            byte[] separator = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
            int headerEnd = indexOf(data, separator, start);
            int contentStart;
            if (headerEnd < 0 || headerEnd > end) {
                separator = "\n\n".getBytes(StandardCharsets.ISO_8859_1);
                headerEnd = indexOf(data, separator, start);
                if (headerEnd < 0 || headerEnd > end) {
                    return;
                }
            }
            contentStart = headerEnd + separator.length;
            String headers = new String(data, start, headerEnd - start, StandardCharsets.UTF_8);
            String name = null;
            String filename = null;
            String partType = "application/octet-stream";
            for (String line : headers.split("\r?\n")) {
                String lower = line.toLowerCase();
                if (lower.startsWith("content-disposition:")) {
                    name = headerAttribute(line, "name");
                    filename = headerAttribute(line, "filename");
                } else if (lower.startsWith("content-type:")) {
                    partType = line.substring("content-type:".length()).trim();
                }
            }
            if (name == null) {
                return;
            }
            byte[] content = new byte[Math.max(0, end - contentStart)];
            System.arraycopy(data, contentStart, content, 0, content.length);
            if (filename != null) {
                files.add(new FilePart(name, filename, partType, content));
            } else {
                form.put(name, new String(content, StandardCharsets.UTF_8));
            }
        }

        private static String headerAttribute(String line, String attribute) {
            for (String piece : line.split(";")) {
                piece = piece.trim();
                if (piece.startsWith(attribute + "=")) {
                    String v = piece.substring(attribute.length() + 1);
                    if (v.startsWith("\"") && v.endsWith("\"") && v.length() >= 2) {
                        v = v.substring(1, v.length() - 1);
                    }
                    return v;
                }
            }
            return null;
        }

        private static int skipLineBreak(byte[] data, int i) {
            if (i < data.length && data[i] == '\r') {
                i++;
            }
            if (i < data.length && data[i] == '\n') {
                i++;
            }
            return i;
        }

        private static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++) {
                    if (data[i + j] != pattern[j]) {
                        continue outer;
                    }
                }
                return i;
            }
            return -1;
        }
    }

    static Map<String, String> parseUrlEncoded(String text) {
        Map<String, String> map = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) {
            return map;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(decode(k), decode(v));
        }
        return map;
    }

    // ------------------------------------------------------------------ stand-alone run

    /** Runs the stand-in alone: args [httpPort [socketPort]], by default 18080 and 18090. Stops on Ctrl-C. */
    public static void main(String[] args) throws InterruptedException {
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_HTTP_PORT;
        int socketPort = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_SOCKET_PORT;
        VenusServer server = start(httpPort, socketPort);
        server.setVerbose(true);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("Venus stand-in server: http://127.0.0.1:" + server.httpPort()
                + " , chat socket 127.0.0.1:" + server.socketPort() + " (Ctrl-C stops it)");
        Thread.currentThread().join();
    }
}
