/*
 * Robolectric test of two accounts in one app. A message sent from the starting account reaches
 * account 1 as a new-message notification, and switching to account 1 shows it. The reply sent
 * there becomes account 0's last message in dialog 1002. Deleting that reply for everyone returns
 * the dialog to the earlier message and posts a deletion on account 0.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.UserConfig;
import org.telegram.ui.ActionBar.ActionBarMenu;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    @Test
    public void messagesAndDeletionsReachTheOtherAccount() {
        Ui.launch();
        ArrayList<Object[]> received = new ArrayList<>();
        // Collects the arguments of every new-message post of account 1; the first is checked to
        // be 1001 and the second to hold the sent text.
        NotificationCenter.getInstance(1).addObserver((id, account, args) -> received.add(args), NotificationCenter.didReceiveNewMessages);
        Ui.tapRow("Omid Karimi");
        Ui.send("Hello from Sara");
        Ui.waitFor(() -> !received.isEmpty());
        assertEquals(1001L, received.get(0)[0]);
        assertEquals("Hello from Sara", ((ArrayList<MessageObject>) received.get(0)[1]).get(0).messageText);
        LaunchActivity.getLastFragment().finishFragment();

        // The first button of the action bar's menu opens the menu that holds the account switch.
        Ui.first(LaunchActivity.getLastFragment().getActionBar(), ActionBarMenu.class).getChildAt(0).performClick();
        Ui.tapInDialog("Accounts");
        Ui.tapInDialog("Omid Karimi");
        // Picking the other account in the dialog must make account 1 the selected one before its
        // chat list is searched.
        assertEquals(1, UserConfig.selectedAccount);
        Ui.waitFor(() -> Ui.find(Ui.screen(), "Hello from Sara") != null);
        assertNotNull(Ui.find(Ui.screen(), "Sara Rahimi"));

        Ui.tapRow("Sara Rahimi");
        Ui.send("Hi back");
        Ui.waitFor(() -> "Hi back".equals(MessagesController.getInstance(0).dialogMessage.get(1002L).messageText.toString()));

        ArrayList<Object[]> deleted = new ArrayList<>();
        // Registered before the delete so the deletion post is not missed.
        NotificationCenter.getInstance(0).addObserver((id, account, args) -> deleted.add(args), NotificationCenter.messagesDeleted);
        Ui.waitFor(() -> Ui.find(Ui.screen(), "Hi back") != null);
        Ui.longPressRow("Hi back");
        Ui.tapInDialog("Delete for everyone");
        Ui.waitFor(() -> Ui.find(Ui.screen(), "Hi back") == null);
        Ui.waitFor(() -> "Hello from Sara".equals(MessagesController.getInstance(0).dialogMessage.get(1002L).messageText.toString()));
        assertFalse(deleted.isEmpty());
    }
}
