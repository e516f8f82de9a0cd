/*
 * Parses a UDP tracker announce response: after checking for action 1 and a 20-byte minimum
 * header, it keeps the transaction id and interval, skips the leecher and seeder counts, and
 * decodes the remaining bytes as IPv4 peer addresses.
 */
package com.dalmeria.cattorrent.common.protocol.tracker;

import com.google.common.primitives.Ints;
import com.dalmeria.cattorrent.common.protocol.ProtocolException;

import io.netty.buffer.ByteBuf;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class UDPAnnounceReply {
    private static final int action = 1;
    private int transactionId;
    private final int interval;
    private final List<SocketAddress> peers;

    public UDPAnnounceReply(ByteBuf in) throws ProtocolException, UnknownHostException {
        int length = in.readableBytes();
        if (in.readInt() != action || length < 20)
            throw new ProtocolException("Invalid packet");
        transactionId = in.readInt();
        interval = in.readInt();
        /* leechers*/
        in.readInt();
        /* seeders */
        in.readInt();
        // Each peer is a 4-byte address plus a 2-byte port, so 14 bytes left here give 2 peers and
        // the trailing 2 bytes are never read.
        int peerCount = in.readableBytes() / 6;
        peers = new ArrayList<>(peerCount);
        for (int i = 0; i < peerCount; i++) {
            int ip = in.readInt();
            int port = in.readUnsignedShort();
            // Ints.toByteArray gives the 4 big-endian bytes, so every address is IPv4.
            InetAddress inetAddress = InetAddress.getByAddress(Ints.toByteArray(ip));
            peers.add(new InetSocketAddress(inetAddress, port));
        }
    }

    public int getTransactionId() {
        return transactionId;
    }

    public int getInterval() {
        return interval;
    }

    public List<SocketAddress> getPeers() {
        return peers;
    }
}
