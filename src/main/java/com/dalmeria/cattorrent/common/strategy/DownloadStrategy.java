/*
 * Chooses which piece blocks to request from a peer, using an ordered list of wanted pieces and a
 * set of pieces already started. Subclasses fill and order the list through rebuildToDownload and
 * the doMagic hook, and getBlocksToDownload walks it in that order. One read-write lock guards
 * both collections. Block selection and every mutator take the write lock, size and copy queries
 * take the read lock, and subclasses reach the write lock through the protected field w.
 */
package com.dalmeria.cattorrent.common.strategy;

import com.dalmeria.cattorrent.common.Piece;
import com.dalmeria.cattorrent.common.model.PieceBlock;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public abstract class DownloadStrategy {
    protected final List<Piece> piecesToDownload = new ArrayList<Piece>();
    protected final Set<Piece> inProgress = new HashSet<Piece>();
    /**
     * Non-fair lock, so waiting threads are not served in arrival order.
     */
    private final ReadWriteLock readWriteLock = new ReentrantReadWriteLock(false);
    protected final Lock w = readWriteLock.writeLock();
    private final Lock r = readWriteLock.readLock();

    public DownloadStrategy() {
    }

    public DownloadStrategy(Collection<Piece> inprogress) {
        this.inProgress.addAll(inprogress);
    }

    /**
     * Runs under the write lock because doMagic may reorder the list and the loop adds to
     * inProgress. Pieces are taken in list order, skipping any the peer lacks, that are complete,
     * or that have nothing left to request. Each piece is asked only for the shortfall: with
     * blockAmount 10, a first piece giving 4 leaves the next asked for 6. The result can be
     * smaller than blockAmount, or empty, when too few pieces qualify.
     */
    public Collection<PieceBlock> getBlocksToDownload(BitSet peerBitField, int blockAmount) {
        w.lock();
        try {
            doMagic();
            Collection<PieceBlock> pieceBlocks = new HashSet<PieceBlock>(blockAmount);
            for (Piece piece : piecesToDownload) {
                if (peerBitField.get(piece.getIndex()) && !piece.isComplete() && piece.hasUnRequestedBlocks()) {
                    inProgress.add(piece);
                    final Collection<PieceBlock> nextBlocksToDownload = piece.getNextBlocksToDownload(blockAmount - pieceBlocks.size());
                    pieceBlocks.addAll(nextBlocksToDownload);
                    if (pieceBlocks.size() >= blockAmount) {
                        return pieceBlocks;
                    }
                }
            }
            return pieceBlocks;
        } finally {
            w.unlock();
        }
    }

    public void removeFromDownloading(Piece piece) {
        w.lock();
        try {
            this.inProgress.remove(piece);
            this.piecesToDownload.remove(piece);
        } finally {
            w.unlock();
        }
    }

    /**
     * Returns a copy taken under the lock, so callers can read it while the live set changes.
     */
    public Collection<Piece> getInProgress() {
        r.lock();
        try {
            return Collections.unmodifiableCollection(new ArrayList<Piece>(inProgress));
        } finally {
            r.unlock();
        }
    }

    public int getInProgressSize() {
        r.lock();
        try {
            return inProgress.size();
        } finally {
            r.unlock();
        }
    }

    public void stopProgress(Piece piece) {
        w.lock();
        try {
            this.inProgress.remove(piece);
        } finally {
            w.unlock();
        }
    }

    public boolean isEndGame() {
        r.lock();
        try {
            // End game means the started set is as large as the wanted list, e.g. 5 wanted and 5
            // in progress gives true. An empty wanted list always gives false.
            if (inProgress.size() == piecesToDownload.size() && !piecesToDownload.isEmpty()) return true;
            else return false;
        } finally {
            r.unlock();
        }
    }

    protected abstract void doMagic();

    public abstract void rebuildToDownload(Collection<Piece> pieces);
}
