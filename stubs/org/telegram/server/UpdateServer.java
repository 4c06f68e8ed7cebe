/*
 * Stand-in for the app's update and stats hosts (updates.example and its GitHub / jsDelivr
 * mirrors), which can't be reached here. On 127.0.0.1 it serves the update manifest it is given
 * at every path ending in latest.json, the APK bytes it is given at paths ending in .apk, and
 * keeps the JSON bodies POSTed to /stats (ratings, download counts) in the order they came.
 * HostRoutes sends the app's requests for those hosts to it.
 */
package org.telegram.server;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class UpdateServer {

    private static HttpServer server;
    private static volatile String manifest;
    private static volatile byte[] apk = new byte[0];
    /** The bodies POSTed to /stats. */
    public static final List<String> pings = new CopyOnWriteArrayList<>();

    /** Starts the server (once) and serves this manifest (null: none, 404) and APK from now on. */
    public static synchronized void start(String manifestJson, byte[] apkBytes) throws Exception {
        manifest = manifestJson;
        apk = apkBytes;
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = null;
            if (path.equals("/stats") && exchange.getRequestMethod().equals("POST")) {
                try (InputStream in = exchange.getRequestBody()) {
                    ByteArrayOutputStream data = new ByteArrayOutputStream();
                    in.transferTo(data);
                    pings.add(data.toString(StandardCharsets.UTF_8));
                }
                body = new byte[0];
            } else if (path.endsWith("latest.json") && manifest != null) {
                body = manifest.getBytes(StandardCharsets.UTF_8);
            } else if (path.endsWith(".apk")) {
                body = apk;
            }
            boolean head = exchange.getRequestMethod().equals("HEAD");
            exchange.sendResponseHeaders(body != null ? 200 : 404, body == null || head || body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null && !head) {
                    out.write(body);
                }
            }
        });
        server.start();
        int port = server.getAddress().getPort();
        for (String host : new String[]{"updates.example", "cdn.jsdelivr.net", "raw.githubusercontent.com", "api.github.com"}) {
            HostRoutes.route(host, port);
        }
    }
}
