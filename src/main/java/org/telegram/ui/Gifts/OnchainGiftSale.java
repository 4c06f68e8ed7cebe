/*
 * On-chain gift sale helpers: TON amounts as text and the "not enough TON" notice.
 */
package org.telegram.ui.Gifts;

import android.content.Context;

import org.telegram.tgnet.tl.TL_stars;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.BulletinFactory;
import org.telegram.ui.Wallet.GramWallet;

public class OnchainGiftSale {

    public static CharSequence gramText(long nano) {
        return GramWallet.formatGramCapital(nano);
    }

    public static void showNotEnough(Context context, int account, Theme.ResourcesProvider resourcesProvider, BulletinFactory bulletinFactory, String text) {
        bulletinFactory.createErrorBulletin(text).show();
    }

    /** The marketplace's share of the gift's resale, in basis points. */
    public static int feeBps(TL_stars.TL_starGiftUnique gift) {
        return gift.resale_fee_bps;
    }
}
