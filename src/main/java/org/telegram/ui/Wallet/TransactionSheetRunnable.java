/*
 * Bundles eight values so a transaction-sheet step can be passed around as a Runnable; run
 * forwards them in constructor order to WalletActivity.fillTransactionSheet.
 */
package org.telegram.ui.Wallet;

import android.widget.TextView;

import org.telegram.tgnet.tl.TL_wallet;
import org.telegram.ui.ActionBar.Theme;

public final class TransactionSheetRunnable implements Runnable {
    public final Runnable[] runnables;
    public final TextView[] textViews;
    public final int colorKey;
    public final Theme.ResourcesProvider resourcesProvider;
    public final TL_wallet.walletTransaction transaction;
    public final String[] labels;
    public final boolean[] known;
    public final byte[] part;

    /**
     * The arrays are stored by reference, so changes made to runnables, textViews, labels, known
     * or part after construction are seen when run executes.
     */
    public TransactionSheetRunnable(Runnable[] runnables, TextView[] textViews, int colorKey, Theme.ResourcesProvider resourcesProvider, TL_wallet.walletTransaction transaction, String[] labels, boolean[] known, byte[] part) {
        this.runnables = runnables;
        this.textViews = textViews;
        this.colorKey = colorKey;
        this.resourcesProvider = resourcesProvider;
        this.transaction = transaction;
        this.labels = labels;
        this.known = known;
        this.part = part;
    }

    @Override
    public final void run() {
        WalletActivity.fillTransactionSheet(this.runnables, this.textViews, this.colorKey, this.resourcesProvider, this.transaction, this.labels, this.known, this.part);
    }
}
