/*
 * Carries one block of a piece, with its piece index and byte offset, and frames it as a
 * length-prefixed piece message.
 */
package com.dalmeria.cattorrent.common.protocol.peer;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.nio.ByteBuffer;

public class PieceRequest implements PeerRequest {
    private final int index;
    private final int begin;
    private final ByteBuf data;

    public PieceRequest(int index, int begin, ByteBuf data) {
        this.index = index;
        this.begin = begin;
        this.data = data;
    }

    public ByteBuf getData() {
        return data;
    }

    @Override
    public RequestType getType() {
        return RequestType.PIECE;
    }

    @Override
    public byte[] toTransmit() throws IOException {
        // Thirteen bytes cover the 4-byte length prefix, the id byte and the two ints. The prefix
        // counts 9 plus the block, so a 16384-byte block gives prefix 16393 and a 16397-byte
        // array.
        final ByteBuffer bb = ByteBuffer.allocate(data.readableBytes() + 13);
        bb.putInt(data.readableBytes() + 9);
        bb.put((byte) RequestType.PIECE.getRequestCode());
        bb.putInt(index);
        bb.putInt(begin);
        bb.put(data.array());
        return bb.array();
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
                ", blockSize=" + data.readableBytes() +
                '}';
    }
}
