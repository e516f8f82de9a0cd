/*
 * Decodes bencoded data by recursive descent. readValue switches on a value's first byte to a
 * number, list, dictionary or length-prefixed string, and readNumber gathers characters up to a
 * terminator. parse and decode demand a dictionary at the top. readObject first copies all
 * readable bytes of a Netty ByteBuf into a ByteBuffer. Malformed structure throws
 * InvalidBEncodingException.
 */
package com.dalmeria.cattorrent.common.bencode;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads one bencoded value and leaves the buffer right after it, so bytes that follow (the piece
 * data of a ut_metadata message) stay readable. Dictionaries keep their source key order, so
 * re-encoding an info dictionary gives back its exact bytes. A truncated input throws
 * BufferUnderflowException.
 */
public class BEncodeParser {

    /**
     * Copies the readable bytes of the buffer, moving its reader index to the end.
     */
    public static ByteBuffer readBuffer(ByteBuf buf) {
        byte[] bytes = new byte[buf.readableBytes()];
        buf.readBytes(bytes);
        return ByteBuffer.wrap(bytes);
    }

    public static Map<String, BencodeValue> parse(ByteBuffer buffer) throws IOException, InvalidBEncodingException {
        // The type byte is consumed here, because readValue expects it already read.
        return toMap(readValue(buffer, buffer.get()));
    }

    public static Map<String, BencodeValue> decode(ByteBuffer buffer) throws IOException, InvalidBEncodingException {
        return parse(buffer);
    }

    public static BencodeValue readObject(ByteBuf buf) throws IOException, InvalidBEncodingException {
        ByteBuffer buffer = readBuffer(buf);
        return readValue(buffer, buffer.get());
    }

    public static Map<String, BencodeValue> toMap(BencodeValue value) throws InvalidBEncodingException {
        // dictValue returns null rather than throwing, which is turned here into an error naming
        // the type found.
        Map<String, BencodeValue> map = value.dictValue();
        if (map == null) {
            throw new InvalidBEncodingException("Expected a dictionary but found " + value.getType());
        }
        return map;
    }

    private static BencodeValue readValue(ByteBuffer buffer, byte first) throws InvalidBEncodingException {
        switch (first) {
            case 'i':
                return new BencodeValue(readNumber(buffer, 'e'));
            case 'l':
                List<BencodeValue> list = new ArrayList<>();
                // Each pass reads the next element's first byte, and 'e' ends the list; "li1ei2ee"
                // yields [1, 2].
                for (byte b = buffer.get(); b != 'e'; b = buffer.get()) {
                    list.add(readValue(buffer, b));
                }
                return new BencodeValue(list);
            case 'd':
                Map<String, BencodeValue> map = new LinkedHashMap<>();
                for (byte b = buffer.get(); b != 'e'; b = buffer.get()) {
                    // Keys must decode as strings, or getString throws. A repeated key overwrites
                    // the earlier value while keeping the first key's position in the
                    // LinkedHashMap.
                    String key = readValue(buffer, b).getString();
                    map.put(key, readValue(buffer, buffer.get()));
                }
                return new BencodeValue(map);
            default:
                if (first < '0' || first > '9') {
                    throw new InvalidBEncodingException("Unexpected '" + (char) first + "' at " + (buffer.position() - 1));
                }
                // Steps back so the first digit becomes part of the length read up to ':';
                // "4:spam" gives length 4, then four bytes.
                buffer.position(buffer.position() - 1);
                long length = readNumber(buffer, ':');
                // parseLong accepts a sign, so "-3:" must be rejected here. Lengths above
                // Integer.MAX_VALUE cannot size an array.
                if (length < 0 || length > Integer.MAX_VALUE) {
                    throw new InvalidBEncodingException("Invalid string length " + length);
                }
                byte[] bytes = new byte[(int) length];
                buffer.get(bytes);
                // The bytes are decoded with BencodeValue.CHARSET; asString(Charset) re-encodes
                // with it to reach another charset.
                return new BencodeValue(new String(bytes, BencodeValue.CHARSET));
        }
    }

    private static long readNumber(ByteBuffer buffer, char end) throws InvalidBEncodingException {
        StringBuilder digits = new StringBuilder();
        // Characters are collected until the end byte. "i-42e" gives -42, while "ie" or "i4.2e"
        // fails parseLong and becomes InvalidBEncodingException.
        for (byte b = buffer.get(); b != end; b = buffer.get()) {
            digits.append((char) b);
        }
        try {
            return Long.parseLong(digits.toString());
        } catch (NumberFormatException e) {
            throw new InvalidBEncodingException("Invalid number '" + digits + "'");
        }
    }
}
