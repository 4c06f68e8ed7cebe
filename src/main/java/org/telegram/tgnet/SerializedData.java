/*
 * A growing little-endian byte buffer for protocol objects kept on the device: written from
 * empty, or read from stored bytes.
 */
package org.telegram.tgnet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Keeps its bytes in its own growable buffer instead of the parent's: the parent is built in
 * counting mode, and every public read and write of the parent is either overridden here or calls
 * an overridden method (writeBool, writeDouble and writeString end in writeInt32, writeInt64 and
 * writeByteArray; readBool, readDouble and readString end in readInt32, readInt64 and
 * readByteArray).
 */
public class SerializedData extends NativeByteBuffer {

    /**
     * One position serves as both the write cursor and the read cursor, so length, toByteArray and
     * reads all depend on where the last operation left it.
     */
    private ByteBuffer data;

    public SerializedData() {
        super(true);
        // Starts at 64 bytes and is replaced by a larger buffer whenever a write needs more room.
        data = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
    }

    public SerializedData(byte[] bytes) {
        super(true);
        // ByteBuffer.wrap shares the given array rather than copying it, and reading starts at
        // position 0.
        data = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * The new capacity is the larger of double the old one and the exact size needed. Example: a
     * 64-byte buffer at position 62 writing an int64 gets max(128, 70) = 128; a 200-byte array
     * written at position 10 gets max(128, 210) = 210.
     */
    private void grow(int size) {
        if (data.remaining() < size) {
            ByteBuffer bigger = ByteBuffer.allocate(Math.max(data.capacity() * 2, data.position() + size)).order(ByteOrder.LITTLE_ENDIAN);
            // flip makes the old position the end, so only the bytes before the position are
            // copied, and the new buffer continues at that same position.
            data.flip();
            bigger.put(data);
            data = bigger;
        }
    }

    /**
     * Same rule as the parent's check: true if size bytes remain; otherwise throw when exception
     * is set, else return false so the caller returns 0 or null.
     */
    private boolean fits(int size, boolean exception) {
        if (data.remaining() >= size) {
            return true;
        }
        if (exception) {
            throw new RuntimeException("read past the end of the data");
        }
        return false;
    }

    @Override
    public void writeInt32(int value) {
        grow(4);
        data.putInt(value);
    }

    @Override
    public void writeInt64(long value) {
        grow(8);
        data.putLong(value);
    }

    @Override
    public void writeByteArray(byte[] bytes) {
        writeInt32(bytes == null ? -1 : bytes.length);
        if (bytes != null) {
            grow(bytes.length);
            data.put(bytes);
        }
    }

    @Override
    public void writeBytes(byte[] bytes) {
        grow(bytes.length);
        data.put(bytes);
    }

    @Override
    public void readBytes(byte[] bytes, boolean exception) {
        if (fits(bytes.length, exception)) {
            data.get(bytes);
        }
    }

    @Override
    public int length() {
        return data.position();
    }

    @Override
    public void position(int position) {
        data.position(position);
    }

    @Override
    public int limit() {
        return data.limit();
    }

    @Override
    public int readInt32(boolean exception) {
        return fits(4, exception) ? data.getInt() : 0;
    }

    @Override
    public long readInt64(boolean exception) {
        return fits(8, exception) ? data.getLong() : 0;
    }

    @Override
    public byte[] readByteArray(boolean exception) {
        int length = readInt32(exception);
        if (length < 0 || !fits(length, exception)) {
            return null;
        }
        byte[] bytes = new byte[length];
        data.get(bytes);
        return bytes;
    }

    /** The bytes written so far. */
    public byte[] toByteArray() {
        // Copies bytes 0 up to the position from the backing array; for a buffer made from stored
        // bytes this is the part read so far, not the whole array.
        byte[] bytes = new byte[data.position()];
        System.arraycopy(data.array(), 0, bytes, 0, bytes.length);
        return bytes;
    }

    public void cleanup() {
        // After this, the next write grows from capacity 0: writeInt32 allocates max(0, 4) = 4
        // bytes.
        data = ByteBuffer.allocate(0);
    }
}
