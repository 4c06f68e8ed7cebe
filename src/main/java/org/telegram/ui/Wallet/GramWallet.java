/*
 * The account's TON wallet: its balance, its gift items, and messages prepared, emulated (to learn
 * the fee) and sent to the chain (TonLedger stands in for the chain here). Answers come on the UI
 * thread.
 */
package org.telegram.ui.Wallet;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.Utilities;
import org.telegram.server.TonLedger;
import org.telegram.tgnet.tl.TL_stars;
import org.telegram.tgnet.tl.TL_wallet;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class GramWallet {

    private static final GramWallet[] Instance = new GramWallet[UserConfig.MAX_ACCOUNT_COUNT];

    /** A message to the chain, ready to send: what it does and the TON it carries. */
    public static class PreparedMessage {
        public int op;
        public long giftId;
        public String to;
        public long amount;
        public boolean handedToServer;
        /** Paid by a relayer in place of the gas (never offered here). */
        public Gasless gasless;
    }

    public static class Gasless {
        public long amount;
    }

    /** The emulated result of a message. */
    public static class EmulatedTransaction {
        public long fee;
    }

    private final int account;

    public static synchronized GramWallet getInstance(int account) {
        if (Instance[account] == null) {
            Instance[account] = new GramWallet(account);
        }
        return Instance[account];
    }

    private GramWallet(int account) {
        this.account = account;
    }

    public String getAddress() {
        return TonLedger.get().addressOf(UserConfig.getInstance(account).getClientUserId());
    }

    public long getBalance() {
        return TonLedger.get().balance(getAddress());
    }

    public boolean isGaslessAvailable() {
        return false;
    }

    public ArrayList<TonLedger.Gift> getGifts() {
        return TonLedger.get().gifts();
    }

    /** The wallet's gift transactions, newest first. */
    public ArrayList<TL_wallet.walletTransaction> getTransactions() {
        ArrayList<TL_wallet.walletTransaction> result = new ArrayList<>();
        for (TonLedger.Entry entry : TonLedger.get().history(getAddress())) {
            TL_wallet.walletTransaction tx = new TL_wallet.walletTransaction();
            TL_wallet.walletTransactionPeerOnchainGift peer = new TL_wallet.walletTransactionPeerOnchainGift();
            if (entry.op == TonLedger.OP_BUY) {
                peer.action = new TL_wallet.walletOnchainGiftActionBuy();
            } else if (entry.price == 0) {
                peer.action = new TL_wallet.walletOnchainGiftActionDelist();
            } else {
                TL_wallet.walletOnchainGiftActionChangePrice change = new TL_wallet.walletOnchainGiftActionChangePrice();
                change.new_price = entry.price;
                change.old_price = entry.oldPrice;
                change.flags = entry.oldPrice > 0 ? 1 : 0;
                peer.action = change;
            }
            tx.peer = peer;
            tx.amount = entry.amount;
            tx.incoming = entry.incoming;
            TL_stars.TL_starGiftUnique gift = new TL_stars.TL_starGiftUnique();
            gift.id = entry.giftId;
            gift.resale_fee_bps = TonLedger.MARKET_FEE_BPS;
            tx.nft = new TL_wallet.walletNft();
            tx.nft.gift = gift;
            result.add(0, tx);
        }
        return result;
    }

    /** A listing of the own gift at the price (0 takes it off sale). */
    public PreparedMessage prepareListing(long giftId, long price) {
        PreparedMessage message = new PreparedMessage();
        message.op = TonLedger.OP_LIST;
        message.giftId = giftId;
        message.amount = price;
        return message;
    }

    public PreparedMessage preparePurchase(TonLedger.Gift gift) {
        PreparedMessage message = new PreparedMessage();
        message.op = TonLedger.OP_BUY;
        message.giftId = gift.id;
        message.amount = gift.price;
        return message;
    }

    /** Learns the message's fee; the returned Runnable cancels the answer. */
    public Runnable emulatePreparedMessage(PreparedMessage message, Utilities.Callback2<EmulatedTransaction, String> callback) {
        boolean[] cancelled = new boolean[1];
        Utilities.globalQueue.postRunnable(() -> {
            EmulatedTransaction tx = new EmulatedTransaction();
            tx.fee = TonLedger.get().fee(message.op, message.giftId, message.amount);
            AndroidUtilities.runOnUIThread(() -> {
                if (!cancelled[0]) {
                    callback.run(tx, null);
                }
            });
        });
        return () -> cancelled[0] = true;
    }

    /** Sends the message: onAccepted(null) once the chain took it (or its error), then onBroadcast and onResult(true). */
    public void sendPreparedMessage(PreparedMessage message, Utilities.Callback<String> onAccepted, Utilities.Callback<Boolean> onResult, Runnable onBroadcast) {
        String from = getAddress();
        Utilities.globalQueue.postRunnable(() -> {
            // A wallet's first message deploys its contract: it carries the StateInit.
            byte[] stateInit = TonLedger.get().isActive(from) ? null : TonBoc.stateInit(TonLedger.WALLET_CODE, walletData());
            String error = TonLedger.get().send(from, message.op, message.to, message.giftId, message.amount, stateInit);
            AndroidUtilities.runOnUIThread(() -> {
                message.handedToServer = error == null;
                if (onAccepted != null) {
                    onAccepted.run(error);
                }
                if (error == null && onBroadcast != null) {
                    onBroadcast.run();
                }
                if (onResult != null) {
                    onResult.run(error == null);
                }
            });
        });
    }

    /** The contract's first data, a one-cell BOC: seqno 0 and the owner (the user id). */
    private byte[] walletData() {
        return ByteBuffer.allocate(25).putInt(0xB5EE9C72).put(new byte[]{1, 1, 1, 1, 0, 14, 0, 0, 24}).putInt(0)
                .putLong(UserConfig.getInstance(account).getClientUserId()).array();
    }

    /** "1.5" for 1.5 TON (nano units in). */
    public static String formatGrams(long nano) {
        return BigDecimal.valueOf(nano).movePointLeft(9).stripTrailingZeros().toPlainString();
    }

    public static String formatGramCapital(long nano) {
        return formatGrams(nano) + " TON";
    }

    /** Whether the error says the user cancelled. */
    public static boolean isCancelled(String error) {
        return "CANCELLED".equals(error);
    }
}
