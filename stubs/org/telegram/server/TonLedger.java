/*
 * Stand-in for the TON blockchain behind the wallet, which can't be reached here: a plain
 * in-memory ledger of wallet balances and gift (NFT) items, seeded from stubs/ton.json (or the
 * file named by the system property "ton"). It computes each message's fee from its size,
 * refuses messages the sender can't pay for, moves the amounts, and lists, delists and sells
 * gifts (a sale pays the seller the price less the marketplace's share, in basis points).
 * A wallet seeded with "state": "uninit" has no contract yet: its first message must carry the
 * contract's StateInit (a BOC with a right CRC-32C), which makes the account active.
 */
package org.telegram.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.zip.CRC32C;

public final class TonLedger {

    /** A gift item on the chain: its owner's address and its sale price (0: not on sale). */
    public static final class Gift {
        public final long id;
        public final String title;
        public String owner;
        public long price;

        Gift(long id, String title, String owner, long price) {
            this.id = id;
            this.title = title;
            this.owner = owner;
            this.price = price;
        }
    }

    /** A gift message as one wallet saw it: its signed amount, and the gift's price after it (and before). */
    public static final class Entry {
        public final String address;
        public final int op;
        public final long giftId;
        public final long amount;
        public final boolean incoming;
        public final long price, oldPrice;

        Entry(String address, int op, long giftId, long amount, boolean incoming, long price, long oldPrice) {
            this.address = address;
            this.op = op;
            this.giftId = giftId;
            this.amount = amount;
            this.incoming = incoming;
            this.price = price;
            this.oldPrice = oldPrice;
        }
    }

    /** What a message does: a plain transfer, a listing of a gift (price 0 delists it) or a purchase. */
    public static final int OP_TRANSFER = 0, OP_LIST = 1, OP_BUY = 2;
    public static final long BASE_FEE = 2_500_000, FEE_PER_BYTE = 1_000;
    public static final int MARKET_FEE_BPS = 500;
    /** The wallet contract's code as a one-cell BOC; this chain runs no contract code, so it holds only SETCP0. */
    public static final byte[] WALLET_CODE = {(byte) 0xB5, (byte) 0xEE, (byte) 0x9C, 0x72, 1, 1, 1, 1, 0, 4, 0, 0, 4, (byte) 0xFF, 0};

    private static TonLedger instance;
    private final HashMap<Long, String> addresses = new HashMap<>();
    private final HashMap<String, Long> balances = new HashMap<>();
    private final HashSet<String> active = new HashSet<>();
    private final LinkedHashMap<Long, Gift> gifts = new LinkedHashMap<>();
    private final ArrayList<Entry> history = new ArrayList<>();

    public static synchronized TonLedger get() {
        if (instance == null) {
            String path = System.getProperty("ton", "stubs/ton.json");
            try {
                instance = new TonLedger(new JSONObject(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8)));
            } catch (Exception e) {
                throw new IllegalStateException("can't load the ledger file " + path, e);
            }
        }
        return instance;
    }

    private TonLedger(JSONObject seed) throws Exception {
        JSONArray wallets = seed.getJSONArray("wallets");
        for (int i = 0; i < wallets.length(); i++) {
            JSONObject wallet = wallets.getJSONObject(i);
            addresses.put(wallet.getLong("user"), wallet.getString("address"));
            balances.put(wallet.getString("address"), wallet.getLong("balance"));
            if (!"uninit".equals(wallet.optString("state"))) {
                active.add(wallet.getString("address"));
            }
        }
        JSONArray list = seed.getJSONArray("gifts");
        for (int i = 0; i < list.length(); i++) {
            JSONObject gift = list.getJSONObject(i);
            gifts.put(gift.getLong("id"), new Gift(gift.getLong("id"), gift.getString("title"), gift.getString("owner"), gift.getLong("price")));
        }
    }

    public synchronized String addressOf(long userId) {
        return addresses.get(userId);
    }

    /** Whether the address's wallet contract is deployed. */
    public synchronized boolean isActive(String address) {
        return active.contains(address);
    }

    public synchronized long balance(String address) {
        return balances.getOrDefault(address, 0L);
    }

    public synchronized ArrayList<Gift> gifts() {
        ArrayList<Gift> copy = new ArrayList<>();
        for (Gift gift : gifts.values()) {
            copy.add(new Gift(gift.id, gift.title, gift.owner, gift.price));
        }
        return copy;
    }

    /** The gift messages the address sent or got, oldest first. */
    public synchronized ArrayList<Entry> history(String address) {
        ArrayList<Entry> result = new ArrayList<>();
        for (Entry entry : history) {
            if (entry.address.equals(address)) {
                result.add(entry);
            }
        }
        return result;
    }

    /** The network fee of a message: a base plus its body's bytes. */
    public long fee(int op, long giftId, long amount) {
        return BASE_FEE + FEE_PER_BYTE * (12 + (op == OP_TRANSFER ? 0 : 16));
    }

    /**
     * Applies the message from the address, with the StateInit that deploys the sender's contract
     * (null when it is active); null when done, or the reason it was refused.
     */
    public synchronized String send(String from, int op, String to, long giftId, long amount, byte[] stateInit) {
        if (!active.contains(from) && !validBoc(stateInit)) {
            return stateInit == null ? "ACCOUNT_NOT_DEPLOYED" : "BAD_STATE_INIT";
        }
        long fee = fee(op, giftId, amount);
        Gift gift = gifts.get(giftId);
        long cost = fee + (op == OP_BUY ? (gift != null ? gift.price : 0) : op == OP_TRANSFER ? amount : 0);
        if (balance(from) < cost) {
            return "INSUFFICIENT_FUNDS";
        }
        if (op == OP_LIST) {
            if (gift == null || !gift.owner.equals(from)) {
                return "NOT_OWNER";
            }
            history.add(new Entry(from, op, giftId, -fee, false, amount, gift.price));
            gift.price = amount;
            amount = 0;
        } else if (op == OP_BUY) {
            if (gift == null || gift.price <= 0 || gift.owner.equals(from)) {
                return "NOT_FOR_SALE";
            }
            amount = gift.price;
            long received = amount - amount * MARKET_FEE_BPS / 10_000;
            balances.merge(gift.owner, received, Long::sum);
            history.add(new Entry(from, op, giftId, -amount, false, amount, amount));
            history.add(new Entry(gift.owner, op, giftId, received, true, amount, amount));
            gift.owner = from;
            gift.price = 0;
        } else {
            balances.merge(to, amount, Long::sum);
        }
        balances.merge(from, -(amount + fee), Long::sum);
        active.add(from);
        return null;
    }

    /** A BOC: its magic number first, its CRC-32C (low byte first) last. */
    private static boolean validBoc(byte[] boc) {
        if (boc == null || boc.length < 8 || ByteBuffer.wrap(boc).getInt() != 0xB5EE9C72) {
            return false;
        }
        CRC32C crc = new CRC32C();
        crc.update(boc, 0, boc.length - 4);
        return ByteBuffer.wrap(boc, boc.length - 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() == (int) crc.getValue();
    }
}
