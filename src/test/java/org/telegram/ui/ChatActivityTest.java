/*
 * Exercises a one-to-one chat through the UI and the two accounts' `MessagesController` state. One
 * test covers sending text, including a blank send that must change nothing. Another has account 1
 * send a message, replies to it from account 0's chat, and checks the reply link as account 1
 * stores it. The last opens the profile from the chat header.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.SendMessagesHelper;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

    @Test
    public void chatShowsMessagesAndSendsText() {
        Ui.launch();
        Ui.tapRow("Omid Karimi");
        assertTrue(LaunchActivity.getLastFragment() instanceof ChatActivity);
        Ui.waitFor(() -> Ui.find(Ui.screen(), "see you at ten") != null);
        assertNotNull(Ui.find(Ui.screen(), "are we still on for tomorrow?"));

        // The id of the dialog's last message is the probe: a send that did nothing leaves it
        // unchanged.
        int before = MessagesController.getInstance(0).dialogMessage.get(1002L).getId();
        // Whitespace-only text is expected not to be sent.
        Ui.send("   ");
        Ui.settle();
        assertEquals(before, MessagesController.getInstance(0).dialogMessage.get(1002L).getId());

        Ui.send("Bring the book");
        Ui.waitFor(() -> Ui.find(Ui.screen(), "Bring the book") != null);
        // A successful send clears the input field.
        assertEquals("", Ui.first(Ui.screen(), EditText.class).getText().toString());
        LaunchActivity.getLastFragment().finishFragment();
        // After going back, the chat list row shows the sent text as its last message.
        Ui.waitFor(() -> Ui.find(Ui.screen(), "Bring the book") != null);
        assertTrue(LaunchActivity.getLastFragment() instanceof DialogsActivity);
    }

    @Test
    public void replyReachesTheOtherSideAsAReplyToTheirMessage() {
        Ui.launch();
        Ui.tapRow("Omid Karimi");
        // Account 1 sends to dialog 1001, so the message arrives in account 0's open chat from the
        // other side.
        SendMessagesHelper.getInstance(1).sendMessage(SendMessagesHelper.SendMessageParams.of("Lunch at one?", 1001L));
        Ui.waitFor(() -> Ui.find(Ui.screen(), "Lunch at one?") != null);
        // The id is taken from account 1's own copy, because the reply is later checked in that
        // account's numbering.
        int asked = MessagesController.getInstance(1).dialogMessage.get(1001L).getId();
        Ui.longPressRow("Lunch at one?");
        Ui.tapInDialog("Reply");
        Ui.send("Sure");
        Ui.waitFor(() -> "Sure".equals(MessagesController.getInstance(1).dialogMessage.get(1001L).messageText.toString()));
        // The reply must point at the asked message's id as account 1 knows it.
        assertEquals(asked, MessagesController.getInstance(1).dialogMessage.get(1001L).messageOwner.reply_to.reply_to_msg_id);
    }

    @Test
    public void profileFromChatShowsNameUsernameAndPhone() {
        Ui.launch();
        Ui.tapRow("Lena Fischer");
        // Tapping the chat's action bar opens the profile.
        LaunchActivity.getLastFragment().getActionBar().performClick();
        // The condition is true on its first check, so this gives `Ui.waitFor` a single pass
        // before the fragment is checked.
        Ui.waitFor(() -> true);
        assertTrue(LaunchActivity.getLastFragment() instanceof ProfileActivity);
        assertNotNull(Ui.find(Ui.screen(), "Lena Fischer"));
        assertNotNull(Ui.find(Ui.screen(), "@lenaf"));
        assertNotNull(Ui.find(Ui.screen(), "+15550001003"));
        // The profile lists contact details, not the chat's messages.
        assertNull(Ui.find(Ui.screen(), "Did you get the photos?"));
    }
}
