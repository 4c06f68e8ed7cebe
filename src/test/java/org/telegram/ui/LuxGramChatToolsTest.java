/*
 * Tests two chat tools. One collapses long messages behind "tap to read more"; it is on until
 * switched off in settings. The other is per-chat auto-translate, toggled from the chat menu,
 * where the item label names the current state. A German-locale test checks that incoming texts
 * show translated while one's own text stays as sent.
 */
package org.telegram.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.telegram.messenger.LuxGramAutoTranslate;
import org.telegram.messenger.SendMessagesHelper;
import org.telegram.ui.ActionBar.ActionBarMenu;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LuxGramChatToolsTest {

    /**
     * 320 copies of "word " plus "end" is 1603 characters. "word end" appears only at the tail, so
     * its absence shows the message was cut.
     */
    static final String LONG = "word ".repeat(320) + "end";

    static void menu(String item) {
        Ui.first(LaunchActivity.getLastFragment().getActionBar(), ActionBarMenu.class).getChildAt(0).performClick();
        Ui.tapInDialog(item);
    }

    @Test
    public void longMessageShowsItsStartUntilTappedOrSwitchedOff() {
        Ui.launch();
        Ui.tapRow("Omid Karimi");
        // Twenty words plus "short end" are shown whole, so this shorter message is not collapsed.
        Ui.send("word ".repeat(20) + "short end");
        Ui.waitFor(() -> Ui.find(Ui.screen(), "short end") != null);
        Ui.send(LONG);
        Ui.waitFor(() -> Ui.find(Ui.screen(), "tap to read more") != null);
        assertNull(Ui.find(Ui.screen(), "word end"));
        // Tapping the collapsed message expands it: the tail appears and the hint goes away.
        Ui.tapRow("tap to read more");
        assertNotNull(Ui.find(Ui.screen(), "word end"));
        assertNull(Ui.find(Ui.screen(), "tap to read more"));
        LaunchActivity.getLastFragment().finishFragment();

        // Switched off (settings), long messages show whole.
        menu("Settings");
        Switch collapse = (Switch) Ui.find(Ui.screen(), "Collapse long messages");
        // The switch starts on, so one click turns collapsing off for chats opened afterwards.
        collapse.performClick();
        LaunchActivity.getLastFragment().finishFragment();
        Ui.tapRow("Lena Fischer");
        Ui.send(LONG);
        Ui.waitFor(() -> Ui.find(Ui.screen(), "word end") != null);
        assertNull(Ui.find(Ui.screen(), "tap to read more"));
    }

    @Test
    public void autoTranslateIsSwitchedPerChat() {
        Ui.launch();
        Ui.tapRow("Omid Karimi");
        // Each tap flips the state, and the label shows the new one: off, on, off leaves chat 1002
        // on.
        menu("Auto-translate: off");
        menu("Auto-translate: on");
        menu("Auto-translate: off");
        LaunchActivity.getLastFragment().finishFragment();
        Ui.tapRow("Lena Fischer");
        menu("Auto-translate: off");
        // Turning on chat 1003 leaves 1002 on. Turning 1003 off then leaves 1002 untouched, so the
        // state is kept per chat.
        assertTrue(LuxGramAutoTranslate.isEnabled(1002) && LuxGramAutoTranslate.isEnabled(1003));
        menu("Auto-translate: on");
        assertFalse(LuxGramAutoTranslate.isEnabled(1003));
        assertTrue(LuxGramAutoTranslate.isEnabled(1002));
    }

    /** The app in German: with the switch on, the other user's texts show in German, one's own stay. */
    @Test
    @Config(qualifiers = "de")
    public void autoTranslateShowsIncomingTextsInTheAppsLanguage() {
        Ui.launch();
        Ui.tapRow("Omid Karimi");
        // Auto-translate is switched on before either message, so the incoming text from account 1
        // arrives translated.
        menu("Auto-translate: off");
        Ui.send("See you");
        SendMessagesHelper.getInstance(1).sendMessage(SendMessagesHelper.SendMessageParams.of("Good morning, friend", 1001));
        Ui.waitFor(() -> Ui.find(Ui.screen(), "Gut Morgen, Freund") != null);
        // One's own "See you" stays in English.
        assertNotNull(Ui.find(Ui.screen(), "See you"));
        // Switching off restores the original incoming text.
        menu("Auto-translate: on");
        assertNotNull(Ui.find(Ui.screen(), "Good morning, friend"));
        assertNull(Ui.find(Ui.screen(), "Gut Morgen"));
    }
}
