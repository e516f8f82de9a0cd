/*
 * Parses a UDP tracker connect response, requiring action 0 and at least 16 bytes; it exposes the
 * transaction id to match against UDPConnectRequest and the connection id to put into
 * UDPAnnounceRequest.
 */
package com.dalmeria.cattorrent.common.protocol.tracker;

import com.dalmeria.cattorrent.common.protocol.ProtocolException;

import io.netty.buffer.ByteBuf;

public class UDPConnectReply {
    private final int transactionId;
    private final long connectionId;

    public UDPConnectReply(ByteBuf in) throws ProtocolException {
        int length = in.readableBytes();
        int action = in.readInt();
        if (action != 0 || length < 16) {
            throw new ProtocolException("Invalid packet");
        }
        transactionId = in.readInt();
        connectionId = in.readLong();
    }

    public int getTransactionId() {
        return transactionId;
    }

    public long getConnectionId() {
        return connectionId;
    }
}
