package com.dalmeria.cattorrent.model;

import java.util.Objects;

/**
 * One contiguous span shared by a torrent piece and a local file (the getters of
 * common.model.PieceToFileMapping under the names storage uses).
 */
public class PieceInfo {

    //pieceIndex is index of piece inside torrent, not inside local file
    private final int pieceIndex;
    /**
     * pieceOffset is a byte position within the piece, fileOffset a byte position within the file;
     * fileOffset is long because files can exceed 2 GB.
     */
    private final int pieceOffset;
    private final long fileOffset;
    private final int length;
    private final int pieceLength;

    public PieceInfo(int pieceIndex, int pieceOffset, long fileOffset, int length, int pieceLength) {
        this.pieceIndex = pieceIndex;
        this.pieceOffset = pieceOffset;
        this.fileOffset = fileOffset;
        this.length = length;
        this.pieceLength = pieceLength;
    }

    public int getPieceIndex() {
        return pieceIndex;
    }

    /**
     * Position of the span in the file.
     */
    public long getOffset() {
        return fileOffset;
    }

    /**
     * Position of the span in the piece.
     */
    public int getFileOffset() {
        return pieceOffset;
    }

    public int getLength() {
        return length;
    }

    public int getPieceLength() {
        return pieceLength;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        PieceInfo that = (PieceInfo) o;
        return pieceOffset == that.pieceOffset && fileOffset == that.fileOffset && length == that.length;
    }

    @Override
    public int hashCode() {
        return Objects.hash(pieceOffset, fileOffset, length);
    }
}
