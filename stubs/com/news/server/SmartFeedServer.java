// Replacement for the smart feed's news server (which cannot be had): serves /v1/push_news/smart_feed from a JSON data file.
package com.news.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The data file has the reply's shape, {"data": {"news_list": [...]}}, and is read on every
 * request. A refresh (min_seq=0) gets the first PAGE_SIZE entries; a request with min_seq gets the
 * next PAGE_SIZE objects whose "seq" is larger. An unreadable data file answers 500.
 * Run: java com.news.server.SmartFeedServer [dataFile] [port]; the app finds it through the
 * system property news.feed.host (default http://127.0.0.1:8089).
 */
public class SmartFeedServer {
    public static final String PATH = "/v1/push_news/smart_feed";
    static final int PAGE_SIZE = 5;

    private final HttpServer server;
    private final File dataFile;

    public SmartFeedServer(File dataFile, int port) throws IOException {
        this.dataFile = dataFile;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        int status;
        String body;
        try {
            long minSeq = queryLong(exchange.getRequestURI().getRawQuery(), "min_seq");
            JSONObject root = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), "UTF-8"));
            JSONArray all = root.getJSONObject("data").getJSONArray("news_list");
            JSONArray page = new JSONArray();
            for (int i = 0; i < all.length() && page.length() < PAGE_SIZE; i++) {
                Object entry = all.get(i);
                if (minSeq > 0 && (!(entry instanceof JSONObject) || ((JSONObject) entry).optLong("seq") <= minSeq)) {
                    continue;
                }
                page.put(entry);
            }
            body = new JSONObject().put("data", new JSONObject().put("news_list", page)).toString();
            status = 200;
        } catch (Exception e) {
            body = "{\"error\":\"" + e.getClass().getSimpleName() + "\"}";
            status = 500;
        }
        byte[] bytes = body.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static long queryLong(String query, String name) {
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return Long.parseLong(pair.substring(name.length() + 1));
                }
            }
        }
        return 0;
    }

    public static void main(String[] args) throws IOException {
        File dataFile = new File(args.length > 0 ? args[0] : "stubs/com/news/server/smart_feed.json");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8089;
        SmartFeedServer feedServer = new SmartFeedServer(dataFile, port);
        System.out.println("smart feed on http://127.0.0.1:" + feedServer.getPort() + PATH);
    }
}
