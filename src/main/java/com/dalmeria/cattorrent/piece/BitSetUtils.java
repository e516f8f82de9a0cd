/*
 * Converts between byte arrays and BitSets with the most significant bit of each byte first, so
 * bit 0 is the 0x80 bit of byte 0.
 */
package com.dalmeria.cattorrent.piece;

import java.util.BitSet;

public class BitSetUtils {
    public static BitSet bytesToBitSet(byte[] bytes) {
        BitSet bitSet = new BitSet();
        for (int i = 0; i < bytes.length * 8; i++) {
            if ((bytes[i / 8] & (1 << (7 - (i % 8)))) > 0) {
                bitSet.set(i);
            }
        }
        return bitSet;
    }

    public static byte[] bitSetToBytes(int sizeBits, BitSet bitSet) {
        // Rounds up, so 10 bits need 2 bytes; bits at or past sizeBits are left out.
        byte[] bytes = new byte[(int) Math.ceil((double) sizeBits / 8)];
        for (int i = 0; i < sizeBits; i++) {
            if (bitSet.get(i)) {
                bytes[i / 8] |= 1 << (7 - (i % 8));
            }
        }

        return bytes;
    }
}
