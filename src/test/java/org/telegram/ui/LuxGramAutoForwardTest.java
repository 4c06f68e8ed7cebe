/*
 * Sets up auto-forward rules through the settings screen and checks that new messages in the
 * source chat arrive in the target as forwards. An observer on account 1 collects every new
 * message in its dialog 1001, so the test can count how many relayed copies come back to the
 * sender. addRule taps "Add rule", picks the source and then the target, and answers "No" in the
 * last dialog.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.SendMessagesHelper;
import org.telegram.ui.ActionBar.ActionBarMenu;

import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class LuxGramAutoForwardTest {

    private static void addRule(String source, String target) {
        Ui.find(Ui.screen(), "Add rule").performClick();
        Ui.tapInDialog(source);
        Ui.tapInDialog(target);
        Ui.tapInDialog("No");
    }

    @SuppressWarnings("unchecked")
    @Test
    public void ruleCopiesNewMessagesFromSourceToTarget() {
        Ui.launch();
        ArrayList<MessageObject> toOmid = new ArrayList<>();
        NotificationCenter.getInstance(1).addObserver((id, account, args) -> {
            // In this notification, args[0] is the dialog id and args[1] is the list of new
            // messages.
            if ((Long) args[0] == 1001) {
                toOmid.addAll((ArrayList<MessageObject>) args[1]);
            }
        }, NotificationCenter.didReceiveNewMessages);
        Ui.first(LaunchActivity.getLastFragment().getActionBar(), ActionBarMenu.class).getChildAt(0).performClick();
        Ui.tapInDialog("Settings");
        Ui.find(Ui.screen(), "Auto-forward").performClick();
        addRule("Omid Karimi", "Family");
        assertNotNull(Ui.find(Ui.screen(), "Omid Karimi → Family"));

        SendMessagesHelper.getInstance(1).sendMessage(SendMessagesHelper.SendMessageParams.of("meet at six", 1001));
        // Account 0 should see the text as the last message of group -2001, marked as forwarded.
        Ui.waitFor(() -> "meet at six".equals(MessagesController.getInstance(0).dialogMessage.get(-2001L).messageText.toString()));
        assertTrue(MessagesController.getInstance(0).dialogMessage.get(-2001L).isForwarded());

        // A rule back into its own source chat relays once: the relayed copy is outgoing, so not relayed again.
        addRule("Omid Karimi", "Omid Karimi");
        SendMessagesHelper.getInstance(1).sendMessage(SendMessagesHelper.SendMessageParams.of("ping", 1001));
        // Four rounds of settling plus four seconds of main-looper time each give a looping relay
        // the chance to send more copies before they are counted.
        for (int i = 0; i < 4; i++) {
            Ui.settle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        }
        int copies = 0;
        for (MessageObject message : toOmid) {
            // Counts only incoming, forwarded "ping" messages. A count of exactly one shows the
            // self-targeted rule did not feed itself.
            copies += !message.isOut() && message.isForwarded() && "ping".equals(message.messageText.toString()) ? 1 : 0;
        }
        assertEquals(1, copies);
        // The group rule still fires for the same message, so adding the second rule does not
        // replace the first.
        assertEquals("ping", MessagesController.getInstance(0).dialogMessage.get(-2001L).messageText.toString());
    }
}
