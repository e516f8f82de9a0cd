/*
 * Holds a tracker's peers, re-announce interval and tracker id. The parsing constructor fills all
 * three from a bencoded body. The collection constructor fills only peers, keeping the 1800
 * interval and a null tracker id. toTransmit writes the interval and IPv4 peers only, so the
 * tracker id is never sent back.
 */
package com.dalmeria.cattorrent.tracker;

import com.dalmeria.cattorrent.common.bencode.BEncodeParser;
import com.dalmeria.cattorrent.common.bencode.BEncoder;
import com.dalmeria.cattorrent.common.bencode.BencodeValue;
import com.dalmeria.cattorrent.common.bencode.InvalidBEncodingException;
import com.dalmeria.cattorrent.common.protocol.ProtocolException;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * HTTP tracker announce reply: read from a reply body (a failure reason throws, peers come
 * compact as 6-byte entries or as a list of dictionaries), or built from peers and written
 * compact with toTransmit.
 */
public class TrackerResponse {
    /**
     * Insertion-ordered, and duplicate addresses from a reply are kept once.
     */
    private final Set<SocketAddress> peers = new LinkedHashSet<>();
    private int interval = 1800;
    private String trackerId;

    public TrackerResponse(ByteBuf body) throws IOException, InvalidBEncodingException, ProtocolException {
        Map<String, BencodeValue> reply = BEncodeParser.parse(BEncodeParser.readBuffer(body));
        if (reply.containsKey("failure reason")) {
            throw new ProtocolException(reply.get("failure reason").asString());
        }
        if (reply.containsKey("interval")) {
            // The bencoded long is cast to int, so values above Integer.MAX_VALUE wrap.
            interval = (int) reply.get("interval").asLong();
        }
        if (reply.containsKey("tracker id")) {
            trackerId = reply.get("tracker id").asString();
        }
        BencodeValue list = reply.get("peers");
        if (list == null) {
            return;
        }
        // A string value means the compact form; any other type is read as a list of dictionaries
        // with "ip" and "port" keys.
        if ("String".equals(list.getType())) {
            byte[] compact = list.asString().getBytes(BencodeValue.CHARSET);
            // Reads whole 6-byte entries only; a 13-byte string gives two peers and the last byte
            // is ignored.
            for (int i = 0; i + 6 <= compact.length; i += 6) {
                byte[] ip = {compact[i], compact[i + 1], compact[i + 2], compact[i + 3]};
                // Big-endian port: masking with 0xFF stops sign extension, so bytes 0x1A, 0xE1
                // give 26*256+225 = 6881.
                int port = ((compact[i + 4] & 0xFF) << 8) | (compact[i + 5] & 0xFF);
                peers.add(new InetSocketAddress(InetAddress.getByAddress(ip), port));
            }
        } else {
            for (BencodeValue peer : list.asList()) {
                Map<String, BencodeValue> p = peer.asMap();
                // The String-host constructor of InetSocketAddress tries to resolve the name. A
                // dictionary missing "ip" or "port" throws.
                peers.add(new InetSocketAddress(p.get("ip").asString(), (int) p.get("port").asLong()));
            }
        }
    }

    public TrackerResponse(Collection<InetSocketAddress> peers) {
        this.peers.addAll(peers);
    }

    public ByteBuf toTransmit() throws IOException, InvalidBEncodingException {
        StringBuilder compact = new StringBuilder();
        for (SocketAddress peer : peers) {
            // Every peer added by either constructor is an InetSocketAddress, which this cast
            // depends on.
            InetSocketAddress address = (InetSocketAddress) peer;
            byte[] ip = address.getAddress().getAddress();
            // Only 4-byte addresses are written, matching the 6-byte entries the parser reads;
            // IPv6 peers are dropped.
            if (ip.length == 4) {
                // The port is written high byte first, so 6881 becomes chars 26 and 225, the
                // reverse of the parse above.
                compact.append(new String(ip, BencodeValue.CHARSET))
                        .append((char) (address.getPort() >> 8)).append((char) (address.getPort() & 0xFF));
            }
        }
        Map<String, BencodeValue> reply = new LinkedHashMap<>();
        reply.put("interval", new BencodeValue(interval));
        reply.put("peers", new BencodeValue(compact.toString()));
        return Unpooled.wrappedBuffer(BEncoder.encode(reply));
    }

    /**
     * Returns the live set, so changes made by callers show up in a later toTransmit.
     */
    public Set<SocketAddress> getPeers() {
        return peers;
    }

    public String getTrackerId() {
        return trackerId;
    }

    public int getInterval() {
        return interval;
    }
}
