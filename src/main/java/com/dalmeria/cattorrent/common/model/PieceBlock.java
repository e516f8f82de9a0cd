/*
 * Identifies one block inside a piece by piece index, block index and block length, as an
 * immutable value usable as a hash key.
 */
package com.dalmeria.cattorrent.common.model;

public class PieceBlock {
    private final int pieceIndex;
    private final int blockIndex;
    private final int blockLength;

    public PieceBlock(int pieceIndex, int blockIndex, int blockLength) {
        this.pieceIndex = pieceIndex;
        this.blockIndex = blockIndex;
        this.blockLength = blockLength;
    }

    public int getPieceIndex() {
        return pieceIndex;
    }

    public int getBlockIndex() {
        return blockIndex;
    }

    public int getBlockLength() {
        return blockLength;
    }

    /**
     * All three fields must match, so the same piece and block index with a different length
     * counts as a different block.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        PieceBlock that = (PieceBlock) o;
        return pieceIndex == that.pieceIndex && blockIndex == that.blockIndex
                && blockLength == that.blockLength;
    }

    /**
     * Combines the fields with the 31-multiplier scheme; for piece 1, block 2, length 16384:
     * 1*31+2=33, then 33*31+16384=17407.
     */
    @Override
    public int hashCode() {
        int result = pieceIndex;
        result = 31 * result + blockIndex;
        result = 31 * result + blockLength;
        return result;
    }

    /**
     * Omits blockLength, so two blocks that differ only in length print the same text.
     */
    @Override
    public String toString() {
        return "PieceBlock{"
                + "pieceIndex=" + pieceIndex
                + ", blockIndex=" + blockIndex
                + '}';
    }
}
