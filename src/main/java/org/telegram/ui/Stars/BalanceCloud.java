/*
 * A small rounded label with the account's balance in a currency (the TON wallet's balance).
 */
package org.telegram.ui.Stars;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.utils.tlutils.AmountUtils;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Wallet.GramWallet;

/**
 * The text stays empty until setWalletBalance is called, and it does not refresh by itself when
 * the balance changes.
 */
public class BalanceCloud extends TextView {

    /**
     * Chooses which account's GramWallet setWalletBalance reads.
     */
    private final int account;
    /**
     * Passed to Amount.fromNano, so the nano-unit balance is formatted in this currency.
     */
    private final AmountUtils.Currency currency;

    public BalanceCloud(Context context, int account, AmountUtils.Currency currency, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        this.account = account;
        this.currency = currency;
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        setGravity(Gravity.CENTER);
        setPadding(AndroidUtilities.dp(12), AndroidUtilities.dp(6), AndroidUtilities.dp(12), AndroidUtilities.dp(6));
        setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider));
        setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(16), Theme.getColor(Theme.key_dialogBackground, resourcesProvider)));
    }

    /** Shows the wallet's balance now. */
    public void setWalletBalance() {
        // Reads the balance on the calling thread at the moment of the call. Call it again to show
        // a newer balance.
        setText(AmountUtils.Amount.fromNano(GramWallet.getInstance(account).getBalance(), currency).asFormatString());
    }
}
