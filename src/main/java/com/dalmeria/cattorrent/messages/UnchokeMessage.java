/*
 * Encodes the unchoke message as a 5-byte frame: a big-endian length prefix of 1 followed by the
 * unchoke id byte, with no payload.
 */
package com.dalmeria.cattorrent.messages;

import java.io.IOException;
import java.nio.ByteBuffer;

public class UnchokeMessage implements Message {
    @Override
    public MessageType getType() {
        return MessageType.UNCHOKE;
    }

    @Override
    public byte[] encode() throws IOException {
        ByteBuffer b = ByteBuffer.allocate(5);
        b.putInt(1);
        b.put((byte) MessageType.UNCHOKE.getId());
        return b.array();
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }
}
