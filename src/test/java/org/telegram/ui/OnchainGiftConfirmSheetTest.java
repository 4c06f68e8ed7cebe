/*
 * Buying a gift whose price plus fee exceeds the balance is refused after the password step. A
 * toast names the amount needed, and the gift keeps its owner. A transfer out of the buyer's
 * wallet first drains the balance, so the 4 TON price can no longer be covered.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.telegram.server.TonLedger;
import org.telegram.ui.Wallet.GramWallet;

@RunWith(RobolectricTestRunner.class)
public class OnchainGiftConfirmSheetTest {

    @Test
    public void purchaseBeyondTheBalanceIsRefused() {
        Ui.launch();
        Ui.openMenu("Wallet");
        // Sends 47 TON, in billionths of a TON, from user 1001's address to another address. That
        // leaves less than the 4 TON price plus fee.
        TonLedger.get().send(TonLedger.get().addressOf(1001), TonLedger.OP_TRANSFER, "UQA-elsewhere", 0, 47_000_000_000L, null);
        Ui.find(Ui.screen(), "Lol Pop #734 · on sale for 4 TON").performClick();
        Ui.tapInDialog("Buy");
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        Ui.waitFor(() -> Ui.find(sheet, "Network fee") != null);
        ((View) Ui.find(sheet, "Confirm").getParent()).performClick();
        Ui.waitFor(() -> LaunchActivity.getLastFragment() instanceof TwoStepVerificationActivity);
        Ui.first(Ui.screen(), android.widget.EditText.class).setText("tonmoon42");
        Ui.find(Ui.screen(), "Next").performClick();
        Ui.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        long fee = TonLedger.get().fee(TonLedger.OP_BUY, 5002, 4_000_000_000L);
        // The amount needed is the price plus the ledger's fee for the same buy, formatted the way
        // the wallet formats TON.
        assertEquals("Not enough TON: " + GramWallet.formatGramCapital(4_000_000_000L + fee) + " is needed with the fee.", ShadowToast.getTextOfLatestToast());
        // The gift at index 1 still belongs to user 1002's address, so nothing changed hands.
        assertEquals(TonLedger.get().addressOf(1002), TonLedger.get().gifts().get(1).owner);
    }
}
