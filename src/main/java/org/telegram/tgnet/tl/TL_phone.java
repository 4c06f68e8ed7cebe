/*
 * The server's phone.* types used here: the channels of a group call's live stream.
 */
package org.telegram.tgnet.tl;

import org.telegram.tgnet.TLMethod;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

import java.util.ArrayList;

public class TL_phone {

    public static class getGroupCallStreamChannels extends TLMethod<groupCallStreamChannels> {
        public TLRPC.InputGroupCall call;
    }

    public static class groupCallStreamChannels extends TLObject {
        public ArrayList<TL_groupCallStreamChannel> channels = new ArrayList<>();
    }

    /** One channel of the stream and the time of its newest part. */
    public static class TL_groupCallStreamChannel extends TLObject {
        public int channel;
        public int scale;
        public long last_timestamp_ms;
    }
}
