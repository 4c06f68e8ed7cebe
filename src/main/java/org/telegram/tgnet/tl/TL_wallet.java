/*
 * The TON wallet's transactions: the amount (signed, nano), the gift item it moved, and what it
 * was: for on-chain gifts a purchase, a (re)listing, a delisting or an offer step.
 */
package org.telegram.tgnet.tl;

import org.telegram.tgnet.TLObject;

public class TL_wallet {

    /**
     * peer tells what kind of transaction this was. For on-chain gifts it is a
     * walletTransactionPeerOnchainGift, whose action names the step.
     */
    public static class walletTransaction extends TLObject {
        public WalletTransactionPeer peer;
        public long amount;
        public boolean incoming;
        public walletNft nft;
    }

    /**
     * gift is typed as the base StarGift, so it may hold any subclass, such as TL_starGiftUnique
     * with its resale fee and attributes.
     */
    public static class walletNft extends TLObject {
        public TL_stars.StarGift gift;
    }

    public static abstract class WalletTransactionPeer extends TLObject {
    }

    public static class walletTransactionPeerOnchainGift extends WalletTransactionPeer {
        public WalletOnchainGiftAction action;
    }

    /**
     * The subclasses share no fields, so a reader tells the step apart by its class alone.
     */
    public static abstract class WalletOnchainGiftAction extends TLObject {
    }

    public static class walletOnchainGiftActionBuy extends WalletOnchainGiftAction {
    }

    /**
     * A (re)listing. new_price is always carried, and old_price only when bit 0 of flags says so.
     */
    public static class walletOnchainGiftActionChangePrice extends WalletOnchainGiftAction {
        public int flags;
        public long new_price;
        public long old_price;

        /**
         * Tests bit 0 of flags. For example, flags = 1 or 3 gives true and flags = 0 or 2 gives
         * false, so old_price is meaningful only when this returns true.
         */
        public boolean hasOldPrice() {
            return (flags & 1) != 0;
        }
    }

    public static class walletOnchainGiftActionDelist extends WalletOnchainGiftAction {
    }

    public static class walletOnchainGiftActionOfferCreate extends WalletOnchainGiftAction {
        public long amount;
        public long price;
        public long service_fee;
        public int expires_at;
        public String counterparty_address;
    }

    public static class walletOnchainGiftActionOfferAccept extends WalletOnchainGiftAction {
        public boolean buyer;
        public long price;
        public long service_fee;
        public String counterparty_address;
    }

    /**
     * Unlike the other offer steps, it carries a flags word next to refund_amount, price and fine.
     */
    public static class walletOnchainGiftActionOfferCancel extends WalletOnchainGiftAction {
        public int flags;
        public long refund_amount;
        public long price;
        public long fine;
        public String counterparty_address;
    }

    public static class walletOnchainGiftActionOfferDecline extends WalletOnchainGiftAction {
        public long refund_amount;
        public long price;
        public String counterparty_address;
    }

    public static class walletOnchainGiftActionOfferExpire extends WalletOnchainGiftAction {
        public long refund_amount;
        public long price;
        public String counterparty_address;
    }
}
