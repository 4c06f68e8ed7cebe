/*
 * Stand-in for a DNS-over-HTTPS resolver (the JSON API), which the app may not reach here. On
 * 127.0.0.1 it answers GET /dns-query?name=<host>&type=A from the A records it is given:
 * {"Status":0,"Answer":[{"name","type":1,"TTL","data"}]}, or {"Status":3} (no such name) for a name
 * it doesn't know. The app's resolver is pointed at it by the system property "doh". It stops by
 * itself after two minutes.
 */
package org.telegram.server;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public final class DohServer {

    private static HttpServer server;
    private static final Map<String, String> records = new ConcurrentHashMap<>();

    /** Starts the resolver (once); the URL template (one %s for the name) to set as "doh". */
    public static synchronized String start() throws Exception {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/dns-query", exchange -> {
                String name = "";
                for (String param : String.valueOf(exchange.getRequestURI().getRawQuery()).split("&")) {
                    if (param.startsWith("name=")) {
                        name = URLDecoder.decode(param.substring(5), StandardCharsets.UTF_8);
                    }
                }
                byte[] body = answer(name).getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/dns-json");
                exchange.sendResponseHeaders(200, body.length);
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
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/dns-query?name=%s&type=A";
    }

    /** The name's A record is this IPv4 address from now on. */
    public static void put(String name, String ip) {
        records.put(name.toLowerCase(), ip);
    }

    private static String answer(String name) {
        try {
            String ip = records.get(name.toLowerCase());
            if (ip == null) {
                return new JSONObject().put("Status", 3).toString();
            }
            JSONObject record = new JSONObject().put("name", name + ".").put("type", 1).put("TTL", 300).put("data", ip);
            return new JSONObject().put("Status", 0).put("Answer", new JSONArray().put(record)).toString();
        } catch (Exception e) {
            return "{}";
        }
    }
}
