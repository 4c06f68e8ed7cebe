/*
 * Base of the per-account controllers: knows its account and reaches that account's others.
 */
package org.telegram.messenger;

import org.telegram.tgnet.ConnectionsManager;

/**
 * Base for the per-account singletons. It stores only the account slot and, on every call,
 * resolves sibling services through their getInstance calls, so subclasses can reach another
 * service of the same account without holding references. The getters are final, so all subclasses
 * resolve them the same way.
 */
public class BaseController {

    protected final int currentAccount;

    /**
     * num is used as the slot index by every getter, so it must be a valid account slot.
     */
    public BaseController(int num) {
        currentAccount = num;
    }

    public final AccountInstance getAccountInstance() {
        return AccountInstance.getInstance(currentAccount);
    }

    public final MessagesController getMessagesController() {
        return MessagesController.getInstance(currentAccount);
    }

    public final MessagesStorage getMessagesStorage() {
        return MessagesStorage.getInstance(currentAccount);
    }

    public final ConnectionsManager getConnectionsManager() {
        return ConnectionsManager.getInstance(currentAccount);
    }

    public final NotificationCenter getNotificationCenter() {
        return NotificationCenter.getInstance(currentAccount);
    }

    public final UserConfig getUserConfig() {
        return UserConfig.getInstance(currentAccount);
    }

    public final SendMessagesHelper getSendMessagesHelper() {
        return SendMessagesHelper.getInstance(currentAccount);
    }

    public final ContactsController getContactsController() {
        return ContactsController.getInstance(currentAccount);
    }
}
