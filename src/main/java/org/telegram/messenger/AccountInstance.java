/*
 * One logged-in account, as a handle on its controllers.
 */
package org.telegram.messenger;

import org.telegram.tgnet.ConnectionsManager;

/**
 * Gives each account slot one handle, created on first request, that stores only the slot number.
 * Each getter looks up that account's per-account singleton again through its getInstance call and
 * returns whatever instance that call yields.
 */
public class AccountInstance {

    private static final AccountInstance[] Instance = new AccountInstance[UserConfig.MAX_ACCOUNT_COUNT];

    private final int currentAccount;

    /**
     * Synchronized so that two threads asking for the same slot at once share one instance. num
     * must lie between 0 and MAX_ACCOUNT_COUNT-1, or the array access throws.
     */
    public static synchronized AccountInstance getInstance(int num) {
        if (Instance[num] == null) {
            Instance[num] = new AccountInstance(num);
        }
        return Instance[num];
    }

    private AccountInstance(int num) {
        currentAccount = num;
    }

    public int getCurrentAccount() {
        return currentAccount;
    }

    public MessagesController getMessagesController() {
        return MessagesController.getInstance(currentAccount);
    }

    public ConnectionsManager getConnectionsManager() {
        return ConnectionsManager.getInstance(currentAccount);
    }

    public NotificationCenter getNotificationCenter() {
        return NotificationCenter.getInstance(currentAccount);
    }

    public UserConfig getUserConfig() {
        return UserConfig.getInstance(currentAccount);
    }

    public SendMessagesHelper getSendMessagesHelper() {
        return SendMessagesHelper.getInstance(currentAccount);
    }
}
