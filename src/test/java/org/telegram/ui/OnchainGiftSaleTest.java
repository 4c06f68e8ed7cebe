package org.telegram.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.telegram.ui.Wallet.GramWallet;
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

        field.setText("0.05");
        assertNotNull(Ui.find(sheet, "at least 0.1 TON"));
        View button = (View) Ui.find(sheet, "Sell for 0.05 TON").getParent();
        assertFalse(button.isEnabled());
        button.performClick();
        field.setText("200000");
        assertNotNull(Ui.find(sheet, "at most 100000 TON"));
        assertFalse(((View) Ui.find(sheet, "Sell for 200000 TON").getParent()).isEnabled());

        field.setText("2.555");
        assertEquals("2.55", field.getText().toString());
        ((View) Ui.find(sheet, "Sell for 2.55 TON").getParent()).performClick();
        Ui.waitFor(() -> Ui.find(Ui.screen(), "Plush Pepe #18 · on sale for 2.55 TON") != null);
        assertNotNull(Ui.find(Ui.screen(), "Plush Pepe #18 · Put on sale for * 2.55"));
        // The listing costs the network fee only.
        assertEquals(50_000_000_000L - GramWallet.getInstance(0).getBalance(), org.telegram.server.TonLedger.get().fee(1, 5001, 0));
    }
}
