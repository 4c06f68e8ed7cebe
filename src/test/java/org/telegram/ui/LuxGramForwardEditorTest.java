/*
 * Drives the advanced forwarding editor end to end. A class-level setup patches the world fixture
 * so one user charges 10 Stars per message. The helpers open the editor from a long-pressed
 * message, add replace rules through its dialog, and pick target chats through the search list and
 * send. received is filled by a didReceiveNewMessages observer on account 1 and keyed by dialog
 * id, and it is how the tests see what arrived. Each test clears it before sending, so entries
 * left by the original message can't satisfy the waits. The editor must be on screen before
 * addReplaceRule or sendTo, since both look up its buttons on the current screen.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.ActionBarMenu;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class LuxGramForwardEditorTest {

    /** The default world, where Nina charges 10 Stars a message. */
    @BeforeClass
    public static void worldWithPaidMessages() throws Exception {
        // Reads the shared fixture as text so one field can be patched before the app loads it;
        // the path is relative to the test run's working directory.
        String world = new String(Files.readAllBytes(new File("stubs/world.json").toPath()));
        File file = File.createTempFile("world", ".json");
        // Inserts paid_messages_stars right after the matching username entry; String.replace
        // needs the exact spacing, and on no match the copy is written unchanged, so the
        // paid-message assertion later fails.
        Files.write(file.toPath(), world.replace("\"username\": \"ninapark\"", "\"username\": \"ninapark\", \"paid_messages_stars\": 10").getBytes());
        // Set in @BeforeClass, so the world property points at the patched copy before any test
        // launches the activity.
        System.setProperty("world", file.getPath());
    }

    /**
     * Latest message per dialog id seen by account 1; a later arrival in the same dialog
     * overwrites the earlier one, so assertions see the last copy.
     */
    private final HashMap<Long, MessageObject> received = new HashMap<>();

    private void openEditor(String message) {
        // The message is found by its visible text; its context dialog's Advanced forwarding entry
        // must leave the editor as the top fragment.
        Ui.longPressRow(message);
        Ui.tapInDialog("Advanced forwarding");
        assertTrue(LaunchActivity.getLastFragment() instanceof LuxGramForwardEditor);
    }

    /** Picks the chats (found by the search field), confirms and waits until Omid has them all. */
    private void sendTo(String... chats) {
        Ui.find(Ui.screen(), "Choose chats").performClick();
        Ui.waitFor(() -> LaunchActivity.getLastFragment() instanceof DialogsActivity);
        for (String chat : chats) {
            // Types only the first four characters of each name (Fami for Family), so the row has
            // to be found by prefix search and waited for before it is tapped.
            Ui.first(Ui.screen(), EditText.class).setText(chat.substring(0, 4));
            Ui.waitFor(() -> Ui.find(Ui.screen(), chat) != null);
            Ui.tapRow(chat);
        }
        // After the chats are selected, clicks the second item of the action bar menu and answers
        // the Send dialog; the wait ends once a ChatActivity is back on top.
        Ui.first(LaunchActivity.getLastFragment().getActionBar(), ActionBarMenu.class).getChildAt(1).performClick();
        Ui.tapInDialog("Send");
        Ui.waitFor(() -> LaunchActivity.getLastFragment() instanceof ChatActivity);
    }

    /** Adds a find / replace rule through the toolbar's Replace dialog. */
    private static void addReplaceRule(String find, String with) {
        Ui.find(Ui.screen(), "Replace").performClick();
        // The Replace button opens an AlertDialog, and the latest dialog is taken to be that one.
        AlertDialog replace = (AlertDialog) ShadowDialog.getLatestDialog();
        // The find text goes in the dialog's first EditText; the replacement field is taken as the
        // second child of that field's LinearLayout parent, so the test depends on that child
        // order.
        Ui.first(replace.getWindow().getDecorView(), EditText.class).setText(find);
        ((EditText) ((LinearLayout) Ui.first(replace.getWindow().getDecorView(), EditText.class).getParent()).getChildAt(1)).setText(with);
        replace.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.waitFor(() -> true);
    }

    @Test
    public void aReplaceRuleRunsOnceWhenAnotherToolIsUsed() {
        Ui.launch();
        Ui.tapRow("Omid Karimi");
        Ui.send("Read the book");
        Ui.waitFor(() -> Ui.find(Ui.screen(), "Read the book") != null);
        // Opens the editor on the sent message and selects its first text item, #1 · text, so that
        // the tools act on that text.
        openEditor("Read the book");
        ((LinearLayout) Ui.find(Ui.screen(), "#1 · text").getParent()).performClick();
        addReplaceRule("book", "good book");
        // Running a second tool after the rule checks that the rule is not applied again: a second
        // pass over Read the good book would give Read the good good book.
        Ui.find(Ui.screen(), "Remove links").performClick();
        assertEquals("Read the good book", Ui.first(Ui.screen(), EditText.class).getText().toString());
    }

    @Test
    public void editedCopiesReachTheChosenChats() {
        Ui.launch();
        // Every new message that reaches account 1 is stored under its dialog id; args[1] is cast
        // to the list of MessageObject.
        NotificationCenter.getInstance(1).addObserver((id, account, args) -> {
            for (MessageObject message : (ArrayList<MessageObject>) args[1]) {
                received.put(message.getDialogId(), message);
            }
        }, NotificationCenter.didReceiveNewMessages);

        Ui.tapRow("Omid Karimi");
        // The text holds a link, a hashtag, a mention and a lowercase word, so every tool used
        // below has something to act on.
        Ui.send("Read https://example.org/book #books with @lenaf today");
        // Waits until account 1 has the original message, then clears the map so that only
        // forwarded copies count.
        Ui.waitFor(() -> received.containsKey(1001L));
        received.clear();
        openEditor("#books");
        ((LinearLayout) Ui.find(Ui.screen(), "#1 · text").getParent()).performClick();
        Ui.find(Ui.screen(), "Remove links").performClick();
        Ui.find(Ui.screen(), "Remove hashtags").performClick();
        // The rule searches for TODAY in capitals while the text has today, so the expected
        // tomorrow requires the match to ignore case.
        addReplaceRule("TODAY", "tomorrow");
        // Traced: removing the link and the hashtag leaves Read with @lenaf today with single
        // spaces, and the rule turns today into tomorrow; the mention is kept.
        assertEquals("Read with @lenaf tomorrow", Ui.first(Ui.screen(), EditText.class).getText().toString());
        // Three targets: chat 1001, the Family group and the user who charges 10 Stars per
        // message.
        sendTo("Omid Karimi", "Family", "Nina Park");
        // Only 1001 and -2001 are waited for, because the paid target is expected to get nothing.
        Ui.waitFor(() -> received.containsKey(1001L) && received.containsKey(-2001L));
        assertEquals("Read with @lenaf tomorrow", received.get(1001L).messageText.toString());
        assertEquals("Read with @lenaf tomorrow", received.get(-2001L).messageText.toString());
        // The unpaid target is refused with a toast that names the 10 Star price set by the
        // fixture patch.
        assertEquals("Not sent: 10 Stars for Nina Park were not paid", ShadowToast.getTextOfLatestToast());
        Ui.settle();
        assertEquals("Thanks for the book tip!", MessagesController.getInstance(0).dialogMessage.get(1006L).messageText.toString());

        LaunchActivity.getLastFragment().finishFragment();
        Ui.settle();
        Ui.tapRow("Daily Photos");
        Ui.waitFor(() -> Ui.find(Ui.screen(), "Sunrise over the lake") != null);
        received.clear();
        openEditor("Sunrise over the lake");
        // Clicking Brand turns the option on; its text field is the view right after the Brand
        // label in the same LinearLayout, found by index plus one.
        Ui.find(Ui.screen(), "Brand").performClick();
        EditText brand = (EditText) ((LinearLayout) Ui.find(Ui.screen(), "Brand").getParent()).getChildAt(
                ((LinearLayout) Ui.find(Ui.screen(), "Brand").getParent()).indexOfChild(Ui.find(Ui.screen(), "Brand")) + 1);
        brand.setText("LuxGram");
        sendTo("Omid Karimi");
        Ui.waitFor(() -> received.containsKey(1001L));
        TLRPC.Message photo = received.get(1001L).messageOwner;
        // The brand is put before the caption with a blank line between them, and the first entity
        // must be bold with length 7, exactly covering the seven-letter brand.
        assertEquals("LuxGram\n\nSunrise over the lake", photo.message);
        assertEquals(7, photo.entities.get(0).length);
        assertTrue(photo.entities.get(0) instanceof TLRPC.TL_messageEntityBold);
        assertTrue(received.get(1001L).isPhoto());
        // Dialog -3001 must get nothing; only the chosen chat receives the copy.
        assertNull(received.get(-3001L));

        received.clear();
        openEditor("Sunrise over the lake");
        // The text is changed to Later and a schedule is confirmed in the dialog before the chats
        // are chosen.
        Ui.first(Ui.screen(), EditText.class).setText("Later");
        Ui.find(Ui.screen(), "Schedule").performClick();
        Ui.tapInDialog("OK");
        // The button's label must switch to Schedule set before sending.
        assertEquals("Schedule set", Ui.find(Ui.screen(), "Schedule set").getText().toString());
        sendTo("Omid Karimi");
        Ui.settle();
        // A scheduled copy must not arrive at once, so account 1 receives nothing even after
        // settling.
        assertTrue(received.isEmpty());
    }
}
