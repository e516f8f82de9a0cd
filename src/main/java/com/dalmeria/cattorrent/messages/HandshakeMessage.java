/*
 * Reads and writes the peer handshake: a one-byte protocol string length, the string in
 * ISO-8859-1, 8 reserved bytes, the 20-byte info hash and the 20-byte peer id. Incoming handshakes
 * are parsed from a Netty buffer in that order. Outgoing handshakes are built from an info hash
 * and a peer id, using the standard protocol string and fixed reserved bytes.
 */
package com.dalmeria.cattorrent.messages;

import com.dalmeria.cattorrent.io.BytesCodec;
import com.dalmeria.cattorrent.metainfo.TorrentParser;
import io.netty.buffer.ByteBuf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class HandshakeMessage implements Message {
    /**
     * Byte 5 holds 0x10, the bit that supportsExtensions tests, so handshakes built here advertise
     * it.
     */
    private static final byte[] HANDSHAKE_RESERVED = {0, 0, 0, 0, 0, 0x10, 0, 0};
    private final String protocolString;
    private final byte[] reserved;
    private final byte[] infoHash;
    private final byte[] peerId;

    public HandshakeMessage(ByteBuf buf) {
        // The first byte is read unsigned, so lengths up to 255 work; any field running past the
        // readable bytes makes readBytes throw IndexOutOfBoundsException.
        byte[] bytes = new byte[buf.readUnsignedByte()];
        buf.readBytes(bytes);
        this.protocolString = new String(bytes, TorrentParser.ISO_8859_1);
        this.reserved = new byte[8];
        buf.readBytes(reserved);
        this.infoHash = new byte[20];
        buf.readBytes(infoHash);
        this.peerId = new byte[20];
        buf.readBytes(peerId);
    }

    private HandshakeMessage(String protocolString, byte[] reserved, byte[] infoHash, byte[] peerId) {
        this.protocolString = protocolString;
        this.reserved = reserved;
        this.infoHash = infoHash;
        this.peerId = peerId;
    }

    public HandshakeMessage(byte[] infoHash, byte[] peerId) {
        // With the 19-character string, the encoded handshake is 1 + 19 + 8 + 20 + 20 = 68 bytes.
        this("BitTorrent protocol", HANDSHAKE_RESERVED, infoHash, peerId);
    }

    @Override
    public MessageType getType() {
        return MessageType.HANDSHAKE;
    }

    @Override
    public byte[] encode() throws IOException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // write(int) emits only the low eight bits of the length.
        stream.write(protocolString.length());
        stream.write(protocolString.getBytes(TorrentParser.ISO_8859_1));
        stream.write(reserved);
        stream.write(infoHash);
        stream.write(peerId);
        return stream.toByteArray();
    }

    public boolean supportsExtensions() {
        // Masks bit 0x10 of reserved byte 5.
        return (reserved[5] &0x10) > 0;
    }

    public String getInfoHashHex() {
        return BytesCodec.toHex(infoHash);
    }

    public byte[] getPeerId() {
        return peerId;
    }

    @Override
    public String toString() {
        return "HandshakeRequest{" +
                "protocolString='" + protocolString + '\'' +
                ", reserved=" + Arrays.toString(reserved) +
                ", infoHash=" + Arrays.toString(infoHash) +
                ", peerId=" + Arrays.toString(peerId) +
                '}';
    }

}
