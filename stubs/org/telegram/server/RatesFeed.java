/*
 * Stand-in for the market-rates feed (host call.tgju.org), which can't be reached here. It serves
 * /ajax.json on 127.0.0.1, built from the prices it is given: {"key": price in rial, ...} becomes
 * {"current": {"key": {"p": "1,234,567"}}}, as the feed writes them. HostRoutes sends the app's
 * requests for the host to it.
 */
package org.telegram.server;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Locale;

public final class RatesFeed {

    private static HttpServer server;
    private static volatile JSONObject prices = new JSONObject();

    /** Starts the feed (once) and serves these prices from now on. */
    public static synchronized void start(JSONObject data) throws Exception {
        prices = data;
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/ajax.json", exchange -> {
            byte[] body;
            try {
                body = feed(prices).toString().getBytes(StandardCharsets.UTF_8);
            } catch (Exception e) {
                body = new byte[0];
            }
            exchange.sendResponseHeaders(body.length > 0 ? 200 : 500, body.length > 0 ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        HostRoutes.route("call.tgju.org", server.getAddress().getPort());
    }

    private static JSONObject feed(JSONObject data) throws Exception {
        JSONObject current = new JSONObject();
        for (Iterator<String> it = data.keys(); it.hasNext(); ) {
            String key = it.next();
            double price = data.getDouble(key);
            String p = price == Math.rint(price) ? String.format(Locale.US, "%,d", (long) price) : String.format(Locale.US, "%,.2f", price);
            current.put(key, new JSONObject().put("p", p));
        }
        return new JSONObject().put("current", current);
    }
}
