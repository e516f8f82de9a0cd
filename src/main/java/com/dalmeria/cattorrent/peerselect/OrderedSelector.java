package com.dalmeria.cattorrent.peerselect;

import com.dalmeria.cattorrent.piece.Piece;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

/**
 * Keeps the pool sorted by index, so new pieces are always taken lowest index first.
 */
public class OrderedSelector extends PeerSelector {

    public OrderedSelector() {
    }

    public OrderedSelector(Collection<Piece> peers) {
        super(peers);
    }

    @Override
    protected void reorder() {
        // Order is fixed when peers are set
    }

    @Override
    public void setPeers(Collection<Piece> peers) {
        writeLock.lock();
        try {
            this.peers.clear();
            this.peers.addAll(peers);

            // Sorting happens under the write lock right after the pool is replaced, which is why
            // reorder has nothing to do.
            Collections.sort(this.peers, new Comparator<Piece>() {
                public int compareByIndex(Piece p1, Piece p2) {
                    // Subtraction orders ascending by index; it stays correct while indexes are
                    // non-negative ints.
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
