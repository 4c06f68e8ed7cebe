/*
 * Keeps the app connected through automatically found MTProto proxies. A watchdog on the main
 * looper, or the app-open hook, starts a cycle when the connection is down and no manually chosen
 * proxy is active. A cycle downloads proxy lists from several sources in parallel, removes
 * duplicates, sorts them by reported ping, then probes all candidates at once and applies the
 * first that answers. After that, auto-added entries in the saved proxy list are rechecked one at
 * a time, dead ones are deleted, and the list is topped up to a reserve of healthy entries. The
 * `running` flag guards cycles, generation counters make late callbacks ignore themselves, and a
 * string set in global settings records which saved entries were auto-added.
 */
package org.telegram.messenger;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.utils.proxy.ProxySettings;

public class LuxGramAutoProxy {

    /**
     * All sources are fetched at the same time. The first character of each response picks the
     * parser: '{' means an object with a "proxies" array, '[' means a JSON array, and anything
     * else is read line by line for links.
     */
    private static final String[] LIST_URLS = {
            "https://api.telegramvpn.org/proxies?per=16&sort=ping&status=active",
            "https://raw.githubusercontent.com/example-user/mtproto/master/all_proxies.txt",
            "https://cdn.jsdelivr.net/gh/example-user/mtproto@master/all_proxies.txt",
            "https://gcore.jsdelivr.net/gh/example-user/mtproto@master/all_proxies.txt",
            "https://fastly.jsdelivr.net/gh/example-user/mtproto@master/all_proxies.txt"
    };

    /**
     * Cap on the candidates handed to testParallel after dedup and sort. Each parser also stops
     * once the shared list already holds 30 entries.
     */
    private static final int MAX_CANDIDATES = 10;

    /**
     * Used only on the "url" field in parseTelegramVpn. The LINK_* patterns are used in
     * parseProxyLines, and each one pulls a single query parameter out of a link.
     */
    private static final Pattern SECRET = Pattern.compile("secret=([A-Za-z0-9=_\\-]+)");
    /**
     * The server value runs up to the next '&' or whitespace. The port pattern accepts digits
     * only.
     */
    private static final Pattern LINK_SERVER = Pattern.compile("[?&]server=([^&\\s]+)");
    private static final Pattern LINK_PORT = Pattern.compile("[?&]port=(\\d+)");
    private static final Pattern LINK_SECRET = Pattern.compile("[?&]secret=([A-Za-z0-9=_\\-]+)");

    /**
     * True while a cycle is in progress. It is set by onAppOpen and startCycle, and cleared by
     * finish or by a 180 s safety timer.
     */
    private static volatile boolean running;
    private static long cycleGeneration;

    /**
     * Return codes of scanNow. SCAN_MANUAL_PROXY also covers the case where auto proxy is switched
     * off.
     */
    public static final int SCAN_STARTED = 1;

    public static final int SCAN_BUSY = 0;

    public static final int SCAN_MANUAL_PROXY = -1;

    /**
     * One deadline shared by all fetch threads, not a per-thread timeout.
     */
    private static final long FETCH_JOIN_TIMEOUT_MS = 11000L;
    private static final long WATCHDOG_PERIOD_MS = 5000L;
    /**
     * The watchdog will not start a new cycle within 8 s of the last one finishing.
     */
    private static final long CYCLE_MIN_INTERVAL_MS = 8000L;
    /**
     * With a value of 1, a single disconnected tick is enough to trigger a cycle, provided the
     * interval has passed.
     */
    private static final int DOWN_TICKS_TO_TRIGGER = 1;
    /**
     * Number of healthy proxies, counting the current one, that pruning and top-up try to keep
     * saved.
     */
    private static final int RESERVE_TARGET = 5;
    /**
     * Preference key of the string set holding address:port:secret keys of auto-added proxies.
     */
    private static final String AUTO_SET_KEY = "luxgramAutoProxySet";
    /**
     * Bound to the main looper, so watchdogTick runs on the UI thread, the same thread as the
     * runOnUIThread callbacks.
     */
    private static final Handler WATCHDOG_HANDLER = new Handler(Looper.getMainLooper());

    private static volatile boolean watchdogRunning;
    private static long lastCycleFinish;
    private static int downTicks;
    /**
     * Makes sure the "auto connected" toast appears at most once per process.
     */
    private static volatile boolean loginFeedbackShown;
    private static volatile boolean lastVpnState;
    private static volatile boolean vpnWatcherRegistered;
    /**
     * topUpRunning keeps a second top-up from starting. topUpGeneration lets a stale 120 s timer
     * or callback tell that it belongs to an earlier top-up.
     */
    private static volatile boolean topUpRunning;
    private static long topUpGeneration;
    /**
     * Text shown by lastStatusLine, set in apply as "address · ping ms".
     */
    private static volatile String lastStatus = "";

    /**
     * Clearing `running` lets new cycles start. The timestamp feeds the watchdog's minimum
     * interval.
     */
    private static void finish() {
        running = false;
        lastCycleFinish = SystemClock.elapsedRealtime();
    }

    /**
     * Returns true only when the active network has VPN transport. A missing service, network or
     * capabilities, or any exception, yields false.
     */
    public static boolean isVpnActive() {
        try {
            ConnectivityManager cm = (ConnectivityManager) ApplicationLoader.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return false;
            Network active = cm.getActiveNetwork();
            if (active == null) return false;
            NetworkCapabilities caps = cm.getNetworkCapabilities(active);
            return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
        } catch (Throwable ignore) {
            return false;
        }
    }

    /**
     * Starts a cycle without checking the auto-proxy switch or whether a manual proxy is in use.
     * It only skips when a cycle is already running, or when the VPN-off preference is on and a
     * VPN is active.
     */
    public static void forceSwitch() {
        try {
            if (running) return;
            if (SharedConfig.luxgramAutoProxyVpnOff && isVpnActive()) return;
            startCycle();
        } catch (Throwable e) {
            running = false;
            FileLog.e(e);
        }
    }

    public static void registerVpnWatcher() {
        // The flag is set before registering so repeat calls do nothing. It is reset in the catch
        // so a failed registration can be retried.
        if (vpnWatcherRegistered) return;
        try {
            ConnectivityManager cm = (ConnectivityManager) ApplicationLoader.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return;
            vpnWatcherRegistered = true;
            // Seeds the last state so that the first callback acts only on a real change.
            lastVpnState = isVpnActive();
            cm.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
                @Override
                public void onCapabilitiesChanged(Network network, NetworkCapabilities caps) {
                    try {
                        boolean now = caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
                        // Capability callbacks can fire repeatedly for the same network, so only a
                        // change in VPN state goes further.
                        if (now == lastVpnState) return;
                        lastVpnState = now;
                        // Only a VPN coming up, with the preference on, disables the proxy here. A
                        // VPN going down changes nothing in this callback.
                        if (!now || !SharedConfig.luxgramAutoProxyVpnOff) return;
                        // A VPN came up: turn off our own auto proxy
                        AndroidUtilities.runOnUIThread(() -> {
                            try {
                                // The preference is checked again on the UI thread because it may
                                // have changed between posting and running.
                                if (!SharedConfig.luxgramAutoProxyVpnOff) return;
                                // Only the auto proxy, or an enabled proxy with no current entry,
                                // is turned off. A manual proxy is left as it is.
                                if (SharedConfig.isProxyEnabled() && (SharedConfig.currentProxy == null || isLuxGramAutoProxy(SharedConfig.currentProxy))) {
                                    // commit writes synchronously, so the disabled flag is
                                    // persisted before the connection layer is reconfigured.
                                    MessagesController.getGlobalMainSettings().edit()
                                            .putBoolean("proxy_enabled", false)
                                            .commit();
                                    ConnectionsManager.setProxySettings(false, null);
                                    NotificationCenter.getGlobalInstance().postNotificationName(NotificationCenter.proxySettingsChanged);
                                }
                            } catch (Throwable tt) {
                                FileLog.e(tt);
                            }
                        });
                    } catch (Throwable tt) {
                        FileLog.e(tt);
                    }
                }
            });
        } catch (Throwable e) {
            vpnWatcherRegistered = false;
            FileLog.e(e);
        }
    }

    /**
     * Entry point on app start. It registers the VPN watcher, then either keeps a working auto
     * proxy or runs a full fetch-and-test cycle.
     */
    public static void onAppOpen() {
        try {
            registerVpnWatcher();
            if (running) return;
            if (!SharedConfig.luxgramAutoProxy) return;
            // With a VPN active and the preference on, it skips only while already connected. A
            // VPN with no connection still gets a cycle.
            if (SharedConfig.luxgramAutoProxyVpnOff && isVpnActive() && ConnectionsManager.getInstance(UserConfig.selectedAccount).getConnectionState() == ConnectionsManager.ConnectionStateConnected) return;
            // A manual proxy in use means this class stays out of the way.
            if (SharedConfig.isProxyEnabled() && SharedConfig.currentProxy != null && !isLuxGramAutoProxy(SharedConfig.currentProxy)) return;
            running = true;
            // Safety timer in case a callback never arrives. It is not cancelled when finish runs
            // earlier.
            final long cycle = ++cycleGeneration;
            AndroidUtilities.runOnUIThread(() -> {
                if (cycle == cycleGeneration) running = false;
            }, 180000L);
            SharedConfig.ProxyInfo cur = SharedConfig.currentProxy;
            // If the current auto proxy still answers a check, it is kept and only list
            // maintenance runs. Otherwise a new one is fetched.
            if (cur != null && isLuxGramAutoProxy(cur)) {
                ConnectionsManager.getInstance(UserConfig.selectedAccount).checkProxy(cur.settings, ping -> {
                    if (ping > 0) {
                        finish();
                        pruneDeadProxies();
                    } else {
                        fetchAndPick();
                    }
                });
            } else {
                fetchAndPick();
            }
        } catch (Throwable e) {
            running = false;
            FileLog.e(e);
        }
    }

    public static void startWatchdog() {
        // Idempotent. The first tick runs after 1 s, then each tick schedules the next.
        if (watchdogRunning) return;
        watchdogRunning = true;
        WATCHDOG_HANDLER.postDelayed(LuxGramAutoProxy::watchdogTick, 1000L);
    }

    private static void watchdogTick() {
        try {
            if (SharedConfig.luxgramAutoProxy && !running) {
                // The watchdog acts only when no proxy is enabled, no current entry exists, or the
                // current entry is the auto one.
                boolean ours = !SharedConfig.isProxyEnabled() || SharedConfig.currentProxy == null || isLuxGramAutoProxy(SharedConfig.currentProxy);
                if (ours) {
                    if (ConnectionsManager.getInstance(UserConfig.selectedAccount).getConnectionState() == ConnectionsManager.ConnectionStateConnected) {
                        downTicks = 0;
                    } else if (++downTicks >= DOWN_TICKS_TO_TRIGGER && SystemClock.elapsedRealtime() - lastCycleFinish >= CYCLE_MIN_INTERVAL_MS) {
                        downTicks = 0;
                        startCycle();
                    }
                }
            }
        } catch (Throwable e) {
            FileLog.e(e);
        }
        // The reschedule sits outside the try, so an exception in one tick does not stop the loop.
        WATCHDOG_HANDLER.postDelayed(LuxGramAutoProxy::watchdogTick, WATCHDOG_PERIOD_MS);
    }

    /**
     * Shared by the watchdog and scanNow. Like onAppOpen, it sets `running` with a 180 s safety
     * reset before fetching.
     */
    private static void startCycle() {
        if (running) return;
        try {
            running = true;
            final long cycle = ++cycleGeneration;
            AndroidUtilities.runOnUIThread(() -> {
                if (cycle == cycleGeneration) running = false;
            }, 180000L);
            fetchAndPick();
        } catch (Throwable e) {
            running = false;
            FileLog.e(e);
        }
    }

    /**
     * Blocking downloads run on globalQueue and the results return to the UI thread. An empty
     * result ends the cycle at once.
     */
    private static void fetchAndPick() {
        try {
            Utilities.globalQueue.postRunnable(() -> {
                List<SharedConfig.ProxyInfo> candidates = fetchCandidates();
                AndroidUtilities.runOnUIThread(() -> {
                    if (candidates.isEmpty()) {
                        finish();
                        return;
                    }
                    testParallel(candidates);
                });
            });
        } catch (Throwable e) {
            running = false;
            FileLog.e(e);
        }
    }

    /**
     * Blocking. It starts one thread per source, waits up to the shared deadline, then returns at
     * most MAX_CANDIDATES unique proxies with the lowest ping first.
     */
    private static List<SharedConfig.ProxyInfo> fetchCandidates() {
        // Synchronized because the fetch threads add to it at the same time. Iterating it below
        // must hold its lock.
        final List<SharedConfig.ProxyInfo> out = Collections.synchronizedList(new ArrayList<>());
        Thread[] threads = new Thread[LIST_URLS.length];
        for (int i = 0; i < LIST_URLS.length; i++) {
            final String url = LIST_URLS[i];
            final int idx = i;
            threads[i] = new Thread(() -> {
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(7000);
                    conn.setReadTimeout(8000);
                    conn.setInstanceFollowRedirects(true);
                    conn.setRequestProperty("User-Agent", "LuxGram");
                    conn.setRequestProperty("Accept", "application/json, text/plain, */*");
                    InputStream in = conn.getInputStream();
                    ByteArrayOutputStream buf = new ByteArrayOutputStream();
                    byte[] chunk = new byte[4096];
                    int n;
                    while ((n = in.read(chunk)) != -1) {
                        buf.write(chunk, 0, n);
                    }
                    in.close();
                    String body = buf.toString("UTF-8").trim();
                    if (body.startsWith("{")) {
                        parseTelegramVpn(body, out, idx);
                    } else if (body.startsWith("[")) {
                        parseJsonArray(body, out, idx);
                    } else {
                        parseProxyLines(body, out, idx);
                    }
                } catch (Throwable e) {
                    FileLog.e(e);
                } finally {
                    if (conn != null) {
                        try {conn.disconnect();} catch (Throwable ignore) {}
                    }
                }
            });
            threads[i].start();
        }
        // All sources share one overall deadline
        long deadline = SystemClock.elapsedRealtime() + FETCH_JOIN_TIMEOUT_MS;
        for (Thread t : threads) {
            // Example: if the first thread takes 9 s, all the remaining threads share the last 2 s
            // of the 11 s deadline.
            long left = deadline - SystemClock.elapsedRealtime();
            if (left <= 0) break;
            try {
                t.join(left);
            } catch (InterruptedException ignore) {
            }
        }
        ArrayList<SharedConfig.ProxyInfo> unique = new ArrayList<>();
        HashSet<String> seen = new HashSet<>();
        // Threads still running past the deadline may keep adding, so the copy is taken under the
        // list's lock.
        synchronized (out) {
            for (SharedConfig.ProxyInfo p : out) {
                // The key is address:port:secret and the first occurrence wins, so the same entry
                // served by two mirrors counts once.
                String key = p.settings.getAddress() + ":" + p.settings.getPort() + ":" + p.settings.getSecret();
                if (seen.add(key)) unique.add(p);
            }
        }
        // Ascending ping. Telegram-VPN entries carry their reported ping, or Long.MAX_VALUE if it
        // is missing. Array entries get 150 and line entries get 100.
        Collections.sort(unique, (a, b) -> Long.compare(a.ping, b.ping));
        if (unique.size() > MAX_CANDIDATES) {
            return new ArrayList<>(unique.subList(0, MAX_CANDIDATES));
        }
        return unique;
    }

    private static SharedConfig.ProxyInfo buildMtproto(String server, int port, String secret, long ping) {
        // Rejects an empty server or secret and any port outside 1..65535. Callers skip the null
        // result.
        if (TextUtils.isEmpty(server) || port <= 0 || port > 65535 || TextUtils.isEmpty(secret)) return null;
        SharedConfig.ProxyInfo info = new SharedConfig.ProxyInfo(
                ProxySettings.builder()
                        .setType(ProxySettings.Type.MTPROTO)
                        .setAddress(server)
                        .setPort(port)
                        .setUser("")
                        .setPassword("")
                        .setSecret(secret)
                        .build()
        );
        info.ping = ping;
        return info;
    }

    private static void parseTelegramVpn(String body, List<SharedConfig.ProxyInfo> out, int idx) {
        try {
            JSONObject root = new JSONObject(body);
            JSONArray arr = root.optJSONArray("proxies");
            if (arr == null) return;
            // out.size() counts every source's additions, so the 30-entry cap is shared across
            // sources.
            for (int i = 0; i < arr.length() && out.size() < 30; i++) {
                JSONObject it = arr.optJSONObject(i);
                if (it == null) continue;
                if (!"mtproto".equals(it.optString("type"))) continue;
                String server = it.optString("server");
                int port = it.optInt("port");
                String url = it.optString("url");
                String secret = "";
                // The secret is read from the entry's "url" query. If it is absent it stays empty
                // and buildMtproto rejects the entry.
                Matcher m = SECRET.matcher(url);
                if (m.find()) secret = m.group(1);
                SharedConfig.ProxyInfo p = buildMtproto(server, port, secret, it.optLong("ping", Long.MAX_VALUE));
                if (p != null) out.add(p);
            }
        } catch (Throwable e) {
            FileLog.e(e);
        }
    }

    private static void parseJsonArray(String body, List<SharedConfig.ProxyInfo> out, int idx) {
        try {
            JSONArray arr = new JSONArray(body);
            for (int i = 0; i < arr.length() && out.size() < 30; i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                // Host falls back to "server", then to "ip", when the earlier keys are missing.
                String server = o.optString("host", o.optString("server", o.optString("ip")));
                int port = o.optInt("port");
                String secret = o.optString("secret");
                SharedConfig.ProxyInfo p = buildMtproto(server, port, secret, 150);
                if (p != null) out.add(p);
            }
        } catch (Throwable e) {
            FileLog.e(e);
        }
    }

    private static void parseProxyLines(String body, List<SharedConfig.ProxyInfo> out, int idx) {
        try {
            String[] lines = body.split("\\n");
            for (int i = 0; i < lines.length && out.size() < 30; i++) {
                String line = lines[i].trim();
                // Quick filter: the line must have at least 12 characters and contain "proxy" in
                // one of three casings.
                if (line.length() < 12 || !(line.contains("proxy") || line.contains("PROXY") || line.contains("Proxy"))) continue;
                Matcher ms = LINK_SERVER.matcher(line);
                Matcher mp = LINK_PORT.matcher(line);
                Matcher mk = LINK_SECRET.matcher(line);
                // All three parameters are required. Each matcher searches on its own, so
                // parameter order does not matter.
                if (!ms.find() || !mp.find() || !mk.find()) continue;
                SharedConfig.ProxyInfo p = buildMtproto(ms.group(1), Integer.parseInt(mp.group(1)), mk.group(1), 100);
                if (p != null) out.add(p);
            }
        } catch (Throwable e) {
            FileLog.e(e);
        }
    }

    /**
     * Bumped per testParallel call and again on success. Callbacks compare it with their captured
     * value to drop stale results.
     */
    private static long testGeneration;

    // Probes all candidates at once; the first working one wins and bumps the generation
    private static void testParallel(final List<SharedConfig.ProxyInfo> list) {
        final long gen = ++testGeneration;
        // One slot per candidate, held in an array so the lambdas can change it. Each candidate
        // decrements it at most once, on TCP failure or on check failure.
        final int[] pendingTcpChecks = { list.size() };
        for (int i = 0; i < list.size(); i++) {
            final SharedConfig.ProxyInfo candidate = list.get(i);
            tcpProbe(candidate, reachable -> {
                // After a success the generation has moved on, so the remaining callbacks neither
                // apply nor finish.
                if (gen != testGeneration || !running) return;
                if (!reachable) {
                    // The last failure ends the cycle. Example: 10 candidates that all fail bring
                    // the count from 10 to 0, and finish runs.
                    if (--pendingTcpChecks[0] <= 0) finish();
                    return;
                }
                try {
                    ConnectionsManager.getInstance(UserConfig.selectedAccount).checkProxy(candidate.settings, ping -> {
                        AndroidUtilities.runOnUIThread(() -> {
                            if (gen != testGeneration || !running) return;
                            if (ping > 0) {
                                // Bumped before apply so any other in-flight callback for this
                                // batch is ignored.
                                testGeneration++;
                                apply(candidate, ping);
                            } else if (--pendingTcpChecks[0] <= 0) {
                                finish();
                            }
                        });
                    });
                } catch (Throwable e) {
                    FileLog.e(e);
                    AndroidUtilities.runOnUIThread(() -> {
                        if (gen != testGeneration || !running) return;
                        if (--pendingTcpChecks[0] <= 0) finish();
                    });
                }
            });
        }
    }

    private static final int TCP_PRECHECK_TIMEOUT_MS = 1500;

    private interface TcpProbeResult {
        void done(boolean reachable);
    }

    /**
     * A plain socket connect on a new thread. Reachable means only that the port accepted a TCP
     * connection. The result is always delivered on the UI thread, even after an exception.
     */
    private static void tcpProbe(final SharedConfig.ProxyInfo p, TcpProbeResult cb) {
        new Thread(() -> {
            boolean reachable = false;
            try {
                Socket s = new Socket();
                try {
                    s.connect(new InetSocketAddress(p.settings.getAddress(), p.settings.getPort()), TCP_PRECHECK_TIMEOUT_MS);
                    reachable = true;
                } finally {
                    try {s.close();} catch (Throwable ignore) {}
                }
            } catch (Throwable ignore) {
            }
            final boolean result = reachable;
            AndroidUtilities.runOnUIThread(() -> cb.done(result));
        }, "LuxGramTcpProbe").start();
    }

    /**
     * Saves the proxy, makes it current, persists it as enabled, tags it as auto, pushes the
     * settings to the connection layer, then notifies the UI and the widget.
     */
    private static void apply(SharedConfig.ProxyInfo p, long ping) {
        try {
            SharedConfig.addProxy(p);
            SharedConfig.currentProxy = p;
            SharedPreferences.Editor ed = MessagesController.getGlobalMainSettings().edit();
            ed.putBoolean("proxy_enabled", true);
            p.settings.toSharedPreferences(ed);
            // The tag holds address:port without the secret. isLuxGramAutoProxy compares against
            // exactly this.
            ed.putString("luxgramAutoProxyTag", p.settings.getAddress() + ":" + p.settings.getPort());
            // Synchronous commit, so the proxy settings are stored before setProxySettings
            // switches the connection.
            ed.commit();
            tagAuto(p);
            ConnectionsManager.setProxySettings(true, p.settings);
            NotificationCenter.getGlobalInstance().postNotificationName(NotificationCenter.proxySettingsChanged);
            LuxGramProxyWidget.refreshAll();
            lastStatus = p.settings.getAddress() + " \u00b7 " + ping + " " + "ms";
        } catch (Throwable e) {
            FileLog.e(e);
            finish();
            // Even on failure the cycle ends and list maintenance still runs.
            pruneDeadProxies();
            return;
        }
        try {
            // The toast appears only before an account is activated, and only once.
            if (!loginFeedbackShown && !UserConfig.getInstance(UserConfig.selectedAccount).isClientActivated()) {
                loginFeedbackShown = true;
                Toast.makeText(ApplicationLoader.applicationContext, LocaleController.getString("LuxGramProxyAutoConnected", R.string.LuxGramProxyAutoConnected), Toast.LENGTH_SHORT).show();
            }
        } catch (Throwable ignore) {
        }
        finish();
        pruneDeadProxies();
    }

    private static void pruneDeadProxies() {
        try {
            AndroidUtilities.runOnUIThread(() -> {
                try {
                    // Iterates a copy of the list, so deleteProxy during the chain does not shift
                    // the indices being walked.
                    pruneChain(new ArrayList<>(SharedConfig.proxyList), 0);
                } catch (Throwable e) {
                    FileLog.e(e);
                }
            });
        } catch (Throwable e) {
            FileLog.e(e);
        }
    }

    // Rechecks auto-added proxies one by one and removes the dead ones
    private static void pruneChain(final ArrayList<SharedConfig.ProxyInfo> list, final int idx) {
        // After the last entry, the reserve is topped up if it is short.
        if (idx >= list.size()) {
            countHealthyAndTopUp();
            return;
        }
        final SharedConfig.ProxyInfo p = list.get(idx);
        // Skips the current proxy, entries already being checked, and entries not tagged as
        // auto-added.
        if (p == SharedConfig.currentProxy || p.checking || !isAutoTagged(p)) {
            pruneChain(list, idx + 1);
            return;
        }
        // A successful check less than 120 s old is trusted as it is.
        if (p.available && SystemClock.elapsedRealtime() - p.availableCheckTime < 120_000) {
            pruneChain(list, idx + 1);
            return;
        }
        try {
            // Marks the entry so another chain skips it while this check is in flight.
            p.checking = true;
            ConnectionsManager.getInstance(UserConfig.selectedAccount).checkProxy(p.settings, ping -> {
                AndroidUtilities.runOnUIThread(() -> {
                    try {
                        p.checking = false;
                        p.availableCheckTime = SystemClock.elapsedRealtime();
                        if (ping <= 0) {
                            p.available = false;
                            p.ping = 0;
                            // Checked again because currentProxy or the tag may have changed while
                            // the check ran.
                            if (p != SharedConfig.currentProxy && isAutoTagged(p)) {
                                SharedConfig.deleteProxy(p);
                            }
                        } else {
                            p.ping = ping;
                            p.available = true;
                        }
                    } catch (Throwable e) {
                        FileLog.e(e);
                    }
                    // The next entry is started only from this callback, so checks run strictly
                    // one after another.
                    pruneChain(list, idx + 1);
                });
            });
        } catch (Throwable e) {
            p.checking = false;
            FileLog.e(e);
            pruneChain(list, idx + 1);
        }
    }

    /**
     * The current proxy always counts. Any other entry counts only if it was available at a check
     * less than 120 s old. Example: current plus 3 fresh entries gives 4, which is below 5, so a
     * top-up runs.
     */
    private static int countHealthy() {
        long now = SystemClock.elapsedRealtime();
        int n = 0;
        ArrayList<SharedConfig.ProxyInfo> list = new ArrayList<>(SharedConfig.proxyList);
        for (int i = 0; i < list.size(); i++) {
            SharedConfig.ProxyInfo p = list.get(i);
            if (p == SharedConfig.currentProxy) {
                n++;
                continue;
            }
            if (p.available && now - p.availableCheckTime < 120_000) n++;
        }
        return n;
    }

    private static void countHealthyAndTopUp() {
        try {
            // Returns early when a top-up is already running or the reserve is full. Otherwise it
            // fetches on globalQueue and tests on the UI thread.
            if (topUpRunning || countHealthy() >= RESERVE_TARGET) return;
            Utilities.globalQueue.postRunnable(() -> {
                List<SharedConfig.ProxyInfo> candidates;
                try {
                    candidates = fetchCandidates();
                } catch (Throwable e) {
                    FileLog.e(e);
                    return;
                }
                AndroidUtilities.runOnUIThread(() -> {
                    // Checked again after the slow fetch, since another top-up or a prune may have
                    // changed things meanwhile.
                    if (topUpRunning || countHealthy() >= RESERVE_TARGET) return;
                    final long gen = ++topUpGeneration;
                    topUpRunning = true;
                    // The 120 s timer clears the flag only if no newer top-up has started since.
                    AndroidUtilities.runOnUIThread(() -> {
                        if (gen == topUpGeneration) topUpRunning = false;
                    }, 120_000);
                    testAddOnly(new ArrayList<>(candidates), gen);
                });
            });
        } catch (Throwable e) {
            topUpRunning = false;
            FileLog.e(e);
        }
    }

    /**
     * Queues unsaved candidates only up to the shortfall. Example: 2 healthy entries means at most
     * 3 are queued.
     */
    private static void testAddOnly(final ArrayList<SharedConfig.ProxyInfo> candidates, final long gen) {
        if (gen != topUpGeneration || !topUpRunning) return;
        final ArrayList<SharedConfig.ProxyInfo> queue = new ArrayList<>();
        HashSet<String> existing = new HashSet<>();
        for (int i = 0; i < SharedConfig.proxyList.size(); i++) {
            existing.add(keyOf(SharedConfig.proxyList.get(i)));
        }
        for (int i = 0; i < candidates.size(); i++) {
            if (countHealthy() + queue.size() >= RESERVE_TARGET) break;
            SharedConfig.ProxyInfo c = candidates.get(i);
            if (!existing.contains(keyOf(c))) queue.add(c);
        }
        if (queue.isEmpty()) {
            topUpRunning = false;
            return;
        }
        testAddChain(queue, 0, gen);
    }

    /**
     * Tests the queued candidates one at a time. It stops, clearing topUpRunning, when the list is
     * exhausted or the reserve is full.
     */
    private static void testAddChain(final ArrayList<SharedConfig.ProxyInfo> list, final int idx, final long gen) {
        if (gen != topUpGeneration || !topUpRunning) return;
        if (idx >= list.size() || countHealthy() >= RESERVE_TARGET) {
            topUpRunning = false;
            return;
        }
        final SharedConfig.ProxyInfo candidate = list.get(idx);
        tcpProbe(candidate, reachable -> {
            if (gen != topUpGeneration || !topUpRunning) return;
            if (!reachable) {
                testAddChain(list, idx + 1, gen);
                return;
            }
            try {
                ConnectionsManager.getInstance(UserConfig.selectedAccount).checkProxy(candidate.settings, ping -> {
                    AndroidUtilities.runOnUIThread(() -> {
                        try {
                            if (gen != topUpGeneration || !topUpRunning) return;
                            if (ping > 0) {
                                candidate.ping = ping;
                                candidate.available = true;
                                candidate.availableCheckTime = SystemClock.elapsedRealtime();
                                // Added and tagged but not made current, so later prunes may
                                // delete it again.
                                SharedConfig.addProxy(candidate);
                                tagAuto(candidate);
                            }
                        } catch (Throwable e) {
                            FileLog.e(e);
                        }
                        testAddChain(list, idx + 1, gen);
                    });
                });
            } catch (Throwable e) {
                FileLog.e(e);
                testAddChain(list, idx + 1, gen);
            }
        });
    }

    public static String lastStatusLine() {
        return lastStatus;
    }

    /**
     * Manual trigger. It returns SCAN_BUSY, SCAN_MANUAL_PROXY or SCAN_STARTED, and only the last
     * one starts a cycle.
     */
    public static int scanNow() {
        if (running) return SCAN_BUSY;
        if (!SharedConfig.luxgramAutoProxy) return SCAN_MANUAL_PROXY;
        if (SharedConfig.isProxyEnabled() && SharedConfig.currentProxy != null && !isLuxGramAutoProxy(SharedConfig.currentProxy)) return SCAN_MANUAL_PROXY;
        startCycle();
        return SCAN_STARTED;
    }

    public static boolean isLuxGramAutoProxy(SharedConfig.ProxyInfo p) {
        if (p == null) return false;
        try {
            String tag = MessagesController.getGlobalMainSettings().getString("luxgramAutoProxyTag", "");
            if (TextUtils.isEmpty(tag)) return false;
            // The secret is ignored here, so any entry with the tagged address and port counts as
            // the auto proxy.
            return tag.equals(p.settings.getAddress() + ":" + p.settings.getPort());
        } catch (Throwable ignore) {
            return false;
        }
    }

    private static String keyOf(SharedConfig.ProxyInfo p) {
        // A null secret becomes empty so the key stays stable. keyOf and the dedup key in
        // fetchCandidates use the same layout.
        return p.settings.getAddress() + ":" + p.settings.getPort() + ":" + (p.settings.getSecret() == null ? "" : p.settings.getSecret());
    }

    private static Set<String> autoProxyKeys() {
        try {
            // Android forbids changing the set returned by getStringSet, so every caller copies it
            // before editing.
            Set<String> s = MessagesController.getGlobalMainSettings().getStringSet(AUTO_SET_KEY, null);
            return s != null ? s : new HashSet<>();
        } catch (Throwable e) {
            return new HashSet<>();
        }
    }

    private static void saveAutoKeys(Set<String> s) {
        try {
            // apply writes asynchronously. Readers in the same process see the new set at once
            // through the preferences cache.
            MessagesController.getGlobalMainSettings().edit().putStringSet(AUTO_SET_KEY, s).apply();
        } catch (Throwable e) {
            FileLog.e(e);
        }
    }

    private static void tagAuto(SharedConfig.ProxyInfo p) {
        try {
            Set<String> s = new HashSet<>(autoProxyKeys());
            // Writes only when the key was not already present.
            if (s.add(keyOf(p))) saveAutoKeys(s);
        } catch (Throwable e) {
            FileLog.e(e);
        }
    }

    public static boolean isAutoTagged(SharedConfig.ProxyInfo p) {
        return p != null && autoProxyKeys().contains(keyOf(p));
    }

    /**
     * Removes the auto tag from a proxy the user added by hand, so pruning and top-up leave it
     * alone.
     */
    public static void onManualProxyAdded(SharedConfig.ProxyInfo p) {
        if (p == null) return;
        try {
            Set<String> s = new HashSet<>(autoProxyKeys());
            if (s.remove(keyOf(p))) saveAutoKeys(s);
        } catch (Throwable e) {
            FileLog.e(e);
        }
    }

}
