/*
 * Stand-in for the weather web services (Open-Meteo geocoding and forecast, and wttr.in), which
 * can't be reached here. One local HTTP server on 127.0.0.1 answers all three from the cities it
 * is given: {"cities": [{"name", "latitude", "longitude", "population", "current": {Open-Meteo
 * "current" fields}, "today": {"max", "min"}}]}. Geocoding finds a city by name, the forecast
 * finds the city at the asked coordinates, and wttr.in's j1 format is built from the same data.
 * HostRoutes sends the app's requests for the three hosts to it.
 */
package org.telegram.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public final class WeatherService {

    /** Weather codes: WMO (Open-Meteo) to WWO (wttr.in). */
    private static final int[][] WWO = {{0, 113}, {1, 116}, {2, 116}, {3, 119}, {45, 248}, {48, 248}, {51, 266},
            {61, 296}, {63, 302}, {65, 308}, {71, 179}, {73, 179}, {75, 227}, {80, 353}, {95, 200}};

    private static HttpServer server;
    private static volatile JSONArray cities = new JSONArray();

    /** Starts the services (once) and answers from these cities from now on. */
    public static synchronized void start(JSONObject data) throws Exception {
        cities = data.getJSONArray("cities");
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/v1/search", exchange -> answer(exchange, () -> search(query(exchange))));
        server.createContext("/v1/forecast", exchange -> answer(exchange, () -> forecast(query(exchange))));
        server.createContext("/", exchange -> answer(exchange, () -> wttr(exchange)));
        server.start();
        int port = server.getAddress().getPort();
        HostRoutes.route("geocoding-api.open-meteo.com", port);
        HostRoutes.route("api.open-meteo.com", port);
        HostRoutes.route("wttr.in", port);
    }

    private static HashMap<String, String> query(HttpExchange exchange) {
        HashMap<String, String> map = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static JSONObject city(String name) {
        for (int i = 0; name != null && i < cities.length(); i++) {
            if (cities.optJSONObject(i).optString("name").equalsIgnoreCase(name.trim())) {
                return cities.optJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject search(HashMap<String, String> q) throws Exception {
        JSONObject result = new JSONObject().put("generationtime_ms", 0.1);
        JSONObject city = city(q.get("name"));
        if (city != null) {
            // Unlike Open-Meteo geocoding, which lists several fuzzy matches with more fields,
            // this gives at most one city, matched by its whole name ignoring case.
            result.put("results", new JSONArray().put(new JSONObject().put("name", city.getString("name"))
                    .put("latitude", city.getDouble("latitude")).put("longitude", city.getDouble("longitude"))
                    .put("population", city.optLong("population"))));
        }
        return result;
    }

    /** The city within 0.01 degrees of the coordinates asked, with today's forecast; null if none. */
    private static JSONObject forecast(HashMap<String, String> q) throws Exception {
        // Unlike Open-Meteo, which forecasts for any valid coordinates, this answers only near a
        // listed city that has current data, ignores which variables were asked for, and gives a
        // single day.
        double lat = Double.parseDouble(q.get("latitude")), lon = Double.parseDouble(q.get("longitude"));
        for (int i = 0; i < cities.length(); i++) {
            JSONObject city = cities.getJSONObject(i);
            if (Math.abs(city.getDouble("latitude") - lat) < 0.01 && Math.abs(city.getDouble("longitude") - lon) < 0.01
                    && city.has("current")) {
                JSONObject today = city.getJSONObject("today");
                JSONObject daily = new JSONObject()
                        .put("time", new JSONArray().put(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date())))
                        .put("temperature_2m_max", new JSONArray().put(today.getDouble("max")))
                        .put("temperature_2m_min", new JSONArray().put(today.getDouble("min")));
                return new JSONObject().put("latitude", lat).put("longitude", lon)
                        .put("current", city.getJSONObject("current")).put("daily", daily);
            }
        }
        return null;
    }

    /** wttr.in: /<city>?format=j1. */
    private static JSONObject wttr(HttpExchange exchange) throws Exception {
        // Unlike wttr.in, this ignores the format parameter and always answers in j1 JSON, and
        // only for a listed city name.
        JSONObject city = city(exchange.getRequestURI().getPath().substring(1));
        if (city == null || !city.has("current")) {
            return null;
        }
        JSONObject now = city.getJSONObject("current");
        int code = 113;
        for (int[] pair : WWO) {
            if (pair[0] == now.optInt("weather_code")) {
                code = pair[1];
            }
        }
        JSONObject current = new JSONObject().put("temp_C", round(now, "temperature_2m")).put("FeelsLikeC", round(now, "apparent_temperature"))
                .put("humidity", round(now, "relative_humidity_2m")).put("windspeedKmph", round(now, "wind_speed_10m"))
                .put("weatherCode", String.valueOf(code));
        JSONObject today = city.getJSONObject("today");
        return new JSONObject().put("current_condition", new JSONArray().put(current))
                .put("weather", new JSONArray().put(new JSONObject().put("maxtempC", round(today, "max")).put("mintempC", round(today, "min"))))
                .put("nearest_area", new JSONArray().put(new JSONObject().put("latitude", String.valueOf(city.getDouble("latitude")))
                        .put("longitude", String.valueOf(city.getDouble("longitude")))));
    }

    private static String round(JSONObject object, String key) {
        return String.valueOf(Math.round(object.optDouble(key)));
    }

    private interface Answer {
        JSONObject get() throws Exception;
    }

    /** Sends the answer as JSON; no answer (or a failure) is a 404. */
    private static void answer(HttpExchange exchange, Answer answer) throws java.io.IOException {
        JSONObject result;
        try {
            result = answer.get();
        } catch (Exception e) {
            result = null;
        }
        byte[] body = (result != null ? result.toString() : "{\"error\":true,\"reason\":\"Not found\"}").getBytes(StandardCharsets.UTF_8);
        // Open-Meteo answers bad parameters with 400; here a missing or unparseable parameter
        // becomes this 404, the same as an unknown place.
        exchange.sendResponseHeaders(result != null ? 200 : 404, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
