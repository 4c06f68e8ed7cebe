/*
 * Amounts of a currency held as whole nano units (10^-9 of a TON).
 */
package org.telegram.messenger.utils.tlutils;

import java.math.BigDecimal;

public class AmountUtils {

    public enum Currency {
        TON
    }

    public static class Amount {

        private final long nano;
        public final Currency currency;

        private Amount(long nano, Currency currency) {
            this.nano = nano;
            this.currency = currency;
        }

        public static Amount fromNano(long nano, Currency currency) {
            return new Amount(nano, currency);
        }

        /** The typed decimal ("1.5", "2.", ".25"), or null if it is not a non-negative number of at most 9 decimals. */
        public static Amount fromDecimal(String text, Currency currency) {
            if (text == null || !text.matches("[0-9]*\\.?[0-9]*") || text.equals(".") || text.isEmpty()) {
                return null;
            }
            try {
                BigDecimal nano = new BigDecimal(text.endsWith(".") ? text + "0" : text).movePointRight(9);
                return nano.scale() > 0 && nano.stripTrailingZeros().scale() > 0 ? null : new Amount(nano.longValueExact(), currency);
            } catch (ArithmeticException e) {
                return null;
            }
        }

        public long asNano() {
            return nano;
        }

        /** Plain decimal without trailing zeros, e.g. "1.5". */
        public String asDecimalString() {
            return BigDecimal.valueOf(nano).movePointLeft(9).stripTrailingZeros().toPlainString();
        }

        /** The decimal with the currency, e.g. "1.5 TON". */
        public String asFormatString() {
            return asDecimalString() + " " + currency.name();
        }
    }
}
