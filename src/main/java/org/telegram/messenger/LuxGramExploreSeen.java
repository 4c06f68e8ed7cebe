/*
 * Remembers which dialogId/messageId pairs were seen, separately for each integer mode, with each
 * mode in its own preferences file under the key "seen". Each set is loaded lazily into Cache and
 * then kept in memory; markSeen and clear change it under LOCK and write a full copy back with
 * commit. The mode indexes a 10-slot array, so only 0 to 9 work; any other mode throws inside set,
 * and the public methods catch that.
 */
package org.telegram.messenger;

import android.content.Context;
import android.content.SharedPreferences;

public final class LuxGramExploreSeen {

    /**
     * The maximum number of entries kept for one mode.
     */
    private static final int MAX_SEEN = 4000;

    private static final Object LOCK = new Object();

    private static final java.util.Set<String>[] Cache = new java.util.HashSet[10];

    private LuxGramExploreSeen() {}

    private static SharedPreferences prefs(int mode) {
        return ApplicationLoader.applicationContext.getSharedPreferences(
                "luxgramexplore_" + mode, Context.MODE_PRIVATE);
    }

    /**
     * The unlocked check returns a set that is already loaded; the recheck under LOCK stops two
     * threads from both loading it. The stored set is copied before use, never changed in place.
     */
    private static java.util.Set<String> set(int mode) {
        java.util.Set<String> cached = Cache[mode];
        if (cached != null) {
            return cached;
        }
        synchronized (LOCK) {
            cached = Cache[mode];
            if (cached == null) {
                java.util.Set<String> stored = null;
                try {
                    stored = prefs(mode).getStringSet("seen", null);
                } catch (Throwable ignore) {
                }
                cached = stored == null
                        ? new java.util.LinkedHashSet<>()
                        : new java.util.LinkedHashSet<>(stored);
                Cache[mode] = cached;
            }
            return cached;
        }
    }

    public static boolean isSeen(int mode, long dialogId, int messageId) {
        try {
            synchronized (LOCK) {
                return set(mode).contains(dialogId + "_" + messageId);
            }
        } catch (Throwable e) {
            return false;
        }
    }

    public static void markSeen(int mode, long dialogId, int messageId) {
        try {
            synchronized (LOCK) {
                java.util.Set<String> current = set(mode);
                // Keys take the form dialogId_messageId, for example "-100_42"; a duplicate
                // returns without writing anything.
                if (!current.add(dialogId + "_" + messageId)) {
                    return;
                }
                // Over the cap: trim down to 128 below it
                if (current.size() > MAX_SEEN) {
                    java.util.Iterator<String> it = current.iterator();
                    int toDrop = current.size() - MAX_SEEN + 128;
                    for (int i = 0; i < toDrop && it.hasNext(); i++) {
                        it.next();
                        it.remove();
                    }
                }
                persist(mode, current);
            }
        } catch (Throwable ignore) {
        }
    }

    public static void clear(int mode) {
        try {
            synchronized (LOCK) {
                set(mode).clear();
                // Writes an empty set rather than removing the key.
                persist(mode, set(mode));
            }
        } catch (Throwable ignore) {
        }
    }

    private static void persist(int mode, java.util.Set<String> current) {
        try {
            // The write uses a copy, so the cached set is not handed to preferences; commit writes
            // synchronously while LOCK is still held.
            prefs(mode).edit().putStringSet("seen", new java.util.HashSet<>(current)).commit();
        } catch (Throwable ignore) {
        }
    }
}
