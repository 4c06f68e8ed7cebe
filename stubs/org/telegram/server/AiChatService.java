/*
 * Stand-in for the AI chat-completions service the user names as the AI endpoint, which can't be
 * reached here. It serves POST requests on 127.0.0.1 and answers from the request alone: the
 * user message's transcript lines ("name: text") become one line per speaker, in order, with how
 * many messages they wrote and their last one. A request without the API key the service was
 * started with gets 401, one without a model 400. HostRoutes sends the app's https requests for
 * the host to it.
 */
package org.telegram.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;

public final class AiChatService {

    private static HttpServer server;
    private static volatile String apiKey;

    /** Starts the service (once), accepting this key from now on, and routes the host to it. */
    public static synchronized void start(String host, String key) throws IOException {
        apiKey = key;
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", AiChatService::answer);
            server.start();
        }
        HostRoutes.routeSecure(host, server.getAddress().getPort());
    }

    private static void answer(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject body = new JSONObject();
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JSONArray messages = request.getJSONArray("messages");
            if (!("Bearer " + apiKey).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                status = 401;
                body.put("error", new JSONObject().put("message", "invalid api key"));
            } else if (request.optString("model").trim().isEmpty()) {
                status = 400;
                body.put("error", new JSONObject().put("message", "model is required"));
            } else {
                String summary = summarize(messages.getJSONObject(messages.length() - 1).getString("content"));
                JSONObject message = new JSONObject().put("role", "assistant").put("content", summary);
                body.put("choices", new JSONArray().put(new JSONObject().put("index", 0).put("message", message)));
            }
        } catch (Exception e) {
            status = 400;
            body = null;
        }
        byte[] bytes = (body != null ? body.toString() : "{\"error\":{\"message\":\"bad request\"}}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** One line per speaker of the transcript: "• name: N message(s), last: text". */
    private static String summarize(String transcript) {
        LinkedHashMap<String, Integer> counts = new LinkedHashMap<>();
        LinkedHashMap<String, String> last = new LinkedHashMap<>();
        for (String line : transcript.split("\n")) {
            int colon = line.indexOf(": ");
            if (colon > 0) {
                String who = line.substring(0, colon);
                counts.merge(who, 1, Integer::sum);
                last.put(who, line.substring(colon + 2));
            }
        }
        StringBuilder out = new StringBuilder();
        for (String who : counts.keySet()) {
            int n = counts.get(who);
            out.append("• ").append(who).append(": ").append(n).append(n == 1 ? " message" : " messages")
                    .append(", last: ").append(last.get(who)).append('\n');
        }
        return out.toString().trim();
    }
}
