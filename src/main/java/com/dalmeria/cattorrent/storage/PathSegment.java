/*
 * Wraps one EncodedText, so a path segment can be built from either its encoded or its decoded
 * form. The other form is worked out on first request and cached inside the EncodedText. equals
 * and hashCode go through EncodedText, which compares decoded text, so ofEncoded("a%20b") equals
 * ofDecoded("a b"). toString gives the encoded form, which HierarchicalUri.toString joins into the
 * path.
 */
package com.dalmeria.cattorrent.storage;

import com.google.common.base.Objects;

import java.io.Serializable;

public class PathSegment implements Serializable {
    private final EncodedText text;

    private PathSegment(String decoded, String encoded) {
        this.text = new EncodedText(decoded, encoded);
    }

    public static PathSegment ofDecoded(String decoded) {
        return new PathSegment(decoded, null);
    }

    public static PathSegment ofEncoded(String encoded) {
        return new PathSegment(null, encoded);
    }

    public String getDecoded() {
        return text.getDecoded();
    }

    /**
     * True only for a segment built from null, which is how parse stores a missing authority.
     */
    public boolean isEmpty() {
        return (text.getDecoded() == null) && (text.getEncoded() == null);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PathSegment that = (PathSegment) o;
        return Objects.equal(text, that.text);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(text);
    }

    @Override
    public String toString() {
        return text.getEncoded();
    }
}
