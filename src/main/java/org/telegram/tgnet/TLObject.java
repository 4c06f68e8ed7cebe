/*
 * Base of every object of the messenger's protocol: requests, replies, updates and their parts.
 * The parts a message is made of can be written to a NativeByteBuffer and read back (TLRPC).
 */
package org.telegram.tgnet;

public abstract class TLObject {

    public void serializeToStream(NativeByteBuffer stream) {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " is not serializable");
    }

    public void readParams(NativeByteBuffer stream, boolean exception) {
    }

    public int getObjectSize() {
        NativeByteBuffer counter = new NativeByteBuffer(true);
        serializeToStream(counter);
        return counter.length();
    }
}
