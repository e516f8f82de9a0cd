/*
 * Builds and reads the extension handshake, a bencoded dictionary of listening port, client
 * version, extension name-to-id map, request queue depth and metadata size. One constructor parses
 * a peer's dictionary and fills in defaults for absent keys. The other describes this client with
 * fixed extension ids. Parsed values are read through the getters. toTransmit frames the
 * dictionary behind a length prefix and the ids 20 and 0.
 */
package com.dalmeria.cattorrent.common.protocol.peer.extended;

import com.google.common.collect.ImmutableMap;
import com.dalmeria.cattorrent.common.Torrent;
import com.dalmeria.cattorrent.common.bencode.BEncodeParser;
import com.dalmeria.cattorrent.common.bencode.BEncodeValue;
import com.dalmeria.cattorrent.common.bencode.BEncodeWriter;
import com.dalmeria.cattorrent.common.bencode.InvalidBEncodingException;
import com.dalmeria.cattorrent.common.protocol.peer.ExtendedRequest;
import com.dalmeria.cattorrent.common.protocol.peer.RequestType;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class HandshakeExtendedRequest implements ExtendedRequest {
    public static final String REQUEST_QUEUE = "reqq";
    private static final String METADATA_SIZE = "metadata_size";
    public static final String VERSION = "v";
    public static final String PORT = "p";
    public static final String EXTENDED_REQUEST_TYPES_MAP = "m";
    public static final String UT_METADATA = "ut_metadata";
    public static final String UT_PEX = "ut_pex";

    private final int port;
    private final String versionString;
    /**
     * Null for a parsed handshake; only toString reads it.
     */
    private final InetAddress ipaddress;
    private final Map<String, Integer> extendedRequestTypes;
    private final int requestQueue;
    private final int metadataSize;

    public HandshakeExtendedRequest(ByteBuf message) throws IOException, InvalidBEncodingException {
        // The whole message body is decoded as one dictionary, and each optional key below falls
        // back to a default when absent.
        final Map<String, BEncodeValue> valueMap = BEncodeParser.parse(BEncodeParser.toNioBuffer(message));
        // Long values are narrowed to int by cast; -1 marks a peer that sent no port.
        if (valueMap.containsKey(PORT)) {
            port = (int) valueMap.get(PORT).getLong();
        } else {
            port = -1;
        }
        if (valueMap.containsKey(VERSION)) {
            versionString = valueMap.get(VERSION).getString(Torrent.UTF_CHARSET);
        } else {
            versionString = "";
        }
        this.ipaddress = null;
        // Copies the peer's extension name-to-id map into an immutable map, narrowing each id to
        // int; without m the map is empty.
        final ImmutableMap.Builder<String, Integer> builder = ImmutableMap.builder();
        if (valueMap.containsKey(EXTENDED_REQUEST_TYPES_MAP)) {
            for (Map.Entry<String, BEncodeValue> entry : valueMap.get(EXTENDED_REQUEST_TYPES_MAP).getMap().entrySet()) {
                builder.put(entry.getKey(), (int) entry.getValue().getLong());
            }
        }
        this.extendedRequestTypes = builder.build();
        if (valueMap.containsKey(REQUEST_QUEUE)) {
            this.requestQueue = (int) valueMap.get(REQUEST_QUEUE).getLong();
        } else {
            // Ten is the depth assumed when reqq is absent, the same value this client uses for
            // itself.
            this.requestQueue = 10;
        }
        if (valueMap.containsKey(METADATA_SIZE)) {
            this.metadataSize = (int) valueMap.get(METADATA_SIZE).getLong();
        } else {
            // Zero stands for an unknown size, and toTransmit then leaves metadata_size out.
            this.metadataSize = 0;
        }
    }

    /**
     * Describes this client: ut_pex gets id 1 and ut_metadata gets id 3. These are the ids
     * toTransmit writes, and 1 is the id PexExtendedRequest puts in its header.
     */
    public HandshakeExtendedRequest(InetAddress yourip, int localPort, int metadataSize) {
        this.port = localPort;
        this.metadataSize = metadataSize;
        this.versionString = "CaTorrent 0.0.0";
        this.ipaddress = yourip;
        this.extendedRequestTypes = ImmutableMap.of(
                UT_PEX, 1,
                UT_METADATA, 3
        );
        this.requestQueue = 10;
    }

    public String getVersionString() {
        return versionString;
    }

    public Map<String, Integer> getExtendedRequestTypes() {
        return extendedRequestTypes;
    }

    public int getMetadataSize() {
        return metadataSize;
    }

    public int getRequestQueue() {
        return requestQueue;
    }

    @Override
    public byte[] toTransmit() throws IOException {
        try {
            Map<String, BEncodeValue> map = new HashMap<>();
            map.put(PORT, new BEncodeValue(port));
            map.put(VERSION, new BEncodeValue(versionString));
            // Writes port, version, the fixed extension ids and, once known, the metadata size;
            // the request queue and address are not sent.
            map.put(EXTENDED_REQUEST_TYPES_MAP, new BEncodeValue(ImmutableMap.of(
                    UT_PEX, new BEncodeValue(Integer.valueOf(1)),
                    UT_METADATA, new BEncodeValue(Integer.valueOf(3)))));
            if (metadataSize > 0) {
                map.put(METADATA_SIZE, new BEncodeValue(metadataSize));
            }
            byte[] data = BEncodeWriter.writeOut(map);
            // Six extra bytes hold the 4-byte prefix plus ids 20 and 0, and the prefix counts
            // those two ids. A 50-byte dictionary gives prefix 52 and 56 bytes in total.
            ByteBuffer bb = ByteBuffer.allocate(data.length + 6);
            bb.putInt(data.length + 2);
            bb.put((byte) 20);
            bb.put((byte) 0);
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

    @Override
    public String toString() {
        return "HandshakeExtendedRequest{" +
                "port=" + port +
                ", versionString='" + versionString + '\'' +
                ", ipaddress=" + ipaddress +
                ", requestQueue=" + requestQueue +
                ", metadataSize=" + metadataSize +
                ", extendedRequestTypes=" + extendedRequestTypes +
                '}';
    }
}
