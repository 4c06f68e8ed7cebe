/*
 * Stand-in for the proxy-list sources the auto proxy reads (a proxy API and GitHub/jsDelivr
 * mirrors of a list file), which can't be reached here. It serves on 127.0.0.1 the proxies it is
 * given for each list URL, written as that source writes them: the API (path /proxies) as
 * {"proxies":[{type, server, port, url, ping}]}, a mirror as lines of t.me/proxy links (mirrors
 * with the same path serve the same list). HostRoutes sends the app's requests for the hosts to
 * it. It stops by itself after two minutes.
 */
package org.telegram.server;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public final class ProxyLists {

    private static HttpServer server;
    /** By path: the entries {host, port, secret, ping}. */
    private static final Map<String, ArrayList<Object[]>> lists = new ConcurrentHashMap<>();

    /** Serves a list (empty for now) at each URL. */
    public static synchronized void start(String... urls) throws Exception {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", exchange -> {
                ArrayList<Object[]> list = lists.get(exchange.getRequestURI().getPath());
                byte[] body = list == null ? new byte[0] : render(exchange.getRequestURI().getPath(), list).getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(list == null ? 404 : 200, body.length > 0 ? body.length : -1);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
            server.start();
            HttpServer running = server;
            new Timer(true).schedule(new TimerTask() {
                @Override
                public void run() {
                    running.stop(0);
                }
            }, 120000);
        }
        for (String url : urls) {
            URI uri = URI.create(url);
            lists.putIfAbsent(uri.getPath(), new ArrayList<>());
            HostRoutes.route(uri.getHost(), server.getAddress().getPort());
        }
    }

    /** Adds a proxy to the list served at the URL, with the ping the source reports for it. */
    public static synchronized void add(String url, String host, int port, String secret, long ping) throws Exception {
        start(url);
        lists.get(URI.create(url).getPath()).add(new Object[]{host, port, secret, ping});
    }

    private static synchronized String render(String path, ArrayList<Object[]> list) {
        try {
            JSONArray proxies = new JSONArray();
            StringBuilder lines = new StringBuilder();
            for (Object[] p : list) {
                String link = "https://t.me/proxy?server=" + p[0] + "&port=" + p[1] + "&secret=" + p[2];
                proxies.put(new JSONObject().put("type", "mtproto").put("server", p[0]).put("port", p[1]).put("url", link).put("ping", p[3]));
                lines.append(link).append('\n');
            }
            return path.equals("/proxies") ? new JSONObject().put("proxies", proxies).toString() : lines.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
