/*
 * Stand-in for the two servers that DCWidgetService calls, the site (API) and the signal radar
 * (RADAR), which can't be had here. It is not their code: a small HTTP server on this machine,
 * written from the widget's calls, that serves the articles and feed items of a data file
 * (stubs/data.json). The README's start and the tests that fetch start it on the port of the
 * dc.api setting. The feed's license check stays: every X-DL-License key is refused unless a
 * test has put it in paid.
 */
package ir.elmenia.dragonclub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Servers {
    /** Keys the feed accepts; none unless a test registers one. */
    public static final Set<String> paid = ConcurrentHashMap.newKeySet();

    final HttpServer http;
    final JSONObject data;

    public Servers(String url, File dataFile) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(url).getPort()), 0);
        http.createContext("/api/articles/", x -> answer(x, false));
        http.createContext("/api/feed", x -> answer(x, true));
        http.start();
    }

    public void stop() { http.stop(0); }

    void answer(HttpExchange x, boolean feed) throws IOException {
        try {
            if (feed) feed(x); else send(x, 200, newest(data.getJSONArray("articles"), 100));
        } catch (Exception e) { x.sendResponseHeaders(500, -1); x.close(); }
    }

    void feed(HttpExchange x) throws Exception {
        String key = x.getRequestHeaders().getFirst("X-DL-License");
        if (key == null || !paid.contains(key)) { send(x, 403, null); return; }
        String sec = "", limit = "20";
        for (String kv : x.getRequestURI().getQuery().split("&")) {
            String[] p = kv.split("=", 2);
            if (p[0].equals("sec")) sec = p[1];
            if (p[0].equals("limit")) limit = p[1];
        }
        JSONArray items = data.getJSONObject("feed").optJSONArray(sec);
        send(x, 200, newest(items == null ? new JSONArray() : items, Integer.parseInt(limit)));
    }

    /** The items, newest first by published, else found, at most limit of them. */
    static List<Object> newest(JSONArray a, int limit) throws Exception {
        List<JSONObject> l = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) l.add(a.getJSONObject(i));
        l.sort((p, q) -> Long.compare(time(q), time(p)));
        return new ArrayList<>(l.subList(0, Math.min(limit, l.size())));
    }

    static long time(JSONObject o) {
        long t = o.optLong("published", 0);
        return t > 0 ? t : o.optLong("found", 0);
    }

    static void send(HttpExchange x, int status, List<Object> items) throws Exception {
        byte[] b = (items == null ? "{}" : new JSONObject().put("items", new JSONArray(items)).toString())
                .getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(status, b.length);
        try (OutputStream o = x.getResponseBody()) { o.write(b); }
    }
}
