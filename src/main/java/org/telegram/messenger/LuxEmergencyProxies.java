/*
 * Holds a fixed list of proxy share links, turns them into SharedConfig.ProxyInfo objects by regex
 * extraction, and appends them to the user's proxy list on request. pool parses every link again
 * on each call and drops any that fail. importIfNeeded tops the list up to a minimum size, while
 * importTop adds up to a fixed number of new entries. Both importers reload the stored list first
 * and skip candidates whose settings equal an existing entry. They then store the
 * address:port:secret keys of what they added in a string set in the global main settings, merged
 * with keys saved earlier.
 */
package org.telegram.messenger;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.telegram.utils.proxy.ProxySettings;

/**
 * Встроенный пул MTProto-прокси в виде ссылок t.me, которые можно
 * добавить в список прокси пользователя.
 */
public class LuxEmergencyProxies {

    /** Сырые ссылки — Telegram-схема, парсится нашим же движком. */
    private static final String[] LINKS = {
            "https://t.me/proxy?server=node1.relay-a.example&port=2083&secret=SECRET_PLACEHOLDER_1",
            "https://t.me/proxy?server=node1.relay-b.example&port=2053&secret=SECRET_PLACEHOLDER_1",
            "https://t.me/proxy?server=node1.relay-c.example&port=8880&secret=SECRET_PLACEHOLDER_1",
            "https://t.me/proxy?server=node1.relay-d.example&port=8880&secret=SECRET_PLACEHOLDER_1",
            "https://t.me/proxy?server=node2.relay-d.example&port=8880&secret=SECRET_PLACEHOLDER_1",
            "https://t.me/proxy?server=node1.relay-e.example&port=2096&secret=SECRET_PLACEHOLDER_1",
            "https://t.me/proxy?server=relay-f.example&port=443&secret=SECRET_PLACEHOLDER_2",
            "https://t.me/proxy?server=relay-g.example&port=443&secret=SECRET_PLACEHOLDER_3",
            "https://t.me/proxy?server=node1.relay-h.example&port=5500&secret=SECRET_PLACEHOLDER_4",
            "https://t.me/proxy?server=relay-i.example&port=443&secret=SECRET_PLACEHOLDER_5",
            "https://t.me/proxy?server=node1.relay-j.example&port=443&secret=SECRET_PLACEHOLDER_6",
            "https://t.me/proxy?server=relay-k.example&port=443&secret=SECRET_PLACEHOLDER_7",
            "https://t.me/proxy?server=node1.relay-l.example&port=443&secret=SECRET_PLACEHOLDER_8",
            "https://t.me/proxy?server=node2.relay-j.example&port=443&secret=SECRET_PLACEHOLDER_9",
            "https://t.me/proxy?server=node3.relay-j.example&port=443&secret=SECRET_PLACEHOLDER_10",
            "https://t.me/proxy?server=node1.relay-m.example&port=443&secret=SECRET_PLACEHOLDER_11",
            "https://t.me/proxy?server=node1.relay-n.example&port=443&secret=SECRET_PLACEHOLDER_12",
            "https://t.me/proxy?server=node1.relay-o.example&port=443&secret=SECRET_PLACEHOLDER_13",
            "https://t.me/proxy?server=node2.relay-l.example&port=443&secret=SECRET_PLACEHOLDER_14",
            "https://t.me/proxy?server=relay-p.example&port=443&secret=SECRET_PLACEHOLDER_7",
    };

    /**
     * Each pattern takes the parameter after ? or &, so the order of parameters in the link does
     * not matter.
     */
    private static final Pattern LINK_SERVER = Pattern.compile("[?&]server=([^&\\s]+)");
    private static final Pattern LINK_PORT   = Pattern.compile("[?&]port=(\\d+)");
    /**
     * The secret match stops at the first character outside letters, digits, =, _ and -, so only
     * that leading run is kept.
     */
    private static final Pattern LINK_SECRET = Pattern.compile("[?&]secret=([A-Za-z0-9=_\\-]+)");

    /** Преобразует сырые ссылки в готовые {@link SharedConfig.ProxyInfo}. */
    public static List<SharedConfig.ProxyInfo> pool() {
        // Parsing runs on every call, so each call returns new ProxyInfo objects.
        ArrayList<SharedConfig.ProxyInfo> out = new ArrayList<>();
        for (String link : LINKS) {
            SharedConfig.ProxyInfo info = parse(link);
            if (info != null) out.add(info);
        }
        return out;
    }

    private static SharedConfig.ProxyInfo parse(String link) {
        try {
            Matcher m1 = LINK_SERVER.matcher(link);
            if (!m1.find()) return null;
            // Collapses doubled dots and removes one trailing dot; for example "a..b.example."
            // becomes "a.b.example".
            String host = m1.group(1).replace("..", ".").replaceAll("\\.$", "");
            Matcher m2 = LINK_PORT.matcher(link);
            if (!m2.find()) return null;
            // Only digits are matched; a value too large for int throws, and the catch below turns
            // that into null.
            int port = Integer.parseInt(m2.group(1));
            Matcher m3 = LINK_SECRET.matcher(link);
            if (!m3.find()) return null;
            String secret = m3.group(1);
            // User and password are set to empty strings, so the address, port and secret are the
            // only values taken from the link.
            ProxySettings s = ProxySettings.builder()
                    .setAddress(host).setPort(port)
                    .setUser("").setPassword("")
                    .setSecret(secret)
                    .setType(TextUtils.isEmpty(secret) ? ProxySettings.Type.SOCKS5 : ProxySettings.Type.MTPROTO)
                    .build();
            return new SharedConfig.ProxyInfo(s);
        } catch (Throwable t) {
            // Any failure while matching or building yields null, and pool then leaves that link
            // out.
            return null;
        }
    }

    /* ---------------- Auto-import ---------------- */

    private static final String AUTO_SET_KEY = "luxgramAutoProxySet";

    /** Ключ прокси вида адрес:порт:секрет. */
    private static String keyOf(SharedConfig.ProxyInfo p) {
        // A missing secret becomes an empty last field; for example host h, port 443 and no secret
        // give "h:443:".
        return p.settings.getAddress() + ":" + p.settings.getPort()
                + ":" + (p.settings.getSecret() == null ? "" : p.settings.getSecret());
    }

    /**
     * Returns a mutable copy, because the set that getStringSet returns should not be changed in
     * place; any read failure gives an empty set.
     */
    private static java.util.Set<String> autoKeys() {
        try {
            java.util.Set<String> s = MessagesController.getGlobalMainSettings()
                    .getStringSet(AUTO_SET_KEY, null);
            return s == null ? new java.util.HashSet<>() : new java.util.HashSet<>(s);
        } catch (Throwable t) {
            return new java.util.HashSet<>();
        }
    }

    /**
     * apply writes in the background; a failure is logged, not thrown.
     */
    private static void saveAutoKeys(java.util.Set<String> keys) {
        try {
            MessagesController.getGlobalMainSettings().edit()
                    .putStringSet(AUTO_SET_KEY, keys).apply();
        } catch (Throwable t) {
            FileLog.e(t);
        }
    }

    /**
     * Автоматически добавляет встроенные прокси в {@link SharedConfig#proxyList},
     * если в списке сейчас меньше {@code minCount} прокси. Ключи добавленных
     * прокси сохраняются в настройках.
     *
     * @return сколько новых записей добавлено.
     */
    public static int importIfNeeded(int minCount) {
        try {
            // Reloads first so that the size check and the duplicate check see the stored list.
            SharedConfig.loadProxyList();
            // Example: with minCount 3 and one stored proxy, at most two pool entries are added.
            if (SharedConfig.proxyList.size() >= minCount) return 0;
            java.util.Set<String> alreadyAuto = autoKeys();
            int added = 0;
            for (SharedConfig.ProxyInfo p : pool()) {
                // Rechecked before each candidate, so the loop stops as soon as proxyList reaches
                // minCount.
                if (SharedConfig.proxyList.size() >= minCount) break;
                // Дедуп — не дублируем то, что уже есть в списке.
                boolean dup = false;
                for (SharedConfig.ProxyInfo ec : SharedConfig.proxyList) {
                    // Presence is judged by ProxySettings.equals, not by keyOf, so an entry counts
                    // as present however it got into the list.
                    if (ec.settings.equals(p.settings)) { dup = true; break; }
                }
                if (dup) continue;
                SharedConfig.addProxy(p);
                // New keys join those saved by earlier imports, so the set only grows.
                alreadyAuto.add(keyOf(p));
                added++;
            }
            // Settings are written only when at least one entry was added.
            if (added > 0) saveAutoKeys(alreadyAuto);
            return added;
        } catch (Throwable t) {
            // An exception reports 0 and skips saving keys, even if some addProxy calls already
            // ran.
            FileLog.e(t);
            return 0;
        }
    }

    /**
     * Добавляет не больше {@code limit} новых прокси из pool(), пропуская уже
     * существующие в {@link SharedConfig#proxyList}.
     */
    public static int importTop(int limit) {
        // Unlike importIfNeeded, there is no size threshold: only newly added entries count toward
        // limit, and a limit of 0 or less adds nothing.
        try {
            SharedConfig.loadProxyList();
            java.util.Set<String> alreadyAuto = autoKeys();
            int added = 0;
            for (SharedConfig.ProxyInfo p : pool()) {
                if (added >= limit) break;
                boolean dup = false;
                for (SharedConfig.ProxyInfo ec : SharedConfig.proxyList) {
                    if (ec.settings.equals(p.settings)) { dup = true; break; }
                }
                // Skipped duplicates don't count toward limit, so the loop may go through the
                // whole pool.
                if (dup) continue;
                SharedConfig.addProxy(p);
                alreadyAuto.add(keyOf(p));
                added++;
            }
            if (added > 0) saveAutoKeys(alreadyAuto);
            return added;
        } catch (Throwable t) {
            FileLog.e(t);
            return 0;
        }
    }
}
