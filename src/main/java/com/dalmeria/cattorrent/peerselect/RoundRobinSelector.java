package com.dalmeria.cattorrent.peerselect;

import com.dalmeria.cattorrent.piece.Piece;

import java.util.Collection;
import java.util.Collections;

/**
 * Takes pieces in the order setPeers gave them, re-sorting by natural order only now and then.
 */
public class RoundRobinSelector extends PeerSelector {

    private int callCount;

    public RoundRobinSelector() {
    }

    public RoundRobinSelector(Collection<Piece> peers) {
        super(peers);
    }

    @Override
    protected void reorder() {
        // The post-increment sorts on the 101st call, then every 101 calls after the reset.
        if (callCount++ >= 100) {
            callCount = 0;

            // Periodically re-sort peers by their natural order
            Collections.sort(peers);
        }
    }

    @Override
    public void setPeers(Collection<Piece> peers) {
        writeLock.lock();
        try {
            this.peers.clear();
            this.peers.addAll(peers);
        }finally {
            writeLock.unlock();
        }
    }
}
