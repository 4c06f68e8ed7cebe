/*
 * Checks lookup by phone number. A number opens the chat of the user who has it, whatever its
 * formatting. The server's contact list is the same afterwards. An unknown number gives a toast
 * and stays on the chat list. The package-visible helpers are used in order: find submits a
 * number, openChat reads and closes the resulting chat, and contacts asks the server.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.ActionBarMenu;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class LuxGramPhoneLookupTest {

    static void find(String phone) {
        // First action bar menu item, then Find by phone number; the number goes in the dialog's
        // first EditText and is confirmed with OK.
        Ui.first(LaunchActivity.getLastFragment().getActionBar(), ActionBarMenu.class).getChildAt(0).performClick();
        Ui.tapInDialog("Find by phone number");
        Dialog dialog = ShadowDialog.getLatestDialog();
        Ui.first(dialog.getWindow().getDecorView(), EditText.class).setText(phone);
        Ui.tapInDialog("OK");
        Ui.settle();
    }

    /** The account's contacts as the server has them now. */
    static ArrayList<Long> contacts() {
        ArrayList<Long> ids = new ArrayList<>();
        // A one-element array lets the callback flag completion, since the lambda can't assign a
        // local variable.
        boolean[] done = new boolean[1];
        ConnectionsManager.getInstance(0).sendRequest(new TLRPC.TL_contacts_getContacts(), (response, error) -> {
            // Collects the user id of each contact in the getContacts response, which is cast to
            // the full contacts list type.
            for (TLRPC.TL_contact contact : ((TLRPC.TL_contacts_contacts) response).contacts) {
                ids.add(contact.user_id);
            }
            done[0] = true;
        });
        Ui.waitFor(() -> done[0]);
        return ids;
    }

    static long openChat() {
        assertTrue(LaunchActivity.getLastFragment() instanceof ChatActivity);
        // Reads the open chat's dialog id, then closes it so the next lookup starts from the chat
        // list.
        long id = ((ChatActivity) LaunchActivity.getLastFragment()).getDialogId();
        LaunchActivity.getLastFragment().finishFragment();
        return id;
    }

    @Test
    public void numberOpensItsUsersChatAndLeavesTheContactsAsTheyWere() {
        Ui.launch();
        find("+1 555 000 1006");
        assertEquals(1006, openChat());
        // Brackets and a dash in the number must not change the match, so user 1003 opens as well.
        find("+1 (555) 000-1003");
        assertEquals(1003, openChat());
        ArrayList<Long> contacts = contacts();
        // Contacts must still hold 1002 and 1003 and must not hold 1006, so looking up a
        // non-contact did not add it.
        assertTrue(contacts.contains(1003L) && contacts.contains(1002L) && !contacts.contains(1006L));

        find("+1 555 999 0000");
        assertEquals("No user has this phone number", ShadowToast.getTextOfLatestToast());
        assertTrue(LaunchActivity.getLastFragment() instanceof DialogsActivity);
    }
}
