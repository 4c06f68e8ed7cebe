/*
 * Marks logged-in accounts as hidden in one shared SharedPreferences string set keyed by each
 * account's user id, so the flag follows the account even if it moves to another slot. Slots are
 * limited to 0..9. A slot without an activated client has no id and so can never be hidden.
 */
package org.telegram.messenger;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public final class LuxGramHiddenAccounts {

    private LuxGramHiddenAccounts() {
    }

    private static final String PREFS = "luxgram_hidden_accounts";
    private static final String KEY = "hidden_account_indices";

    private static SharedPreferences prefs() {
        return ApplicationLoader.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // stored by account identity (clientUserId), not by slot index
    private static Set<String> read() {
        try {
            // Copied into a new HashSet because the set returned by getStringSet must not be
            // modified, and callers add to or remove from the result.
            return new HashSet<>(prefs().getStringSet(KEY, new HashSet<>()));
        } catch (Throwable e) {
            FileLog.e(e);
            return new HashSet<>();
        }
    }

    /**
     * Returns 0 for out-of-range or logged-out slots, which callers treat as having no identity.
     */
    private static long getAccountUserId(int account) {
        if (account < 0 || account >= 10) {
            return 0;
        }
        UserConfig cfg = UserConfig.getInstance(account);
        if (!cfg.isClientActivated()) {
            return 0;
        }
        return cfg.clientUserId;
    }

    public static boolean isHidden(int account) {
        long uid = getAccountUserId(account);
        return uid > 0 && read().contains(String.valueOf(uid));
    }

    public static boolean setHidden(int account, boolean hidden) {
        if (account < 0 || account >= 10) {
            return false;
        }
        // The currently selected account cannot be hidden; un-hiding it is always allowed.
        if (hidden && account == UserConfig.selectedAccount) {
            return false;
        }
        long uid = getAccountUserId(account);
        if (uid <= 0) {
            return false;
        }
        String entry = String.valueOf(uid);
        try {
            Set<String> set = read();
            if (hidden) {
                set.add(entry);
            } else {
                set.remove(entry);
            }
            // Writes a fresh set instance so the preferences editor sees a changed object and
            // persists it.
            prefs().edit().putStringSet(KEY, new HashSet<>(set)).apply();
            return true;
        } catch (Throwable e) {
            FileLog.e(e);
            return false;
        }
    }

    /**
     * Checks each slot 0..9, reading preferences once per slot.
     */
    public static ArrayList<Integer> getHiddenAccounts() {
        ArrayList<Integer> out = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            if (isHidden(i)) {
                out.add(i);
            }
        }
        return out;
    }
}
