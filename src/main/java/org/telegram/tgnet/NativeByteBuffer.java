/*
 * A little-endian byte buffer that protocol objects are written to and read from. Made with
 * calculateSizeOnly it stores nothing and only counts the bytes written (getObjectSize uses it).
 */
package org.telegram.tgnet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class NativeByteBuffer {

    private final ByteBuffer buffer;
    private int counted;

    public NativeByteBuffer(int size) throws Exception {
        buffer = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    public NativeByteBuffer(boolean calculateSizeOnly) {
        buffer = null;
    }

    public int length() {
        return buffer == null ? counted : buffer.position();
    }

    public void position(int position) {
        buffer.position(position);
    }

    /** The end of the readable bytes (the buffer's size). */
    public int limit() {
        return buffer.limit();
    }

    /** Writes the bytes as they are (no length in front). */
    public void writeBytes(byte[] bytes) {
        if (buffer == null) {
            counted += bytes.length;
        } else {
            buffer.put(bytes);
        }
    }

    /** Fills the array from the current position. */
    public void readBytes(byte[] bytes, boolean exception) {
        if (fits(bytes.length, exception)) {
            buffer.get(bytes);
        }
    }

    public void writeInt32(int value) {
        if (buffer == null) {
            counted += 4;
        } else {
            buffer.putInt(value);
        }
    }

    public void writeInt64(long value) {
        if (buffer == null) {
            counted += 8;
        } else {
            buffer.putLong(value);
        }
    }

    public void writeBool(boolean value) {
        writeInt32(value ? 1 : 0);
    }

    public void writeDouble(double value) {
        writeInt64(Double.doubleToRawLongBits(value));
    }

    /** Writes the bytes with their length in front; null is written as length -1. */
    public void writeByteArray(byte[] bytes) {
        writeInt32(bytes == null ? -1 : bytes.length);
        if (bytes == null) {
            return;
        }
        if (buffer == null) {
            counted += bytes.length;
        } else {
            buffer.put(bytes);
        }
    }

    public void writeString(String value) {
        writeByteArray(value == null ? null : value.getBytes(StandardCharsets.UTF_8));
    }

    private boolean fits(int size, boolean exception) {
        if (buffer.remaining() >= size) {
            return true;
        }
        if (exception) {
            throw new RuntimeException("read past the end of the buffer");
        }
        return false;
    }

    public int readInt32(boolean exception) {
        return fits(4, exception) ? buffer.getInt() : 0;
    }

    public long readInt64(boolean exception) {
        return fits(8, exception) ? buffer.getLong() : 0;
    }

    public boolean readBool(boolean exception) {
        return readInt32(exception) != 0;
    }

    public double readDouble(boolean exception) {
        return Double.longBitsToDouble(readInt64(exception));
    }

    public byte[] readByteArray(boolean exception) {
        int length = readInt32(exception);
        if (length < 0 || !fits(length, exception)) {
            return null;
        }
        byte[] bytes = new byte[length];
        buffer.get(bytes);
        return bytes;
    }

    public String readString(boolean exception) {
        byte[] bytes = readByteArray(exception);
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }
}
