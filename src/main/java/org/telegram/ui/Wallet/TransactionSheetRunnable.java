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
    public final int value;
    public final Theme.ResourcesProvider resourcesProvider;
    public final TL_wallet.walletTransaction transaction;
    public final String[] strings;
    public final boolean[] flags;
    public final byte[] bytes;

    /**
     * The arrays are stored by reference, so changes made to runnables, textViews, strings, flags
     * or bytes after construction are seen when run executes.
     */
    public TransactionSheetRunnable(Runnable[] runnables, TextView[] textViews, int value, Theme.ResourcesProvider resourcesProvider, TL_wallet.walletTransaction transaction, String[] strings, boolean[] flags, byte[] bytes) {
        this.runnables = runnables;
        this.textViews = textViews;
        this.value = value;
        this.resourcesProvider = resourcesProvider;
        this.transaction = transaction;
        this.strings = strings;
        this.flags = flags;
        this.bytes = bytes;
    }

    @Override
    public final void run() {
        WalletActivity.fillTransactionSheet(this.runnables, this.textViews, this.value, this.resourcesProvider, this.transaction, this.strings, this.flags, this.bytes);
    }
}
