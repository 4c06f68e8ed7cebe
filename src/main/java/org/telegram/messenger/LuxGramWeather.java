/*
 * Builds a ready-to-send Persian weather summary for either a saved default place or a city typed
 * on the spot, and can change the default place in the background. Public calls go through
 * fetchAnswerFor, which tries the Open-Meteo forecast first and falls back to wttr.in, while
 * geocode turns city names into coordinates. Every HTTP request goes through httpGet, which tries
 * a direct connection first and then the active Telegram proxy. The chosen city and its
 * coordinates live in SharedPreferences: setCity writes them, and getCity and coords read them.
 * Every failure ends as null rather than an exception, so callers must treat null as no answer.
 */
package org.telegram.messenger;

import android.content.SharedPreferences;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.utils.proxy.ProxySettings;

/**
 * وضعیت آب‌وهوا — سرویس رایگان Open-Meteo (بدون نیاز به کلید/ثبت‌نام).
 * محل پیش‌فرض: تهران. شهر انتخابی (نام شهر → مختصات)
 * با SharedPreferences ذخیره می‌گردد.
 */
public class LuxGramWeather {

    /**
     * Asks for a single match (count=1) with Persian names; the URL-encoded city name is appended
     * directly after name=.
     */
    private static final String GEO_URL = "https://geocoding-api.open-meteo.com/v1/search?count=1&language=fa&format=json&name=";
    private static final String FORECAST_URL = "https://api.open-meteo.com/v1/forecast";
    private static final String WTTR_URL = "https://wttr.in/";

    /**
     * One preferences file holds the weather_city, weather_lat and weather_lon keys; mode 0 is
     * private.
     */
    private static SharedPreferences prefs() {
        return ApplicationLoader.applicationContext.getSharedPreferences("luxgram_smartreply", 0);
    }

    /** نام شهر فعلی برای نمایش */
    public static String getCity() {
        // Seeded with the default so that any failure reading preferences, such as a missing
        // application context, still yields a name.
        String c = "تهران";
        try {
            c = prefs().getString("weather_city", "تهران");
        } catch (Throwable ignored) {
        }
        return c;
    }

    /**
     * Coordinates are saved as strings with four decimals under Locale.US so that coords can parse
     * them back with Double.parseDouble; for example, 35.68921 is saved as "35.6892". apply writes
     * asynchronously, and the name is stored exactly as given.
     */
    public static void setCity(String city, double lat, double lon) {
        try {
            prefs().edit()
                    .putString("weather_city", city)
                    .putString("weather_lat", String.format(Locale.US, "%.4f", lat))
                    .putString("weather_lon", String.format(Locale.US, "%.4f", lon))
                    .apply();
        } catch (Throwable e) {
            FileLog.e(e);
        }
    }

    /** پراکسی فعال تلگرام برای مسیر مستقیمی که روی شبکه‌های دارای محدودیت شکست می‌خورد. */
    private static Proxy luxgramProxy() {
        try {
            // A proxy is returned only when Telegram's proxy is switched on and has valid
            // settings; otherwise httpGet makes only the direct attempt.
            if (!SharedConfig.isProxyEnabled() || SharedConfig.currentProxy == null) return null;
            ProxySettings ps = SharedConfig.currentProxy.settings;
            if (ps == null || !ps.isValid()) return null;
            ProxySettings.Type t = ps.getType();
            int port = ps.getPort();
            // Out-of-range ports are rejected here because InetSocketAddress would throw for them.
            if (port <= 0 || port > 65535) return null;
            java.net.InetSocketAddress addr = new java.net.InetSocketAddress(ps.getAddress(), port);
            // Only SOCKS5 and WEB settings map to java.net proxy types; any other type falls
            // through to null.
            if (t == ProxySettings.Type.SOCKS5) return new Proxy(Proxy.Type.SOCKS, addr);
            if (t == ProxySettings.Type.WEB) return new Proxy(Proxy.Type.HTTP, addr);
        } catch (Throwable ignored) {
        }
        return null;
    }

    /** اول ارتباط مستقیم؛ اگر نشد و پراکسی تلگرام فعال است، از طریق پراکسی امتحان می‌شود. */
    private static String httpGet(String urlStr) {
        // The proxy is looked up before the direct try but used only if that try yields null, so a
        // failing network can cost two full connect-and-read timeouts.
        Proxy proxy = luxgramProxy();
        String out = httpGetOnce(urlStr, null);
        if (out != null) return out;
        return proxy != null ? httpGetOnce(urlStr, proxy) : null;
    }

    private static String httpGetOnce(String urlStr, Proxy proxy) {
        HttpURLConnection c = null;
        try {
            URL url = new URL(urlStr);
            c = (HttpURLConnection) (proxy == null ? url.openConnection() : url.openConnection(proxy));
            c.setConnectTimeout(10000);
            c.setReadTimeout(12000);
            c.setRequestProperty("User-Agent", "LuxGram");
            int code = c.getResponseCode();
            // Any non-2xx status counts as a failure, which lets httpGet retry through the proxy.
            if (code < 200 || code >= 300) return null;
            String json = readAll(c.getInputStream());
            // Parsing and re-serialising ensures that only a JSON object body is returned; an HTML
            // error page or a top-level array throws and becomes null.
            return new JSONObject(json).toString();
        } catch (Throwable e) {
            // Errors are swallowed without logging, so null is the only failure signal.
            return null;
        } finally {
            if (c != null) try { c.disconnect(); } catch (Throwable ignored) { }
        }
    }

    /** تبدیل نام شهر به مختصات. برگشت: [lat, lon, population] یا null */
    private static double[] geocode(String city) {
        try {
            // Open-Meteo geocoding is tried first; a null body, an empty results list or an
            // exception all fall through to the wttr.in attempt below.
            String json = httpGet(GEO_URL + java.net.URLEncoder.encode(city, "UTF-8"));
            if (json != null) {
                JSONArray results = new JSONObject(json).optJSONArray("results");
                if (results != null && results.length() > 0) {
                    JSONObject r = results.getJSONObject(0);
                    // Missing fields become 0, so a match without coordinates yields 0,0 rather
                    // than null. The third slot holds the population, but callers read only the
                    // first two.
                    return new double[]{r.optDouble("latitude", 0), r.optDouble("longitude", 0), r.optLong("population", 0)};
                }
            }
        } catch (Throwable e) {
            FileLog.e(e);
        }
        // مسیر دوم: شناسایی مختصات با wttr.in
        try {
            // wttr.in resolves the name itself and reports the matched place in nearest_area; the
            // population is unknown there and set to 0.
            String json = httpGet(WTTR_URL + java.net.URLEncoder.encode(city, "UTF-8") + "?format=j1");
            if (json != null) {
                JSONArray nearest = new JSONObject(json).optJSONArray("nearest_area");
                if (nearest != null && nearest.length() > 0) {
                    JSONObject area = nearest.getJSONObject(0);
                    return new double[]{area.optDouble("latitude", 0), area.optDouble("longitude", 0), 0};
                }
            }
        } catch (Throwable e) {
            FileLog.e(e);
        }
        return null;
    }

    private static double[] coords() {
        try {
            // These fallback coordinates apply until setCity has saved a place.
            double lat = Double.parseDouble(prefs().getString("weather_lat", "35.6892"));
            double lon = Double.parseDouble(prefs().getString("weather_lon", "51.3890"));
            return new double[]{lat, lon};
        } catch (Throwable e) {
            // Reached if a stored value cannot be parsed or preferences are unavailable.
            return new double[]{35.6892, 51.3890};
        }
    }

    /** پاسخ آماده برای شهر فعلی — در صورت خطا null */
    public static String fetchAnswer() {
        return fetchAnswerFor(null);
    }

    /** پاسخ هوا برای شهر دلخواه. اگر city خالی/null باشد شهر فعلی. */
    public static String fetchAnswerFor(String city) {
        // Null or blank means the saved city: Open-Meteo at the saved coordinates, then wttr.in by
        // the saved name.
        if (city == null || city.trim().length() == 0) {
            String r = fetchOpenMeteo();
            return r != null ? r : fetchWttr(getCity());
        }
        String q = city.trim();
        // An explicit city is geocoded for this one answer only, and nothing is saved. When
        // geocoding fails, wttr.in has already been asked inside geocode, so null is returned
        // without another try.
        double[] c = geocode(q);
        if (c == null) return null;                 // شهر پیدا نشد
        String r = fetchOpenMeteoAt(c, q);
        // The trimmed text the user typed is shown as the city name, not the geocoder's spelling.
        return r != null ? r : fetchWttr(q);
    }

    private static String fetchOpenMeteo() {
        return fetchOpenMeteoAt(coords(), getCity());
    }

    /** Open-Meteo با مختصات مشخص و نام نمایش؛ همراه با آمار امروز (max/min). */
    private static String fetchOpenMeteoAt(double[] ll, String cityName) {
        double lat = ll[0], lon = ll[1];
        try {
            // Doubles are concatenated with Double.toString, which always uses a dot, so the query
            // stays valid in any locale. timezone=auto makes the daily dates local to the place.
            String url = FORECAST_URL
                    + "?latitude=" + lat + "&longitude=" + lon
                    + "&current=temperature_2m,relative_humidity_2m,apparent_temperature,weather_code,wind_speed_10m"
                    + "&daily=temperature_2m_max,temperature_2m_min"
                    + "&timezone=auto";
            String json = httpGet(url);
            if (json == null) return null;

            JSONObject root = new JSONObject(json);
            // getJSONObject throws when current is missing, which sends control to the outer catch
            // and so to the wttr.in fallback.
            JSONObject cur = root.getJSONObject("current");
            double temp = cur.optDouble("temperature_2m", Double.NaN);
            double feels = cur.optDouble("apparent_temperature", Double.NaN);
            int humidity = cur.optInt("relative_humidity_2m", -1);
            double wind = cur.optDouble("wind_speed_10m", Double.NaN);
            // -1 and NaN mark missing fields so that the optional lines below can be skipped.
            int code = cur.optInt("weather_code", -1);

            // خلاصهٔ امروز (بیشینه/کمینه) از بخش daily در همین پاسخ.
            String todayLine = "";
            // Wrapped separately so that any gap in the daily block drops only the max/min line.
            try {
                JSONObject daily = root.optJSONObject("daily");
                if (daily != null) {
                    JSONArray times = daily.getJSONArray("time");
                    // Today's date comes from the device clock and zone, while the daily dates use
                    // the place's zone; if no entry matches, idx stays 0, the first day returned.
                    String todayStr = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
                    int idx = 0;
                    for (int i = 0; i < times.length(); i++) {
                        if (todayStr.equals(times.getString(i))) { idx = i; break; }
                    }
                    double tmax = daily.getJSONArray("temperature_2m_max").getDouble(idx);
                    double tmin = daily.getJSONArray("temperature_2m_min").getDouble(idx);
                    todayLine = "\n🌡️ بیشینه/کمینهٔ امروز: "
                            + faNum(String.format(Locale.US, "%.0f", tmax)) + "° / "
                            + faNum(String.format(Locale.US, "%.0f", tmin)) + "°";
                }
            } catch (Throwable ignored) { }

            String day = dayName(new Date());
            StringBuilder sb = new StringBuilder();
            sb.append("☀️ آب و هوای ").append(cityName).append(" (").append(day).append(")\n\n");
            sb.append(describe(code)).append("\n");
            // The current temperature is always printed, unlike the optional lines after it; 23.46
            // becomes 23.5 before its digits are converted.
            sb.append("🌡️ دمای الان: ").append(faNum(String.format(Locale.US, "%.1f", temp))).append("°\n");
            if (!Double.isNaN(feels)) sb.append("🧡 دمای احساسی: ").append(faNum(String.format(Locale.US, "%.1f", feels))).append("°\n");
            if (humidity >= 0) sb.append("💧 رطوبت: ").append(faNum(String.valueOf(humidity))).append("٪\n");
            // Wind is rounded to whole km/h, so 12.6 prints as 13.
            if (!Double.isNaN(wind)) sb.append("🌬️ باد: ").append(faNum(String.format(Locale.US, "%.0f", wind))).append(" کیلومتر/ساعت");
            if (todayLine.length() > 0) sb.append(todayLine);
            return sb.toString();
        } catch (Throwable e) {
            FileLog.e(e);
            return null;
        }
    }

    /** fallback رایگان: wttr.in (بدون کلید). ساختار j1: current_condition و weather[0] */
    private static String fetchWttr(String city) {
        try {
            String url = WTTR_URL + java.net.URLEncoder.encode(city, "UTF-8") + "?format=j1";
            String json = httpGet(url);
            if (json == null) return null;
            JSONObject root = new JSONObject(json);
            JSONArray cc = root.optJSONArray("current_condition");
            // Without current_condition there is no answer, and the caller returns null.
            if (cc == null || cc.length() == 0) return null;
            JSONObject cur = cc.getJSONObject(0);

            // wttr.in sends numbers as strings; parseC turns blanks or junk into
            // Integer.MIN_VALUE.
            int temp = parseC(cur.optString("temp_C"));
            int feels = parseC(cur.optString("FeelsLikeC"));
            int humidity = parseC(cur.optString("humidity"));
            int wind = parseC(cur.optString("windspeedKmph"));
            int code = parseC(cur.optString("weatherCode"));

            // خلاصهٔ امروز از weather[0]
            String todayLine = "";
            JSONArray wa = root.optJSONArray("weather");
            if (wa != null && wa.length() > 0) {
                JSONObject ww = wa.getJSONObject(0);
                String tmax = ww.optString("maxtempC", "؟");
                String tmin = ww.optString("mintempC", "؟");
                todayLine = "\n🌡️ بیشینه/کمینهٔ امروز: " + faNum(tmax) + "° / " + faNum(tmin) + "°";
            }

            StringBuilder sb = new StringBuilder();
            sb.append("☀️ آب و هوای ").append(city).append(" (").append(dayName(new Date())).append(")\n\n");
            sb.append(describeWwo(code)).append("\n");
            sb.append("🌡️ دمای الان: ").append(faNum(String.valueOf(temp))).append("°\n");
            // Feels-like is checked against the sentinel rather than for >= 0 because it can be
            // negative; humidity and wind cannot be negative, so >= 0 also filters out the
            // sentinel for them.
            if (feels != Integer.MIN_VALUE) sb.append("🧡 دمای احساسی: ").append(faNum(String.valueOf(feels))).append("°\n");
            if (humidity >= 0) sb.append("💧 رطوبت: ").append(faNum(String.valueOf(humidity))).append("٪\n");
            if (wind >= 0) sb.append("🌬️ باد: ").append(faNum(String.valueOf(wind))).append(" کیلومتر/ساعت");
            if (todayLine.length() > 0) sb.append(todayLine);
            return sb.toString();
        } catch (Throwable e) {
            FileLog.e(e);
            return null;
        }
    }

    private static int parseC(String s) {
        // optString yields an empty string for a missing key, which parseInt rejects; " 7 " parses
        // to 7 after trim, and "-3" to -3.
        try { return Integer.parseInt(s.trim()); } catch (Throwable e) { return Integer.MIN_VALUE; }
    }

    /** نام فارسی روز هفته؛ Date.getDay() 0=یکشنبه … 6=شنبه */
    private static String dayName(Date d) {
        String[] fa = {"یکشنبه", "دوشنبه", "سه‌شنبه", "چهارشنبه", "پنجشنبه", "جمعه", "شنبه"};
        // getDay uses the device's default time zone and returns 0 for Sunday through 6 for
        // Saturday, matching the array order.
        return fa[d.getDay()];
    }

    /** تغییر شهر پیش‌فرض (مختصات با جستجوی نام شهر پیدا می‌شود). */
    public static void changeCity(final String city, final Runnable onDone) {
        // Geocoding does network I/O, so it runs on a named background thread.
        new Thread(() -> {
            double[] ll = geocode(city);
            String msg;
            if (ll != null) {
                // Only a successful lookup changes the saved city; on failure the previous one
                // stays.
                setCity(city, ll[0], ll[1]);
                msg = "✅ شهر تنظیم شد: " + city;
            } else {
                msg = "⛔️ شهری با نام «" + city + "» پیدا نشد";
            }
            final String fmsg = msg;
            // The toast and the callback run on the UI thread; onDone runs whether or not the city
            // was found, even if the toast fails.
            AndroidUtilities.runOnUIThread(() -> {
                try { changeCityToast(fmsg); } catch (Throwable ignored) { }
                if (onDone != null) onDone.run();
            });
        }, "luxgram-weather-geocode").start();
    }

    private static void changeCityToast(String msg) {
        Toast.makeText(ApplicationLoader.applicationContext, msg, Toast.LENGTH_SHORT).show();
    }

    /** کد WMO هواشناسی Open-Meteo -> توضیح فارسی + ایموجی */
    private static String describe(int c) {
        // Negative input covers the -1 used for a missing code; unlisted codes also fall through
        // to the final unknown text.
        if (c < 0) return "🌤 وضعیت نامشخص";
        if (c == 0) return "☀️ آسمان صاف";
        if (c == 1 || c == 2) return "🌤 کمی ابری";
        if (c == 3) return "☁️ ابری";
        if (c == 45 || c == 48) return "🌫️ مه‌آلود";
        if (c == 51 || c == 53 || c == 55) return "🌧️ نم‌نم باران";
        if (c == 56 || c == 57) return "🌧️ باران یخ‌زده";
        if (c == 61) return "🌧️ باران سبک";
        if (c == 63) return "🌧️ باران متوسط";
        if (c == 65) return "🌧️ باران شدید";
        if (c == 66 || c == 67) return "🌧️ باران یخ‌زده";
        if (c == 71 || c == 73) return "❄️ برف";
        if (c == 75 || c == 77) return "❄️ برف سنگین";
        if (c == 80 || c == 81) return "🌧️ رگبار باران";
        if (c == 82) return "🌧️ رگبار شدید";
        if (c == 85 || c == 86) return "❄️ رگبار برف";
        if (c == 95) return "⛈️ رعد و برق";
        if (c == 96 || c == 99) return "⛈️ توفان تندری با تگرگ";
        return "🌤 وضعیت نامشخص";
    }

    /** کد WWO (wttr.in) -> توضیح فارسی + ایموجی */
    private static String describeWwo(int c) {
        // Also catches the Integer.MIN_VALUE that parseC returns for a missing code.
        if (c < 0) return "🌤 وضعیت نامشخص";
        if (c == 113) return "☀️ آسمان صاف";
        if (c == 116) return "🌤 کمی ابری";
        if (c == 119) return "☁️ ابری";
        if (c == 122) return "☁️ کاملاً ابری";
        if (c == 143 || c == 248) return "🌫️ مه‌آلود";
        if (c == 260) return "🌫️ مه یخ‌زده";
        if (c == 176 || c == 263 || c == 266 || c == 293) return "🌧️ نم‌نم باران";
        if (c == 296) return "🌧️ باران سبک";
        if (c == 299 || c == 302) return "🌧️ باران متوسط";
        if (c == 305 || c == 353 || c == 356 || c == 359) return "🌧️ رگبار باران";
        if (c == 308) return "🌧️ باران شدید";
        if (c == 200 || c == 386 || c == 389) return "⛈️ رعد و برق";
        if (c == 179 || c == 323 || c == 326) return "❄️ برف";
        if (c == 227 || c == 329 || c == 332) return "❄️ برف سنگین";
        if (c == 230 || c == 335 || c == 338) return "❄️ کولاک برفی";
        if (c == 185 || c == 281 || c == 284) return "🌧️ باران یخ‌زده";
        return "🌤 وضعیت نامشخص";
    }

    /** تبدیل ارقام لاتین رشته/عدد به فارسی */
    private static String faNum(String s) {
        try {
            // Any error returns the unconverted string, so the answer shows Latin digits instead
            // of failing.
            return LuxGramJalaliDate.faDigits(s);
        } catch (Throwable e) { return s; }
    }

    private static String readAll(InputStream in) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // The whole body is buffered before decoding so that multi-byte UTF-8 characters split
        // across 4096-byte reads are not corrupted.
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) b.write(buf, 0, n);
        in.close();
        return b.toString("UTF-8");
    }
}
