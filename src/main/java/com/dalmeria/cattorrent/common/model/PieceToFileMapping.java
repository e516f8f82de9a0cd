/*
 * Describes one span where a torrent piece overlaps a local file: where the span starts in the
 * piece, where it starts in the file, how long it is, and the full piece length. getBufferOffset
 * tells a caller how far past a given piece offset the span begins.
 */
package com.dalmeria.cattorrent.common.model;

import java.util.Objects;

public class PieceToFileMapping {

    //pieceIndex is index of piece inside torrent, not inside local file
    private final int pieceIndex;
    /**
     * Byte position within the piece where this span begins; fileOffset is the matching position
     * in the file, and length bytes follow from both.
     */
    private final int pieceOffset;
    private final long fileOffset;
    private final int length;
    private final int pieceLength;

    public PieceToFileMapping(int pieceIndex, int pieceOffset, long fileOffset, int length, int pieceLength) {
        this.pieceIndex = pieceIndex;
        this.pieceOffset = pieceOffset;
        this.fileOffset = fileOffset;
        this.length = length;
        this.pieceLength = pieceLength;
    }

    public int getPieceIndex() {
        return pieceIndex;
    }

    public int getPieceOffset() {
        return pieceOffset;
    }

    public long getFileOffset() {
        return fileOffset;
    }

    public int getLength() {
        return length;
    }

    public int getPieceLength() {
        return pieceLength;
    }

    /**
     * Identity ignores pieceIndex and pieceLength, so spans with the same offsets and length from
     * different pieces compare equal; hashCode uses the same three fields to stay consistent.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        PieceToFileMapping that = (PieceToFileMapping) o;
        return pieceOffset == that.pieceOffset && fileOffset == that.fileOffset && length == that.length;
    }

    @Override
    public int hashCode() {
        return Objects.hash(pieceOffset, fileOffset, length);
    }

    /**
     * Returns how far the span starts beyond the given offset, or 0 when offset is at or past
     * pieceOffset; with pieceOffset 1000, offset 600 gives 400 and offset 1200 gives 0.
     */
    public int getBufferOffset(int offset) {
        return offset >= pieceOffset
                ? 0
                : pieceOffset - offset;
    }
}
