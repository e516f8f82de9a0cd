/*
 * Holds a 20-byte DHT identifier with a cached array hash, and measures how long a prefix two ids
 * share.
 */
package com.dalmeria.cattorrent.dht.model;

import com.dalmeria.cattorrent.common.bencode.BencodeValue;
import com.dalmeria.cattorrent.io.BytesCodec;
import com.dalmeria.cattorrent.io.Sha1Digest;

import java.util.Arrays;
import java.util.Random;

public class NodeId {

    private final byte[] bytes;
    private final int hash;

    public NodeId() {
        byte[] bs = new byte[20];
        new Random().nextBytes(bs);
        this.bytes = Sha1Digest.sha1(bs);
        this.hash = Arrays.hashCode(bytes);
    }

    public NodeId(String data) {
        if (data.length() != 20) {
            throw new IllegalArgumentException("Invalid key length");
        }
        // Only the char count is checked; the resulting byte length depends on
        // BencodeValue.CHARSET.
        bytes = data.getBytes(BencodeValue.CHARSET);
        this.hash = Arrays.hashCode(bytes);
    }

    public NodeId(byte[] byteId) {
        if (byteId.length != 20) {
            throw new IllegalArgumentException("Invalid key length");
        }
        bytes = Arrays.copyOf(byteId, 20);
        this.hash = Arrays.hashCode(byteId);
    }

    /**
     * Returns the position of the highest set bit, from 7 for 0x80 down to 0 for 0x01, and -1 for
     * zero.
     */
    private int highestBit(byte b) {
        int mask = 0x80;
        int lead = 7;
        while (lead >= 0) {
            if ((b & mask) != 0) {
                return lead;
            }
            mask >>>= 1;
            lead--;
        }

        return -1;
    }

    /**
     * Returns the 1-based position of the first differing bit, so a larger value means a closer
     * id. XOR 0x80 in byte 0 gives 1, XOR 0x01 gives 8, and XOR 0x40 in byte 1 gives 8 + 2 = 10.
     * Identical ids give -1.
     */
    public int distance(NodeId key) {
        int byteCounter = 0;
        int bitCounter;
        while (byteCounter < bytes.length) {
            byte b = (byte) (bytes[byteCounter] ^ key.bytes[byteCounter]);
            if (b != 0) {
                bitCounter = 8 * byteCounter;
                bitCounter += 8 - highestBit(b);
                return bitCounter;
            } else {
                byteCounter++;
            }
        }
        return -1;
    }

    /**
     * Keeps only whole bytes of the prefix and randomizes the rest. Length 20 keeps 2 bytes plus
     * 18 random ones; length 160 copies all 20.
     */
    NodeId withPrefixLength(int length) {
        int numBytesKept = length / 8;

        int numSuffixBytes = 20 - numBytesKept;
        byte[] suffix = new byte[numSuffixBytes];
        new Random().nextBytes(suffix);
        byte[] result = new byte[20];
        System.arraycopy(bytes, 0, result, 0, numBytesKept);
        System.arraycopy(suffix, 0, result, numBytesKept, numSuffixBytes);
        return new NodeId(result);
    }

    public String asString() {
        return new String(bytes, BencodeValue.CHARSET);
    }

    public byte[] toByteArray() {
        return Arrays.copyOf(bytes, 20);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        NodeId key = (NodeId) o;

        return Arrays.equals(this.bytes, key.bytes);

    }

    @Override
    public int hashCode() {
        return hash;
    }

    @Override
    public String toString() {
        return "Key{" + BytesCodec.encode(bytes) + "}";
    }
}
