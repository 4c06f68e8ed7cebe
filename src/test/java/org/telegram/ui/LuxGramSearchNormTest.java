/*
 * Checks that the dialogs search matches names written with other letter and digit forms. A
 * temporary JSON world is written before any test and passed through the world system property:
 * one user and one group, both named in Arabic script. Queries are typed into the first EditText
 * on screen. A query that differs only in letter forms finds the user. With the ASCII digit 3 it
 * finds the group, whose title holds a different digit form, and with 4 it finds nothing.
 */
package org.telegram.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.widget.EditText;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LuxGramSearchNormTest {

    /** A world whose names are written with Arabic letters and digits. */
    @BeforeClass
    public static void world() throws Exception {
        File world = File.createTempFile("world", ".json");
        // Account 1 owns the group, and each of the two messages gives one chat, private or group,
        // a message.
        Files.write(world.toPath(), ("{\"accounts\":[1],\"users\":[{\"id\":1,\"first_name\":\"Solo\"},{\"id\":2,\"first_name\":\"\u0639\u0644\u064a\"}],"
                + "\"chats\":[{\"id\":10,\"type\":\"group\",\"title\":\"\u0643\u062a\u0627\u0628 \u0663\",\"creator\":1}],"
                + "\"messages\":[{\"from\":2,\"to\":1,\"text\":\"salam\"},{\"from\":1,\"chat\":10,\"text\":\"hi\"}]}").getBytes(StandardCharsets.UTF_8));
        // This is set in @BeforeClass, so it is in place before any test launches the app.
        System.setProperty("world", world.getPath());
    }

    static void search(String text) {
        Ui.first(Ui.screen(), EditText.class).setText(text);
        // The query is set directly on the field, and this wait lets the search run before the
        // caller checks the screen.
        Ui.waitFor(() -> true);
    }

    @Test
    public void searchMatchesPersianSpellingsOfArabicNamesAndDigits() {
        Ui.launch();
        search("\u0639\u0644\u06cc");
        assertNotNull(Ui.find(Ui.screen(), "\u0639\u0644\u064a"));
        assertNull(Ui.find(Ui.screen(), "\u0643\u062a\u0627\u0628"));
        search("\u06a9\u062a\u0627\u0628 3");
        assertNotNull(Ui.find(Ui.screen(), "\u0643\u062a\u0627\u0628 \u0663"));
        assertNull(Ui.find(Ui.screen(), "\u0639\u0644\u064a"));
        search("\u06a9\u062a\u0627\u0628 4");
        assertNull(Ui.find(Ui.screen(), "\u0643\u062a\u0627\u0628 \u0663"));
    }
}
