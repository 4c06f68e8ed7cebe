/*
 * The TON wallet: its balance and the gift items on the chain: the own ones (put on sale at a
 * price, reprice, take off sale) and the others' on sale.
 */
package org.telegram.ui.Wallet;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.server.TonLedger;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.BottomSheet;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.BulletinFactory;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_account;
import org.telegram.tgnet.tl.TL_stars;
import org.telegram.tgnet.tl.TL_wallet;
import org.telegram.ui.Gifts.OnchainGiftConfirmSheet;
import org.telegram.ui.Gifts.OnchainSellPriceSheet;

import java.util.ArrayList;

/**
 * Builds one scrolling screen: a balance line, then a row for each shown gift, then a row for each
 * gift transaction. After a successful listing, delisting or purchase, update rebuilds the whole
 * list.
 */
public class WalletActivity extends BaseFragment {

    /**
     * Set once in createView. update rewrites its text on every call.
     */
    private TextView balanceView;
    /**
     * The container for all gift and transaction rows. update clears and refills it, so rows never
     * outlive one call.
     */
    private LinearLayout list;

    @Override
    public View createView(Context context) {
        setUpBackBar(LocaleController.getString(R.string.Wallet));
        ScrollView scroll = new ScrollView(context);
        scroll.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(layout);
        balanceView = new TextView(context);
        balanceView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
        balanceView.setTypeface(AndroidUtilities.bold());
        balanceView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
        layout.addView(balanceView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 20, 20, 20, 12));
        list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        layout.addView(list, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        fragmentView = scroll;
        // Must come after balanceView and list are created, because update writes into both.
        update();
        return fragmentView;
    }

    private void update() {
        GramWallet wallet = GramWallet.getInstance(currentAccount);
        balanceView.setText(LocaleController.formatString(R.string.WalletBalance, GramWallet.formatGramCapital(wallet.getBalance())));
        // Without this, every later call would append a second copy of every row.
        list.removeAllViews();
        for (TonLedger.Gift gift : wallet.getGifts()) {
            // Own gifts are always listed. Another owner's gift is listed only when its price is
            // above zero, so a foreign gift at price 0 gets no row.
            boolean mine = gift.owner.equals(wallet.getAddress());
            if (!mine && gift.price <= 0) {
                continue;
            }
            TextView row = new TextView(getContext());
            row.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            row.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
            row.setPadding(AndroidUtilities.dp(20), AndroidUtilities.dp(14), AndroidUtilities.dp(20), AndroidUtilities.dp(14));
            // A positive price means the gift is on sale and shows that price. Zero or below shows
            // the not-on-sale text.
            row.setText(gift.title + " · " + (gift.price > 0
                    ? LocaleController.formatString(R.string.WalletOnSaleFor, GramWallet.formatGramCapital(gift.price))
                    : LocaleController.getString(R.string.WalletNotOnSale)));
            // Each row captures its own gift and ownership flag, so the menu offers the right
            // actions for that row.
            row.setOnClickListener(v -> showGiftMenu(gift, mine));
            list.addView(row);
        }
        for (TL_wallet.walletTransaction tx : wallet.getTransactions()) {
            // Only transactions that OnchainGiftTransaction.of turns into a non-null value get a
            // row. All others are skipped.
            OnchainGiftTransaction transaction = OnchainGiftTransaction.of(tx);
            if (transaction != null) {
                TextView row = new TextView(getContext());
                row.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                // Green transactions use the normal black text colour; the rest use gray.
                row.setTextColor(Theme.getColor(transaction.green ? Theme.key_windowBackgroundWhiteBlackText : Theme.key_windowBackgroundWhiteGrayText));
                row.setPadding(AndroidUtilities.dp(20), AndroidUtilities.dp(10), AndroidUtilities.dp(20), AndroidUtilities.dp(10));
                row.setCompoundDrawablesWithIntrinsicBounds(transaction.icon, 0, 0, 0);
                row.setCompoundDrawablePadding(AndroidUtilities.dp(12));
                row.setText(new android.text.SpannableStringBuilder(titleOf(tx.nft.gift.id) + " · ").append(transaction.listStatus()));
                // The sheet content is rebuilt on each tap, so it reflects the wallet's gifts at
                // that moment.
                row.setOnClickListener(v -> new BottomSheet.Builder(getContext(), false, getResourceProvider()).setCustomView(createTransactionSheetContent(getContext(), tx), Gravity.BOTTOM).show());
                list.addView(row);
            }
        }
    }

    /**
     * Scans the wallet's gifts in order and returns the first matching title. The result is empty
     * text when no gift has that id.
     */
    private String titleOf(long giftId) {
        for (TonLedger.Gift gift : GramWallet.getInstance(currentAccount).getGifts()) {
            if (gift.id == giftId) {
                return gift.title;
            }
        }
        return "";
    }

    /** The transaction's sheet: its gift, status, amount and a row with one part of its price, filled by its step. */
    private View createTransactionSheetContent(Context context, TL_wallet.walletTransaction tx) {
        OnchainGiftTransaction transaction = OnchainGiftTransaction.of(tx);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(AndroidUtilities.dp(20), AndroidUtilities.dp(20), AndroidUtilities.dp(20), AndroidUtilities.dp(20));
        TextView title = new TextView(context);
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        title.setTypeface(AndroidUtilities.bold());
        title.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, getResourceProvider()));
        title.setText(titleOf(tx.nft.gift.id));
        layout.addView(title);
        LinearLayout priceRow = new LinearLayout(context);
        // views[0] is the status and views[1] the amount, at 22dp. views[2] is the part's label in
        // gray and views[3] its value. The first two stack in the sheet; the last two share
        // priceRow with equal weight 1.
        TextView[] views = new TextView[4];
        for (int i = 0; i < views.length; i++) {
            views[i] = new TextView(context);
            views[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, i == 1 ? 22 : 16);
            views[i].setTextColor(Theme.getColor(i == 2 ? Theme.key_windowBackgroundWhiteGrayText : Theme.key_windowBackgroundWhiteBlackText, getResourceProvider()));
            if (i < 2) {
                layout.addView(views[i], LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0, 8, 0, 0));
            } else {
                priceRow.addView(views[i], new LinearLayout.LayoutParams(0, LayoutHelper.WRAP_CONTENT, 1f));
            }
        }
        // Right-aligns the value so it sits opposite its label in the shared row.
        views[3].setGravity(Gravity.END);
        layout.addView(priceRow, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0, 12, 0, 0));
        String[] labels = {LocaleController.getString(R.string.WalletPrice), LocaleController.getString(R.string.WalletServiceFee), LocaleController.getString(R.string.WalletOldPrice)};
        // The index order price, service fee, old price matches labels. A part whose value is zero
        // counts as absent.
        boolean[] known = {transaction.price != 0, transaction.serviceFee != 0, transaction.oldPrice != 0};
        // A one-element array lets the step and its click listener read and change the same
        // current index.
        byte[] part = new byte[1];
        // Starts at the first known part, but never moves past the last index. For example, known
        // {false, true, false} gives part 1, and all false gives part 2 with its row hidden.
        while (part[0] < known.length - 1 && !known[part[0]]) {
            part[0]++;
        }
        Runnable[] step = new Runnable[1];
        // The step gets the array that holds it, so a tap can run it again. The amount is drawn in
        // red for negative grams and blue otherwise.
        step[0] = new TransactionSheetRunnable(step, views, transaction.grams < 0 ? Theme.key_text_RedBold : Theme.key_windowBackgroundWhiteBlueText, getResourceProvider(), tx, labels, known, part);
        // The first run fills every view before the sheet is returned and shown.
        step[0].run();
        return layout;
    }

    /**
     * The transaction sheet's step (runnables[0]): fills its views, status, amount (in colorKey) and
     * the price row, from the transaction. The price row shows part part[0] of the price (named in
     * labels: price, service fee, old price) when the transaction has it (known); a tap on the row
     * moves to the next part it has and runs the step again.
     */
    public static void fillTransactionSheet(Runnable[] runnables, TextView[] textViews, int colorKey, Theme.ResourcesProvider resourcesProvider, TL_wallet.walletTransaction transaction, String[] labels, boolean[] known, byte[] part) {
        OnchainGiftTransaction t = OnchainGiftTransaction.of(transaction);
        // Same order as labels and known, so part[0] indexes all three arrays alike.
        long[] parts = {t.price, t.serviceFee, t.oldPrice};
        textViews[0].setText(t.sheetStatus());
        // Only a positive amount gets an explicit plus sign; zero gets none.
        textViews[1].setText((t.grams > 0 ? "+" : "") + GramWallet.formatGramCapital(t.grams));
        textViews[1].setTextColor(Theme.getColor(colorKey, resourcesProvider));
        textViews[2].setText(labels[part[0]]);
        textViews[3].setText(GramWallet.formatGramCapital(parts[part[0]]));
        // views[3] was added to priceRow, so its parent is the whole price row, and taps anywhere
        // on it cycle parts.
        View row = (View) textViews[3].getParent();
        // A hidden row cannot be tapped, so the listener only fires while known[part[0]] is true.
        row.setVisibility(known[part[0]] ? View.VISIBLE : View.GONE);
        row.setOnClickListener(v -> {
            // Steps cyclically modulo 3, skipping unknown parts. The loop always ends because the
            // current part is known, so at worst it wraps back to it. For example, with known
            // {true, false, true}, part 0 moves to 2, and part 2 moves to 0.
            do {
                part[0] = (byte) ((part[0] + 1) % parts.length);
            } while (!known[part[0]]);
            // Re-runs the step through the shared array, which refills the texts and sets a fresh
            // listener.
            runnables[0].run();
        });
    }

    /** The gift's menu: sell, reprice or take off sale an own gift; buy another's. */
    private void showGiftMenu(TonLedger.Gift gift, boolean mine) {
        // titles and actions are parallel lists. The dialog's item index selects the action at the
        // same position.
        ArrayList<CharSequence> titles = new ArrayList<>();
        ArrayList<Runnable> actions = new ArrayList<>();
        if (!mine) {
            titles.add(LocaleController.getString(R.string.WalletBuy));
            actions.add(() -> buy(gift));
        } else {
            // An own gift already on sale offers a price change; otherwise it offers selling.
            titles.add(LocaleController.getString(gift.price > 0 ? R.string.Gift2ChangePrice : R.string.WalletSell));
            actions.add(() -> {
                // An array holder lets the price callback dismiss the sheet, which is constructed
                // in the same statement.
                OnchainSellPriceSheet[] sheet = new OnchainSellPriceSheet[1];
                sheet[0] = new OnchainSellPriceSheet(getContext(), currentAccount, null, price -> {
                    sheet[0].dismiss();
                    send(GramWallet.getInstance(currentAccount).prepareListing(gift.id, price));
                });
                if (gift.price > 0) {
                    // When repricing, the sheet starts from the current price.
                    sheet[0].setChangePrice(gift.price);
                }
                sheet[0].show();
            });
            if (gift.price > 0) {
                titles.add(LocaleController.getString(R.string.WalletRemoveFromSale));
                // Lists the gift at price 0, which update then shows as not on sale.
                actions.add(() -> send(GramWallet.getInstance(currentAccount).prepareListing(gift.id, 0)));
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(gift.title);
        builder.setItems(titles.toArray(new CharSequence[0]), (dialog, which) -> actions.get(which).run());
        showDialog(builder.create());
    }

    /** The purchase, confirmed with its network fee against the balance. */
    private void buy(TonLedger.Gift gift) {
        // The confirm sheet takes a star gift, so only the ledger gift's id and title are copied
        // into a unique one.
        TL_stars.StarGift starGift = new TL_stars.TL_starGiftUnique();
        starGift.id = gift.id;
        starGift.title = gift.title;
        OnchainGiftConfirmSheet sheet = new OnchainGiftConfirmSheet(getContext(), currentAccount, starGift, null);
        // Price and balance rows sit side by side so the buyer can compare them before confirming.
        sheet.tableView.addRow(LocaleController.getString(R.string.WalletPrice), GramWallet.formatGramCapital(gift.price));
        sheet.tableView.addRow(LocaleController.getString(R.string.WalletBalanceRow), GramWallet.formatGramCapital(GramWallet.getInstance(currentAccount).getBalance()));
        sheet.setTexts(LocaleController.formatString(R.string.WalletBuyTitle, gift.title), null)
                .setMessage(GramWallet.getInstance(currentAccount).preparePurchase(gift))
                .setBeforeSend(send -> PasswordRequest.open(currentAccount, srp -> {
                    // The password request checks the account password. A null srp is replaced by
                    // the empty password check.
                    TL_account.getPasswordSettings req = new TL_account.getPasswordSettings();
                    req.password = srp != null ? srp : new TLRPC.TL_inputCheckPasswordEmpty();
                    return req;
                }, (result, error, srp) -> {
                    // On a password error, a bulletin is shown and send receives null instead of a
                    // prepared purchase.
                    if (error != null) {
                        BulletinFactory.of(this).createErrorBulletin(error.text).show();
                    }
                    // On success, a freshly prepared purchase message is handed to send.
                    send.run(error == null ? GramWallet.getInstance(currentAccount).preparePurchase(gift) : null);
                }))
                .setCallbacks(null, ok -> update(), error -> BulletinFactory.of(this).createErrorBulletin(error).show());
        sheet.show();
    }

    private void send(GramWallet.PreparedMessage message) {
        // Errors become a bulletin, and success rebuilds the screen through update. Both reach the
        // user only after the send reports back.
        GramWallet.getInstance(currentAccount).sendPreparedMessage(message, error -> {
            if (error != null) {
                BulletinFactory.of(this).createErrorBulletin(error).show();
            }
        }, ok -> update(), null);
    }
}
