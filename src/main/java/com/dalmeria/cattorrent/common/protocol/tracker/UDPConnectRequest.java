/*
 * Builds the 16-byte UDP connect request that opens the tracker exchange: the fixed protocol
 * connection id, action 0 and a caller-chosen transaction id, which UDPConnectReply echoes back.
 */
package com.dalmeria.cattorrent.common.protocol.tracker;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

public class UDPConnectRequest implements UDPTrackerMessage {
    private static final int action = 0;
    /**
     * Must be initialized to 0x41727101980 in the beginning.
     */
    private static final long connectionId = 0x41727101980L;
    /**
     * Randomized by client.
     */
    private final int transactionId;

    public UDPConnectRequest(int transactionId) {
        this.transactionId = transactionId;
    }

    @Override
    public ByteBuf toTransmit() {
        ByteBuf buf = Unpooled.buffer(16, 16);
        buf.writeLong(connectionId);
        buf.writeInt(action);
        buf.writeInt(transactionId);
        return buf;
    }
}
