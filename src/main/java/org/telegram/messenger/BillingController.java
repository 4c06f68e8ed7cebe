/*
 * Store purchases. Here only prices are formatted; nothing can be bought (see PLAN: billing is unpaid).
 */
package org.telegram.messenger;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

public class BillingController {

    private static final BillingController instance = new BillingController();

    public static BillingController getInstance() {
        return instance;
    }

    /** The amount given in the currency's smallest units (exp decimals), e.g. 1234 USD 2 gives "$12.34". */
    public String formatCurrency(long amount, String currency, int exp) {
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
        format.setCurrency(Currency.getInstance(currency));
        format.setMinimumFractionDigits(exp);
        format.setMaximumFractionDigits(exp);
        return format.format(amount / Math.pow(10, exp));
    }
}
