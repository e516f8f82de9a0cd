/*
 * Carries a metadata exchange message: a message type, a piece number and, when the dictionary has
 * total_size, the raw block that follows the dictionary. Parsing and encoding mirror each other,
 * since total_size is present exactly when a block is. The outgoing extended id comes from the
 * caller and fills the second header byte.
 */
package com.dalmeria.cattorrent.common.protocol.peer.extended;

import com.dalmeria.cattorrent.common.bencode.BEncodeParser;
import com.dalmeria.cattorrent.common.bencode.BEncodeValue;
import com.dalmeria.cattorrent.common.bencode.BEncodeWriter;
import com.dalmeria.cattorrent.common.bencode.InvalidBEncodingException;
import com.dalmeria.cattorrent.common.protocol.peer.ExtendedRequest;
import com.dalmeria.cattorrent.common.protocol.peer.RequestType;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

public class MetadataExtendedRequest implements ExtendedRequest {
    private final int type;
    private final int piece;

    @Nullable
    private final byte[] block;

    /**
     * Zero for a parsed message; only toTransmit uses it.
     */
    private int extendedRequestId;
    /**
     * Stays 0 when a parsed message has no total_size.
     */
    private int totalSize;

    public MetadataExtendedRequest(ByteBuf message) throws IOException, InvalidBEncodingException {
        // The buffer is kept so the bytes left after parsing can be taken as the block.
        final ByteBuffer data = BEncodeParser.toNioBuffer(message);
        final Map<String, BEncodeValue> map = BEncodeParser.parse(data);
        // msg_type and piece are read without a presence check.
        type = (int) map.get("msg_type").getLong();
        piece  = (int) map.get("piece").getLong();
        // A total_size key marks a data message; the block is whatever remains in the buffer and
        // may be empty.
        if (map.containsKey("total_size")) {
            totalSize = (int) map.get("total_size").getLong();
            block = new byte[data.remaining()];
            data.get(block);
        } else {
            block = null;
        }
    }

    /**
     * totalSize is the size of the whole metadata; it is sent only with a block.
     */
    public MetadataExtendedRequest(int type, int piece, @Nullable byte[] block, int totalSize, int extendedRequestId) {
        this.type = type;
        this.piece = piece;
        this.block = block;
        this.totalSize = totalSize;
        this.extendedRequestId = extendedRequestId;
    }

    public int getMetadataRequestType() {
        return type;
    }

    public int getPiece() {
        return piece;
    }

    public byte[] getBlock() {
        return block;
    }

    public int getTotalSize() {
        return totalSize;
    }

    @Override
    public byte[] toTransmit() throws IOException {
        try {
            // LinkedHashMap hands the writer the keys in the order msg_type, piece, total_size.
            Map<String, BEncodeValue> map = new LinkedHashMap<>();
            map.put("msg_type", new BEncodeValue(type));
            map.put("piece", new BEncodeValue(piece));
            if (block != null) {
                map.put("total_size", new BEncodeValue(totalSize));
            }
            byte[] data = BEncodeWriter.writeOut(map);
            // i is the block length, or 0 when there is no block.
            int i = (block != null) ? block.length : 0;
            // The prefix counts the two id bytes, the dictionary and the block after it.
            ByteBuffer bb = ByteBuffer.allocate(data.length + 6 + i);
            // For a 40-byte dictionary and a 16384-byte block, the prefix is 16426 and the array
            // is 16430 bytes.
            bb.putInt(data.length + 2 + i);
            bb.put((byte) 20);
            // The cast keeps only the low 8 bits of the id.
            bb.put((byte) extendedRequestId);
            bb.put(data);
            if (block != null) {
                bb.put(block);
            }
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
