/*
 * On startup, onAppReady registers a contactsDidLoad observer for each activated account and
 * schedules one delayed check. Each checkNow reads the stored snapshot map, builds a new one from
 * the loaded contacts, turns the differences into Entry records, and writes both back. Snapshots
 * and the log are stored as JSON arrays under the "snapshots" and "log" keys of a per-account
 * preference file. The log is kept newest first and trimmed to a fixed length. getLog parses it
 * back for display, and clearLog empties it without touching the snapshots.
 */
package org.telegram.messenger;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.tgnet.TLRPC;

// Records changes of a contact's name, username, profile photo and phone over
// time. On each contactsDidLoad, every contact's (display name, @username,
// profile photo id, phone) is snapshotted and diffed against the last stored
// snapshot; contacts that appeared or disappeared are logged as well. The log
// is kept locally per account in shared preferences and capped in size.
//
// Photo changes are detected by a change in the photo's photo_id, not by
// comparing the image itself.
public class LuxGramContactHistory {

    public static class Entry {
        public static final int KIND_NAME = 0;
        public static final int KIND_USERNAME = 1;
        public static final int KIND_PHOTO = 2;
        public static final int KIND_PHONE = 3;
        public static final int KIND_REMOVED = 4;
        public static final int KIND_ADDED = 5;

        public long time; // seconds
        public long userId;
        public String contactName;
        /**
         * Holds one of the KIND_ constants above. Stored logs that lack a value read back as
         * KIND_NAME.
         */
        public int kind;
        /**
         * Only name, username and phone changes carry old and new values. Photo, added and removed
         * entries store empty strings.
         */
        public String oldValue;
        public String newValue;
    }

    /**
     * Only the newest MAX_ENTRIES entries are kept. appendEntries drops older ones whenever the
     * combined list grows past this size.
     */
    private static final int MAX_ENTRIES = 300;
    private static volatile boolean started;

    // Safe to call repeatedly (guarded by `started` so it never installs
    // duplicate observers).
    public static void onAppReady() {
        if (started) {
            return;
        }
        // The flag is set before the observers are added, so any later call returns at the first
        // check.
        started = true;
        for (int a = 0; a < 10; a++) {
            try {
                // Only accounts that are activated at this moment get an observer.
                if (!UserConfig.getInstance(a).isClientActivated()) {
                    continue;
                }
                final int account = a;
                // One shared method reference serves every account, because the notification
                // passes its account number to onNotification.
                NotificationCenter.getInstance(account).addObserver(LuxGramContactHistory::onNotification, NotificationCenter.contactsDidLoad);
            } catch (Throwable ignore) { }
        }
        // A check runs 25 seconds later for the account selected at that time. If its contacts are
        // not loaded yet, checkNow returns without saving anything.
        AndroidUtilities.runOnUIThread(() -> checkNow(UserConfig.selectedAccount), 25000);
    }

    private static void onNotification(int id, int account, Object... args) {
        if (id == NotificationCenter.contactsDidLoad) {
            checkNow(account);
        }
    }

    private static SharedPreferences prefs(int account) {
        // Account 0 uses the unsuffixed file name, while every other account gets a suffix with
        // its number.
        String name = account == 0 ? "luxgram_contactlog" : "luxgram_contactlog_" + account;
        return ApplicationLoader.applicationContext.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static void checkNow(int account) {
        try {
            ContactsController contactsController = ContactsController.getInstance(account);
            MessagesController messagesController = MessagesController.getInstance(account);
            // Returning here keeps an empty, not-yet-loaded contact list from being saved as a
            // snapshot and logging every known contact as removed.
            if (!contactsController.contactsLoaded) {
                return;
            }
            SharedPreferences prefs = prefs(account);

            HashMap<String, Snapshot> old = loadSnapshots(prefs);
            HashMap<String, Snapshot> current = new HashMap<>();
            ArrayList<Entry> entries = new ArrayList<>();
            // All entries from one check share this timestamp in seconds.
            long now = System.currentTimeMillis() / 1000L;

            for (int a = 0; a < contactsController.contacts.size(); ++a) {
                TLRPC.TL_contact contact = contactsController.contacts.get(a);
                if (contact == null) continue;
                TLRPC.User user = messagesController.getUser(contact.user_id);
                // Contacts whose user is not cached, the own user and bots are left out of the
                // snapshot. A contact that drops out this way is logged as removed on the next
                // comparison.
                if (user == null || user.self || user.bot) continue;
                Snapshot snap = Snapshot.from(user);
                current.put(snap.key(), snap);
                Snapshot before = old.get(snap.key());
                if (before == null) {
                    // Newly appeared contact. Not a log event on the very
                    // first snapshot we ever take (everything would flood in
                    // at once), only a genuine appearance after that.
                    if (!old.isEmpty()) {
                        entries.add(makeEntry(now, user.id, snap.name, Entry.KIND_ADDED, "", ""));
                    }
                    continue;
                }
                if (!TextUtils.equals(before.name, snap.name)) {
                    entries.add(makeEntry(now, user.id, snap.name, Entry.KIND_NAME, before.name, snap.name));
                }
                if (!TextUtils.equals(before.username, snap.username)) {
                    entries.add(makeEntry(now, user.id, snap.name, Entry.KIND_USERNAME, safe(before.username), safe(snap.username)));
                }
                // photoId is "0" when there is no profile photo, so both setting and removing a
                // photo log KIND_PHOTO.
                if (!TextUtils.equals(before.photoId, snap.photoId)) {
                    entries.add(makeEntry(now, user.id, snap.name, Entry.KIND_PHOTO, "", ""));
                }
                if (!TextUtils.equals(before.phone, snap.phone)) {
                    entries.add(makeEntry(now, user.id, snap.name, Entry.KIND_PHONE, safe(before.phone), safe(snap.phone)));
                }
            }
            // An empty stored map means there was no earlier snapshot, so neither additions nor
            // removals are reported on that pass.
            if (!old.isEmpty()) {
                for (Map.Entry<String, Snapshot> e : old.entrySet()) {
                    if (!current.containsKey(e.getKey())) {
                        entries.add(makeEntry(now, e.getValue().userId, e.getValue().name, Entry.KIND_REMOVED, "", ""));
                    }
                }
            }

            // Snapshots are saved even when nothing changed, so every check compares against the
            // most recent state and a change is never logged twice.
            saveSnapshots(prefs, current);
            if (!entries.isEmpty()) {
                appendEntries(prefs, entries);
            }
        } catch (Throwable ignore) { }
    }

    private static Entry makeEntry(long time, long userId, String name, int kind, String oldValue, String newValue) {
        Entry entry = new Entry();
        entry.time = time;
        entry.userId = userId;
        entry.contactName = name;
        entry.kind = kind;
        entry.oldValue = oldValue;
        entry.newValue = newValue;
        return entry;
    }

    /**
     * Entries come back in stored order, which is newest first. If parsing fails partway, the
     * entries read before the failure are returned.
     */
    public static ArrayList<Entry> getLog(int account) {
        ArrayList<Entry> list = new ArrayList<>();
        try {
            String serialized = prefs(account).getString("log", null);
            if (serialized == null) return list;
            JSONArray arr = new JSONArray(serialized);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                Entry entry = new Entry();
                entry.time = o.optLong("t", 0);
                entry.userId = o.optLong("u", 0);
                entry.contactName = o.optString("n", "");
                entry.kind = o.optInt("k", 0);
                entry.oldValue = o.optString("o", "");
                entry.newValue = o.optString("w", "");
                list.add(entry);
            }
        } catch (Throwable ignore) { }
        return list;
    }

    public static void clearLog(int account) {
        // Only the log is removed. The snapshots stay, so the next check does not report every
        // contact as newly added.
        prefs(account).edit().remove("log").apply();
    }

    private static void appendEntries(SharedPreferences prefs, ArrayList<Entry> newEntries) {
        try {
            // New entries go first and stored ones after them, so trimming from the end drops the
            // oldest. Example: 295 stored entries plus 10 new ones make 305, and the last 5 are
            // removed.
            ArrayList<Entry> all = new ArrayList<>(newEntries);
            String serialized = prefs.getString("log", null);
            if (serialized != null) {
                JSONArray arr = new JSONArray(serialized);
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject o = arr.getJSONObject(i);
                    Entry entry = new Entry();
                    entry.time = o.optLong("t", 0);
                    entry.userId = o.optLong("u", 0);
                    entry.contactName = o.optString("n", "");
                    entry.kind = o.optInt("k", 0);
                    entry.oldValue = o.optString("o", "");
                    entry.newValue = o.optString("w", "");
                    all.add(entry);
                }
            }
            while (all.size() > MAX_ENTRIES) {
                all.remove(all.size() - 1);
            }
            JSONArray arr = new JSONArray();
            for (Entry entry : all) {
                try {
                    JSONObject o = new JSONObject();
                    o.put("t", entry.time);
                    o.put("u", entry.userId);
                    o.put("n", entry.contactName);
                    o.put("k", entry.kind);
                    // The safe helper turns null into an empty string, so old and new values are
                    // always written as strings.
                    o.put("o", safe(entry.oldValue));
                    o.put("w", safe(entry.newValue));
                    arr.put(o);
                } catch (Throwable ignore) { }
            }
            prefs.edit().putString("log", arr.toString()).apply();
        } catch (Throwable ignore) { }
    }

    /**
     * If the stored JSON is missing or cannot be parsed, an empty or partial map is returned. An
     * empty map then counts as a first run in checkNow.
     */
    private static HashMap<String, Snapshot> loadSnapshots(SharedPreferences prefs) {
        HashMap<String, Snapshot> map = new HashMap<>();
        try {
            String serialized = prefs.getString("snapshots", null);
            if (serialized == null) return map;
            JSONArray arr = new JSONArray(serialized);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                Snapshot snap = new Snapshot();
                snap.userId = o.optLong("u", 0);
                snap.name = o.optString("n", "");
                snap.username = o.optString("s", "");
                // The default "0" matches the value Snapshot.from uses for a user without a
                // profile photo, so old records missing this field compare equal to that case.
                snap.photoId = o.optString("p", "0");
                snap.phone = o.optString("h", "");
                map.put(snap.key(), snap);
            }
        } catch (Throwable ignore) { }
        return map;
    }

    private static void saveSnapshots(SharedPreferences prefs, HashMap<String, Snapshot> map) {
        try {
            JSONArray arr = new JSONArray();
            for (Snapshot snap : map.values()) {
                try {
                    JSONObject o = new JSONObject();
                    o.put("u", snap.userId);
                    o.put("n", snap.name);
                    o.put("s", safe(snap.username));
                    o.put("p", snap.photoId);
                    o.put("h", safe(snap.phone));
                    arr.put(o);
                } catch (Throwable ignore) { }
            }
            prefs.edit().putString("snapshots", arr.toString()).apply();
        } catch (Throwable ignore) { }
    }

    private static class Snapshot {
        long userId;
        String name;
        String username;
        String photoId;
        String phone;

        /**
         * The decimal user id is the key in both the stored map and the current map, so each user
         * is matched to their own earlier record.
         */
        String key() {
            return String.valueOf(userId);
        }

        static Snapshot from(TLRPC.User user) {
            Snapshot snap = new Snapshot();
            snap.userId = user.id;
            snap.name = safe(UserObject.getUserName(user));
            snap.username = safe(user.username);
            // When the main username is empty, the first entry of usernames is used, so a user
            // with only additional usernames still gets one recorded.
            if (TextUtils.isEmpty(snap.username) && user.usernames != null && !user.usernames.isEmpty() && user.usernames.get(0) != null) {
                snap.username = safe(user.usernames.get(0).username);
            }
            // Only a TL_userProfilePhoto supplies a photo_id. Every other photo value is recorded
            // as "0".
            if (user.photo instanceof TLRPC.TL_userProfilePhoto) {
                snap.photoId = String.valueOf(user.photo.photo_id);
            } else {
                snap.photoId = "0";
            }
            snap.phone = safe(user.phone);
            return snap;
        }
    }

    /**
     * Turning null into "" makes TextUtils.equals treat a missing value and an empty value as the
     * same, so this difference alone is never logged as a change.
     */
    private static String safe(String value) {
        return value == null ? "" : value;
    }
}
