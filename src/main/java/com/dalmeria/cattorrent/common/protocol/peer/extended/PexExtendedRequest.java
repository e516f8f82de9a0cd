/*
 * Exchanges peer lists in compact form: each peer takes 6 bytes, a 4-byte IPv4 address then a
 * 2-byte big-endian port, packed into the bencoded string under added. Parsing turns that string
 * back into socket addresses and ignores every other key. toTransmit rebuilds the string from the
 * held immutable list and frames it with ids 20 and 1, the ut_pex id this client advertises in its
 * handshake.
 */
package com.dalmeria.cattorrent.common.protocol.peer.extended;

import com.google.common.collect.ImmutableList;
import com.google.common.primitives.Ints;
import com.dalmeria.cattorrent.common.bencode.BEncodeParser;
import com.dalmeria.cattorrent.common.bencode.BEncodeValue;
import com.dalmeria.cattorrent.common.bencode.BEncodeWriter;
import com.dalmeria.cattorrent.common.bencode.InvalidBEncodingException;
import com.dalmeria.cattorrent.common.protocol.peer.ExtendedRequest;
import com.dalmeria.cattorrent.common.protocol.peer.RequestType;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PexExtendedRequest implements ExtendedRequest {
    public static final String ADDED = "added";

    private final List<SocketAddress> peers;

    public PexExtendedRequest(ByteBuf message) throws IOException, InvalidBEncodingException {
        final Map<String, BEncodeValue> map = BEncodeParser.parse(BEncodeParser.toNioBuffer(message));
        ImmutableList.Builder<SocketAddress> peers = ImmutableList.builder();
        if (map.containsKey(ADDED)) {
            // Turns the added string back into bytes so it can be read six bytes at a time.
            final byte[] added = map.get(ADDED).getString().getBytes(BEncodeWriter.ISO_SHARSET);
            final ByteBuffer buffer = ByteBuffer.wrap(added);
            // A trailing group shorter than 6 bytes is ignored, so 14 bytes yield two peers.
            while (buffer.remaining() >= 6) {
                final int ip = buffer.getInt();
                // Masking lifts the signed short into 0..65535: bytes C8 D5 read as -14123 and
                // become port 51413.
                final int port = buffer.getShort() & 0xFFFF;
                // Ints.toByteArray gives back the four address bytes in big-endian order, the
                // order they were read.
                final InetAddress inetAddress = InetAddress.getByAddress(Ints.toByteArray(ip));
                peers.add(new InetSocketAddress(inetAddress, port));
            }
        }
        this.peers = peers.build();
    }

    public PexExtendedRequest(List<SocketAddress> peers) {
        // The caller's list is copied, so later changes to it do not reach this request.
        this.peers = ImmutableList.copyOf(peers);
    }

    public List<SocketAddress> getPeers() {
        return peers;
    }

    @Override
    public byte[] toTransmit() throws IOException {
        try {
            Map<String, BEncodeValue> map = new HashMap<>();
            // Six bytes per peer; each entry is cast to InetSocketAddress, and its address bytes
            // then its port are written.
            final ByteBuffer peersCompact = ByteBuffer.allocate(peers.size()*6);
            for (SocketAddress peer : peers) {
                peersCompact.put(((InetSocketAddress)peer).getAddress().getAddress());
                peersCompact.putShort((short)(((InetSocketAddress)peer).getPort() & 0xFFFF));
            }
            // The compact bytes travel as a bencoded string built through an ISO charset.
            map.put(ADDED, new BEncodeValue(new String(peersCompact.array(), BEncodeValue.ISO_CHARSET)));
            byte[] data = BEncodeWriter.writeOut(map);
            // The header is the prefix plus ids 20 and 1; the prefix counts the two id bytes and
            // the dictionary.
            ByteBuffer bb = ByteBuffer.allocate(data.length + 6);
            bb.putInt(data.length + 2);
            bb.put((byte) 20);
            bb.put((byte) 1);
            bb.put(data);
            return bb.array();
        } catch (InvalidBEncodingException e) {
            throw new IOException(e);
        }
    }

    @Override
    public RequestType getType() {
        return RequestType.EXTENDED;
    }
}
