/*
 * Checks the two branded themes: gold from the start, and the love mode reached from a settings
 * row. Switching mode changes the active theme key, the background colour, the check-mark drawable
 * class and the emoji after "online" in a chat's status. The contrast helper applies the WCAG
 * ratio formula to Color.luminance. The second test requires the calendar text over every stop of
 * the glass gradient, and the chat-lock PIN dots over the dialog background, to exceed 4.5 in both
 * modes.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.LuxGramThemeInstaller;
import org.telegram.messenger.SendMessagesHelper;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LuxGramGlassKit;

/** The branded themes from the start and the love / gold mode switch of the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class LuxGramThemeTest {

    @Test
    public void loveModeRecoloursTheAppWithHeartsAndRoses() {
        Ui.launch();
        assertEquals(LuxGramThemeInstaller.GOLD_KEY, Theme.getActiveTheme().getKey());
        // The gold background is kept to prove that love mode changes it.
        int gold = Theme.getColor(Theme.key_windowBackgroundWhite);
        assertEquals("DollarDrawable", Theme.dialogs_checkDrawable.getClass().getSimpleName());
        // Account 1 sends a message so its chat shows in account 0's list to tap.
        SendMessagesHelper.getInstance(1).sendMessage(SendMessagesHelper.SendMessageParams.of("are you there?", 1001));
        Ui.settle();
        Ui.tapRow("Omid Karimi");
        Ui.settle();
        assertNotNull(Ui.find(Ui.screen(), "online \uD83D\uDCB8"));
        LaunchActivity.getLastFragment().finishFragment();

        Ui.openMenu("Settings");
        Ui.find(Ui.screen(), "Love mode").performClick();
        Ui.settle();
        assertEquals(LuxGramThemeInstaller.RED_KEY, Theme.getActiveTheme().getKey());
        assertNotEquals(gold, Theme.getColor(Theme.key_windowBackgroundWhite));
        // The settings ScrollView's background takes the new colour, not the gold one.
        assertEquals(Theme.getColor(Theme.key_windowBackgroundWhite), ((ColorDrawable) Ui.first(Ui.screen(), android.widget.ScrollView.class).getBackground()).getColor());
        assertEquals("HeartDrawable", Theme.chat_msgOutCheckDrawable.getClass().getSimpleName());
        LaunchActivity.getLastFragment().finishFragment();
        Ui.tapRow("Omid Karimi");
        Ui.settle();
        assertNotNull(Ui.find(Ui.screen(), "online \uD83C\uDF39"));
    }

    /** Contrast ratio of two colours: 1 for the same, 21 for black on white. */
    private static double contrast(int a, int b) {
        // Adds 0.05 to each relative luminance and divides the lighter by the darker: equal
        // colours give 1, and white 1.05 over black 0.05 gives 21.
        double la = Color.luminance(a) + 0.05, lb = Color.luminance(b) + 0.05;
        return Math.max(la, lb) / Math.min(la, lb);
    }

    @Test
    public void glassPageTextAndPinDotsStandOutInBothThemes() {
        Ui.launch();
        // Locks the chat with PIN 1234 so that opening it shows the gate dialog.
        LuxGramChatLockTest.lockChat("1234", "Omid Karimi");
        for (String mode : new String[] {LuxGramThemeInstaller.GOLD_KEY, LuxGramThemeInstaller.RED_KEY}) {
            assertEquals(mode, Theme.getActiveTheme().getKey());
            Ui.openMenu("Calendar");
            int text = Ui.find(Ui.screen(), "Today").getCurrentTextColor();
            for (int page : LuxGramGlassKit.pageGradient().getColors()) {
                assertTrue(contrast(text, page) > 4.5);
            }
            LaunchActivity.getLastFragment().finishFragment();
            Dialog gate = LuxGramChatLockTest.open("Omid Karimi");
            int dots = Ui.first(gate.getWindow().getDecorView(), EditText.class).getCurrentTextColor();
            assertTrue(contrast(dots, Theme.getColor(Theme.key_dialogBackground)) > 4.5);
            Ui.tapInDialog("Close");
            // The first pass switches from gold to red, which the loop's next assertion expects.
            Ui.openMenu("Settings");
            Ui.find(Ui.screen(), "Love mode").performClick();
            Ui.settle();
            LaunchActivity.getLastFragment().finishFragment();
        }
    }
}
