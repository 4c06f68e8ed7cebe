/*
 * Checks that tapping a wallet history entry opens its detail sheet. Two OP_LIST operations for
 * 5001 are put on account 1001's ledger before launch. The first entry shows as a listing with its
 * fee and price; the second shows as a price change, whose old price appears after its new-price
 * row is tapped.
 */
package org.telegram.ui;

import static org.junit.Assert.assertNotNull;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.telegram.server.TonLedger;
import org.telegram.ui.Wallet.GramWallet;

@RunWith(RobolectricTestRunner.class)
public class WalletTransactionSheetTest {

    @Test
    public void tappedTransactionOpensItsSheet() {
        String address = TonLedger.get().addressOf(1001);
        // Listing twice, at 1_000_000_000 and then 2_000_000_000, makes the second entry read as a
        // price change from 1 TON to 2 TON.
        TonLedger.get().send(address, TonLedger.OP_LIST, null, 5001, 1_000_000_000L, null);
        TonLedger.get().send(address, TonLedger.OP_LIST, null, 5001, 2_000_000_000L, null);
        Ui.launch();
        Ui.openMenu("Wallet");
        Ui.find(Ui.screen(), "Plush Pepe #18 · Put on sale for").performClick();
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertNotNull(Ui.find(sheet, "Put on sale"));
        // The fee appears negated, formatted as the wallet formats amounts.
        assertNotNull(Ui.find(sheet, GramWallet.formatGramCapital(-TonLedger.get().fee(TonLedger.OP_LIST, 5001, 0))));
        assertNotNull(Ui.find(sheet, "1 TON"));
        ShadowDialog.getLatestDialog().dismiss();

        Ui.find(Ui.screen(), "Plush Pepe #18 · Price changed to").performClick();
        View repriced = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertNotNull(Ui.find(repriced, "Price changed"));
        ((View) Ui.find(repriced, "2 TON").getParent()).performClick();
        assertNotNull(Ui.find(repriced, "Old price"));
        assertNotNull(Ui.find(repriced, "1 TON"));
    }
}
