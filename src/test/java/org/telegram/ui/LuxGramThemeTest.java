package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.drawable.ColorDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.LuxGramThemeInstaller;
import org.telegram.messenger.SendMessagesHelper;
import org.telegram.ui.ActionBar.Theme;

/** The branded themes from the start and the love / gold mode switch of the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class LuxGramThemeTest {

    @Test
    public void loveModeRecoloursTheAppWithHeartsAndRoses() {
        Ui.launch();
        assertEquals(LuxGramThemeInstaller.GOLD_KEY, Theme.getActiveTheme().getKey());
        int gold = Theme.getColor(Theme.key_windowBackgroundWhite);
        assertEquals("DollarDrawable", Theme.dialogs_checkDrawable.getClass().getSimpleName());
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
        assertEquals(Theme.getColor(Theme.key_windowBackgroundWhite), ((ColorDrawable) Ui.first(Ui.screen(), android.widget.ScrollView.class).getBackground()).getColor());
        assertEquals("HeartDrawable", Theme.chat_msgOutCheckDrawable.getClass().getSimpleName());
        LaunchActivity.getLastFragment().finishFragment();
        Ui.tapRow("Omid Karimi");
        Ui.settle();
        assertNotNull(Ui.find(Ui.screen(), "online \uD83C\uDF39"));
    }
}
