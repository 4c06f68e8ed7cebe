package org.telegram.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.MessagesController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LuxGramChatCleanerTest {

    @Test
    public void deletesOldChatsOfTheChosenKinds() {
        Ui.launch();
        Ui.openMenu("Chat cleaner");
        assertTrue(LaunchActivity.getLastFragment() instanceof LuxGramChatCleanerActivity);
        assertNotNull(Ui.find(Ui.screen(), "0 chats older than 30 days"));
        Ui.find(Ui.screen(), "Delete chats").performClick();
        assertNotNull(Ui.find(Ui.screen(), "No chats match"));

        Ui.find(Ui.screen(), "Private chats").performClick();
        assertNotNull(Ui.find(Ui.screen(), "1 chats older than 30 days"));
        Ui.find(Ui.screen(), "Groups").performClick();
        assertNotNull(Ui.find(Ui.screen(), "2 chats older than 30 days"));
        Ui.find(Ui.screen(), "90 days").performClick();
        assertNotNull(Ui.find(Ui.screen(), "1 chats older than 90 days"));

        Ui.find(Ui.screen(), "Delete chats").performClick();
        Ui.tapButton("Delete chats");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotNull(Ui.find(Ui.screen(), "1 chats deleted"));
        MessagesController messages = MessagesController.getInstance(0);
        messages.loadDialogs();
        Ui.settle();
        assertFalse(messages.dialogs_dict.containsKey(-2002L));
        assertTrue(messages.dialogs_dict.containsKey(1006L));
    }
}
