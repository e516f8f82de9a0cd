package com.dalmeria.cattorrent.peerselect;

import com.dalmeria.cattorrent.piece.Piece;

import java.util.Collection;
import java.util.Collections;

/**
 * Takes pieces in the order setPieces gave them, re-sorting by natural order only now and then.
 */
public class RoundRobinSelector extends PieceSelector {

    private int callCount;

    public RoundRobinSelector() {
    }

    public RoundRobinSelector(Collection<Piece> pieces) {
        super(pieces);
    }

    @Override
    protected void reorder() {
        // The post-increment sorts on the 101st call, then every 101 calls after the reset.
        if (callCount++ >= 100) {
            callCount = 0;

            // Periodically re-sort pieces by their natural order
            Collections.sort(pieces);
        }
    }

    @Override
    public void setPieces(Collection<Piece> pieces) {
        writeLock.lock();
        try {
            this.pieces.clear();
            this.pieces.addAll(pieces);
        }finally {
            writeLock.unlock();
        }
    }
}
