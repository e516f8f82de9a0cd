/*
 * Carries a peer's bitfield, one bit per piece, either read from a Netty buffer or built from a
 * BitSet. It encodes as a length-prefixed frame holding the bitfield id followed by the packed
 * bits.
 */
package com.dalmeria.cattorrent.messages;

import com.dalmeria.cattorrent.piece.BitSetUtils;
import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.BitSet;

public class BitFieldMessage implements Message {
    private final BitSet bitField;

    /**
     * The number of bits the encoded field spans; decoding sets it to the byte count times eight.
     */
    private final int size;

    public BitFieldMessage(ByteBuf buf, int length) {
        // Rejects a negative length, or one beyond the readable bytes, before anything is read, so
        // the buffer's reader index is untouched when this throws.
        if (length < 0 || length > buf.readableBytes()) {
            throw new IndexOutOfBoundsException("bitfield length " + length
                    + " exceeds readable bytes " + buf.readableBytes());
        }
        byte[] bytes = new byte[length];
        buf.readBytes(bytes);
        this.bitField = BitSetUtils.bytesToBitSet(bytes);
        this.size = length * 8;
    }

    public BitFieldMessage(BitSet bitField, int size) {
        this.bitField = bitField;
        this.size = size;
    }

    @Override
    public MessageType getType() {
        return MessageType.BIT_FIELD;
    }

    @Override
    public byte[] encode() throws IOException {
        // The prefix counts the id byte plus ceil(size/8) bit bytes: size 10 gives 2 bit bytes, a
        // prefix of 3 and a 7-byte frame.
        int length = (int) Math.ceil(((double) size / 8)) + 1;
        ByteBuffer buffer = ByteBuffer.allocate(length + 4)
                                      .putInt(length);
        buffer.put((byte) MessageType.BIT_FIELD.getId());
        buffer.put(BitSetUtils.bitSetToBytes(size, bitField));
        return buffer.array();
    }

    public BitSet getBitField() {
        return bitField;
    }

    @Override
    public String toString() {
        return "BitFieldRequest{" +
                "bitField=" + bitField +
                '}';
    }
}
