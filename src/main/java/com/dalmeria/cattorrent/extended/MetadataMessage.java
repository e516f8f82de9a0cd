/*
 * Carries one metadata-exchange message: a bencoded dictionary with msg_type and piece, optionally
 * followed by raw metadata bytes. The parsing constructor splits a received payload into those
 * parts, and encode builds the outgoing frame addressed with the peer's extension id. The presence
 * of data decides the format in both directions: encode writes total_size only when data is set,
 * and parsing reads data only when total_size is present.
 */
package com.dalmeria.cattorrent.extended;

import com.dalmeria.cattorrent.messages.MessageType;
import com.dalmeria.cattorrent.messages.PeerMessage;
import com.dalmeria.cattorrent.common.bencode.BEncodeParser;
import com.dalmeria.cattorrent.common.bencode.BEncoder;
import com.dalmeria.cattorrent.common.bencode.BencodeValue;
import com.dalmeria.cattorrent.common.bencode.InvalidBEncodingException;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

public class MetadataMessage implements PeerMessage {
    private final int msgType;
    private final int piece;
    private final byte[] data;
    private int totalSize;
    /**
     * The id the receiving peer advertised for this extension; parsed instances leave it at 0.
     */
    private int extendedMessageId;

    /**
     * data is null for requests and rejects, so no "total_size" is written for them; totalSize is
     * the size of the whole metadata.
     */
    public MetadataMessage(int msgType, int piece, byte[] data, int totalSize, int extendedMessageId) {
        this.msgType = msgType;
        this.piece = piece;
        this.data = data;
        this.totalSize = totalSize;
        this.extendedMessageId = extendedMessageId;
    }

    /**
     * msg_type and piece must be present, because a missing key makes map.get return null and the
     * following asLong call throws NullPointerException.
     */
    public MetadataMessage(ByteBuf buffer) throws IOException, InvalidBEncodingException {

        final ByteBuffer byteBuffer = BEncodeParser.readBuffer(buffer);
        Map<String, BencodeValue> map = BEncodeParser.parse(byteBuffer);
        msgType = (int) map.get("msg_type").asLong();
        piece = (int) map.get("piece").asLong();
        if (map.containsKey("total_size")) {
            totalSize = (int) map.get("total_size").asLong();
            // Whatever remains in byteBuffer once parse has read from it is taken as the metadata
            // piece, so a 30-byte dictionary followed by 16384 bytes yields data of length 16384.
            data = new byte[byteBuffer.remaining()];
            byteBuffer.get(data);
        } else {
            // Without total_size, totalSize keeps its default of 0.
            data = null;
        }
    }

    @Override
    public MessageType getType() {
        return MessageType.EXTENDED;
    }

    @Override
    public byte[] encode() throws IOException {
        try {
            Map<String, BencodeValue> messageMap = new LinkedHashMap<> ();
            messageMap.put("msg_type", new BencodeValue(msgType));
            messageMap.put("piece", new BencodeValue(piece));
            if (data != null) {
                messageMap.put("total_size", new BencodeValue(totalSize));
            }
            byte[] messageBytes = BEncoder.encode(messageMap);
            // Example: a 30-byte dictionary and 16384 data bytes give a capacity of 16420 and a
            // length prefix of 16416.
            ByteBuffer buffer = ByteBuffer.allocate(4 + 1 + 1 + messageBytes.length + (data != null ? data.length : 0));
            // The length prefix counts the ids, the dictionary and the trailing data bytes.
            buffer.putInt(buffer.capacity() - 4);
            buffer.put((byte) MessageType.EXTENDED.getId());
            // Only the low eight bits of extendedMessageId are written.
            buffer.put((byte)extendedMessageId);
            buffer.put(messageBytes);
            if (data != null) {
                buffer.put(data);
            }
            return buffer.array();
        } catch (InvalidBEncodingException ex) {
            throw new IOException(ex);
        }
    }

    public int getMsgType() {
        return msgType;
    }

    public int getPiece() {
        return piece;
    }

    public byte[] getData() {
        return data;
    }

    public int getTotalSize() {
        return totalSize;
    }
}
