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
 * ones; subclasses decide the pool's order through reorder and setPeers.
 */
public abstract class PeerSelector {

    final List<Piece> peers = new ArrayList<>();
    // This peers used to download blocks
    private final Set<Piece> selectedPeers = new HashSet<>();

    /**
     * One lock guards both peers and selectedPeers; subclasses take writeLock before touching
     * peers.
     */
    private final ReadWriteLock rwLock = new ReentrantReadWriteLock(false);
    final Lock writeLock = rwLock.writeLock();
    private final Lock readLock = rwLock.readLock();

    PeerSelector() {
    }

    PeerSelector(Collection<Piece> peers) {
        // The constructor seeds only the selected set, so peers stays empty until setPeers is
        // called.
        selectedPeers.addAll(peers);
    }

    /**
     * Full means every pooled piece is already selected; an empty pool is never full, so the other
     * branch runs and can grow the selected set.
     */
    private boolean isFull() {
        return selectedPeers.size() == peers.size() && !peers.isEmpty();
    }

    /**
     * Selects peer for downloading blocks.
     * If peers amount less then limit they will be taken from peers collection.
     * If already selected peers are enough to take blocks from they will be used instead.
     * If selected peers are still not enough to take blocks, new portion of peers
     * will be taken from peers collection.
     */
    public Collection<Block> selectPeers(Piece rarestPriority, BitSet availablePeers, int amount, Collection<Block> blocks) {
        // A set, so a block returned by two pieces is counted once toward amount.
        Set<Block> selectedBlocks = new HashSet<>(amount);
        writeLock.lock();
        try {
            // When full, blocks come from random selected pieces and availablePeers and completion
            // are not checked in this branch.
            if (isFull()) {
                List<Piece> shuffledPeers = new ArrayList<>(selectedPeers);
                Collections.shuffle(shuffledPeers);
                for (Piece withAvailableBlocks : shuffledPeers) {
                    // Each call asks only for the remainder, so the result rarely overshoots
                    // amount.
                    selectedBlocks.addAll(withAvailableBlocks.selectRandomBlocks(amount - selectedBlocks.size(), blocks));
                    if (selectedBlocks.size() >= amount) {
                        return selectedBlocks;
                    }
                }
            } else {
                // The rarest piece is tried first, but it is not added to selectedPeers.
                if (rarestPriority != null) {
                    if (availablePeers.get(rarestPriority.getIndex())
                            && !rarestPriority.isComplete() && rarestPriority.hasPendingBlocks()) {
                        selectedBlocks.addAll(rarestPriority.takeBlocks(amount - selectedBlocks.size()));
                    }
                    if (selectedBlocks.size() >= amount) {
                        return selectedBlocks;
                    }
                }
                // Already selected pieces are drained before any new ones are taken from the pool.
                for (Piece peer : selectedPeers) {
                    if (availablePeers.get(peer.getIndex()) && !peer.isComplete() && peer.hasPendingBlocks()) {
                        selectedBlocks.addAll(peer.takeBlocks(amount - selectedBlocks.size()));
                        if (selectedBlocks.size() >= amount) {
                            return selectedBlocks;
                        }
                    }
                }
                // Runs only when the selected pieces could not supply amount blocks.
                reorder();
                for (Piece peer : peers) {
                    if (availablePeers.get(peer.getIndex()) && !peer.isComplete() && peer.hasPendingBlocks()) {
                        // A piece joins the selected set as soon as it qualifies, even if it
                        // yields no blocks.
                        selectedPeers.add(peer);
                        selectedBlocks.addAll(peer.takeBlocks(amount - selectedBlocks.size()));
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

    protected abstract void reorder();

    public void removePeer(Piece connection) {
        this.writeLock.lock();
        try {
            selectedPeers.remove(connection);
            peers.remove(connection);
        } finally {
            this.writeLock.unlock();
        }
    }

    public abstract void setPeers(Collection<Piece> peers);

    public Collection<Piece> getSelectedPeers() {
        readLock.lock();
        try {
            // The view wraps the live set; reading it after the read lock is released is not
            // guarded by this lock.
            return Collections.unmodifiableCollection(selectedPeers);
        }finally {
            readLock.unlock();
        }
    }

    public void deselectPeer(Piece piece) {
        writeLock.lock();
        try {
            selectedPeers.remove(piece);
        }finally {
            writeLock.unlock();
        }
    }

    public int getSelectedCount() {
        readLock.lock();
        try {
            return selectedPeers.size();
        }finally {
            readLock.unlock();
        }
    }
}
