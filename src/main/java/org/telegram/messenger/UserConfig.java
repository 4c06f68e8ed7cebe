/*
 * Per-account settings: which user is logged in on the account, and the selected account.
 */
package org.telegram.messenger;

import android.content.Context;
import android.content.SharedPreferences;

import org.telegram.tgnet.TLRPC;

public class UserConfig extends BaseController {

    public static final int MAX_ACCOUNT_COUNT = 10;
    public static int selectedAccount;

    private static final UserConfig[] Instance = new UserConfig[MAX_ACCOUNT_COUNT];

    public long clientUserId;
    /** Set once LuxGramAutoTabs has made the standard folders of the account. */
    public boolean luxAutoTabsCreated;
    private TLRPC.User currentUser;

    /** The account background work (speech models) runs on: the selected one. */
    public static int getProductionAccount() {
        return selectedAccount;
    }

    public static boolean isValidAccount(int num) {
        return num >= 0 && num < MAX_ACCOUNT_COUNT && getInstance(num).isClientActivated();
    }

    public static synchronized UserConfig getInstance(int num) {
        if (Instance[num] == null) {
            Instance[num] = new UserConfig(num);
        }
        return Instance[num];
    }

    private UserConfig(int num) {
        super(num);
        clientUserId = getPreferences().getLong("clientUserId", 0);
        // Signed in before this start: the session's user, as a client keeps it on disk.
        TLRPC.User user = getConnectionsManager().getSessionUser();
        if (user != null) {
            setCurrentUser(user);
        }
        luxAutoTabsCreated = getPreferences().getBoolean("luxAutoTabsCreated", false);
    }

    private SharedPreferences getPreferences() {
        String name = currentAccount == 0 ? "userconfig" : "userconfig" + currentAccount;
        return ApplicationLoader.applicationContext.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public void saveConfig(boolean withFile) {
        getPreferences().edit().putLong("clientUserId", clientUserId).putBoolean("luxAutoTabsCreated", luxAutoTabsCreated).apply();
    }

    public boolean isClientActivated() {
        return currentUser != null;
    }

    public long getClientUserId() {
        return clientUserId;
    }

    public TLRPC.User getCurrentUser() {
        return currentUser;
    }

    public void setCurrentUser(TLRPC.User user) {
        currentUser = user;
        clientUserId = user.id;
    }
}
