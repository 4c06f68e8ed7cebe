/*
 * Combines two optional serialized cell trees, code and data, under one new root cell and
 * serializes the result. Each input is parsed into a Bag. The Bags are appended after the root
 * with their reference indices shifted. serialize then writes the combined list with a new header
 * and a trailing CRC-32C. The root always sits at index 0.
 */
package org.telegram.ui.Wallet;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public final class TonBoc {

    private static final int MAGIC = 0xB5EE9C72;
    /**
     * Built on the first crc32c call and reused afterwards.
     */
    private static int[] crcTable;

    private TonBoc() {}

    /**
     * Null or empty code or data is left out, adding no cell and no reference. Input with a wrong
     * header or cached-hash cells throws IllegalArgumentException.
     */
    public static byte[] stateInit(byte[] code, byte[] data) {
        Bag codeBag = code != null && code.length > 0 ? parse(code) : null;
        Bag dataBag = data != null && data.length > 0 ? parse(data) : null;
        ArrayList<Cell> cells = new ArrayList<Cell>();
        Cell root = new Cell();
        cells.add(root);
        ArrayList<Integer> refs = new ArrayList<Integer>();
        if (codeBag != null) {
            refs.add(append(cells, codeBag));
        }
        if (dataBag != null) {
            refs.add(append(cells, dataBag));
        }
        // Worked values: both inputs give (0x6 << 3) | 0x4 = 0x34, code only gives 0x24, data only
        // 0x14, neither 0x04.
        byte bits = (byte) (((codeBag != null ? 0x4 : 0) | (dataBag != null ? 0x2 : 0)) << 3 | 0x4);
        root.data = new byte[]{bits};
        root.refs = new int[refs.size()];
        for (int i = 0; i < root.refs.length; i++) {
            root.refs[i] = refs.get(i);
        }
        root.refsDescriptor = root.refs.length;
        // refsDescriptor is just the reference count, 0 to 2. dataDescriptor 1 makes parse read (1
        // + 1) / 2 = 1 byte.
        root.dataDescriptor = 1;
        return serialize(cells);
    }

    /**
     * Appends a Bag's cells and adds the current list size to every reference. Example: with only
     * the root present, a three-cell Bag lands at 1 to 3, its reference 2 becomes 3 and its root 0
     * becomes 1.
     */
    private static int append(ArrayList<Cell> cells, Bag bag) {
        int offset = cells.size();
        for (Cell sourceCell : bag.cells) {
            Cell cell = new Cell();
            cell.refsDescriptor = sourceCell.refsDescriptor;
            cell.dataDescriptor = sourceCell.dataDescriptor;
            cell.data = sourceCell.data;
            cell.refs = new int[sourceCell.refs.length];
            for (int i = 0; i < sourceCell.refs.length; i++) {
                cell.refs[i] = sourceCell.refs[i] + offset;
            }
            cells.add(cell);
        }
        return bag.root + offset;
    }

    /**
     * Only the fields needed to walk the cells are used; bytes after the last cell are not read.
     */
    private static Bag parse(byte[] data) {
        if (readInt(data, 0, 4) != MAGIC) {
            throw new IllegalArgumentException("Unsupported BOC");
        }
        int flags = data[4] & 0xFF;
        boolean hasIndex = (flags & 0x80) != 0;
        int refSize = flags & 0x7;
        int offsetSize = data[5] & 0xFF;
        int cellsCount = readInt(data, 6, refSize);
        int pos = 6 + refSize;
        int rootsCount = readInt(data, pos, refSize);
        pos += refSize;
        // Skips one refSize field and one offsetSize field that the cell walk does not use.
        pos += refSize;
        pos += offsetSize;
        if (rootsCount != 1) {
            throw new IllegalArgumentException("Expected one root cell");
        }
        int root = readInt(data, pos, refSize);
        pos += refSize;
        if (hasIndex) {
            // The optional index holds one offset per cell; cells are read in order, so it is
            // skipped.
            pos += offsetSize * cellsCount;
        }
        Bag bag = new Bag();
        bag.root = root;
        for (int i = 0; i < cellsCount; i++) {
            Cell cell = new Cell();
            cell.refsDescriptor = data[pos++] & 0xFF;
            cell.dataDescriptor = data[pos++] & 0xFF;
            if ((cell.refsDescriptor & 0x10) != 0) {
                throw new IllegalArgumentException("Cells with cached hashes are not supported");
            }
            int refs = cell.refsDescriptor & 0x7;
            // Rounds the descriptor up: 5 gives 3 bytes, 4 gives 2.
            int dataLength = (cell.dataDescriptor + 1) / 2;
            cell.data = new byte[dataLength];
            System.arraycopy(data, pos, cell.data, 0, dataLength);
            pos += dataLength;
            cell.refs = new int[refs];
            for (int j = 0; j < refs; j++) {
                cell.refs[j] = readInt(data, pos, refSize);
                pos += refSize;
            }
            bag.cells.add(cell);
        }
        return bag;
    }

    private static byte[] serialize(ArrayList<Cell> cells) {
        // Field widths are the smallest that fit; 300 cells need a 2-byte refSize. Each cell adds
        // its data, two descriptor bytes and its references to dataSize.
        int refSize = bytesFor(cells.size());
        int dataSize = 0;
        for (Cell cell : cells) {
            dataSize += cell.data.length + 2 + cell.refs.length * refSize;
        }
        int offsetSize = Math.max(1, bytesFor(dataSize));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeInt(out, MAGIC, 4);
        // The 0x80 index bit stays clear, so no index is written.
        out.write(0x40 | refSize);
        out.write(offsetSize);
        writeInt(out, cells.size(), refSize);
        writeInt(out, 1, refSize);
        writeInt(out, 0, refSize);
        writeInt(out, dataSize, offsetSize);
        writeInt(out, 0, refSize);
        for (Cell cell : cells) {
            out.write(cell.refsDescriptor);
            out.write(cell.dataDescriptor);
            out.write(cell.data, 0, cell.data.length);
            for (int ref : cell.refs) {
                writeInt(out, ref, refSize);
            }
        }
        byte[] boc = out.toByteArray();
        // The checksum covers every byte written so far and is appended low byte first.
        int crc = crc32c(boc);
        byte[] result = new byte[boc.length + 4];
        System.arraycopy(boc, 0, result, 0, boc.length);
        result[boc.length] = (byte) crc;
        result[boc.length + 1] = (byte) (crc >>> 8);
        result[boc.length + 2] = (byte) (crc >>> 16);
        result[boc.length + 3] = (byte) (crc >>> 24);
        return result;
    }

    /**
     * Big-endian; a 4-byte read can come back negative, which still matches MAGIC because both are
     * ints.
     */
    private static int readInt(byte[] data, int pos, int size) {
        int value = 0;
        for (int i = 0; i < size; i++) {
            value = value << 8 | data[pos + i] & 0xFF;
        }
        return value;
    }

    private static void writeInt(ByteArrayOutputStream out, int value, int size) {
        for (int i = size - 1; i >= 0; i--) {
            out.write((value >>> (i * 8)) & 0xFF);
        }
    }

    /**
     * Each table entry is byte i put through eight shift-and-xor steps; the running value starts
     * at all ones and is inverted at the end.
     */
    private static int crc32c(byte[] data) {
        if (crcTable == null) {
            int[] table = new int[256];
            for (int i = 0; i < 256; i++) {
                int crc = i;
                for (int j = 0; j < 8; j++) {
                    crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x82F63B78 : crc >>> 1;
                }
                table[i] = crc;
            }
            crcTable = table;
        }
        int crc = 0xFFFFFFFF;
        for (byte b : data) {
            crc = (crc >>> 8) ^ crcTable[(crc ^ b) & 0xFF];
        }
        return ~crc;
    }

    /**
     * Smallest width from 1 to 4 bytes: 0 and 255 give 1, 256 gives 2.
     */
    private static int bytesFor(int value) {
        int size = 1;
        while (size < 4 && value >>> (size * 8) != 0) {
            size++;
        }
        return size;
    }

    private static final class Bag {
        ArrayList<Cell> cells = new ArrayList<Cell>();
        int root;
    }

    /**
     * refs are indices into the same list; descriptors are written back unchanged.
     */
    private static final class Cell {
        byte[] data;
        int[] refs;
        int refsDescriptor;
        int dataDescriptor;
    }
}
