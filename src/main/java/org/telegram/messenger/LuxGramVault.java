/*
 * Keeps, per account, a set of hidden dialog ids and a hashed unlock code in that account's own
 * private preferences file. hide and unhide change the set, save it and ask the dialogs list to
 * reload when that account is selected, while filterDialogs removes hidden entries from a list.
 * The code is kept only as a Base64 SHA-256 digest, and matchesRevealCode hashes a typed query and
 * compares it, at most once per 1.5 s.
 */
package org.telegram.messenger;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.telegram.tgnet.TLRPC;

/**
 * LuxGram — Hidden Chats.
 *
 * Lets a user hide a set of chats from the main list behind a secret
 * "vault" code that is typed into the Dialogs search bar.
 *
 * Storage is per-account SharedPreferences. The hidden set is persisted as a
 * StringSet of dialog ids (long -> string). The vault code is stored only as a
 * SHA-256 hash; a legacy plain-text code is migrated to a hash on load.
 *
 * This class owns the vault state and the dialog filter helper.
 */
public class LuxGramVault {

    private static volatile LuxGramVault[] Instance = new LuxGramVault[10];

    public static LuxGramVault getInstance(int account) {
        // The first unlocked read avoids locking once an instance exists; the second read inside
        // the lock stops two threads from both creating one.
        LuxGramVault localInstance = Instance[account];
        if (localInstance == null) {
            synchronized (LuxGramVault.class) {
                localInstance = Instance[account];
                if (localInstance == null) {
                    localInstance = new LuxGramVault(account);
                    Instance[account] = localInstance;
                }
            }
        }
        return localInstance;
    }

    private final int currentAccount;
    private final SharedPreferences preferences;

    /**
     * Ids are kept as decimal strings because SharedPreferences stores only string sets; for
     * example, -1001234 is stored as "-1001234".
     */
    private Set<String> hiddenIds;
    private String vaultCodeHash;
    private long lastRevealAttempt;

    private static final long REVEAL_COOLDOWN_MS = 1500;

    private LuxGramVault(int account) {
        currentAccount = account;
        // Account 0 keeps the unsuffixed name; account 2 uses luxgram_vault_2.
        String fileName = account == 0 ? "luxgram_vault" : "luxgram_vault_" + account;
        preferences = ApplicationLoader.applicationContext.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        // Copied into a new HashSet because the set returned by getStringSet must not be modified.
        hiddenIds = new HashSet<>(preferences.getStringSet("hidden_ids", new HashSet<>()));
        vaultCodeHash = preferences.getString("vault_code_hash", "");
        String oldCode = preferences.getString("vault_code", "");
        // A legacy plain code is hashed once and save() then deletes the plain key; an existing
        // hash takes precedence.
        if (TextUtils.isEmpty(vaultCodeHash) && !TextUtils.isEmpty(oldCode)) {
            vaultCodeHash = hashCode(oldCode);
            save();
        }
    }

    private void save() {
        // Saves a copy of the set and removes the legacy plain key on every save; an empty hash
        // removes the hash key, so hasCode() turns false.
        SharedPreferences.Editor editor = preferences.edit()
                .putStringSet("hidden_ids", new HashSet<>(hiddenIds))
                .remove("vault_code");
        if (TextUtils.isEmpty(vaultCodeHash)) {
            editor.remove("vault_code_hash");
        } else {
            editor.putString("vault_code_hash", vaultCodeHash);
        }
        editor.apply();
    }

    public boolean isHidden(long did) {
        return hiddenIds.contains(String.valueOf(did));
    }

    public int getHiddenCount() {
        return hiddenIds.size();
    }

    /**
     * Entries that fail to parse are skipped, so the result can be shorter than getHiddenCount().
     */
    public ArrayList<Long> getHiddenIds() {
        ArrayList<Long> result = new ArrayList<>();
        for (String s : hiddenIds) {
            try {
                result.add(Long.parseLong(s));
            } catch (NumberFormatException ignore) {
            }
        }
        return result;
    }

    public void hide(long did) {
        hiddenIds.add(String.valueOf(did));
        save();
        notifyListsChanged();
    }

    public void unhide(long did) {
        hiddenIds.remove(String.valueOf(did));
        save();
        notifyListsChanged();
    }

    public boolean hasCode() {
        return !TextUtils.isEmpty(vaultCodeHash);
    }

    /**
     * Returns an empty string for every account, since only the hash is kept.
     */
    public String getCode() {
        return "";
    }

    /**
     * Input is trimmed before hashing, so " 1234 " and "1234" set the same code; null or blank
     * clears it.
     */
    public void setCode(String code) {
        String value = code == null ? "" : code.trim();
        vaultCodeHash = value.isEmpty() ? "" : hashCode(value);
        save();
    }

    /**
     * SHA-256 yields 32 bytes, which Base64 without wrapping turns into 44 characters; returns an
     * empty string if the digest is unavailable.
     */
    private static String hashCode(String value) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(hash, Base64.NO_WRAP);
        } catch (Exception e) {
            FileLog.e(e);
            return "";
        }
    }

    /** Compares the query's hash with the stored vault code hash, rate-limited by REVEAL_COOLDOWN_MS. */
    public boolean matchesRevealCode(CharSequence query) {
        if (TextUtils.isEmpty(vaultCodeHash) || query == null) {
            return false;
        }
        String trimmed = query.toString().trim();
        // Queries under 2 characters are rejected before the cooldown check, so they do not use up
        // an attempt.
        if (trimmed.length() < 2) {
            return false;
        }
        // Calls within 1500 ms of the last compared attempt return false without moving the time:
        // attempts at 0 and 1000 ms refuse the second, while one at 1600 ms is compared.
        if (System.currentTimeMillis() - lastRevealAttempt < REVEAL_COOLDOWN_MS) {
            return false;
        }
        lastRevealAttempt = System.currentTimeMillis();
        try {
            // MessageDigest.isEqual takes time independent of where the byte arrays first differ.
            return MessageDigest.isEqual(
                vaultCodeHash.getBytes(StandardCharsets.UTF_8),
                hashCode(trimmed).getBytes(StandardCharsets.UTF_8)
            );
        } catch (Throwable ignore) {
            return false;
        }
    }

    /**
     * Remove hidden chats from the given dialogs list.
     */
    public ArrayList<TLRPC.Dialog> filterDialogs(ArrayList<TLRPC.Dialog> input) {
        // With nothing hidden, the same list object is returned; otherwise a new list is built and
        // the input is left untouched.
        if (hiddenIds.isEmpty() || input == null) {
            return input;
        }
        ArrayList<TLRPC.Dialog> filtered = new ArrayList<>(input.size());
        for (int i = 0; i < input.size(); i++) {
            TLRPC.Dialog dialog = input.get(i);
            // Null entries are kept in the result.
            if (dialog == null || !hiddenIds.contains(String.valueOf(dialog.id))) {
                filtered.add(dialog);
            }
        }
        return filtered;
    }

    private void notifyListsChanged() {
        AndroidUtilities.runOnUIThread(() -> {
            if (UserConfig.selectedAccount == currentAccount) {
                NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.dialogsNeedReload);
            }
        });
    }
}
