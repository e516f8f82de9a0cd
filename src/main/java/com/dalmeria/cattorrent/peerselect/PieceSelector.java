package com.dalmeria.cattorrent.peerselect;

import com.dalmeria.cattorrent.model.Block;
import com.dalmeria.cattorrent.piece.Piece;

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

/**
 * Picks blocks to request from a pool of Piece objects, keeping a working set of already chosen
 * ones; subclasses decide the pool's order through reorder and setPieces.
 */
public abstract class PieceSelector {

    /**
     * Pool to pick new pieces from, in the order reorder leaves it. It is filled only through
     * setPieces.
     */
    final List<Piece> pieces = new ArrayList<>();
    // These pieces are used to download blocks
    private final Set<Piece> selectedPieces = new HashSet<>();

    /**
     * One lock guards both pieces and selectedPieces; subclasses take writeLock before touching
     * pieces.
     */
    private final ReadWriteLock rwLock = new ReentrantReadWriteLock(false);
    final Lock writeLock = rwLock.writeLock();
    private final Lock readLock = rwLock.readLock();

    PieceSelector() {
    }

    PieceSelector(Collection<Piece> pieces) {
        // The constructor seeds only the selected set, so pieces stays empty until setPieces is
        // called.
        selectedPieces.addAll(pieces);
    }

    /**
     * Full means every pooled piece is already selected; an empty pool is never full, so the other
     * branch runs and can grow the selected set.
     */
    private boolean isFull() {
        // For example, 3 pooled and 3 selected is full, but 0 pooled and 0 selected is not.
        return selectedPieces.size() == pieces.size() && !pieces.isEmpty();
    }

    /**
     * Selects pieces for downloading blocks.
     * If pieces amount less then limit they will be taken from pieces collection.
     * If already selected pieces are enough to take blocks from they will be used instead.
     * If selected pieces are still not enough to take blocks, new portion of pieces
     * will be taken from pieces collection.
     */
    public Collection<Block> selectBlocks(Piece rarestPiece, BitSet availablePieces, int amount, Collection<Block> blocks) {
        // A set, so a block returned by two pieces is counted once toward amount.
        Set<Block> selectedBlocks = new HashSet<>(amount);
        writeLock.lock();
        try {
            // When full, blocks come from random selected pieces and availablePieces and completion
            // are not checked in this branch.
            if (isFull()) {
                List<Piece> shuffledPieces = new ArrayList<>(selectedPieces);
                // Shuffling spreads requests over the selected pieces instead of always draining
                // the first one.
                Collections.shuffle(shuffledPieces);
                for (Piece withAvailableBlocks : shuffledPieces) {
                    // Each call asks only for the remainder, so the result rarely overshoots
                    // amount.
                    selectedBlocks.addAll(withAvailableBlocks.selectRandomBlocks(amount - selectedBlocks.size(), blocks));
                    if (selectedBlocks.size() >= amount) {
                        return selectedBlocks;
                    }
                }
            } else {
                // The rarest piece is tried first, but it is not added to selectedPieces.
                if (rarestPiece != null) {
                    // A piece qualifies only if its index bit is set in availablePieces and it
                    // still has pending blocks.
                    if (availablePieces.get(rarestPiece.getIndex())
                            && !rarestPiece.isComplete() && rarestPiece.hasPendingBlocks()) {
                        // Only the remainder is requested. For example, amount 10 with 4 already
                        // taken asks for 6.
                        selectedBlocks.addAll(rarestPiece.takeBlocks(amount - selectedBlocks.size()));
                    }
                    if (selectedBlocks.size() >= amount) {
                        return selectedBlocks;
                    }
                }
                // Already selected pieces are drained before any new ones are taken from the pool.
                for (Piece piece : selectedPieces) {
                    if (availablePieces.get(piece.getIndex()) && !piece.isComplete() && piece.hasPendingBlocks()) {
                        selectedBlocks.addAll(piece.takeBlocks(amount - selectedBlocks.size()));
                        if (selectedBlocks.size() >= amount) {
                            return selectedBlocks;
                        }
                    }
                }
                // Runs only when the selected pieces could not supply amount blocks.
                reorder();
                for (Piece piece : pieces) {
                    if (availablePieces.get(piece.getIndex()) && !piece.isComplete() && piece.hasPendingBlocks()) {
                        // A piece joins the selected set as soon as it qualifies, even if it
                        // yields no blocks.
                        selectedPieces.add(piece);
                        selectedBlocks.addAll(piece.takeBlocks(amount - selectedBlocks.size()));
                        if (selectedBlocks.size() >= amount) {
                            return selectedBlocks;
                        }
                    }
                }
            }
            // May hold fewer than amount blocks, or none, when nothing qualifies.
            return selectedBlocks;
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Called with writeLock held, just before the pool is scanned for new pieces.
     */
    protected abstract void reorder();

    /**
     * Drops the piece from both the pool and the selected set under one lock, so neither keeps it.
     */
    public void removePiece(Piece piece) {
        this.writeLock.lock();
        try {
            selectedPieces.remove(piece);
            pieces.remove(piece);
        } finally {
            this.writeLock.unlock();
        }
    }

    /**
     * Implementations replace the pool contents and should hold writeLock while doing so.
     */
    public abstract void setPieces(Collection<Piece> pieces);

    public Collection<Piece> getSelectedPieces() {
        readLock.lock();
        try {
            // The view wraps the live set; reading it after the read lock is released is not
            // guarded by this lock.
            return Collections.unmodifiableCollection(selectedPieces);
        }finally {
            readLock.unlock();
        }
    }

    /**
     * The piece stays in the pool, so a later selectBlocks can select it again.
     */
    public void deselectPiece(Piece piece) {
        writeLock.lock();
        try {
            selectedPieces.remove(piece);
        }finally {
            writeLock.unlock();
        }
    }

    public int getSelectedCount() {
        readLock.lock();
        try {
            // Counts the selected set only, not the pool.
            return selectedPieces.size();
        }finally {
            readLock.unlock();
        }
    }
}
