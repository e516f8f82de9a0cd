/*
 * Encodes the choke message as a 5-byte frame: a big-endian length prefix of 1 followed by the
 * choke id byte, with no payload.
 */
package com.dalmeria.cattorrent.messages;

import java.nio.ByteBuffer;

public class ChokeMessage implements Message {
    @Override
    public MessageType getType() {
        return MessageType.CHOKE;
    }

    @Override
    public byte[] encode() {
        ByteBuffer b = ByteBuffer.allocate(5);
        b.putInt(1);
        b.put((byte) MessageType.CHOKE.getId());
        return b.array();
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }
}
