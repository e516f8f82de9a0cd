/*
 * Hands out pieces in ascending index order, so data fills from the front. The order is fixed once
 * at rebuild, which leaves doMagic nothing to do.
 */
package com.dalmeria.cattorrent.common.strategy;

import com.dalmeria.cattorrent.common.Piece;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

public class SequentialDownloadStrategy extends DownloadStrategy {
    public SequentialDownloadStrategy() {
    }

    public SequentialDownloadStrategy(Collection<Piece> inprogress) {
        super(inprogress);
    }

    @Override
    protected void doMagic() {

    }

    @Override
    public void rebuildToDownload(Collection<Piece> selectedPiecesToDownload) {
        w.lock();
        try {
            piecesToDownload.clear();
            piecesToDownload.addAll(selectedPiecesToDownload);
            // Collections.sort is stable, so pieces with equal indexes keep the order the caller
            // gave them.
            Collections.sort(piecesToDownload, new Comparator<Piece>() {
                @Override
                public int compare(Piece o1, Piece o2) {
                    // Negative when o1 has the lower index, e.g. indexes 3 and 7 give -4, so piece
                    // 3 comes first.
                    return o1.getIndex() - o2.getIndex();
                }
            });
        } finally {
            w.unlock();
        }
    }
}
