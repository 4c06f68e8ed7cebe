/*
 * Covers the password request that comes before a gift purchase. buy opens the wallet, picks a
 * listed gift, taps Buy, and confirms once the sheet shows its fee. A wrong password returns to
 * the wallet with the server's error as a toast, and balance and ownership are untouched. An
 * account without a password instead gets a security check dialog offering to set one up.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.telegram.server.TonLedger;
import org.telegram.ui.Wallet.GramWallet;
import org.telegram.ui.Wallet.WalletActivity;

@RunWith(RobolectricTestRunner.class)
public class PasswordRequestTest {

    private static void buy(String row) {
        Ui.openMenu("Wallet");
        Ui.find(Ui.screen(), row).performClick();
        Ui.tapInDialog("Buy");
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        Ui.waitFor(() -> Ui.find(sheet, "Network fee") != null);
        ((View) Ui.find(sheet, "Confirm").getParent()).performClick();
    }

    @Test
    public void wrongPasswordIsRefusedAndNothingIsSent() {
        Ui.launch();
        buy("Lol Pop #734 · on sale for 4 TON");
        Ui.waitFor(() -> LaunchActivity.getLastFragment() instanceof TwoStepVerificationActivity);
        // This text is not the account's password, so the test expects the server's
        // PASSWORD_HASH_INVALID error.
        Ui.first(Ui.screen(), android.widget.EditText.class).setText("tonmoon41");
        Ui.find(Ui.screen(), "Next").performClick();
        Ui.waitFor(() -> LaunchActivity.getLastFragment() instanceof WalletActivity);
        Ui.settle();
        assertEquals("PASSWORD_HASH_INVALID", ShadowToast.getTextOfLatestToast());
        // The balance is still 50 TON in billionths, so neither price nor fee was charged.
        assertEquals(50_000_000_000L, GramWallet.getInstance(0).getBalance());
        assertEquals(TonLedger.get().addressOf(1002), TonLedger.get().gifts().get(1).owner);
    }

    @Test
    public void accountWithoutAPasswordIsAskedToSetOneUp() {
        // Before launch, user 1001's wallet lists gift 5001 for 1 TON, so the second account has
        // something to buy.
        TonLedger.get().send(TonLedger.get().addressOf(1001), TonLedger.OP_LIST, null, 5001, 1_000_000_000L, null);
        Ui.launch();
        // The buyer is the second account, which has no two-step password. Its dialogs must load
        // before the wallet is opened.
        Ui.openMenu("Accounts");
        Ui.tapInDialog("Omid Karimi");
        Ui.waitFor(() -> LaunchActivity.getLastFragment().getMessagesController().dialogsLoaded);
        buy("Plush Pepe #18 · on sale for 1 TON");
        Ui.waitFor(() -> Ui.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Security Check") != null);
        // The dialog appears over the wallet instead of opening the password screen.
        assertTrue(LaunchActivity.getLastFragment() instanceof WalletActivity);
        Ui.tapButton("Set Password");
        assertTrue(LaunchActivity.getLastFragment() instanceof TwoStepVerificationSetupActivity);
        assertNotNull(Ui.find(Ui.screen(), "Two-Step Verification"));
    }
}
