/*
 * Exercises smart-reply group commands end to end: account 1 posts in a group, account 0 replies
 * to that post with a command, and the test checks the notice account 0 gets and the group state
 * account 1 sees. A group's dialog id is its chat id negated, so STUDY (-3003) is the dialog of
 * chat 3003. Each test turns group commands on for account 0 right after launch, before any
 * message is sent. The open helper is also used by the other smart-reply tests to reach a chat
 * through the chat-list search.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.LuxGramSmartReply;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.SendMessagesHelper;

@RunWith(RobolectricTestRunner.class)
public class LuxGramSmartReplyGroupTest {

    private static final long STUDY = -3003L;

    private static String last(int account, long dialogId) {
        return MessagesController.getInstance(account).dialogMessage.get(dialogId).messageOwner.message;
    }

    /** Opens the chat from the chat list's search. */
    static void open(String title) {
        // Types the lowercased title into the first EditText on screen, the chat-list search
        // field, and waits for the title to show before tapping its row.
        Ui.first(Ui.screen(), EditText.class).setText(title.toLowerCase());
        Ui.waitFor(() -> Ui.find(Ui.screen(), title) != null);
        Ui.tapRow(title);
    }

    /** Account 1 writes text to the group; account 0 replies to it with the command. */
    private static void onMessageOf1(long dialogId, String text, String command) {
        // Waiting until the text shows on account 0's screen makes sure the message has arrived
        // before reply() long-presses it.
        SendMessagesHelper.getInstance(1).sendMessage(SendMessagesHelper.SendMessageParams.of(text, dialogId));
        Ui.waitFor(() -> Ui.find(Ui.screen(), text) != null);
        reply(text, command);
    }

    private static void reply(String message, String command) {
        // Choosing Reply from the message menu makes the next sent text a reply, which is how a
        // command finds the sender it acts on.
        Ui.longPressRow(message);
        Ui.tapInDialog("Reply");
        Ui.send(command);
    }

    private static void answered(long dialogId, String text) {
        Ui.waitFor(() -> last(0, dialogId).contains(text));
    }

    @Test
    public void moderationActsOnTheRepliedSender() {
        Ui.launch();
        LuxGramSmartReply.getInstance(0).setGroupEnabled(true);
        open("Study Group");
        MessagesController account1 = MessagesController.getInstance(1);

        onMessageOf1(STUDY, "Can I ask?", "سایلنت شو");
        answered(STUDY, "✅ کاربر بی‌صدا شد");
        // After the mute, a new message from account 1 must not become account 0's last message,
        // so the test settles and compares the exact text.
        SendMessagesHelper.getInstance(1).sendMessage(SendMessagesHelper.SendMessageParams.of("I can talk?", STUDY));
        Ui.settle();
        assertEquals("✅ کاربر بی‌صدا شد", last(0, STUDY));
        reply("Can I ask?", "آنبن");
        answered(STUDY, "✅ کاربر آزاد شد");

        onMessageOf1(STUDY, "Thanks, I have them", "پین شو");
        // Reloads the full chat on every poll because pinned_msg_id is only read from a loaded
        // full chat. The pinned id must equal account 1's latest message in the group.
        Ui.waitFor(() -> {
            account1.loadFullChat(3003, 0, true);
            Ui.settle();
            return account1.getChatFull(3003) != null && account1.getChatFull(3003).pinned_msg_id == account1.dialogMessage.get(STUDY).getId();
        });
        // Carries a double space after the command and a trailing newline; the expected title
        // "Study Group 2" has neither, so both are trimmed.
        Ui.send("اسم گروه  Study Group 2\n");
        Ui.waitFor(() -> "Study Group 2".equals(account1.getChat(3003L).title));
        // The inner newline of the description is kept, as the later check on about shows.
        Ui.send("توضیحات: Week 1\nWeek 2");
        answered(STUDY, "توضیحات گروه تغییر کرد");
        // about is only refreshed once the full chat is loaded again.
        account1.loadFullChat(3003, 0, true);
        Ui.waitFor(() -> "Week 1\nWeek 2".equals(account1.getChatFull(3003).about));

        onMessageOf1(STUDY, "Make me admin", "پروموت");
        Ui.waitFor(() -> account1.getChat(3003L).admin_rights != null);
        onMessageOf1(STUDY, "Oops, wrong chat", "حذف");
        answered(STUDY, "پیام حذف شد");
        Ui.waitFor(() -> !"Oops, wrong chat".equals(last(1, STUDY)));
        onMessageOf1(STUDY, "Spam 1", "حذف همه");
        answered(STUDY, "همه پیام‌های او حذف شد");
        // Delete-all also takes the sender's earlier "Make me admin", not only the replied-to
        // message.
        Ui.waitFor(() -> Ui.find(Ui.screen(), "Spam 1") == null && Ui.find(Ui.screen(), "Make me admin") == null);
        onMessageOf1(STUDY, "Bye?", "remo");
        // The remove command makes account 1 leave: its chat is marked left and the dialog
        // disappears from its list.
        Ui.waitFor(() -> account1.getChat(3003L).left && !account1.dialogs_dict.containsKey(STUDY));

        Ui.send("لینک گروه");
        answered(STUDY, "🔗 https://t.me/+");
    }

    @Test
    public void basicGroupIsRenamed() {
        Ui.launch();
        LuxGramSmartReply.getInstance(0).setGroupEnabled(true);
        open("Family");
        Ui.send("اسم گروه Family Home");
        Ui.waitFor(() -> "Family Home".equals(MessagesController.getInstance(0).getChat(2001L).title));
    }

    @Test
    public void membersAndBasicGroupsGetNotices() {
        Ui.launch();
        LuxGramSmartReply.getInstance(0).setGroupEnabled(true);
        open("Book Club");
        reply("Next month", "بن");
        // In this group the moderation command is refused with an admins-only notice.
        answered(-3002, "Only group admins can do this");
        LaunchActivity.getLastFragment().finishFragment();

        open("Family");
        // Family (-2001) is a basic group: a ban is refused as supergroup-only, pin without a
        // reply asks for one, and remove still works.
        onMessageOf1(-2001, "Hello family", "بن");
        answered(-2001, "supergroups only");
        Ui.send("پین شو");
        answered(-2001, "Reply to a message");
        reply("Hello family", "remo");
        Ui.waitFor(() -> MessagesController.getInstance(1).getChat(2001L).left);
    }
}
