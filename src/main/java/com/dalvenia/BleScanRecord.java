package com.dalvenia;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The AD structures of a BLE advertisement (length byte, type byte, data) as the scan callback
 * reads them: the manufacturer ids in record order, and the data after the first one.
 */
public class BleScanRecord {
    private static final int TYPE_MANUFACTURER_DATA = 0xFF;

    private final List<Integer> manufacturerIds = new ArrayList<Integer>();
    /**
     * Stays empty when no manufacturer structure is read.
     */
    private byte[] defaultManufacturerData = new byte[0];

    /**
     * Each AD structure is a length byte, then that many bytes counting the type byte, so the next
     * one starts at pos + length + 1. Zero padding or a cut-short structure ends the walk, and
     * everything after it is dropped.
     */
    public static BleScanRecord parseFromBytes(byte[] scanRecord) {
        BleScanRecord record = new BleScanRecord();
        int pos = 0;
        while (pos < scanRecord.length) {
            int length = scanRecord[pos] & 0xFF;
            // a zero length is padding, and a structure that runs past the end is not read
            if (length == 0 || pos + length >= scanRecord.length) {
                break;
            }
            // manufacturer data: a 2-byte little-endian id, then that manufacturer's data
            if ((scanRecord[pos + 1] & 0xFF) == TYPE_MANUFACTURER_DATA && length >= 3) {
                if (record.manufacturerIds.isEmpty()) {
                    // Only the first manufacturer structure keeps its data: the bytes after
                    // length, type and the 2 id bytes. With 4, ff, 02, a4, 10 that is {0x10}; a
                    // length of 3 gives an empty array.
                    record.defaultManufacturerData = Arrays.copyOfRange(scanRecord, pos + 4, pos + length + 1);
                }
                // The id is little-endian: 02 a4 gives 0xa402.
                record.manufacturerIds.add((scanRecord[pos + 2] & 0xFF) | ((scanRecord[pos + 3] & 0xFF) << 8));
            }
            pos += length + 1;
        }
        return record;
    }

    /**
     * A new array on each call, in record order; duplicates are kept.
     */
    public int[] getManufacturerIds() {
        int[] ids = new int[manufacturerIds.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = manufacturerIds.get(i);
        }
        return ids;
    }

    /**
     * This is the held array itself, not a copy.
     */
    public byte[] getDefaultManufacturerData() {
        return defaultManufacturerData;
    }
}
