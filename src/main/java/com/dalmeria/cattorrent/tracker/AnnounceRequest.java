/*
 * Builds the UDP tracker announce packet. It carries a connection id such as ConnectResponse
 * returns, the info hash and peer id, transfer counters, an event code and the listening port.
 * encode writes these fields in a fixed big-endian order into one 98-byte buffer.
 */
package com.dalmeria.cattorrent.tracker;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

public class AnnounceRequest {

    private final long connectionId;
    private final int transactionId;
    private final byte[] infoHash; // 20 bytes
    private final byte[] peerId; // 20 bytes
    private final long downloaded;
    private final long left;
    private final long uploaded;
    private final int event;
    private final int port;

    public AnnounceRequest(final long connectionId, final int transactionId, final byte[] infoHash, final byte[] peerId, final long downloaded, final long left, final long uploaded, final int event, final int port) {
        this.connectionId = connectionId;
        this.transactionId = transactionId;
        this.infoHash = infoHash;
        this.peerId = peerId;
        this.downloaded = downloaded;
        this.left = left;
        this.uploaded = uploaded;
        this.event = event;
        this.port = port;
    }

    /**
     * The field sizes add up to the capacity: 8+4+4+20+20+8+8+8+4+4+4+4+2 = 98. infoHash and
     * peerId must be 20 bytes each, because longer arrays exceed the fixed maximum capacity and
     * the write throws.
     */
    public ByteBuf encode(){
        ByteBuf buf = Unpooled.buffer(98, 98);
        buf.writeLong(connectionId);
        // Action 1, the same value AnnounceResponse requires in the reply.
        buf.writeInt(1);
        buf.writeInt(transactionId);
        buf.writeBytes(infoHash);
        buf.writeBytes(peerId);
        buf.writeLong(downloaded);
        buf.writeLong(left);
        buf.writeLong(uploaded);
        buf.writeInt(event);
        buf.writeInt(0);
        buf.writeInt(0);
        buf.writeInt(-1);
        // writeShort keeps the low 16 bits, so any port up to 65535 fits.
        buf.writeShort(port);
        return buf;
    }
}
