package com.dalmeria.cattorrent.storage;

import com.google.common.base.Objects;
import com.google.common.net.UrlEscapers;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Class is used for wrapping encoded and decoded text parts of URLs.
 *
 */
public class EncodedText implements Serializable {
    @Nullable
    private String decoded;
    @Nullable
    private String encoded;

    EncodedText(String decoded, String encoded) {
        this.decoded = decoded;
        this.encoded = encoded;
    }

    public String getDecoded() {
        if (decoded == null) {
            if (encoded == null) {
                return null;
            } else {
                // *should* not throw exception
                try {
                    // '+' stays '+': form decoding would make it a space, which in a path it is not.
                    decoded = URLDecoder.decode(encoded.replace("+", "%2B"), "UTF8");
                } catch (UnsupportedEncodingException ex) {
                    // *should* never be thrown because UTF8 is always supported
                    ex.printStackTrace();
                    // On failure decoded stays null, so the next call retries.
                    return null;
                }
            }
        }
        return decoded;
    }

    public String getEncoded() {
        if (encoded == null) {
            if (decoded == null) {
                return null;
            } else {
                // '+' is escaped too, for readers that take a bare '+' for a space.
                encoded = UrlEscapers.urlPathSegmentEscaper().escape(decoded).replace("+", "%2B");
            }
        }
        return encoded;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        EncodedText that = (EncodedText) o;
        // Equality uses the decoded form only, so two encodings of the same text are equal.
        return Objects.equal(getDecoded(), that.getDecoded());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getDecoded());
    }

    @Override
    public String toString() {
        // May be null when both forms are null.
        return getEncoded();
    }
}
