/*
 * Turns a wallet transaction whose peer is an on-chain gift into a display model. of() reads the
 * gift action's subtype and picks a kind, icon, green flag, gift position, signed gram amount,
 * price, fee, fine, expiry and counterparty. refund() builds the three offer-ending kinds the same
 * way. listStatus() and sheetStatus() later turn the kind and amounts into localized text.
 * fineKnown and oldPrice are the only mutable fields, and of() sets them right after construction;
 * counterpartyOf() reads an address straight from an action without building a model.
 */
package org.telegram.ui.Wallet;

import android.text.TextUtils;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.tgnet.tl.TL_stars;
import org.telegram.tgnet.tl.TL_wallet;
import org.telegram.ui.Gifts.OnchainGiftSale;
import org.telegram.ui.Stars.StarsIntroActivity;

public final class OnchainGiftTransaction {

    /**
     * Kinds are plain ints that listStatus and sheetStatus switch on; any value outside 0 to 9
     * yields an empty string there.
     */
    public static final int KIND_BOUGHT = 0;
    public static final int KIND_SOLD = 1;
    public static final int KIND_OFFER_ACCEPTED = 2;
    public static final int KIND_LISTED = 3;
    public static final int KIND_DELISTED = 4;
    public static final int KIND_OFFER_SENT = 5;
    public static final int KIND_OFFER_CANCELLED = 6;
    public static final int KIND_OFFER_DECLINED = 7;
    public static final int KIND_OFFER_EXPIRED = 8;
    public static final int KIND_PRICE_CHANGED = 9;

    public final int kind;
    @DrawableRes
    public final int icon;
    /**
     * True for every kind except KIND_LISTED and KIND_OFFER_SENT, the two built with the outgoing
     * icon.
     */
    public final boolean green;
    /** Position of the gift in the row: -1, 0 or 1. */
    public final int item;
    /** Amount of the transaction; negative for a sent offer or a purchase through an accepted offer. */
    public final long grams;
    /** Price of the gift. */
    public final long price;
    /** Service fee taken on the trade; for a sale it is already included in {@link #price}. */
    public final long serviceFee;
    /** Fine charged on a cancelled offer; 0 otherwise. */
    public final long fine;
    /** Only {@link #KIND_OFFER_CANCELLED} sets this; tells whether the server sent the fine at all. */
    public boolean fineKnown;
    /** Only {@link #KIND_PRICE_CHANGED} sets this. */
    public long oldPrice;
    /** When a sent offer expires; 0 otherwise. */
    public final int expiresAt;
    /** Address of the other side, or null. */
    public final String counterparty;
    @StringRes
    public final int counterpartyLabel;

    /**
     * fineKnown and oldPrice are not parameters and stay false and 0 unless of() sets them after
     * this call.
     */
    private OnchainGiftTransaction(int kind, int icon, boolean green, int item, long grams, long price, long serviceFee, long fine, int expiresAt, String counterparty, int counterpartyLabel) {
        this.kind = kind;
        this.icon = icon;
        this.green = green;
        this.item = item;
        this.grams = grams;
        this.price = price;
        this.serviceFee = serviceFee;
        this.fine = fine;
        this.expiresAt = expiresAt;
        // An empty address becomes null, so readers need only a null check.
        this.counterparty = TextUtils.isEmpty(counterparty) ? null : counterparty;
        this.counterpartyLabel = counterpartyLabel;
    }

    @Nullable
    public static OnchainGiftTransaction of(TL_wallet.walletTransaction transaction) {
        // Null comes back for a null transaction, for a peer that is not an on-chain gift, and at
        // the end for an action subtype matched by none of the branches below.
        if (transaction == null || !(transaction.peer instanceof TL_wallet.walletTransactionPeerOnchainGift)) {
            return null;
        }
        TL_wallet.WalletOnchainGiftAction action = ((TL_wallet.walletTransactionPeerOnchainGift) transaction.peer).action;

        final int SWAP = R.drawable.wallet_transaction_swap;
        final int IN = R.drawable.wallet_transaction_in;
        final int OUT = R.drawable.wallet_transaction_out;

        if (action instanceof TL_wallet.walletOnchainGiftActionBuy) {
            // A positive amount is a sale and a negative one a purchase; a zero amount counts as a
            // sale only when the transaction is not incoming.
            int kind = transaction.amount > 0 || (transaction.amount == 0 && !transaction.incoming) ? KIND_SOLD : KIND_BOUGHT;
            // For a sale, `amount` is what was received after the fee; work the full price back out
            // from the fee rate of the gift.
            long price = Math.abs(transaction.amount);
            long serviceFee = 0;
            // Fee rate in basis points, looked up only for a sale with a positive amount whose nft
            // holds a unique gift; every other case gets -1, which skips the gross-up below.
            int kindFee = kind == KIND_BOUGHT ? -1
                    : transaction.amount > 0 && transaction.nft != null && transaction.nft.gift instanceof TL_stars.TL_starGiftUnique
                            ? OnchainGiftSale.feeBps((TL_stars.TL_starGiftUnique) transaction.nft.gift) : -1;
            // The range check keeps the divisor 10000 - fee positive. Example: amount 950, fee 500
            // bps gives 950 * 10000 / 9500 = 1000 paid and a service fee of 50. With no usable
            // rate, price stays the received amount and the fee stays 0.
            if (kindFee > 0 && kindFee < 10000) {
                // Doing the math in BigDecimal keeps amount * 10000 from overflowing a long and
                // rounds the quotient half-up to a whole unit.
                long paid = new BigDecimal(transaction.amount).multiply(BigDecimal.valueOf(10000))
                        .divide(BigDecimal.valueOf(10000 - kindFee), 0, RoundingMode.HALF_UP).longValue();
                serviceFee = paid - transaction.amount;
                price = paid;
            }
            // The gift sits at 1 for a purchase, 0 for a sale with a positive amount, and -1 for a
            // sale recorded with a zero amount.
            int item = kind == KIND_BOUGHT ? 1 : transaction.amount > 0 ? 0 : -1;
            // grams keeps the raw signed amount here, and no address is passed, so the label has
            // no counterparty value beside it.
            return new OnchainGiftTransaction(kind, SWAP, true, item, transaction.amount, price, serviceFee, 0, 0, null, kind == KIND_SOLD ? R.string.GiftOnchainRowBuyer : R.string.GiftOnchainRowSeller);
        }
        if (action instanceof TL_wallet.walletOnchainGiftActionChangePrice) {
            TL_wallet.walletOnchainGiftActionChangePrice changePrice = (TL_wallet.walletOnchainGiftActionChangePrice) action;
            // A price change with no old price is shown as the first listing of the gift.
            if (!changePrice.hasOldPrice()) {
                return new OnchainGiftTransaction(KIND_LISTED, OUT, false, -1, transaction.amount, changePrice.new_price, 0, 0, 0, null, 0);
            }
            OnchainGiftTransaction result = new OnchainGiftTransaction(KIND_PRICE_CHANGED, R.drawable.wallet_transaction_reprice, true, 0, transaction.amount, changePrice.new_price, 0, 0, 0, null, 0);
            // Set after construction because the constructor has no old-price parameter;
            // listStatus shows only the new price.
            result.oldPrice = changePrice.old_price;
            return result;
        }
        if (action instanceof TL_wallet.walletOnchainGiftActionDelist) {
            return new OnchainGiftTransaction(KIND_DELISTED, IN, true, 1, transaction.amount, 0, 0, 0, 0, null, 0);
        }
        if (action instanceof TL_wallet.walletOnchainGiftActionOfferCreate) {
            TL_wallet.walletOnchainGiftActionOfferCreate create = (TL_wallet.walletOnchainGiftActionOfferCreate) action;
            // With no amount on the transaction, fall back to the amount of the offer.
            long grams = transaction.amount != 0 ? Math.abs(transaction.amount) : create.amount;
            return new OnchainGiftTransaction(KIND_OFFER_SENT, OUT, false, 0, -grams, create.price, create.service_fee, 0, create.expires_at, create.counterparty_address, R.string.WalletRecipient);
        }
        if (action instanceof TL_wallet.walletOnchainGiftActionOfferAccept) {
            // On the buyer's side an accepted offer is shown as a purchase.
            TL_wallet.walletOnchainGiftActionOfferAccept accept = (TL_wallet.walletOnchainGiftActionOfferAccept) action;
            if (accept.buyer) {
                // With no amount on the transaction, the buyer's fallback adds the fee and the
                // seller's does not. Example: price 100, fee 5 gives -105 for the buyer and 100
                // for the seller.
                long grams = transaction.amount != 0 ? Math.abs(transaction.amount) : accept.price + accept.service_fee;
                return new OnchainGiftTransaction(KIND_BOUGHT, SWAP, true, 1, -grams, accept.price, accept.service_fee, 0, 0, accept.counterparty_address, R.string.GiftOnchainRowSeller);
            }
            long grams = transaction.amount != 0 ? Math.abs(transaction.amount) : accept.price;
            return new OnchainGiftTransaction(KIND_OFFER_ACCEPTED, SWAP, true, 0, grams, accept.price, accept.service_fee, 0, 0, accept.counterparty_address, R.string.GiftOnchainRowBuyer);
        }
        if (action instanceof TL_wallet.walletOnchainGiftActionOfferCancel) {
            TL_wallet.walletOnchainGiftActionOfferCancel cancel = (TL_wallet.walletOnchainGiftActionOfferCancel) action;
            OnchainGiftTransaction result = refund(KIND_OFFER_CANCELLED, transaction, cancel.refund_amount, cancel.price, cancel.fine, cancel.counterparty_address);
            // The flag with value 4 records whether the server sent the fine; fine itself is
            // copied from cancel.fine either way.
            result.fineKnown = (cancel.flags & 4) != 0;
            return result;
        }
        if (action instanceof TL_wallet.walletOnchainGiftActionOfferDecline) {
            TL_wallet.walletOnchainGiftActionOfferDecline decline = (TL_wallet.walletOnchainGiftActionOfferDecline) action;
            return refund(KIND_OFFER_DECLINED, transaction, decline.refund_amount, decline.price, 0, decline.counterparty_address);
        }
        if (action instanceof TL_wallet.walletOnchainGiftActionOfferExpire) {
            TL_wallet.walletOnchainGiftActionOfferExpire expire = (TL_wallet.walletOnchainGiftActionOfferExpire) action;
            return refund(KIND_OFFER_EXPIRED, transaction, expire.refund_amount, expire.price, 0, expire.counterparty_address);
        }
        return null;
    }

    /**
     * Shared by cancel, decline and expire. Each uses the incoming icon, green, item 0 and no
     * service fee or expiry. grams is the magnitude of the amount, or the refund amount when that
     * is 0.
     */
    private static OnchainGiftTransaction refund(int kind, TL_wallet.walletTransaction transaction, long refundAmount, long price, long fine, String counterparty) {
        return new OnchainGiftTransaction(kind, R.drawable.wallet_transaction_in, true, 0,
                transaction.amount != 0 ? Math.abs(transaction.amount) : refundAmount, price, 0, fine, 0, counterparty, R.string.WalletRecipient);
    }

    /** The address of the other side of an offer action, or null. */
    public static String counterpartyOf(TL_wallet.WalletOnchainGiftAction action) {
        // Only the five offer actions carry an address. Buy, price change, delist and unknown
        // actions return null. An empty address is returned as it is, unlike in the constructor.
        if (action instanceof TL_wallet.walletOnchainGiftActionOfferCreate) {
            return ((TL_wallet.walletOnchainGiftActionOfferCreate) action).counterparty_address;
        } else if (action instanceof TL_wallet.walletOnchainGiftActionOfferAccept) {
            return ((TL_wallet.walletOnchainGiftActionOfferAccept) action).counterparty_address;
        } else if (action instanceof TL_wallet.walletOnchainGiftActionOfferCancel) {
            return ((TL_wallet.walletOnchainGiftActionOfferCancel) action).counterparty_address;
        } else if (action instanceof TL_wallet.walletOnchainGiftActionOfferDecline) {
            return ((TL_wallet.walletOnchainGiftActionOfferDecline) action).counterparty_address;
        } else if (action instanceof TL_wallet.walletOnchainGiftActionOfferExpire) {
            return ((TL_wallet.walletOnchainGiftActionOfferExpire) action).counterparty_address;
        }
        return null;
    }

    /** The status line shown in the list. */
    public CharSequence listStatus() {
        // Kinds that carry a value put a gram amount into the text through withGrams; the others
        // use a fixed localized string.
        switch (kind) {
            case KIND_BOUGHT:
                // A purchase prefers the price and falls back to the size of grams, the reverse of
                // a sale. For an accepted offer on the buyer's side the price leaves out the fee.
                return withGrams(R.string.WalletOnchainGiftBoughtFor, price != 0 ? price : Math.abs(grams));
            case KIND_SOLD:
                // Prefer the amount actually received, falling back to the price.
                return withGrams(R.string.WalletOnchainGiftSoldFor, grams != 0 ? Math.abs(grams) : price);
            case KIND_OFFER_ACCEPTED:
                // An accepted offer always shows the received grams, even when that is 0.
                return withGrams(R.string.WalletOnchainGiftOfferAcceptedFor, Math.abs(grams));
            case KIND_LISTED:
                // A listing with no price, such as a new price of 0, is shown without an amount.
                return price != 0 ? withGrams(R.string.WalletOnchainGiftPutOnSaleFor, price) : LocaleController.getString(R.string.WalletOnchainGiftPutOnSale);
            case KIND_DELISTED:
                return LocaleController.getString(R.string.WalletOnchainGiftRemovedFromSale);
            case KIND_OFFER_SENT:
                return LocaleController.getString(R.string.WalletOnchainGiftOfferSent);
            case KIND_OFFER_CANCELLED:
                return LocaleController.getString(R.string.WalletOnchainGiftOfferCancelled);
            case KIND_OFFER_DECLINED:
                return LocaleController.getString(R.string.WalletOnchainGiftOfferDeclined);
            case KIND_OFFER_EXPIRED:
                return LocaleController.getString(R.string.WalletOnchainGiftOfferExpired);
            case KIND_PRICE_CHANGED:
                // Only the new price appears; oldPrice is not read here.
                return withGrams(R.string.WalletOnchainGiftRepriced, price);
            default:
                return "";
        }
    }

    /** The same status as a plain sentence, for the sheet. */
    public String sheetStatus() {
        // Gives the same kinds as listStatus without amounts; the four offer kinds reuse the list
        // strings unchanged.
        switch (kind) {
            case KIND_BOUGHT:
                return LocaleController.getString(R.string.WalletOnchainGiftStatusPurchased);
            case KIND_SOLD:
                return LocaleController.getString(R.string.WalletOnchainGiftStatusSold);
            case KIND_OFFER_ACCEPTED:
                return LocaleController.getString(R.string.WalletOnchainGiftStatusOfferAccepted);
            case KIND_LISTED:
                return LocaleController.getString(R.string.WalletOnchainGiftStatusPutOnSale);
            case KIND_DELISTED:
                return LocaleController.getString(R.string.WalletOnchainGiftStatusRemovedFromSale);
            case KIND_OFFER_SENT:
                return LocaleController.getString(R.string.WalletOnchainGiftOfferSent);
            case KIND_OFFER_CANCELLED:
                return LocaleController.getString(R.string.WalletOnchainGiftOfferCancelled);
            case KIND_OFFER_DECLINED:
                return LocaleController.getString(R.string.WalletOnchainGiftOfferDeclined);
            case KIND_OFFER_EXPIRED:
                return LocaleController.getString(R.string.WalletOnchainGiftOfferExpired);
            case KIND_PRICE_CHANGED:
                return LocaleController.getString(R.string.WalletOnchainGiftStatusPriceChanged);
            default:
                return "";
        }
    }

    /**
     * Puts a star emoji before the formatted gram amount, fills it into the string resource, and
     * passes the result to StarsIntroActivity.replaceStarsWithPlain with a factor of 0.7.
     */
    private static CharSequence withGrams(int resId, long amount) {
        String grams = "⭐️ " + GramWallet.formatGrams(amount);
        return StarsIntroActivity.replaceStarsWithPlain(true, LocaleController.formatString(resId, grams), .7f);
    }
}
