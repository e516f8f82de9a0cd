package com.dalmeria.cattorrent.model;

import com.dalmeria.cattorrent.common.model.PieceBlock;

/**
 * A requested block: piece index, block index and length.
 */
public class Block extends PieceBlock {

    public Block(int pieceIndex, int blockIndex, int length) {
        super(pieceIndex, blockIndex, length);
    }

    /**
     * Same value as getBlockLength, under the name Block callers use.
     */
    public int getLength() {
        return getBlockLength();
    }
}
