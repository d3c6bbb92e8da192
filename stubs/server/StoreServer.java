/*
 * Stand-in for the store's three servers, which can't be had here: the app list (/api/apps, from
 * catalog.json beside this file, read on each request), the APKs (/apk/<file>, placeholders in
 * apk/), the web device sign-in (/?app=1&device=CODE and /api/auth/device) and the diagnostics
 * collector (/api/diag, printed a line a record). Runs alone as `java StoreServer.java PORT`;
 * the setting melnozo.codeLifetimeMs sets how long an unbound sign-in code stays valid.
 */
package com.melnozo.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class StoreServer {
    private final Path dir;
    private final long lifetimeMs;
    private final Map<String, Long> firstSeen = new ConcurrentHashMap<>();
    private final Map<String, String> claims = new ConcurrentHashMap<>();
    private HttpServer http;

    public StoreServer(Path dir, long lifetimeMs) { this.dir = dir; this.lifetimeMs = lifetimeMs; }

    /** Starts on the given port (0 for a free one) and returns the port it listens on. */
    public int start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
        return http.getAddress().getPort();
    }

    private void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        String query = x.getRequestURI().getRawQuery();
        String host = "http://" + x.getRequestHeaders().getFirst("Host");
        if (path.equals("/api/apps")) {
            String cat = new String(Files.readAllBytes(dir.resolve("catalog.json")), StandardCharsets.UTF_8);
            reply(x, 200, "application/json", cat.replace("{base}", host).getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/apk/")) {
            Path f = dir.resolve("apk").resolve(Paths.get(path.substring(5)).getFileName().toString());
            if (Files.isRegularFile(f)) reply(x, 200, "application/vnd.android.package-archive", Files.readAllBytes(f));
            else reply(x, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/api/auth/device")) {
            String code = param(query, "code");
            String claim = code == null ? null : claims.get(code);
            Long seen = code == null ? null : firstSeen.putIfAbsent(code, System.currentTimeMillis());
            String body;
            if (claim != null) body = "{\"status\":\"ready\",\"claim\":\"" + claim + "\"}";
            else if (seen != null && System.currentTimeMillis() - seen > lifetimeMs) body = "{\"error\":\"expired\"}";
            else body = "{\"status\":\"pending\"}";
            reply(x, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/api/diag") && "POST".equals(x.getRequestMethod())) {
            System.out.println("diag " + new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            reply(x, 204, "text/plain", new byte[0]);
        } else if (path.equals("/") && "1".equals(param(query, "app")) && param(query, "device") != null) {
            claims.putIfAbsent(param(query, "device"), UUID.randomUUID().toString());
            reply(x, 200, "text/html; charset=utf-8",
                    "<p>Signed in. Go back to the app.</p>".getBytes(StandardCharsets.UTF_8));
        } else {
            reply(x, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String param(String query, String name) {
        if (query == null) return null;
        for (String kv : query.split("&")) if (kv.startsWith(name + "=")) return kv.substring(name.length() + 1);
        return null;
    }

    private static void reply(HttpExchange x, int status, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = x.getResponseBody()) { out.write(body); }
    }

    public static void main(String[] args) throws IOException {
        int port = new StoreServer(Paths.get(System.getProperty("melnozo.stubs", "stubs/server")),
                Long.getLong("melnozo.codeLifetimeMs", 600000)).start(Integer.parseInt(args[0]));
        System.out.println("stand-in store on http://127.0.0.1:" + port);
    }
}
