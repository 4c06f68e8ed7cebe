/*
 * Resolves a hostname to an IPv4 string by asking DNS-over-HTTPS JSON endpoints in turn, and keeps
 * successful answers in a process-wide map for an hour. resolve serves a fresh map entry if there
 * is one and otherwise falls through to queryAll; resolveFresh always queries but still refreshes
 * the map. queryAll tries each endpoint template in order, reads the body with readAll and picks
 * the first dotted-quad answer with firstAnswerIp, moving to the next endpoint on any failure. All
 * calls block, so a full miss can take several timeouts; for example, three unreachable endpoints
 * at 3000 ms connect each is about 9 s.
 */
package org.telegram.messenger;

import android.text.TextUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Резолвер через HTTPS-запросы к публичным DoH-сервисам
 * (DNS-over-HTTPS). Результат кэшируем на час.
 */
public final class LuxDohResolver {

    /**
     * Applied separately to the connect and to each read, so one endpoint can take longer than 3 s
     * in total.
     */
    private static final int TIMEOUT_MS = 3000;
    /**
     * One hour is 3,600,000 ms; resolve ignores older entries but never removes them.
     */
    private static final long CACHE_TTL_MS = 60 * 60 * 1000L;

    /**
     * Tried in this order, and each template has one %s that receives the URL-encoded host; every
     * query asks for type A, so only IPv4 answers are expected.
     */
    private static final String[] ENDPOINTS = {
            "https://1.1.1.1/dns-query?name=%s&type=A",
            "https://dns.google/resolve?name=%s&type=A",
            "https://9.9.9.9:5053/dns-query?name=%s&type=A",
    };

    private static final java.util.regex.Pattern IP_PATTERN =
            java.util.regex.Pattern.compile("^(\\d{1,3}\\.){3}\\d{1,3}$");

    /**
     * Guarded by synchronizing on the map itself; it gains one entry per distinct resolved host
     * and is never pruned.
     */
    private static final Map<String, Cached> CACHE = new HashMap<>();

    private LuxDohResolver() {}

    private static final class Cached {
        final String ip;
        final long at;
        Cached(String ip, long at) { this.ip = ip; this.at = at; }
    }

    public static boolean isIpAddress(String host) {
        return host != null && IP_PATTERN.matcher(host).matches();
    }

    /**
     * Возвращает IPv4 для указанного hostname. Если hostname уже IP-адрес —
     * возвращает его без сетевых запросов. Если разрешить не получилось — null.
     */
    public static String resolve(String host) {
        // Null or empty hosts and dotted-quad literals come back unchanged without touching the
        // cache or the network.
        if (TextUtils.isEmpty(host) || isIpAddress(host)) return host;
        // The lock is released before querying, so two threads missing the same host may both
        // query, and the later put wins.
        synchronized (CACHE) {
            Cached c = CACHE.get(host);
            // Example: an entry stored at t=0 is served until t=3,599,999 ms and refetched from
            // t=3,600,000 ms.
            if (c != null && System.currentTimeMillis() - c.at < CACHE_TTL_MS) {
                return c.ip;
            }
        }
        String ip = queryAll(host);
        // Failures are not cached, so an unresolvable host is queried again on every call.
        if (ip != null) {
            synchronized (CACHE) {
                CACHE.put(host, new Cached(ip, System.currentTimeMillis()));
            }
        }
        return ip;
    }

    /**
     * Принудительно перезапросить, минуя кэш.
     */
    public static String resolveFresh(String host) {
        if (TextUtils.isEmpty(host) || isIpAddress(host)) return host;
        String ip = queryAll(host);
        if (ip != null) {
            synchronized (CACHE) {
                CACHE.put(host, new Cached(ip, System.currentTimeMillis()));
            }
        }
        return ip;
    }

    private static String queryAll(String host) {
        // Setting: the system property "doh" (a template like the ones above) replaces the public
        // endpoints, so a run asks a resolver on this machine instead.
        String local = System.getProperty("doh");
        for (String template : local != null ? new String[]{local} : ENDPOINTS) {
            try {
                // URL-encoding keeps characters such as & in the host from adding extra query
                // parameters.
                String url = String.format(template, URLEncoder.encode(host, "UTF-8"));
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(TIMEOUT_MS);
                conn.setReadTimeout(TIMEOUT_MS);
                conn.setRequestProperty("accept", "application/dns-json");
                conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 14) LuxGram");
                // getResponseCode sends the request; any status other than 200 skips to the next
                // endpoint without reading the body.
                int code = conn.getResponseCode();
                if (code != 200) continue;
                String body = readAll(conn);
                String ip = firstAnswerIp(body);
                if (ip != null) return ip;
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    private static String readAll(HttpURLConnection conn) {
        try (InputStream in = conn.getInputStream()) {
            java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) baos.write(buf, 0, n);
            return baos.toString("UTF-8");
        } catch (Throwable e) {
            // Read errors give an empty string, which firstAnswerIp then fails to parse and turns
            // into null.
            return "";
        }
    }

    /**
     * Парсит JSON DoH-ответа ({@code {"Answer":[{"data":"203.0.113.1",...}]}})
     * и возвращает первый IPv4 из секции Answer.
     */
    private static String firstAnswerIp(String json) {
        try {
            JSONObject r = new JSONObject(json);
            JSONArray ans = r.optJSONArray("Answer");
            if (ans == null) return null;
            // The Answer section can hold CNAME records before the A record, so entries whose data
            // is not dotted-quad are skipped and the first match wins.
            for (int i = 0; i < ans.length(); i++) {
                JSONObject a = ans.optJSONObject(i);
                if (a == null) continue;
                String data = a.optString("data", null);
                if (data != null && IP_PATTERN.matcher(data.trim()).matches()) {
                    return data.trim();
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }
}
