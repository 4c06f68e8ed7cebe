/*
 * The server's bots.* types: a bot's profile widget.
 */
package org.telegram.tgnet.tl;

import org.telegram.tgnet.TLObject;

public class TL_bots {

    /** A widget shown on a bot's profile: its code, zlib-deflated, and whether it may query the bot. */
    public static class TL_botProfileWidget extends TLObject {
        public byte[] payload;
        public boolean background_query;
        public boolean can_query;
    }
}
