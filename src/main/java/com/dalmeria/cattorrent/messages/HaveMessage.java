/*
 * Announces that the sender has one piece, as a 9-byte frame: a length prefix of 5, the have id
 * and the big-endian piece index.
 */
package com.dalmeria.cattorrent.messages;

import java.io.IOException;
import java.nio.ByteBuffer;

public class HaveMessage implements Message {
    private final int pieceIndex;

    public HaveMessage(int pieceIndex) {
        this.pieceIndex = pieceIndex;
    }

    @Override
    public MessageType getType() {
        return MessageType.HAVE;
    }

    @Override
    public byte[] encode() throws IOException {
        ByteBuffer b = ByteBuffer.allocate(9);
        b.putInt(5);
        b.put((byte) MessageType.HAVE.getId());
        b.putInt(pieceIndex);
        return b.array();
    }

    public int getPieceIndex() {
        return pieceIndex;
    }
}
