/*
 * Keeps the wanted pieces in Piece's natural order, but refreshes that order only now and then
 * from getBlocksToDownload instead of on every call.
 */
package com.dalmeria.cattorrent.common.strategy;

import com.dalmeria.cattorrent.common.Piece;

import java.util.Collection;
import java.util.Collections;

public class LessPeersFirstStrategy extends DownloadStrategy {
    private int piecesSortDirtyCounter;

    public LessPeersFirstStrategy() {
    }

    public LessPeersFirstStrategy(Collection<Piece> inprogress) {
        super(inprogress);
    }

    @Override
    protected void doMagic() {
        // re-sort the pieces only every 100 calls
        if (piecesSortDirtyCounter++ >= 100) {
            piecesSortDirtyCounter = 0;
            Collections.sort(this.piecesToDownload);
        }
    }

    @Override
    public void rebuildToDownload(Collection<Piece> selectedPiecesToDownload) {
        w.lock();
        try {
            // No sort here, so a rebuilt list keeps the caller's order until the next periodic
            // re-sort.
            piecesToDownload.clear();
            piecesToDownload.addAll(selectedPiecesToDownload);
        } finally {
            w.unlock();
        }
    }
}
