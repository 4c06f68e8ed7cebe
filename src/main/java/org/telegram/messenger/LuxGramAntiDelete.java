/*
 * Records recent incoming messages from other people for each account. When a deletion arrives for
 * one of them, it moves the recorded copy into a saved list that the user can browse, remove from
 * or clear. onNewMessages feeds an insertion-ordered cache capped at 600 entries, which is written
 * to SharedPreferences as JSON at most once every 30 seconds. onDeletedBatch scans that cache for
 * matching dialog and message ids and puts each hit at the front of the bag, which is capped at
 * 300 and written at once. Both the cache and the bag load lazily from preferences on first use,
 * and both entry points do nothing unless isEnabled is true.
 */
package org.telegram.messenger;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.telegram.tgnet.TLRPC;

/**
 * Per-account Anti Delete engine.
 *
 * Keeps a rolling cache of recently-seen remote incoming messages (persisted to SharedPreferences)
 * and, when Telegram reports a message as deleted, moves the cached copy into an exportable
 * "deleted messages bag". Self-deleted messages never enter the cache, so they are never bagged.
 *
 * Defaults OFF (opt-in) and is unavailable when the build is marked as play mode.
 */
public class LuxGramAntiDelete {

    private static final int CACHE_LIMIT = 600;   // rolling cache of seen messages
    private static final int BAG_LIMIT = 300;     // max saved deleted messages kept

    /**
     * One lazily created engine per account index, so the account passed to getInstance must be in
     * 0..9 or the array access throws.
     */
    private static volatile LuxGramAntiDelete[] instances = new LuxGramAntiDelete[10];

    /**
     * Result of the meta-data lookup, computed once; null means it has not been read yet.
     */
    private static volatile Boolean playModeCached;

    /**
     * Reads the boolean luxgram_play_mode from the application's manifest meta-data; any lookup
     * failure counts as not play mode, and the answer is then kept for the life of the process.
     */
    private static boolean isPlayMode() {
        if (playModeCached != null) {
            return playModeCached;
        }
        boolean play = false;
        try {
            Context c = ApplicationLoader.applicationContext;
            ApplicationInfo ai = c.getPackageManager().getApplicationInfo(
                    c.getPackageName(), PackageManager.GET_META_DATA);
            if (ai.metaData != null && ai.metaData.getBoolean("luxgram_play_mode", false)) {
                play = true;
            }
        } catch (Exception ignored) {
        }
        playModeCached = play;
        return play;
    }

    private final int currentAccount;
    private final SharedPreferences preferences;

    private boolean cacheLoaded;
    private boolean bagLoaded;
    private final LinkedHashMap<String, String[]> cache = new LinkedHashMap<>(); // rolling witness cache
    private ArrayList<String[]> bag; // deleted bag, newest first: [dialogId, senderName, dateText, content, hasMedia]
    private long lastPersist;

    /**
     * Double-checked creation: the unlocked read serves the common case, and the second read
     * inside the lock keeps two threads from building separate engines for the same account.
     */
    public static LuxGramAntiDelete getInstance(int account) {
        LuxGramAntiDelete local = instances[account];
        if (local == null) {
            synchronized (LuxGramAntiDelete.class) {
                local = instances[account];
                if (local == null) {
                    instances[account] = local = new LuxGramAntiDelete(account);
                }
            }
        }
        return local;
    }

    private LuxGramAntiDelete(int account) {
        currentAccount = account;
        // Account 0 keeps the plain file name and other accounts get their index appended, so each
        // account's cache and bag live in separate preference files.
        String name = account == 0 ? "luxgram_antidelete" : "luxgram_antidelete_" + account;
        preferences = ApplicationLoader.applicationContext.getSharedPreferences(name, Activity.MODE_PRIVATE);
    }

    /** Whether this feature is available in this build (false when the luxgram_play_mode meta-data flag is set). */
    public static boolean featureAvailable() {
        return !isPlayMode();
    }

    /**
     * Play mode overrides the stored switch, so the feature stays off in such builds even if
     * "enabled" was saved as true.
     */
    public boolean isEnabled() {
        if (isPlayMode()) return false;
        return preferences.getBoolean("enabled", false);
    }

    public void setEnabled(boolean value) {
        preferences.edit().putBoolean("enabled", value).apply();
    }

    public int getSavedCount() {
        loadBag();
        return bag.size();
    }

    /** Deleted-message bag, newest first. Each entry: [dialogId, senderName, dateText, content, hasMedia]. */
    public ArrayList<String[]> getBag() {
        // Returns the live list rather than a copy, so a caller that changes it also changes what
        // the next persistBag writes.
        loadBag();
        return bag;
    }

    public void clearBag() {
        loadBag();
        bag.clear();
        persistBag();
    }

    public void removeFromBag(int index) {
        loadBag();
        // Out-of-range indices are ignored, and nothing is written to preferences for them.
        if (index >= 0 && index < bag.size()) {
            bag.remove(index);
            persistBag();
        }
    }

    /**
     * Cache remote, non-outgoing messages seen in new-message batches so a later deletion can be
     * attributed to content we have actually witnessed. Self-deleted messages are never witnessed
     * here (they are outgoing), so they cannot be bagged later.
     */
    public void onNewMessages(ArrayList<MessageObject> messages) {
        // Nothing is cached while the feature is disabled, so messages that arrived before it was
        // switched on can never be bagged later.
        if (!isEnabled() || messages == null || messages.isEmpty()) {
            return;
        }
        loadCache();
        boolean changed = false;
        for (int a = 0; a < messages.size(); a++) {
            try {
                MessageObject msg = messages.get(a);
                if (msg == null || msg.messageOwner == null) continue;
                if (msg.isOutOwner() || msg.isOut()) continue;       // never cache self/outgoing
                if (msg.messageOwner.action != null) continue;       // skip service messages
                long dialogId = msg.getDialogId();
                // A zero dialog id could not be matched to a deletion, so such messages are
                // skipped.
                if (dialogId == 0) continue;
                String text = msg.messageOwner.message != null ? msg.messageOwner.message : "";
                // empty media and web page previews do not count as media
                boolean hasMedia = msg.messageOwner.media != null
                        && !(msg.messageOwner.media instanceof TLRPC.TL_messageMediaEmpty)
                        && !(msg.messageOwner.media instanceof TLRPC.TL_messageMediaWebPage);
                // Messages with neither text nor counted media have nothing worth keeping.
                if (text.length() == 0 && !hasMedia) continue;
                // Text is cut to 1200 characters to bound the size of the persisted JSON.
                if (text.length() > 1200) text = text.substring(0, 1200);
                // The sender name is resolved now, when the message arrives, because the bag
                // stores a name rather than looking it up later.
                String sender = describeSender(msg.getSenderId());
                // The key joins dialog and message id, e.g. "42:57", so the same message id in two
                // chats stays distinct and a re-delivered message only refreshes its existing
                // entry.
                String key = dialogId + ":" + msg.getId();
                // Cache row layout is [dialogId, messageId, sender, text, hasMedia flag], which
                // differs from the bag row layout.
                cachePut(key, new String[]{
                        String.valueOf(dialogId), String.valueOf(msg.getId()), sender, text,
                        hasMedia ? "1" : "0"
                });
                changed = true;
            } catch (Throwable ignored) {
            }
        }
        if (changed) {
            // The write is throttled, so entries added within 30 seconds of the last write stay
            // only in memory until a later batch triggers a write.
            persistCacheSoon();
        }
    }

    /** Moves the cached copies of the deleted messages into the bag. */
    public void onDeletedBatch(long dialogId, ArrayList<Integer> ids) {
        if (!isEnabled() || ids == null || ids.isEmpty()) {
            return;
        }
        loadCache();
        loadBag();
        boolean changed = false;
        // Scans the whole cache, up to 600 entries, for each deletion batch; the iterator's remove
        // is what allows dropping matched entries during the loop.
        java.util.Iterator<Map.Entry<String, String[]>> it = cache.entrySet().iterator();
        while (it.hasNext()) {
            String[] cached = it.next().getValue();
            long did;
            int mid;
            try {
                // Ids are stored as strings, so a row that fails to parse is skipped rather than
                // ending the batch.
                did = Long.parseLong(cached[0]);
                mid = Integer.parseInt(cached[1]);
            } catch (Throwable ignore) {
                continue;
            }
            // A dialogId of 0 means the deletion is not attributed to a dialog; match by message id
            // alone, but not in channels, which number their messages on their own.
            if ((dialogId == 0 ? !ChatObject.isChannel(MessagesController.getInstance(currentAccount).getChat(-did)) : dialogId == did || dialogId == -did) && ids.contains(mid)) {
                it.remove();
                // The date recorded is when the deletion was processed, not when the message was
                // sent.
                String date = new SimpleDateFormat("yyyy/MM/dd  HH:mm", Locale.US).format(new Date());
                // Adding at index 0 keeps the bag newest first; the bag row drops the message id
                // and keeps [dialogId, sender, date, text, hasMedia].
                bag.add(0, new String[]{cached[0], cached[2], date, cached[3].length() == 0 ? "" : cached[3], cached[4]});
                changed = true;
            }
        }
        // Trims from the end, so the oldest saved deletions are discarded first.
        while (bag.size() > BAG_LIMIT) {
            bag.remove(bag.size() - 1);
        }
        // Only the bag is written here; the removals from the in-memory cache reach preferences on
        // the next throttled cache write.
        if (changed) {
            persistBag();
        }
    }

    /**
     * Returns the display name if MessagesController has that user, otherwise the id as a string;
     * a failed lookup falls back the same way.
     */
    private String describeSender(long senderId) {
        try {
            TLRPC.User user = MessagesController.getInstance(currentAccount).getUser(senderId);
            if (user != null) {
                return UserObject.getUserName(user);
            }
        } catch (Throwable ignore) {
        }
        return String.valueOf(senderId);
    }

    private void loadBag() {
        if (bagLoaded) return;
        // The flag is set before parsing, so a corrupt stored string leaves an empty or partial
        // bag and is not read again.
        bagLoaded = true;
        bag = new ArrayList<>();
        try {
            // Stored as a JSON array of objects with short keys d, s, t, x and m; a missing m
            // defaults to "0".
            org.json.JSONArray arr = new org.json.JSONArray(preferences.getString("bag", "[]"));
            for (int a = 0; a < arr.length() && a < BAG_LIMIT; a++) {
                org.json.JSONObject o = arr.getJSONObject(a);
                bag.add(new String[]{o.optString("d"), o.optString("s"), o.optString("t"), o.optString("x"),
                        o.optString("m", "0")});
            }
        } catch (Throwable ignore) {
        }
    }

    /**
     * Rewrites the whole bag under the "bag" key each time; apply() writes in the background.
     */
    private void persistBag() {
        try {
            org.json.JSONArray arr = new org.json.JSONArray();
            for (int a = 0; a < bag.size(); a++) {
                String[] row = bag.get(a);
                org.json.JSONObject o = new org.json.JSONObject();
                o.put("d", row[0]).put("s", row[1]).put("t", row[2]).put("x", row[3]).put("m", row[4]);
                arr.put(o);
            }
            preferences.edit().putString("bag", arr.toString()).apply();
        } catch (Throwable ignore) {
        }
    }

    private void persistCacheSoon() {
        long now = System.currentTimeMillis();
        // Example: last write at 100,000 ms and now 120,000 ms gives a difference of 20,000, below
        // 30,000, so nothing is written.
        if (now - lastPersist < 30000) {
            return;
        }
        // The timestamp is updated before serializing, so even a failed attempt holds off the next
        // one for 30 seconds.
        lastPersist = now;
        try {
            org.json.JSONArray arr = new org.json.JSONArray();
            java.util.Iterator<Map.Entry<String, String[]>> it = cache.entrySet().iterator();
            // Iteration follows insertion order, oldest first, and loadCache reinserts in that
            // order, so eviction order survives a restart.
            for (int a = 0; it.hasNext() && a < CACHE_LIMIT; a++) {
                Map.Entry<String, String[]> e = it.next();
                String[] cached = e.getValue();
                org.json.JSONObject o = new org.json.JSONObject();
                o.put("k", e.getKey()).put("d", cached[0]).put("m", cached[1])
                        .put("s", cached[2]).put("x", cached[3]).put("f", cached[4]);
                arr.put(o);
            }
            preferences.edit().putString("cache", arr.toString()).apply();
        } catch (Throwable ignore) {
        }
    }

    private void loadCache() {
        if (cacheLoaded) return;
        cacheLoaded = true;
        try {
            org.json.JSONArray arr = new org.json.JSONArray(preferences.getString("cache", "[]"));
            for (int a = 0; a < arr.length(); a++) {
                org.json.JSONObject o = arr.getJSONObject(a);
                String key = o.optString("k");
                // Rows without a key are dropped; the rest go through cachePut, so the size limit
                // is enforced on load as well.
                if (key.length() == 0) continue;
                cachePut(key, new String[]{o.optString("d"), o.optString("m"), o.optString("s"), o.optString("x"), o.optString("f", "0")});
            }
        } catch (Throwable ignore) {
        }
    }

    /** insert/refresh a cache entry and trim the oldest entries if over the limit */
    private void cachePut(String key, String[] value) {
        // A LinkedHashMap put on an existing key keeps its old position, which is why the entry is
        // removed first.
        cache.remove(key);   // refresh -> move to most-recent end (insertion order)
        cache.put(key, value);
        // Example: with 600 entries, inserting a new key makes 601, and the first-inserted entry
        // is evicted.
        while (cache.size() > CACHE_LIMIT) {
            java.util.Iterator<String> it = cache.keySet().iterator();
            if (!it.hasNext()) break;
            it.next();
            it.remove();     // oldest (front)
        }
    }
}
