/*
 * Builds the 16-byte UDP tracker connect packet: a fixed protocol constant, action 0 and the
 * caller's transaction id, all big-endian.
 */
package com.dalmeria.cattorrent.tracker;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

public class ConnectRequest {
    private final int transactionId;

    public ConnectRequest(final int transactionId) {
        this.transactionId = transactionId;
    }

    public ByteBuf encode() {
        final ByteBuf buffer = Unpooled.buffer(16, 16);

        // Write the magic constant that identifies bittorrent protocol
        buffer.writeLong(0x41727101980L);

        // Write connect action
        buffer.writeInt(0);
        // The tracker echoes this id, and ConnectResponse exposes it so the reply can be matched
        // to this request.
        buffer.writeInt(transactionId);
        return buffer;
    }
}
