/*
 * A tagged union: type names the variant and value holds a String, Long, List or Map. Typed
 * getters check the tag through get and throw InvalidBEncodingException on a mismatch, and a Raw
 * value reads as a String. The as* and *Value methods only delegate to those getters. dictValue is
 * the only accessor that returns null instead of throwing.
 */
package com.dalmeria.cattorrent.common.bencode;

import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

/**
 * One bencoded value: a byte string (kept as ISO-8859-1 text, one char per byte), a number, a
 * list, a dictionary, or raw already-encoded bytes.
 */
public class BencodeValue {
    public final static Charset CHARSET = BEncoder.CHARSET;

    /**
     * One of "String", "Raw", "Number", "List" or "Map", compared with equals.
     */
    private final String type;
    /**
     * Numbers are boxed to Long, so a Number value is never null.
     */
    private final Object value;

    public BencodeValue(String value) {
        this(value, false);
    }

    /**
     * A raw value is written out as it is, without a length prefix.
     */
    public BencodeValue(String value, boolean raw) {
        this.type = raw ? "Raw" : "String";
        this.value = value;
    }

    public BencodeValue(long value) {
        this.type = "Number";
        this.value = value;
    }

    public BencodeValue(List<BencodeValue> value) {
        this.type = "List";
        this.value = value;
    }

    public BencodeValue(Map<String, BencodeValue> value) {
        this.type = "Map";
        this.value = value;
    }

    public String getType() {
        return type;
    }

    private Object get(String expected) throws InvalidBEncodingException {
        // Raw passes when String is expected; otherwise tags must match, so calling getNumber on a
        // list throws "Expected Number but found List".
        if (!type.equals(expected) && !(expected.equals("String") && type.equals("Raw"))) {
            throw new InvalidBEncodingException("Expected " + expected + " but found " + type);
        }
        return value;
    }

    public String getString() throws InvalidBEncodingException {
        return (String) get("String");
    }

    public Long getNumber() throws InvalidBEncodingException {
        return (Long) get("Number");
    }

    @SuppressWarnings("unchecked")
    public List<BencodeValue> getList() throws InvalidBEncodingException {
        return (List<BencodeValue>) get("List");
    }

    @SuppressWarnings("unchecked")
    public Map<String, BencodeValue> getMap() throws InvalidBEncodingException {
        return (Map<String, BencodeValue>) get("Map");
    }

    public long asLong() throws InvalidBEncodingException {
        return getNumber();
    }

    public String asString() throws InvalidBEncodingException {
        return getString();
    }

    public String asString(Charset charset) throws InvalidBEncodingException {
        // The chars are turned back into the bytes they were decoded from with CHARSET, and those
        // bytes are decoded again with the given charset, such as UTF-8 for names.
        return new String(getString().getBytes(CHARSET), charset);
    }

    public List<BencodeValue> asList() throws InvalidBEncodingException {
        return getList();
    }

    public Map<String, BencodeValue> asMap() throws InvalidBEncodingException {
        return getMap();
    }

    public long longValue() throws InvalidBEncodingException {
        return getNumber();
    }

    public String stringValue() throws InvalidBEncodingException {
        return getString();
    }

    public String stringValue(Charset charset) throws InvalidBEncodingException {
        return asString(charset);
    }

    public List<BencodeValue> listValue() throws InvalidBEncodingException {
        return getList();
    }

    /**
     * Null when this value is not a dictionary.
     */
    @SuppressWarnings("unchecked")
    public Map<String, BencodeValue> dictValue() {
        // No exception is thrown here, so callers can use this as a type test.
        return type.equals("Map") ? (Map<String, BencodeValue>) value : null;
    }
}
