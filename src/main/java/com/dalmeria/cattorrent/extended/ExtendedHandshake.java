/*
 * Represents the extension-protocol handshake exchanged with a peer. One constructor parses a
 * received bencoded dictionary into port, client version, extension id map, request queue size and
 * metadata size, filling in defaults for absent keys. The other builds the local handshake to
 * send. encode turns the local side into a length-prefixed extended message carrying the
 * dictionary, while the getters expose what the peer advertised, such as the ids it expects for
 * its extensions.
 */
package com.dalmeria.cattorrent.extended;

import com.google.common.collect.ImmutableMap;
import com.dalmeria.cattorrent.messages.MessageType;
import com.dalmeria.cattorrent.messages.PeerMessage;
import com.dalmeria.cattorrent.common.bencode.BEncodeParser;
import com.dalmeria.cattorrent.common.bencode.BEncoder;
import com.dalmeria.cattorrent.common.bencode.BencodeValue;
import com.dalmeria.cattorrent.common.bencode.InvalidBEncodingException;
import com.dalmeria.cattorrent.metainfo.TorrentParser;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class ExtendedHandshake implements PeerMessage {

    private final int port;
    private final String versionString;
    private final InetAddress ipAddress;
    /**
     * Maps each extension name to the numeric id its sender wants used for that extension; it is
     * immutable in both constructors.
     */
    private final Map<String, Integer> extendedRequestTypes;
    private final int requestQueueSize;
    private final int metadataSize;

    /**
     * Reads the whole bencoded dictionary from buf; integer values are narrowed from long to int,
     * so values beyond the int range wrap.
     */
    public ExtendedHandshake( ByteBuf buf) throws IOException, InvalidBEncodingException {
        Map<String, BencodeValue> bencodeValueMap = BEncodeParser.parse(BEncodeParser.readBuffer(buf));

        // An absent "p" leaves port at -1, a value no real port can have.
        if (bencodeValueMap.containsKey("p")) {
            port = (int) bencodeValueMap.get("p").asLong();
        } else
            port = -1;

        if (bencodeValueMap.containsKey("v")) {
            versionString = bencodeValueMap.get("v").asString(TorrentParser.UTF_8);
        } else versionString = "";

        // Nothing in the parsed dictionary fills the address, so parsed instances always keep null
        // here.
        ipAddress = null;

        ImmutableMap.Builder<String, Integer> builder = ImmutableMap.builder();
        // Each entry of the peer's "m" dictionary maps an extension name to the id the peer
        // expects in later messages; without "m" the map stays empty.
        if (bencodeValueMap.containsKey("m")) {
            final Map<String, BencodeValue> m = bencodeValueMap.get("m").asMap();
            for (Map.Entry<String, BencodeValue> entry : m.entrySet()) {
                builder.put(entry.getKey(), (int) entry.getValue().asLong());
            }
        }
        extendedRequestTypes = builder.build();

        // Without "reqq" the queue size falls back to 10, the same value the sending constructor
        // uses.
        if (bencodeValueMap.containsKey("reqq")) {
            requestQueueSize = (int) bencodeValueMap.get("reqq").asLong();
        } else
            requestQueueSize = 10;

        // A metadata_size of 0 means the peer announced no metadata.
        if (bencodeValueMap.containsKey("metadata_size")) {
            this.metadataSize = (int) bencodeValueMap.get("metadata_size").asLong();
        } else
            metadataSize = 0;

    }

    /**
     * Builds the handshake we send; a metadataSize of 0 or less keeps metadata_size out of
     * encode's output.
     */
    public ExtendedHandshake(InetAddress ipAddress, int port, int metadataSize) {
        this.port = port;
        this.metadataSize = metadataSize;
        this.versionString = "CatTorrent 0.7.0";
        this.ipAddress = ipAddress;
        this.extendedRequestTypes = ImmutableMap.of(
                "ut_pex", 1,
                "ut_metadata", 3);
        this.requestQueueSize = 10;
    }

    @Override
    public MessageType getType() {
        return MessageType.EXTENDED;
    }

    @Override
    public byte[] encode() throws IOException {
        try {
            Map<String, BencodeValue> messageMap = new HashMap<> ();
            messageMap.put("p", new BencodeValue(port));
            messageMap.put("v", new BencodeValue(versionString));
            // The advertised ids come from this literal, not from extendedRequestTypes, so
            // changing an id means editing both this map and the sending constructor.
            Map<String, BencodeValue> extensions = ImmutableMap.of(
                    "ut_pex", new BencodeValue(1),
                    "ut_metadata", new BencodeValue(3));
            messageMap.put("m", new BencodeValue(extensions));
            // Sent once the metadata is known (BEP 9), so peers can request it from us.
            if (metadataSize > 0) {
                messageMap.put("metadata_size", new BencodeValue(metadataSize));
            }

            byte[] messageBytes = BEncoder.encode(messageMap);
            // Four length bytes, the message id, the extended id and the dictionary: a 50-byte
            // dictionary gives a 56-byte array whose prefix is 52, since the prefix excludes its
            // own four bytes.
            ByteBuffer buffer = ByteBuffer.allocate(4 + 1 + 1 + messageBytes.length);

            buffer.putInt(messageBytes.length + 2);
            buffer.put((byte) MessageType.EXTENDED.getId());
            // Extended id 0 marks this as the handshake, whereas MetadataMessage and
            // PeerExchangeMessage write the id the peer advertised.
            buffer.put((byte)0);
            buffer.put(messageBytes);
            return buffer.array();
        } catch (InvalidBEncodingException ex) {
            // Bencoding failures are wrapped so callers only handle the IOException that
            // PeerMessage.encode declares.
            throw new IOException(ex);
        }
    }

    public String getVersionString() {
        return versionString;
    }

    public Map<String, Integer> getExtendedRequestTypes() {
        return extendedRequestTypes;
    }

    public int getRequestQueueSize() {
        return requestQueueSize;
    }

    @Override
    public String toString() {
        return "HandshakeExtendedRequest{" +
                "port=" + port +
                ", versionString='" + versionString + '\'' +
                ", ipaddress=" + ipAddress +
                ", requestQueue=" + requestQueueSize +
                ", metadataSize=" + metadataSize +
                ", extendedRequestTypes=" + extendedRequestTypes +
                '}';
    }
}
