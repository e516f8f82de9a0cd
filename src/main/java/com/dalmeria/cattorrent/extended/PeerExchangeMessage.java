/*
 * Carries a peer-exchange message listing peer addresses in the compact "added" form. The parsing
 * constructor decodes that string into socket addresses, and encode packs the held list back into
 * the same 6-byte-per-peer layout inside a length-prefixed extended frame. The list is immutable
 * in both directions, and outgoing frames carry the id the receiving peer chose for this
 * extension.
 */
package com.dalmeria.cattorrent.extended;

import com.google.common.collect.ImmutableList;
import com.dalmeria.cattorrent.messages.MessageType;
import com.dalmeria.cattorrent.messages.PeerMessage;
import com.google.common.primitives.Ints;
import com.dalmeria.cattorrent.common.bencode.BEncoder;
import com.dalmeria.cattorrent.common.bencode.BencodeValue;
import com.dalmeria.cattorrent.common.bencode.InvalidBEncodingException;
import com.dalmeria.cattorrent.common.bencode.BEncodeParser;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PeerExchangeMessage implements PeerMessage {
    private final List<SocketAddress> peers;
    /**
     * The receiver's ut_pex id for outgoing messages; parsed messages leave it at 0.
     */
    private int extendedMessageId;

    /**
     * Only the "added" key is read, and any other key in the dictionary is ignored.
     */
    public PeerExchangeMessage(final ByteBuf buffer) throws IOException, InvalidBEncodingException {
        final ByteBuffer byteBuffer = BEncodeParser.readBuffer(buffer);
        final Map<String, BencodeValue> peersMap = BEncodeParser.parse(byteBuffer);


        ImmutableList.Builder<SocketAddress> builder = ImmutableList.builder();
        if (peersMap.containsKey("added")) {
            // The compact peer string is turned back into bytes with the bencode charset,
            // mirroring how encode builds that string.
            final ByteBuffer peersBuffer = ByteBuffer.wrap(peersMap.get("added").asString().getBytes(BEncoder.CHARSET));
            // Each entry is 6 bytes, a 4-byte IPv4 address and a 2-byte port in network order;
            // leftover bytes short of 6 are dropped, so 20 bytes give 3 peers.
            while (peersBuffer.remaining() >= 6) {
                final int ipAddress = peersBuffer.getInt();
                // Masking keeps ports above 32767 positive: 0xC8D5 reads as 51413, not -14123.
                final int port = peersBuffer.getShort() & 0xFFFF;
                final InetAddress inetAddress = InetAddress.getByAddress(Ints.toByteArray(ipAddress));
                builder.add(new InetSocketAddress(inetAddress, port));
            }
        }
        peers = builder.build();
    }


    public PeerExchangeMessage(final List<SocketAddress> peers, int extendedMessageId) {
        // Copied into an immutable list, so later changes to the caller's list do not show here.
        this.peers = ImmutableList.copyOf(peers);
        this.extendedMessageId = extendedMessageId;
    }

    @Override
    public MessageType getType() {
        return MessageType.EXTENDED;
    }

    @Override
    public byte[] encode() throws IOException {
        try {
            final Map<String, BencodeValue> added = new HashMap<> ();
            // Six bytes per peer, so every entry must be an InetSocketAddress holding a 4-byte
            // IPv4 address: a 16-byte IPv6 address would overflow this buffer, and any other
            // SocketAddress fails the cast.
            final ByteBuffer peersBuffer = ByteBuffer.allocate(6 * peers.size());
            for (SocketAddress socketAddress : peers) {
                peersBuffer.put(((InetSocketAddress)socketAddress).getAddress().getAddress());
                peersBuffer.putShort((short)(((InetSocketAddress)socketAddress).getPort() & 0xFFFF));
            }
            // An empty peer list still sends an "added" key, holding an empty string.
            added.put("added", new BencodeValue(new String(peersBuffer.array(), BencodeValue.CHARSET)));
            final byte[] messageBytes = BEncoder.encode(added);
            final ByteBuffer buffer = ByteBuffer.allocate(4 + 1 + 1 + messageBytes.length);
            // The prefix counts the message id, the extended id and the dictionary, but not its
            // own four bytes.
            buffer.putInt(messageBytes.length + 2);
            buffer.put((byte) MessageType.EXTENDED.getId());
            buffer.put((byte)extendedMessageId); // the receiving peer's ut_pex id from its handshake
            buffer.put(messageBytes);

            return buffer.array();
        } catch (InvalidBEncodingException ex) {
            throw new IOException(ex);
        }
    }

    public List<SocketAddress> getPeers() {
        return peers;
    }

}
