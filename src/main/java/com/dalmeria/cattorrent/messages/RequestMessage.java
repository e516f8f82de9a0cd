/*
 * Asks a peer for one block, identified by piece index, byte offset within the piece and block
 * length.
 */
package com.dalmeria.cattorrent.messages;

import java.io.IOException;
import java.nio.ByteBuffer;

public class RequestMessage implements Message {
    private final int index;
    private final int begin;
    private final int length;

    public RequestMessage(int index, int begin, int length) {
        this.index = index;
        this.begin = begin;
        this.length = length;
    }

    @Override
    public MessageType getType() {
        return MessageType.REQUEST;
    }

    @Override
    public byte[] encode() throws IOException {
        // The frame is 17 bytes: a 4-byte prefix whose value, 13, covers the id byte and three
        // 4-byte ints, all written big-endian.
        ByteBuffer b = ByteBuffer.allocate(17);
        b.putInt(13);
        b.put((byte) MessageType.REQUEST.getId());
        b.putInt(index);
        b.putInt(begin);
        b.putInt(length);
        return b.array();
    }

    public int getIndex() {
        return index;
    }

    public int getBegin() {
        return begin;
    }

    public int getLength() {
        return length;
    }

    @Override
    public String toString() {
        return "RequestRequest{" +
                "index=" + index +
                ", begin=" + begin +
                ", length=" + length +
                '}';
    }
}
