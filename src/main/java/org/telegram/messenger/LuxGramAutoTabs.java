/*
 * Sets up extra chat folders for an account. maybeCreate adds fixed Pv, Groups, Channels and Bots
 * folders once. refreshAdminTab keeps an Admin folder whose always-shown chats are the groups and
 * channels the user created or administers. Each new or changed folder is added to
 * MessagesController, saved through MessagesStorage, sent to the server as a
 * messages.updateDialogFilter request with no response handler, and announced with
 * dialogFiltersUpdated. Both entry points need an activated account and a loaded folder list, so
 * they only act once folders have loaded.
 */
package org.telegram.messenger;

import java.util.ArrayList;

import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;

public class LuxGramAutoTabs {

    /**
     * Fixed folder ids. create and refreshAdminTab look these up in dialogFiltersById, so a folder
     * already holding the id is skipped or reused rather than duplicated.
     */
    private static final int ID_PV = 2;
    private static final int ID_GROUPS = 3;
    private static final int ID_CHANNELS = 4;
    private static final int ID_BOTS = 5;
    private static final int ID_ADMIN = 6;

    /**
     * Creates the standard Pv/Groups/Channels/Bots tabs once per account,
     * only when the account has no folders of its own. Admin tab is managed separately by refreshAdminTab().
     */
    public static void maybeCreate(int currentAccount) {
        try {
            UserConfig userConfig = UserConfig.getInstance(currentAccount);
            // luxAutoTabsCreated is saved through saveConfig, so once it is set every later call
            // returns here at once.
            if (!userConfig.isClientActivated() || userConfig.luxAutoTabsCreated) {
                return;
            }
            MessagesController messagesController = MessagesController.getInstance(currentAccount);
            // Returns without setting the flag when folders are not loaded or the list is empty,
            // so a later call can still try again.
            if (!messagesController.dialogFiltersLoaded || messagesController.dialogFilters == null || messagesController.dialogFilters.isEmpty()) {
                return;
            }
            // mark first so this runs only once per account
            userConfig.luxAutoTabsCreated = true;
            userConfig.saveConfig(false);

            // The flag is already saved at this point, so an account with any non-default folder
            // is never revisited, even if it later removes those folders.
            for (int i = 0; i < messagesController.dialogFilters.size(); i++) {
                if (!messagesController.dialogFilters.get(i).isDefault()) {
                    return; // account with its own folders: leave untouched
                }
            }

            // Each create call returns 1 or 0, so created counts only folders actually added; for
            // example, if a folder with id 3 already exists, created ends at 3 and the Groups tab
            // is not added.
            int created = 0;
            created += create(currentAccount, ID_PV, LocaleController.getString(R.string.LuxTabPv), MessagesController.DIALOG_FILTER_FLAG_CONTACTS | MessagesController.DIALOG_FILTER_FLAG_NON_CONTACTS);
            created += create(currentAccount, ID_GROUPS, LocaleController.getString(R.string.LuxTabGroups), MessagesController.DIALOG_FILTER_FLAG_GROUPS);
            created += create(currentAccount, ID_CHANNELS, LocaleController.getString(R.string.LuxTabChannels), MessagesController.DIALOG_FILTER_FLAG_CHANNELS);
            created += create(currentAccount, ID_BOTS, LocaleController.getString(R.string.LuxTabBots), MessagesController.DIALOG_FILTER_FLAG_BOTS);

            if (created > 0) {
                // The order request lists every folder id in the current list order, including the
                // ones addFilter just added, so the server gets the client's order.
                TLRPC.TL_messages_updateDialogFiltersOrder req = new TLRPC.TL_messages_updateDialogFiltersOrder();
                ArrayList<MessagesController.DialogFilter> filters = messagesController.dialogFilters;
                for (int i = 0; i < filters.size(); i++) {
                    req.order.add(filters.get(i).id);
                }
                ConnectionsManager.getInstance(currentAccount).sendRequest(req, null);
                NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.dialogFiltersUpdated);
                FileLog.d("LuxGramAutoTabs created " + created + " standard tabs");
            }
        } catch (Throwable e) {
            FileLog.e(e);
        }
    }

    /**
     * Adds one folder with the given id, name and type flags both locally and on the server.
     * Returns 1 on success and 0 when the name is blank, the id is already taken or any step
     * throws, so maybeCreate can sum the results.
     */
    private static int create(int currentAccount, int id, String name, int flags) {
        try {
            MessagesController messagesController = MessagesController.getInstance(currentAccount);
            if (name == null || name.trim().length() == 0 || messagesController.dialogFiltersById.get(id) != null) {
                return 0;
            }
            MessagesController.DialogFilter filter = new MessagesController.DialogFilter();
            filter.id = id;
            filter.name = name;
            filter.flags = flags;
            filter.color = -1;
            messagesController.addFilter(filter, false);
            MessagesStorage.getInstance(currentAccount).saveDialogFilter(filter, false, true);

            TLRPC.TL_messages_updateDialogFilter req = new TLRPC.TL_messages_updateDialogFilter();
            req.id = id;
            req.flags |= 1;
            req.filter = new TLRPC.TL_dialogFilter();
            // Each DIALOG_FILTER_FLAG bit maps to one boolean on the server filter; for example,
            // Pv's contacts-or-non-contacts mask sets both contacts and non_contacts.
            req.filter.contacts = (flags & MessagesController.DIALOG_FILTER_FLAG_CONTACTS) != 0;
            req.filter.non_contacts = (flags & MessagesController.DIALOG_FILTER_FLAG_NON_CONTACTS) != 0;
            req.filter.groups = (flags & MessagesController.DIALOG_FILTER_FLAG_GROUPS) != 0;
            req.filter.broadcasts = (flags & MessagesController.DIALOG_FILTER_FLAG_CHANNELS) != 0;
            req.filter.bots = (flags & MessagesController.DIALOG_FILTER_FLAG_BOTS) != 0;
            req.filter.id = id;
            req.filter.title = new TLRPC.TL_textWithEntities();
            req.filter.title.text = name;
            ConnectionsManager.getInstance(currentAccount).sendRequest(req, null);
            return 1;
        } catch (Throwable e) {
            FileLog.e(e);
            return 0;
        }
    }

    /**
     * Keeps the Admin tab in sync with the groups/channels the user administers,
     * stored in the filter's alwaysShow list.
     */
    public static void refreshAdminTab(int currentAccount) {
        try {
            UserConfig userConfig = UserConfig.getInstance(currentAccount);
            if (!userConfig.isClientActivated()) {
                return;
            }
            MessagesController messagesController = MessagesController.getInstance(currentAccount);
            if (!messagesController.dialogFiltersLoaded) {
                return;
            }
            // Unlike the standard folders, the Admin folder has no one-time flag: it is recreated
            // whenever no folder with its id exists.
            MessagesController.DialogFilter filter = messagesController.dialogFiltersById.get(ID_ADMIN);
            if (filter == null) {
                filter = new MessagesController.DialogFilter();
                filter.id = ID_ADMIN;
                filter.name = LocaleController.getString(R.string.LuxTabAdmin);
                filter.flags = 0;
                filter.color = -1;
                messagesController.addFilter(filter, false);
                MessagesStorage.getInstance(currentAccount).saveDialogFilter(filter, false, true);
                NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.dialogFiltersUpdated);
            } else if (!LocaleController.getString(R.string.LuxTabAdmin).equals(filter.name)) {
                return; // id 6 holds the user's own folder: leave it as it is
            }

            ArrayList<Long> admins = collectAdminDialogs(currentAccount);

            // changed stays false only when both lists have the same size and every admin id is
            // already in alwaysShow. A null alwaysShow counts as changed. Order is ignored, so [a,
            // b] against [b, a] sends nothing.
            boolean changed = filter.alwaysShow == null || filter.alwaysShow.size() != admins.size();
            if (!changed) {
                for (int i = 0; i < admins.size(); i++) {
                    if (!filter.alwaysShow.contains(admins.get(i))) {
                        changed = true;
                        break;
                    }
                }
            }
            if (!changed) {
                return;
            }
            // The fresh list replaces alwaysShow before saving and sending, because
            // sendAdminFilter builds include_peers from alwaysShow.
            filter.alwaysShow = admins;
            MessagesStorage.getInstance(currentAccount).saveDialogFilter(filter, false, true);
            sendAdminFilter(currentAccount, messagesController, filter);
            NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.dialogFiltersUpdated);
            FileLog.d("LuxGramAutoTabs admin tab peers refreshed: " + admins.size());
        } catch (Throwable e) {
            FileLog.e(e);
        }
    }

    /** Groups/channels the user has not left where the user is creator or has any admin rights. */
    private static ArrayList<Long> collectAdminDialogs(int currentAccount) {
        ArrayList<Long> admins = new ArrayList<>();
        MessagesController messagesController = MessagesController.getInstance(currentAccount);
        ArrayList<TLRPC.Dialog> dialogs = messagesController.getAllDialogs();
        if (dialogs == null) {
            return admins;
        }
        for (int i = 0; i < dialogs.size(); i++) {
            long dialogId = dialogs.get(i).id;
            if (dialogId >= 0 || DialogObject.isEncryptedDialog(dialogId)) {
                continue; // only negative (group/channel) dialogs can hold admin rights
            }
            TLRPC.Chat chat = messagesController.getChat(-dialogId);
            // Skips chats missing from the local cache and chats the user has left, been removed
            // from, or that are deactivated.
            if (chat == null || chat.left || chat.kicked || chat.deactivated) {
                continue;
            }
            // Any non-null admin_rights counts, whatever rights it grants. The stored value is the
            // negative dialog id, the form that alwaysShow and getInputPeer take.
            if (chat.creator || chat.admin_rights != null) {
                admins.add(dialogId);
            }
        }
        return admins;
    }

    /**
     * Sends the Admin folder with only its id, title and include_peers. Peers that getInputPeer
     * cannot resolve are left out of the request but stay in alwaysShow.
     */
    private static void sendAdminFilter(int currentAccount, MessagesController messagesController, MessagesController.DialogFilter filter) {
        try {
            TLRPC.TL_messages_updateDialogFilter req = new TLRPC.TL_messages_updateDialogFilter();
            req.id = filter.id;
            req.flags |= 1;
            req.filter = new TLRPC.TL_dialogFilter();
            req.filter.id = filter.id;
            req.filter.title = new TLRPC.TL_textWithEntities();
            req.filter.title.text = filter.name;
            for (int i = 0; i < filter.alwaysShow.size(); i++) {
                TLRPC.InputPeer peer = messagesController.getInputPeer(filter.alwaysShow.get(i).longValue());
                if (peer != null) {
                    req.filter.include_peers.add(peer);
                }
            }
            ConnectionsManager.getInstance(currentAccount).sendRequest(req, null);
        } catch (Throwable e) {
            FileLog.e(e);
        }
    }
}
