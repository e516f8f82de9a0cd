package com.dalmeria.cattorrent.io;

import com.google.common.io.BaseEncoding;

import java.security.SecureRandom;
import java.util.Random;

/**
 * Hex text of byte arrays (info hashes) and random ASCII ids.
 */
public class BytesCodec {
    private static final BaseEncoding HEX = BaseEncoding.base16().lowerCase();
    private static final String ALPHANUMERICS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    /**
     * SecureRandom, so a generated id cannot be predicted from earlier ones.
     */
    private static final Random RANDOM = new SecureRandom();

    /**
     * Lower-case hex, two chars per byte.
     */
    public static String toHex(byte[] bytes) {
        return HEX.encode(bytes);
    }

    /**
     * Alias of toHex.
     */
    public static String encode(byte[] bytes) {
        return toHex(bytes);
    }

    /**
     * Accepts upper and lower case; throws IllegalArgumentException on other text.
     */
    public static byte[] fromHex(String hex) {
        // Lower-cased first because the codec only reads lower-case hex. For example, "AB" becomes
        // "ab" and then {0xAB}; odd-length text throws.
        return HEX.decode(hex.toLowerCase());
    }

    /**
     * Alias of fromHex.
     */
    public static byte[] decode(String hex) {
        return fromHex(hex);
    }

    /**
     * ASCII letters and digits only, so the string's length is its byte count.
     */
    public static String randomString(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // Each char is one of 62 ASCII letters and digits, so length 20 gives 20 bytes.
            sb.append(ALPHANUMERICS.charAt(RANDOM.nextInt(ALPHANUMERICS.length())));
        }
        return sb.toString();
    }
}
