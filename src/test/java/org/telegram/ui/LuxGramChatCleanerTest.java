/*
 * A Robolectric check of the chat cleaner screen. Before the test, a small JSON world is written
 * to a temp file and named in the "world" system property. The test then toggles chat kinds and
 * age thresholds, reading the count label after each step. It confirms deletion and reloads
 * dialogs to see which chats were removed and which were kept.
 */
package org.telegram.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.MessagesController;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LuxGramChatCleanerTest {

    @BeforeClass
    public static void world() throws Exception {
        // The world has account 1 and users 1 to 3. Group 10 and channel 11 each hold one message
        // 100 days old. There is one private message from user 2, 45 days old, and one from user 3
        // with no age given.
        File world = File.createTempFile("world", ".json");
        Files.write(world.toPath(), ("{\"accounts\":[1],\"users\":[{\"id\":1,\"first_name\":\"Sara\"},{\"id\":2,\"first_name\":\"Nina\"},"
                + "{\"id\":3,\"first_name\":\"Lena\"}],\"chats\":[{\"id\":10,\"type\":\"group\",\"title\":\"Trip\",\"creator\":3,\"members\":[1,3]},"
                + "{\"id\":11,\"type\":\"channel\",\"title\":\"Old News\",\"creator\":3,\"members\":[1,3]}],\"messages\":["
                + "{\"from\":3,\"chat\":10,\"text\":\"trip\",\"days_ago\":100},{\"from\":3,\"chat\":11,\"text\":\"news\",\"days_ago\":100},"
                + "{\"from\":2,\"to\":1,\"text\":\"hi\",\"days_ago\":45},{\"from\":3,\"to\":1,\"text\":\"new\"}]}").getBytes());
        // This is set once for the class, before any test calls Ui.launch.
        System.setProperty("world", world.getPath());
    }

    @Test
    public void deletesOldChatsOfTheChosenKinds() {
        Ui.launch();
        Ui.openMenu("Chat cleaner");
        assertTrue(LaunchActivity.getLastFragment() instanceof LuxGramChatCleanerActivity);
        // No kind is chosen yet, so nothing counts and Delete reports "No chats match" instead of
        // asking to confirm.
        assertNotNull(Ui.find(Ui.screen(), "0 chats older than 30 days"));
        Ui.find(Ui.screen(), "Delete chats").performClick();
        assertNotNull(Ui.find(Ui.screen(), "No chats match"));

        Ui.find(Ui.screen(), "Private chats").performClick();
        // Only private chats: the 45-day chat with user 2 is past 30 days, giving 1. Adding groups
        // brings in the 100-day group, giving 2.
        assertNotNull(Ui.find(Ui.screen(), "1 chats older than 30 days"));
        Ui.find(Ui.screen(), "Groups").performClick();
        assertNotNull(Ui.find(Ui.screen(), "2 chats older than 30 days"));
        // At 90 days the 45-day private chat drops out, leaving only the group (1). Adding
        // channels brings in the 100-day channel, giving 2.
        Ui.find(Ui.screen(), "90 days").performClick();
        assertNotNull(Ui.find(Ui.screen(), "1 chats older than 90 days"));
        Ui.find(Ui.screen(), "Channels").performClick();
        assertNotNull(Ui.find(Ui.screen(), "2 chats older than 90 days"));

        // The first click opens a confirmation and tapButton confirms it. The looper is then
        // advanced a second so the work finishes before the result label is read.
        Ui.find(Ui.screen(), "Delete chats").performClick();
        Ui.tapButton("Delete chats");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotNull(Ui.find(Ui.screen(), "2 chats deleted"));
        MessagesController messages = MessagesController.getInstance(0);
        messages.loadDialogs();
        Ui.settle();
        // Groups and channels are keyed by their negated ids (-10, -11) and are gone. Private
        // chats keyed by user ids 2 and 3 stay, because neither is older than 90 days.
        assertFalse(messages.dialogs_dict.containsKey(-10L));
        assertFalse(messages.dialogs_dict.containsKey(-11L));
        assertTrue(messages.dialogs_dict.containsKey(2L));
        assertTrue(messages.dialogs_dict.containsKey(3L));
    }
}
