/*
 * Applies folder presets from Settings and checks the folders as the server stores them, asking
 * with messages.getDialogFilters each time instead of reading local state. After the existing
 * folders up to id 6, new presets get ids 7 and 8 with the expected flags. A third preset whose
 * title already exists is refused with a toast and the server count stays the same, although the
 * local list then holds one more entry than the server lists.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.telegram.messenger.MessagesController;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.ActionBarMenu;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class LuxGramFolderPresetsTest {

    /** The account's folders as the server has them: "title:flags" by id order. */
    static ArrayList<TLRPC.DialogFilter> serverFolders(int account) {
        // sendRequest answers on its callback, not inline, so the response is kept in an
        // AtomicReference that waitFor polls until it is set.
        AtomicReference<TLObject> answer = new AtomicReference<>();
        ConnectionsManager.getInstance(account).sendRequest(new TLRPC.TL_messages_getDialogFilters(), (response, error) -> answer.set(response));
        Ui.waitFor(() -> answer.get() != null);
        return ((TLRPC.TL_messages_dialogFilters) answer.get()).filters;
    }

    /**
     * Returns null when no folder has this title, so callers can poll with it until the server has
     * created the folder.
     */
    static TLRPC.DialogFilter titled(ArrayList<TLRPC.DialogFilter> filters, String title) {
        for (TLRPC.DialogFilter filter : filters) {
            if (filter.title.text.equals(title)) {
                return filter;
            }
        }
        return null;
    }

    private static void choosePreset(String name) {
        // The first child of the action bar menu opens the main menu; Settings, Folder presets and
        // the named preset follow in order. settle lets the creation run before the settings
        // screen is closed.
        Ui.first(LaunchActivity.getLastFragment().getActionBar(), ActionBarMenu.class).getChildAt(0).performClick();
        Ui.tapInDialog("Settings");
        Ui.find(Ui.screen(), "Folder presets").performClick();
        Ui.tapInDialog(name);
        Ui.settle();
        LaunchActivity.getLastFragment().finishFragment();
    }

    @Test
    public void presetsCreateFoldersOnTheServerAndRefuseADuplicateTitle() {
        Ui.launch();
        MessagesController controller = MessagesController.getInstance(0);
        // Waits until folder id 6 has loaded, so the ids given to new presets follow it (7, then
        // 8) and before counts the complete list.
        Ui.waitFor(() -> controller.dialogFiltersById.get(6) != null);
        int before = serverFolders(0).size();

        choosePreset("Unread");
        // Creation finishes on the server after the toast path starts, so the server is polled
        // until "Unread" is listed.
        Ui.waitFor(() -> titled(serverFolders(0), "Unread") != null);
        assertEquals("Folder created", ShadowToast.getTextOfLatestToast());
        TLRPC.DialogFilter unread = titled(serverFolders(0), "Unread");
        assertEquals(7, unread.id);
        assertTrue(unread.contacts && unread.groups && unread.bots && unread.exclude_read && unread.exclude_muted);

        choosePreset("Private chats");
        Ui.waitFor(() -> titled(serverFolders(0), "Private chats") != null);
        TLRPC.DialogFilter pv = titled(serverFolders(0), "Private chats");
        assertEquals(8, pv.id);
        assertTrue(pv.contacts && pv.non_contacts && !pv.groups);
        assertEquals(before + 2, serverFolders(0).size());

        choosePreset("Groups");
        assertEquals("A folder with this name already exists", ShadowToast.getTextOfLatestToast());
        assertEquals(before + 2, serverFolders(0).size());
        // The refused preset leaves the server at before + 2, yet the local list counts before +
        // 3.
        assertEquals(before + 3, controller.dialogFilters.size());
    }
}
