/*
 * Star gifts: a gift, its attributes (such as its backdrop), and the unique (collectible) kind.
 */
package org.telegram.tgnet.tl;

import org.telegram.tgnet.TLObject;

import java.util.ArrayList;

public class TL_stars {

    public static abstract class StarGiftAttribute extends TLObject {
        public String name;
    }

    public static class starGiftAttributeBackdrop extends StarGiftAttribute {
        public int center_color;
    }

    public static class StarGift extends TLObject {
        public long id;
        public String title;
        public ArrayList<StarGiftAttribute> attributes = new ArrayList<>();
    }

    public static class TL_starGiftUnique extends StarGift {
        /** The marketplace's share of a resale, in basis points. */
        public int resale_fee_bps;
    }
}
