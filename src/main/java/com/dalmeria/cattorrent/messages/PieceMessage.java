/*
 * Carries one block of piece data along with its piece index and its byte offset within the piece,
 * encoded as a length-prefixed frame.
 */
package com.dalmeria.cattorrent.messages;

import java.nio.ByteBuffer;

public class PieceMessage implements Message {
    private final int index;
    private final int begin;
    private final ByteBuffer block;

    public PieceMessage(int index, int begin, ByteBuffer block) {
        this.index = index;
        this.begin = begin;
        this.block = block;
    }

    @Override
    public MessageType getType() {
        return MessageType.PIECE;
    }

    @Override
    public byte[] encode() {
        // The frame is the block capacity plus 13 bytes: 4 for the prefix, 1 for the id, 4 for the
        // index and 4 for the begin offset. A 16384-byte block gives a prefix of 16393 and 16397
        // bytes in all.
        ByteBuffer b = ByteBuffer.allocate(block.capacity() + 13);
        b.putInt(block.capacity() + 9);
        b.put((byte) MessageType.PIECE.getId());
        b.putInt(index);
        b.putInt(begin);
        // Copies the block from its position to its limit and advances the block's position.
        b.put(block);
        return b.array();
    }

    public ByteBuffer getBlock() {
        return block;
    }

    public int getIndex() {
        return index;
    }

    public int getBegin() {
        return begin;
    }

    @Override
    public String toString() {
        return "PieceRequest{" +
                "index=" + index +
                ", begin=" + begin +
                ", blockSize=" + block.capacity() +
                '}';
    }
}
