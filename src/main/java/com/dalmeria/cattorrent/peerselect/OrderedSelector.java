/*
 * Keeps the piece pool sorted by ascending index, so PieceSelector.selectBlocks takes pieces
 * lowest index first. reorder does nothing, so the order set by setPieces stays between calls.
 * setPieces holds writeLock, the same lock selectBlocks holds, so replacing the pool cannot
 * interleave with a selection.
 */
package com.dalmeria.cattorrent.peerselect;

import com.dalmeria.cattorrent.piece.Piece;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

public class OrderedSelector extends PieceSelector {

    public OrderedSelector() {
    }

    public OrderedSelector(Collection<Piece> pieces) {
        super(pieces);
    }

    @Override
    protected void reorder() {
        // Order is fixed when pieces are set
    }

    @Override
    public void setPieces(Collection<Piece> pieces) {
        writeLock.lock();
        try {
            // Clearing first makes each call replace the pool rather than merge into it.
            this.pieces.clear();
            this.pieces.addAll(pieces);

            // For example, pieces with indices 5, 2, 9 end up in the order 2, 5, 9.
            Collections.sort(this.pieces, new Comparator<Piece>() {
                public int compareByIndex(Piece p1, Piece p2) {
                    return p1.getIndex() - p2.getIndex();
                }

                @Override
                public int compare(Piece p1, Piece p2) {
                    return compareByIndex(p1, p2);
                }
            });
        }finally {
            writeLock.unlock();
        }
    }
}
