/*
 * Parses the tracker's reply to a connect request, yielding the echoed transaction id and the
 * connection id that later announce requests carry.
 */
package com.dalmeria.cattorrent.tracker;

import com.dalmeria.cattorrent.common.protocol.ProtocolException;

import io.netty.buffer.ByteBuf;

public class ConnectResponse {
    private final int transactionId;
    private final long connectionId;

    public ConnectResponse(ByteBuf buffer) throws ProtocolException {
        int size = buffer.readableBytes();
        final int action = buffer.readInt();
        // 16 bytes hold action, transaction id and the 8-byte connection id; action is read first,
        // so a buffer under 4 bytes throws from Netty before this check runs.
        if (action != 0 || size < 16) {
            throw new ProtocolException("Invalid packet");
        }
        transactionId = buffer.readInt();
        connectionId = buffer.readLong();
    }

    public int getTransactionId() {
        return transactionId;
    }

    public long getConnectionId() {
        return connectionId;
    }
}
