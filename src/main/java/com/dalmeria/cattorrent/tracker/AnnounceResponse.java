/*
 * Parses a UDP tracker announce reply into the transaction id, the re-announce interval and the
 * list of peer addresses. A full reply has a 20-byte header followed by 6-byte peer entries. A
 * shorter but valid reply falls back to a 30-second interval and no peers.
 */
package com.dalmeria.cattorrent.tracker;

import com.dalmeria.cattorrent.common.protocol.ProtocolException;
import com.google.common.primitives.Ints;

import io.netty.buffer.ByteBuf;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AnnounceResponse {
    private int transactionId;
    private final int interval;
    private final List<SocketAddress> peers;

    public AnnounceResponse(final ByteBuf buffer) throws ProtocolException, UnknownHostException {
        final int size = buffer.readableBytes();
        // action and transactionId are read before any check, so a buffer with fewer than 8
        // readable bytes throws from Netty instead of raising ProtocolException.
        final int action = buffer.readInt();
        transactionId = buffer.readInt();
        if (action != 1) {
            throw new ProtocolException("Invalid packet");
        }
        // 20 bytes cover action, transaction id, interval, leechers and seeders; anything shorter
        // takes the else branch.
        if (size >= 20) {
            interval = buffer.readInt();
            buffer.readInt(); // leechers
            buffer.readInt(); // seeders
            // Peers are 6 bytes each, and a partial trailing entry is ignored: 33 remaining bytes
            // give 5 peers.
            final int peersAmount  = buffer.readableBytes() / 6;
            peers = new ArrayList<>(peersAmount);
            for (int i = 0; i < peersAmount; i++) {
                final int ipAddress = buffer.readInt();
                final int port = buffer.readUnsignedShort();
                final InetAddress inetAddress = InetAddress.getByAddress(Ints.toByteArray(ipAddress));
                // Entries with port 0 are skipped, so the list can hold fewer than peersAmount
                // addresses.
                if (port > 0) {
                    peers.add(new InetSocketAddress(inetAddress, port));
                }
            }
        }
        else {
            this.interval = 30; // default value
            peers = Collections.emptyList();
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
