/*
 * Follows a successful gift purchase from the wallet. The confirm sheet shows the ledger's fee and
 * the balance, and the two-step password is entered. The list, balance, seller's ledger balance
 * and transaction history are then checked. Amounts are in billionths of a TON, so 4_000_000_000
 * is 4 TON.
 */
package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.telegram.server.TonLedger;
import org.telegram.ui.Wallet.GramWallet;
import org.telegram.ui.Wallet.OnchainGiftTransaction;

@RunWith(RobolectricTestRunner.class)
public class OnchainGiftPurchaseTest {

    @Test
    public void purchaseShowsItsFeeAndMovesThePriceAndFee() {
        Ui.launch();
        Ui.openMenu("Wallet");
        Ui.find(Ui.screen(), "Lol Pop #734 · on sale for 4 TON").performClick();
        Ui.tapInDialog("Buy");
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The expected fee comes from the ledger rather than a fixed number, and the sheet's text
        // must match it exactly.
        long fee = TonLedger.get().fee(TonLedger.OP_BUY, 5002, 4_000_000_000L);
        Ui.waitFor(() -> Ui.find(sheet, "Network fee: " + GramWallet.formatGramCapital(fee)) != null);
        assertNotNull(Ui.find(sheet, "50 TON"));
        ((View) Ui.find(sheet, "Confirm").getParent()).performClick();
        Ui.waitFor(() -> LaunchActivity.getLastFragment() instanceof TwoStepVerificationActivity);
        Ui.first(Ui.screen(), android.widget.EditText.class).setText("tonmoon42");
        Ui.find(Ui.screen(), "Next").performClick();
        Ui.waitFor(() -> Ui.find(Ui.screen(), "Lol Pop #734 · not on sale") != null);
        // The buyer pays both price and fee out of the 50 TON start: 50 - 4 - fee.
        assertNotNull(Ui.find(Ui.screen(), "Balance: " + GramWallet.formatGramCapital(50_000_000_000L - 4_000_000_000L - fee)));
        assertNotNull(Ui.find(Ui.screen(), "Lol Pop #734 · Bought for * 4"));
        // The seller gets the price less the marketplace's 5 %; its row recovers the price from that share.
        assertEquals(20_000_000_000L + 3_800_000_000L, TonLedger.get().balance(TonLedger.get().addressOf(1002)));
        // The newest transaction in account 1's wallet is read back as a sale of 4 TON with a 0.2
        // TON service fee, which matches the 3.8 TON credited above.
        OnchainGiftTransaction sold = OnchainGiftTransaction.of(GramWallet.getInstance(1).getTransactions().get(0));
        assertEquals(OnchainGiftTransaction.KIND_SOLD, sold.kind);
        assertEquals(4_000_000_000L, sold.price);
        assertEquals(200_000_000L, sold.serviceFee);
    }
}
