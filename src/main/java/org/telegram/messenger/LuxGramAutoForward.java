/*
 * Relays messages that arrive in configured source chats to configured target chats through a
 * paced, quota-limited queue. Rules are stored per account as JSON in SharedPreferences and held
 * in a per-account in-memory list; getRules, saveRules, addRule and removeRule all synchronize on
 * the class. onAppReady registers a didReceiveNewMessages observer for each activated account,
 * which filters messages and pushes matches into a queue shared by all accounts. drainQueue then
 * sends one message at a time, at least three seconds apart, and charges hourly and daily counters
 * kept in the same preference file. The global SharedConfig.luxgramAutoForward switch is checked
 * both when messages arrive and when the queue drains.
 */
package org.telegram.messenger;

import android.app.Activity;
import android.content.SharedPreferences;
import android.text.TextUtils;

import org.telegram.tgnet.TLRPC;

/**
 * Auto-Forward engine.
 *
 * A setting-driven relay that sends messages received in a configured SOURCE chat on to a
 * configured TARGET chat.
 *
 * All logic is gated per-call on the {@link SharedConfig#luxgramAutoForward} flag plus per-rule
 * enable. Encrypted (secret) sources are always skipped. It reacts only to didReceiveNewMessages
 * and skips outgoing messages.
 */
public class LuxGramAutoForward {

    /**
     * Applies when loading, saving and adding rules.
     */
    private static final int MAX_RULES = 20;
    /**
     * Cap on queue length; while the queue is full, further relays are dropped, not delayed.
     */
    private static final int MAX_PENDING = 60;

    // pacing / safety caps
    private static final long MIN_RELAY_GAP_MS = 3000L;
    private static final int MAX_RELAYS_PER_HOUR = 30;
    private static final int MAX_RELAYS_PER_DAY = 150;

    /**
     * source and target are dialog ids; id is the creation time in milliseconds and is what
     * removeRule matches on.
     */
    public static class Rule {
        public long id;
        public long source;
        public long target;
        public boolean includeMedia;
        public boolean enabled = true;
    }

    private static final class PendingRelay {
        int account;
        MessageObject messageObject;
        long target;
    }

    // process-lifetime relay queue + pacer
    private static final java.util.ArrayList<PendingRelay> QUEUE = new java.util.ArrayList<>();
    /**
     * Mirrors QUEUE as "account:messageId:target" strings for constant-time duplicate checks;
     * enqueue and drainQueue must add and remove in both together.
     */
    private static final java.util.HashSet<String> QUEUE_KEYS = new java.util.HashSet<>();
    /**
     * Time of the last send, which scheduleDrain uses to work out the wait.
     */
    private static long lastRelayAt = 0;
    /**
     * True while a drainQueue callback is posted, so at most one is pending at a time.
     */
    private static boolean drainScheduled = false;

    /**
     * Per-account rule lists, filled by getRules and replaced by saveRules.
     */
    private static final SparseCache CACHE = new SparseCache();

    private static final class SparseCache {
        private final android.util.SparseArray<java.util.ArrayList<Rule>> map =
                new android.util.SparseArray<>();

        java.util.ArrayList<Rule> get(int account) {
            return map.get(account);
        }

        void put(int account, java.util.ArrayList<Rule> list) {
            map.put(account, list);
        }
    }

    /**
     * Same file as relayPrefs, since mode 0 equals MODE_PRIVATE; rules and relay counters share it
     * under different keys.
     */
    private static SharedPreferences prefs(int account) {
        return ApplicationLoader.applicationContext
                .getSharedPreferences("luxgram_af_" + account, Activity.MODE_PRIVATE);
    }

    /**
     * Returns the cached list itself, not a copy, so addRule and removeRule change it in place
     * before saving.
     */
    public static synchronized java.util.ArrayList<Rule> getRules(int account) {
        java.util.ArrayList<Rule> cached = CACHE.get(account);
        if (cached != null) {
            return cached;
        }
        java.util.ArrayList<Rule> result = new java.util.ArrayList<>();
        try {
            String json = prefs(account).getString("rules", null);
            if (!TextUtils.isEmpty(json)) {
                org.json.JSONArray array = new org.json.JSONArray(json);
                for (int i = 0; i < array.length() && result.size() < MAX_RULES; i++) {
                    org.json.JSONObject o = array.getJSONObject(i);
                    Rule rule = new Rule();
                    rule.id = o.getLong("id");
                    rule.source = o.getLong("source");
                    rule.target = o.getLong("target");
                    // Missing media or enabled flags default to true; a malformed entry stops
                    // parsing, and whatever was read so far is kept.
                    rule.includeMedia = o.optBoolean("media", true);
                    rule.enabled = o.optBoolean("enabled", true);
                    result.add(rule);
                }
            }
        } catch (Exception ignored) {
        }
        // The result is cached even when empty or partly read, so preferences are parsed once per
        // account per process.
        CACHE.put(account, result);
        return result;
    }

    public static synchronized void saveRules(int account, java.util.ArrayList<Rule> rules) {
        try {
            org.json.JSONArray array = new org.json.JSONArray();
            // Rules beyond MAX_RULES are not written.
            for (int i = 0; i < rules.size() && i < MAX_RULES; i++) {
                Rule rule = rules.get(i);
                org.json.JSONObject o = new org.json.JSONObject();
                o.put("id", rule.id);
                o.put("source", rule.source);
                o.put("target", rule.target);
                o.put("media", rule.includeMedia);
                o.put("enabled", rule.enabled);
                array.put(o);
            }
            prefs(account).edit().putString("rules", array.toString()).apply();
            // The cache receives a copy of the caller's list, so later edits to that list do not
            // reach getRules until it is saved again.
            CACHE.put(account, new java.util.ArrayList<>(rules));
        } catch (Exception ignored) {
        }
    }

    public static synchronized void addRule(int account, long source, long target, boolean includeMedia) {
        java.util.ArrayList<Rule> rules = getRules(account);
        // At the limit the call returns without any change or notice.
        if (rules.size() >= MAX_RULES) {
            return;
        }
        for (int i = 0; i < rules.size(); i++) {
            Rule r = rules.get(i);
            // A duplicate means the same source and target pair; a different includeMedia value
            // does not make a new rule.
            if (r.source == source && r.target == target) {
                return; // no duplicate
            }
        }
        Rule rule = new Rule();
        // The creation time doubles as the id that removeRule looks for.
        rule.id = System.currentTimeMillis();
        rule.source = source;
        rule.target = target;
        rule.includeMedia = includeMedia;
        rules.add(rule);
        saveRules(account, rules);
    }

    public static synchronized void removeRule(int account, long id) {
        java.util.ArrayList<Rule> rules = getRules(account);
        for (int i = 0; i < rules.size(); i++) {
            // Removes only the first rule with that id and saves at once.
            if (rules.get(i).id == id) {
                rules.remove(i);
                saveRules(account, rules);
                return;
            }
        }
    }

    /**
     * Positive ids are looked up as users; negative ids are either secret chats, shown by their
     * user's name or "Secret", or chats looked up by the negated id. Anything unresolved falls
     * back to the number itself.
     */
    public static String describe(int account, long dialogId) {
        MessagesController msc = MessagesController.getInstance(account);
        if (dialogId == 0) {
            return "";
        }
        if (dialogId > 0) {
            TLRPC.User user = msc.getUser(dialogId);
            if (user != null) {
                return ContactsController.formatName(user.first_name, user.last_name);
            }
        } else {
            if (DialogObject.isEncryptedDialog(dialogId)) {
                TLRPC.EncryptedChat enc = msc.getEncryptedChat(DialogObject.getEncryptedChatId(dialogId));
                if (enc != null) {
                    TLRPC.User user = msc.getUser(enc.user_id);
                    if (user != null) {
                        return ContactsController.formatName(user.first_name, user.last_name);
                    }
                }
                return "Secret";
            }
            TLRPC.Chat chat = msc.getChat(-dialogId);
            if (chat != null) {
                return chat.title;
            }
        }
        return String.valueOf(dialogId);
    }

    // ---- relay quota (persistent across restarts) ----

    private static SharedPreferences relayPrefs(int account) {
        return ApplicationLoader.applicationContext.getSharedPreferences("luxgram_af_" + account, 0);
    }

    /**
     * Whole hours since the Unix epoch; e.g. 7,300,000 ms gives bucket 2. A stored count belongs
     * to the current hour only while its stored bucket matches.
     */
    private static long hourBucket() {
        return System.currentTimeMillis() / 3_600_000L;
    }

    /**
     * Same scheme for days, with day boundaries in UTC because epoch milliseconds are divided
     * directly.
     */
    private static long dayBucket() {
        return System.currentTimeMillis() / 86_400_000L;
    }

    private static int relaysThisHour(int account) {
        try {
            android.content.SharedPreferences p = relayPrefs(account);
            // A count stored under an earlier bucket reads as 0, which is how the counters reset
            // without any timer.
            return p.getLong("relay_hour_bucket", -1) == hourBucket() ? (int) p.getLong("relay_hour_count", 0) : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    private static int relaysToday(int account) {
        try {
            android.content.SharedPreferences p = relayPrefs(account);
            return p.getLong("relay_day_bucket", -1) == dayBucket() ? (int) p.getLong("relay_day_count", 0) : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Both limits must have room: fewer than 30 relays this hour and fewer than 150 today.
     */
    private static boolean relayQuotaLeft(int account) {
        return relaysThisHour(account) < MAX_RELAYS_PER_HOUR && relaysToday(account) < MAX_RELAYS_PER_DAY;
    }

    /**
     * Writes the current buckets and increments each count, starting from 0 when the stored bucket
     * is stale. Example: stored hour bucket 5 with count 12 and current bucket 6 give a new count
     * of 1.
     */
    private static void chargeRelay(int account) {
        try {
            android.content.SharedPreferences p = relayPrefs(account);
            long hb = hourBucket();
            long db = dayBucket();
            android.content.SharedPreferences.Editor e = p.edit();
            e.putLong("relay_hour_bucket", hb).putLong("relay_hour_count",
                    (p.getLong("relay_hour_bucket", -1) == hb ? p.getLong("relay_hour_count", 0) : 0) + 1);
            e.putLong("relay_day_bucket", db).putLong("relay_day_count",
                    (p.getLong("relay_day_bucket", -1) == db ? p.getLong("relay_day_count", 0) : 0) + 1);
            e.apply();
        } catch (Exception ignored) {
        }
    }

    // ---- pacer + queue: strictly serial, at most one relay per gap, drop on budget ----

    private static void enqueue(int account, MessageObject messageObject, long target) {
        String key = account + ":" + messageObject.getId() + ":" + target;
        // The same message already waiting for the same target is ignored; with 60 items waiting,
        // new ones are dropped.
        if (QUEUE_KEYS.contains(key) || QUEUE.size() >= MAX_PENDING) {
            return;
        }
        PendingRelay item = new PendingRelay();
        item.account = account;
        item.messageObject = messageObject;
        item.target = target;
        QUEUE.add(item);
        QUEUE_KEYS.add(key);
        scheduleDrain();
    }

    private static void scheduleDrain() {
        if (drainScheduled) {
            return;
        }
        drainScheduled = true;
        // Example: last relay at 10,000 ms and now 11,200 ms give a delay of 1,800 ms; once three
        // seconds have passed, the delay is 0.
        long delay = Math.max(0, lastRelayAt + MIN_RELAY_GAP_MS - System.currentTimeMillis());
        AndroidUtilities.runOnUIThread(LuxGramAutoForward::drainQueue, delay);
    }

    private static void drainQueue() {
        // Cleared first so that the re-schedule at the end can post the next callback.
        drainScheduled = false;
        if (QUEUE.isEmpty()) {
            return;
        }
        // Quota is checked only for the account at the head; if the switch is off or that
        // account's budget is spent, every queued relay for all accounts is dropped rather than
        // kept for later.
        if (!SharedConfig.luxgramAutoForward || !relayQuotaLeft(QUEUE.get(0).account)) {
            QUEUE.clear();
            QUEUE_KEYS.clear();
            return;
        }
        PendingRelay item = QUEUE.remove(0);
        QUEUE_KEYS.remove(item.account + ":" + item.messageObject.getId() + ":" + item.target);
        // Time and quota are charged before sending, so a send that throws still counts and still
        // spaces out the next one.
        lastRelayAt = System.currentTimeMillis();
        chargeRelay(item.account);
        try {
            java.util.ArrayList<MessageObject> one = new java.util.ArrayList<>();
            one.add(item.messageObject);
            SendMessagesHelper.getInstance(item.account).sendMessage(one, item.target, false, false, true, 0, 0);
        } catch (Exception ignored) {
        }
        // Each drain sends exactly one item and re-posts itself, which keeps sends at least
        // MIN_RELAY_GAP_MS apart.
        if (!QUEUE.isEmpty()) {
            scheduleDrain();
        }
    }

    /**
     * Checks accounts 0..9 and registers only for activated ones, so an account activated later
     * gets no observer until this runs again.
     */
    public static void onAppReady() {
        for (int i = 0; i < 10; i++) {
            if (!UserConfig.getInstance(i).isClientActivated()) {
                continue;
            }
            final int account = i;
            NotificationCenter.getInstance(account).addObserver((id, accountArg, args) -> {
                // The global switch is read on each notification, so turning it off stops new
                // relays without unregistering the observer.
                if (id != NotificationCenter.didReceiveNewMessages || !SharedConfig.luxgramAutoForward) {
                    return;
                }
                // Expects args[0] to be the dialog id and args[1] to be the list of new messages.
                if (args == null || args.length < 2 || !(args[0] instanceof Long)
                        || !(args[1] instanceof java.util.ArrayList)) {
                    return;
                }
                long dialogId = (Long) args[0];
                if (dialogId == 0 || DialogObject.isEncryptedDialog(dialogId)) {
                    return; // secret-chat source is always skipped
                }
                // A non-zero Integer at args[3] marks scheduled messages, which are not relayed.
                boolean scheduled = args.length > 3 && args[3] instanceof Integer && (int) args[3] != 0;
                if (scheduled) {
                    return;
                }
                java.util.ArrayList<Rule> rules = getRules(accountArg);
                if (rules.isEmpty()) {
                    return;
                }
                // A quick pre-check, so batches from chats with no enabled rule skip the
                // per-message filtering.
                boolean matched = false;
                for (int i2 = 0; i2 < rules.size(); i2++) {
                    Rule r = rules.get(i2);
                    if (r.enabled && r.source == dialogId) {
                        matched = true;
                        break;
                    }
                }
                if (!matched) {
                    return;
                }
                // Each message is checked against every enabled rule for this source, so one
                // message can be queued for several targets.
                java.util.ArrayList<MessageObject> arr = (java.util.ArrayList<MessageObject>) args[1];
                for (int m = 0; m < arr.size(); m++) {
                    MessageObject messageObject = arr.get(m);
                    if (messageObject == null || !relayAllowed(messageObject)) {
                        continue;
                    }
                    for (int i2 = 0; i2 < rules.size(); i2++) {
                        Rule r = rules.get(i2);
                        if (!r.enabled || r.source != dialogId) {
                            continue;
                        }
                        // Rules without includeMedia relay only text; any message with real media
                        // is skipped for them.
                        if (!r.includeMedia && hasRealMedia(messageObject)) {
                            continue;
                        }
                        try {
                            enqueue(accountArg, messageObject, r.target);
                        } catch (Exception ignored) {
                        }
                    }
                }
            }, NotificationCenter.didReceiveNewMessages);
        }
    }

    /** Only genuine relayable messages: no date/sending/sponsored/ephemeral/outgoing/forwarded. */
    private static boolean relayAllowed(MessageObject m) {
        // Besides the state checks, the message needs either non-empty messageText or real media.
        return !m.isOut()
                && !m.isSending()
                && !m.isDateObject
                && !m.isSponsored()
                && !m.isEphemeral()
                && !m.isForwarded()
                && (!TextUtils.isEmpty(m.messageText) || hasRealMedia(m));
    }

    /**
     * Any media other than the empty placeholder counts, including web page previews.
     */
    private static boolean hasRealMedia(MessageObject m) {
        return m.messageOwner != null && m.messageOwner.media != null
                && !(m.messageOwner.media instanceof TLRPC.TL_messageMediaEmpty);
    }
}
