/*
 * Checks account hiding from the settings screen. An account that is not in use can be hidden,
 * after which it is left out of the account switcher. The switch for the account in use stays off.
 * The setting survives reopening settings until it is switched off again.
 */
package org.telegram.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LuxGramHiddenAccountsTest {

    /**
     * Opens the Accounts entry through LuxGramChatLockTest's menu helper and returns the dialog it
     * shows.
     */
    static Dialog accounts() {
        LuxGramChatLockTest.menu("Accounts");
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void hiddenAccountLeavesTheSwitcherAndTheSelectedOneCantBeHidden() {
        Ui.launch();
        LuxGramChatLockTest.menu("Settings");
        Switch omid = (Switch) Ui.find(Ui.screen(), "Hide account Omid Karimi");
        Switch sara = (Switch) Ui.find(Ui.screen(), "Hide account Sara Rahimi");
        // Both switches are clicked, but only the first ends checked, because the second belongs
        // to the selected account.
        omid.performClick();
        sara.performClick();
        assertTrue(omid.isChecked());
        assertFalse(sara.isChecked());
        LaunchActivity.getLastFragment().finishFragment();

        Dialog switcher = accounts();
        assertNotNull(Ui.find(switcher.getWindow().getDecorView(), "Sara Rahimi"));
        // The hidden account's name must be missing from the switcher, while the other account is
        // still listed.
        assertNull(Ui.find(switcher.getWindow().getDecorView(), "Omid Karimi"));
        switcher.dismiss();

        LuxGramChatLockTest.menu("Settings");
        assertTrue(((Switch) Ui.find(Ui.screen(), "Hide account Omid Karimi")).isChecked());
        // Unchecking the switch brings the account back into the switcher.
        Ui.find(Ui.screen(), "Hide account Omid Karimi").performClick();
        LaunchActivity.getLastFragment().finishFragment();
        assertNotNull(Ui.find(accounts().getWindow().getDecorView(), "Omid Karimi"));
    }
}
