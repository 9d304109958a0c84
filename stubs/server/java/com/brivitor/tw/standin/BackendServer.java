// Stand-in for the operator's servers (API host, command host, pay host, gather host): a small
// HTTP server on this machine that keeps its state in memory (State) and answers each path the
// app posts to. Each area of the app registers its paths in its own *Routes class.
package com.brivitor.tw.standin;

import com.alibaba.fastjson.JSONObject;
import com.brivitor.tw.api.ServerConfig;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackendServer {

    /** One path's handler: answers a JSONObject (sent as JSON) or a Reply. */
    public interface Route {
        Object handle(Request request) throws Exception;
    }

    /** A raw reply: bytes with their content type. */
    public static class Reply {
        final int status;
        final String contentType;
        final byte[] body;
        /** Extra reply headers (e.g. Set-Cookie). */
        public final Map<String, String> headers = new HashMap<>();

        public Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    /** What the app sent: form, query and multipart fields (files apart). */
    public static class Request {
        public final String path;
        public final Map<String, String> params = new HashMap<>();
        public final Map<String, byte[]> files = new HashMap<>();
        /** Request headers, names in lower case (first value). */
        public final Map<String, String> headers = new HashMap<>();

        Request(String path) {
            this.path = path;
        }

        public String get(String name) {
            return params.get(name);
        }

        /** The value of a cookie the client sent, or null. */
        public String cookie(String name) {
            String cookies = headers.get("cookie");
            for (String part : cookies == null ? new String[0] : cookies.split(";")) {
                int eq = part.indexOf('=');
                if (eq > 0 && part.substring(0, eq).trim().equals(name)) {
                    return part.substring(eq + 1).trim();
                }
            }
            return null;
        }

        public int getInt(String name, int def) {
            String v = params.get(name);
            try {
                return v == null || v.isEmpty() ? def : Integer.parseInt(v.trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }
    }

    public final State state;
    private final Map<String, Route> routes = new ConcurrentHashMap<>();
    private HttpServer server;
    private ExecutorService executor;

    public BackendServer() {
        this(State.seeded());
    }

    public BackendServer(State state) {
        this.state = state;
        PictureRoutes.register(this);
        UploadRoutes.register(this);
        LoginRoutes.register(this);
        PadRoutes.register(this);
        PayRoutes.register(this);
        GatherRoutes.register(this);
        TaskRoutes.register(this);
        FaultRoutes.register(this);
        AvatarRoutes.register(this);
        PlayRoutes.register(this);
    }

    /** Registers a path; a path ending in "/" serves every path below it. */
    public void route(String path, Route route) {
        routes.put(path, route);
    }

    public BackendServer start() throws IOException {
        return start(0);
    }

    /** Listens on that port (0: any free one); a stopped server can come back on its old port. */
    public BackendServer start(int port) throws IOException {
        // Listens on the loopback address only, so unlike the remote hosts it stands in for, only
        // programs on this machine can reach it.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::serve);
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.start();
        return this;
    }

    public void stop() {
        state.closePadNodes();
        if (server != null) {
            server.stop(0);
            executor.shutdown();
            server = null;
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    /** Points the app's hosts (API, command, pay, gather) at this server. */
    public BackendServer pointApp() {
        // Every host setting (API, backup, upload, download, stream, command, pay and gather) gets
        // this one server, where the app normally reaches separate hosts; only the command host
        // keeps a path of its own, "/osfingercommand/command", under it.
        String url = url();
        ServerConfig.mainUrl = url;
        ServerConfig.backupUrl = url;
        ServerConfig.uploadUrl = url;
        ServerConfig.downloadUrl = url;
        ServerConfig.streamUrl = url;
        ServerConfig.commandUrl = url + "/osfingercommand/command";
        ServerConfig.payUrl = url;
        ServerConfig.gatherUrl = url;
        return this;
    }

    public static JSONObject ok(Object resultInfo) {
        JSONObject o = new JSONObject();
        o.put("resultCode", "0");
        o.put("resultInfo", resultInfo);
        return o;
    }

    public static JSONObject error(String code, Object resultInfo) {
        JSONObject o = new JSONObject();
        o.put("resultCode", code);
        o.put("resultInfo", resultInfo);
        return o;
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Request request = parse(exchange);
            state.requests.add(request);
            Route route = routes.get(request.path);
            for (Map.Entry<String, Route> prefix : routes.entrySet()) {
                if (route == null && prefix.getKey().endsWith("/") && request.path.startsWith(prefix.getKey())) {
                    route = prefix.getValue();
                }
            }
            if (route == null) {
                reply = new Reply(404, "text/plain", ("no such path " + request.path).getBytes(StandardCharsets.UTF_8));
            } else {
                Object answer;
                synchronized (state) {
                    answer = route.handle(request);
                }
                reply = answer instanceof Reply ? (Reply) answer
                        : new Reply(200, "application/json;charset=utf-8", String.valueOf(answer).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        for (Map.Entry<String, String> header : reply.headers.entrySet()) {
            exchange.getResponseHeaders().set(header.getKey(), header.getValue());
        }
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private static Request parse(HttpExchange exchange) throws IOException {
        Request request = new Request(exchange.getRequestURI().getPath());
        for (Map.Entry<String, java.util.List<String>> header : exchange.getRequestHeaders().entrySet()) {
            if (!header.getValue().isEmpty()) {
                request.headers.put(header.getKey().toLowerCase(java.util.Locale.ROOT), header.getValue().get(0));
            }
        }
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            parseForm(query, request.params);
        }
        byte[] body = readAll(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            Multipart.parse(body, type, request.params, request.files);
        } else if (body.length > 0) {
            parseForm(new String(body, StandardCharsets.UTF_8), request.params);
        }
        return request;
    }

    static void parseForm(String form, Map<String, String> into) {
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
