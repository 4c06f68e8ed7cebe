/*
 * Builds a Persian-language text reply with current currency, gold and coin prices taken from a
 * JSON feed. fetchAnswer gets the feed through httpGet, which tries a direct connection first and
 * then the client's configured proxy, and reads price entries from the "current" object. Each
 * price is looked up through a list of candidate keys, converted from rial to toman and formatted
 * with Persian digits. Missing values are left out of the reply, and every failure ends in null
 * rather than an exception.
 */
package org.telegram.messenger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.Locale;

import org.json.JSONObject;
import org.telegram.utils.proxy.ProxySettings;

/**
 * Iranian market-rates fetcher.
 *
 * Source: tgju.org's JSON feed (https://call.tgju.org/ajax.json).
 * Prices come as Iranian RIAL strings ("p"); we convert to TOMAN (÷10) and format
 * with the Persian digits. On any failure it returns null.
 */
public class LuxGramRates {

    private static final String FEED_URL = "https://call.tgju.org/ajax.json";

    // Several keys are tried per item; values that don't parse are skipped.
    private static final String[] DOLLAR_KEYS = {"price_dollar_rl"};
    private static final String[] EURO_KEYS = {"altinexchange_eur_sell", "arshinexchange_eur_sell", "ex_sa_exchange_eur_sell"};
    private static final String[] GRAM18_KEYS = {"geram18", "price_geram18"};
    private static final String[] GRAM24_KEYS = {"geram24", "price_geram24"};
    private static final String[] ONS_KEYS = {"ons"};
    private static final String[] EMAMI_KEYS = {"sekee", "price_sekee"};
    private static final String[] NIM_KEYS = {"nim", "price_nim"};
    private static final String[] ROB_KEYS = {"rob", "price_rob"};
    private static final String[] GERAMI_KEYS = {"gerami", "price_gerami"};

    /** Proxy for the current client proxy, or null. */
    private static Proxy luxgramProxy() {
        try {
            if (SharedConfig.isProxyEnabled() && SharedConfig.currentProxy != null) {
                ProxySettings s = SharedConfig.currentProxy.settings;
                if (s != null && s.isValid()) {
                    ProxySettings.Type t = s.getType();
                    InetSocketAddress sa = new InetSocketAddress(s.getAddress(), s.getPort());
                    if (t == ProxySettings.Type.SOCKS5) return new Proxy(Proxy.Type.SOCKS, sa);
                    if (t == ProxySettings.Type.WEB) return new Proxy(Proxy.Type.HTTP, sa);
                }
            }
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Fetch a URL: direct first, then through the client proxy if direct fails.
     */
    private static String httpGet(String url) {
        // An empty body counts as a failure just like null, so it also triggers the proxy attempt.
        String r = httpGetOnce(url, null);
        if (r != null && !r.isEmpty()) return r;
        Proxy p = luxgramProxy();
        if (p != null) return httpGetOnce(url, p);
        return null;
    }

    /**
     * Returns the body only for status 200. Any other code, a timeout (8 s to connect, 9 s to
     * read) or an exception gives null, and the connection is always disconnected in finally.
     */
    private static String httpGetOnce(String url, Proxy proxy) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) (proxy == null ? new URL(url).openConnection() : new URL(url).openConnection(proxy));
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(9000);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36");
            if (conn.getResponseCode() != 200) return null;
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
            try { in.close(); } catch (Exception ignore) {}
            return out.toString("UTF-8");
        } catch (Throwable t) {
            return null;
        } finally {
            if (conn != null) try { conn.disconnect(); } catch (Exception ignore) {}
        }
    }

    /** feed "p" string (IRR) -> toman long, -1 if missing/bad. */
    private static long parseRialToToman(JSONObject current, String[] keys) {
        // Both ASCII and Arabic commas are removed before parsing, so "1,234,567" gives 1234567
        // rial, which integer division turns into 123456 toman by dropping the last digit. A key
        // with a missing, empty, non-numeric or non-positive value falls through to the next key.
        for (String k : keys) {
            JSONObject item = current.optJSONObject(k);
            if (item == null) continue;
            String p = item.optString("p", "").trim();
            if (p.length() == 0) continue;
            try {
                long rial = Long.parseLong(p.replace(",", "").replace("،", ""));
                if (rial <= 0) continue;
                return rial / 10L; // مبلغ ریال → تومان
            } catch (Exception ignore) {}
        }
        return -1;
    }

    private static String faToman(long toman) {
        // group with Arabic thousand sep, convert digits to Persian
        String s = String.format(Locale.US, "%,d", toman).replace(',', '\u066C');
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Characters other than ASCII digits pass through unchanged.
            if (c >= '0' && c <= '9') out.append((char) (c + 1728));
            else out.append(c);
        }
        return out.toString();
    }

    private static String line(String emoji, String title, long toman) {
        // An empty string for a missing (-1) or zero value lets callers skip the line with
        // isEmpty.
        if (toman <= 0) return "";
        return emoji + " " + title + ": " + faToman(toman) + " تومان";
    }

    /**
     * Build the rate message for `intent` (null | "all" | "gold" | "currency" | "coin").
     * Does network I/O, so it must be called off the UI thread. Returns the full reply
     * text, or null if the feed was unreachable / unparseable.
     */
    public static String fetchAnswer(String intent) {
        String body = httpGet(FEED_URL);
        if (body == null || body.isEmpty()) return null;
        JSONObject root;
        try { root = new JSONObject(body); } catch (Exception e) { return null; }
        JSONObject cur = root.optJSONObject("current");
        if (cur == null) return null;

        // An intent other than null or the four names matches no section, so the reply gets no
        // lines and null is returned.
        boolean all = intent == null || "all".equals(intent);
        StringBuilder sb = new StringBuilder("\uD83D\uDCB1 نرخ لحظه\u200cای بازار\n\n");
        boolean any = false;

        if (all || "currency".equals(intent)) {
            long usd = parseRialToToman(cur, DOLLAR_KEYS);
            long eur = parseRialToToman(cur, EURO_KEYS);
            String a = line("\uD83D\uDCB5", "دلار آمریکا", usd);
            String b = line("\uD83D\uDCB6", "یورو", eur);
            // Any line found sets any, so a reply whose only value is, for example, the euro is
            // still sent.
            if (!a.isEmpty()) { sb.append(a).append('\n'); any = true; }
            if (!b.isEmpty()) { sb.append(b).append('\n'); any = true; }
        }
        if (all || "gold".equals(intent)) {
            long g18 = parseRialToToman(cur, GRAM18_KEYS);
            long g24 = parseRialToToman(cur, GRAM24_KEYS);
            double ons = readDouble(cur, ONS_KEYS);
            String a = line("\uD83E\uDD47", "طلای ۱۸ عیار", g18);
            String b = line("\uD83E\uDD48", "طلای ۲۴ عیار", g24);
            // The ounce is read as a plain double, not divided by ten, and cast to long. So 2345.9
            // shows as 2,345 in Persian digits.
            String c = ons > 0 ? ("\uD83C\uDF0D انس جهانی طلا: " + faTomanUsd((long) ons) + " دلار") : "";
            if (!a.isEmpty()) { sb.append(a).append('\n'); any = true; }
            if (!b.isEmpty()) { sb.append(b).append('\n'); any = true; }
            if (!c.isEmpty()) { sb.append(c).append('\n'); any = true; }
        }
        if (all || "coin".equals(intent)) {
            long emami = parseRialToToman(cur, EMAMI_KEYS);
            long nim = parseRialToToman(cur, NIM_KEYS);
            long rob = parseRialToToman(cur, ROB_KEYS);
            long gerami = parseRialToToman(cur, GERAMI_KEYS);
            // Adds a separator before the coins when nothing was found yet and no blank line ends
            // the buffer.
            if (!any && !sb.toString().endsWith("\n\n")) sb.append('\n');
            String a = line("\uD83E\uDE99", "سکه امامی", emami);
            String b = line("\u2022", "نیم\u200cسکه", nim);
            String c = line("\u2022", "ربع سکه", rob);
            String d = line("\u2022", "سکه گرمی", gerami);
            if (!a.isEmpty()) { sb.append(a).append('\n'); any = true; }
            if (!b.isEmpty()) { sb.append(b).append('\n'); any = true; }
            if (!c.isEmpty()) { sb.append(c).append('\n'); any = true; }
            if (!d.isEmpty()) { sb.append(d).append('\n'); any = true; }
        }
        if (!any) return null;
        // trim drops the trailing newline of the last line.
        return sb.toString().trim();
    }

    /**
     * Returns the first key whose "p" parses, even when that value is 0, and a missing "p" parses
     * as 0. Only ASCII commas are stripped. Returns 0 if no key gives a number.
     */
    private static double readDouble(JSONObject cur, String[] keys) {
        for (String k : keys) {
            JSONObject item = cur.optJSONObject(k);
            if (item == null) continue;
            try { return Double.parseDouble(item.optString("p", "0").replace(",", "")); } catch (Exception ignore) {}
        }
        return 0;
    }

    /**
     * Uses the same grouping and digit conversion as faToman, here for the dollar figure of the
     * ounce price.
     */
    private static String faTomanUsd(long dollars) {
        String s = String.format(Locale.US, "%,d", dollars).replace(',', '\u066C');
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= '0' && c <= '9') out.append((char) (c + 1728));
            else out.append(c);
        }
        return out.toString();
    }
}
