/*
 * Chat folders: saveFilterToServer sends a folder (its kinds of chats, the chats always and never
 * shown in it, its title) to the server; once saved it takes the values and, when new, joins the
 * account's folder list.
 */
package org.telegram.ui;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.MessagesStorage;
import org.telegram.messenger.support.LongSparseIntArray;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;

import java.util.ArrayList;

public class FilterCreateActivity {

    /**
     * Builds an update request from the new values and changes the local filter only after the
     * server accepts it. A failed request leaves the filter as it was and skips onFinish.
     */
    public static void saveFilterToServer(MessagesController.DialogFilter filter, int newFilterFlags, String newFilterName, ArrayList<Long> newAlwaysShow,
                                          boolean nameAnimated, int newFilterColor, ArrayList<Long> newNeverShow, ArrayList<Long> newPinnedOrder,
                                          LongSparseIntArray newPinned, boolean creating, boolean atBegin, boolean hasUserChanged, boolean resetUnreadCounter,
                                          boolean progress, BaseFragment fragment, Runnable onFinish) {
        MessagesController controller = fragment.getMessagesController();
        TLRPC.TL_messages_updateDialogFilter req = new TLRPC.TL_messages_updateDialogFilter();
        req.id = filter.id;
        // Bit 1 of the request's flags goes with the filter object set below.
        req.flags |= 1;
        req.filter = new TLRPC.TL_dialogFilter();
        req.filter.id = filter.id;
        req.filter.title = new TLRPC.TL_textWithEntities();
        req.filter.title.text = newFilterName;
        // Each kind of chat is one bit of newFilterFlags turned into its own boolean; a bit that
        // is 0 leaves that kind out.
        req.filter.contacts = (newFilterFlags & MessagesController.DIALOG_FILTER_FLAG_CONTACTS) != 0;
        req.filter.non_contacts = (newFilterFlags & MessagesController.DIALOG_FILTER_FLAG_NON_CONTACTS) != 0;
        req.filter.groups = (newFilterFlags & MessagesController.DIALOG_FILTER_FLAG_GROUPS) != 0;
        req.filter.broadcasts = (newFilterFlags & MessagesController.DIALOG_FILTER_FLAG_CHANNELS) != 0;
        req.filter.bots = (newFilterFlags & MessagesController.DIALOG_FILTER_FLAG_BOTS) != 0;
        req.filter.exclude_muted = (newFilterFlags & MessagesController.DIALOG_FILTER_FLAG_EXCLUDE_MUTED) != 0;
        req.filter.exclude_read = (newFilterFlags & MessagesController.DIALOG_FILTER_FLAG_EXCLUDE_READ) != 0;
        // Chat ids become input peers through the controller, in list order.
        for (long id : newAlwaysShow) {
            req.filter.include_peers.add(controller.getInputPeer(id));
        }
        for (long id : newNeverShow) {
            req.filter.exclude_peers.add(controller.getInputPeer(id));
        }
        // The response is handled on the UI thread, where the filter and the controller are
        // changed.
        fragment.getConnectionsManager().sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            // On error only a log line is written; the local filter, the list and storage stay
            // unchanged.
            if (error != null) {
                FileLog.e("folder not saved: " + error.text);
                return;
            }
            // The new values are copied onto the filter only after the server has accepted the
            // request.
            filter.flags = newFilterFlags;
            filter.name = newFilterName;
            filter.color = newFilterColor;
            filter.alwaysShow = new ArrayList<>(newAlwaysShow);
            // Only a new folder joins the account's list; atBegin puts it at the front.
            if (creating) {
                controller.addFilter(filter, atBegin);
            }
            // The saved filter is then written to local storage, with the same atBegin choice.
            MessagesStorage.getInstance(fragment.getCurrentAccount()).saveDialogFilter(filter, atBegin, true);
            // onFinish is optional and runs last, after storage has been written.
            if (onFinish != null) {
                onFinish.run();
            }
        }));
    }
}
