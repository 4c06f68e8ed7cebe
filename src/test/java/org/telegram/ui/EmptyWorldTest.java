/*
 * Starts the app against a world file with one account and one user and no chats. It checks that
 * no dialogs load and that the empty-list text shows.
 */
package org.telegram.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class EmptyWorldTest {

    @BeforeClass
    public static void emptyWorld() throws Exception {
        File world = File.createTempFile("world", ".json");
        // One account (id 1) and its user; no dialogs or messages.
        Files.write(world.toPath(), "{\"accounts\":[1],\"users\":[{\"id\":1,\"first_name\":\"Solo\"}]}".getBytes());
        System.setProperty("world", world.getPath());
    }

    @Test
    public void emptyWorldShowsEmptyList() {
        Ui.launch();
        assertTrue(LaunchActivity.getLastFragment().getMessagesController().getAllDialogs().isEmpty());
        assertNotNull(Ui.find(Ui.screen(), "No chats yet"));
    }
}
