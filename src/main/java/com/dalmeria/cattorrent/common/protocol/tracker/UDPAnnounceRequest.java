/*
 * Encodes a UDP tracker announce request into a fixed 98-byte big-endian Netty buffer, in this
 * order: the connection id from the connect reply, action 1, the transaction id the reply will
 * echo, torrent identity, transfer counters, event and listening port. Instances are immutable,
 * and each call to toTransmit builds a new buffer.
 */
package com.dalmeria.cattorrent.common.protocol.tracker;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

public class UDPAnnounceRequest implements UDPTrackerMessage {
    private static final int action = 1;
    /**
     * The connection ID received from the tracker in the connect response.
     */
    private final long connectionId;
    /**
     * The announce response will have the same transaction id.
     */
    private final int transactionId;
    private final byte[] infoHash;
    private final byte[] peerId;
    private final long downloaded;
    private final long left;
    private final long uploaded;
    private final int event;
    private final int port;


    public UDPAnnounceRequest(final long connectionId, final int transactionId,
                              final byte[] infoHash, final byte[] peerId,
                              final long downloaded, final long left, final long uploaded,
                              final int event, final int port) {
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

    @Override
    public ByteBuf toTransmit() {
        //8 connectionId + 4 action + 4 transactionId + 20 infoHash + 20 peerId
        // 8 downloaded + 8 left + 8 uploaded + 4 event + 4 IP + 4 key + 4 numWant + 2 port
        ByteBuf buf = Unpooled.buffer(98, 98);
        buf.writeLong(connectionId);
        buf.writeInt(action);
        buf.writeInt(transactionId);
        buf.writeBytes(infoHash);
        buf.writeBytes(peerId);
        buf.writeLong(downloaded);
        buf.writeLong(left);
        buf.writeLong(uploaded);
        buf.writeInt(event);
        /* IP */
        buf.writeInt(0);
        // The key field is left as 0, and numWant is set to -1, which asks the tracker for its
        // default peer count.
        buf.writeInt(0);
        buf.writeInt(-1);
        buf.writeShort(port);
        return buf;
    }
}
