/*
 * Covers listing a gift for sale and deploying a wallet's contract. The sale sheet checks its
 * price field as it is typed. Below 0.1 TON or above 100000 TON it shows the limit and disables
 * the sell button, and extra decimals are cut to two. The second test checks that an inactive
 * wallet address becomes active after its first outgoing message. It then checks the bytes
 * TonBoc.stateInit builds.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.telegram.server.TonLedger;
import org.telegram.ui.Wallet.GramWallet;
import org.telegram.ui.Wallet.TonBoc;
import org.telegram.ui.Wallet.WalletActivity;

@RunWith(RobolectricTestRunner.class)
public class OnchainGiftSaleTest {

    @Test
    public void giftGoesOnSaleAtAPriceWithinTheLimitsOnly() {
        Ui.launch();
        Ui.openMenu("Wallet");
        assertTrue(LaunchActivity.getLastFragment() instanceof WalletActivity);
        assertNotNull(Ui.find(Ui.screen(), "Balance: 50 TON"));
        Ui.find(Ui.screen(), "Plush Pepe #18 · not on sale").performClick();
        Ui.tapInDialog("Put on sale");
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        EditText field = Ui.first(sheet, EditText.class);

        // 0.05 is under the 0.1 TON minimum, so the button is disabled and the click below must
        // not list the gift.
        field.setText("0.05");
        assertNotNull(Ui.find(sheet, "at least 0.1 TON"));
        View button = (View) Ui.find(sheet, "Sell for 0.05 TON").getParent();
        assertFalse(button.isEnabled());
        button.performClick();
        // 200000 is over the 100000 TON maximum, so the upper limit is shown and the button is
        // disabled again.
        field.setText("200000");
        assertNotNull(Ui.find(sheet, "at most 100000 TON"));
        assertFalse(((View) Ui.find(sheet, "Sell for 200000 TON").getParent()).isEnabled());

        // Three decimals are cut to two in the field itself without rounding up, so 2.555 becomes
        // 2.55 rather than 2.56.
        field.setText("2.555");
        assertEquals("2.55", field.getText().toString());
        ((View) Ui.find(sheet, "Sell for 2.55 TON").getParent()).performClick();
        Ui.waitFor(() -> Ui.find(Ui.screen(), "Plush Pepe #18 · on sale for 2.55 TON") != null);
        assertNotNull(Ui.find(Ui.screen(), "Plush Pepe #18 · Put on sale for * 2.55"));
        // The listing costs the network fee only.
        assertEquals(50_000_000_000L - GramWallet.getInstance(0).getBalance(), org.telegram.server.TonLedger.get().fee(1, 5001, 0));
    }

    @Test
    public void firstMessageOfANewWalletDeploysItsContract() {
        // User 1002's wallet has not sent anything yet, so the ledger reports its address as not
        // active.
        String address = TonLedger.get().addressOf(1002);
        assertFalse(TonLedger.get().isActive(address));
        Ui.launch();
        Ui.openMenu("Accounts");
        Ui.tapInDialog("Omid Karimi");
        Ui.waitFor(() -> LaunchActivity.getLastFragment().getMessagesController().dialogsLoaded);
        Ui.openMenu("Wallet");
        Ui.find(Ui.screen(), "Lol Pop #734 · on sale for 4 TON").performClick();
        // After switching to the second account, removing its gift from sale is that wallet's
        // first message, and afterwards the address is active.
        Ui.tapInDialog("Remove from sale");
        Ui.waitFor(() -> Ui.find(Ui.screen(), "Lol Pop #734 · not on sale") != null);
        assertTrue(TonLedger.get().isActive(address));

        // The StateInit's BOC: its root holds the code and data cells; a BOC of another kind is refused.
        byte[] empty = TonBoc.stateInit(null, null);
        // Passing the empty StateInit as both code and data adds two child cells under a new root.
        byte[] both = TonBoc.stateInit(empty, empty);
        // Three cells; the root (after the 11-byte header) has two refs, code and data bits set, and points at 1 and 2.
        assertEquals(3, both[6]);
        assertEquals(2, both[11]);
        assertEquals(0x34, both[13]);
        assertEquals(1, both[14]);
        assertEquals(2, both[15]);
        // Eight bytes that do not form a BOC are rejected as code with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> TonBoc.stateInit(new byte[]{1, 2, 3, 4, 5, 6, 7, 8}, null));
    }
}
